package com.renlelio.launcher;

import android.content.Intent;

import c.b.b.v.t;
import c.b.b.v.u;

import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Turns each push message that yields notification content into a MAIN_INFO broadcast with mode 4,
 * param "OK" and an empty error.
 */
public class PushSimpleService extends FirebaseMessagingService {
    @Override
    public void a(u remoteMessage) {
        // build the notification from the message data if it is not cached yet
        if (remoteMessage.c_4 == null && t.a(remoteMessage.b)) {
            remoteMessage.c_4 = new u.b_2(new t(remoteMessage.b), null);
        }
        u.b_2 notification = remoteMessage.c_4;
        // Messages that have no notification and cannot build one end here without a broadcast.
        if (notification == null) {
            return;
        }
        Intent intent = new Intent("com.renlelio.launcher.MAIN_INFO");
        intent.putExtra("mode", 4);
        intent.putExtra("param", "OK");
        intent.putExtra("error", "");
        intent.putExtra("t", notification.a);
        intent.putExtra("m", notification.b);
        sendBroadcast(intent);
    }
    @Override
    public void a(String token) {
    }
}
