/*
 * Connects a Unity game to Firebase push messaging, Android notifications, alarms and a signed
 * HTTP API, using only static methods and static state. registDevice stores the app id and secret
 * that post reads to sign every request with OAuth 1.0 HMAC-SHA1. Most API methods start a thread
 * that first gets the Firebase installation id through getDeviceId, which blocks for up to five
 * seconds, and then calls post. Results and debug text go back to the Unity GameObject "Pnote"
 * through UnitySendMessage. A notification tap carries launch and mid extras from
 * generateNotification to handleIntent, which stores the mid for registDevice to report later
 * through sendMessageCounter. Local pushes are AlarmManager broadcasts to PnoteLocalPushReceiver.
 */
package com.calvotor.pnote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class PnoteUtil {
    public static final String TAG = "Pnote";
    /**
     * Name of the Unity GameObject that receives every UnitySendMessage call, so a scene object
     * with this name must exist for callbacks to arrive.
     */
    public static final String PNOTE_GAMEOBJECT_NAME = "Pnote";

    /**
     * Sent as api_version in every post body and included in the signed parameters.
     */
    protected static final String API_VERSION = "1.10.0";
    // The system property pnote.base_url points the app at another server, such as a stand-in.
    protected static final String BASE_URL = System.getProperty("pnote.base_url", "https://api.example/");
    /**
     * True while a registDevice worker runs; volatile because the worker thread clears it while
     * callers on other threads read it through getRegisting.
     */
    protected static volatile boolean isRegisting = false;
    /**
     * When true, generateNotification returns before building anything; only
     * hideNotification(boolean) sets it, and it is held in memory, so it starts as false in a new
     * process.
     */
    private static boolean hideNotification = false;

    /**
     * One channel id serves every notification, so createChannel is called with the same id each
     * time.
     */
    private static final String PNOTE_CHANNEL_ID = "com.calvotor.pnote.channel";

    /**
     * Intent extra keys written by generateNotification and read back by handleIntent; both sides
     * must use the same strings.
     */
    private static final String NOTIFICATION_KEY_LAUNCH = "com.calvotor.pnote.launch";
    private static final String NOTIFICATION_KEY_MID = "com.calvotor.pnote.mid";
    /**
     * Default channel name and description, used when the app has no pnote_channel_name or
     * pnote_channel_description string resource.
     */
    private static final String PNOTE_CHANNEL_NAME = "プッシュ通知";
    private static final String PNOTE_CHANNEL_DESCRIPTION = "プッシュ配信のお知らせです。";

    /**
     * How long getDeviceId waits for the Firebase installation id before it gives up and returns
     * null.
     */
    private static final int deviceidTimeoutSecond = 5;
    /**
     * Both are set by registDevice and read by post for app_id, the OAuth consumer key and the
     * signing key, so registDevice must run before any other request is signed.
     */
    private static String appId;
    private static String secretKey;
    /**
     * Written by the Firebase listener in getDeviceId and polled by its worker thread; volatile so
     * the poll sees the write.
     */
    private static volatile String deviceContainer;

    /**
     * Joins entries as key=value pairs separated by &, encoding only the value with urlEncode and
     * sending null values as empty; keys go in raw. The order is the map's iteration order, which
     * for the TreeMaps that callers pass is sorted by key, as the signature base string needs.
     * Example: {a: "x y", b: null} gives "a=x%20y&b=".
     */
    public static String retrieveParams(Map<String, String> src) throws UnsupportedEncodingException {
        String ret = "";

        for (Map.Entry<String, String> entry: src.entrySet()) {
            String value = entry.getValue();
            if (value == null) {
                value = "";
            }

            // Adds the separator only once ret already holds a pair; each pair contains "=", so
            // ret is never empty after the first entry.
            ret = (ret.equals("")) ? "" : ret + "&";
            ret = ret + entry.getKey() + "=" + urlEncode(value);
        }

        return ret;
    }

    /**
     * Returns the first two letters of the default locale's language, or "unknown" when it is
     * shorter than two. Chinese gets a script suffix chosen by country: zh with CN gives
     * "zh-Hans", with TW "zh-Hant", and with any other country plain "zh".
     */
    private static String getLanguage() {
        String language = "unknown";
        if (Locale.getDefault().getLanguage().length() >= 2) {
            language = Locale.getDefault().getLanguage().substring(0,2);
        }
        if (language.equals("zh")) {
            String countryCode = Locale.getDefault().getCountry();
            if (countryCode.equals("CN")) {
                language = language + "-Hans";
            }
            else if (countryCode.equals("TW")) {
                language = language + "-Hant";
            }
        }

        return language;
    }

    /**
     * Fills the caller's map with the OAuth 1.0 protocol fields and returns that same map. The
     * timestamp is whole seconds since the epoch and the nonce is a random UUID, so each call
     * produces a fresh pair and each request gets its own signature.
     */
    private static Map<String, String> addOAuthParams(Map<String, String> src) {
        src.put("oauth_consumer_key", appId);
        src.put("oauth_signature_method", "HMAC-SHA1");
        src.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000L));
        src.put("oauth_nonce", String.valueOf(UUID.randomUUID()));
        src.put("oauth_version","1.0");

        return src;
    }

    /**
     * Builds the Authorization value as OAuth key="value", pairs with both parts percent-encoded,
     * then drops the trailing comma and space. post always passes the oauth_ fields plus
     * oauth_signature, so the map is not empty there; on an encoding error the result is an empty
     * string.
     */
    private static String createAuthorizationHeader(Map<String, String> src) {
        StringBuilder sb = new StringBuilder();
        sb.append("OAuth ");

        try {
            Set<String> keys = src.keySet();
            for (String key : keys) {
                sb.append(String.format("%s=\"%s\", ", urlEncode(key), urlEncode(src.get(key))));
            }
            // Cuts the two characters of the last ", " separator, so OAuth a="1", b="2", becomes
            // OAuth a="1", b="2".
            return sb.substring(0,sb.length()-2);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        return "";
    }

    /**
     * Forms METHOD&enc(url)&enc(params) as OAuth 1.0 signing needs. The params are first joined by
     * retrieveParams, so their values end up encoded twice. Example: POST with url U and {a: "x
     * y"} gives POST&enc(U)&a%3Dx%2520y. Returns an empty string if encoding fails.
     */
    private static String createSignatureBaseString(String httpMethod, String requestURL, Map<String, String> params) {
        try {
            String baseParam = retrieveParams(params);
            return String.format("%s&%s&%s", httpMethod, urlEncode(requestURL), urlEncode(baseParam));

        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return "";
    }

    /**
     * Signs the message with HMAC-SHA1, keyed by the secret followed by "&", which is the OAuth
     * 1.0 form of a consumer secret plus an empty token secret. Both strings become bytes in the
     * platform default charset, UTF-8 on Android. The raw 20-byte digest is returned, and post
     * Base64-encodes it.
     */
    private static byte[] encryptHmacSha1(String key, String message) throws InvalidKeyException, NoSuchAlgorithmException {
        final SecretKey secret = new SecretKeySpec((key + "&").getBytes(), "HmacSHA1");
        final Mac mac = Mac.getInstance(secret.getAlgorithm());

        mac.init(secret);
        byte[] digest = mac.doFinal(message.getBytes());

        return digest;
    }

    /**
     * Reads the app's versionName from the package manager; returns an empty string if the lookup
     * throws, and otherwise passes versionName through as it is.
     */
    static private String getApplicationVersionName(Context context) {
        String versionName = "";
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            versionName = packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return versionName;
    }

    /**
     * Uses the activity that Unity currently shows as the Context, so callers need a running Unity
     * activity.
     */
    private static Context getContext() {
        return UnityPlayer.currentActivity;
    }

    /**
     * Formats the current time with the given SimpleDateFormat pattern in the default time zone
     * and locale; for example, "yyyy-MM-dd" gives the date only.
     */
    public static String getNowDateString(String format) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format);
        return simpleDateFormat.format(new Date());
    }

    public static boolean getRegisting() {
        return isRegisting;
    }

    /**
     * Forwards to the Unity GameObject named by PNOTE_GAMEOBJECT_NAME. A null parameter is only
     * logged and not delivered, which matters when post returns null.
     */
    public static void UnitySendMessage(final String method, final String parameter) {
        if (parameter != null) {
            UnityPlayer.UnitySendMessage(PNOTE_GAMEOBJECT_NAME, method, parameter);
        } else {
            Log.d(TAG, "UnitySendMessage parameter is null: " + method);
        }
    }

    /**
     * Plays a raw resource whose name is the sound string with its last extension removed, so
     * "chime.mp3" looks up the raw resource chime. A null sound, or a name with no matching raw
     * resource, plays nothing.
     */
    static void playSound(final Context context, final String sound) {
        if (sound != null) {
            String ext = ".";
            String sound_file = "";
            int dot_pos = sound.lastIndexOf(ext);
            if (dot_pos != -1) {
                sound_file = sound.substring(0, dot_pos);
            } else {
                sound_file = sound;
            }

            // getIdentifier returns 0 when no resource has that name, which is the skip case
            // below.
            int resourceId = context.getResources().getIdentifier(sound_file, "raw", context.getPackageName());
            if (resourceId != 0 ) {
                MediaPlayer player = MediaPlayer.create(context, resourceId);
                // Released once the sound has played.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                player.start();
            }
        }
    }

    /**
     * Downloads and decodes an image over HTTPS, returning null on a non-200 status, on any
     * exception, or when the body cannot be decoded. The URL must use https, because the cast to
     * HttpsURLConnection throws otherwise and the generic catch turns that into null. Only the
     * connect timeout is set here, at 30 seconds.
     */
    private static Bitmap getImageFromURL(String imageUrl) {
        InputStream responseInputStream = null;
        Bitmap bmp = null;
        int timeout = 30;

        HttpsURLConnection connection = null;

        try {

            // Connection を開く
            connection = (HttpsURLConnection) new URL(imageUrl).openConnection();
            connection.setDoInput(true);
            connection.setConnectTimeout(timeout * 1000);
            connection.connect();

            int responseCode = connection.getResponseCode();

            Log.d(TAG, "respons_code: " + responseCode);

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                // 入力ストリーム
                responseInputStream = connection.getInputStream();

                // Bitmap 取得
                bmp = BitmapFactory.decodeStream(responseInputStream);
                responseInputStream.close();

                // Connection を解除
                connection.disconnect();

            } else {
                connection.disconnect();
                return null;
            }

        } catch (SocketTimeoutException e) {
            // タイムアウト
            e.printStackTrace();
            if (responseInputStream != null) {
                try {
                    responseInputStream.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            return null;

        } catch (Exception e) {
            // その他エラー
            if (responseInputStream != null) {
                try {
                    responseInputStream.close();
                } catch (IOException io) {
                    io.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
            e.printStackTrace();
            return null;
        }

        return bmp;
    }

    /**
     * Registers a high-importance channel. It adds a custom sound, with notification usage, when
     * the sound name (extension stripped as in playSound) matches a raw resource. Creating a
     * channel whose id already exists only updates its name and description on Android, so for
     * PNOTE_CHANNEL_ID the sound set at first creation stays in effect.
     */
    @TargetApi(Build.VERSION_CODES.O)
    static private void createChannel(final Context context, final String channel_id, final String channel_name, final String channel_description, final String sound) {
        NotificationChannel channel = new NotificationChannel(channel_id, channel_name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(channel_description);

        if (sound != null) {
            String sound_file = "";
            String ext = ".";
            int dot_pos = sound.lastIndexOf(ext);
            if (dot_pos != -1) {
                sound_file = sound.substring(0, dot_pos);
            } else {
                sound_file = sound;
            }
            int soundId = context.getResources().getIdentifier(sound_file, "raw", context.getPackageName());
            if (soundId != 0) {
                Uri soundUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundId);

                channel.setSound(soundUri,
                        new AudioAttributes.Builder()
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build()
                );
            }
        }

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    /**
     * Shorthand with no launch, mid or extra data: a tap opens the launch activity without extras,
     * and the message shows with the default title.
     */
    static void generateNotification(final Context context, final int notificationId, final String message, final int badge, final String sound) {
        generateNotification(context, notificationId, message, badge, sound, null, null, null);
    }

    /**
     * Uses notification id 0, so each call of this overload replaces the notification shown by the
     * previous one.
     */
    static void generateNotification(final Context context, final String message, final int badge, final String sound, final String launch, final String mid, final Map<String, String> notification_data) {
        generateNotification(context, 0, message, badge, sound, launch, mid, notification_data);
    }

    /**
     * Builds and posts a notification on the calling thread. It resolves the launch activity from
     * PnoteMetaData and wraps it in a PendingIntent that carries launch and mid. Next it makes
     * sure the channel exists. Then it applies the title, text, badge and optional big-text and
     * big-picture styles from notification_data. Image loading blocks this thread for up to three
     * download attempts. Posting again with the same notificationId replaces the shown
     * notification.
     */
    static void generateNotification(final Context context, final int notificationId, final String message, final int badge, final String sound, final String launch, final String mid, final Map<String, String> notification_data){

        if (hideNotification) {
            return;
        }

        PnoteMetaData data = new PnoteMetaData(context);
        // Without a launch activity there is nothing for a tap to open, so no notification is
        // shown at all.
        if (data.launchActivity == null) {
            Log.e(TAG, "cannot find com.calvotor.pnote.launch_activity");
            return;
        }

        Class launchClass;
        try {
            launchClass = Class.forName(data.launchActivity);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "invalid activity class name", e);
            return;
        }
        // コンテキスト（アプリ）をタップしたら起動するActivityを指定すする
        Intent intent = new Intent(context, launchClass);
        // These extras are what handleIntent reads when the user taps the notification.
        if (launch != null) {
            intent.putExtra(NOTIFICATION_KEY_LAUNCH, launch);
        }
        if (mid != null) {
            intent.putExtra(NOTIFICATION_KEY_MID, mid);
        }
        // SINGLE_TOP lets a launch activity that is already on top receive the intent through
        // onNewIntent instead of starting a new instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // From API 31 (above R) a PendingIntent must state its mutability, so IMMUTABLE is added
        // there. UPDATE_CURRENT replaces the extras of an existing matching PendingIntent.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            Log.d(TAG, "Set Flags:"+ Build.VERSION.CODENAME);
            flag = flag | PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code 0 and the same target class make every notification built here share one
        // PendingIntent, so its extras match the most recent notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, flag);

        // Notificationの作成
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, PnoteUtil.PNOTE_CHANNEL_ID);

        notificationBuilder.setContentIntent(contentIntent);

        // Channels exist only from API 26. String resources named pnote_channel_name and
        // pnote_channel_description override the built-in texts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channel_name = PNOTE_CHANNEL_NAME;
            int resourceId = context.getResources().getIdentifier("pnote_channel_name", "string", context.getPackageName());
            if (resourceId != 0) {
                channel_name = context.getResources().getString(resourceId);
            }
            String channel_description = PNOTE_CHANNEL_DESCRIPTION;
            resourceId = context.getResources().getIdentifier("pnote_channel_description", "string", context.getPackageName());
            if (resourceId != 0) {
                channel_description = context.getResources().getString(resourceId);
            }
            
            createChannel(context, PnoteUtil.PNOTE_CHANNEL_ID, channel_name, channel_description, sound);
        }
        
        // Falls back to a drawable named app_icon when the metadata gives no small icon; if that
        // is missing too, the id stays 0.
        int iconId = data.smallIcon;
        if (iconId == 0) {
            iconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
        }
        Log.d(TAG, "app_icon:"+iconId);
        notificationBuilder.setSmallIcon(iconId);

        String imageUrl = "";
        String title = "";
        String subText = "";
        String contentInfo = "";
        String bigContentTitle = "";
        String bigText = "";
        String summaryText = "";

        // Missing keys yield null, and every check below treats null like an empty string.
        if (notification_data != null) {
            // メッセージ毎に変更可能な値
            title = notification_data.get("title");
            subText = notification_data.get("subtext");
            contentInfo = notification_data.get("info");

            // BigTextStyle用オプション
            bigContentTitle = notification_data.get("big-content-title");
            bigText = notification_data.get("big-text");
            summaryText = notification_data.get("summary-text");

            imageUrl = notification_data.get("image");
        }

        notificationBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);

        // An absent or empty title falls back to the app_name string resource.
        if ((title == null) || title.isEmpty()) {
            int appNameId = context.getResources().getIdentifier("app_name", "string", context.getPackageName());
            Log.d(TAG, "appName:"+appNameId);
            title = context.getString(appNameId);
        }
        notificationBuilder.setContentTitle(title); // Text1
        notificationBuilder.setContentText(message); //Text2
        notificationBuilder.setWhen(System.currentTimeMillis());

        // Zero or negative badges leave the number unset.
        if (badge > 0) {
            notificationBuilder.setNumber(badge);
        }

        if ((subText != null) && !subText.isEmpty()) {
            notificationBuilder.setSubText(subText);
        }

        if ((contentInfo != null) && !contentInfo.isEmpty()) {
            notificationBuilder.setContentInfo(contentInfo);
        }

        // The style is attached only when big-content-title, big-text or summary-text is set; its
        // expanded text defaults to the message.
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        boolean needBigTextStyle = false;
        if ((bigContentTitle != null) && !bigContentTitle.isEmpty()) {
            bigTextStyle.setBigContentTitle(bigContentTitle);
            needBigTextStyle = true;
        }
        
        String tmpBigText = message;
        if ((bigText != null) && !bigText.isEmpty()) {
            tmpBigText = bigText;
            needBigTextStyle = true;
        }
        bigTextStyle.bigText(tmpBigText);

        if ((summaryText != null) && !summaryText.isEmpty()) {
            bigTextStyle.setSummaryText(summaryText);
            needBigTextStyle = true;
        }

        if (needBigTextStyle) {
            notificationBuilder.setStyle(bigTextStyle);
        }

        // Tries the download at most three times, with no delay between attempts. A loaded image
        // replaces any BigTextStyle set above, since a builder holds only one style.
        if ((imageUrl != null) && !imageUrl.isEmpty()) {
            Log.d(TAG, "imageUrl: " + imageUrl);

            int retry_count = 0;
            while (retry_count < 3) {
                Log.d(TAG, "retry_count: " + retry_count);
                Bitmap bmp = getImageFromURL(imageUrl);
                if (bmp != null) {
                    // 取得できた場合のみ、 Notificationに画像を設定する
                    Log.d(TAG, "imageUrl set: " + imageUrl);

                    NotificationCompat.BigPictureStyle notificationStyle = new NotificationCompat.BigPictureStyle().bigPicture(bmp);

                    notificationBuilder.setStyle(notificationStyle);
                    break;
                } else {
                    retry_count++;
                }
            }
        }

        // ユーザがタップしたらキャンセルする
        notificationBuilder.setAutoCancel(true);

        // Notificationを表示する
        NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(context);
        // Calling notify with an id that is already shown updates that notification in place.
        notificationManagerCompat.notify(notificationId, notificationBuilder.build());
    }

    /**
     * Returns the Firebase installation id, or null when it does not arrive within
     * deviceidTimeoutSecond (5 s), when the task fails, or when the id is empty. It blocks the
     * caller while a single-thread executor polls deviceContainer. The Firebase listener runs on
     * the main thread, so calling this from the main thread would keep that listener from running
     * until the wait ends. The callers here use worker threads.
     */
    public static String getDeviceId(){
        // Reset so the wait below only ends on an id from a listener. The field is static and
        // shared by all callers, and another call may reset it at any time, so each call keeps
        // the id it read in a local.
        deviceContainer = null;
        try {
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(@NonNull Task<String> task) {
                    if (task.isSuccessful()) {
                        String deviceId = task.getResult();
                        Log.d(TAG, "deviceid :" + deviceId);
                        deviceContainer = deviceId;
                    } else {
                        Log.e(TAG, "deviceid faild");
                    }
                }
            });
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        // The wait runs on its own thread so that future.get can bound it with a timeout.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Callable<String> task = new Callable<String>() {
            public String waitForDeviceId() {
                // Busy-wait until the listener sets the id or the task is cancelled
                String deviceId;
                // Both cancel(true) and shutdownNow interrupt this thread, and the interrupt check
                // is what ends the loop after a timeout.
                while ((deviceId = deviceContainer) == null && !Thread.currentThread().isInterrupted()) {}
                return deviceId;
            }
            public String call() {
                return waitForDeviceId();
            }
        };
        Future<String> future = executor.submit(task);
        String result = null;
        try {
            result = future.get(deviceidTimeoutSecond, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            Log.e(TAG, e.getMessage(), e);
        } catch (Exception e) {
            future.cancel(true);
            Log.e(TAG, e.getMessage(), e);
        } finally {
            executor.shutdownNow();
        }
        String deviceId = null;
        // An empty id counts as none.
        if (result != null && !result.equals("")) {
            deviceId = result;
        }
        return deviceId;
    }

    /**
     * Asks Firebase for the messaging token asynchronously and returns at once. On success the
     * token goes to Unity's OnDeviceTokenReceived; on failure only a log line is written.
     */
    public static void requestDeviceToken() {
        Log.d(TAG, "requestDeviceToken");
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task) {
                if (task.isSuccessful()) {
                    // Get new FCM registration token
                    String token = task.getResult();
                    Log.d(TAG, "deiceToken auto:" + token);
                    UnitySendMessage("OnDeviceTokenReceived", token);
                } else {
                    Log.e(TAG, "deiceToken faild");
                }
            }
        });
    }

    /**
     * Affects only later generateNotification calls; notifications already shown stay.
     */
    public static void hideNotification(boolean is_hide) {
        hideNotification = is_hide;
    }

    /**
     * Handles the intent that started or reached the launch activity. Only intents carrying a mid
     * are treated as notification taps. For those, the mid is saved for registDevice to report
     * later, Unity gets {"launch": ..., "mid": ...} through OnRemoteNotificationReceived, and a
     * fresh token request follows. A null launch is left out of the JSON, because JSONObject.put
     * with null removes the key.
     */
    public static void handleIntent(Activity activity, Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String launch_option = extras.getString(NOTIFICATION_KEY_LAUNCH);
            Log.d(TAG, "Launch Option: " + launch_option);
            String mid = extras.getString(NOTIFICATION_KEY_MID);
            Log.d(TAG, "mid : " + mid);

            if (mid != null) {
                putMid(activity, mid);

                JSONObject object = new JSONObject();
                try {
                    object.put("launch", launch_option);
                    object.put("mid", mid);

                    UnitySendMessage("OnRemoteNotificationReceived", object.toString());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                requestDeviceToken();
            }
        }
    }

    /**
     * Saves the tapped mid under a single key, so a newer tap overwrites one not yet reported;
     * apply writes to disk asynchronously.
     */
    private static void putMid(Context context, String mid) {
        if (mid != null) {
            SharedPreferences pref = context.getSharedPreferences("com.calvotor.pnote.pref", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = pref.edit();
            edit.putString("mid", mid);
            edit.apply();
        }
    }

    /**
     * Reads and removes the stored mid in one call, so each saved mid is returned once, and later
     * calls get null until putMid runs again.
     */
    private static String getMid(Context context) {
        SharedPreferences pref = context.getSharedPreferences("com.calvotor.pnote.pref", Context.MODE_PRIVATE);
        String mid = pref.getString("mid", null);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove("mid");
        edit.apply();
        return mid;
    }

    /**
     * Posts to notification/list on a new thread. by and status are always sent; start, end and
     * page are sent only when present and non-empty. The response is not returned to the caller;
     * post only relays it to Unity as a debug message.
     */
    public static void listNotification(final String by, final String status, final Map<String, String> params) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> request_params = new TreeMap<>();

                request_params.put("by", by);
                request_params.put("status", status);

                String params_key[] = {"start", "end", "page"};
                for (String key: params_key) {
                    if (params.containsKey(key) && !"".equals(params.get(key))) {
                        request_params.put(key, params.get(key));
                    }
                }
                Log.d(TAG, "params:");
                for(Map.Entry<String, String> entry : request_params.entrySet()) {
                    Log.d(TAG, "   "+entry.getKey() + " :" + entry.getValue());
                }

                try {
                    post("notification/list", request_params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Posts to notification/regist on a new thread. Each top-level key of the options JSON whose
     * value is not the empty string is added as a string, and it replaces send_os or message if
     * the key matches. Nested objects and arrays go as their JSON text. Options that fail to parse
     * are dropped, and the request then carries send_os and message alone.
     */
    public static void registNotification(final String message, final String sendOS, final String options) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> request_params = new TreeMap<>();

                request_params.put("send_os", sendOS);
                request_params.put("message",message);

                try {
                    JSONObject jsonObj = new JSONObject(options);

                    Iterator<String> it = jsonObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        try {
                            Object obj = jsonObj.get(key);
                            if (!"".equals(obj)) {
                                request_params.put(key, obj.toString());
                            }
                        } catch (JSONException ex) {
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "params:");
                for(Map.Entry<String, String> entry : request_params.entrySet()) {
                    Log.d(TAG, "   "+entry.getKey() + " :" + entry.getValue());
                }
                try {
                    post("notification/regist", request_params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Starts device registration unless one is already running, in which case the call returns
     * without storing its arguments. It records app_id and secret_key for every later post. A
     * worker then gets the device id and posts device/regist. It reports OnDeviceTokenRegistered
     * with the response, or OnDeviceTokenReceiveError with the exception message. Last, it reports
     * any mid saved by handleIntent.
     */
    public static synchronized void registDevice(final String deviceToken, final String app_id, final String secret_key, final String guid, final String noah_id) {
        Log.d(TAG, "registDevice start");

        // synchronized makes this check and the set below atomic among callers; the worker clears
        // the flag when it finishes.
        if (getRegisting()) {
            Log.d(TAG, "isRegisting");
            return;
        }

        appId = app_id;
        secretKey = secret_key;
        isRegisting = true;

        new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<>();
                String deviceId = getDeviceId();

                // Without a device id nothing is sent and Unity gets no callback; the flag is
                // cleared so a later call can retry.
                if (deviceId == null) {
                    Log.e(TAG, "uid is null");
                    isRegisting = false;
                    return;
                }
                params.put("device_id", deviceId);
                params.put("device_token", deviceToken);
                params.put("app_version", getApplicationVersionName(getContext()));

                if (noah_id != null && !noah_id.isEmpty()) {
                    params.put("noah_id", noah_id);
                }
                if (guid != null && !guid.isEmpty()) {
                    params.put("guid", guid);
                }
                // The same os value that sendMessageCounter sends.
                params.put("os", "2");
                params.put("os_version", Build.VERSION.RELEASE);
                // Pattern Z gives the UTC offset as a sign and four digits, for example "+0900"
                // for nine hours ahead; Locale.US keeps the digits ASCII.
                SimpleDateFormat sdf =  new SimpleDateFormat("Z", Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                params.put("timezone", sdf.format(new Date()));

                params.put("language", getLanguage());

                try {
                    String response = post("device/regist", params);

                    // post returns null after an HTTP error status, and UnitySendMessage drops
                    // null, so in that case Unity gets neither callback.
                    UnitySendMessage("OnDeviceTokenRegistered", response);
                } catch (Exception e) {
                    String errMessage = e.getMessage();
                    Log.e(TAG, e.getMessage(), e);
                    UnitySendMessage("OnDeviceTokenReceiveError", errMessage);
                } finally {
                    // Cleared whether the post succeeded or threw, and before the mid report.
                    isRegisting = false;
                }

                try {
                    // getMid removes the stored mid, so each mid is reported at most once;
                    // sendMessageCounter runs on its own thread.
                    String mid = getMid(getContext());
                    if (mid != null) {
                        sendMessageCounter(mid);
                    }
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                Log.d(TAG,"isRegisting:" + getRegisting());
                Log.d(TAG, "registDevice end");
            }
        }).start();
    }

    /**
     * Posts device/unregist with only the device id, on a new thread. Nothing is sent when the id
     * cannot be obtained, and no result reaches Unity except post's debug messages.
     */
    public static void unregistDevice() {
        new Thread(new Runnable() {
            @Override
            public void run() {

                String deviceId = getDeviceId();
                if (deviceId == null) {
                    return;
                }
                Map<String, String> params = new TreeMap<>();
                params.put("device_id", deviceId);

                try {
                    post("device/unregist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * fireDate is wall-clock time in milliseconds since the epoch (RTC_WAKEUP). pushID is the
     * request code, so each id has its own PendingIntent, and setting an alarm with the same one
     * replaces the earlier alarm; FLAG_UPDATE_CURRENT gives it the new extras. From API 19, set()
     * may deliver late.
     */
    public static void registerLocalPush(final int pushID, final String message, final long fireDate, final String sound, final int badge) {

        // Requires a current Unity activity; the alarm is set on its UI thread.
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();

                // PnoteLocalPushReceiver gets these extras when the alarm fires.
                Intent intent = new Intent(context, PnoteLocalPushReceiver.class);
                intent.putExtra("push_id", pushID);
                intent.putExtra("message", message);
                intent.putExtra("badge", badge);
                if (sound != null) {
                    intent.putExtra("sound", sound);
                }

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushID, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmMgr = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);

                if (alarmMgr != null) {
                    alarmMgr.set(AlarmManager.RTC_WAKEUP, fireDate, pendingIntent);
                }
            }
        });
    }

    /**
     * Cancels the alarm set by registerLocalPush with the same pushID. Extras are not part of
     * PendingIntent matching, so an Intent for the same receiver with the same request code finds
     * the scheduled one.
     */
    public static void unregisterLocalPush(final int pushID) {
        Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = activity.getApplicationContext();

                Intent intent = new Intent(context, PnoteLocalPushReceiver.class);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pushID, intent, PendingIntent.FLAG_IMMUTABLE);
                // Cancelling the PendingIntent stops it from being sent; the AlarmManager call
                // then removes the alarm entry that matches it.
                pendingIntent.cancel();

                AlarmManager alarmMgr = (AlarmManager)activity.getSystemService(Activity.ALARM_SERVICE);
                if (alarmMgr != null) {
                    alarmMgr.cancel(pendingIntent);
                }
            }
        });
    }

    /**
     * Posts one tag to tag/regist on a new thread, named "tag" plus tag_index with tag_value as
     * text, so index 3 with value 5 gives tag3=5. A negative value is sent as an empty string. The
     * request is skipped when no device id is available.
     */
    public static void registSingleTag(final int tag_value, final int tag_index, final String guid) {
        new Thread(new Runnable() {
            public void run() {
                Map<String, String> params = new TreeMap<>();

                String tagName = "tag" + Integer.toString(tag_index);
                String tagValue = Integer.toString(tag_value);
                if (tag_value < 0){
                    tagValue = "";
                }
                params.put(tagName, tagValue);

                String deviceId = getDeviceId();
                if (deviceId == null || deviceId.equals("")){
                    return;
                }

                params.put("device_id", deviceId);

                if (guid != null && !guid.equals("")){
                    params.put("guid", guid);
                }

                try {
                    post("tag/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Posts the caller's tag text unchanged under tags, with the device id and an optional guid,
     * on a new thread; skipped without a device id.
     */
    public static void registTags(final String tag_text, final String guid) {
        new Thread(new Runnable() {
            public void run() {

                Map<String, String> params = new TreeMap<>();
                params.put("tags", tag_text);

                String deviceId = getDeviceId();
                if (deviceId == null || deviceId.equals("")){
                    return;
                }

                params.put("device_id", deviceId);

                if (guid != null && !guid.equals("")){
                    params.put("guid", guid);
                }

                try {
                    post("tag/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Sends the tag text plus numbered tags taken from the array by position: element i becomes
     * tag(i+1). So {4, -1} gives tag1=4, and tag2 as an empty string, since negative values are
     * sent empty.
     */
    public static void registTags(final String tag_text, final int tags[], final String guid) {
        new Thread(new Runnable() {
            public void run() {

                Map<String, String> params = new TreeMap<>();
                params.put("tags", tag_text);

                for (int i = 0; i < tags.length; i++) {
                    String tagValue = Integer.toString(tags[i]);

                    if (tags[i] < 0){
                        tagValue = "";
                    }
                    params.put("tag" + Integer.toString(i + 1), tagValue);
                }

                String deviceId = getDeviceId();
                if (deviceId == null || deviceId.equals("")){
                    return;
                }

                params.put("device_id", deviceId);

                if (guid != null && !guid.equals("")){
                    params.put("guid", guid);
                }

                try {
                    post("tag/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Percent-encodes as UTF-8 with URLEncoder, then turns its + for spaces into %20, as OAuth 1.0
     * encoding expects. A literal + is already %2B, so only spaces are affected: "a b+c" gives
     * "a%20b%2Bc".
     */
    public static String urlEncode(String value) throws UnsupportedEncodingException {
        String result = URLEncoder.encode(value, "UTF-8");

        // URLEncoder は半角スペースを + に変換するため %20 に置き換える
        if (result.indexOf("+") != -1) {
            result = result.replaceAll("\\+", "%20");
        }
        return result;
    }

    /**
     * Signs and sends one API request and returns the response body, or null when the server
     * answers with an error status. It adds app_id and api_version to the caller's map and signs
     * those parameters together with fresh OAuth fields. The parameters go as the form body; the
     * OAuth fields, signature included, go in the Authorization header. The I/O is blocking, so
     * callers run it on worker threads. The body and the response are also sent to Unity as
     * OnPnoteDebugMessage.
     */
    public static String post(String api, Map<String, String> params) throws IOException, InvalidKeyException, NoSuchAlgorithmException {

        // パラメータにappIDを加える
        params.put("app_id", appId);

        // API のバージョンを加える
        params.put("api_version", API_VERSION);

        // api is appended to BASE_URL as given, for example device/regist.
        URL url = new URL(BASE_URL+api);

        // OAuth 認証用 Header
        Map<String, String> oauth_params = new TreeMap<>();
        addOAuthParams(oauth_params);

        // Signature 作成用にパラメータを集約
        Map<String, String> signature_params = new TreeMap<>();
        // Merging into a TreeMap sorts all names together, so OAuth and request fields interleave
        // alphabetically in the base string.
        signature_params.putAll(oauth_params);
        signature_params.putAll(params);

        // Baseとなる文字列から生成
        String baseString = createSignatureBaseString("POST", url.toString(), signature_params);

        // signatureをoauthParams に追加
        byte[] signature = encryptHmacSha1(secretKey, baseString);
        // NO_WRAP keeps the Base64 signature on one line, as a header value needs.
        oauth_params.put("oauth_signature", Base64.encodeToString(signature, Base64.NO_WRAP));

        // HTTP リクエストを拠出するためのヘッダーを生成
        String requestHeader = createAuthorizationHeader(oauth_params);

        // The body holds only the request parameters; the OAuth fields travel in the header alone.
        String body = retrieveParams(params);

        Log.d(TAG, "BASE          :" + BASE_URL);
        Log.d(TAG, "POST          :" + api);
        Log.d(TAG, "BODY          :" + body);
        Log.d(TAG, "AUTHORIZATION :" + requestHeader);
        UnitySendMessage("OnPnoteDebugMessage", body);
        HttpURLConnection connection = (HttpURLConnection)url.openConnection();

        try {
            Log.d(TAG, "connect start");
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.addRequestProperty("Authorization", requestHeader);
            connection.addRequestProperty("Accept", "*/*");
            // PrintStream writes in the platform default charset; the values in the body are
            // percent-encoded and therefore ASCII.
            PrintStream outPutStream = new PrintStream(connection.getOutputStream());
            outPutStream.print(body);
            outPutStream.close();
            // An I/O failure while sending is only logged, and the read below runs anyway.
            connection.connect();
            Log.d(TAG, "connect end");
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            BufferedReader inputReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line, response = "";
            // Lines are joined without separators, so any line breaks in the response are lost.
            while((line = inputReader.readLine()) != null) {
                response = response + line;
            }
            inputReader.close();
            Log.d(TAG, "RESPONSE    :" + connection.getResponseCode() + " : "+ response);
            UnitySendMessage("OnPnoteDebugMessage", response);
            return response;
        }catch (IOException e) {
            try {
                int resCode = connection.getResponseCode();
                // A non-2xx status makes getInputStream throw. The error body is then joined as
                // above, logged and sent to Unity, and null is returned.
                BufferedReader inputReader = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String line = null, response = "";
                while((line = inputReader.readLine()) != null) {
                    response = response + line;
                }
                inputReader.close();
                Log.e(TAG, "RESPONSE    :" + resCode + " : " + response);
                UnitySendMessage("OnPnoteDebugMessage", response);
            } catch (IOException e2) {
                Log.e(TAG, e2.getMessage(), e2);
                UnitySendMessage("OnPnoteDebugMessage", e2.getMessage());
            }
        } finally {
            connection.disconnect();
        }
        // Reached only through the error path.
        return null;
    }

    /**
     * Posts to message/regist on a new thread with the sender, receivers, launch option, language
     * and time zone offset. The message is percent-encoded here and again by retrieveParams inside
     * post, so "hi there" goes out as hi%2520there. If encoding fails, the message is left out.
     */
    public static void sendMessage(final String senderGUID, final String receiverGUIDs, final String message, final String launchOption) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new TreeMap<>();

                params.put("sender_guid", senderGUID);
                params.put("receiver_guids", receiverGUIDs);
                // A null launch option goes out as an empty value, since retrieveParams sends null
                // as empty.
                params.put("launch", launchOption);
                try {
                    params.put("message", urlEncode(message));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                params.put("language", getLanguage());
                SimpleDateFormat sdf =  new SimpleDateFormat("Z", Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                params.put("timezone", sdf.format(new Date()));

                try {
                    post("message/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * The same request as sendMessage, with receiver_noahids in place of receiver_guids; the
     * message is encoded twice in the same way.
     */
    public static void sendMessageToNoahIds(final String senderGUID, final String receiverNoahIds, final String message, final String launchOption) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new TreeMap<>();

                params.put("sender_guid", senderGUID);
                params.put("receiver_noahids", receiverNoahIds);
                params.put("launch", launchOption);
                try {
                    params.put("message", urlEncode(message));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                params.put("language", getLanguage());
                SimpleDateFormat sdf =  new SimpleDateFormat("Z", Locale.US);
                sdf.setTimeZone(TimeZone.getDefault());
                params.put("timezone", sdf.format(new Date()));

                try {
                    post("message/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Reports a mid to message/counter on a new thread, with os "2" and the device id; skipped
     * when no id is available. registDevice calls this for a mid saved by handleIntent.
     */
    public static void sendMessageCounter(final String MID) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new TreeMap<>();

                params.put("mid", MID);
                params.put("os", "2");

                String deviceId = getDeviceId();
                if (deviceId == null || deviceId.equals("")){
                    return;
                }

                params.put("device_id", deviceId);

                try {
                    post("message/counter", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }
}
