/*
 * Backs a list of users that a given user follows, each row showing a round avatar, the pen name
 * and a follow toggle. Rows come either from a list handed to the constructor or from pages
 * fetched by getUsers, which appends each page to mUsers and refreshes the list. isLoading and
 * index are shared by the constructor, getUsers and getView: getView requests the next page as the
 * last rows are bound, but only while no request is running. Tapping the toggle flips the row's
 * state locally and reports it to the server; tapping the row opens that user's profile.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetFollowingResponse;
import com.calnoza.android.content.User;
import com.calnoza.android.fragment.ProfileFragment;
import com.calnoza.android.images.CalnozaImageLoader;

import java.util.ArrayList;
import java.util.List;

public class FollowingAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private TabActivity mActivity;
	private ImageLoader imageLoader;
	private List<User> mUsers;
	/**
	 * True while a page request is outstanding, and also left true once paging stops, so getView
	 * does not start another request.
	 */
	private boolean isLoading;
	private int mUserId;
	/**
	 * Zero-based page number sent with the next request; it moves forward only after a page that
	 * held users.
	 */
	private int index = 0;
	
	/**
	 * Holds a row's child views; stored as the row's tag so a recycled row skips the findViewById
	 * lookups.
	 */
	private static class NoteViewHolder {
		ImageView imageView;
		TextView text;
		ImageView isFollowingButton;
	}
	
	public FollowingAdapter (int userId, List<User> users, TabActivity activity) {
		mActivity = activity;
		inflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
		// A null list becomes an empty one so getCount and getView work before the first page
		// arrives; a list that is passed in is appended to in place.
		mUsers = users != null ? users : new ArrayList<User>();
		mUserId = userId;
		// A non-empty list is shown as given, and is not paged. Otherwise the first page (index 0)
		// is requested at once.
		if ( mUsers != null && mUsers.size() != 0 ) {
			isLoading = true;
		} else {
			getUsers();
		}
	}
	
	private void getUsers () {
		
		// Set before sending so bindings made while the request runs do not send a second one.
		isLoading = true;
		
		RequestManager.getFollowing(mUserId, index, new AsyncHttpResponseHandler() {
			
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				
				GetFollowingResponse response = new Gson().fromJson(content, GetFollowingResponse.class);
				List<User> users = response.getUsers();
				mUsers.addAll(users);
				notifyDataSetChanged();
				
				// an empty page leaves isLoading set, so no further pages are requested
				if ( users.size() > 0 ) {
					isLoading = false;
					index++;
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				if ( content != null ) {
					Log.d(CalnozaApplication.TAG, content);
				}
				
				// Cleared so that a later binding near the end of the list retries the same index,
				// which was not advanced.
				isLoading = false;
			}
			
		});
		
	}
	
	@Override
	public int getCount() {
		return mUsers.size();
	}

	@Override
	public Object getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public View getView (final int position, View convertView, ViewGroup parent) {
		final NoteViewHolder viewHolder;
		
		if ( convertView == null ) {
			viewHolder = new NoteViewHolder();
			convertView = inflater.inflate(R.layout.following_layout, parent, false);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.following_user_photo);
			viewHolder.text = (TextView) convertView.findViewById(R.id.following_name);
			viewHolder.isFollowingButton = (ImageView) convertView.findViewById(R.id.is_following_button);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (NoteViewHolder) convertView.getTag();
		}
		
		String url = mUsers.get(position).getSmallImageUrl();
		imageLoader.displayImage(url, viewHolder.imageView, CalnozaImageLoader.getRoundImageOptions());
		
		viewHolder.text.setText(mUsers.get(position).getPenName());
		
		// The state is captured for this binding; the click handler flips the image at once, sends
		// the old state to followUser, stores the negated state and refreshes, so the rebound row
		// captures the new value for the next click.
		final boolean isFollowing = mUsers.get(position).getAmIFollowing();
		if ( !isFollowing ) {
			viewHolder.isFollowingButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.follow_button_followers_screen));
		} else {
			viewHolder.isFollowingButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.following_button_followers_screen));
		}
		
		viewHolder.isFollowingButton.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				if ( !isFollowing ) {
					viewHolder.isFollowingButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.following_button_followers_screen));
				} else {
					viewHolder.isFollowingButton.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.follow_button_followers_screen));
				}
				
				// Only onSuccess is overridden and it just calls super, so the flag set below does
				// not depend on the server's answer.
				RequestManager.followUser(mUsers.get(position).getId(), isFollowing, new AsyncHttpResponseHandler() {
					
					@Override
					public void onSuccess(String content) {
						super.onSuccess(content);	
					}
				});
				
				mUsers.get(position).setAmIFollowing(!isFollowing);
				notifyDataSetChanged();
				
			}
		
		});
		
		convertView.setOnClickListener( new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				// Another user's row pushes their profile onto the current stack from the right;
				// the signed-in user's own row instead pops that stack back to its first view and
				// hides the header.
				if ( mUsers.get(position).getId() != CalnozaApplication.getCurrentUser().getId() ) {
					mActivity.getActivity().getAdapter().getCurrentStack().addView(new ProfileFragment(mActivity, mUsers.get(position).getId(), mUsers.get(position).getPenName()), ViewStackAdapter.RIGHT);
				} else {
					mActivity.getActivity().getAdapter().popToFirstInCurrentStack();
					mActivity.getActivity().hideHeader();
				}
				
			}
		
		});
		
		// load the next page when nearing the end of the list
		if ( position > mUsers.size()- 5 && !isLoading ) {
			// For example, with 20 users loaded, binding any of positions 16 to 19 satisfies
			// position > 15 and fetches page index.
			getUsers();
		}
		
		return convertView;
	}
	

}
