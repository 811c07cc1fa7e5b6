/*
 * Stand-in for a compat icon, called under a name no published package has: c makes one from a
 * bitmap, over the platform's Icon.
 */
package androidx.core.graphics.drawable;

import android.graphics.Bitmap;
import android.graphics.drawable.Icon;

public class IconCompat {
  private final Icon icon;

  private IconCompat(Icon icon) {
    this.icon = icon;
  }

  /** An icon showing the bitmap as it is (callers crop it themselves). */
  public static IconCompat c(Bitmap bitmap) {
    return new IconCompat(Icon.createWithBitmap(bitmap));
  }

  /** The platform icon that the other stand-ins hand on. */
  public Icon toIcon() {
    return icon;
  }
}
