/*
 * Watches one text row of a CalnozaView. A change that leaves the text ending in a newline asks
 * the view for a new row one rowHeight lower and links that row back to this one. A change that
 * only strips a leading space restores the space and moves focus to the previous row.
 */
package com.calnoza.android.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.calnoza.android.view.CalnozaView;
import com.calnoza.android.view.drawing.CalnozaTextView;

public class SlipTextTextWatcher implements TextWatcher {
    public float myX;
    public float myY;
    public float rowHeight;
    public float textSize;
    public CalnozaTextView myEditText;
    public CalnozaView myView;
    private String beforeText;

    public SlipTextTextWatcher(float myX, float myY, float rowHeight, float textSize, CalnozaTextView myEditText, CalnozaView myView) {
        super();
        this.myX = myX;
        this.myY = myY;
        this.rowHeight = rowHeight;
        this.textSize = textSize;
        this.myEditText = myEditText;
        this.myView = myView;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Kept for onTextChanged, which TextWatcher calls after this method for the same edit.
        beforeText = s.toString();
    }

    @Override
    public void onTextChanged(CharSequence chars, int start, int before, int count) {
        String s = chars.toString();
        if (s.length() > 0){
            if (s.charAt(s.length()-1) == '\n') {
                CalnozaTextView tv = myView.createTextView(myX, myY + rowHeight, false, textSize);
                if(tv != null){
                    tv.PrevRowTextView = myEditText;
                }
            }
        }
        // Matches " ab" becoming "ab". setText re-enters the watcher, but beforeText is then "ab",
        // so this test fails and the re-entry stops.
        if (beforeText.equals(" " + s)) {
            myEditText.setText(beforeText);
            if (myEditText.PrevRowTextView != null) {
                myEditText.PrevRowTextView.setEnableEdit(true);
                myEditText.PrevRowTextView.requestFocus();
                myEditText.PrevRowTextView.setSelection(myEditText.PrevRowTextView.getText().length());
            } else if (myEditText.getText().length() > 0) {
                // With no previous row, the cursor goes just after the restored space.
                myEditText.setSelection(1);
            }
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
