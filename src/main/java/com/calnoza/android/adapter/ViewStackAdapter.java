/*
 * Holds a stack of BaseView screens as children of one RelativeLayout, which adds itself to the
 * given parent on construction. Pushing adds the view as a child and plays an entry animation.
 * Popping plays the matching exit animation, resumes the view beneath at once, and removes the top
 * only when the animation ends. The no-argument popView and popToFirst leave the root view at
 * index 0 in place.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import com.calnoza.android.animation.Animate;
import com.calnoza.android.animation.AnimationEndListener;
import com.calnoza.android.fragment.BaseView;

import java.util.ArrayList;

public class ViewStackAdapter extends RelativeLayout {
	private ArrayList<BaseView> stack;
	private ViewGroup parent;
	private boolean isHiding = false;
	
	public static final int NO_ANIMATION = 0;
	public static final int RIGHT = 1;
	public static final int BOTTOM = 2;

	public ViewStackAdapter(Context context, ViewGroup parent){
		super(context);

		stack = new ArrayList<BaseView>();
		parent.addView(this);
		this.parent = parent;
	}
	
	public ViewGroup getParentView(){
		return parent;
	}
	
	public void addView(final BaseView view){
		addView(view, RIGHT);
	}
	
	/**
	 * The view records its animation type so popView can later play the matching exit.
	 * animationFinished is called when the entry animation ends, or at once for NO_ANIMATION or
	 * any other value.
	 */
	public void addView(final BaseView view, int animation){
		stack.add(view);
		super.addView(view);
		
		view.setAnimationType(animation);
		
		if (animation == RIGHT) {
			Animation anim = Animate.composeXTranslate(1, 0, 300);
			anim.setAnimationListener(new AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {					
					view.animationFinished();		
				}
			});
			view.startAnimation(anim);
		} else if (animation == BOTTOM) {
			Animation anim = Animate.composeYTranslate(1, 0, 300);
			anim.setAnimationListener(new AnimationEndListener() {
				@Override
				public void onAnimationEnd(Animation animation) {					
					view.animationFinished();		
				}
			});
			view.startAnimation(anim);
		} else
			view.animationFinished();
	}
	
	/**
	 * Returns true whenever more than one view is stacked, even while an earlier pop is still
	 * animating and nothing new starts. It returns false only at the root.
	 */
	public boolean popView(){
		
		if (stack.size() > 1){
			// Guards against a second pop during the slide-out, which would otherwise animate and
			// remove the same top view twice.
			if (!isHiding){
				isHiding = true;
				// The listeners remove this view, not whatever is on top when the slide ends.
				final BaseView top = stack.get(stack.size() - 1);
				
				switch (stack.get(stack.size() - 1).getAnimationType()) {
				case BOTTOM:
					Animation bottomAnim = Animate.composeYTranslate(0, 1, 300);
					bottomAnim.setAnimationListener(new AnimationEndListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							top.hideView();
							removeView(top);
							stack.remove(top);
							
							isHiding = false;
						}
					});
					stack.get(stack.size() - 1).startAnimation(bottomAnim);
					stack.get(stack.size() - 2).resumeView();
					break;
				case NO_ANIMATION:
				case RIGHT:
					Animation rightAnim = Animate.composeXTranslate(0, 1, 300);
					rightAnim.setAnimationListener(new AnimationEndListener() {
						@Override
						public void onAnimationEnd(Animation animation) {
							top.hideView();
							removeView(top);
							stack.remove(top);
							
							isHiding = false;
						}
					});
					stack.get(stack.size() - 1).startAnimation(rightAnim);
					stack.get(stack.size() - 2).resumeView();
					break;
				// An unknown type removes the top view and resumes the one beneath at once, with
				// no animation.
				default:
					stack.get(stack.size() - 1).hideView();
					removeView(stack.get(stack.size() - 1));
					stack.remove(stack.size() - 1);
					stack.get(stack.size() - 1).resumeView();
					isHiding = false;
					break;
				}	
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Removes the view at that index with no animation, and calls neither hideView nor resumeView.
	 */
	public void popView(int num){
		removeView(stack.get(num));
		stack.remove(num);
	}
	
	/**
	 * Example with 4 views and animation: the loop removes indices 2 and 1, then popView slides
	 * view 3 away and resumes view 0. Without animation, indices 3, 2 and 1 are removed and
	 * nothing is resumed.
	 */
	public void popToFirst(boolean animation){
		int base = 0;
		if (animation) base = 1;
		for(int i = stack.size()-base-1;i>0;i--)
			popView(i);
		if (animation) popView();
	}
	
	public ArrayList<BaseView> getStack(){
		return stack;
	}
	
	public void resumeView(){
		if (getLast() != null)
			getLast().resumeView();
	}
	
	public void updateView(){
	}

	public void capturedBitmap(Bitmap capture){
		getLast().capturedBitmap(capture);
	}
	
	/**
	 * Throws IndexOutOfBoundsException on an empty stack, since it reads index size-1.
	 */
	public BaseView getLast(){
		return stack.get(stack.size()-1);
	}
}
