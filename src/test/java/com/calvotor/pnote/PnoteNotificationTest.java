/*
 * Tests the notification side of Pnote under Robolectric: taps that open SxcActivity, remote
 * pushes handed straight to PnoteFcmListenerService.onMessageReceived, the default channel, new
 * tokens and local push alarms. Results are read from the shadows of the platform
 * NotificationManager and AlarmManager, and from the Unity-tagged log through PnoteUtilTest.unity.
 * Calls the game's scripts make from their own thread go through PnoteUtilTest.runAsScript, so the
 * main looper keeps running meanwhile. Notifications are shown again after every test, so one
 * test's hiding cannot drop another test's pushes.
 */
package com.calvotor.pnote;

import static com.calvotor.pnote.PnoteUtilTest.runAsScript;
import static com.calvotor.pnote.PnoteUtilTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.calvotor.sxc.sxccommon.SxcActivity;
import com.calvotor.sxc.sxcnotification.NotificationManager;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class PnoteNotificationTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * This is the platform service, written with its full name because the project's own
     * NotificationManager is imported under the same simple name.
     */
    private final android.app.NotificationManager notifications =
            context.getSystemService(android.app.NotificationManager.class);

    @After
    public void showNotificationsAgain() {
        // hideNotification is a static call, so without this reset the hidden state set in one
        // test would drop the pushes of the tests that run after it.
        PnoteUtil.hideNotification(false);
    }

    /**
     * Builds a push payload from alternating keys and values, e.g. push("alert", "Hello", "badge",
     * "3") gives {alert=Hello, badge=3}; an odd count fails with ArrayIndexOutOfBoundsException at
     * i + 1.
     */
    private static Map<String, String> push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private void receive(Map<String, String> data) {
        // Robolectric builds and creates the service so it has a context, then the message is
        // passed to onMessageReceived directly, with no real delivery in between.
        Robolectric.buildService(PnoteFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    @Test
    public void aTapReportsItsLaunchAndMidAndKeepsTheMids() throws Exception {
        // Carries the same two extras that a remote push puts on its content intent, as the test
        // at 226 checks.
        Intent tap = new Intent(Intent.ACTION_MAIN)
                .putExtra("com.calvotor.pnote.launch", "shop").putExtra("com.calvotor.pnote.mid", "mid-1");
        ActivityController<SxcActivity> controller = Robolectric.buildActivity(SxcActivity.class, tap).setup();
        // Lets the work the activity posted run, such as the token fetch behind the second
        // assertion below.
        shadowOf(Looper.getMainLooper()).idle();
        String token = FirebaseMessaging.getInstance().getToken().getResult();

        assertEquals("[{\"launch\":\"shop\",\"mid\":\"mid-1\"}]", unity("OnRemoteNotificationReceived").toString());
        assertEquals("[" + token + "]", unity("OnDeviceTokenReceived").toString());
        NotificationManager manager = NotificationManager.getInstance();
        assertEquals(1, manager.getMidCount());
        assertEquals("mid-1", manager.getMid(0));

        // The first intent carries only a mid and the second only a launch: the mid count goes
        // from 1 to 2, and the message count from 1 to 2, so the launch-only intent adds neither a
        // mid nor a message.
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("com.calvotor.pnote.mid", "mid-2"));
        controller.newIntent(new Intent(Intent.ACTION_MAIN).putExtra("com.calvotor.pnote.launch", "home"));
        assertEquals(2, manager.getMidCount());
        assertEquals("mid-2", manager.getMid(1));
        assertEquals("{\"mid\":\"mid-2\"}", unity("OnRemoteNotificationReceived").get(1));
        assertEquals(2, unity("OnRemoteNotificationReceived").size());
        // clearMids empties the stored mids, so the count drops from 2 to 0.
        manager.clearMids();
        assertEquals(0, manager.getMidCount());
    }

    @Test
    public void theDefaultChannelIsMadeOnlyWhenTheAppHasNone() throws Exception {
        Robolectric.buildActivity(SxcActivity.class).setup();
        runAsScript(() -> NotificationManager.getInstance().initDefaultChannel());
        assertNotNull(notifications.getNotificationChannel("com.calvotor.pnote.channel"));

        // Deleting the default channel and adding an unrelated one shows the rule:
        // initDefaultChannel creates nothing when the app has any channel at all, not only when
        // the default one exists.
        notifications.deleteNotificationChannel("com.calvotor.pnote.channel");
        notifications.createNotificationChannel(new NotificationChannel("other", "other", android.app.NotificationManager.IMPORTANCE_LOW));
        runAsScript(() -> NotificationManager.getInstance().initDefaultChannel());
        assertNull(notifications.getNotificationChannel("com.calvotor.pnote.channel"));
    }

    @Test
    public void aRemotePushShowsItsTextsAndOpensTheActivityWithLaunchAndMid() {
        // Every text key the push code reads: alert becomes EXTRA_TEXT, title EXTRA_TITLE, subtext
        // EXTRA_SUB_TEXT, info EXTRA_INFO_TEXT, big-content-title EXTRA_TITLE_BIG, big-text
        // EXTRA_BIG_TEXT, summary-text EXTRA_SUMMARY_TEXT, and the badge string "3" becomes
        // notification.number 3.
        receive(push("alert", "Hello", "badge", "3", "title", "Title", "subtext", "Sub", "info", "Info",
                "big-content-title", "Big title", "big-text", "Big text", "summary-text", "Summary",
                "launch", "shop", "mid", "mid-9"));

        // Remote pushes are posted under notification id 0 in both tests that read them.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("com.calvotor.pnote.channel", notification.getChannelId());
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Sub", notification.extras.getString(Notification.EXTRA_SUB_TEXT));
        assertEquals("Info", notification.extras.getString(Notification.EXTRA_INFO_TEXT));
        assertEquals("Big title", notification.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("Big text", notification.extras.getString(Notification.EXTRA_BIG_TEXT));
        assertEquals("Summary", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals(3, notification.number);
        // The content intent is a PendingIntent; its shadow gives back the saved Intent, so both
        // the target activity and the launch and mid extras can be checked.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SxcActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("shop", open.getStringExtra("com.calvotor.pnote.launch"));
        assertEquals("mid-9", open.getStringExtra("com.calvotor.pnote.mid"));
    }

    @Test
    public void aRemotePushFallsBackToTheAppNameAndIsDroppedWithoutAlertOrWhileHidden() {
        receive(push("alert", "Hello"));
        // With no title key the title falls back to the app's name.
        assertEquals("Sinch Resources", shadowOf(notifications).getNotification(0).extras.getString(Notification.EXTRA_TITLE));
        // Cleared so that the count at the end covers only the two pushes that follow.
        notifications.cancelAll();

        // A push without an alert is dropped, and so is the next one while notifications are
        // hidden, so both leave the count at 0.
        receive(push("title", "No alert"));
        PnoteUtil.hideNotification(true);
        receive(push("alert", "Hidden"));
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void anImageUrlGivesTheBigPictureStyle() throws Exception {
        // Keystore password for the test resource image-server.p12.
        char[] password = "test-only".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = getClass().getResourceAsStream("image-server.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same keystore gives the server its key and the client its trust, so the HTTPS fetch
        // from the local server verifies.
        trust.init(keyStore);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

        // Real PNG bytes from the project's icon, so the image decodes.
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/small_icon.png"));
        // Port 0 lets the system choose a free port, read back below through
        // getAddress().getPort().
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/image.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(png);
            }
        });
        server.start();
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        // Swaps the JVM-wide default socket factory of HttpsURLConnection for one that trusts the
        // test keystore, keeping the old one to restore.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            receive(push("alert", "Look", "image", "https://127.0.0.1:" + server.getAddress().getPort() + "/image.png"));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(trusted);
            server.stop(0);
        }

        Notification notification = shadowOf(notifications).getNotification(0);
        // EXTRA_TEMPLATE names the style class; BigPictureStyle is only expected when the image
        // was fetched and attached.
        assertEquals("android.app.Notification$BigPictureStyle", notification.extras.getString(Notification.EXTRA_TEMPLATE));
    }

    @Test
    public void aNewTokenGoesToUnity() {
        Robolectric.buildService(PnoteFcmListenerService.class).create().get().onNewToken("token-9");
        assertEquals("[token-9]", unity("OnDeviceTokenReceived").toString());
    }

    @Test
    public void aLocalPushAlarmShowsItsNotificationAndCanBeCancelled() throws Exception {
        Robolectric.buildActivity(SxcActivity.class).setup();
        // One minute ahead of now, so the alarm is still in the future when scheduled.
        long fireDate = System.currentTimeMillis() + 60000;
        // Two registrations under push id 7: the next alarm fires at fireDate, not at the earlier
        // fireDate - 1000, so the second replaced the first; its badge 2 is the number checked
        // below.
        runAsScript(() -> PnoteUtil.registerLocalPush(7, "Wake", fireDate - 1000, null, 1));
        runAsScript(() -> PnoteUtil.registerLocalPush(7, "Wake up", fireDate, null, 2));

        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(fireDate, alarm.getTriggerAtMs());
        // Sends the alarm's PendingIntent directly instead of advancing the clock; idling then
        // lets PnoteLocalPushReceiver show the notification under the push id 7.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf(notifications).getNotification(7);
        assertEquals("Wake up", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, notification.number);

        runAsScript(() -> PnoteUtil.unregisterLocalPush(7));
        // Unregistering by push id leaves no alarm scheduled.
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
