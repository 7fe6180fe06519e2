package com.calnoza.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.view.cutout.CutoutLayout;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reports to CalnozaApplication whether one of the app's screens is in front, and lets a screen
 * pick a picture from the camera or the gallery.
 */
public class BaseActivity extends Activity {

	@Override
	protected void onResume() {
		super.onResume();
		CalnozaApplication.activityResumed();
	}

	@Override
	protected void onPause() {
		super.onPause();
		CalnozaApplication.activityPaused();
	}

	/**
	 * The picture comes back to onActivityResult with CutoutLayout.REQUEST_IMAGE_CAPTURE or
	 * CutoutLayout.SELECT_PICTURE; getSelectedImage turns that result into a bitmap.
	 */
	public void selectImage() {
		String[] items = { getString(R.string.take_photo), getString(R.string.choose_from_gallery) };
		new AlertDialog.Builder(this).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
							CutoutLayout.REQUEST_IMAGE_CAPTURE);
				} else {
					startActivityForResult(new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI), CutoutLayout.SELECT_PICTURE);
				}
			}
		}).show();
	}

	/**
	 * The camera answers with a thumbnail in the "data" extra, the gallery with the picture's uri.
	 * Null for any other result.
	 */
	protected Bitmap getSelectedImage(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || data == null) {
			return null;
		}
		if (requestCode == CutoutLayout.REQUEST_IMAGE_CAPTURE) {
			return (Bitmap) data.getExtras().get("data");
		}
		if (requestCode == CutoutLayout.SELECT_PICTURE) {
			try {
				InputStream stream = getContentResolver().openInputStream(data.getData());
				Bitmap bitmap = BitmapFactory.decodeStream(stream);
				stream.close();
				return bitmap;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
