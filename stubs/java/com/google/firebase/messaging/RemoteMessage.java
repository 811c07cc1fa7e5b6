/*
 * Stand-in for a received push message, which can't be had under this name: it holds the message
 * id, the data map and an optional notification part (b_2).
 */
package com.google.firebase.messaging;

import android.net.Uri;

import java.util.Map;

public class RemoteMessage {
  private final String messageId;
  private final Map<String, String> data;
  private final b_2 notification;

  public RemoteMessage(String messageId, Map<String, String> data, b_2 notification) {
    this.messageId = messageId;
    this.data = data;
    this.notification = notification;
  }

  public String getMessageId() {
    return messageId;
  }

  public Map<String, String> getData() {
    return data;
  }

  /** The notification part, or null for a data-only message. */
  public b_2 b() {
    return notification;
  }

  /** The notification part of a message: what it shows and its localization keys. */
  public static class b_2 {
    private final String title;
    private final String titleLocKey;
    private final String[] titleLocArgs;
    private final String body;
    private final String bodyLocKey;
    private final String[] bodyLocArgs;
    private final String icon;
    private final String color;
    private final String sound;
    private final Uri soundUri;
    private final String tag;
    private final String clickAction;

    public b_2(String title, String titleLocKey, String[] titleLocArgs, String body,
        String bodyLocKey, String[] bodyLocArgs, String icon, String color, String sound,
        Uri soundUri, String tag, String clickAction) {
      this.title = title;
      this.titleLocKey = titleLocKey;
      this.titleLocArgs = titleLocArgs;
      this.body = body;
      this.bodyLocKey = bodyLocKey;
      this.bodyLocArgs = bodyLocArgs;
      this.icon = icon;
      this.color = color;
      this.sound = sound;
      this.soundUri = soundUri;
      this.tag = tag;
      this.clickAction = clickAction;
    }

    /** The body. */
    public String a() {
      return body;
    }

    /** The body's localization arguments. */
    public String[] b() {
      return bodyLocArgs;
    }

    /** The body's localization key. */
    public String c() {
      return bodyLocKey;
    }

    /** The click action. */
    public String d() {
      return clickAction;
    }

    /** The colour. */
    public String e() {
      return color;
    }

    /** The icon. */
    public String f() {
      return icon;
    }

    /** The sound as a Uri. */
    public Uri g() {
      return soundUri;
    }

    /** The sound's name. */
    public String i() {
      return sound;
    }

    /** The tag. */
    public String j() {
      return tag;
    }

    /** The title. */
    public String k() {
      return title;
    }

    /** The title's localization arguments. */
    public String[] l() {
      return titleLocArgs;
    }

    /** The title's localization key. */
    public String m() {
      return titleLocKey;
    }
  }
}
