/*
 * Stand-in for a compat person (the author of a message), called under a name no published
 * package has. c_2 builds one; it hands on to the platform's Person where there is one (SDK 28+).
 */
package s;

import android.app.Person;

import androidx.core.graphics.drawable.IconCompat;

public class o_2 {
  private final CharSequence name;
  private final String key;
  private final IconCompat icon;

  private o_2(CharSequence name, String key, IconCompat icon) {
    this.name = name;
    this.key = key;
    this.icon = icon;
  }

  public CharSequence getName() {
    return name;
  }

  /** The platform person, SDK 28 and up. */
  public Person toPerson() {
    return new Person.Builder()
        .setName(name)
        .setKey(key)
        .setIcon(icon == null ? null : icon.toIcon())
        .build();
  }

  public static class c_2 {
    private CharSequence name;
    private String key;
    private IconCompat icon;

    /** Builds the person. */
    public o_2 a() {
      return new o_2(name, key, icon);
    }

    /** Sets the icon. */
    public c_2 b(IconCompat icon) {
      this.icon = icon;
      return this;
    }

    /** Sets the key that tells this person apart. */
    public c_2 c(String key) {
      this.key = key;
      return this;
    }

    /** Sets the shown name. */
    public c_2 d(CharSequence name) {
      this.name = name;
      return this;
    }
  }
}
