/*
 * Treats a click within 300 ms of the previous one as a double click, and any other click as a
 * single click. The first tap of a double click has already fired onSingleClick.
 */
package com.calnoza.android.util;

import android.view.View;

public abstract class DoubleClickListener implements View.OnClickListener {

    private static final long DOUBLE_CLICK_TIME_DELTA = 300;

    long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long clickTime = System.currentTimeMillis();
        if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
            onDoubleClick(v);
        } else {
        	onSingleClick(v);
        }
        // Updated on every click, so three quick taps give single, double, double.
        lastClickTime = clickTime;
    }

    public abstract void onDoubleClick(View v);
    
    public abstract void onSingleClick(View v);
}
