/*
 * Stand-in for a compat notification builder, called under a name no published package has. e_2
 * builds the notification on the platform's Notification.Builder; b_2 is the big picture style
 * and f_2 the messaging (conversation) style, each over the platform's own.
 */
package s;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

public class j_2 {
  public static class e_2 {
    private final Notification.Builder builder;

    public e_2(Context context, String channelId) {
      builder = new Notification.Builder(context, channelId);
    }

    /** Adds an action button. */
    public e_2 a(int icon, CharSequence title, PendingIntent intent) {
      builder.addAction(icon, title, intent);
      return this;
    }

    /** Builds the notification. */
    public Notification b() {
      return builder.build();
    }

    /** Closes the notification when it is tapped. */
    public e_2 e(boolean autoCancel) {
      builder.setAutoCancel(autoCancel);
      return this;
    }

    /** Sets the category. */
    public e_2 f(String category) {
      builder.setCategory(category);
      return this;
    }

    /** Sets the accent colour. */
    public e_2 h(int color) {
      builder.setColor(color);
      return this;
    }

    /** Sets what opens when it is tapped. */
    public e_2 j(PendingIntent intent) {
      builder.setContentIntent(intent);
      return this;
    }

    /** Sets the text. */
    public e_2 k(CharSequence text) {
      builder.setContentText(text);
      return this;
    }

    /** Sets the title. */
    public e_2 l(CharSequence title) {
      builder.setContentTitle(title);
      return this;
    }

    /** Sets the group key. */
    public e_2 p(String groupKey) {
      builder.setGroup(groupKey);
      return this;
    }

    /** Makes it its group's summary. */
    public e_2 q(boolean isGroupSummary) {
      builder.setGroupSummary(isGroupSummary);
      return this;
    }

    /** Sets the large icon (null for none). */
    public e_2 r(Bitmap icon) {
      builder.setLargeIcon(icon);
      return this;
    }

    /** Sets the priority. */
    public e_2 y(int priority) {
      builder.setPriority(priority);
      return this;
    }

    /** Links it to a shortcut (a conversation). */
    public e_2 A(String shortcutId) {
      builder.setShortcutId(shortcutId);
      return this;
    }

    /** Sets the small icon, a drawable id. */
    public e_2 D(int icon) {
      builder.setSmallIcon(icon);
      return this;
    }

    /** Sets the sound. */
    public e_2 E(Uri sound) {
      builder.setSound(sound);
      return this;
    }

    /** Sets the sound and its audio stream. */
    public e_2 F(Uri sound, int streamType) {
      builder.setSound(sound, streamType);
      return this;
    }

    /** Shows a big picture. */
    public e_2 G(b_2 style) {
      builder.setStyle(style.style);
      return this;
    }

    /** Shows a conversation. */
    public e_2 G(f_2 style) {
      builder.setStyle(style.style);
      return this;
    }

    /** Sets the sub text. */
    public e_2 H(CharSequence subText) {
      builder.setSubText(subText);
      return this;
    }
  }

  /** The big picture style. */
  public static class b_2 {
    private final Notification.BigPictureStyle style = new Notification.BigPictureStyle();

    /** Sets the large icon shown while expanded (null for none). */
    public b_2 h(Bitmap icon) {
      style.bigLargeIcon(icon);
      return this;
    }

    /** Sets the picture. */
    public b_2 i(Bitmap picture) {
      style.bigPicture(picture);
      return this;
    }
  }

  /** The messaging style: a conversation seen by the given user. */
  public static class f_2 {
    private final Notification.MessagingStyle style;

    public f_2(o_2 user) {
      style = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          ? new Notification.MessagingStyle(user.toPerson())
          : new Notification.MessagingStyle(user.getName());
    }

    /** Adds a message. */
    public f_2 h(CharSequence text, long timestamp, o_2 sender) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        style.addMessage(text, timestamp, sender.toPerson());
      } else {
        style.addMessage(text, timestamp, sender.getName());
      }
      return this;
    }

    /** Sets the conversation's title. */
    public f_2 k(CharSequence title) {
      style.setConversationTitle(title);
      return this;
    }

    /** Marks it a group conversation (SDK 28 and up; older ones show the title alone). */
    public f_2 l(boolean isGroup) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        style.setGroupConversation(isGroup);
      }
      return this;
    }
  }
}
