/*
 * Keeps two view stacks in fixed slots, YOU_STACK and DRAW_STACK, and sends navigation and
 * incoming events to whichever one is current. Stacks are put into their slots with addStack, and
 * bringToFront shows one, hides the other and resumes its top view. Pop, bitmap, update and
 * notification calls go to the current stack. Message and refresh calls reach specific fragments
 * by casting the top or root view of a stack.
 */
package com.calnoza.android.adapter;

import android.graphics.Bitmap;
import android.view.View;

import com.calnoza.android.content.Group;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.fragment.DrawMainView;
import com.calnoza.android.fragment.YouConversationFragment;
import com.calnoza.android.fragment.YouFragment;

import java.util.ArrayList;

public class TabAdapter {
	private ArrayList<ViewStackAdapter> stacks;
	private int currentStack = 0;
	
	public static final int YOU_STACK = 0;
	public static final int DRAW_STACK = 1;

	public TabAdapter(){
		// Both slots start as null so that addStack can use set() by index; calls on a slot that
		// addStack has not yet filled hit null.
		stacks = new ArrayList<ViewStackAdapter>(2);		
		stacks.add(null);
		stacks.add(null);
		// The drawing stack counts as current until bringToFront or setCurrentStack says
		// otherwise.
		currentStack = DRAW_STACK;
	}
	
	/**
	 * Nothing happens for an empty slot. The order is: show, raise, record as current, hide the
	 * other stack, redraw the parent, then resume the top view.
	 */
	public void bringToFront(int stack) {
		if (stacks.get(stack) != null) {
			stacks.get(stack).setVisibility(View.VISIBLE);
			stacks.get(stack).bringToFront();
			currentStack = stack;
			hideExcept(stack);
			stacks.get(stack).getParentView().invalidate();	
			stacks.get(stack).resumeView();
		}
	}
	
	public void setCurrentStack(int stack){
		currentStack = stack;
	}
	
	/**
	 * Compares by reference, so only the stack object held in the given slot stays visible.
	 */
	public void hideExcept(int stack){
		for (ViewStackAdapter other : stacks)
			if (other != null && other != stacks.get(stack))
				other.setVisibility(View.GONE);
	}
	
	/**
	 * Returns false when the current stack is down to its root view, so the caller can handle back
	 * itself.
	 */
	public boolean popCurrentStack(){
		return stacks.get(currentStack).popView();		
	}
	
	public void popToFirstInCurrentStack(){
		popToFirstInCurrentStack(false);
	}
	
	public void popToFirstInCurrentStack(boolean animation){
		stacks.get(currentStack).popToFirst(animation);		
	}
	
	public void updateView(){
		stacks.get(currentStack).updateView();		
	}
	
	public ViewStackAdapter getYou(){
		return stacks.get(YOU_STACK);
	}
	
	public ViewStackAdapter getDrawing(){
		return stacks.get(DRAW_STACK);
	}
	
	public ViewStackAdapter getCurrentStack(){
		return stacks.get(currentStack);
	}
	
	public int getCurrentStackSize(){
		return stacks.get(currentStack).getStack().size();
	}
	
	public void capturedBitmap(Bitmap bitmap){
		stacks.get(currentStack).capturedBitmap(bitmap);
	}
	
	public void addStack(int pos, ViewStackAdapter view){
		stacks.set(pos, view);
	}
	
	/**
	 * The note is passed on only when the current stack's top view is a conversation; otherwise it
	 * is dropped.
	 */
	public void calnozaMessage(Calnoza data) {
		if (getCurrentStack().getLast() instanceof YouConversationFragment)
			((YouConversationFragment) getCurrentStack().getLast()).newSlip(data);
	}
	
	public void calnozaGroupMessage(Calnoza data, Group group) {
		if (getCurrentStack().getLast() instanceof YouConversationFragment)
			((YouConversationFragment) getCurrentStack().getLast()).newGroupSlip(data, group);
	}
	
	/**
	 * Assumes the root of the You stack is a YouFragment, because the cast fails for any other
	 * view type.
	 */
	public void updateConversations(){
		((YouFragment) getYou().getStack().get(0)).refresh();
	}
	
	/**
	 * Returns null until the drawing stack has been added.
	 */
	public DrawMainView getDrawMainView() {
		if (getDrawing() != null && getDrawing().getStack() != null)
			return (DrawMainView) getDrawing().getStack().get(0);
		else 
			return null;
	}
	
	public void updateConversation(int id) {
		((YouFragment) getYou().getStack().get(0)).refresh(id);
	}
	
	public void notificationClick() {
		getCurrentStack().getLast().notificationClick();
	}
}
