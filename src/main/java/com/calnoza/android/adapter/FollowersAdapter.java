/*
 * Lists the followers of one user, fetched page by page from RequestManager.getFollowers and
 * appended to mUsers. Binding one of the last four rows calls getUsers unless isLoading is set, so
 * isLoading and index together decide whether and which page is asked next. An empty page leaves
 * isLoading set, which ends the paging. Tapping a row opens that user's profile on the current
 * stack, or returns to the first view of the stack when the row is the current user.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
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

public class FollowersAdapter extends BaseAdapter
{
	/**
	 * Next page to request; it advances only after a page with at least one user.
	 */
	private int index = 0;
	private TabActivity mActivity;
	private List<User> mUsers;
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	/**
	 * True while a request is in flight, after an empty page, and from the start for a pre-filled
	 * list; any of these stops getView from asking for more.
	 */
	private boolean isLoading;
	private int mUserId;

	public FollowersAdapter(int userId, List<User> users, TabActivity activity)
	{
		mActivity = activity;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
		mUsers = users != null ? users : new ArrayList<User>();
		mUserId = userId;
		// Fetches only when no users were passed in, so a pre-filled list is shown as given,
		// without a request, and is not paged.
		if (mUsers == null || mUsers.size() == 0)
			getUsers();
		else
			isLoading = true;
	}

	private void getUsers()
	{
		isLoading = true;
		RequestManager.getFollowers(mUserId, index, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response)
			{
				super.onSuccess(response);
				GetFollowingResponse fol = new Gson().fromJson(response,
						GetFollowingResponse.class);
				List<User> users = fol.getUsers();
				mUsers.addAll(users);
				FollowersAdapter.this.notifyDataSetChanged();
				// Users are appended and the list notified before this check; an empty page keeps
				// isLoading true, so no further page is ever requested.
				if (users.size() > 0)
				{
					isLoading = false;
					index++;
				}
			}

			@Override
			public void onFailure(Throwable error, String content)
			{
				super.onFailure(error, content);
				if (content != null)
					Log.d(CalnozaApplication.TAG, content);
				// index is not advanced, so the next bind near the end asks for the same page
				// again.
				isLoading = false;
			}
		});
	}

	@Override
	public int getCount()
	{
		return mUsers.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// All rows share id 0.
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		NoteViewHolder viewHolder = new NoteViewHolder();
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.follower_layout, parent, false);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.follower_user_photo);
			viewHolder.text = (TextView) convertView.findViewById(R.id.follower_name);
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (NoteViewHolder) convertView.getTag();

		String url = mUsers.get(position).getSmallImageUrl();
		imageLoader.displayImage(url, viewHolder.imageView, CalnozaImageLoader.getRoundImageOptions());

		viewHolder.text.setText(mUsers.get(position).getPenName());

		convertView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				// Compares ids with the logged-in user; tapping yourself returns to the first view
				// of the current stack and hides the header instead of opening a profile.
				if (mUsers.get(position).getId() != CalnozaApplication.getCurrentUser().getId())
				{
					// Pushes a profile for the tapped user onto the current stack, entering from
					// the right.
					mActivity
					.getActivity()
					.getAdapter()
					.getCurrentStack()
					.addView(new ProfileFragment(mActivity, mUsers.get(position)
							.getId(), mUsers.get(position).getPenName()), ViewStackAdapter.RIGHT);
				}
				else
				{
					mActivity.getActivity().getAdapter().popToFirstInCurrentStack();
					mActivity.getActivity().hideHeader();
				}

			}
		});
		// Prefetch trigger: with 20 users, binding positions 16 to 19 requests the next page.
		if (position > mUsers.size() - 5 && isLoading == false)
			getUsers();

		return convertView;
	}

	/**
	 * Caches the row's child views in its tag so recycled rows skip findViewById.
	 */
	private static class NoteViewHolder
	{
		ImageView imageView;
		TextView text;
	}

}
