/*
 * Lets the user trace a freehand outline over a picture and turns that outline into a cut-out
 * filled with the picture's pixels. The picture arrives through setBitmapUrl, which loads a small
 * image and then a large one. Each image passes through setBitmap, which sizes and places the view
 * and builds a shader whose matrix matches the drawn size. Touch strokes extend the path while
 * cutting is allowed and no cut exists. A long enough stroke switches the view to the cut state
 * and notifies the listener; from then on onDraw fills only the path and touches go to the
 * superclass, while getBitmap renders that fill cropped to the path's rectangle and
 * cancelSelection returns to tracing.
 */
package com.calnoza.android.view.cutout;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calnoza.android.api.response.objects.ImageUrlResponse;
import com.calnoza.android.content.Picture;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.DisplayUtil;
import com.calnoza.android.view.drawing.RectPath;
import com.calnoza.android.view.drawing.ResizableBitmapView;

public class CutoutView extends ResizableBitmapView{
	private static final float PATH_EFFECT = 10f;
	private static final float STROKE_WIDTH =  4*DisplayUtil.dp();
	/**
	 * A stroke with fewer move events than this is discarded on release instead of becoming a cut, as
	 * is any stroke released before the picture has loaded.
	 */
	private static final int MIN_CUTTING_LINES = 15;
	private boolean needResize = false;
	private RectPath path = new RectPath();
	private Paint doodlePaint = new Paint();
	private Paint bitmapPaint= new Paint();
	private Paint defaultPaint = new Paint();
	/**
	 * Set when a stroke becomes a cut; while true, onDraw shows only the filled path and touches
	 * are handled by the superclass.
	 */
	private boolean cut = false;
	private Rect imageRect;
	private boolean allowCutting = true;
	private Matrix matrix = new Matrix();
	private BitmapShader shader;
	private OnCutoutViewEvent listener;
	
	/**
	 * Chooses the scaling branch in setBitmap: false fills the container, true keeps the current
	 * on-screen width and position.
	 */
	private boolean bigPicture = false;
	/**
	 * Move events counted since the last ACTION_DOWN, compared with MIN_CUTTING_LINES on release.
	 */
	private int cutLineNum = 0; 
	private Context context;
	/**
	 * Container size given to the constructor, used to fit the small picture.
	 */
	private int width, height;

	public CutoutView(Context context, int width, int height) {
		super(context, false);
		this.context = context;
		setDrawingCacheEnabled(true);
		setWillNotCacheDrawing(false);
		setWillNotDraw(false);
		doodlePaint = new Paint();
		doodlePaint.setColor(0xFFF16D97);
        doodlePaint.setStyle(Paint.Style.STROKE);
        doodlePaint.setStrokeWidth(STROKE_WIDTH);
		doodlePaint.setPathEffect(new CornerPathEffect(PATH_EFFECT));
		this.width = width;
		this.height = height;
	}
    public void setListener(OnCutoutViewEvent listener)
    {
    	this.listener = listener;
    }

	public Rect getRect() {
		return path.getRect();
	}
	
	/**
	 * Rotation is ignored; the shader matrix built in setBitmap and allowCutting only scales.
	 */
	@Override
	public void rotate(float deg)
	{
		return;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int width = MeasureSpec.getSize(widthMeasureSpec);
	    final int height = MeasureSpec.getSize(heightMeasureSpec);
	    imageRect = new Rect(0, 0, width, height);
		if(needResize)
		{
			needResize = false;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(getPicture() != null)
		{
			// After a cut only the path is drawn, filled through the shader, so everything outside
			// the outline stays blank.
			if(cut)
			{
				canvas.drawPath(path, bitmapPaint);
			}
			else
			{
				// Draws the picture at sizeX and sizeY times scaleFactor and keeps that rectangle
				// in iconSquareRect, which getBitmap later uses as its canvas size.
				setMeasuredDimension(Math.round(sizeX*scaleFactor), Math.round(sizeY*scaleFactor));
				iconSquareRect = new RectF(0.0f, 0.0f, sizeX*scaleFactor, sizeY*scaleFactor);
				canvas.save();
				canvas.drawBitmap(picture.getBitmap(), null, iconSquareRect, alphaPaint);
				canvas.restore();
				canvas.drawPath(path, doodlePaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(allowCutting && !cut)
		{
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				path.moveTo(event.getX(), event.getY());
				cutLineNum = 0;
				break;
			case MotionEvent.ACTION_MOVE:
	            path.lineTo(event.getX(), event.getY());
	            cutLineNum++;
	            invalidate();
				break;
			case MotionEvent.ACTION_UP:
				Log.i("calnoza", "Path num: "+ cutLineNum);
				// Short strokes are dropped: with MIN_CUTTING_LINES at 15, a release after 10
				// moves calls cancelSelection, and a release before any bitmap has been set does
				// the same because shader is still null.
				if(cutLineNum < MIN_CUTTING_LINES || shader == null)
				{
					cancelSelection();
				}
				else
				{
					bitmapPaint = new Paint();
					bitmapPaint.setPathEffect(new CornerPathEffect(PATH_EFFECT));
					bitmapPaint.setAntiAlias(true);
					bitmapPaint.setDither(true); 
					// Applies the current scale so the shader's pixels line up with where the
					// picture was drawn; setListener must have been called before a stroke reaches
					// this point.
					shader.setLocalMatrix(matrix);
					bitmapPaint.setShader(shader);		
					cut = true;
					invalidate();
					listener.cutoutEnd();
				}
				break;
			}
		}
		else
			return super.onTouchEvent(event);
        return true;
	}

	public void setBitmap(Bitmap bm) {
		if(bm != null)
		{
			Picture image = new Picture();
			image.setBitmap(bm);
			if(!bigPicture)
			{
				Log.i("CalnoZa", "Small picture scaling");
				setPicture(image);
				// Cover scaling: the larger ratio fills both dimensions, then the view is centred
				// so the overflow is split evenly. For a 1080 by 1920 container and a 540 by 540
				// bitmap, xScale is 2 and yScale about 3.56, so the picture becomes 1920 square
				// and setX gives (1080 - 1920) / 2 = -420.
				float yScale = (float)height/image.getBitmap().getHeight();
				float xScale = (float)width/image.getBitmap().getWidth();
				float f = Math.max(xScale, yScale);
				resizeWithoutMargin(f);
				getParentView().invalidate();
				invalidate();
				setX((width-image.getBitmap().getWidth()*f)/2);
				setY((height-image.getBitmap().getHeight()*f)/2);
			}
			else
			{
				Log.i("CalnoZa", "Big picture scaling");
				// The large image replaces the small one at the same on-screen width and position,
				// with margins folded into the coordinates, so the new scale is lastSize divided
				// by the new bitmap width.
				float lastSize = getWidth();
				float lastX = getX()+((RelativeLayout.LayoutParams)getLayoutParams()).leftMargin;
				float lastY = getY()+((RelativeLayout.LayoutParams)getLayoutParams()).topMargin;
				setPicture(image);
				invalidate();
				getParentView().invalidate();
				resizeWithoutMargin(lastSize/image.getBitmap().getWidth());
				setX(lastX);
				setY(lastY);
			}
			// Maps bitmap pixels to drawn pixels: a 500-pixel-wide bitmap drawn 1000 pixels wide
			// gives an x scale of 2.
			matrix = new Matrix();
			matrix.postScale(sizeX*scaleFactor/getPicture().getBitmap().getWidth(), sizeY*scaleFactor/getPicture().getBitmap().getHeight()); //scales bitmap to match the drawing surface
			shader = new BitmapShader(getPicture().getBitmap(), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);		     
			// Toggling visibility requests a new layout pass for the resized view.
			setVisibility(GONE);
			setVisibility(VISIBLE);
			getParentView().invalidate();
		}
		invalidate();
	}
	
	public void setBitmapUrl(final ImageUrlResponse url) {
		// The large image is only requested after the small one has arrived, and bigPicture is set
		// just before each setBitmap call so it picks the matching branch.
		CalnozaImageLoader.getInstance(context).loadImage(url.getSmallImageUrl(), new SimpleImageLoadingListener(){
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				bigPicture = false;
				setBitmap(loadedImage);
				CalnozaImageLoader.getInstance(context).loadImage(url.getBigImageUrl(), new SimpleImageLoadingListener(){
					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						bigPicture = true;
						setBitmap(loadedImage);
					}
				});
			}
		});
	}
	
	public void cancelSelection() {
		cut = false;
		// A fresh path drops the old outline and its rectangle; the shader and matrix are kept for
		// the next stroke.
		path = new RectPath();
		invalidate();
	}

	public Bitmap getBitmap() {
		// Renders the shader-filled path onto a canvas the size of the last drawn picture, then
		// crops to the path's rectangle clamped to that canvas. With a bitmap 800 wide and a
		// rectangle at left 700 and 200 wide, the crop width is min(200, 100) = 100; a rectangle
		// lying fully outside yields null.
		Bitmap bmp = Bitmap.createBitmap((int)iconSquareRect.width(), (int)iconSquareRect.height(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);            
        canvas.drawPath(path, bitmapPaint);
        int width = Math.min(getRect().width(), bmp.getWidth()-getRect().left);
        int height = Math.min(getRect().height(), bmp.getHeight()-getRect().top);
        if(width > 0 && height > 0)
        	return Bitmap.createBitmap(bmp, getRect().left, getRect().top, width, height);
        else 
        	return null;
	}
	
	public void allowCutting()
	{
		// Recomputes the scale because the view may have been resized while cutting was blocked; a
		// bitmap must already have been set.
		matrix = new Matrix();
		matrix.postScale(sizeX*scaleFactor/getPicture().getBitmap().getWidth(), sizeY*scaleFactor/getPicture().getBitmap().getHeight()); //scales bitmap to match the drawing surface
		shader.setLocalMatrix(matrix); 
		allowCutting = true;
	}
	public void blockCutting()
	{
		allowCutting = false;
	}
	
	/**
	 * Receives cutoutEnd once each time a stroke is accepted as a cut.
	 */
	public interface OnCutoutViewEvent
	{
		public void cutoutEnd();
	}

	
}
