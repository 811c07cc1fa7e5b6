/*
 * Stand-in for compat shortcut info, called under a name no published package has. b_2 builds it
 * on the platform's ShortcutInfo.Builder; c_2 publishes it.
 */
package u;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.os.Build;

import androidx.core.graphics.drawable.IconCompat;

import s.o_2;

public class a_2 {
  final ShortcutInfo info;

  private a_2(ShortcutInfo info) {
    this.info = info;
  }

  public static class b_2 {
    private final ShortcutInfo.Builder builder;

    public b_2(Context context, String id) {
      builder = new ShortcutInfo.Builder(context, id);
    }

    /** Builds the shortcut. */
    public a_2 a() {
      return new a_2(builder.build());
    }

    /** Sets the icon. */
    public b_2 b(IconCompat icon) {
      builder.setIcon(icon.toIcon());
      return this;
    }

    /** Sets what it opens; the intent needs an action. */
    public b_2 c(Intent intent) {
      builder.setIntent(intent);
      return this;
    }

    /** Keeps it after it is removed from the list, as conversations need (SDK 29 and up). */
    public b_2 e(boolean longLived) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        builder.setLongLived(longLived);
      }
      return this;
    }

    /** Sets the person it stands for (SDK 29 and up). */
    public b_2 f(o_2 person) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        builder.setPerson(person.toPerson());
      }
      return this;
    }

    /** Sets the short label. */
    public b_2 h(CharSequence label) {
      builder.setShortLabel(label);
      return this;
    }
  }
}
