/*
 * Tests device-facing helpers under Robolectric, each test with a new SxcActivity:
 * NotificationManager's language, time zone, OS version, installation id and token; Device's
 * storage, network, ringer, memory, library loading, alerts and toasts; Sns sharing and install
 * checks; and DebugUtil logging. Host state is set through Robolectric shadows, and calls the
 * game's scripts make run on their own thread through runAsScript. The default locale and time
 * zone are JVM-wide, so they are saved before and restored after every test.
 */
package com.calvotor.sxc.sxccommon;

import static com.calvotor.pnote.PnoteUtilTest.runAsScript;
import static com.calvotor.pnote.PnoteUtilTest.unity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.calvotor.sxc.sxcnotification.NotificationManager;
import com.calvotor.sxc.sxcsns.Sns;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private SxcActivity activity;
    private Locale locale;
    private TimeZone timeZone;

    @Before
    public void start() {
        locale = Locale.getDefault();
        timeZone = TimeZone.getDefault();
        // The activity gives the system services and the record of started activities that the
        // tests read.
        activity = Robolectric.buildActivity(SxcActivity.class).setup().get();
    }

    @After
    public void restore() {
        Locale.setDefault(locale);
        TimeZone.setDefault(timeZone);
    }

    private static String language(Locale locale) {
        // Changes the JVM's default locale, which restore() puts back after the test.
        Locale.setDefault(locale);
        return NotificationManager.getInstance().getLanguage();
    }

    @Test
    public void notificationManagerGivesTheDeviceFacts() throws Exception {
        NotificationManager manager = NotificationManager.getInstance();
        assertEquals("en", language(Locale.US));
        assertEquals("zh-Hans", language(Locale.SIMPLIFIED_CHINESE));
        assertEquals("zh-Hant", language(Locale.TRADITIONAL_CHINESE));
        // Only these two Chinese locales get a script suffix: zh_CN gives zh-Hans, zh_TW gives
        // zh-Hant, and zh_HK stays plain zh.
        assertEquals("zh", language(new Locale("zh", "HK")));
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
        // Tokyo is UTC+9, so the offset is written as a sign and hours and minutes, +0900.
        assertEquals("+0900", manager.getTimeZone());
        assertEquals(Build.VERSION.RELEASE, manager.getOsVersion());

        String[] deviceId = new String[1];
        // The one-element array carries the result out of the lambda run on the script thread.
        runAsScript(() -> deviceId[0] = manager.getDeviceId());
        assertEquals(FirebaseInstallations.getInstance().getId().getResult(), deviceId[0]);
        runAsScript(manager::requestDeviceToken);
        // requestDeviceToken passes the messaging token on to Unity as OnDeviceTokenReceived.
        assertEquals("[" + FirebaseMessaging.getInstance().getToken().getResult() + "]", unity("OnDeviceTokenReceived").toString());
    }

    @Test
    public void deviceHelpersReadTheHost() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(Device.getStorageFreeKB() > 0);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed the free size is 0 KB.
        assertEquals(0, Device.getStorageFreeKB());

        assertTrue(Device.isConnectNetwork());
        // With no active network the device counts as disconnected.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(Device.isConnectNetwork());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        assertFalse(Device.isMannerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Vibrate and silent both count as manner mode; only normal does not.
        assertTrue(Device.isMannerMode());
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertTrue(Device.isMannerMode());

        String memTotal = Files.readAllLines(Paths.get("/proc/meminfo")).get(0);
        // The system memory size equals the digits of the first line of the host's /proc/meminfo,
        // the total memory in kB, so this check needs a Linux host.
        assertEquals(memTotal.replaceAll("\\D", ""), String.valueOf(Device.getSystemMemorySize()));
        // Used memory reads 0 until the shadow pid is set to the real JVM's pid, after which it is
        // positive.
        assertEquals(0, Device.getUsedMemorySize());
        ShadowProcess.setPid((int) ProcessHandle.current().pid());
        assertTrue(Device.getUsedMemorySize() > 0);

        // loadLibrary lets UnsatisfiedLinkError through for a library that does not exist.
        assertThrows(UnsatisfiedLinkError.class, () -> Device.loadLibrary("no_such_library"));
    }

    @Test
    public void alertButtonsAnswerTheNamedMethodAndToastsShowTheirText() throws Exception {
        runAsScript(() -> Device.showAlert("Title", "Message", "OK", "Dialog", "OnButton"));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(alert).getTitle().toString());
        assertEquals("Message", shadowOf(alert).getMessage().toString());
        assertEquals("OK", alert.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // A positive click answers Dialog.OnButton with Index0; the negative click of the
        // two-button alert below answers Index1.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        runAsScript(() -> Device.showAlert2("Title", "Message", "Yes", "No", "Dialog", "OnButton"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The whole Unity-tagged log is just these two, so the alerts send nothing else.
        assertEquals("[Dialog.OnButton: Index0, Dialog.OnButton: Index1]", unityLog().toString());

        runAsScript(() -> Device.showLongToast("long"));
        assertEquals("long", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        runAsScript(() -> Device.showShortToast("short"));
        assertEquals("short", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
    }

    private static List<String> unityLog() {
        return ShadowLog.getLogsForTag("Unity").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private Intent shared() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Unwraps EXTRA_INTENT when the share went through a chooser, so the checks read the send
        // intent either way.
        return Intent.ACTION_CHOOSER.equals(started.getAction()) ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
    }

    @Test
    public void shareBuildsTheIntentForTextImagesVideoOrANamedApp() throws Exception {
        assertTrue(Sns.share("Hi", null, null, null, null, null, null, null));
        Intent text = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, text.getAction());
        Intent send = text.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_TEXT));

        String image = new File(activity.getFilesDir(), "a.png").getPath();
        String image2 = new File(activity.getCacheDir(), "b.png").getPath();
        // The empty string in the fifth slot is skipped like null, so the two images give
        // ACTION_SEND_MULTIPLE with file-provider URIs under files/ and cache/.
        Sns.share(null, null, null, image, "", null, image2, null);
        Intent images = shared();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, images.getAction());
        assertEquals("image/*", images.getType());
        assertEquals("[content://com.calvotor.sinch.resources.fileprovider/files/a.png, "
                + "content://com.calvotor.sinch.resources.fileprovider/cache/b.png]",
                images.getExtras().get(Intent.EXTRA_STREAM).toString());

        Sns.share(null, null, null, null, null, null, null, new File(activity.getFilesDir(), "v.mp4").getPath());
        Intent video = shared();
        assertEquals("video/*", video.getType());
        assertEquals(Uri.parse("content://com.calvotor.sinch.resources.fileprovider/files/v.mp4"),
                video.getParcelableExtra(Intent.EXTRA_STREAM));

        // With a package and a class the send intent is started directly, with no chooser around
        // it.
        Sns.share("Hi", "com.example.chat", "com.example.chat.Share", null, null, null, null, null);
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.example.chat", direct.getPackage());
        assertEquals("com.example.chat.Share", direct.getComponent().getClassName());

        assertTrue(Sns.checkInstall(activity.getPackageName()));
        // A null package counts as installed.
        assertTrue(Sns.checkInstall(null));
        assertFalse(Sns.checkInstall("com.example.missing"));
    }

    @Test
    public void onlyVerboseLogWritesWhileDebugIsOff() {
        // Only VerboseLog writes while debug is off, so the tag holds one entry.
        DebugUtil.VerboseLog.i("SxcTest", "verbose");
        DebugUtil.Log.i("SxcTest", "quiet");
        assertEquals(1, ShadowLog.getLogsForTag("SxcTest").size());
        assertEquals("verbose", ShadowLog.getLogsForTag("SxcTest").get(0).msg);
    }
}
