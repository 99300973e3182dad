// The README's start: Robolectric (Android's stand-in host here) launches SxcActivity with a deep
// link and the notification extras, then this plays the game scripts' part from their own thread
// and prints what they read and every message that reached Unity. Not part of `mvn test`.
package com.calvotor.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.calvotor.sxc.sxccommon.CustomScheme;
import com.calvotor.sxc.sxccommon.SxcActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("sinchresources://open?item=42"))
                .putExtra("com.calvotor.pnote.launch", "shop")
                .putExtra("com.calvotor.pnote.mid", "mid-1");
        Robolectric.buildActivity(SxcActivity.class, launch).setup();

        String[] schemeList = new String[1];
        Thread script = new Thread(() -> {
            CustomScheme customScheme = CustomScheme.getInstance();
            customScheme.analyzeCustomScheme();
            while (!customScheme.isReady()) {
                Thread.yield();
            }
            schemeList[0] = customScheme.getSchemeListString();
        });
        script.start();
        while (script.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            script.join(10);
        }

        System.out.println("deep links: " + schemeList[0]);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("to Unity: " + item.msg);
        }
    }
}
