/*
 * Acts as an activity lifecycle delegate that passes each launch or new intent to PnoteUtil and
 * collects the message id found in its extras into a list guarded by its own lock. It also reports
 * device data for callers: device id, a language tag, OS version and time zone offset. On Android
 * 13 and later it can create a default notification channel. The static instance exists only
 * between onCreate and onDestroy, so getInstance returns null outside that span.
 */
package com.calvotor.sxc.sxcnotification;

import android.app.NotificationChannel;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.calvotor.pnote.PnoteUtil;
import com.calvotor.sxc.sxccommon.DebugUtil;
import com.calvotor.sxc.sxccommon.InterfaceActivityDelegate;
import com.calvotor.sxc.sxccommon.SxcActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class NotificationManager implements InterfaceActivityDelegate {
    private static final String TAG = "Notification";
    /**
     * Written only by onCreate and onDestroy, so callers of getInstance must handle null.
     */
    static private NotificationManager instance;
    static public NotificationManager getInstance() {
        return instance;
    }

    /**
     * Every read and write below locks on this list object, so mids may be added from lifecycle
     * callbacks while other threads read them.
     */
    private List<String> _mids = new ArrayList<String>();

    @Override
    public void onStart() {}

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onPause() {}

    @Override
    public void onStop() {}

    @Override
    public void onSaveInstanceState(Bundle outState) {}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {}

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    // Activity.onCreate
    @Override
    public void onCreate(Bundle savedInstanceState) {
        DebugUtil.Log.d(TAG, "===========SxcNotificationManager onCreate");

        // The instance is published before the launch intent is handled, so getInstance already
        // works once setMid has run.
        instance = this;

        final SxcActivity activity = SxcActivity.getActivity();
        Intent intent = activity.getIntent();
        // The launch intent goes to PnoteUtil first, then its mid is recorded; onNewIntent repeats
        // the same two steps for later intents.
        PnoteUtil.handleIntent(activity, intent);
        setMid(intent);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onDestroy() {
        instance = null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        DebugUtil.Log.d(TAG, "===========SxcNotificationManager onNewIntent");

        PnoteUtil.handleIntent(SxcActivity.getActivity(), intent);
        // A mid from a new intent is appended after the earlier ones rather than replacing them.
        setMid(intent);
    }

    /**
     * Only intents whose extras carry "com.calvotor.pnote.mid" add an entry. Duplicates are kept and
     * entries build up until clearMids.
     */
    private void setMid(Intent intent) {
        // getExtras is null when the intent carries no extras, and then nothing is recorded.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String mid = extras.getString("com.calvotor.pnote.mid");
            if (mid != null) {
                synchronized(_mids) {
                    _mids.add(mid);
                }
            }
        }
    }

    /**
     * After this, getMidCount returns 0 until another intent with a mid arrives.
     */
    public void clearMids() {
        synchronized(_mids) {
            _mids.clear();
        }
    }

    public String getDeviceId() {
        return PnoteUtil.getDeviceId();
    }

    public void requestDeviceToken() {
        PnoteUtil.requestDeviceToken();
    }

    public String getLanguage() {
        //言語設定を取得する(ISO 639-1【2文字】)
        String language = "unknown";
        // Keeps only the first two characters, and an empty language code leaves "unknown"; for
        // example "en" gives "en".
        if (Locale.getDefault().getLanguage().length() >= 2) {
            language = Locale.getDefault().getLanguage().substring(0, 2);
        }

        //中国語の場合は国判定を行う
        if ( language.equals("zh")) {
            // Only CN and TW change the tag: zh with CN gives "zh-Hans", with TW gives "zh-Hant",
            // and with any other country it stays "zh".
            String country = Locale.getDefault().getCountry();
            if ( country.equals("CN")) {
                //中国簡体字
                language += "-Hans";
            } else if ( country.equals("TW")) {
                //中国繁体字
                language += "-Hant";
            }
        }
        return language;
    }

    public String getMid(int index) {
        synchronized(_mids) {
            // The index must be below getMidCount, or List.get throws IndexOutOfBoundsException;
            // count and get lock separately, so a clearMids between them can shrink the list.
            return _mids.get(index);
        }
    }

    public int getMidCount() {
        synchronized(_mids) {
            return _mids.size();
        }
    }

    public String getOsVersion() {
        // Gives the user-visible release string, not the API level.
        return Build.VERSION.RELEASE;
    }

    public String getTimeZone() {
        // Pattern "Z" gives the current offset, e.g. "+0900". It is taken at the present date, so
        // daylight saving is applied. Locale.US keeps the digits ASCII.
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date());
    }

    public void initDefaultChannel() {
        try{
            DebugUtil.Log.d(TAG, "===========SxcNotificationManager initDefaultChannel start");
            // Below API level 33 the method only logs and creates no channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { //Androidの API レベルを確認する
                DebugUtil.Log.d(TAG, "initDefaultChannel android 13 and over");
                //Key指定でNotificationManager を取得する
                android.app.NotificationManager notificationManager = (android.app.NotificationManager) SxcActivity.getActivity().getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    List<NotificationChannel> listChannel = notificationManager.getNotificationChannels();
                    // Creation happens only when the app has no channels at all; any existing
                    // channel, whatever its id, skips it.
                    if ( listChannel == null || listChannel.size() <= 0 ) {
                        //チャネル情報が作成されていない場合
                        //オブジェクトの生成
                        NotificationChannel channel = new NotificationChannel("com.calvotor.pnote.channel",
                                "プッシュ通知", android.app.NotificationManager.IMPORTANCE_HIGH);
                        //ユーザ向けの説明文を設定
                        channel.setDescription("プッシュ配信のお知らせです。");
                        //通知管理への設定処理
                        notificationManager.createNotificationChannel(channel);
                        DebugUtil.Log.d(TAG, "initDefaultChannel channel create");
                    } else {
                        //チャネル情報がもう作成されている場合
                        DebugUtil.Log.d(TAG, "initDefaultChannel channel exists");
                    }
                }
            }
            DebugUtil.Log.d(TAG, "===========SxcNotificationManager initDefaultChannel end");
        }
        catch (Exception e){
            // Every exception is logged and swallowed, so the caller never learns that channel
            // setup failed.
            DebugUtil.Log.e("Unity", "initDefaultChannel Exception. -  " + e.toString());
        }
    }

}
