/*
 * Turns a stream of touch events into rotation steps. ACTION_DOWN records the first finger, and
 * the next ACTION_POINTER_DOWN records the second finger and the starting angle. Each later
 * ACTION_MOVE with both fingers known sends the listener the signed change since the previous
 * move, and lifting a tracked finger forgets both.
 */
package com.calnoza.android.util;

import android.view.MotionEvent;

/**
 * Follows the line between the first two fingers and reports how far it turned since the last
 * move, in degrees, clockwise positive like View.setRotation.
 */
public class RotationGestureDetector {

	private static final int INVALID_POINTER_ID = -1;

	private OnRotationGestureListener listener;
	/**
	 * Ids, not indexes, because indexes shift as fingers come and go; angle() looks the indexes up
	 * again on every event. The value -1 means no finger is tracked.
	 */
	private int pointerId1 = INVALID_POINTER_ID;
	private int pointerId2 = INVALID_POINTER_ID;
	private float lastAngle;

	public RotationGestureDetector(OnRotationGestureListener listener) {
		this.listener = listener;
	}

	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			pointerId1 = event.getPointerId(0);
			pointerId2 = INVALID_POINTER_ID;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			// Only the first extra finger is taken; a third finger down changes nothing.
			if (pointerId1 != INVALID_POINTER_ID && pointerId2 == INVALID_POINTER_ID) {
				pointerId2 = event.getPointerId(event.getActionIndex());
				lastAngle = angle(event);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (pointerId1 != INVALID_POINTER_ID && pointerId2 != INVALID_POINTER_ID) {
				float angle = angle(event);
				// Example: lastAngle 170 and a new angle of -170 give -340, which the step below
				// turns into +20 degrees.
				float delta = angle - lastAngle;
				// Crossing the -180/180 line is a small turn, not a full one.
				if (delta > 180) {
					delta -= 360;
				} else if (delta < -180) {
					delta += 360;
				}
				lastAngle = angle;
				if (listener != null) {
					listener.OnRotation(this, delta);
				}
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
			int id = event.getPointerId(event.getActionIndex());
			// Both ids become invalid, and POINTER_DOWN needs pointerId1, so a new rotation starts
			// only with the next ACTION_DOWN.
			if (id == pointerId1 || id == pointerId2) {
				pointerId1 = INVALID_POINTER_ID;
				pointerId2 = INVALID_POINTER_ID;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			pointerId1 = INVALID_POINTER_ID;
			pointerId2 = INVALID_POINTER_ID;
			break;
		}
		return true;
	}

	private float angle(MotionEvent event) {
		int index1 = event.findPointerIndex(pointerId1);
		int index2 = event.findPointerIndex(pointerId2);
		// atan2(dy, dx) of the line from finger one to finger two, in -180..180; screen y grows
		// downward, so a growing angle is a clockwise turn.
		return (float) Math.toDegrees(Math.atan2(event.getY(index2) - event.getY(index1),
				event.getX(index2) - event.getX(index1)));
	}

	public interface OnRotationGestureListener {
		void OnRotation(RotationGestureDetector rotationDetector, float angle);
	}

}
