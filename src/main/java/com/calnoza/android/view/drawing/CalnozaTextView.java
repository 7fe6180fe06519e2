/*
 * Text views placed on the note by their left and top margins, with their font sized from a scale
 * factor that resize multiplies. split() breaks a finished row into one view per word and adds
 * each extra view to the parent right after the word before it. It then gives every word its own
 * copy of the same neighbour list. rotate and resize come from Movable and change only the
 * rotation and scaleFactor.
 */
package com.calnoza.android.view.drawing;

import android.content.Context;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.calnoza.android.view.CalnozaView;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of slip text, or one word of a row once split. A row starts with a space, which
 * SlipTextTextWatcher uses to notice a backspace at the start of the row. The position is the
 * RelativeLayout margins, and the text size is 22 times scaleFactor.
 */
public class CalnozaTextView extends EditText implements Movable {
	/**
	 * The size that a scaleFactor of 1 stands for; every text size here is TEXT_SIZE times
	 * scaleFactor.
	 */
	private static final float TEXT_SIZE = 22;

	public float scaleFactor = 1.0f;

	/**
	 * The row above, or null for a row not opened with a new line.
	 */
	public CalnozaTextView PrevRowTextView;

	/**
	 * The words of the split row this view belongs to, master first. Every word holds its own copy
	 * of the list in the same order; a view that is not split lists only itself.
	 */
	public List<CalnozaTextView> MyNeighbours = new ArrayList<CalnozaTextView>();

	public CalnozaTextView(Context context, CalnozaView parent, float x, float y, boolean firstText, float textSize) {
		super(context);
		// Keeps scaleFactor in step with the size asked for: a textSize of 33 gives 1.5.
		scaleFactor = textSize / TEXT_SIZE;
		// The one-argument setTextSize takes scaled pixels (sp).
		setTextSize(textSize);
		// Fixed, so the text looks the same whether or not it can be edited.
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.TRANSPARENT);
		setText(" ");
		// Puts the cursor after the leading space, so typing goes behind it.
		setSelection(1);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Only the left and top margins are set, so the position holds only inside a
		// RelativeLayout parent.
		params.setMargins((int) x, (int) y, 0, 0);
		setLayoutParams(params);

		MyNeighbours.add(this);
		setEnableEdit(true);
	}

	/**
	 * A view that cannot be edited takes no touches, so they reach the container, which drags or
	 * selects it.
	 */
	public void setEnableEdit(boolean enable) {
		setEnabled(enable);
		setFocusable(enable);
		setFocusableInTouchMode(enable);
		setClickable(enable);
		setLongClickable(enable);
		setCursorVisible(enable);
	}

	/**
	 * Splits a row of several words into one view per word, placed one after the other on the same
	 * line. This view keeps the first word and the leading space and becomes the master. A single
	 * word is left as it is, so splitting twice changes nothing.
	 */
	public void split(CalnozaView parent) {
		// trim first, so the leading space yields no empty first word: " hello world" gives
		// ["hello", "world"].
		String[] words = getText().toString().trim().split("\\s+");
		if (words.length < 2) {
			return;
		}
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
		// A fresh list, so any views listed before are dropped from it.
		MyNeighbours = new ArrayList<CalnozaTextView>();
		MyNeighbours.add(this);
		setText(" " + words[0]);

		float x = params.leftMargin;
		// Example: the master " hello" puts the second word at leftMargin plus the width of "
		// hello ". All words share this view's text size, so its paint measures them correctly.
		for (int i = 1; i < words.length; i++) {
			// Each word starts one space after the end of the one before.
			x += getPaint().measureText(MyNeighbours.get(i - 1).getText().toString() + " ");
			CalnozaTextView word = new CalnozaTextView(getContext(), parent, x, params.topMargin, false, TEXT_SIZE * scaleFactor);
			word.setText(words[i]);
			// Only the master stays editable.
			word.setEnableEdit(false);
			// Right after the word before, so the parent's children follow reading order.
			parent.addView(word, parent.indexOfChild(MyNeighbours.get(i - 1)) + 1);
			MyNeighbours.add(word);
		}
		for (CalnozaTextView word : MyNeighbours) {
			// A separate copy per word, so changing one word's list leaves the others alone.
			word.MyNeighbours = new ArrayList<CalnozaTextView>(MyNeighbours);
		}
	}

	@Override
	public void rotate(float angle) {
		setRotation(getRotation() + angle);
	}

	@Override
	public void resize(float scaleBy) {
		// Multiplicative: a scaleFactor of 1.5 resized by 2 gives 3.0 and a text size of 66.
		scaleFactor *= scaleBy;
		setTextSize(TEXT_SIZE * scaleFactor);
	}
}
