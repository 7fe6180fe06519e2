/*
 * Records freehand strokes over an image view, each as a path paired with the colour in force when
 * it began. The strokes are kept on a stack, so undo removes the newest and onDraw repaints all of
 * them in order. Touch moves are smoothed into cubic curves built from groups of points, while a
 * tap with no moves still leaves a dot. getRect gives the padded union of all stroke rectangles
 * clipped to the view, and getPaths and setPaths let callers read or replace the stack.
 */
package com.calnoza.android.view.doodle;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.calnoza.android.util.DisplayUtil;
import com.calnoza.android.view.drawing.RectPath;

import java.util.Stack;

public class DrawDoodleView extends ImageView {

	private static final float STROKE_WIDTH =  10;
	private static final float HALF_STROKE_WIDTH = 5;

	private Stack<Pair<RectPath, Integer>> paths = new Stack<Pair<RectPath, Integer>>();
	private Paint paint = new Paint();
	private RectPath lastPath;
    private float lastTouchX;
    private float lastTouchY;
	/**
	 * Sliding window for curve smoothing: index 0 is the curve start, and ctr tells how many later
	 * points are filled, never past 4.
	 */
	private float[][] points = new float[5][2];
	
	private long pictureId;
	private int ctr = 0;
	/**
	 * Colour for new strokes; onDraw restores the paint to it after painting older strokes in
	 * their own colours.
	 */
	private int lastColor = 0xff000000;
	private EditDoodleView editDoodleView;


	public DrawDoodleView(Context context) {
		super(context);
		pictureId = 0;
		init();
	}
	public DrawDoodleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		pictureId = 0;
		init();
	}
	public DrawDoodleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		pictureId = 0;
		init();
	}

	private void init() {
		setWillNotDraw(false);
		setDrawingCacheEnabled(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setPathEffect(new CornerPathEffect(10));
		paint.setAntiAlias(true);
		paint.setStrokeWidth(DisplayUtil.getStrokeWidth());
	}
	
    public boolean isEmpty() {
    	return paths.isEmpty();
    }
    
    public boolean undo() {
    	if(!paths.isEmpty()) {
    		paths.pop();
    		invalidate();
    		return true;
    	}
    	return false;
    }
    
    public void clear() {
    	paths.clear();
    	invalidate();
    }
    
    public Rect getRect() {
    	// Starts inverted so the first stroke's bounds replace it; with no strokes the padding
    	// yields left 991 and right 5, a rectangle with left past right.
    	Rect rect = new Rect(1000, 1000, 0, 0);
    	for(Pair<RectPath, Integer> p : paths) {
    		Rect r = p.first.getRect();
    		if(rect.left > r.left) 	rect.left = r.left;
    		if(rect.top > r.top) 	rect.top = r.top;
    		if(rect.bottom < r.bottom) 	rect.bottom = r.bottom;
    		if(rect.right < r.right) 	rect.right = r.right;
    	}
		// Pads the union by 9 pixels on the left and 5 on the other sides, then clips to the view.
		rect.left -= 9;
		rect.top -= 5;
		rect.right += 5;
		rect.bottom += 5;
		
	   	if(rect.left < 0) 	rect.left = 0;
    	if(rect.top < 0) 	rect.top = 0;
    	if(rect.right > getWidth()) rect.right = getWidth();
    	if(rect.bottom > getHeight()) rect.bottom = getHeight();
    	
    	return rect;
    }
    
    /**
     * Returns the live stack, so pushes or pops by the caller change what is drawn.
     */
    public Stack<Pair<RectPath, Integer>> getPaths() {
    	return paths;
    }
    
    public void setPaths(Stack<Pair<RectPath, Integer>> paths) {
    	this.paths = paths;
    	invalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
    	canvas.drawColor(Color.TRANSPARENT);
    	for(Pair<RectPath, Integer> p : paths) {
			paint.setColor(p.second);
			canvas.drawPath(p.first, paint);
    	}

    	// The loop leaves the paint in the last stroke's colour; resetting it matters because
    	// ACTION_DOWN takes the new stroke's colour from the paint.
    	paint.setColor(lastColor);
    }
    
	@SuppressWarnings("deprecation")
	@Override
    public boolean onTouchEvent(MotionEvent event) {
    	float eventX = event.getX();
        float eventY = event.getY();
        int  historySize = event.getHistorySize();
        
        switch (event.getAction()) {
        	case MotionEvent.ACTION_DOWN:
        		// The first stroke on an empty stack stops the hint animation; setEditDoodleView
        		// must have been called before the first touch.
        		if(isEmpty()) editDoodleView.stopDrawHereAnimation();
            	lastPath = new RectPath();
            	paths.add(Pair.create(lastPath, paint.getColor()));
            	lastPath.moveTo(eventX, eventY);
        		lastTouchX = eventX;
        		lastTouchY = eventY;
        		
        		points[0][0] = eventX;
        		points[0][1] = eventY;
        		ctr = 0;
        		// Removes any image the view was showing once drawing starts.
        		setImageBitmap(null);
        		return true;
                
        	case MotionEvent.ACTION_UP:
    	    	// ctr is still 0 only when no move arrived, so a zero-length curve at the touch
    	    	// point makes a tap draw a dot.
    	    	if(ctr == 0) {
      	          lastPath.moveTo(points[0][0], points[0][1]);
    	          lastPath.cubicTo(points[0][0], points[0][1], 
    	        		  		 points[0][0], points[0][1], 
    	        		  		 points[0][0], points[0][1]);
    	    	}
    	    	ctr = 0;
    	    	for (int i = 0; i < historySize; i++) {
    	    		float historicalX = event.getHistoricalX(i);
    	            float historicalY = event.getHistoricalY(i);
    	            lastPath.lineTo(historicalX, historicalY);
                }
    	    	// Finishes with a one-pixel segment to the right of the release point.
    	    	lastPath.lineTo(eventX+1, eventY);
                break;
                
        	case MotionEvent.ACTION_MOVE:
        	    lastPath.newPoint((int) eventX, (int) eventY);
    	        ctr++;
    	        points[ctr][0] = eventX;
    	        points[ctr][1] = eventY;
    	        // After four new points, the curve runs from point 0 through controls 1 and 2 to
    	        // the midpoint of points 2 and 4. That midpoint becomes the next start and point 4
    	        // the next first control, so neighbouring curves share an end point and direction.
    	        // With points 2 and 4 at x 10 and 30, the curve ends at x 20.
    	        if (ctr == 4) {
    	          points[3][0] = (points[2][0] + points[4][0])/2.0f;
    	          points[3][1] = (points[2][1] + points[4][1])/2.0f;
    	          lastPath.moveTo(points[0][0], points[0][1]);
    	          lastPath.cubicTo(points[1][0], points[1][1], 
    	        		  		 points[2][0], points[2][1], 
    	        		  		 points[3][0], points[3][1]);
    	          points[0][0] = points[3][0];
    	          points[0][1] = points[3][1];
    	          points[1][0] = points[4][0];
    	          points[1][1] = points[4][1];
    	          ctr = 1;
    	        }
                for (int i = 0; i < historySize; i++) {
                    event.getHistoricalX(i);
                    event.getHistoricalY(i);
                }
                break;
        	default:
            // Other actions, such as cancel, are not consumed and leave the path as it is.
            return false;
        }
        
    	invalidate();
        lastTouchX = eventX;
        lastTouchY = eventY;
        return true;
    }
	public long getPictureId() {
		return pictureId;
	}
	
	public void setPictureId(long pictureId) {
		this.pictureId = pictureId;
	}
	
	/**
	 * Affects only strokes started later; Color.parseColor throws IllegalArgumentException on a
	 * string it cannot parse.
	 */
	public void setColor(String hex) {
		lastColor = Color.parseColor(hex);
		paint.setColor(lastColor);
	}
	
	public void setColor(int color) {
		lastColor = color;
		paint.setColor(lastColor);
	}
	
	public void setEditDoodleView(EditDoodleView editDoodleView) {
		this.editDoodleView = editDoodleView;
	}
}
