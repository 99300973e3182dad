/*
 * Extends the Unity player activity so that plug-in modules can follow its lifecycle. On create it
 * instantiates the class names listed in a module_names string-array resource and keeps those that
 * implement InterfaceActivityDelegate. It then forwards each later callback to them in array
 * order. A static reference exposes the live activity and the preferences file name between
 * onCreate and onDestroy, and creation deletes a cached pipeline file when a stored flag asks for
 * it.
 */
package com.calvotor.sxc.sxccommon;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SxcActivity extends UnityPlayerActivity {
    private static SxcActivity mActivity;
    /**
     * Null before onCreate runs and after onDestroy finishes.
     */
    public static SxcActivity getActivity() {
        return mActivity;
    }

    public static String getPreferencesKey() {
        // Needs a live activity; for a package named com.example.game it returns
        // com.example.game.v2.playerprefs.
        return mActivity.getPackageName() + ".v2.playerprefs";
    }

    // Empty until delegateLoad finds modules, so every fan-out also runs without the array.
    private InterfaceActivityDelegate[] mDelegateArray = new InterfaceActivityDelegate[0];
    private void delegateLoad() {

        Resources res = getResources();
        // The resource is looked up by name at run time, so a build without it gets id 0 and loads
        // no modules.
        int module_nameResId = res.getIdentifier("module_names", "array", getPackageName());
        String[] module_names = null;
        if (module_nameResId != 0) {
            module_names = res.getStringArray(module_nameResId);
        }

        if (module_names != null) {
            List<InterfaceActivityDelegate> list = new ArrayList<>(module_names.length);
            Context context = getApplicationContext();
            for (int i = 0 ; i < module_names.length ; i++) {
                String moduleName = module_names[i];
                Class<?> moduleClass = null;
                try {
                    // Each entry must be a fully qualified class name; unknown names are skipped
                    // without logging.
                    moduleClass = Class.forName(moduleName);
                } catch (ClassNotFoundException ignored) {
                    continue;
                }
                Object newObject = null;
                try {
                    // Needs an accessible no-argument constructor; classes that cannot be
                    // instantiated are skipped.
                    newObject = moduleClass.newInstance();
                } catch (InstantiationException ignored) {
                    continue;
                } catch (IllegalAccessException ignored) {
                    continue;
                }

                /**
                 * インスタンス化したカスタムクラスはInterfaceActivityDelegateにCastできる必要がある
                 * (InterfaceActivityDelegateを実装しているはず)
                 */
                InterfaceActivityDelegate activityHelper = null;
                try {
                    // Class.cast throws for objects that do not implement the interface, and those
                    // are skipped. The order in the resource becomes the call order.
                    activityHelper = InterfaceActivityDelegate.class.cast(newObject);
                } catch (ClassCastException ignored) {
                    continue;
                }
                // contains compares with equals, and each newInstance call yields a new object, so
                // a class listed twice is kept twice unless it overrides equals.
                if (activityHelper != null && ! list.contains(activityHelper) ) {
                    // リストに追加;ただし重複はしないようにする
                    list.add(activityHelper);
                }
            }
            mDelegateArray = list.toArray(new InterfaceActivityDelegate[list.size()]);
        }
    }

    private boolean callActivityDelegate_onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean isConsumed = false;
        // Stops at the first delegate that returns true, so neither later delegates nor the Unity
        // activity see a consumed result.
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            final boolean consumed = delegate.onActivityResult(requestCode, resultCode, data);
            if (consumed) {
                isConsumed = true;
                break;
            }
        }
        return isConsumed;
    }

    private void callActivityDelegate_onConfigurationChanged(Configuration newConfig) {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onConfigurationChanged(newConfig);
        }
    }

    private void callActivityDelegate_onCreate(Bundle savedInstanceState) {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onCreate(savedInstanceState);
        }
    }

    private void callActivityDelegate_onDestroy() {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onDestroy();
        }
    }

    private void callActivityDelegate_onNewIntent(Intent intent) {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onNewIntent(intent);
        }
    }

    private void callActivityDelegate_onPause() {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onPause();
        }
    }

    private void callActivityDelegate_onRestoreInstanceState(Bundle savedInstanceState) {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onRestoreInstanceState(savedInstanceState);
        }
    }

    private void callActivityDelegate_onResume() {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onResume();
        }
    }

    private void callActivityDelegate_onSaveInstanceState(Bundle outState) {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onSaveInstanceState(outState);
        }
    }

    private void callActivityDelegate_onStart() {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onStart();
        }
    }

    private void callActivityDelegate_onStop() {
        for (InterfaceActivityDelegate delegate : mDelegateArray) {
            delegate.onStop();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!callActivityDelegate_onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DebugUtil.Log.d("Unity", "===========SxcActivity.onConfigurationChanged");

        callActivityDelegate_onConfigurationChanged(newConfig);
    }

    /**
     * 生成
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate and before delegates are built, so delegate constructors and
        // callbacks can already use getActivity and getPreferencesKey.
        mActivity = this;
        super.onCreate(savedInstanceState);
        DebugUtil.Log.d("Unity", "===========SxcActivity.onCreate");

        // Delegates are created here, after the Unity activity is set up, and right after that
        // receive onCreate with the same saved state.
        delegateLoad();

        callActivityDelegate_onCreate(savedInstanceState);

        deleteShaderCache();
    }

    /**
     * 終了
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugUtil.Log.d("Unity", "===========SxcActivity.onDestroy");

        // Delegates run after super.onDestroy but before the static reference is cleared, so they
        // can still reach the activity.
        callActivityDelegate_onDestroy();

        mActivity = null;
    }

    /**
     * インテント受け取り
     */
    @Override
    public void onNewIntent(Intent intent) {
        // The existing intent is updated in place instead of being replaced. The action is always
        // overwritten, while the old data stays when the new intent has none.
        final Intent activityIntent = getIntent();
        // ACTION更新
        activityIntent.setAction(intent.getAction());
        if(intent.getData() != null) {
            // DATA更新
            activityIntent.setData(intent.getData());
        }
        super.onNewIntent(intent);

        // Delegates get the new intent itself, not the merged one.
        callActivityDelegate_onNewIntent(intent);
    }

    @Override
    public void onPause() {
        // As in the other callbacks, the Unity activity handles the event first and the delegates
        // follow.
        super.onPause();
        DebugUtil.Log.d("Unity", "===========SxcActivity.onPause");

        callActivityDelegate_onPause();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        callActivityDelegate_onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugUtil.Log.d("Unity", "===========SxcActivity.onResume");

        callActivityDelegate_onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        callActivityDelegate_onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        DebugUtil.Log.d("Unity", "===========SxcActivity.onStart");

        callActivityDelegate_onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugUtil.Log.d("Unity", "===========SxcActivity.onStop");

        callActivityDelegate_onStop();
    }

    /**
     * シェーダキャッシュを削除
     */
    private void deleteShaderCache() {
        try {
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(getPreferencesKey(), Context.MODE_PRIVATE);
            // Only an int value of 1 enables deletion; a missing key reads as 0, and a non-int
            // value throws and is swallowed by the catch below.
            boolean flag = ( 1 == prefs.getInt("AndroidDeleteShaderCacheEnable",0) ) ? true : false;
            if (flag) {
                // The file sits in the app's external cache directory, and deletion is skipped
                // when it does not exist.
                File shader_cache = new File(getExternalCacheDir(), "vulkan_pso_cache.bin");
                if (shader_cache.exists()) {
                    shader_cache.delete();
                }
            }
        }
        catch (Exception e) {
            // エラー発生時は何もしない
        }
    }
}
