package com.calvotor.pnote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receives the alarm that PnoteUtil.registerLocalPush schedules and shows its notification under
 * the push id.
 */
public class PnoteLocalPushReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int pushId = intent.getIntExtra("push_id", 0);
        String message = intent.getStringExtra("message");
        int badge = intent.getIntExtra("badge", 0);
        String sound = intent.getStringExtra("sound");
        Log.d("Pnote", "onReceive local push:" + pushId);
        PnoteUtil.generateNotification(context, pushId, message, badge, sound);

        // Below Android O the sound is played here, as PnoteFcmListenerService does.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            PnoteUtil.playSound(context, sound);
        }
    }
}
