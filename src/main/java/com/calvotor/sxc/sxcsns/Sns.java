/*
 * Builds and launches an Android share intent from the Unity player's current activity, attaching
 * optional text plus up to four images or one video. share picks a multi-image send or a single
 * send and turns each file path into a content URI through the app's FileProvider on API 24 (N)
 * and later, or into a file URI before that. It then either targets a given package and class
 * directly or shows the system chooser. checkInstall asks the package manager whether a package
 * exists. Both depend on UnityPlayer.currentActivity being set.
 */
package com.calvotor.sxc.sxcsns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

public class Sns {

    /**
     * Null or empty paths add nothing, so unused image slots are skipped; this variant runs only
     * below API N.
     */
    private static void addFile(ArrayList list, String pathFile) {
        if (pathFile != null && pathFile.length() > 0) {
            list.add(Uri.fromFile(new File(pathFile)));
        }
    }

    /**
     * The authority is the activity's package name plus ".fileprovider"; getUriForFile throws
     * IllegalArgumentException if the file lies outside that provider's configured paths.
     */
    private static void addFileProvider(Context appContext, Activity currentAct, ArrayList list, String pathFile) {
        if (pathFile != null && pathFile.length() > 0) {
            File shareFile = new File(pathFile);
            list.add(FileProvider.getUriForFile(appContext, currentAct.getPackageName() + ".fileprovider", shareFile));
        }
    }

    /**
     * A null name counts as installed; getPackageInfo throws for unknown packages, which is caught
     * and reported as false.
     */
    public static boolean checkInstall(String packageName) {
        if (packageName == null) {
            return true;
        }
        try {
            UnityPlayer.currentActivity.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean share(String message, String pkgName, String clsName, String imagePath1, String imagePath2, String imagePath3, String imagePath4, String videoPath) {
        boolean isImageShare = imagePath1 != null || imagePath2 != null || imagePath3 != null || imagePath4 != null;
        Activity currentAct = UnityPlayer.currentActivity;

        Intent share = new Intent();
        if (isImageShare) {
            share.setAction(Intent.ACTION_SEND_MULTIPLE);
            share.setType("image/*");

            ArrayList uris = new ArrayList();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Context appContext = currentAct.getApplicationContext();
                addFileProvider(appContext, currentAct, uris, imagePath1);
                addFileProvider(appContext, currentAct, uris, imagePath2);
                addFileProvider(appContext, currentAct, uris, imagePath3);
                addFileProvider(appContext, currentAct, uris, imagePath4);
            } else {
                addFile(uris, imagePath1);
                addFile(uris, imagePath2);
                addFile(uris, imagePath3);
                addFile(uris, imagePath4);
            }
            share.putCharSequenceArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
            share.setAction(Intent.ACTION_SEND);
            // With no images and no video, only the text extra is shared.
            share.setType(videoPath != null ? "video/*" : "text/plain");

            if (videoPath != null) {
                Uri videoUri = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    Context appContext = currentAct.getApplicationContext();
                    File videoFile = new File(videoPath);
                    videoUri = FileProvider.getUriForFile(appContext, currentAct.getPackageName() + ".fileprovider", videoFile);
                } else {
                    videoUri = Uri.fromFile(new File(videoPath));
                }
                share.putExtra(Intent.EXTRA_STREAM, videoUri);
            }
        }

        if (message != null && message.length() > 0) {
            share.putExtra(Intent.EXTRA_TEXT, message);
        }

        // A non-empty package sends the intent straight to that app, or to its class when clsName
        // is also non-empty; startActivity throws if nothing matches.
        if (pkgName != null && pkgName.length() > 0) {
            if (clsName != null && clsName.length() > 0) {
                share.setClassName(pkgName, clsName);
            }
            share.setPackage(pkgName);

            currentAct.startActivity(share);
        } else {
            // A null title leaves the chooser with its default title.
            Intent chooser = Intent.createChooser(share, null);
            chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, share);

            currentAct.startActivity(chooser);
        }

        // Reaching here means startActivity returned without throwing.
        return true;
    }
}
