/*
 * RelativeLayout that guesses whether the soft keyboard is shown by comparing each new measure
 * height with the previous one. On a change it calls onShown or onHidden on every listener in the
 * list, then on the two single listeners. While the keyboard is shown, it records the smallest
 * plausible height in UserPreferences. That stored value is read back through
 * UserPreferences.getHeight.
 */
package com.calnoza.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.util.DisplayUtil;
import com.calnoza.android.util.preferences.UserPreferences;

import java.util.ArrayList;

public class KeyboardHandler extends RelativeLayout {

    /**
     * add() does not check for duplicates, so a listener added twice gets called twice.
     */
    private ArrayList<OnSoftKeyboardListener> onSoftKeyboardListeners = new ArrayList<OnSoftKeyboardListener>();
    private OnSoftKeyboardListener firstListener;
    private OnSoftKeyboardListener secondListener;


    public KeyboardHandler(Context context) {
        super(context);
    }

    public KeyboardHandler(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // A shrinking height means the soft keyboard appeared, a growing one that it went away.
        final int proposedheight = MeasureSpec.getSize(heightMeasureSpec);
        // Still the last pass's height, because super.onMeasure only runs at the end. Equal
        // heights fire no callbacks.
        final int actualHeight = getMeasuredHeight();
        if (actualHeight > proposedheight) {
            for (OnSoftKeyboardListener listener : onSoftKeyboardListeners) {
                listener.onShown();
            }

            if (firstListener != null) {
                firstListener.onShown();
            }

            if (secondListener != null) {
                secondListener.onShown();
            }

            // Remember the smallest height seen while the keyboard is shown.
            if (proposedheight < DisplayUtil.getScreenHeight() - 200 && (proposedheight < UserPreferences.getInstance(CalnozaApplication.getContext()).getHeight() || UserPreferences.getInstance(CalnozaApplication.getContext()).getHeight() == 0)) {
                UserPreferences.getInstance(CalnozaApplication.getContext()).saveHeight(proposedheight);
            }
        } else if (actualHeight < proposedheight) {

            for (OnSoftKeyboardListener listener : onSoftKeyboardListeners) {
                listener.onHidden();
            }

            if (firstListener != null) {
                firstListener.onHidden();
            }

            if (secondListener != null) {
                secondListener.onHidden();
            }
        }

        // Runs last so that getMeasuredHeight above compares against the earlier measurement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public final void addOnSoftKeyboardListener(final OnSoftKeyboardListener listener) {
        onSoftKeyboardListeners.add(listener);
    }

    public final void setFirstListener(final OnSoftKeyboardListener listener) {
        this.firstListener = listener;
    }

    /**
     * Sets the second single listener, which is called after the list and the first listener.
     */
    public void setDrawListener(final OnSoftKeyboardListener listener) {
        this.secondListener = listener;
    }

    public interface OnSoftKeyboardListener {

        void onShown();

        void onHidden();

    }

}
