package com.velveria.pclinklibrary.util;

import android.util.Log;

import com.velveria.pclinklibrary.constant.PCLinkLibraryConstant;

/**
 * Writes the library's log messages to logcat, tagged with the simple name of the calling class.
 * Debug messages are written only in DEBUG mode; warnings and errors always.
 */
public class LogUtil {

	public static void debug(Class<?> clazz, String msg) {
		if (PCLinkLibraryConstant.IS_DEBUG) {
			Log.d(clazz.getSimpleName(), String.valueOf(msg));
		}
	}

	public static void warn(Class<?> clazz, String msg, Throwable tr) {
		Log.w(clazz.getSimpleName(), String.valueOf(msg), tr);
	}

	public static void error(Class<?> clazz, String msg) {
		Log.e(clazz.getSimpleName(), String.valueOf(msg));
	}

	public static void error(Class<?> clazz, String msg, Throwable tr) {
		Log.e(clazz.getSimpleName(), String.valueOf(msg), tr);
	}
}
