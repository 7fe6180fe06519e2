/*
 * Feeds a grid of cutout images fetched page by page for the current user and a search text. Two
 * action tiles, camera and search, may come before the images, and all position math subtracts
 * additionalViews. Binding any of the last two cells calls nextPage, which starts a request only
 * when none is in flight. Each response is checked against the field and page it was sent for
 * before it changes urls, pageNum or isLoading. setSearchField starts over at page 0 and sends at
 * once, even while a request is in flight.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetCutoutImagesResponse;
import com.calnoza.android.api.response.objects.ImageUrlResponse;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.DisplayUtil;

import java.util.ArrayList;

public class CutoutAdapter extends BaseAdapter
{
	public interface CutoutAdapterEvent
	{

		public void selectImage(ImageUrlResponse cutout);

		public void takePhotoClick();

		public void searchClick();
	}

	private ArrayList<ImageUrlResponse> urls = new ArrayList<ImageUrlResponse>();
	/**
	 * Number of images asked for per request.
	 */
	private static final int PAGE_SIZE = 30;
	/**
	 * Index of the next page to request; it advances only after a response that passes the field
	 * and page check.
	 */
	private int pageNum = 0;
	private boolean isLoading = false;
	private CutoutAdapterEvent event;
	/**
	 * 2 when the camera and search tiles are shown, 0 when they are not.
	 */
	private int additionalViews = 2;
	private Context context;
	private String searchField = "";

	public CutoutAdapter(Context context, CutoutAdapterEvent event, String search)
	{
		this.context = context;
		this.event = event;
		searchField = search;
		// The first page is requested as soon as the adapter is built.
		nextPage();
	}

	/**
	 * Resets to page 0 and forces a request; urls keeps its old contents until the new first page
	 * arrives, so the old grid stays on screen meanwhile.
	 */
	public void setSearchField(String field, boolean seperate)
	{
		searchField = field;
		pageNum = 0;

		if (seperate)
			additionalViews = 2;
		else
			additionalViews = 0;

		forceNextPage(field);
	}

	private void forceNextPage(final String field)
	{
		isLoading = true;
		// The page number is captured so a response for an earlier page or search can be
		// recognised and ignored.
		final int page = pageNum;
		RequestManager.getCutouts(CalnozaApplication.getCurrentUser().getId(), field, pageNum, PAGE_SIZE, new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);

				// Compared against the field and page this request was sent with: a page asked twice
				// is taken once.
				if (searchField.equals(field) && page == pageNum) // just in case someone quickly spams search field
				{
					try
					{
						ArrayList<ImageUrlResponse> newUrls = new Gson().fromJson(response, GetCutoutImagesResponse.class).getUrls();
						// A first page replaces the list, even an empty one with the tiles hidden. An
						// empty later page is not notified: rebinding the last cells would ask again.
						if (newUrls.size() > 0 || pageNum == 0 && additionalViews == 0)
						{
							// Page 0 replaces the list object; later pages append to it.
							if (pageNum > 0)
								urls.addAll(newUrls);
							else
								urls = newUrls;
							notifyDataSetChanged();
						}
						else if (pageNum == 0 && additionalViews == 2 && field.length() > 0)
						{
							// no results: the next page request falls back to the unfiltered list
							searchField = "";
							// Set to -1 so that the pageNum++ below brings it back to 0; the next
							// request then fetches page 0 of the unfiltered list.
							pageNum = -1;
							notifyDataSetChanged();
						}

					}
					catch (NullPointerException e)
					{
						// A response that parses to null still reaches the lines below, so the
						// request counts as done and pageNum still advances.
						e.printStackTrace();
					}
					isLoading = false;
					pageNum++;
				}
			}

			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				// The next bind of the last cells asks for the same page again.
				if (searchField.equals(field))
					isLoading = false;
			}
		});
	}

	private void nextPage()
	{
		// Skips while a request is in flight; a forced request from setSearchField does not check
		// this flag.
		if (!isLoading)
			forceNextPage(searchField);
	}

	@Override
	public int getCount()
	{
		// Example with tiles shown: 30 loaded images give 32 cells.
		return (urls != null ? urls.size() + additionalViews : additionalViews);
	}

	@Override
	public ImageUrlResponse getItem(int position)
	{
		// Tile positions have no data, so a new empty ImageUrlResponse is returned for them.
		return (position >= additionalViews ? urls.get(position - additionalViews) : new ImageUrlResponse());
	}

	@Override
	public long getItemId(int position)
	{
		// Tiles get id 0 and images get their index in urls, so the first image also has id 0.
		return (position < additionalViews ? 0 : position - additionalViews);
	}

	@Override
	public int getItemViewType(int position)
	{
		return 1;
	}

	@Override
	public int getViewTypeCount()
	{
		return 1;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{

		final ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			// Cells are built in code: a square a third of the screen width wide (360 px on a 1080
			// px screen), with a centre-cropped image and a 40 dp spinner centred over it.
			RelativeLayout newView = new RelativeLayout(context);
			ProgressBar bar = new ProgressBar(context);
			RelativeLayout.LayoutParams lPar = new RelativeLayout.LayoutParams((int) (40 * DisplayUtil.dp()), (int) (40 * DisplayUtil.dp()));
			lPar.addRule(RelativeLayout.CENTER_IN_PARENT);
			bar.setLayoutParams(lPar);
			ImageView image = new ImageView(context);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) DisplayUtil.getScreenWidth() / 3, (int) DisplayUtil.getScreenWidth() / 3);
			image.setLayoutParams(params);
			image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			AbsListView.LayoutParams par = new AbsListView.LayoutParams((int) DisplayUtil.getScreenWidth() / 3, (int) DisplayUtil.getScreenWidth() / 3);
			newView.setLayoutParams(par);
			newView.addView(image);
			newView.addView(bar);
			convertView = newView;

			holder.image = image;
			holder.bar = bar;
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		if (position >= additionalViews)
		{
			// The spinner shows until the loader reports completion; only the completion callback
			// hides it.
			holder.bar.setVisibility(View.VISIBLE);
			CalnozaImageLoader.getInstance(context).displayImage(getItem(position).getSmallImageUrl(), holder.image, CalnozaImageLoader.getOptions(), new SimpleImageLoadingListener()
			{
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
				{
					super.onLoadingComplete(imageUri, view, loadedImage);
					holder.bar.setVisibility(View.GONE);
				}
			});

			holder.image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (event != null)
						event.selectImage(getItem(position));
				}
			});
		}
		else if (position == 0)
		{
			holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.camera_button));
			holder.image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (event != null)
						event.takePhotoClick();
				}
			});
			holder.bar.setVisibility(View.GONE);
		}
		else if (position == 1)
		{
			holder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.search_button));
			holder.image.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					if (event != null)
						event.searchClick();
				}
			});
			holder.bar.setVisibility(View.GONE);
		}

		// Prefetch trigger for the last two cells: with 32 cells, positions 30 and 31 call
		// nextPage.
		if (position > getCount() - 3)
			nextPage();

		return convertView;
	}

	private static class ViewHolder
	{
		ImageView	image;
		ProgressBar bar;
	}
}
