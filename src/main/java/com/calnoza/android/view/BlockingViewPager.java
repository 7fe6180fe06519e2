/*
 * A ViewPager with one flag that, while set, makes it neither intercept nor handle touches, so the
 * touches stay with its pages.
 */
package com.calnoza.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that ignores swipes while blocked, so drags inside a page do not turn it. Pages can
 * still be changed with setCurrentItem.
 */
public class BlockingViewPager extends ViewPager {

    /**
     * Starts false, so the pager swipes normally until setBlocked(true).
     */
    private boolean blocked = false;

    public BlockingViewPager(Context context) {
        super(context);
    }

    public BlockingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While blocked, the call short-circuits before ViewPager sees the event, so it never
        // starts a drag and the children keep the whole gesture.
        return !blocked && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !blocked && super.onTouchEvent(ev);
    }
}
