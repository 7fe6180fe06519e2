/*
 * Shows one conversation, either with a single user or with a group, as a list of slips in a
 * sticky-header list fed by a ConversationAdapter. A typed comment is added to the list at once
 * and then posted through RequestManager. In group mode the group info is fetched first, and the
 * adapter is only built once it arrives; in user mode the adapter is built right away. The
 * conversation partner is bound to the drawing page's DrawMainView on create and resume, and
 * unbound on hide. Drawn slips can be opened full screen, forwarded to the drawing page, shared or
 * saved as a photo.
 */
package com.calnoza.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.AppsFlyerConst;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.ConversationAdapter;
import com.calnoza.android.adapter.SlidePagerAdapter;
import com.calnoza.android.animation.Animate;
import com.calnoza.android.animation.AnimationEndListener;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetGroupInfoResponse;
import com.calnoza.android.api.response.objects.UserSlipRow;
import com.calnoza.android.content.Group;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.content.Time;
import com.calnoza.android.content.User;
import com.calnoza.android.util.CapturePhotoUtils;
import com.calnoza.android.util.ContactManager;
import com.calnoza.android.util.DisplayUtil;
import com.calnoza.android.util.KeyboardUtils;
import com.calnoza.android.util.SharingManager;
import com.calnoza.android.util.SoundPlayer;
import com.calnoza.android.view.KeyboardHandler;

import java.util.HashMap;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A view rather than an Android Fragment: both constructors finish by calling onCreateView, so
 * every field onCreateView reads must already be set when it runs.
 */
public class YouConversationFragment extends BaseView {

	private EditText mWriteComment;
	private RelativeLayout mViewPage;
	private View mDone;
	private ImageView mViewPageImage;
	private ImageView mSeparation;
	private View mWhatsapp;
	private View mFacebook;
	private View mTwitter;
	private View mEmail;
	private View mOptions;
	private View mDrawingPen;
	private TextView mSend;
	/**
	 * Stays null until showContent builds it, which in group mode only happens after group info
	 * loads. The scroll-to-end handlers and addSlip check it for null.
	 */
	private ConversationAdapter adapter;
	private StickyListHeadersListView mList;
	/**
	 * Holds a user id or a group id, depending on type. In user mode a value of -1 makes the send
	 * path also pass the contact's phone number.
	 */
	private int friendId;
	private ProgressBar bar;
	private String penName;
	/**
	 * Only GROUP is tested anywhere, so any other value behaves as USER.
	 */
	private int type;
	/**
	 * Null until getGroupInfo parses a response, and reset to null if parsing throws a
	 * NullPointerException. The options menu does nothing while it is null.
	 */
	private GetGroupInfoResponse groupInfo;
	private TextView groupUsers;
	/**
	 * Set only by the second constructor and passed unchanged to each ConversationAdapter; it
	 * stays null with the first constructor.
	 */
	private Calnoza newCalnoza;
	/**
	 * The row handed to DrawMainView. In group mode it is rebuilt from the fetched group once
	 * group info arrives.
	 */
	private UserSlipRow mUser;
	private ImageView bubbleMenuBottom;
	private ImageView bubbleMenuTop;
	
	public static final int GROUP = 1;
	public static final int USER = 2;
	
	/**
	 * Wraps the id and name in a Group or a User row according to type, then inflates the layout.
	 */
	public YouConversationFragment(TabActivity context, int friendId, String name, int type) {
		super(context);
		this.friendId = friendId;
		this.penName = name;
		this.type = type;
		if (type == GROUP) {
			this.mUser = new UserSlipRow(new Group(friendId, name));
			Log.d(CalnozaApplication.TAG, this.mUser.getGroup().toString());
		} else {
			this.mUser = new UserSlipRow(new User(friendId, name));
			Log.d(CalnozaApplication.TAG, this.mUser.getUser().toString());
		}
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onCreateView(inflater);
	}
	
	/**
	 * Takes the id and pen name from an existing row instead of building one.
	 */
	public YouConversationFragment(TabActivity context, UserSlipRow row, int type, Calnoza note) {
		super(context);
		this.mUser = row;
		this.friendId = row.getId();
		this.penName = row.getPenName();
		this.type = type;
		this.newCalnoza = note;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onCreateView(inflater);
	}
	
	@Override
	public void onCreateView(LayoutInflater inflater) {
		// Tells the tab adapter which conversation is open before any view is inflated.
		getActivity().getAdapter().updateConversation(this.friendId);
		View view = inflater.inflate(R.layout.conversation, null, false);
		addView(view);
		
		
		// These callbacks use mSend, mDrawingPen and mSeparation, which are assigned further down,
		// so they must not fire before onCreateView finishes. While the keyboard is up, the send
		// button replaces the drawing pen.
		keyboardHandler.addOnSoftKeyboardListener(new KeyboardHandler.OnSoftKeyboardListener() {
			
			@Override
			public void onShown() {
				mSend.setVisibility(View.VISIBLE);
				mDrawingPen.setVisibility(View.GONE);
				mSeparation.setVisibility(View.GONE);

				// Jumps to the last item half a second after the keyboard appears, so the newest
				// slip is visible above it.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (adapter != null)
							mList.setSelection(adapter.getCount()-1);
					}
				}, 500);
			}
			
			@Override
			public void onHidden() {
				mSend.setVisibility(View.GONE);
				mDrawingPen.setVisibility(View.VISIBLE);
				mSeparation.setVisibility(View.VISIBLE);
			}
		});

		mViewPage = (RelativeLayout)findViewById(R.id.view_page);
		mDone = findViewById(R.id.done_view_page);
		mViewPageImage = (ImageView)findViewById(R.id.calnoza_image);
		mWhatsapp = findViewById(R.id.whats_app_view_page);
		mFacebook = findViewById(R.id.facebook_view_page);
		mTwitter = findViewById(R.id.twitter_view_page);
		mEmail = findViewById(R.id.email_view_page);
		mOptions = findViewById(R.id.options_view_page);
		
		mList = (StickyListHeadersListView)view.findViewById(R.id.list);
		groupUsers = (TextView)findViewById(R.id.group_users_names);
		
		bubbleMenuBottom = (ImageView)findViewById(R.id.long_click_bottom_menu);
		bubbleMenuTop = (ImageView)findViewById(R.id.long_click_top_menu);
		
		bar = (ProgressBar)findViewById(R.id.progress_bar);
		// A null divider removes the separator lines between list rows.
		mList.setDivider(null);
		mDrawingPen = findViewById(R.id.drawing_pen);
		mDrawingPen.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// RIGHT_ITEM is the drawing page
				getActivity().getViewPager().setCurrentItem(SlidePagerAdapter.RIGHT_ITEM);
			}
		});
		
		mSend = (TextView)findViewById(R.id.conversation_send_button);
		mSend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The text watcher strips spaces, so an entry made only of spaces arrives here
				// empty and is ignored.
				if (!mWriteComment.getText().toString().equals("")) {
					KeyboardUtils.hideKeyboard(mWriteComment);
					// The slip is built locally and shown through addSlip before the server call,
					// so it appears without waiting for a response.
					Calnoza newSlip = new Calnoza();
					newSlip.setIsRead(false);
					newSlip.setAllText(mWriteComment.getText().toString());
					newSlip.setTime(Time.getCurrentTime());

					if (type == GROUP) {
						// Group slips carry the current user as sender; user slips below get no
						// sender.
						newSlip.setType(650);
						newSlip.setFromUser(CalnozaApplication.getCurrentUser());
						addSlip(newSlip);
						// The request reads the text from the field again, which works only
						// because the field is cleared after both branches have queued their
						// requests.
						RequestManager.slipGroupComment(mWriteComment.getText().toString(), friendId, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String response) {
								super.onSuccess(response);
								// Sending to AppsFlyer
								if (getActivity() != null)
									AppsFlyerLib.sendTrackingWithEvent(getActivity().getApplicationContext(), AppsFlyerConst.UserPublishedSlip, "");
							}				
						});
					} else {
						newSlip.setType(600);
						addSlip(newSlip);
						// The phone number is sent only when friendId is -1. It stays empty
						// otherwise, or when the user has no number.
						String phoneNumber = "";
						if (friendId == -1)
							phoneNumber = mUser.getUser().getPhoneNumber() != null ? mUser.getUser().getPhoneNumber() : "";
						RequestManager.slipYouComment(mWriteComment.getText().toString(), friendId, phoneNumber, new AsyncHttpResponseHandler() {
							@Override
							public void onSuccess(String response) {
								super.onSuccess(response);
								if (getActivity() != null) {
									if (getActivity() != null)
										AppsFlyerLib.sendTrackingWithEvent(getActivity().getApplicationContext(), AppsFlyerConst.UserPublishedSlip, "");
								}
							}
						});
					}
					
					// Clearing the field fires the text watcher, which turns the send button back
					// to gray.
					mWriteComment.setText("");
				}
			}
		});
		
		mSeparation = (ImageView)findViewById(R.id.separation);
		
		mWriteComment = (EditText)findViewById(R.id.write_comment);
		// Recolors the send button on every change and strips every space. Setting the text inside
		// onTextChanged re-enters the watcher once; that second pass finds no spaces and stops.
		// For example, "a b" becomes "ab", with the cursor at 2.
		mWriteComment.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0)
					mSend.setTextColor(getResources().getColor(R.color.app_blue));
				else
					mSend.setTextColor(getResources().getColor(R.color.gray_text));
				
				if (s.toString().contains(" ")) {
					mWriteComment.setText(s.toString().replace(" ", ""));
					mWriteComment.setSelection(s.toString().replace(" ", "").length());
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
		
		// Tapping the input field scrolls the list to its last slip.
		mWriteComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (adapter != null)
					mList.setSelection(adapter.getCount()-1);
			}
		});
		
		(findViewById(R.id.arrow_back)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The keyboard is hidden before popping, so it doesn't stay open over the previous
				// screen.
				KeyboardUtils.hideKeyboard(mWriteComment);
				getActivity().getAdapter().popCurrentStack();
			}
		});
		
		ImageView options = (ImageView)findViewById(R.id.options);
		// The options button exists only for groups; in user mode it is hidden and gets no
		// listener.
		if (type == GROUP) {
			options.setVisibility(View.VISIBLE);
			options.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Taps are ignored until getGroupInfo has stored a response.
					if (groupInfo != null) {
						// Public groups only offer leaving. Other groups also offer editing, which
						// pushes a GroupFragment onto the current stack. The last item, Cancel,
						// only dismisses.
						if (groupInfo.getGroup().isPublic()) {
							final CharSequence[] items = {"Leave Group", "Cancel"};
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setItems(items, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									if (item == 0) {
										leaveGroup();
									}
									dialog.dismiss();
								}
							});
							builder.show();
						} else {
							final CharSequence[] items = {"Leave Group", "Edit Group", "Cancel"};
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setItems(items, new DialogInterface.OnClickListener() {
							    @Override
							    public void onClick(DialogInterface dialog, int item) {
							    	if (item == 0) {
							    		leaveGroup();
							    	}
							    	else if (item == 1) {
							    		getActivity().getAdapter().getCurrentStack().addView(new GroupFragment(getActivity(), friendId));
							    	}
							    	dialog.dismiss();
							    }
							});
							builder.show();
						}
					}
				}
			});
		}
		else
			options.setVisibility(View.GONE);
		
		// Tapping anywhere on the root layout hides the keyboard.
		view.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboard(mWriteComment);
			}
		});
		// ACTION_DOWN records the start time and position. For example, a press at (100,200)
		// released at (110,215) after 300 ms hides the keyboard, while a 25-pixel move or a 600 ms
		// hold does not. Returning false leaves scrolling and item clicks to the list.
		mList.setOnTouchListener(new View.OnTouchListener() {
			private long time;
			private float x;
			private float y;
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					time = System.currentTimeMillis();
					x = event.getX();
					y = event.getY();
				} 

				// a short tap on the list hides the keyboard
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (Math.abs(x-event.getX())<20 && Math.abs(y-event.getY())<20) 
						if (System.currentTimeMillis() - time < 500) 
							KeyboardUtils.hideKeyboard(mWriteComment);
				} 
				return false;
			}
		});
		
		// The header shows the pen name first; in group mode it is replaced with the group name
		// once info loads.
		TextView tv = (TextView)findViewById(R.id.name_in_header);
		tv.setText(this.penName);
		tv.setTypeface(CalnozaApplication.AdelleSansSemiBold);
		// Group mode fills the list only after the group info request succeeds, while user mode
		// fills it at once.
		if (type == GROUP) {
			getGroupInfo(true);
		}
		else {
			showContent();
		}
		// Binds the partner to the drawing page; hideView unbinds it and resumeView binds it
		// again.
		getActivity().getPagerAdapter().getDrawMainView().setUser(mUser);
	}

	
	
	/**
	 * Asks for confirmation before calling the server. On success, it refreshes the YouFragment at
	 * the bottom of the You stack and pops this screen; a failed request changes nothing.
	 */
	private void leaveGroup() {
		new AlertDialog.Builder(getActivity())
		.setTitle("Leaving group")
    .setMessage("Are you sure you want to leave the group?")

    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
			RequestManager.removeUserFromGroup(friendId, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					// Assumes the first view of the You stack is a YouFragment.
					YouFragment you = (YouFragment) getActivity().getAdapter().getYou().getStack().get(0);
					you.refresh();
					getActivity().getAdapter().popCurrentStack();
				}
			});
        }
    })
    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
        // Does nothing beyond the dialog closing.
        public void onClick(DialogInterface dialog, int which) {
        }
    })
    .show();
	}
	
	@Override
	public void hideView() {
		getActivity().getPagerAdapter().getDrawMainView().unsetUser();
	}
	/**
	 * Refetches group info on resume with showContent false, so the names and header update but
	 * the adapter is not rebuilt.
	 */
	@Override
	public void resumeView() {
		getActivity().getPagerAdapter().getDrawMainView().setUser(mUser);
		if (this.type == GROUP) {
			getGroupInfo(false);
		}
	}
	
	@Override
	protected void showContent() {
		
		// Returns before building anything while the inherited animationFinished flag is false.
		if (!animationFinished)
			return;
		
		// Each call builds a new adapter. In group mode it also maps each member to their color
		// for the adapter, so group slips can be colored per user.
		if (type == GROUP) {
			if (groupInfo != null) {
				HashMap<User, Integer> colors = new HashMap<User, Integer>();
				for (User user : groupInfo.getGroup().getUsersInGroup()) {
					colors.put(user, user.getColor());
				}
				adapter = new ConversationAdapter(friendId, YouConversationFragment.this, mList, colors, type, newCalnoza, bar);
				((TextView)findViewById(R.id.name_in_header)).setText(groupInfo.getGroup().getName());
			}
		} else {
			adapter = new ConversationAdapter(friendId, YouConversationFragment.this, mList, null, type, newCalnoza, bar);
		}
		// In group mode without group info the adapter can still be null; the listener is then
		// skipped, and the list is given a null adapter below.
		if (adapter != null)
		adapter.setListener(new ConversationAdapter.ConversationEvent() {
			
			float touchX = 0;
			@Override
			public void fullScreenClick(final View v, final Bitmap drawingCache, final String text) {	
				KeyboardUtils.hideKeyboard(mWriteComment);
				
				Animation aShow = Animate.alphaShow();
				
				mViewPage.startAnimation(aShow);
				mViewPage.setVisibility(View.VISIBLE);
				// The image height is the screen width minus the 10-pixel side margins, scaled by
				// the drawing's proportion. On a 1080-pixel-wide screen that is 1060 times
				// DrawMainView.WIDTH_TO_HEIGHT_PROPORTION, with a top margin of 100 dp.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ( int )((DisplayUtil.getScreenWidth()-20)*DrawMainView.WIDTH_TO_HEIGHT_PROPORTION));
				params.setMargins(10, (int)(100*DisplayUtil.dp()), 10, 0);											
				mViewPageImage.setLayoutParams(params);
				mViewPageImage.setImageBitmap(drawingCache);
				
				mViewPage.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hideViewPage();
					}
				});
				mDone.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						hideViewPage();
					}
				});
				mWhatsapp.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharingManager.sendViaWhatsUp(drawingCache, getActivity());
					}
				});
				mFacebook.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharingManager.shareOnFacebook(drawingCache, text, getActivity());
					}
				});
				mTwitter.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharingManager.sendViaTwitter(drawingCache, getActivity());
					}
				});
				mEmail.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						SharingManager.sendViaEmail(drawingCache, getActivity());
					}
				});
				mOptions.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Item indices are fixed: 0 forwards, 1 saves and 2 only dismisses.
						final CharSequence[] items = {"Forward", "Save as Photo", "Cancel"};
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Choose an action");
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    @Override
						    public void onClick(DialogInterface dialog, int item) {
						    	if (item == 0)
						    		forward(drawingCache);
						    	else if (item == 1)
						    		saveToPhotos(drawingCache);
						    	else if (item == 2)
						    		dialog.dismiss();
						    }
						});
						builder.show();
					}
				});
			}

			@Override
			public void shareClick(final Bitmap drawingCache, final String text) {
				
				// Item indices are fixed: 0 forwards, 1 opens the share menu, 2 saves and 3
				// cancels. Each choice dismisses the dialog.
				final CharSequence[] items = {"Forward", "Share", "Save as photo", "Cancel"};
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Choose an action");
				builder.setItems(items, new DialogInterface.OnClickListener() {
				    @Override
				    public void onClick(DialogInterface dialog, int item) {
				    	if (item == 0) {
							forward(drawingCache);
				    		dialog.dismiss();
				    	} else if (item == 1) {
							share(drawingCache, text);
				    		dialog.dismiss();
				    	} else if (item == 2) {
				    		saveToPhotos(drawingCache);
				    		dialog.dismiss();
				    	} else if (item == 3) {
				    		dialog.dismiss();
				    	}
				    }
				});
				builder.show();
			}

			@Override
			public void bubbleView(View view, Bitmap drawingCache, String text) {
				int[] location = new int[2];
				view.getLocationOnScreen(location);
				Log.i("calnoza", "Long click: "+location[0]+","+location[1]);

			}

			@Override
			public void scrolling() {
				hideBubble(bubbleMenuBottom);
				hideBubble(bubbleMenuTop);
			}
		});
		
		mList.setAdapter(adapter);
	}
	
	/**
	 * The overlay stays visible while it fades and is set to GONE only when the fade ends.
	 */
	private void hideViewPage() {
		Animation aHide = Animate.alphaHide();
		mViewPage.startAnimation(aHide);
		aHide.setAnimationListener(new AnimationEndListener() {
			
			@Override
			public void onAnimationEnd(Animation animation) {
				mViewPage.setVisibility(View.GONE);
			}
		});
	}
	
	/**
	 * Hidden menus are left alone. A visible one fades first and is set to GONE at the end of the
	 * animation.
	 */
	private void hideBubble(final ImageView bubbleMenu) {
		if (bubbleMenu.getVisibility() == View.VISIBLE) {
			Animation aHide = Animate.alphaHide();
			aHide.setAnimationListener(new AnimationEndListener() {
				
				@Override
				public void onAnimationEnd(Animation animation) {
					bubbleMenu.setVisibility(View.GONE);
				}
			});
			bubbleMenu.startAnimation(aHide);
		}
	}

	/**
	 * Loads the bitmap as the background of the DrawMainView at the bottom of the drawing stack,
	 * after clearing its current slip. It then pops the You stack and switches the pager to the
	 * drawing page.
	 */
	void forward(Bitmap background) {
		Log.i("calnoza", "Forward");
		DrawMainView draw = (DrawMainView) getActivity().getAdapter().getDrawing().getStack().get(0);
		draw.deleteSlip(false);
		draw.setBackground(Bitmap.createBitmap(background));
		draw.slipToMode();
		getActivity().getAdapter().getYou().popView();
		getActivity().getViewPager().setCurrentItem(SlidePagerAdapter.RIGHT_ITEM);

	}
	
	void share(final Bitmap bm, final String text) {
		Log.i("calnoza", "Share");
		// Item indices are fixed: 0 Facebook, 1 Twitter, 2 WhatsApp and 3 dismiss.
		final CharSequence[] items = {"Share on Facebook","Share on Twitter", "Send via WhatsApp", "Cancel"};
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose an action");
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int item) {
		    	if (item == 0)
		    		SharingManager.shareOnFacebook(bm, text, getActivity());
		    	else if (item == 1)
		    		SharingManager.sendViaTwitter(bm, getActivity());
		    	else if (item == 2)
		    		SharingManager.sendViaWhatsUp(bm, getActivity());
		    	else if (item == 3)
		    		dialog.dismiss();
		    }
		});
		builder.show();
	}

	/**
	 * Saves through CapturePhotoUtils with an empty title and description. The toast is shown
	 * whatever the insert returns.
	 */
	void saveToPhotos(Bitmap bm) {
		Log.i("calnoza", "SaveToPhotos");
		 CapturePhotoUtils.insertImage(getActivity().getContentResolver(), bm, "", "");
		 Toast.makeText(getActivity().getBaseContext(), "Image saved", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Unlike addSlip, this plays no sound and does not check for a missing adapter, so it needs
	 * showContent to have built one.
	 */
	public void add(Calnoza slip) {
		adapter.add(slip);
	}
	/**
	 * Reads the adapter back from the list, so it returns what showContent last set, including
	 * null.
	 */
	public ConversationAdapter getAdapter() {
		return (ConversationAdapter)this.mList.getAdapter();
	}
	
	public void newSlip(Calnoza slip) {

		// Sends a request whose success handler adds nothing beyond the base class; the list is
		// updated only through addSlip below.
		RequestManager.getSlipsWithUser(0, friendId, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
			}
		});
		// Slips from anyone other than this conversation's partner are not shown.
		if (friendId == slip.getFromUser().getId())
			addSlip(slip);
	}
	
	/**
	 * Without an adapter the slip is dropped silently; otherwise it is appended and the new-slip
	 * sound plays.
	 */
	public void addSlip(Calnoza slip) {
		if (adapter != null) {
			adapter.add(slip);
			SoundPlayer.playMusic(R.raw.conversation_new_slip);
		}
	}
	
	/**
	 * Slips for other groups are ignored.
	 */
	public void newGroupSlip(Calnoza slip, Group group) {
		if (group.getId() == friendId) {
			addSlip(slip);
		}
	}
	
	/**
	 * Parses the group with Gson and fills the members line, then rebuilds mUser from the group
	 * and rebinds it to the drawing page. If a NullPointerException is thrown along the way,
	 * groupInfo goes back to null, and any UI updates made before the failure stay in place.
	 */
	public void getGroupInfo(final boolean showContent) {
		RequestManager.getGroupInfo(friendId, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {				
				super.onSuccess(response);
				try {
					groupInfo = new Gson().fromJson(response, GetGroupInfoResponse.class);
					// This local string shadows the groupUsers field, which is why the TextView is
					// reached through YouConversationFragment.this.
					String groupUsers = "";
					for (User u : groupInfo.getGroup().getUsersInGroup()) {
						// A member's pen name is replaced with the one stored for their phone
						// number in the local contacts, when there is one.
						User user = ContactManager.getUser(u.getPhoneNumber());
						if (user != null) {
							u.setPenName(user.getPenName());
						}
						// Names are joined with a comma and a space. For example, members A, B and
						// C give "A", then "A, B", then "A, B, C".
						if (!groupUsers.equals("")) {
							groupUsers += ", " + u.getPenName();
						}
						else {
							groupUsers = u.getPenName();
						}
					}
					YouConversationFragment.this.groupUsers.setText(groupUsers);
					YouConversationFragment.this.groupUsers.setVisibility(View.VISIBLE);
					mUser = new UserSlipRow(groupInfo.getGroup());
					getActivity().getPagerAdapter().getDrawMainView().setUser(mUser);
					
					((TextView)findViewById(R.id.name_in_header)).setText(groupInfo.getGroup().getName());
					// Only the first load from onCreateView builds the list; later refreshes from
					// resumeView pass false.
					if (showContent) {
						showContent();
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
					groupInfo = null;
				}
			}
		});
	}
}
