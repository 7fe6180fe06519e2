/*
 * Shows or hides the soft keyboard for a view through the input method service. The delayed
 * variants wait 200 ms on a Handler tied to the calling thread's Looper, so they must be called
 * from a thread that has one.
 */
package com.calnoza.android.util;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

	public static void showKeyboard(final View theView) {
		InputMethodManager imm = (InputMethodManager)theView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if ( imm != null) {
			imm.showSoftInput(theView, 0);
		}
	}
	
	public static void showKeyboardDelayed(final View theView) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showKeyboard(theView);
			}
		}, 200);
	}
	
	public static void hideKeyboard(final View theView) {
		InputMethodManager imm = (InputMethodManager)theView.getContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (imm != null) {
			// Uses the view's window token, so the view must be attached to a window.
			imm.hideSoftInputFromWindow(theView.getWindowToken(), 0);
		}
	}
	
	public static void hideKeyboardDelayed(final View theView) {
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				hideKeyboard(theView);
			}
		}, 200);
	}
	
}
