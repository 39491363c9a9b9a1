/*
 * Turns each push message that carries a notification into a com.renlelio.launcher.MAIN_INFO
 * broadcast with mode 4, param OK, an empty error, and the title and body under t and m. Messages
 * without a notification send nothing.
 */
package com.renlelio.launcher;

import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushSimpleService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // the notification is built from the message data
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification == null) {
            return;
        }
        Intent intent = new Intent("com.renlelio.launcher.MAIN_INFO");
        intent.putExtra("mode", 4);
        intent.putExtra("param", "OK");
        intent.putExtra("error", "");
        intent.putExtra("t", notification.getTitle());
        intent.putExtra("m", notification.getBody());
        sendBroadcast(intent);
    }
    @Override
    public void onNewToken(String token) {
    }
}
