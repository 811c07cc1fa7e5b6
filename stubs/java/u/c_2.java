/*
 * Stand-in for compat shortcut publishing, called under a name no published package has: f hands
 * the shortcut to the platform's ShortcutManager.
 */
package u;

import android.content.Context;
import android.content.pm.ShortcutManager;
import android.os.Build;

import java.util.Collections;

public class c_2 {
  /** Publishes a dynamic shortcut, or updates the one with its id. */
  public static void f(Context context, a_2 shortcut) {
    ShortcutManager manager = context.getSystemService(ShortcutManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      manager.pushDynamicShortcut(shortcut.info);
    } else {
      manager.addDynamicShortcuts(Collections.singletonList(shortcut.info));
    }
  }
}
