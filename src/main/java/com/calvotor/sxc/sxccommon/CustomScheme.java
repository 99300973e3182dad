/*
 * Records the data URIs that the host activity is opened with. onResume queues a filter-only copy
 * of the current intent, and onNewIntent makes the latest intent current for the next resume.
 * analyzeCustomScheme hands the queued copies to a worker thread, which appends each new VIEW URI
 * to a semicolon-separated list in the preferences file named by SxcActivity.getPreferencesKey.
 * onPause clears the ready flag, so isReady reflects only work started since the latest pause.
 */
package com.calvotor.sxc.sxccommon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CustomScheme implements InterfaceActivityDelegate {

    /**
     * The URI-encoded form of this string is the preference key, and the delimiter both joins and
     * splits the stored list.
     */
    public final String DEFAULT_PREFS_KEY = "SxcCustomScheme";
    public final String DEFAULT_DELIMITER = ";";
    private List<Intent> mIntentList;
    private Context mContext;
    /**
     * Holds data strings merged during this object's life. Only URIs newly appended to the stored
     * list are added, so a URI already in the stored list is checked against that list again each
     * time it arrives.
     */
    private Set<String> mProcessedSchemeSet;

    /**
     * Set by onCreate and cleared by onDestroy, so getInstance returns null outside that span.
     */
    static CustomScheme instance = null;
    public static CustomScheme getInstance() {
        return instance;
    }

    private volatile boolean mReady;
    // Counts onPause calls, so a scan started before a pause cannot report ready after it.
    private volatile int mPauseCount;
    public boolean isReady() {
        return mReady;
    }

    /**
     * Needs SxcActivity.getActivity() to be non-null, which holds while SxcActivity's onCreate
     * builds delegates because it sets that reference first.
     */
    public CustomScheme() {
        mContext = SxcActivity.getActivity().getApplicationContext();
        mIntentList = new ArrayList<Intent>();
        mProcessedSchemeSet = new HashSet<String>();
        mReady = false;
    }

    /**
     * Scans a snapshot of the pending intents on a worker thread. mReady becomes true only when
     * that scan ends without a pause in between, or at once if nothing is pending. The result is
     * always true.
     */
    public boolean analyzeCustomScheme() {
        boolean result = true;
        if (mIntentList.size() > 0) {
            // アプリ起動時のInent解析を行う
            final Intent[] intentArray = new Intent[mIntentList.size()];
            final int pauseCount = mPauseCount;
            // Copying to an array lets the list be cleared right after the thread starts without
            // changing what the thread scans.
            for (int i = 0; i < mIntentList.size(); i++) {
                intentArray[i] = mIntentList.get(i);
            }
            new Thread(new Runnable() {
                public void run() {
                    for (Intent intentitem : intentArray) {
                        if (intentitem.getAction() != null
                                && intentitem.getAction().equals(Intent.ACTION_VIEW)
                                && intentitem.getScheme() != null) {
                            // schemeにマッチ; 処理する
                            DebugUtil.Log.i("Unity", "scheme match; processing");
                            // The whole data URI is what gets stored and compared, not only its
                            // scheme.
                            String scheme = intentitem.getDataString();
                            // 既に処理したschemeでなければ
                            if (!mProcessedSchemeSet.contains(scheme)) {
                                String currentSchemeList = getSchemeListString();
                                String[] currentSchemeArray = currentSchemeList.split(DEFAULT_DELIMITER);
                                boolean isNewScheme = true;
                                for (String s : currentSchemeArray) {
                                    if (s.equals(scheme)) {
                                        // 既にある
                                        DebugUtil.Log.i("Unity", "scheme already exists.");
                                        isNewScheme = false;
                                        break;
                                    }
                                }
                                if (isNewScheme) {
                                    if (!currentSchemeList.isEmpty()) {
                                        currentSchemeList += DEFAULT_DELIMITER;
                                    }
                                    currentSchemeList += scheme;
                                    setSchemeListString(currentSchemeList);
                                    // 処理したschemeに登録
                                    mProcessedSchemeSet.add(scheme);
                                }
                            } else {
                                DebugUtil.Log.i("Unity", "scheme already processed.");
                            }
                        }
                    }
                    if (pauseCount == mPauseCount) {
                        mReady = true;
                    }
                }
            }).start();
            mIntentList.clear();
        } else {
            mReady = true;
        }
        return result;
    }

    public String getSchemeListString() {
        String scheme = "";
        SharedPreferences prefs
                = mContext.getSharedPreferences(SxcActivity.getPreferencesKey(), Context.MODE_PRIVATE);
        try {
            // Key and value both pass through Uri.encode when written, so the read encodes the key
            // the same way and decodes the value. A missing key gives an empty list.
            scheme = Uri.decode(prefs.getString(Uri.encode(DEFAULT_PREFS_KEY), Uri.encode("")));
        } catch (ClassCastException e) {
            // 保存済みの値が文字列でない場合は空文字列を返す
        }
        return scheme;
    }

    public void handleIntent(Intent intent) {
        // cloneFilter keeps the filter-matching parts such as action and data and drops extras,
        // which the scan never reads.
        mIntentList.add(intent.cloneFilter());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        instance = this;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Activity activity = SxcActivity.getActivity();
        // Replacing the activity intent makes the following onResume queue this intent.
        activity.setIntent(intent);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
        Activity activity = SxcActivity.getActivity();
        Intent intent = activity.getIntent();
        // Every resume queues the current intent again; repeats are filtered later by the
        // processed set and the stored-list check.
        if (intent != null) {
            handleIntent(intent);
        }
    }

    @Override
    public void onPause() {
        mReady = false;
        mPauseCount++;
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
        instance = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Never consumes a result, so SxcActivity goes on to ask later delegates.
        return false;
    }

    public void setSchemeListString(String scheme)
    {
        SharedPreferences prefs = mContext.getSharedPreferences(SxcActivity.getPreferencesKey(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Uri.encode(DEFAULT_PREFS_KEY), Uri.encode(scheme));
        DebugUtil.Log.i("Unity", "put{\""+DEFAULT_PREFS_KEY+"\":\""+scheme+"\"}");
        editor.commit();
    }
}
