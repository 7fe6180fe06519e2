/*
 * Custom ImageView that draws a list of positioned words over its image. Word positions come in a
 * fixed 301 by 265 space, and onDraw scales them to the view's current width and height. init()
 * prepares a single Paint and a 5dp padding in pixels, and setText swaps in the words to draw.
 */
package com.calnoza.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.ImageView;

import com.calnoza.android.content.HeykuWord;
import com.calnoza.android.util.DisplayUtil;
import com.calnoza.android.util.TypefaceManager;

import java.util.ArrayList;
import java.util.List;

public class HeykuView extends ImageView {
    /**
     * Width and height of the reference space for word coordinates.
     */
    public static final int E_WIDTH = 301;
    public static final int E_HEIGHT = 265;

    private List<HeykuWord> words = new ArrayList<HeykuWord>();
    private int padding;
    private Paint paint;

    public HeykuView(Context context) {
        super(context);
        init();
    }

    public HeykuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HeykuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init(){
        // Skipped in the layout editor, so paint and padding stay unset there.
        if (!isInEditMode()) {
            int aPadding = 5;
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Converts 5dp to pixels, for example 10 at a density of 2.
            this.padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, aPadding, displayMetrics);

            Typeface typeface = TypefaceManager.obtainTypeface(getContext(), TypefaceManager.AAARGH_NORMAL);
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xff414141);
            paint.setDither(true);
            paint.setTextSize(DisplayUtil.calculateTextSize());
            paint.setStyle(Paint.Style.FILL);
            paint.setTypeface(typeface);
        }
    }

    public void setText(List<HeykuWord> words){
        // Keeps the caller's list itself. A null list is allowed, and onDraw then draws no words.
        this.words = words;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        if (words != null){
            // Word locations are given in a E_WIDTH x E_HEIGHT space and scaled to the view size.
            for (HeykuWord heykuWord : words){
                int left = (int) (heykuWord.getXLocation() * getWidth() / E_WIDTH);
                // Example: y 100, height 530 and padding 10 give 100*530/265 = 200 plus 10*530/265
                // = 20, so 220. The result is the text baseline, and the padding is scaled like
                // the position.
                int top = (int) (heykuWord.getYLocation() * getHeight()/E_HEIGHT) + padding * getHeight() / E_HEIGHT;
                canvas.drawText(heykuWord.getText(), left, top, paint);
            }
        }
    }
}
