/*
 * Writes a bitmap into the shared external image collection through a ContentResolver. A row with
 * title, description and JPEG type is inserted first, then the pixels are compressed straight into
 * the stream opened on the uri that insert returned. Any exception along the way is printed and
 * becomes a null result.
 */
package com.calnoza.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.OutputStream;

public class CapturePhotoUtils {

	/**
	 * Saves the bitmap as a JPEG among the phone's pictures, as MediaStore.Images.Media.insertImage
	 * does. Returns the new image's uri as a string, or null when it could not be stored.
	 */
	public static String insertImage(ContentResolver cr, Bitmap source, String title, String description) {
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, title);
		values.put(MediaStore.Images.Media.DESCRIPTION, description);
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		// Declared outside the try so the catch block can tell whether the row already exists and
		// must be deleted.
		Uri url = null;
		try {
			url = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			OutputStream out = cr.openOutputStream(url);
			try {
				// Quality is fixed at 50 of 100; callers have no say in it.
				source.compress(Bitmap.CompressFormat.JPEG, 50, out);
			} finally {
				// In a finally so the stream is closed even when compress throws, before the catch
				// deletes the row.
				out.close();
			}
			return url.toString();
		} catch (Exception e) {
			e.printStackTrace();
			// A half-written entry is removed.
			if (url != null) {
				cr.delete(url, null, null);
			}
			return null;
		}
	}

}
