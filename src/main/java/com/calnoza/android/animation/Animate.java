/*
 * Builds view animations. The static factories return one-shot translate, alpha and scale
 * animations, while the instance methods run looping sequences on a view by starting the next
 * animation from each one's end listener. The loops share the fields animation1 to animation3,
 * animateView and stopAnimation, so one instance drives one loop at a time, and starting another
 * replaces the first loop's animations and view. cancel only sets stopAnimation, which the loops
 * check at their next end callback, and each start method clears it again.
 */
package com.calnoza.android.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class Animate {
    /**
     * Duration in milliseconds used by alphaShow and alphaHide.
     */
    public static final int DEFAULT_DURATION = 400;

	private Animation animation1;
	private	Animation animation2;
	private	Animation animation3;
	/**
	 * curPos is the index into the views passed to resizeManyInLoop; cnt counts the repeated
	 * swings in rotate.
	 */
	int curPos = 0;
	int cnt = 0;
	private View animateView;

    private boolean stopAnimation = false;

	/**
	 * The angle is in degrees and the duration in milliseconds; each swing from one side to the
	 * other takes twice ROTATE_DURATION.
	 */
	private static final float ROTATE_ANGLE = 2.0f;
	private static final int ROTATE_DURATION = 50;

	private static final AnimationListener emptyListener = new AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}
	};

	/**
	 * Pulses the view about its centre: it grows from 1 to 1.1 over 300 ms, shrinks back over 300
	 * ms, and repeats. stopAnimation is checked only when the growing phase ends, so a cancel
	 * during the shrinking phase lets one more growing phase run.
	 */
	public void resizeInLoop(View animateView) {
        stopAnimation = false;
		this.animateView = animateView;
		animation2 = new ScaleAnimation(1.1f,
				1f, 1.1f, 1f, ScaleAnimation.RELATIVE_TO_SELF,
				0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animation2.setDuration(300);
		animation2.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                Animate.this.animateView.startAnimation(Animate.this.animation1);
            }
        });
		animation1 = new ScaleAnimation(1f, 1.1f,
				1f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animation1.setDuration(300);
		animation1.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopAnimation) {
                    Animate.this.animateView.startAnimation(Animate.this.animation2);
                }
            }
        });
		this.animateView.startAnimation(animation1);
	}

	/**
	 * views must hold at least one view, since views[0] is read first. Each view grows and shrinks
	 * in turn before the next view starts, and the sequence cycles through the array until cancel.
	 */
	public void resizeManyInLoop(final View[] views) {
		curPos = 0;
		animateView = views[curPos];
        stopAnimation = false;
		animation2 = new ScaleAnimation(1.1f,
				1f, 1.1f, 1f, ScaleAnimation.RELATIVE_TO_SELF,
				0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animation2.setDuration(300);
		animation2.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopAnimation) {
                    // Example: with 3 views, curPos 2 becomes 3 % 3 = 0 and the cycle starts over.
                    curPos = (++curPos) % (views.length);
                    animateView = views[curPos];
                    // Pause of 300 ms before the next view starts, as a start offset, so the main
                    // thread is not held.
                    animation1.setStartOffset(300);
                    animateView.startAnimation(animation1);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

		animation1 = new ScaleAnimation(1f, 1.1f,
				1f, 1.1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animation1.setDuration(300);
		animation1.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopAnimation) {
                    animateView.startAnimation(animation2);
                }
            }
        });
		// The first view starts with no offset; from the second view on, animation1 carries the
		// 300 ms start offset set in animation2's end listener.
		animateView.startAnimation(animation1);
	}

	/**
	 * Wiggles the view about its centre: it turns 0 to 2 degrees in 50 ms, then swings 2 to -2 and
	 * -2 to 2 in 100 ms each. animation3's listener restarts the swing while cnt < 2, so cnt 0 and
	 * 1 restart it and cnt 2 stops it: each swing runs three times, 650 ms in all, ending at +2
	 * degrees.
	 */
	public void rotate(View animateView) {
        stopAnimation = false;
		this.animateView = animateView;
		this.cnt = 0;
		animation1 = new RotateAnimation(0f, ROTATE_ANGLE,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation1.setDuration(ROTATE_DURATION);
		animation1.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                Animate.this.animateView.startAnimation(animation2);
            }
        });

		animation2 = new RotateAnimation(ROTATE_ANGLE, -ROTATE_ANGLE, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation2.setDuration(ROTATE_DURATION * 2);
		animation2.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!stopAnimation) {
                    Animate.this.animateView.startAnimation(animation3);
                }
            }
        });

		animation3 = new RotateAnimation(-ROTATE_ANGLE, ROTATE_ANGLE,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		animation3.setDuration(ROTATE_DURATION * 2);
		animation3.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if(!stopAnimation && cnt < 2) {
                    Animate.this.animateView.startAnimation(animation2);
                }
                cnt++;
            }
        });

		this.animateView.startAnimation(animation1);
	}

	public static Animation composeXTranslate(float xFrom, float xTo) {
		return composeTranslate(xFrom, xTo, 0, 0);
	}

	public static Animation composeXTranslate(float xFrom, float xTo, int time) {
		return composeTranslate(xFrom, xTo, 0, 0, time);
	}

	public static Animation composeYTranslate(float yFrom, float yTo) {
		return composeTranslate(0, 0, yFrom, yTo);
	}

	public static Animation composeYTranslate(float yFrom, float yTo, int time) {
		return composeTranslate(0, 0, yFrom, yTo, time);
	}

	/**
	 * RELATIVE_TO_SELF values are fractions of the view's own size, so xTo of 1.0 moves the view
	 * by one full width. No duration is set here, so the caller sets it.
	 */
	public static Animation composeTranslate(float xFrom, float xTo, float yFrom, float yTo) {
		return new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, xFrom, TranslateAnimation.RELATIVE_TO_SELF, xTo,
				TranslateAnimation.RELATIVE_TO_SELF, yFrom, TranslateAnimation.RELATIVE_TO_SELF, yTo);
	}

	public static Animation composeTranslate(float xFrom, float xTo, float yFrom, float yTo, int time) {
		Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, xFrom, TranslateAnimation.RELATIVE_TO_SELF, xTo,
				TranslateAnimation.RELATIVE_TO_SELF, yFrom, TranslateAnimation.RELATIVE_TO_SELF, yTo);
		animation.setDuration(time);
		return animation;
	}

	public static Animation moveToXYRelative(float xFrom, float xTo, float yFrom, float yTo, int time) {
		Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, xFrom,
				TranslateAnimation.RELATIVE_TO_SELF, xTo, TranslateAnimation.RELATIVE_TO_SELF, yFrom, TranslateAnimation.RELATIVE_TO_SELF, yTo);
		animation.setDuration(time);
		return animation;
	}

	/**
	 * Starts at the view's own place and ends at an absolute offset of x and y pixels.
	 */
	public static Animation moveToXY(float x, float y, int time) {
		Animation animation = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0,
				TranslateAnimation.ABSOLUTE, x, TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.ABSOLUTE, y);
		animation.setDuration(time);
		return animation;
	}

	/**
	 * All four values are pixel offsets from the view's own position.
	 */
	public static Animation moveFromXYToXY(float xFrom, float xTo, float yFrom, float yTo, int time) {
		final Animation animation =
				new TranslateAnimation(xFrom, xTo, yFrom, yTo);

		animation.setDuration(time);
		return animation;
	}

	/**
	 * The animation that is running finishes; only the next start in the chain is skipped.
	 */
	public void cancel() {
		stopAnimation = true;
	}

	public static Animation alphaShow() {
		return alpha(0f, 1f, DEFAULT_DURATION);
	}

	public static Animation alphaHide() {
		return alpha(1f, 0f, DEFAULT_DURATION);
	}

	private static Animation alpha(float fromAlpha, float toAlpha, int time) {
		Animation animation = new AlphaAnimation(fromAlpha, toAlpha);
		animation.setDuration(time);
		return animation;
	}

	public static Animation resizeX(float fromX, float toX, int time) {
		return resizeXY(fromX, toX, 1.0f, 1.0f, time);
	}

	/**
	 * Scales about the view's centre; resizeX keeps the height at 1.0.
	 */
	public static Animation resizeXY(float fromX, float toX, float fromY, float toY, int time) {
		Animation animation = new ScaleAnimation(fromX, toX, fromY, toY, ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(time);
		return animation;
	}

	/**
	 * Parameters come in the order x, y, x, y, unlike composeTranslate's xFrom, xTo; all values
	 * are pixels.
	 */
	public static Animation moveXYAbsolute(int xFrom, int yFrom, int xTo, int yTo, int time) {
		Animation animation = new android.view.animation.TranslateAnimation(
				Animation.ABSOLUTE, xFrom, Animation.ABSOLUTE, xTo,
				Animation.ABSOLUTE, yFrom, Animation.ABSOLUTE, yTo);
		animation.setDuration(time);
		return animation;
	}
}
