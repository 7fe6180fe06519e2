/*
 * Static helpers that read the system display metrics and turn dp-based sizes into pixels by
 * multiplying them by the density.
 */
package com.calnoza.android.util;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen measures read from the system resources, so they work in static initialisers, before
 * any Activity exists. Sizes are in pixels.
 */
public class DisplayUtil {

	public static DisplayMetrics getDisplayMetrics() {
		return Resources.getSystem().getDisplayMetrics();
	}

	/**
	 * Pixels per dp, e.g. 3.0 on a 480dpi screen.
	 */
	public static float dp() {
		return getDisplayMetrics().density;
	}

	public static float getScreenWidth() {
		return getDisplayMetrics().widthPixels;
	}

	public static float getScreenHeight() {
		return getDisplayMetrics().heightPixels;
	}

	/**
	 * Text size for words drawn over a picture: 18dp.
	 */
	public static float calculateTextSize() {
		// At density 3.0 this is 18 * 3.0 = 54 pixels.
		return 18 * dp();
	}

	/**
	 * Doodle line width: 6dp, so the doodle, saved at one third scale, keeps a 2dp line.
	 */
	public static float getStrokeWidth() {
		// At density 3.0 this is 18 pixels; a third of that is 6 pixels, which is 2dp.
		return 6 * dp();
	}

}
