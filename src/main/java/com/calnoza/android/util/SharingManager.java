/*
 * Shares a slip image in two ways. The three sendVia methods call shareIntent, which stamps a
 * watermark into the lower-right corner of a copy of the bitmap, writes it as one JPEG on external
 * storage and opens a chooser limited to one app package. shareOnFacebook chains callbacks
 * instead: it uploads the slip through RequestManager, reads the new slip id from the JSON reply,
 * gets an access token from TabActivity, waits two seconds, then asks RequestManager to publish
 * that id.
 */
package com.calnoza.android.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.CalnozaResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class SharingManager {

    public static void sendViaWhatsUp(Bitmap bitmap, Context context) {
        // The sendVia methods differ only in the target package name and the caption text they
        // hand on.
        shareIntent(bitmap, context, "com.whatsapp", "");
    }

    public static void sendViaTwitter(Bitmap bitmap, Context context) {
        shareIntent(bitmap, context, "com.twitter.android", "@Calnoza");
    }

    public static void sendViaEmail(Bitmap bitmap, Context context) {
        shareIntent(bitmap, context, "com.google.android.gm", "");
    }


    /**
     * Draws the watermark on a mutable copy of the caller's bitmap (a loaded slip is immutable).
     * The result is then saved as a JPEG and offered only to the given provider package.
     */
    public static void shareIntent(Bitmap bitmap, Context context, String provider, String text) {
        // Drawing happens on this copy, so the caller's bitmap is left unchanged.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Bitmap watermark = BitmapFactory.decodeResource(CalnozaApplication.getContext().getResources(),
                R.drawable.watermark);
        Canvas canvas = new Canvas(bitmap);
        Rect src = new Rect(0, 0, watermark.getWidth(), watermark.getHeight());

        // Scales the watermark to a third of the bitmap width less a 10 px margin, with getWidth()
        // / 3 as integer division. A 900x1200 slip and a 200x100 watermark give (300 - 10) / 200 =
        // 1.45.
        float percent = (float) (bitmap.getWidth() / 3 - 10) / (watermark.getWidth());
        // Continuing that example, dst is left 600, top (int)(1200 - 145 - 10) = 1045, right 890,
        // bottom 1190. That is a 290x145 box that keeps the watermark's 2:1 shape, 10 px in from
        // the right and bottom edges.
        Rect dst = new Rect(bitmap.getWidth() * 2 / 3, (int) (bitmap.getHeight() - watermark.getHeight() * percent - 10), bitmap.getWidth() - 10, bitmap.getHeight() - 10);

        Paint paint = new Paint();
        canvas.drawBitmap(watermark, src, dst, paint);
        FileOutputStream out = null;
        boolean written = false;

        // The file name is fixed, so each share overwrites the previous image. A failed write is
        // logged and shares nothing.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/calnoza.jpg";
        try {
            out = new FileOutputStream(path);
            // written stays false if compress reports failure or anything throws, such as the file
            // failing to open.
            written = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (!written) {
            return;
        }

        File imageFile = new File(path);
        Uri imageUri = Uri.fromFile(imageFile);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("image/jpeg");
        // setPackage limits the chooser to activities of that one package that accept ACTION_SEND
        // of image/jpeg.
        sendIntent.setPackage(provider);
        sendIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);

        context.startActivity(Intent.createChooser(sendIntent, "Share with"));
    }

    public static void shareOnFacebook(final Bitmap image, final String sign, final Activity activity) {
        RequestManager.slipToThem(image, sign, true, false, new AsyncHttpResponseHandler() {
            @Override public void onSuccess(String response) {
                super.onSuccess(response);
                Log.i("calnoza", "Response: " + response);

                // If we have been sent a Calnoza, publish to Facebook.

                if (!response.startsWith("<string")) {

                    final CalnozaResponse calnozaResponse = new Gson().fromJson(response, CalnozaResponse.class);
                    final int id = calnozaResponse.getCalnoza().getId();

                    Log.i("calnoza", "Slip ID: " + id);

                    // Connect to Facebook

                    TabActivity.getFacebookToken(activity, new TabActivity.FacebookHandler() {
                        @Override public void result(final String accessToken) {

                            // Wait 2 seconds before sharing.

                            new Handler().postDelayed(new Runnable() {
                                @Override public void run() {

                                    // Send to Facebook

                                    RequestManager.shareOnFacebook(id, accessToken,
                                            new AsyncHttpResponseHandler() {
                                                @Override public void onSuccess(String response) {
                                                    super.onSuccess(response);

                                                    Toast.makeText(activity, "Your calnoza was published on Facebook", Toast.LENGTH_SHORT).show();
                                                    Log.i("calnoza", "FB sharing Response: " + response);
                                                }
                                            });
                                }
                            }, 2000);
                        }
                    });
                }
            }
        });
    }
}
