/*
 * Reads the app's launch activity name and small icon resource id from the manifest meta-data
 * once, at construction, into two final fields.
 */
package com.calvotor.pnote;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

class PnoteMetaData {
    final String launchActivity;
    final int smallIcon;

    PnoteMetaData (Context context) {
        String launchActivityTmp = null;
        int smallIconTmp = 0;
        try {
            ApplicationInfo ai = context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            launchActivityTmp = ai.metaData.getString(
                    "com.calvotor.pnote.launch_activity");
            smallIconTmp = ai.metaData.getInt(
                    "com.calvotor.pnote.small_icon", 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("Pnote", "cannot find pnote meta data");
        }
        // If the package lookup fails or a key is absent, launchActivity stays null and smallIcon
        // stays 0, so callers must handle those values.
        launchActivity = launchActivityTmp;
        smallIcon = smallIconTmp;
    }
}
