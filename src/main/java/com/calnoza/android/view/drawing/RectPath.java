/*
 * A Path that also tracks the integer bounding box of every moveTo and lineTo point, with left and
 * top clamped at 0.
 */
package com.calnoza.android.view.drawing;

import android.graphics.Path;
import android.graphics.Rect;

public class RectPath extends Path {
	/**
	 * Starts inverted so points pull the sides in: moveTo(200,300) gives (200,300,200,300), then
	 * lineTo(50,400) gives (50,300,200,400).
	 */
	private Rect rect = new Rect(1000, 1000, 0, 0);

	public void left(int x) {
		if (rect.left > x)
			rect.left = x;
		if (rect.left < 0)
			rect.left = 0;
	}

	public void right(int x) {
		if (rect.right < x)
			rect.right = x;
	}

	public void top(int y) {
		if (rect.top > y)
			rect.top = y;
		if (rect.top < 0)
			rect.top = 0;
	}

	public void bottom(int y) {
		if (rect.bottom < y)
			rect.bottom = y;
	}

	public Rect getRect() {
		return rect;
	}

	public void newPoint(int x, int y) {
		left(x);right(x);
		top(y);bottom(y);
	}
	
	/**
	 * Coordinates are truncated toward zero by the int cast.
	 */
	@Override
	public void lineTo(float x, float y) {
		super.lineTo(x, y);
		newPoint((int) x,(int) y);
	}

	@Override
	public void moveTo(float x, float y) {
		super.moveTo(x, y);
		newPoint((int) x,(int) y);
	}

}
