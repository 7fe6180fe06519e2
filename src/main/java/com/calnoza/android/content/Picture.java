/*
 * Holds an image being edited: an id, its bitmap, a stack of RectPath and integer pairs, and a
 * RectF. After setBitmap, mirror toggles bitmap between the original and a cached flipped copy,
 * and the three bitmap fields stay in step.
 */
package com.calnoza.android.content;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.Pair;

import com.calnoza.android.view.drawing.RectPath;

import java.util.Stack;

public class Picture {
	private long id;
	private Stack<Pair<RectPath, Integer>> path;
	private Bitmap bitmap;
	private Bitmap mirroredBitmap;
	private Bitmap originalBitmap;

	private RectF rectF;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public Stack<Pair<RectPath, Integer>> getPath() {
		return path;
	}

	public void setPath(Stack<Pair<RectPath, Integer>> path) {
		this.path = path;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		// Replacing the image drops the cached flip, so mirror builds a new copy from this bitmap
		// instead of reusing one made from the old image.
		this.originalBitmap = bitmap;
		this.mirroredBitmap = null;
		this.bitmap = bitmap;
	}

	public RectF getRectF() {
		return rectF;
	}

	public void setRectF(RectF rectF) {
		this.rectF = rectF;
	}

	/**
	 * Toggles between the original and a left-right flipped copy. The copy is built once per bitmap
	 * and then reused.
	 */
	public void mirror() {
		// A bitmap must be set through setBitmap before mirror is called.
		if (bitmap.equals(originalBitmap)) {
			if (mirroredBitmap == null) {
				Matrix matrix = new Matrix();
				// A scale of -1 on x flips the image left to right while keeping its height.
				matrix.preScale(-1, 1);
				// recreate the new Bitmap
				mirroredBitmap = Bitmap.createBitmap(originalBitmap, 0, 0, bitmap.getWidth(),
						bitmap.getHeight(), matrix, false);
			}
			bitmap = mirroredBitmap;
		} else {
			bitmap = originalBitmap;
		}
	}
}
