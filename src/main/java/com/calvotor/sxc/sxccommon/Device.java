/*
 * Static helpers for device state and simple UI: free external storage, network and ringer state,
 * native library loading, and modal alerts whose button choice is sent back to a Unity GameObject.
 * It also covers toasts and memory figures parsed from /proc. Alerts and toasts post their show
 * call to the UI thread. Network, ringer and alert methods use UnityPlayer.currentActivity, and
 * toasts use SxcActivity.getActivity().
 */
package com.calvotor.sxc.sxccommon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public class Device {

	@SuppressWarnings("deprecation")
	public static int getStorageFreeKB()
	{
		// Reports kilobytes free on the primary external storage when it is mounted, even
		// read-only, and 0 otherwise; for example 5,368,709,120 free bytes give 5,242,880.
		int freeSpace = 0;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// 外部ストレージが利用可能。読み書きまたは読み取りができる。
			File stat = Environment.getExternalStorageDirectory();
			long size = stat.getFreeSpace();
			freeSpace = (int)(size / 1024);
		} else {
			freeSpace = 0;
		}

		return freeSpace;
	}

	public static boolean isConnectNetwork() {
		ConnectivityManager t_connectivityManager = (ConnectivityManager)UnityPlayer.currentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);

		boolean ret = false;

		// With no active network the result is false; a network counts only if it is both
		// available and connected.
		NetworkInfo t_info = t_connectivityManager.getActiveNetworkInfo();
		if(t_info != null) {
			if(t_info.isAvailable()) {
				ret = t_info.isConnected();
			}
		}

		return ret;
	}

	public static boolean isMannerMode() {
		AudioManager audioManager = (AudioManager)UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);

		int ringerMode = audioManager.getRingerMode();
		// True for silent or vibrate ringer modes, false for normal.
		boolean isMannerMode = ringerMode == AudioManager.RINGER_MODE_SILENT || ringerMode == AudioManager.RINGER_MODE_VIBRATE;

		return isMannerMode;
	}

	public static void loadLibrary(String libraryName) {
		// Uses the platform name mapping, so "foo" loads libfoo.so; a library that cannot be found
		// throws UnsatisfiedLinkError.
		System.loadLibrary(libraryName);
	}

	/**
	 * 重要な情報をユーザに通知する際として、メッセージボックスを表示する。
	 * @param gameObjectName [In]アラートウィンドウのボタンイベントを受領するインスタンスのGameObject名
	 * @param methodName [In]上記GameObjectのボタンイベント(どのボタンが押されたか)を受領するメソッド名
	 */
	public static void showAlert(final String title,
			final String message, final String buttonText,
			final String gameObjectName, final String methodName) {
		// The builder is made on the calling thread, and only show is posted to the UI thread.
		final Activity activity = UnityPlayer.currentActivity;
		final AlertDialog.Builder alertDialogBuilder
		= new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setPositiveButton(
		buttonText,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The button is the only callback, sent as the string "Index0" to methodName on
				// gameObjectName.
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, "Index0");
			}
		});
		// Not cancelable, so back presses and outside touches cannot close the dialog; only its
		// button does.
		alertDialogBuilder.setCancelable(false);
        activity.runOnUiThread(new Runnable()//在主线程运行
		{
			@Override
			public void run()
			{
				alertDialogBuilder.show();
			}
		});
	}

	/* ボタンが二つのアラート */
	public static void showAlert2( final String title,	final String message, final String buttonText,final String buttonText2,
			final String gameObjectName, final String methodName) {

		final Activity activity = UnityPlayer.currentActivity;
		final AlertDialog.Builder alertDialogBuilder
		= new AlertDialog.Builder(activity);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(message);
		alertDialogBuilder.setNegativeButton(
		buttonText2,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The second button text reports "Index1" and the first reports "Index0".
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, "Index1");
			}
		});
		alertDialogBuilder.setPositiveButton(
		buttonText,
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				UnityPlayer.UnitySendMessage(gameObjectName, methodName, "Index0");
			}
		});
		alertDialogBuilder.setCancelable(false);
        activity.runOnUiThread(new Runnable()//在主线程运行
		{
			@Override
			public void run()
			{
				alertDialogBuilder.show();
			}
		});

	}

	public static void showLongToast(final String message) {
		final Activity activity = SxcActivity.getActivity();
		// Posting to the UI thread lets either toast method be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

	public static void showShortToast(final String message) {
		final Activity activity = SxcActivity.getActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static int getSystemMemorySize(){
		BufferedReader bufferedReader;
		try {
			bufferedReader = new BufferedReader(new FileReader("/proc/meminfo"));
		}catch(Exception e){
			return 0;
		}
		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// Skips the 9-character label. For "MemTotal:    3845656 kB" the text between
					// the label and the last space trims to 3845656, returned in the file's kB
					// unit.
					int start = 9;
					int end = line.lastIndexOf(' ');
					return Integer.parseInt(line.substring(start, end).trim(), 10);
				}
			}
		}catch(Exception e){
		}finally{
			try {
				bufferedReader.close();
			}catch(Exception e){
			}
		}
		// Also reached when no MemTotal line exists or reading or parsing fails, since those
		// exceptions are swallowed.
		return 0;
	}

	public static int getUsedMemorySize(){
		BufferedReader bufferedReader;
		// Reads this process's own status file, where VmRSS is its resident set size.
		String fname = "/proc/" + android.os.Process.myPid() + "/status";
		try {
			bufferedReader = new BufferedReader(new FileReader(fname));
		}catch(Exception e){
			return 0;
		}
		try {
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				if (line.startsWith("VmRSS:")) {
					// Same parsing as the MemTotal case, with the 6-character label; a missing
					// line, unreadable file or parse failure gives 0.
					int start = 6;
					int end = line.lastIndexOf(' ');
					return Integer.parseInt(line.substring(start, end).trim(), 10);
				}
			}
		}catch(Exception e){
		}finally{
			try {
				bufferedReader.close();
			}catch(Exception e){
			}
		}
		return 0;
	}
}
