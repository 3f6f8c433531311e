package com.renlevel.android.util;

import android.util.Log;

public class LogUtils {

	public static void log(String tag, String msg) {
		// Joining with "" logs a null msg as "null".
		Log.d(tag, "" + msg);
	}

	/**
	 * Messages worth keeping with a crash report.
	 */
	public static void remoteLog(String tag, String msg) {
		Log.i(tag, "" + msg);
	}
}
