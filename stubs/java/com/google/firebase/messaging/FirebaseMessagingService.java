/*
 * Stand-in for the push service, which can't be had under this name: a plain Service whose
 * onMessageReceived does nothing. The app's subclass handles each message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  public void onMessageReceived(RemoteMessage message) {
  }
}
