package com.calnoza.android.animation;

import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

/**
 * An AnimationListener for callers that only need the end: start and repeat do nothing.
 */
public abstract class AnimationEndListener implements AnimationListener {

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}

}
