/*
 * Shows two sticky-header lists, friends and popular, each with its own ThemAdapter keyed by a
 * RequestManager list constant. Two tab labels switch between them by toggling visibility and
 * swapping black and gray text colors. currentList remembers which tab is active, so clicking the
 * active tab does nothing. On every resume the activity header is force-hidden.
 */
package com.calnoza.android.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.calnoza.android.R;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.ThemAdapter;
import com.calnoza.android.api.RequestManager;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ThemFragment extends BaseView {

	private StickyListHeadersListView mThemFriendsList;
	private StickyListHeadersListView mThemPopularList;
	private TextView mFriends;
	private TextView mPopular;

	/**
	 * 1 means the friends list is active and 0 the popular list; starting at 1 makes the first
	 * friends tap a no-op.
	 */
	private int currentList = 1;

	public ThemFragment(TabActivity activity) {
		super(activity);
		onCreateView((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	@Override
	public void onCreateView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_them, null, false);
		addView(view);
		mFriends = (TextView) view.findViewById(R.id.them_friends_button);
		mPopular = (TextView) view.findViewById(R.id.them_popular_button);

		mThemFriendsList = (StickyListHeadersListView) view
				.findViewById(R.id.them_friends_list);
		mThemPopularList = (StickyListHeadersListView) view
				.findViewById(R.id.them_popular_list);

		mFriends.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Switches only from popular to friends, so repeated taps on the active tab do
				// nothing.
				if (currentList == 0) {
					currentList = 1;
					mFriends.setTextColor(getResources().getColor(
							R.color.black));
					mPopular.setTextColor(getResources().getColor(
							R.color.gray_text));
					mThemFriendsList.setVisibility(View.VISIBLE);
					mThemPopularList.setVisibility(View.GONE);
				}

			}
		});

		mPopular.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirror of the friends handler: acts only when friends is active.
				if (currentList == 1) {
					currentList = 0;
					mPopular.setTextColor(getResources().getColor(
							R.color.black));
					mFriends.setTextColor(getResources().getColor(
							R.color.gray_text));
					mThemFriendsList.setVisibility(View.GONE);
					mThemPopularList.setVisibility(View.VISIBLE);
				}

			}
		});

		// Both adapters are attached here, independent of which list is currently visible.
		mThemFriendsList.setAdapter(new ThemAdapter(RequestManager.THEM_FRIENDS, getActivity()));
		mThemPopularList.setAdapter(new ThemAdapter(RequestManager.THEM_POPULAR, getActivity()));
	}

	@Override
	public void hideView() {
	}

	@Override
	public void resumeView() {
		// Called on every resume, so the header stays hidden whenever this view returns.
		getActivity().forceHideHeader();
	}

}
