/*
 * Builds a profile screen as one list: row 0 is a header for mUser with pen name, follower and
 * following counts, photo and either a settings control or follow controls, and each later row
 * shows one note with its image, type and date. Notes come from the list given to a constructor,
 * and more are fetched page by page through getUserSlips once the last rows are bound; isLoading
 * and index coordinate those requests across getView calls. The header's controls push
 * edit-profile and follower or following list fragments onto the activity's current view stack.
 * updateUser swaps the profiled user and rebinds, while one constructor defaults to the signed-in
 * user.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetSlipsResponse;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.content.User;
import com.calnoza.android.fragment.EditProfileFragment;
import com.calnoza.android.fragment.ListFragment;
import com.calnoza.android.images.CalnozaImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MeAdapter extends BaseAdapter {

	private static final int PROFILE_INFO_VIEW = 0;
	private static final int CALNOZA_VIEW = 1;

	private ImageLoader imageLoader;
	private LayoutInflater inflater;
	private TabActivity mActivity;
	/**
	 * Notes in display order; row n shows mNotes.get(n - 1), and fetched pages are appended to
	 * this same list.
	 */
	private List<Calnoza> mNotes;
	/**
	 * True while a notes request runs; stays true after an empty page, which ends paging.
	 */
	private boolean isLoading;
	private User mUser;

	/**
	 * Zero-based page number for getUserSlips, advanced only after a page that held notes.
	 */
	private int index = 0;

	private static class NoteViewHolder {
		ImageView imageView;
		TextView type;
		TextView date;
	}

	public MeAdapter(User user, ArrayList<Calnoza> notes, TabActivity activity) {
		mNotes = notes;
		mActivity = activity;
		inflater = (LayoutInflater) mActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
		mUser = user;
	}

	public MeAdapter(List<Calnoza> notes, TabActivity activity) {
		mNotes = notes;
		mActivity = activity;
		inflater = (LayoutInflater) mActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
		mUser = CalnozaApplication.getCurrentUser();
	}

	/**
	 * Replacing the user rebinds every row; paging state and notes are left as they are.
	 */
	public void updateUser(User user) {
		mUser = user;
		notifyDataSetChanged();
	}

	// the profile header row comes before the notes
	@Override
	public int getCount() {
		return mNotes.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return position > 0 ? mNotes.get(position - 1) : null;
	}

	@Override
	public long getItemId(int position) {
		// Ids mirror the view types: 0 for the header and 1 for every note.
		return position == 0 ? PROFILE_INFO_VIEW : CALNOZA_VIEW;
	}

	@Override
	public int getItemViewType(int position) {
		return position == 0 ? PROFILE_INFO_VIEW : CALNOZA_VIEW;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A recycled header row carries no tag, so viewHolder is then null; only the note branch
		// reads it.
		NoteViewHolder viewHolder = new NoteViewHolder();

		if (convertView == null) {

			if (position == 0) {
				convertView = inflater.inflate(R.layout.profile_info_layout, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.calnoza_layout, parent, false);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.calnoza);
				viewHolder.type = (TextView) convertView.findViewById(R.id.calnoza_type);
				viewHolder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(viewHolder);
			}

		} else {
			viewHolder = (NoteViewHolder) convertView.getTag();
		}

		if (position > 0) {
			String url = mNotes.get(position - 1).getImageUrl();
			// An empty URL skips loading, leaving the image view with whatever it showed before.
			if (!url.equals("")) {
				imageLoader.displayImage(url, viewHolder.imageView, CalnozaImageLoader.getOptions(), new SimpleImageLoadingListener() {

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						super.onLoadingComplete(imageUri, view, loadedImage);

						// Each completed load fades the view in from transparent to opaque over
						// 500 ms, slowing towards the end.
						AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
						fadeImage.setDuration(500);
						fadeImage.setInterpolator(new DecelerateInterpolator());
						view.startAnimation(fadeImage);

					}
				});
			}
			viewHolder.type.setText(mNotes.get(position - 1).getTypeString());
			viewHolder.date.setText(mNotes.get(position - 1).getDateString(true));
		} else {

			// Header views are looked up by id on each binding, since the header row keeps no
			// holder.
			final View settings = convertView.findViewById(R.id.profile_settings);

			settings.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Edit profile slides in from the bottom and is given the adapter's main
					// drawing view.
					mActivity.getAdapter().getCurrentStack().addView(
							new EditProfileFragment(mActivity, mActivity.getAdapter().getDrawMainView()), ViewStackAdapter.BOTTOM);
				}

			});

			TextView profileName = (TextView) convertView.findViewById(R.id.profile_name);
			profileName.setText(mUser.getPenName());

			TextView followersCount = (TextView) convertView.findViewById(R.id.followers_count);
			// For example a count of 12 shows as "12 followers".
			followersCount.setText(mUser.getFollowers() + " followers");
			followersCount.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.getActivity().getAdapter().getCurrentStack().addView(
							new ListFragment(mActivity, mUser.getId(), ListFragment.FOLLOWERS_LIST));
				}
			});

			TextView followingCount = (TextView) convertView.findViewById(R.id.following_count);
			followingCount.setText(mUser.getFollowing() + " following");
			followingCount.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mActivity.getActivity().getAdapter().getCurrentStack().addView(
							new ListFragment(mActivity, mUser.getId(), ListFragment.FOLLOWING_LIST));
				}
			});

			final View finalConvertView = convertView;

			final ImageView profilePhoto = (ImageView) convertView.findViewById(R.id.profile_photo);

			// The photo is displayed with profile options and also loaded a second time; when that
			// load finishes, its bitmap becomes the background of the same view, looked up again
			// through the row.
			imageLoader.displayImage(mUser.getSmallImageUrl(), profilePhoto,
					CalnozaImageLoader.getProfileImageOptions());
			imageLoader.loadImage(mUser.getSmallImageUrl(), new SimpleImageLoadingListener() {

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);

					// An IllegalStateException from setting the background is printed and
					// otherwise ignored.
					try {
						finalConvertView.findViewById(R.id.profile_photo).setBackgroundDrawable(
								new BitmapDrawable(mActivity.getResources(), loadedImage));
					} catch (IllegalStateException e) {
						e.printStackTrace();
					}

				}

			});

			// Tapping the photo starts image selection, also on another user's profile.
			profilePhoto.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					mActivity.selectImage();
				}

			});

			// another user's profile: hide settings and show follow / unfollow controls
			if (mUser.getId() != CalnozaApplication.getCurrentUser().getId()) {

				final View followingView = convertView.findViewById(R.id.following_button);
				final View followersView = convertView.findViewById(R.id.follow_button);

				settings.setVisibility(View.GONE);

				// Tapping the following control switches to the follow control and sends true; the
				// follow control does the reverse and sends false, so followUser gets the state
				// before the tap, as in FollowingAdapter.
				followingView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						followingView.setVisibility(View.GONE);
						followersView.setVisibility(View.VISIBLE);
						RequestManager.followUser(mUser.getId(), true,
								new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(String content) {
										super.onSuccess(content);
									}
								});
					}
				});

				followersView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						followingView.setVisibility(View.VISIBLE);
						followersView.setVisibility(View.GONE);
						RequestManager.followUser(mUser.getId(), false,
								new AsyncHttpResponseHandler() {
									@Override
									public void onSuccess(String content) {
										super.onSuccess(content);
									}
								});
					}
				});

				// Visibility is taken from mUser on each binding; taps do not update mUser, so a
				// rebind shows its stored state again.
				if (mUser.getAmIFollowing()) {
					followingView.setVisibility(View.VISIBLE);
					followersView.setVisibility(View.GONE);
				} else {
					followersView.setVisibility(View.VISIBLE);
					followingView.setVisibility(View.GONE);
				}
			}
		}

		// load the next page of notes when nearing the end of the list
		if (position > mNotes.size() - 2 && !isLoading) {

			// With 10 notes the list has 11 rows and the test is position > 8, so binding either
			// of the last two rows asks for more; with no notes, binding the header itself sends
			// the first request.
			isLoading = true;

			RequestManager.getUserSlips(mUser.getId(), index, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);

					GetSlipsResponse response = new Gson().fromJson(content, GetSlipsResponse.class);
					List<Calnoza> notes = response.getNotes();
					mNotes.addAll(notes);
					notifyDataSetChanged();

					// An empty page leaves isLoading true, so no further pages are requested.
					if (notes.size() > 0) {
						isLoading = false;
						index++;
					}
				}

				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					if (content != null) {
						Log.d(CalnozaApplication.TAG, content);
					}

					// Cleared with index unchanged, so the next binding near the end retries the
					// same page.
					isLoading = false;
				}

			});

		}

		return convertView;
	}

}
