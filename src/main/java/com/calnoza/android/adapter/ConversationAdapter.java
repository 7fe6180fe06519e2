/*
 * Backs a sticky-header list of conversation notes with one friend or one group, shown as image
 * slips or as text comments. The first page is requested from the constructor, and older pages are
 * requested whenever the list is scrolled back to its top. Each page is prepended to mNotes, and
 * index counts the pages loaded so far. The scroll listener and the response callbacks share
 * index, isLoading and noMoreLoading, so only one request runs at a time and paging stops after a
 * short page. Each row gets one of six view types from its sender, its kind and whether it is
 * last. Clicks on slips are passed to the ConversationEvent set through setListener.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.SlipsWithGroupResponse;
import com.calnoza.android.api.response.SlipsWithUserResponse;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.content.User;
import com.calnoza.android.fragment.BaseView;
import com.calnoza.android.fragment.DrawMainView;
import com.calnoza.android.fragment.YouConversationFragment;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.ColorPicker;
import com.calnoza.android.util.DisplayUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * As a StickyListHeadersAdapter it supplies header views and header ids, and the list shows one
 * header over each run of adjacent rows that share the same header id.
 */
public class ConversationAdapter extends BaseAdapter implements
		StickyListHeadersAdapter {

	/**
	 * Values compared with Calnoza.getType(). Only the two comment values change how a row is
	 * drawn; every other type is drawn as a slip.
	 */
	private static final int USER_SLIP_MESSAGE = 200;
	private static final int GROUP_SLIP_MESSAGE = 250;
	private static final int COMMENT_USER = 600;
	private static final int COMMENT_GROUP = 650;
	/**
	 * These six values are what getItemViewType returns. They cover 0 to 5, which must stay below
	 * the 6 returned by getViewTypeCount, or the list cannot recycle views by type.
	 */
	private static final int RIGHT_SIDE_SLIP = 1;
	private static final int LEFT_SIDE_SLIP = 0;
	private static final int RIGHT_SIDE_COMMENT = 2;
	private static final int LEFT_SIDE_COMMENT = 3;
	private static final int LAST_VIEW_LEFT = 4;
	private static final int LAST_VIEW_RIGHT = 5;
	/**
	 * Computed once, when the class is first initialized, so DisplayUtil must be ready by then,
	 * and later changes to its factor are not picked up.
	 */
	static final int LEFT_MARGIN = (int) (5 * DisplayUtil.dp());
	static final int RIGHT_MARGIN = (int) (5 * DisplayUtil.dp());
    /**
     * Each margin is scaled by DisplayUtil.dp() and cut to an int. With a factor of 2.5, 35 gives
     * 87 and 50 gives 125.
     */
    private static final int LEFT_MARGIN_SMALL = (int) (35*DisplayUtil.dp());
    private static final int RIGHT_MARGIN_BIG = (int) (50*DisplayUtil.dp());
    private static final int LEFT_MARGIN_BIG = (int) (50*DisplayUtil.dp());
    private static final int RIGHT_MARGIN_SMALL = (int) (25*DisplayUtil.dp());

	private LayoutInflater inflater;

	/**
	 * Holds the oldest note at index 0 and the newest at the end. Pages of older notes are
	 * inserted at the front, and add() appends at the back.
	 */
	private List<Calnoza> mNotes = new ArrayList<Calnoza>();

	private StickyListHeadersListView mList;

	/**
	 * Stays null until setListener is called. Every use checks for null, so events that happen
	 * before then are dropped.
	 */
	private ConversationEvent event;

	private ImageLoader imageLoader;

    /**
     * Page number sent with each request. A value of 0 marks the first load. It goes up by one
     * only after a successful response, so a failed page is asked for again.
     */
    private int index=0;

    /**
     * Sent as the id for both the user request and the group request, so it names a user or a
     * group depending on type.
     */
    private int friendId;

    /**
     * Set by any scroll state change and cleared once a load is started. Reaching the top again
     * therefore needs a new scroll gesture before another page is requested.
     */
    private boolean scrollChanged=false;

    /**
     * Set before each request and cleared in both the success and the failure callbacks. While it
     * is set, no second request can start from scrolling.
     */
    private boolean isLoading;

    /**
     * Set when a page returns fewer than 10 notes. It is never cleared, so no further pages are
     * requested after that.
     */
    private boolean noMoreLoading=false;

    private HashMap<String, Integer> headerIds = new HashMap<String, Integer>();

    private BaseView mFragment;
    
    /**
     * Compared with YouConversationFragment.USER and GROUP. getNotes uses the group request for
     * any value other than USER.
     */
    private int type;

    /**
     * May be null. It is hidden on the first successful response and is left visible if a request
     * fails.
     */
    private ProgressBar progressBar;

    private float touchX=-1;
    
    /**
     * Replaced by the map passed to the constructor. Lookups use User objects as keys, so they
     * depend on User's equals and hashCode.
     */
    private HashMap<User, Integer> mColors = new HashMap<User, Integer>();

	/**
	 * The fragment must already be attached, since its activity supplies the inflater. The first
	 * page is requested before the constructor returns. No listener is set yet, so scroll events
	 * before setListener reach no one.
	 */
	public ConversationAdapter(int friendId, BaseView fragment,
			StickyListHeadersListView list, HashMap<User, Integer> colors,
			int type, Calnoza newCalnoza, ProgressBar pb) {
		this.type = type;
		mFragment = fragment;
		inflater = (LayoutInflater) mFragment.getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader
				.getInstance(CalnozaApplication.getContext());
		this.friendId = friendId;
		this.mList = list;
        this.mColors = colors;
        this.progressBar = pb;

        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                scrollChanged = true;
                // Only a scroll the user starts by touch is reported. Fling and idle states only
                // mark scrollChanged.
                if(scrollState== AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL&&event!=null){
                    event.scrolling();
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // load older notes when the top of the list is reached
                if (firstVisibleItem == 0 && scrollChanged && !isLoading&&!noMoreLoading) {
                    // Passing null means the fetched page is only prepended; newCalnoza is
                    // handled only on the first load.
                    getNotes(null);
                    // Clearing the flag here means one arrival at the top starts at most one
                    // request.
                    scrollChanged = false;
                }
            }
        });

		// Passing newCalnoza makes the first page end with that local note.
		getNotes(newCalnoza);
	}

    /**
     * Returns the backing list itself, so changes made through it show only after
     * notifyDataSetChanged.
     */
    public List<Calnoza> getContent(){
        return mNotes;
    }

    public void setListener(ConversationEvent listener){
        event = listener;
    }

	/**
	 * Appends the newest note and scrolls to it. The row that was last before switches from a
	 * LAST_VIEW type to a regular slip type, and notifyDataSetChanged redraws it.
	 */
	public void add(Calnoza note) {
		mNotes.add(note);
		notifyDataSetChanged();
		mList.setSelection(mNotes.size() - 1);
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Calnoza getItem(int position) {
		return mNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions move when older pages are prepended, so an id names a row only until the next
		// page arrives.
		return position;
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {

		// A new header view is inflated on every call; convertView and the holder set as its tag
		// are not reused.
		HeaderHolder holder = new HeaderHolder();
		convertView = inflater
				.inflate(R.layout.conversation_header, parent, false);
		holder.date = (TextView) convertView
				.findViewById(R.id.conversation_date);
		holder.date.setText(getItem(position).getDateString(false));
		convertView.setTag(holder);
		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Rows with equal month and day share a header. For example, month 3 and day 7 give 157.
		// Two different pairs can only collide if a day value reaches 50, and the year is not part
		// of the id.
		return (getItem(position).getTime().getMonth() * 50) + getItem(position).getTime().getDay();
	}

	@Override
	public int getItemViewType(int position) {
		// Comments are split by side only, slips by side and by whether they are the list's last
		// row. The chosen type decides the layout, the margins and which holder getView expects.
		if (getItem(position).getType() == COMMENT_GROUP
				|| getItem(position).getType() == COMMENT_USER) {
			// A comment goes left only when it has a sender who is not the current user and whose
			// id is not 0. A missing sender or an id of 0 puts it on the right.
			if (getItem(position).getFromUser() != null
					&& getItem(position).getFromUser().getId() != CalnozaApplication
							.getCurrentUser().getId()
					&& getItem(position).getFromUser().getId()!=0) {
				return LEFT_SIDE_COMMENT;
			} else {
				return RIGHT_SIDE_COMMENT;
			}
		} else if (position != (getCount() - 1)) {
			if (getItem(position).getFromUser() != null
					&& getItem(position).getFromUser().getId() != CalnozaApplication
							.getCurrentUser().getId()) {
				return LEFT_SIDE_SLIP;
			} else {
				return RIGHT_SIDE_SLIP;
			}
		} else {
			if(getItem(position).getFromUser() != null
					&& getItem(position).getFromUser().getId() != CalnozaApplication
                    .getCurrentUser().getId()&&getItem(position).getFromUser().getId()!=0){
				return LAST_VIEW_LEFT;
			} else {
				return LAST_VIEW_RIGHT;
			}
		}
	}

	@Override
	public int getViewTypeCount() {
		// Must match the number of distinct values getItemViewType can return, so that convertView
		// always comes from a row of the same type.
		return 6;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		LeftSlipHolder leftHolder;
		RightSlipHolder rightHolder;
		TextMessageLeftHolder leftCommentHolder;
		TextMessageRightHolder rightCommentHolder;
		LeftSlipHolderLast leftSideBigSlip;
		RightSlipHolderLast rightSlipHolderLast;
		// A download ends on this note even if older notes have been prepended meanwhile.
		final Calnoza note = getItem(position);

		// In each branch a layout is inflated and a holder built when convertView is null;
		// otherwise the holder is read back from the tag. The list recycles only views of the same
		// type, so the cast to that branch's holder class holds.
		if (getItemViewType(position) == LEFT_SIDE_SLIP) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.conversation_raw_left, parent, false);

				leftHolder = new LeftSlipHolder();
				leftHolder.shareButton = (ImageView) convertView
						.findViewById(R.id.share_button);
				leftHolder.date = (TextView) convertView
						.findViewById(R.id.conversation_date);

				// slip height follows its width by the slip aspect ratio
				RelativeLayout.LayoutParams slipParams;
				// Slip height follows the width left between the side margins. At 1080 pixels wide
				// with a factor of 3, the width is 1080 - 105 - 150 = 825, and the height is 825
				// times WIDTH_TO_HEIGHT_PROPORTION. These sizes are set only when the view is
				// inflated, and they still fit when the view is reused for the same type.
				slipParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, (int) ((DisplayUtil.getScreenWidth() - LEFT_MARGIN_SMALL - RIGHT_MARGIN_BIG) * DrawMainView.WIDTH_TO_HEIGHT_PROPORTION));
				slipParams.setMargins(LEFT_MARGIN_SMALL, ((int) (50 * DisplayUtil.dp())),
                        RIGHT_MARGIN_BIG, 0);
                leftHolder.shareButton.setVisibility(View.VISIBLE);

				leftHolder.calnoza = (ImageView) convertView
						.findViewById(R.id.calnoza_conversation);
                leftHolder.calnoza.setLayoutParams(slipParams);
                // The drawing cache lets the image view's rendered content be kept as a bitmap
                // after each draw.
                leftHolder.calnoza.setDrawingCacheEnabled(true);
                
	            leftHolder.badge = (ImageView) convertView
	            		.findViewById(R.id.badge_conversation);
                
                leftHolder.userPhoto = (ImageView) convertView.findViewById(R.id.round_user_image);

				convertView.setTag(leftHolder);
			} else {
				leftHolder = (LeftSlipHolder) convertView.getTag();
			}
			
			// Setup calnoza image
            if(getItem(position).getCalnozaImage() != null){
                leftHolder.calnoza.setImageBitmap(getItem(position).getCalnozaImage());
            }else{
            	String imageUri = getItem(position).getImageUrl();
                imageLoader.displayImage(imageUri, leftHolder.calnoza,
                		CalnozaImageLoader.getOptions(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                note.setCalnozaImage(loadedImage);
                            }
                        });
            }
            
            leftHolder.date.setText(getItem(position).getTimeString());
            
			// Setup user image
            String userImageUri = getItem(position).getFromUser().getPhotoUrlLarge();
            imageLoader.displayImage(userImageUri, leftHolder.userPhoto,
            		CalnozaImageLoader.getRoundImageOptions());
            
            // Setup ColorBadge
            if (type == YouConversationFragment.GROUP) {
				// A color set in mColors wins. Otherwise the sender id modulo 4 picks it, so id 7
				// gives 3 and id 8 gives 0.
				Integer tmp = mColors.get(getItem(position).getFromUser());
				if (tmp == null) {
					tmp = getItem(position).getFromUser().getId() % 4;
				}
				leftHolder.badge.setImageDrawable(mFragment.getActivity()
						.getResources()
						.getDrawable(ColorPicker.getBadgeByColor(tmp)));
            }

            // Setup text
            leftHolder.text = getItem(position).getAllText();            
            
            // The listeners are set again on every bind, so they use this row's position. tmp.text
            // is read when the click happens.
            final LeftSlipHolder tmp = leftHolder;
            
            // The bitmap is read at click time. If the image download has not finished, null is
            // passed.
            leftHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (event != null) {
                        event.shareClick(getItem(position).getCalnozaImage(), tmp.text);
                    }
                }
            });
            
            leftHolder.calnoza.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(event!=null){
                        event.fullScreenClick(view, getItem(position).getCalnozaImage(), tmp.text);
                    }
                }
            });
		} else if (getItemViewType(position) == LAST_VIEW_LEFT){
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.conversation_raw_left, parent, false);

				leftSideBigSlip = new LeftSlipHolderLast();
				leftSideBigSlip.shareButton = (ImageView) convertView
						.findViewById(R.id.share_button);
				leftSideBigSlip.date = (TextView) convertView
						.findViewById(R.id.conversation_date);

				RelativeLayout.LayoutParams slipParams;
				// With the same 1080-pixel width and a factor of 3, this gives 1080 - 105 - 105 =
				// 870 before the proportion is applied.
				slipParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, (int) ((DisplayUtil.getScreenWidth() - LEFT_MARGIN_SMALL - LEFT_MARGIN_SMALL) * DrawMainView.WIDTH_TO_HEIGHT_PROPORTION));
				slipParams.setMargins(LEFT_MARGIN_SMALL, ((int) (50 * DisplayUtil.dp())),
                        LEFT_MARGIN_SMALL, 0);
				
				// The date's existing layout params are changed in place, so no setLayoutParams
				// call follows.
				RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams) leftSideBigSlip.date.getLayoutParams();
				dateParams.rightMargin = LEFT_MARGIN_SMALL;
                leftSideBigSlip.shareButton.setVisibility(View.GONE);

                leftSideBigSlip.calnoza = (ImageView) convertView
						.findViewById(R.id.calnoza_conversation);
				leftSideBigSlip.calnoza.setLayoutParams(slipParams);
				leftSideBigSlip.calnoza.setDrawingCacheEnabled(true);

				leftSideBigSlip.badge = (ImageView) convertView
						.findViewById(R.id.badge_conversation);

				leftSideBigSlip.userPhoto = (ImageView) convertView.findViewById(R.id.round_user_image);

				convertView.setTag(leftSideBigSlip);
			} else {
				leftSideBigSlip = (LeftSlipHolderLast) convertView.getTag();
			}
			
			// Setup calnoza image
            if(getItem(position).getCalnozaImage() != null){
                leftSideBigSlip.calnoza.setImageBitmap(getItem(position).getCalnozaImage());
            }else{
            	String imageUri = getItem(position).getImageUrl();
                imageLoader.displayImage(imageUri, leftSideBigSlip.calnoza,
                		CalnozaImageLoader.getOptions(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                note.setCalnozaImage(loadedImage);
                            }
                        });
            }
            
            leftSideBigSlip.date.setText(getItem(position).getTimeString());
            
			// Setup user image
            String userImageUri = getItem(position).getFromUser().getPhotoUrlLarge();
            imageLoader.displayImage(userImageUri, leftSideBigSlip.userPhoto,
            		CalnozaImageLoader.getRoundImageOptions());
            
            // Setup ColorBadge
            if (type == YouConversationFragment.GROUP) {
				Integer tmp = mColors.get(getItem(position).getFromUser());
				if (tmp == null) {
					tmp = getItem(position).getFromUser().getId() % 4;
				}
				leftSideBigSlip.badge.setImageDrawable(mFragment.getActivity()
						.getResources()
						.getDrawable(ColorPicker.getBadgeByColor(tmp)));
            }

            // Setup text
            leftSideBigSlip.text = getItem(position).getAllText();
            
            final LeftSlipHolderLast tmp = leftSideBigSlip;
            
            leftSideBigSlip.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (event != null) {
                        event.shareClick(getItem(position).getCalnozaImage(), tmp.text);
                    }
                }
            });
            
            leftSideBigSlip.calnoza.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(event!=null){
                        event.fullScreenClick(view, getItem(position).getCalnozaImage(), tmp.text);
                    }
                }
            });
		} else if (getItemViewType(position) == LAST_VIEW_RIGHT){
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.conversation_raw_right, parent, false);

				rightSlipHolderLast = new RightSlipHolderLast();
				rightSlipHolderLast.shareButton = (ImageView) convertView
						.findViewById(R.id.share_button);
				rightSlipHolderLast.date = (TextView) convertView
						.findViewById(R.id.date_conversation);

				RelativeLayout.LayoutParams slipParams;
				// With the same 1080-pixel width and a factor of 3, this gives 1080 - 75 - 75 =
				// 930 before the proportion is applied.
				slipParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.MATCH_PARENT, (int) ((DisplayUtil.getScreenWidth() - RIGHT_MARGIN_SMALL - RIGHT_MARGIN_SMALL) * DrawMainView.WIDTH_TO_HEIGHT_PROPORTION));
				slipParams.setMargins(RIGHT_MARGIN_SMALL, ((int) (50 * DisplayUtil.dp())),
                        RIGHT_MARGIN_SMALL, 0);
				
				RelativeLayout.LayoutParams dateParams = (RelativeLayout.LayoutParams) rightSlipHolderLast.date.getLayoutParams();
				// The date gets the same 25-unit left margin as the slip it sits beside.
				dateParams.leftMargin = RIGHT_MARGIN_SMALL;
                rightSlipHolderLast.shareButton.setVisibility(View.GONE);

                rightSlipHolderLast.calnoza = (ImageView) convertView
						.findViewById(R.id.calnoza_conversation);
				rightSlipHolderLast.calnoza.setLayoutParams(slipParams);
				rightSlipHolderLast.calnoza.setDrawingCacheEnabled(true);

				rightSlipHolderLast.sentState = (ImageView) convertView
						.findViewById(R.id.sent_state);
				
				convertView.setTag(rightSlipHolderLast);
			} else {
				rightSlipHolderLast = (RightSlipHolderLast) convertView.getTag();
			}
			
			// Setup calnoza image
            if(getItem(position).getCalnozaImage() != null){
                rightSlipHolderLast.calnoza.setImageBitmap(getItem(position).getCalnozaImage());
            }else{
            	String imageUri = getItem(position).getImageUrl();
                imageLoader.displayImage(imageUri, rightSlipHolderLast.calnoza,
                		CalnozaImageLoader.getOptions(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                note.setCalnozaImage(loadedImage);
                            }
                        });
            }
            
            rightSlipHolderLast.date.setText(getItem(position).getTimeString());

			// Setup text
            rightSlipHolderLast.text = getItem(position).getAllText();
            
            final RightSlipHolderLast tmp = rightSlipHolderLast;
            
            rightSlipHolderLast.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (event != null) {
                        event.shareClick(getItem(position).getCalnozaImage(), tmp.text);
                    }
                }
            });
            
            rightSlipHolderLast.calnoza.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(event!=null){
                        event.fullScreenClick(view, getItem(position).getCalnozaImage(), tmp.text);
                    }
                }
            });
		} else if (getItemViewType(position) == RIGHT_SIDE_SLIP) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.conversation_raw_right, parent, false);
				rightHolder = new RightSlipHolder();

				rightHolder.shareButton = (ImageView) convertView
						.findViewById(R.id.share_button);

				rightHolder.date = (TextView) convertView
						.findViewById(R.id.date_conversation);

				RelativeLayout.LayoutParams slipParams;
                // With a factor of 3, this removes 150 on the left and 75 on the right from the
                // screen width.
                slipParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, (int) ((DisplayUtil.getScreenWidth() - LEFT_MARGIN_BIG - RIGHT_MARGIN_SMALL) * DrawMainView.WIDTH_TO_HEIGHT_PROPORTION));
                slipParams.setMargins(LEFT_MARGIN_BIG, ((int) (50 * DisplayUtil.dp())),
						RIGHT_MARGIN_SMALL, 0);
                rightHolder.shareButton.setVisibility(View.VISIBLE);

                rightHolder.calnoza = (ImageView) convertView
						.findViewById(R.id.calnoza_conversation);
				rightHolder.calnoza.setLayoutParams(slipParams);
                rightHolder.calnoza.setDrawingCacheEnabled(true);

				rightHolder.sentState = (ImageView) convertView
						.findViewById(R.id.sent_state);

				convertView.setTag(rightHolder);
			} else {
				rightHolder = (RightSlipHolder) convertView.getTag();
			}
            
            // Setup text
			rightHolder.text = getItem(position).getAllText();
            
            // set picture to image view
            if(getItem(position).getCalnozaImage() != null){
                rightHolder.calnoza.setImageBitmap(getItem(position).getCalnozaImage());
            }else{
            	String imageUri = getItem(position).getImageUrl();
                imageLoader.displayImage(imageUri, rightHolder.calnoza,
                		CalnozaImageLoader.getOptions(),
                        new SimpleImageLoadingListener() {
                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage){
                                super.onLoadingComplete(imageUri, view, loadedImage);
                                note.setCalnozaImage(loadedImage);
                            }
                        });
            }
            
            // time
            rightHolder.date.setText(getItem(position).getTimeString());

            final RightSlipHolder tmp = rightHolder;
            
            rightHolder.shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (event != null) {
                        event.shareClick(getItem(position).getCalnozaImage(), tmp.text);
                    }
                }
            });

            rightHolder.calnoza.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(event!=null){
                        event.fullScreenClick(view, getItem(position).getCalnozaImage(), tmp.text);
                    }
                }
            });
		} else if (getItemViewType(position) == LEFT_SIDE_COMMENT) {
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.text_message_left, parent, false);
				leftCommentHolder = new TextMessageLeftHolder();
				leftCommentHolder.comment = (TextView) convertView
						.findViewById(R.id.message_text);
				leftCommentHolder.date = (TextView) convertView
						.findViewById(R.id.text_message_date);
				leftCommentHolder.name = (TextView) convertView
						.findViewById(R.id.text_message_name);
				convertView.setTag(leftCommentHolder);
			} else {
				leftCommentHolder = (TextMessageLeftHolder) convertView
						.getTag();
			}

			// Show name for group chat
			if (type == YouConversationFragment.GROUP) {
				if (getItem(position).getFromUser() != null) {
					leftCommentHolder.name.setText(getItem(position)
							.getFromUser().getPenName());
					Integer tmp = mColors.get(getItem(position).getFromUser());
					if (tmp == null) {
						// Unlike the slip badges, a sender missing from mColors falls back to
						// color 0, not to the id modulo 4.
						tmp = 0;
					}
					leftCommentHolder.name.setTextColor(ColorPicker.getColor(tmp));
				}
			} else {
				// One-to-one chats hide the name and fix the row at 41 scaled units. Since type is
				// the same for every row, recycled views of this type always get this same height.
				leftCommentHolder.name.setVisibility(View.GONE);
				AbsListView.LayoutParams rowParams = new AbsListView.LayoutParams(
						AbsListView.LayoutParams.MATCH_PARENT, (int) (41 * DisplayUtil
								.dp()));
				convertView.setLayoutParams(rowParams);
			}
			// explanation text and time
            leftCommentHolder.date.setText(getItem(position).getTimeString());
			leftCommentHolder.comment.setText(getItem(position).getAllText());

		} else {
			// The only type left here is RIGHT_SIDE_COMMENT: the current user's own comments, or
			// comments with no sender or with sender id 0.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.text_message_right, parent, false);
				rightCommentHolder = new TextMessageRightHolder();
				rightCommentHolder.comment = (TextView) convertView
						.findViewById(R.id.message_text);
				rightCommentHolder.date = (TextView) convertView
						.findViewById(R.id.text_message_date);
				rightCommentHolder.send = (ImageView) convertView
						.findViewById(R.id.send_status);
				convertView.setTag(rightCommentHolder);
			} else {
				rightCommentHolder = (TextMessageRightHolder) convertView
						.getTag();
			}

            rightCommentHolder.date.setText(getItem(position).getTimeString());
			rightCommentHolder.comment.setText(getItem(position).getAllText());
			// Only an explicit false shows the v_send mark. Both true and null show vv_send.
			if (getItem(position).getIsRead() != null
					&& getItem(position).getIsRead() == false) {
				rightCommentHolder.send.setImageDrawable(mFragment
						.getResources().getDrawable(R.drawable.v_send));
			} else {
				rightCommentHolder.send.setImageDrawable(mFragment
						.getResources().getDrawable(R.drawable.vv_send));
			}

		}

		return convertView;
	}

	/**
	 * Asks for page index of the user or group conversation and merges it into mNotes on the main
	 * callback. newCalnoza is non-null only on the first call from the constructor.
	 */
	private void getNotes(final Calnoza newCalnoza) {
		Log.i("CalnoZa", "getNotes (pos, index): " + index);
		// Set before the request is sent, so onScroll cannot start a second request while this one
		// is running.
		isLoading = true;
		if (type == YouConversationFragment.USER) {
			RequestManager.getSlipsWithUser(index, friendId,
					new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            super.onSuccess(content);

                            // The first successful response of any page hides the progress bar.
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }

                            SlipsWithUserResponse mResponse = new Gson()
                                    .fromJson(content,
                                            SlipsWithUserResponse.class);
                            List<Calnoza> convList = mResponse.getNotes();
                            // On the first load with a locally created note, the page's last entry
                            // is dropped and newCalnoza is appended in its place, so the list
                            // ends with that local object.
                            if (newCalnoza != null && convList.size() > 0) {
                                convList.remove(convList.size() - 1);
                            }
                            if (newCalnoza != null) {
                                mNotes.add(newCalnoza);
                            }
                            // Older notes go in front. For example, a page of a to j with
                            // newCalnoza becomes a to i, then [newCalnoza], then [a, ..., i,
                            // newCalnoza].
                            mNotes.addAll(0, convList);

                            notifyDataSetChanged();

                            // The first page scrolls to the newest note. Later pages select the
                            // row that used to be at the top, which after prepending 10 notes sits
                            // at position 10, so the view stays on the same note.
                            if (index == 0) {
                                mList.setSelection(mNotes.size() - 1);
                            } else {
                                mList.setSelection(convList.size());
                            }
                            // Advanced only after the page is merged, so the next request asks for
                            // the page after this one.
                            index++;
                            isLoading = false;
                            // The count is taken after any removal for newCalnoza.
                            if (convList.size() < 10) {
                                noMoreLoading = true;
                            }
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            // index is left unchanged and noMoreLoading is not set, so the next
                            // scroll to the top requests the same page again.
                            super.onFailure(error, content);
                            isLoading = false;
                        }

					});
		} else {
			// Same merge, scroll and paging steps as the user branch, with the group request and
			// response type.
			RequestManager.getSlipsWithGroup(index, friendId,
					new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String content) {
                            super.onSuccess(content);

                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                            SlipsWithGroupResponse mResponse = new Gson()
                                    .fromJson(content,
                                            SlipsWithGroupResponse.class);
                            List<Calnoza> convList = mResponse.getNotes();
                            if (newCalnoza != null && convList.size() > 0) {
                                convList.remove(convList.size() - 1);
                            }
                            if (newCalnoza != null) {
                                mNotes.add(newCalnoza);
                            }
                            mNotes.addAll(0, convList);
                            notifyDataSetChanged();

                            if (index == 0) {
                                mList.setSelection(mNotes.size() - 1);
                            } else {
                                mList.setSelection(convList.size());
                            }
                            index++;
                            isLoading = false;
                            if (convList.size() < 10) {
                                noMoreLoading = true;
                            }
                            isLoading = false;
                        }

                        @Override
                        public void onFailure(Throwable error, String content) {
                            super.onFailure(error, content);
                            isLoading = false;
                        }

					});
		}
	}

    /**
     * Built for each header view, but getHeaderView never reads it back.
     */
    private static class HeaderHolder{
        TextView date;
    }
    
    private static class NoteViewHolder {
    	View sentArrow;
		TextView name;
		TextView sentDate;
		ImageView receiveArrow;
		TextView receiveDate;
		ImageView calnoza;
		ImageView isSent;
		String text;
	}
    
    /**
     * Views for the last row when another user sent it. The share button is hidden there, but a
     * click listener is still set on it.
     */
    private static class LeftSlipHolderLast{
    	ImageView shareButton;
    	ImageView calnoza;
    	ImageView badge;
    	TextView date;
    	ImageView userPhoto;
    	String text;
    }
    
    /**
     * Views for the current user's own last row. There is no badge or sender photo.
     */
    private static class RightSlipHolderLast{
    	ImageView calnoza; 
		ImageView shareButton;
		ImageView sentState;
		TextView date;
		String text;
    }

    /**
     * Views for the current user's own slips that are not last. text keeps the note text for the
     * click listeners.
     */
    private static class RightSlipHolder{
        ImageView calnoza;
        ImageView shareButton;
        ImageView sentState;
        TextView date;
        String text;
    }

    /**
     * Views for other users' slips that are not last, including the group color badge and the
     * round sender photo.
     */
    private static class LeftSlipHolder{
        ImageView calnoza;
        ImageView badge;
        ImageView shareButton;
        TextView date;
        ImageView userPhoto;
        String text;
    }
    
    /**
     * name is shown only in group chats.
     */
    private static class TextMessageLeftHolder{
    	TextView name;
    	TextView date;
    	TextView comment;
    }
    
    /**
     * send shows whether the other side has read the comment.
     */
    private static class TextMessageRightHolder{
    	TextView date;
    	TextView comment;
    	ImageView send;
    }


    /**
     * Every call from this adapter checks for null first.
     */
    public interface ConversationEvent{

        /**
         * Sent from a slip's share button, with the cached bitmap, which may be null, and the
         * note's full text.
         */
        public void shareClick(Bitmap slip, String text);

        public void bubbleView(View container, Bitmap slip, String text);

        /**
         * Sent when the slip image itself is tapped, with the tapped view as container.
         */
        public void fullScreenClick(View container, Bitmap slip, String text);

        /**
         * Called when the user starts a touch scroll on the list.
         */
        public void scrolling();

    }

}
