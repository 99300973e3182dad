/*
 * Handles Firebase Cloud Messaging callbacks: each data message is read as string fields and, when
 * it has an alert, is turned into a notification through PnoteUtil. Each refreshed token is passed
 * on as OnDeviceTokenReceived. The other two callbacks only log.
 */
package com.calvotor.pnote;

import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PnoteFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onDeletedMessages() {
        Log.d("Pnote", "onDeletedMessages:");
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("Pnote", "onMessageReceived");
        Map<String, String> data = message.getData();
        String launch = data.get("launch");
        String mid = data.get("mid");
        String alert = data.get("alert");
        // A missing badge becomes 0 and a value such as "3" becomes 3; a non-numeric value makes
        // parseInt throw NumberFormatException.
        int badge = data.get("badge") != null ? Integer.parseInt(data.get("badge")) : 0;
        String sound = data.get("sound");
        // Messages without an alert field post nothing and play no sound, even when they carry a
        // badge or a sound.
        if (alert != null) {
            PnoteUtil.generateNotification(this, alert, badge, sound, launch, mid, data);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                PnoteUtil.playSound(this, sound);
            }
        }
    }

    @Override
    public void onMessageSent(@NonNull String msgId) {
        Log.d("Pnote", "onMessageSent:" + msgId);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d("Pnote", "Refreshed token: " + token);
        PnoteUtil.UnitySendMessage("OnDeviceTokenReceived", token);
    }
}
