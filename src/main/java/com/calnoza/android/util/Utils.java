/*
 * A grey copy of a bitmap drawn through a colour filter, and a sleep that swallows interruption.
 */
package com.calnoza.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;

public class Utils {

	/**
	 * Returns a grey copy of the same size. Transparency is kept, so rounded images stay round.
	 */
	public static Bitmap toGrayscale(Bitmap original) {
		// A new bitmap, so the original is untouched; ARGB_8888 gives the copy an alpha channel.
		Bitmap grayscale = Bitmap.createBitmap(original.getWidth(), original.getHeight(),
				Bitmap.Config.ARGB_8888);
		ColorMatrix matrix = new ColorMatrix();
		// Saturation 0 maps red, green and blue to one weighted grey and leaves alpha as it is.
		matrix.setSaturation(0);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(matrix));
		new Canvas(grayscale).drawBitmap(original, 0, 0, paint);
		return grayscale;
	}

	/**
	 * Blocks the calling thread. An interruption only ends the wait early.
	 */
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Thread.sleep clears the interrupted status when it throws, and nothing here sets it
			// again.
			e.printStackTrace();
		}
	}

}
