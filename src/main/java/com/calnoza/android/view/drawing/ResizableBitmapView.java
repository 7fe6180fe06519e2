/*
 * A view that draws a Picture's bitmap stretched to its size times scaleFactor and implements
 * Movable through rotation and RelativeLayout margins. Size comes from setPicture; scale comes
 * from setScaleFactor, resize or resizeWithoutMargin. onMeasure and onDraw both report the scaled
 * size. resize scales around a center taken from margins saved by moving(), so moving() must run
 * before the first resize.
 */
package com.calnoza.android.view.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.calnoza.android.content.Picture;

public class ResizableBitmapView extends View implements Movable {
	final private float MINIMUM_SCALE = 5 / 100f;

	private float angle;
	private float oldTopMargin;
	private float oldLeftMargin;

	private boolean isInEditMode;

	protected RectF iconSquareRect = new RectF();
	protected Paint alphaPaint;
	protected float scaleFactor = 1.0f;

	protected Picture picture;
	protected int sizeX, sizeY;
	private View parentView;

	public ResizableBitmapView(Context context, boolean editable) {
		super(context);
		this.init(editable);
	}

	private void init(boolean editable) {
		setWillNotDraw(false);

		alphaPaint = new Paint();
		alphaPaint.setAntiAlias(true);
		alphaPaint.setFilterBitmap(true);
		alphaPaint.setDither(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// ACTION_DOWN only turns edit mode on; when edit mode is already on it falls through to
		// the next case and does nothing else. Returning false leaves the event unconsumed, so the
		// rest of the gesture is not delivered here.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			if (!isInEditMode) {
				enableEditMode();

				break;
			}
		case MotionEvent.ACTION_POINTER_UP:
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			break;
		case MotionEvent.ACTION_OUTSIDE:
			break;
		}
		invalidate();
		return false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (this.picture != null) {

			// Example: sizeX 300 and sizeY 200 at scale 0.5 give 150 x 100, and the bitmap is
			// stretched into that rectangle from the view's origin.
			this.setMeasuredDimension(Math.round(sizeX * scaleFactor),
					Math.round(sizeY * scaleFactor));
			
			iconSquareRect.set(0, 0, sizeX * scaleFactor, sizeY
					* scaleFactor);
			canvas.save();
			canvas.drawBitmap(this.picture.getBitmap(), null, iconSquareRect, alphaPaint);
			super.onDraw(canvas);
			canvas.restore();
		} else{
			super.onDraw(canvas);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		this.setMeasuredDimension(Math.round(sizeX * scaleFactor),
				Math.round(sizeY * scaleFactor));
	}
	
	public void disableEditMode() {
		isInEditMode = false;
		invalidate();
	}

	public void enableEditMode() {
		isInEditMode = true;
		invalidate();
	}

	public Picture getPicture() {
		return picture;
	}

	public void setPicture(Picture picture) {
		// Uses the bitmap's own pixel size, so the picture and its bitmap must be non-null.
		setPicture(picture, picture.getBitmap().getWidth(), picture.getBitmap().getHeight());
	}
	
	public void setPicture(Picture picture, int sizex, int sizey) {
		this.picture = picture;
		this.sizeX = sizex;
		this.sizeY = sizey;
		// Any earlier scale is dropped when a new picture is set.
		this.scaleFactor = 1;
		setMeasuredDimension(this.sizeX, this.sizeY);
		invalidate();
	}

	public void setScaleFactor(float scaleFactor) {
		this.scaleFactor = scaleFactor;
	}
	
	public float getScaleFactor() {
		return this.scaleFactor;
	}

	public View getParentView() {
		return parentView;
	}

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	/**
	 * Records the current margins as the base position resize scales around; the layout params
	 * must be RelativeLayout.LayoutParams.
	 */
	public void moving() {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) this.getLayoutParams();
		this.oldLeftMargin = lp.leftMargin;
		this.oldTopMargin = lp.topMargin;
	}

	@Override
	public void resize(float scaleby) {
		// Scale around the current center: new margin = center - new size / 2
		this.setScaleFactor(this.scaleFactor * scaleby);
		
		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		// Example: old left margin 100 and width 200 give centerX 200; with sizeX 200 and the
		// scale going from 1 to 1.5, the new width is 300 and the margin is 200 - 150 = 50.
		float centerX = (oldLeftMargin + (this.getWidth() / 2.0f));
		float centerY = (oldTopMargin + (this.getHeight() / 2.0f));
		
		int newMarginX = (int) (centerX - (sizeX*scaleFactor / 2));
		int newMarginY = (int) (centerY - (sizeY*scaleFactor / 2));
		
		// Stores the unrounded margins as the base for the next resize.
		oldLeftMargin = centerX - (sizeX*scaleFactor / 2);
		oldTopMargin = centerY - (sizeY*scaleFactor / 2);
		
		newParams.setMargins(newMarginX, newMarginY, 0 , 0);
		this.setLayoutParams(newParams);
	}

	@Override
	public void rotate(float angle) {
		// Angles accumulate, so rotate(10) twice gives 20 degrees.
		this.angle += angle;
		this.setRotation(this.angle);
	}

	public void resizeWithoutMargin(float scaleby) {		
		this.setScaleFactor(this.scaleFactor * scaleby);
		
		// Fresh WRAP_CONTENT params carry no margins or rules.
		RelativeLayout.LayoutParams newParams = new RelativeLayout.LayoutParams(
	            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
		this.setLayoutParams(newParams);
	}

	public void mirror() {
		getPicture().mirror();
		invalidate();
	}

}
