/*
 * Shows the current user's list through a YouListAdapter with pull-to-refresh. The scroll listener
 * enables the refresh gesture only while the list sits at its very top. The adapter's callbacks
 * forward unread counts to the draw main view and stop the refresh spinner once loading finishes.
 * Buttons push a SelectContacts screen in invite or group mode onto the current stack, and the
 * writing icon switches the pager page. refresh and changeWritingIcon let outside code reload the
 * list or swap the icon for pending chats.
 */
package com.calnoza.android.fragment;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.SlidePagerAdapter;
import com.calnoza.android.adapter.ViewStackAdapter;
import com.calnoza.android.adapter.YouListAdapter;

public class YouFragment extends BaseView {

	private ListView mList;

	ImageView mWritingIcon;

	public YouFragment(TabActivity activity) {
		super(activity);
		onCreateView((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	@Override
	public void onCreateView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.fragment_you, null, false);
		addView(view);

		final SwipeRefreshLayout swipeView = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe);
		// Starts disabled; the scroll listener turns it on only at the top, so pulling down
		// elsewhere scrolls the list instead of refreshing.
		swipeView.setEnabled(false);
		swipeView
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// The spinner is cleared by the adapter's loaded callback, not here.
						swipeView.setRefreshing(true);
						YouFragment.this.refresh();
					}
				});

		mList = (ListView) view.findViewById(R.id.you_list);
		ProgressBar progress = (ProgressBar) view
				.findViewById(R.id.you_progress_bar);
		// The adapter is bound to the current user's id and receives the progress bar.
		mList.setAdapter(new YouListAdapter(CalnozaApplication.getCurrentUser()
				.getId(), this.getActivity(), progress)
				.setListener(new YouListAdapter.YouListEvent() {

					@Override
					public void unreadCount(int count) {
						// Unread counts reported by the adapter are passed straight to the draw
						// main view.
						getActivity().getAdapter().getDrawMainView()
								.unreadMessages(count);

					}

					@Override
					public void loaded() {
						swipeView.setRefreshing(false);
					}
				}));
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Both checks are needed: with firstVisibleItem 0 but the first row partly
				// scrolled off, canScrollVertically(-1) is true and refresh stays disabled.
				if (firstVisibleItem == 0 && !view.canScrollVertically(-1)) {
					swipeView.setEnabled(true);
				} else {
					swipeView.setEnabled(false);
				}
			}
		});

		mWritingIcon = (ImageView) findViewById(R.id.writing_icon);

		mWritingIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches the pager to the drawing page.
				getActivity().getViewPager().setCurrentItem(SlidePagerAdapter.RIGHT_ITEM);
			}
		});

		// Opens the contact picker in INVITE_SELECTION mode, added with ViewStackAdapter.BOTTOM.
		findViewById(R.id.invite_screen).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						getActivity()
								.getAdapter()
								.getCurrentStack()
								.addView(
										new SelectContacts(getActivity(),
												SelectContacts.INVITE_SELECTION), ViewStackAdapter.BOTTOM);
					}
				});

		// Uses the two-argument constructor, so the picker gets no group id or contact list.
		findViewById(R.id.new_group).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						getActivity()
								.getAdapter()
								.getCurrentStack()
								.addView(
										new SelectContacts(getActivity(),
												SelectContacts.GROUP_SELECTION), ViewStackAdapter.BOTTOM);
					}
				});
	}

	@Override
	public void hideView() {
	}

	@Override
	public void resumeView() {
	}

	/**
	 * Reloads the adapter's users; the message count is requested only when a draw main view
	 * exists.
	 */
	public void refresh() {
		((YouListAdapter) mList.getAdapter()).reloadUsers();
		if (getActivity().getAdapter().getDrawMainView() != null) {
			getActivity().getAdapter().getDrawMainView().getMessageCount();
		}
	}

	/**
	 * Updates one user's entry through the adapter instead of reloading the whole list.
	 */
	public void refresh(int userId) {
		getAdapter().update(userId);
	}

	public void changeWritingIcon(boolean hasPendingMessages) {
		if (hasPendingMessages) {
			mWritingIcon
					.setImageResource(R.drawable.writing_icon_pending_chats);
		} else {
			mWritingIcon.setImageResource(R.drawable.writing_icon_chats);
		}
	}

	/**
	 * Casts the list's adapter, which onCreateView always sets to a YouListAdapter.
	 */
	public YouListAdapter getAdapter() {
		return (YouListAdapter) mList.getAdapter();
	}
}
