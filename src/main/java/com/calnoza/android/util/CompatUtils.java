/*
 * Reports whether the device runs API level 19 (KitKat) or newer.
 */
package com.calnoza.android.util;

import android.os.Build;

public class CompatUtils {
	
	public static boolean isKitKat() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}

}
