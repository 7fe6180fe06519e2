/*
 * Hosts a drawing surface whose children are bitmap doodles and editable text views, adding doodle
 * placement, text editing and drag guide lines to the movable container's drag and selection
 * handling. Doodles added through the three-argument addView are centred, optionally revealed
 * after 300 ms by a short translate, and then kept below the text. Tapping in the text-writing
 * state either moves edit focus to the tapped text view or creates a new one. Each edited view
 * keeps a SlipTextTextWatcher in its tag so that watcher can later be removed and replaced.
 * splitWords hands non-blank text views to their own split, joinRows merges neighbour groups back
 * into their first view, and getWords reads all texts back as one string.
 */
package com.calnoza.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.calnoza.android.animation.Animate;
import com.calnoza.android.animation.AnimationEndListener;
import com.calnoza.android.content.HeykuWord;
import com.calnoza.android.util.KeyboardUtils;
import com.calnoza.android.util.SlipTextTextWatcher;
import com.calnoza.android.view.drawing.ResizableBitmapView;
import com.calnoza.android.view.drawing.CalnozaTextView;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CalnozaView extends MovableViewContainer {
	/**
	 * State value compared with the inherited state field; while it is active, taps edit or create
	 * text and touches are always consumed.
	 */
	private final static int WRITE_TEXT_MODE = 6;
	/**
	 * Vertical offset of 12dp converted to pixels in init, so with a density of 2.0 it holds 24.
	 */
	private int padding;
	private Paint auxiliaryLinesPaint;
	/**
	 * Text view that currently edits, replaced by onClick, createTextView and editText; null until
	 * one of them runs or after clearSelectedTextView.
	 */
	private CalnozaTextView selectedTextView;
	
	public CalnozaView(Context context) {
		super(context);
	}
	
	public CalnozaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Only drops the reference: the view keeps whatever edit state it had.
	 */
	public void clearSelectedTextView() {
		this.selectedTextView = null;
	}
	
	@Override
	protected void init() {
		this.setDrawingCacheEnabled(true);
		super.init();
		
		ROTATE_ANIMATION = true;
		
		int dp = 12;
		DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		// applyDimension multiplies dp by the display density, so 12dp becomes 18px at density
		// 1.5.
		padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
		
		auxiliaryLinesPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		auxiliaryLinesPaint.setColor(Color.parseColor("#ff329ac0"));
		
		// Lets children draw past this view's bounds, for example a doodle during its translate
		// animation.
		setClipChildren(false);
	}
	
	
	/**
	 * Non-doodle children go straight to the two-argument addView without centring or animation.
	 */
	public void addView(View newChild, boolean addToCache, boolean withAnimation) {
		if (newChild instanceof ResizableBitmapView) {
			ResizableBitmapView newDoodle = (ResizableBitmapView) newChild;
			newDoodle.setParentView(this);
			
			// Measuring with UNSPECIFIED gives the doodle's natural size, which the centring
			// margins below rely on.
			newDoodle.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			int mWidth = newDoodle.getMeasuredWidth();
			int mHeight = newDoodle.getMeasuredHeight();
			
			RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			
			// Centres the doodle: in a 1080x1000 container a 400x200 doodle gets left 340 and top
			// 400; before layout the size is 0, so the margins go negative and the doodle's centre
			// sits on the top-left corner.
			int marginTop = (this.getHeight() - mHeight) / 2;
			int marginLeft = (this.getWidth() - mWidth) / 2;
			
			newDoodle.getPicture();
			
			lParams.setMargins(marginLeft, marginTop, 0, 0);
			newDoodle.setLayoutParams(lParams);
			
			if (withAnimation) {
				// Hide the doodle until it translates in
				newDoodle.setVisibility(View.GONE);
			}
			
			// Cache animation and drag state are reset before the add, so the new doodle starts in
			// drag mode.
			clearCacheAnimation();
			setState(DRAG_MODE, false);
			
			addView(newDoodle, addToCache);
			
			
			newDoodle.moving();
			
			
			if (withAnimation) {
				// A Handler built without a Looper binds to the calling thread's Looper, so this
				// method must run on a thread that has one, normally the UI thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						newDoodle.setVisibility(View.VISIBLE);
						Animation up = Animate.composeYTranslate(5, 0, 500);
						up.setAnimationListener(new AnimationEndListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								// replaceAnimation runs only once the reveal animation ends, so
								// both paths reach it after at least 300 ms.
								replaceAnimation(newDoodle);
							}
						});
						newDoodle.startAnimation(up);
					}
				}, 300);
			} else {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						replaceAnimation(newDoodle);
					}
				}, 300);
			}
			
			// Keeps text views above the newly added doodle in drawing order.
			bringTextToFront();
		} else {
			addView(newChild, addToCache);
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true in the writing state claims the whole gesture even when the parent
		// ignores it, so later events such as ACTION_UP still arrive here.
		return super.onTouchEvent(event) || this.state == WRITE_TEXT_MODE;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int width = this.getMeasuredWidth();
		int height = this.getMeasuredHeight();
		
		canvas.drawColor(Color.TRANSPARENT);
		
		// While a text view is being dragged, guide lines mark its left and right edges across the
		// full height and its bottom edge across the full width.
		if (mDragHelper.getCapturedView() instanceof CalnozaTextView) {
			float sdx = mDragHelper.getCapturedView().getLeft();
			float edx = mDragHelper.getCapturedView().getLeft() + mDragHelper.getCapturedView().getWidth();
			float dy = mDragHelper.getCapturedView().getTop() + mDragHelper.getCapturedView().getHeight();
			
			if (sdx != -1 &&
					edx != -1 &&
					dy != -1) {
				canvas.drawLine(sdx, 0, sdx, height, auxiliaryLinesPaint);
				canvas.drawLine(edx, 0, edx, height, auxiliaryLinesPaint);
				canvas.drawLine(0, dy, width, dy, auxiliaryLinesPaint);
			}
			
		}
	}
	
	@Override
	protected void onClick(float x, float y) {
		super.onClick(x, y);
		
		// newSelectedView is an inherited field; when it is null the tap was on empty space and a
		// new text view is created at the tap point.
		if (state == WRITE_TEXT_MODE) {
			if (newSelectedView != null) {
				selectedTextView.setEnableEdit(false);
				
				newSelectedView.setEnableEdit(true);
				newSelectedView.requestFocus();
				newSelectedView.setSelection(newSelectedView.getText().toString().length());
				newSelectedView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
				// The view's tag keeps its watcher, which is replaced, so a new line opens one row.
				newSelectedView.removeTextChangedListener((TextWatcher) newSelectedView.getTag());
				// The new watcher takes the view's current position, measured height and a row
				// size of 22 times its scale factor, so a scale factor of 2 gives 44.
				newSelectedView.setTag(new SlipTextTextWatcher(newSelectedView.getX(), newSelectedView.getY(), newSelectedView.getMeasuredHeight(), newSelectedView.scaleFactor * 22, newSelectedView, this));
				newSelectedView.addTextChangedListener((TextWatcher) newSelectedView.getTag());
				
				this.selectedTextView = newSelectedView;
			} else {
				createTextView(x, y, false, 22);
			}
		}
	}
	
	/**
	 * Creating a view turns off editing on the previously selected one, so only one text view
	 * edits at a time.
	 */
	public CalnozaTextView createTextView(float x, float y, boolean firstText, float textSize) {
		if(selectedTextView != null) {
			selectedTextView.setEnableEdit(false);
		}
		
		CalnozaTextView textView = new CalnozaTextView(getContext(), this, x, y, firstText, textSize);
		addView(textView);
		textView.requestFocus();
		
		textView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		if (selectedTextView != null) {
			// A new view copies the previous selection's scale factor so its text matches the
			// current zoom; with no previous selection it keeps its own default.
			textView.scaleFactor = selectedTextView.scaleFactor;
		}
		// The watcher is stored in the tag so onClick and editText can later remove exactly this
		// instance before adding another.
		textView.setTag(new SlipTextTextWatcher(x, y, textView.getMeasuredHeight(), 22 * textView.scaleFactor, textView, this));
		textView.addTextChangedListener((TextWatcher) textView.getTag());
		
		this.selectedTextView = textView;
		
		return textView;
	}
	
	
	public void splitWords() {
		int childCount = this.getChildCount();
		List<CalnozaTextView> splitList = new ArrayList<CalnozaTextView>();
		List<CalnozaTextView> removeList = new ArrayList<CalnozaTextView>();
		
		for(int i = 0; i < childCount; i++){
			View child = this.getChildAt(i);
			if(child instanceof CalnozaTextView){
				CalnozaTextView textView = (CalnozaTextView)child;
				String candidate = textView.getText().toString();
				boolean shouldRemove = true;
				// Only the space character counts as blank, and an empty string also ends up
				// removed because the loop never runs.
				for(int j = 0; j < candidate.length(); j++){
					if(candidate.charAt(j) != ' '){
						shouldRemove = false;
					}
				}
				if(shouldRemove){
					removeList.add((CalnozaTextView)child);
				}
				else{
					splitList.add((CalnozaTextView)child);
				}
			}
		}
		// Views are removed only after the scan, because removing during the index loop would
		// shift children past the cached childCount.
		for(CalnozaTextView textView : removeList) {
			selectedCache.remove(textView);
			this.removeView(textView);
		}
		for(CalnozaTextView textView : splitList){
			// Splitting runs after the removals, so blank views are never split.
			textView.split(this);
		}
		this.invalidate();
	}

	public void clearEmptyTextViews() {
		int childCount = this.getChildCount();
		List<CalnozaTextView> removeList = new ArrayList<CalnozaTextView>();
		
		for(int i = 0; i < childCount; i++){
			View child = this.getChildAt(i);
			if(child instanceof CalnozaTextView){
				CalnozaTextView textView = (CalnozaTextView)child;
				String candidate = textView.getText().toString();
				// trim drops every character up to and including a space, so views holding only
				// tabs or newlines are removed here but kept by splitWords.
				if(candidate.trim().equals("")){
					removeList.add(textView);
				}
			}
		}
		for(CalnozaTextView textView : removeList) {
			selectedCache.remove(textView);
			this.removeView(textView);
		}
		this.invalidate();
	}
	
	public String getWords(){
		String words = "";
		int childCount = this.getChildCount();
		
		for(int i = 0; i < childCount; i++){
			View child = this.getChildAt(i);
			if(child instanceof CalnozaTextView){
				CalnozaTextView textView = (CalnozaTextView)child;
				HeykuWord word = new HeykuWord();
				word.setText(textView.getText().toString());
				RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) textView.getLayoutParams();
				int posX = rlParams.leftMargin;
				int posY = rlParams.topMargin;
				// scale positions to a 301x265 coordinate space
				posX = posX*HeykuView.E_WIDTH/this.getWidth();
				posY = posY*HeykuView.E_HEIGHT/this.getHeight();
				// The padding is converted into the same scaled space before being added to the
				// vertical position.
				posY = posY + padding*HeykuView.E_HEIGHT/this.getHeight();
				word.setXLocation(posX);
				word.setYLocation(posY);
				// Texts are joined in child order with one space between them, with no leading
				// space.
				if(!words.equals("")){
					words = words + " ";
				}
				words = words + word.getText();
			}
		}
		
		return words;
	}

	public void editText() {
		// Rows are joined first so the whole text is edited in a single view rather than in split
		// pieces.
		joinRows();
		CalnozaTextView myTextView = this.getTextView();
		if(myTextView != null) {
			selectedTextView = myTextView;
			selectedTextView.setEnableEdit(true);
			myTextView.requestFocus();
			
			selectedTextView.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			// Removing the tag's old watcher before adding a new one stops watchers from stacking
			// on repeated edits.
			selectedTextView.removeTextChangedListener((TextWatcher) selectedTextView.getTag());
			selectedTextView.setTag(new SlipTextTextWatcher(selectedTextView.getX(), selectedTextView.getY(), selectedTextView.getMeasuredHeight(), selectedTextView.scaleFactor * 22, selectedTextView, this));
			selectedTextView.addTextChangedListener((TextWatcher) selectedTextView.getTag());
			
			KeyboardUtils.showKeyboard(myTextView);
			myTextView.setSelection(myTextView.getText().toString().length());
		}
		else {
			// With no text view present, a first text view is created at (40, 50) with size 22.
			myTextView = this.createTextView((float)40,(float)50, true, 22);
			KeyboardUtils.showKeyboard(myTextView);
			myTextView.requestFocus();
		}

		bringTextToFront();
		setState(WRITE_TEXT_MODE);
	}

	public void hideKeyboard() {
		CalnozaTextView myTextView = getSelectedTextView();
		if(myTextView != null) {
			KeyboardUtils.hideKeyboard(myTextView);
			myTextView.clearFocus();
			myTextView.setEnableEdit(false);
		}
	}

	public View getSelectedView() {
		// Returns the most recently cached selection, or null when the cache itself is null.
		return this.selectedCache != null ? this.selectedCache.getLastItem() : null;
	}

	public boolean isSelectedObject() {
		// Unlike getSelectedView, this has no null check on selectedCache.
		return this.selectedCache.size() > 0;
	}

	public CalnozaTextView getTextView() {
		// Returns the first text view in child order, or null when there is none.
		CalnozaTextView texView = null;
		int childCount = this.getChildCount();
		for(int i = 0; i < childCount; i++){
			View child = this.getChildAt(i);
			if(child instanceof CalnozaTextView){
				texView = (CalnozaTextView)child;
				break;
			}
		}
		return texView;
	}
	
	/**
	 * Join all rows that were split.
	 */
	public void joinRows() {
		int childCount = this.getChildCount();
		List<CalnozaTextView> masterList = new LinkedList<CalnozaTextView>();

		for(int i = 0; i < childCount; i++){
			View child = this.getChildAt(i);
			if(child instanceof CalnozaTextView){
				CalnozaTextView myTv = (CalnozaTextView)child;
				
				// A master is a view that is the first entry of its own neighbour list and has at
				// least one other neighbour.
				if (myTv.MyNeighbours != null
						&& myTv.MyNeighbours.size() > 1
						&& myTv == myTv.MyNeighbours.get(0)) {
					masterList.add(myTv);
				}
				
			}
		}

		// Masters are collected before any removal, so the child scan above never sees shifting
		// indices.
		for (CalnozaTextView master : masterList) {
			String fullText = "";
			boolean isFirst = true;
			
			// For neighbours "hello", "big" and "world", the master ends up with "hello big world"
			// and the other two views are removed.
			for(CalnozaTextView myTv: master.MyNeighbours) {
				if (!isFirst) {
					fullText = fullText.concat(" ");
				}
				fullText = fullText.concat(myTv.getText().toString());

				if (isFirst) {
					isFirst = false;
				} else {
					this.removeView(myTv);
				}
			}

			master.setText(fullText);
		}
	}

	public CalnozaTextView getSelectedTextView() {
		return this.selectedTextView;
	}

	public void clearTextFocus() {
		// Removes focus and turns off editing but keeps the view selected, unlike
		// clearSelectedTextView.
		if (getSelectedTextView() != null) {
			getSelectedTextView().clearFocus();
			getSelectedTextView().setEnableEdit(false);
		}
	}

}
