/*
 * Sets up one shared Universal Image Loader instance and builds display option sets for plain,
 * round, greyscale round and masked profile images. The round, greyscale and profile option sets
 * attach post-processors that call the static bitmap helpers below. Each helper draws into a new
 * ARGB_8888 bitmap. getInstance must run before any image is loaded so the library is initialised;
 * the option getters build a new object on every call.
 */
package com.calnoza.android.images;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.core.process.BitmapProcessor;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.util.Utils;

public class CalnozaImageLoader {

	private static final int BITMAP_SIZE = 200;
	/**
	 * Rebuilt from the drawable resource on every getProfilePicMask call, so the field only holds
	 * the most recent mask.
	 */
	private static Drawable profilePicMask;
	
	private static com.nostra13.universalimageloader.core.ImageLoader imageLoader;

	public static com.nostra13.universalimageloader.core.ImageLoader getInstance(Context context) {

		// Only the first call initialises the loader; later calls return the same instance and
		// ignore their context.
		if (imageLoader == null) {

			imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();

			// The memory cache holds at most 10 MB, with decoded images limited to 480x800, and
			// the disk cache holds 50 MB under hash-based file names. Downloads use a 5 s connect
			// timeout and a 30 s read timeout across up to 30 threads below normal priority.
			com.nostra13.universalimageloader.core.ImageLoaderConfiguration config =
				new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context)
					.memoryCacheExtraOptions(480, 800)
					.threadPoolSize(30)
					.threadPriority(Thread.NORM_PRIORITY - 2)
					.denyCacheImageMultipleSizesInMemory()
					.memoryCacheSize(10 * 1024 * 1024)
					.discCacheSize(50 * 1024 * 1024)
					.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
					.imageDownloader(new BaseImageDownloader(context, 5 * 1000, 30 * 1000))
					.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
					.build();

			imageLoader.init(config);
		}

		return imageLoader;
	}

	public static DisplayImageOptions getOptions() {

		// Shows the stub drawable while loading and when the URI is empty or fails; images are
		// decoded with power-of-two subsampling and cached in memory and on disk.
		return new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.stub)
			.showImageForEmptyUri(R.drawable.stub)
			.showImageOnFail(R.drawable.stub)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.delayBeforeLoading(10)
			.displayer(new SimpleBitmapDisplayer())
			.build();
	}

	public static DisplayImageOptions getRoundImageOptions() {

		// There is no stub while loading, so the reset view stays empty until the image arrives.
		// The post-processor runs after the memory cache, so the cache keeps the unrounded bitmap
		// and rounding is redone on every display.
		return new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.monkey_round)
			.showImageOnFail(R.drawable.monkey_round)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.delayBeforeLoading(10)
			.displayer(new SimpleBitmapDisplayer())
			.postProcessor(new BitmapProcessor() {
				@Override
				public Bitmap process(Bitmap bmp) {
					return getRoundedBitmap(bmp);
				}
			})
			.build();
	}

	public static DisplayImageOptions getRoundImageGreyScaleOptions() {

		return new DisplayImageOptions.Builder()
			.showImageForEmptyUri(R.drawable.monkey_round)
			.showImageOnFail(R.drawable.monkey_round)
			.resetViewBeforeLoading(true)
			.cacheInMemory(true)
			.cacheOnDisc(true)
			.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
			.bitmapConfig(Bitmap.Config.ARGB_8888)
			.delayBeforeLoading(10)
			.displayer(new SimpleBitmapDisplayer())
			.postProcessor(new BitmapProcessor() {
				@Override
				public Bitmap process(Bitmap bmp) {
					// Rounds first, then converts the rounded result to greyscale.
					return Utils.toGrayscale(getRoundedBitmap(bmp));
				}
			})
			.build();
	}

	public static DisplayImageOptions getProfileImageOptions() {

		return new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.me_profile_pic_mask)
				.showImageForEmptyUri(R.drawable.me_profile_pic_mask)
				.showImageOnFail(R.drawable.me_profile_pic_mask)
				.resetViewBeforeLoading(true)
				.cacheInMemory(true)
				.cacheOnDisc(true)
				.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
				.bitmapConfig(Bitmap.Config.ARGB_8888)
				.delayBeforeLoading(10)
				.displayer(new SimpleBitmapDisplayer())
				.postProcessor(new BitmapProcessor() {
					@Override
					public Bitmap process(Bitmap bmp) {
						return getProfileBitmap(bmp);
					}
				})
				.build();
	}

	/**
	 * Crops the largest centred circle from the bitmap and adds a white 3 px ring, with a 4 px
	 * margin so the ring is not clipped. For a 300x200 input the radius is 100, the output is
	 * 208x208, and the bitmap is drawn at (-46, 4), which centres it on the circle at (104, 104).
	 */
	public static Bitmap getRoundedBitmap(Bitmap bitmap) {
		int w = bitmap.getWidth(), h = bitmap.getHeight();
		int radius = Math.min(h / 2, w / 2);
		Bitmap output = Bitmap.createBitmap(radius * 2 + 8, radius * 2 + 8, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		p.setAntiAlias(true);
		Canvas c = new Canvas(output);
		c.drawARGB(0, 0, 0, 0);
		p.setStyle(Paint.Style.FILL);
		c.drawCircle(radius + 4, radius + 4, radius, p);
		// SRC_IN keeps the bitmap only where the filled circle was drawn.
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		c.drawBitmap(bitmap, -w / 2 + radius + 4, -h / 2 + radius + 4, p);
		// Clearing the transfer mode lets the ring draw over the image normally.
		p.setXfermode(null);
		p.setStyle(Paint.Style.STROKE);
		p.setColor(Color.WHITE);
		p.setStrokeWidth(3);
		c.drawCircle(radius + 4, radius + 4, radius, p);
		return output;
	}
	
	/**
	 * The bounds are set to size x size so the mask covers the whole square output.
	 */
	private static Drawable getProfilePicMask(int size) {

		Resources res = CalnozaApplication.getContext().getResources();
		profilePicMask = new BitmapDrawable(BitmapFactory.decodeResource(res, R.drawable.me_profile_pic_mask));
		profilePicMask.setBounds(0, 0, size, size);
		return profilePicMask;
	}
	
	/**
	 * Centre-crops to a square on the shorter side, then draws the profile mask over it. For
	 * 300x200 the size is 200 and the bitmap is drawn at (-50, 0). Returns null if creating or
	 * drawing throws.
	 */
	public static Bitmap getProfileBitmap(Bitmap bitmap) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int size = Math.min(w, h);
		
		Bitmap output = null;

		try {

			output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(output);
			c.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2, (size - bitmap.getHeight()) / 2, new Paint());
			getProfilePicMask(size).draw(c);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return output;
	}

	/**
	 * Same centre crop without a mask; a 300x200 input is drawn at (-50, 0) on a 200x200 bitmap.
	 */
	public static Bitmap getSquareBitmap(Bitmap bitmap) {

		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		int d = Math.min(h, w);
		Bitmap output = Bitmap.createBitmap(d, d, Bitmap.Config.ARGB_8888);
		Paint p = new Paint();
		Canvas c = new Canvas(output);

		c.drawBitmap(bitmap, -w / 2 + d / 2, -h / 2 + d / 2, p);
		return output;
	}

}
