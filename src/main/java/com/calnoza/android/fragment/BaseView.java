/*
 * Base for the screens that the TabActivity stacks on top of each other. Each one keeps its owning
 * activity, a keyboard handler shared by all screens, and flags for animation, loading and
 * display. Subclasses inflate their layout from their own constructor and must implement hideView
 * and resumeView. When the entry animation ends, animationFinished sets its flag and then calls
 * the showContent hook.
 */
package com.calnoza.android.fragment;

import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.view.KeyboardHandler;

public abstract class BaseView extends RelativeLayout {

	public static final String PEN_NAME = "pen_name";
	public static final String USER_ID = "user_id";
	public static final String USER_NAME = "user_name";
	public static final String FRAGMENT_TYPE = "fragmentType";

	public static final int DEFAULT_TYPE = -1;

	protected TabActivity activity;

	private int animationType = 1;

	/**
	 * Static, so one handler set through setKeyboardHandler serves every screen instance.
	 */
	protected static KeyboardHandler keyboardHandler;

	protected boolean animationFinished = false;

	protected boolean contentLoaded = false;

	protected boolean dataShown = false;

	public BaseView(TabActivity context) {
		super(context);
		activity = context;
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Do nothing on click, for not passing the click to the
				// parent
			}
		});
	}

	protected void onCreateView(LayoutInflater inflater) {

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning false means this layout never takes touch events away from its children.
		return false;
	}

	public TabActivity getActivity() {
		return activity;
	}

	public static void setKeyboardHandler(KeyboardHandler keyboardHandler) {
		BaseView.keyboardHandler = keyboardHandler;
	}

	public abstract void hideView();

	public abstract void resumeView();

	/**
	 * The flag is set before showContent runs, so an override can check animationFinished to tell
	 * that the transition is over.
	 */
	public void animationFinished() {
		animationFinished = true;
		showContent();
	}

	public void capturedBitmap(Bitmap photo) {

	}

	protected void showContent() {

	}

	public int getAnimationType() {
		return animationType;
	}

	public void setAnimationType(int animationType) {
		this.animationType = animationType;
	}

	public void notificationClick() {

	}

}
