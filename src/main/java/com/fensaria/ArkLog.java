package com.fensaria;

import android.util.Log;

public class ArkLog {
	static boolean showLog = false;

	/* Turns the logging on or off (the plug-ins pass their test-mode flag). */
	public static void isShowLog(boolean show) {
		showLog = show;
	}

	public static void v(String tag, String msg) {
		if (showLog)
			Log.v(tag, msg);
	}

	public static void e(String tag, String msg) {
		if (showLog)
			Log.e(tag, msg);
	}
}
