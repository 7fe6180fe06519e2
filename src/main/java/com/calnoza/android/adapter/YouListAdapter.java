/*
 * Feeds a list view with conversation rows, one per user or group, loaded page by page from the
 * server. The constructor reads the device contacts on a worker thread and then starts the first
 * request on the main thread. Each answer is parsed with Gson, and the contact's pen name and
 * photo replace the server's wherever a phone number matches. getView asks for the next page when
 * the list nears its last rows, and while a request is open getCount adds one extra row that
 * getView draws as a progress footer. Unread-slip badges are cleared on tap or through update,
 * which also lowers the count kept by getDrawMainView.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetYou;
import com.calnoza.android.api.response.objects.UserSlipRow;
import com.calnoza.android.content.User;
import com.calnoza.android.fragment.YouConversationFragment;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.ContactManager;
import com.calnoza.android.util.DisplayUtil;
import com.calnoza.android.util.TextConverter;

import java.util.ArrayList;
import java.util.List;

public class YouListAdapter extends BaseAdapter {
	/**
	 * Rows shown, in server order across pages; getItem and getView index straight into this list,
	 * so positions past its size are not rows.
	 */
	private  List<UserSlipRow> mUsers;
	private  int mUserId;
	private  LayoutInflater inflater;
	private ImageLoader imageLoader;
    private  ProgressBar mProgressBar;
    private YouListEvent event;
    private  boolean isLoading;
	/**
	 * Page number sent with the next request; it rises by one after each non-empty page and
	 * reloadUsers resets it to zero.
	 */
	private  int index = 0;
    /**
     * Number of rows with unread slips, summed over every page of the current paging run,
     * including rows later dropped for lacking a pen name; it is reported once, when an empty page
     * ends the list.
     */
    private int count = 0;
    /**
     * Set when the server returns an empty page, which stops getView from asking for more until
     * reloadUsers clears it.
     */
    private boolean listEnd = false;
    private int amount;
    /**
     * Holds 0 or 1: it is 1 while a request is open, so getCount adds the footer row.
     */
    private int circleCounter = 0;

    /**
     * loaded fires after each answer that is not dropped as stale, whether it succeeded or failed;
     * unreadCount fires only when an empty page marks the end of the list.
     */
    public static interface YouListEvent {
        void loaded();
        void unreadCount(int count);
    }
	private TabActivity mActivity;
	/**
	 * The worker thread fills the contact data first, so the first page can already be matched
	 * against contacts when its answer arrives.
	 */
	public YouListAdapter(int userId, TabActivity activity, ProgressBar progressBar) {
        mActivity = activity;
		inflater = (LayoutInflater) mActivity.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
		mUserId = userId;
		mUsers = new ArrayList<UserSlipRow>();
        mProgressBar = progressBar;
        new Thread(new Runnable() {
            @Override
            public void run() {
                ContactManager.getContacts();
                // The request starts on the main thread, so that its answer is handled there.
                new Handler(CalnozaApplication.getContext().getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        getUsers();
                    }
                });
            }
        }).start();
	}
    /**
     * Returns this so the call can be chained straight after the constructor.
     */
    public YouListAdapter setListener(YouListEvent listener) {
        this.event = listener;
        return this;
    }

    /**
     * A row matches when either its user id or its group id equals id. A row that matches both is
     * zeroed twice, but the second call finds the amount already 0 and does not lower the counter
     * again.
     */
    public void update(int id) {
        if(mUsers != null) {
            for(int i =0;i<mUsers.size();i++) {
                if(mUsers.get(i).getUser() != null &&
                        mUsers.get(i).getUser().getId() == id) {
                    setZeroAmount(i);
                }
                if(mUsers.get(i).getGroup() != null &&
                        mUsers.get(i).getGroup().getId() == id) {
                    setZeroAmount(i);
                }
            }
        }
    }

    /**
     * The shared counter drops only when the row still had unread slips, so repeated calls for one
     * row lower it once. new Handler() binds to the calling thread's looper, so this must run on a
     * thread that has one, such as the main thread; the redraw follows 500 ms later.
     */
    public void setZeroAmount(int position) {
        if (mUsers.get(position).getNewSlipsAmount() > 0) {
            mActivity.getAdapter().getDrawMainView().decreaseCount();
        }
        mUsers.get(position)
                .setNewSlipsAmount(0);
        new Handler().postDelayed(new Runnable() {
            public void run() {
                YouListAdapter.this.notifyDataSetChanged();
            }
        }, 500);
    }

    public void reloadUsers() {
        // A reload is skipped only while the first page is still in flight. If a later page is
        // loading, resetting index makes its answer fail the page check in getUsers: with page 2
        // in flight, index becomes 0, and the page-2 answer sees 2 != 0 and is dropped.
        if(!isLoading || index > 0) {
            index = 0;
            count = 0;
            listEnd = false;
            getUsers();
        }
    }
    public List<UserSlipRow> getLoadedUsers() {
        return mUsers;
    }
	/**
	 * isLoading and the footer are set before the request, and both are cleared on success and on
	 * failure, unless reloadUsers has restarted the paging meanwhile.
	 */
	private void getUsers() {
		isLoading = true;
        circleCounter = 1;
        // Captured per request so the callbacks can tell whether reloadUsers has changed index
        // since this request was sent.
        final int page = index;
        RequestManager.getYou(mUserId, index, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(final String content) {
				super.onSuccess(content);
				// An answer for a page asked before reloadUsers restarted the paging is dropped.
				if (page != index) {
					return;
				}
				// A run that starts at page 0 replaces the list; every later page appends to it.
				if (index == 0) {
					mUsers.clear();
				}

				Gson gson = new Gson();
				GetYou response = gson.fromJson(content,
						GetYou.class);
				// When the array is null, index does not advance and listEnd stays false, so the
				// next prefetch asks for the same page again.
				List<UserSlipRow> tempList = response.getArray();
                if (tempList != null) {
                    for (UserSlipRow user : tempList) {
                        if (user.getUser() != null) {
                            // Rows for a user are matched to a device contact by phone number. A
                            // match replaces the server's pen name and, when the contact has a
                            // photo, supplies the bitmap that getView shows instead of loading the
                            // URL.
                            User localUser = ContactManager.getUser(user
                                    .getUser().getPhoneNumber());

                            if (localUser != null) {
                                Log.i("CalnoZa", "We found a user: "
                                        + localUser.getPenName());
                                user.getUser().setPenName(
                                        localUser.getPenName());
                                Bitmap userImage = ContactManager
                                        .getImage(localUser);
                                if (userImage != null) {
                                    user.setImage(userImage);
                                }
                            }
                        }
                        // Rows without a pen name are not shown, but the loop below still counts
                        // their unread slips because it walks the full response array.
                        if(user.getPenName() != null && !user.getPenName().isEmpty()) {
                            mUsers.add(user);
                        }
                    }
                    new Handler(CalnozaApplication.getContext().getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    mProgressBar
                                            .setVisibility(View.GONE);
                                    notifyDataSetChanged();
                                }
                            });
                    for(UserSlipRow user: response.getArray()) {
                        if(user.getNewSlipsAmount() > 0) {
                            count++;
                        }
                    }

                    // Example: a 20-row answer for page 0 moves index to 1; a later empty answer
                    // ends the run and reports the summed count.
                    if (tempList.size() > 0) {
                        index++;
                    } else {
                        if(event != null) {
                            event.unreadCount(count);
                        }
                        listEnd = true;
                    }
                }
				isLoading = false;
                circleCounter = 0;
                if(event != null) {
                    event.loaded();
                }
			}
			@Override
			public void onFailure(Throwable error,
					String content) {
                super.onFailure(error, content);
				// Stale answers are dropped by the same rule as on success. Otherwise index is
				// left unchanged, so the failed page is requested again by the next prefetch in
				// getView.
				if (page != index) {
					return;
				}
				if(content != null) {
                    Log.d(CalnozaApplication.TAG, content);
                }
				isLoading = false;
                if(event != null) {
                    event.loaded();
                }
                circleCounter = 0;
                mProgressBar.setVisibility(View.GONE);
                notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		// Example: 20 rows with a request open gives 21, the last one being the footer. With no
		// rows the result is 0, so no footer shows during the first load; the separate progress
		// bar covers that case.
		return (mUsers.size() > 0 ? mUsers.size() + circleCounter : 0);
	}

	@Override
	public UserSlipRow getItem(int position) {
		return mUsers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

    @Override
    public int getViewTypeCount() {
        // Rows and footers are recycled separately, so a recycled view in the row branch is always
        // a row layout whose tag holds a RowViewHolder.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position past the loaded rows is the footer.
        if(position < getCount() - circleCounter) {
            return 0;
        }
        return 1;
    }

    @Override
	public View getView(final int position, View convertView,
						ViewGroup parent) {
		// This new holder is used only when a row is inflated; a recycled row swaps in the holder
		// stored in its tag.
		RowViewHolder holder = new RowViewHolder();
        if (position < getCount() - circleCounter) {
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.you_row_layout, parent, false);
                holder.imageView = (ImageView) convertView
                        .findViewById(R.id.you_row_user_photo);
                holder.text = (TextView) convertView
                        .findViewById(R.id.you_row_user_name);
                holder.date = (TextView) convertView
                        .findViewById(R.id.you_row_date);
                holder.slipCount = (TextView) convertView
                        .findViewById(R.id.message_count);
                holder.isPublic = (ImageView) convertView.findViewById(R.id.is_public_group);
                convertView.setTag(holder);
            } else {
                holder = (RowViewHolder) convertView.getTag();
            }
            if (mUsers.size() > position) {
                try {
                    // The Calibri typeface is applied on every API level except KitKat.
                    if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                        holder.text.setTypeface(CalnozaApplication.Calibri);
                        holder.date.setTypeface(CalnozaApplication.Calibri);
                    }

                    String smallImageUrl = mUsers
                            .get(position).getSmallImageUrl();

                    // A contact photo set during loading takes precedence over the server image
                    // URL.
                    if (mUsers.get(position).getImage() != null) {

                        holder.imageView.setImageBitmap(mUsers
                                .get(position).getImage());
                    } else {
                        imageLoader.displayImage(
                                smallImageUrl,
                                holder.imageView,
                                CalnozaImageLoader
                                        .getRoundImageOptions());
                    }

                    holder.text.setText(mUsers
                            .get(position).getPenName());
                    holder.date.setText(TextConverter
                            .getDateString(mUsers.get(position)
                                    .getLastSlipTime()));

                    if (getItem(position).isPublic()) {
                        holder.isPublic.setVisibility(View.VISIBLE);
                    } else {
                        holder.isPublic.setVisibility(View.GONE);
                    }

                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A row for a user opens the conversation with the whole row; a group
                            // row passes only its id and pen name.
                            if (getItem(position).getUser() != null) {
                                mActivity
                                        .getActivity()
                                        .getAdapter()
                                        .getYou()
                                        .addView(
                                                new YouConversationFragment(
                                                        mActivity,
                                                        mUsers.get(position),
                                                        YouConversationFragment.USER, null), ViewStackAdapter.RIGHT);
                            } else {
                                mActivity
                                        .getActivity()
                                        .getAdapter()
                                        .getYou()
                                        .addView(
                                                new YouConversationFragment(
                                                        mActivity,
                                                        getItem(position).getId(),
                                                        getItem(position).getPenName(), YouConversationFragment.GROUP), ViewStackAdapter.RIGHT);
                            }
                            // A tap clears the badge just as setZeroAmount does, lowering the
                            // shared counter only when the row had unread slips.
                            if (mUsers.get(position).getNewSlipsAmount() > 0) {
                                mUsers.get(position).setNewSlipsAmount(0);
                                mActivity.getAdapter().getDrawMainView().decreaseCount();
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        YouListAdapter.this.notifyDataSetChanged();
                                    }
                                }, 500);
                            }
                        }
                    });

                    if (mUsers.get(position).getNewSlipsAmount() > 0) {
                        holder.slipCount.setVisibility(View.VISIBLE);
                        holder.slipCount.setText(String.valueOf(mUsers
                                .get(position).getNewSlipsAmount()));
                    } else {
                        holder.slipCount.setVisibility(View.GONE);
                    }
                } catch (NullPointerException e) {
                    // A NullPointerException while binding leaves the row partly filled; the
                    // prefetch check below still runs.
                    e.printStackTrace();
                }

                // Prefetch check. Example: with 20 rows, positions 16 to 19 pass 16 > 15 and
                // request the next page, unless a request is already open or the list end was
                // reached.
                if (position > mUsers.size() - 5
                        && !isLoading && !listEnd) {
                    getUsers();
                }
            }
        } else {
            // The footer is always a new ProgressBar, ignoring convertView. It is 50 dp tall and
            // visible while a request is open; otherwise it has zero height and is hidden.
            ProgressBar progress = new ProgressBar(mActivity);
            AbsListView.LayoutParams layoutParam;
            if(isLoading) {
                layoutParam = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, (int) (50 * DisplayUtil.dp()));
            } else {
                layoutParam  = new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT, 0);
            }
            progress.setLayoutParams(layoutParam);
            progress.setPadding(0, (int)(10 * DisplayUtil.dp()), 0, (int)(10 * DisplayUtil.dp()));
            convertView = progress;
            if(isLoading) {
                convertView.setVisibility(View.VISIBLE);
            } else {
                convertView.setVisibility(View.GONE);
            }
        }
		return convertView;
	}

	/**
	 * Caches a row's child views in its tag, so findViewById runs only when the row layout is
	 * inflated.
	 */
	private static class RowViewHolder {
		TextView text;
		ImageView imageView;
		TextView date;
		TextView slipCount;
        ImageView isPublic;
	}
}
