package com.calvotor.sxc.sxccommon;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A module that SxcActivity builds from the module_names array and forwards its lifecycle calls to.
 */
public interface InterfaceActivityDelegate {
    void onCreate(Bundle savedInstanceState);

    void onStart();

    void onResume();

    void onPause();

    void onStop();

    void onDestroy();

    void onNewIntent(Intent intent);

    void onSaveInstanceState(Bundle outState);

    void onRestoreInstanceState(Bundle savedInstanceState);

    void onConfigurationChanged(Configuration newConfig);

    /**
     * True when the module consumed the result, which stops the fan-out.
     */
    boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
