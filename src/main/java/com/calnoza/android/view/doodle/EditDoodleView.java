/*
 * Hosts a bottom-anchored doodle editor: a draw view under a looping animated hint, a six-color
 * picker, and undo and save buttons. Touches on the hint are shifted and forwarded to the draw
 * view, and the first press hides the hint. A Handler loop reloads the hint every ANIMATION_DELAY
 * ms until stopAnimationFlag is set by drawing, stopping or hiding; reset and an undo that empties
 * the drawing restart it. Saving crops the drawn area, stores it in DrawMainView.PICTURES under an
 * existing or new id, has DrawMainView draw it, and reports the result to the OnEditDoodleDone
 * listener.
 */
package com.calnoza.android.view.doodle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnoza.android.R;
import com.calnoza.android.animation.Animate;
import com.calnoza.android.content.Picture;
import com.calnoza.android.fragment.DrawMainView;
import com.calnoza.android.util.DisplayUtil;

import java.io.ByteArrayOutputStream;

public class EditDoodleView extends RelativeLayout {

	public static final int YELLOW = 0xFFFAEC50;
	public static final int ORANGE = 0xFFFAA850;
	public static final int RED = 0xFFF16D97;
	public static final int GREEN = 0xFF97D59A;
	public static final int BLUE = 0xFF6ACFF6;
	public static final int BLACK = 0xFF252525;

	private final static int ANIMATION_DELAY = 4000;
	private final static int POPUP_ANIMATION_DELAY = 0;

	/**
	 * Current stroke color, kept in step with the draw view by the inner radio group.
	 */
	private int color;
	
	private LayoutInflater mInflater;

	// Animation
	private Handler repeatAnimation;
	private Runnable runnable;
	/**
	 * Ends the hint loop when true: the next tick still reloads once but posts no further tick.
	 * Set by stopDrawHereAnimation and hideAnimation, cleared by reset and by an undo that leaves
	 * the drawing empty.
	 */
	private boolean stopAnimationFlag = false;

	private OnEditDoodleDone editDoodleDone;

	private WebView webView;

	private TextView textView;

	private Context context;

	private DrawMainView drawMainView;

	private DrawDoodleView mDrawDoodleView;

	private ViewGroup layout;

	private int doodlesHeight;

	/**
	 * The context and listener are assigned before init because init reads context and its click
	 * handlers call the listener.
	 */
	public EditDoodleView(DrawMainView drawMainView, OnEditDoodleDone listener) {
		super(drawMainView.getContext());

		this.drawMainView = drawMainView;
		this.context = drawMainView.getContext();
		this.editDoodleDone = listener;

		init();
	}

	/**
	 * Host callbacks: endEditDoodle when the editor closes, editDoodleDone with the cropped bitmap
	 * or null.
	 */
	public interface OnEditDoodleDone {
		void editDoodleDone(Bitmap bitmap);

		void endEditDoodle();
	}

	protected void init() {

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent, so the panel's layout params are set explicitly below.
		layout = (ViewGroup) mInflater.inflate(R.layout.doodle_view, null);
		this.addView(layout);

		ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(layoutParams);

		// Panel height is the screen width plus 50 * DisplayUtil.dp(), and the rule below pins the
		// panel to the bottom of this view.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
				(int) (DisplayUtil.getScreenWidth() + 50.0f * DisplayUtil.dp()));
		rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layout.setLayoutParams(rlp);

		mDrawDoodleView = (DrawDoodleView) findViewById(R.id.draw_view);
		mDrawDoodleView.setEditDoodleView(this);
		
		textView = (TextView)findViewById(R.id.text_view);
		webView = (WebView) findViewById(R.id.web_view);
		webView.setBackgroundColor(Color.TRANSPARENT);

		// Animation start with delay
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl("file:///android_asset/doodle-gif.gif");
			}
		}, POPUP_ANIMATION_DELAY);

		// ANIMATION_DELAY is time for running one animation
		repeatAnimation = new Handler();
		runnable = new Runnable() {
			@Override
			public void run() {
				// Reposts itself before reloading, so while the flag stays false the hint replays
				// every ANIMATION_DELAY ms.
				if (!stopAnimationFlag)
					repeatAnimation.postDelayed(this, ANIMATION_DELAY);
				webView.reload();
			}
		};
		repeatAnimation.postDelayed(runnable, ANIMATION_DELAY);

		webView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionevent) {
				int action = motionevent.getAction();
				if(action == MotionEvent.ACTION_DOWN)
					stopDrawHereAnimation();
				
				// Shifts the event by the web view's position within its parent before handing it
				// to the draw view, so drawing works through the hint.
				motionevent.setLocation(motionevent.getX() + webView.getX(), motionevent.getY() + webView.getY());
				
				mDrawDoodleView.onTouchEvent(motionevent);
				return false;
			}
		});

		// The inner RadioGroup class below, not the Android widget; it makes the six buttons
		// exclusive in code.
		RadioGroup colorGroup = new RadioGroup();
		RadioButton yellowRB = (RadioButton) findViewById(R.id.yellow);
		RadioButton orangeRB = (RadioButton) findViewById(R.id.orange);
		RadioButton redRB = (RadioButton) findViewById(R.id.red);
		RadioButton greenRB = (RadioButton) findViewById(R.id.green);
		RadioButton blueRB = (RadioButton) findViewById(R.id.blue);
		RadioButton blackRB = (RadioButton) findViewById(R.id.black);
		// The default is pushed to the draw view directly, since checking black before grouping
		// fires no group listener.
		color = BLACK;
		blackRB.setChecked(true);
		mDrawDoodleView.setColor(color);
		colorGroup.addRadioButton(yellowRB);
		colorGroup.addRadioButton(orangeRB);
		colorGroup.addRadioButton(redRB);
		colorGroup.addRadioButton(greenRB);
		colorGroup.addRadioButton(blueRB);
		colorGroup.addRadioButton(blackRB);

		findViewById(R.id.undo).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Undo on an already empty drawing closes the editor and reports a null bitmap;
				// the undo call still runs afterwards.
				if(mDrawDoodleView.isEmpty()) {
					editDoodleDone.endEditDoodle();
					editDoodleDone.editDoodleDone(null);
				}
				mDrawDoodleView.undo();
				
				// When undo leaves the drawing empty, the hint returns and its reload loop is
				// restarted.
				if(mDrawDoodleView.isEmpty())
				{
					stopAnimationFlag = false;
					webView.setVisibility(VISIBLE);
					textView.setVisibility(VISIBLE);
					webView.reload();
					repeatAnimation.postDelayed(runnable, ANIMATION_DELAY);
				}	
			}
		});

		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener hears that editing ends before the bitmap is built and reported.
				editDoodleDone.endEditDoodle();
				Bitmap bitmap = getDoodleBitmap(mDrawDoodleView);
				if (bitmap != null) {
					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

					// An id of 0 marks a doodle not yet stored: a new Picture gets the current
					// time in ms as its id; otherwise the stored Picture is updated in place.
					long pictureId = mDrawDoodleView.getPictureId();

					Picture picture;
					if (pictureId == 0) {
						pictureId = System.currentTimeMillis();
						picture = new Picture();
						picture.setId(pictureId);

						DrawMainView.PICTURES.put(pictureId, picture);
					} else {
						picture = DrawMainView.PICTURES.get(pictureId);
					}
					picture.setBitmap(bitmap);
					picture.setPath(mDrawDoodleView.getPaths());

					// The cast makes the scale one third; plain integer 1 / 3 would be 0.
					drawMainView.drawDoodle(pictureId, true, true, (float) 1 / 3);
				}
				// Reported even when null, which happens when the crop rectangle has no positive
				// width and height.
				editDoodleDone.editDoodleDone(bitmap);
			}
		});
	}

	/**
	 * Y translation from 1 to 0 over 400, the reverse of hideAnimation's 0 to 1 over 300.
	 */
	public void showAnimation() {
		layout.startAnimation(Animate.composeYTranslate(1f, 0f, 400));
	}

	/**
	 * Also ends the hint loop; the caller's listener is attached so it can act when the hide
	 * animation ends.
	 */
	public void hideAnimation(Animation.AnimationListener listener) {
		stopAnimationFlag = true;
		Animation animation = Animate.composeYTranslate(0f, 1f, 300);
		animation.setAnimationListener(listener);
		layout.startAnimation(animation);
	}

	/**
	 * Clears the drawing and restores the hint and its loop, as an undo that empties the drawing
	 * does.
	 */
	public void reset() {
		mDrawDoodleView.clear();
		stopAnimationFlag = false;
		webView.setVisibility(VISIBLE);
		textView.setVisibility(VISIBLE);
		webView.reload();
		repeatAnimation.postDelayed(runnable, ANIMATION_DELAY);
	}

	/**
	 * Guarded by the flag, so only the first press while the hint shows hides it; setting the flag
	 * also ends the reload loop.
	 */
	public void stopDrawHereAnimation() {
		if(!stopAnimationFlag) {
			stopAnimationFlag = true;
			webView.setVisibility(GONE);	
			textView.setVisibility(GONE);
		}
	}

	// Set listener for editDoodle result
	public void setListener(OnEditDoodleDone listener) {
		this.editDoodleDone = listener;
	}

	/**
	 * Consumes every touch that reaches this layout, so none pass to views behind the editor.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}

	/**
	 * Renders the view at its current size into an ARGB_4444 bitmap; a view not yet laid out has
	 * width or height 0, for which createBitmap throws.
	 */
	public static Bitmap getBitmapFromView(View view) {
		// Define a bitmap with the same size as the view
		Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),
				view.getHeight(), Bitmap.Config.ARGB_4444);
		// Bind a canvas to it
		Canvas canvas = new Canvas(returnedBitmap);
		// Get the view's background
		Drawable bgDrawable = view.getBackground();
		if (bgDrawable != null)
			// has background drawable, then draw it on the canvas
			bgDrawable.draw(canvas);
		// draw the view on the canvas
		view.draw(canvas);
		// return the bitmap
		return returnedBitmap;
	}

	/**
	 * Crops the draw view's drawing cache to the rectangle from getRect().
	 */
	public static Bitmap getDoodleBitmap(DrawDoodleView drawView) {

		Rect rect = drawView.getRect();

		if (rect.width() > 0 && rect.height() > 0)
			return Bitmap.createBitmap(drawView.getDrawingCache(), rect.left,
					rect.top, rect.width(), rect.height());

		return null;
	}

	// Class for usage with Radio Buttons
	class RadioGroup implements CompoundButton.OnCheckedChangeListener {
		/**
		 * Last checked button; it is unchecked when another becomes checked.
		 */
		private CompoundButton checkedButton = null;

		public void addRadioButton(RadioButton rb) {
			rb.setOnCheckedChangeListener(this);

			// The button checked before grouping (black) is the one unchecked by the next choice.
			if (checkedButton == null || rb.isChecked())
				checkedButton = rb;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// Unchecking the previous button fires this again with isChecked false, which is
			// ignored. Example: tapping red while black is checked unchecks black, records red and
			// sets color to RED; an id not listed leaves color unchanged.
			if (isChecked) {
				checkedButton.setChecked(false);
				checkedButton = buttonView;

				switch (buttonView.getId()) {
				case R.id.yellow:
					color = YELLOW;
					break;
				case R.id.orange:
					color = ORANGE;
					break;
				case R.id.red:
					color = RED;
					break;
				case R.id.green:
					color = GREEN;
					break;
				case R.id.blue:
					color = BLUE;
					break;
				case R.id.black:
					color = BLACK;
					break;
				}
				mDrawDoodleView.setColor(color);
			}
		}

		public CompoundButton getCheckedRadioButton() {
			return checkedButton;
		}
	}
}
