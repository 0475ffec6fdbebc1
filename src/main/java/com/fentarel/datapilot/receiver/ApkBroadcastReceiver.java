/*
 * Reacts to package broadcasts. Added and removed events are only logged, while a replaced event
 * deletes a fixed APK file from a subfolder of the app's external files directory.
 */
package com.fentarel.datapilot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.File;

public class ApkBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = "DataPilot_JNI";

	
	@Override
	public void onReceive(Context context, Intent intent) {
		// An intent carries one action, so at most one of these three independent checks matches.
		if(Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			Log.d(TAG, "Receiver package add");
		}
		
		if(Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			Log.d(TAG, "Receiver package removed");
		}
		
		if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			Log.d(TAG, "Receive package replaced");
			removeApk(context);
		}
	}
	
	private void removeApk(Context context) {
		String apkPath = context.getExternalFilesDir("DataPilot")+"/datapilot.apk";
		File file=new File(apkPath);
		// The boolean result of delete is ignored, so a file that is already gone causes no error.
		file.delete();	
	}
}
