/*
 * The drawing page where the user builds a note from typed text, doodles and cutouts, then sends
 * it to a chosen person or group. An int `state` (EMPTY_NOTE, WRITE_TEXT_MODE, DRAW_DOODLE_MODE,
 * DRAW_CUTOUT_MODE, SLIP_TO_MODE) decides how keyboard, back, send and trash events are handled.
 * slipToMode is the hub that rebuilds the button row and returns the state to EMPTY_NOTE or
 * SLIP_TO_MODE. The editing modes raise the note with upCalnoza, and downCalnoza lowers it again
 * and hands control back to slipToMode. Sending posts the note's drawing cache through
 * RequestManager, texts a link to recipients the server marks non-active, and clears the note. A
 * separate chain of paged requests counts conversations with new slips for the badge, and static
 * MediaPlayers play the sound effects and the looping doodle music.
 */
package com.calnoza.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.AppsFlyerConst;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.SlidePagerAdapter;
import com.calnoza.android.adapter.ViewStackAdapter;
import com.calnoza.android.animation.Animate;
import com.calnoza.android.animation.AnimationEndListener;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetYou;
import com.calnoza.android.api.response.CalnozaResponse;
import com.calnoza.android.api.response.objects.UserSlipRow;
import com.calnoza.android.content.Picture;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.content.User;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.DisplayUtil;
import com.calnoza.android.util.Utils;
import com.calnoza.android.util.preferences.UserPreferences;
import com.calnoza.android.view.KeyboardHandler;
import com.calnoza.android.view.MovableViewContainer;
import com.calnoza.android.view.CalnozaView;
import com.calnoza.android.view.cutout.CutoutLayout;
import com.calnoza.android.view.doodle.EditDoodleView;
import com.calnoza.android.view.drawing.ResizableBitmapView;

import java.util.HashMap;
import java.util.Map;

public class DrawMainView extends BaseView {

    /**
     * The note's height is its width times this factor. For example, a 1080 px screen at density 3
     * leaves 1050 px after the two 15 px margins, giving a height of (int)(1050 * 0.824675) = 865
     * px.
     */
    public static final float WIDTH_TO_HEIGHT_PROPORTION = 0.824675f;
    /**
     * These are raw pixel targets, not scaled by density. trashAnimation moves a view by (TRASH_X
     * - x, TRASH_Y - y), so an object at (100, 300) travels 300 px right and 600 px down.
     */
    static final float TRASH_X = 400;
    static final float TRASH_Y = 900;
    /**
     * This one duration, in milliseconds, is shared by the send flight, the up and down slides of
     * the note, the delay in clearDrawing and the delay before the big buttons start animating.
     */
    static final int SLIP_ANIMATION_DURATION = 300;

    /**
     * These are the values of `state`. Only EMPTY_NOTE and SLIP_TO_MODE let the keyboard open
     * write mode, and EMPTY_NOTE is the one state in which onBackPressed does not consume the
     * press.
     */
    private static final int EMPTY_NOTE = 0;
    private static final int WRITE_TEXT_MODE = 1;
    private static final int DRAW_DOODLE_MODE = 2;
    private static final int DRAW_CUTOUT_MODE = 3;
    private static final int SLIP_TO_MODE = 4;


    /**
     * This static map is shared by every instance and keyed by picture id. drawDoodle only reads
     * from it, so a picture must be stored under its id before drawDoodle is called with that id.
     */
    public static final Map<Long, Picture> PICTURES = new HashMap<Long, Picture>();

    /**
     * These margins are fixed in pixels once, when the class loads. At density 3 they come to 15,
     * 15 and 180 px.
     */
    static final int LEFT_MARGIN = (int) (5 * DisplayUtil.dp());
    static final int RIGHT_MARGIN = (int) (5 * DisplayUtil.dp());
    static final int TOP_MARGIN = (int) (60 * DisplayUtil.dp());

    /**
     * This delay is 370 ms, which is 70 ms longer than the 300 ms send flight. The contacts screen
     * therefore appears only after the thumbnail has left.
     */
    private static final long SLIP_ANIMATION_DELAY = 370L;

    /**
     * This is the distance the right-hand small buttons are pushed past the right edge while the
     * keyboard is hidden. onKeyboardShow slides them back in from this offset.
     */
    private static final int RIGHT_LITTLE_BUTTONS_MARGIN = (int) (55 * DisplayUtil.dp());

    private int state = EMPTY_NOTE;

    private RelativeLayout rootView;
    private ImageView mWriteButton, mDoodleButton;
    private ImageView mSmallWriteButton, mSmallDoodleButton, mSmallCutoutButton;
    private ImageView mChatIcon, mSettings, mBackIcon;
    private ImageView mResetButton;
    private View mDrawingTrash;
    private ViewGroup mButtons;
    private ImageView mSlipButton;
    private ImageView mSlipButtonFrame;
    private TextView mSlipButtonText;
    private TextView mUserTitle;

    private ImageView mFinishWriting;
    private ImageView mCutoutButton;
    private CalnozaView calnozaView;
    private EditDoodleView mEditDoodle;

    private ProgressBar mProgress;
    /**
     * This flag guards against a double send. The slip button sets it, and it is cleared by the
     * sendSlip callbacks or by setIsSendingSlip.
     */
    private boolean isSendingSlip = false;
    private boolean isKeyboardShowing = false;

    /**
     * The big buttons are ordered write, cutout, doodle. The array is handed as a whole to the
     * looping resize animation.
     */
    private View[] bigButtons;
    private RelativeLayout mButtonContainer;
    private View mBigButtons;
    private RelativeLayout mTopButtonContainer;
    private RelativeLayout mTopButtonContainerUser;

    /**
     * This is the chosen recipient. When it is null, tapping the slip button opens the contact
     * picker instead of sending straight away.
     */
    private UserSlipRow mUser = null;
    private Animate bigButtonsAnimate;

    /**
     * This flag keeps showBigButtonsAnimation from starting a second loop while one is running.
     * cancelBigButtonsAnimation clears it.
     */
    private boolean bigButtonsAnimating = false;

    private CutoutLayout mCutoutLayout;

    /**
     * This is true while the cutout screen is open and is restored from the "cutout" key of the
     * saved state. That lets capturedBitmap reopen the cutout screen after the view is rebuilt.
     */
    private boolean cutout = false;

    boolean ignore = false;

    private KeyboardHandler keyboardHandler;
    private TextView mBadge;
    private LinearLayout mRightLittleButtonsLayout;

    /**
     * The keyboard handler must be stored before initView runs, because initView registers the
     * draw listener on it. It may be null, in which case no keyboard callbacks are wired.
     */
    public DrawMainView(TabActivity context, KeyboardHandler keyboard, UserSlipRow user, Bundle savedInstanceState) {
        super(context);
        keyboardHandler = keyboard;
        if (savedInstanceState != null) {
            cutout = savedInstanceState.getBoolean("cutout");
        }
        initView();
    }

    /**
     * Marking the background as set makes isCalnozaEmpty report a non-empty note, so a note with
     * only a background can be sent.
     */
    public void setBackground(Bitmap bitmap) {
        calnozaView.setBackgroundDrawable(new BitmapDrawable(bitmap));

        calnozaView.setBackgroundSet(true);
    }

    public UserSlipRow getUser() {
        return mUser;
    }

    /**
     * This shows the recipient's pen name and swaps the general top bar for the recipient bar.
     * From then on the slip button shows the recipient's picture instead of the generic icon.
     */
    public void setUser(UserSlipRow user) {
        Log.i("Calnoza", "Set a user");
        mUser = user;
        mUserTitle.setText(user.getPenName());
        mTopButtonContainer.setVisibility(View.GONE);
        mTopButtonContainerUser.setVisibility(View.VISIBLE);
        // The button is on unless the note is empty and has no background, the same test as
        // isCalnozaEmpty.
        setSlipButton(!(calnozaView.isEmpty() && !calnozaView.isBackgroundSet()));
    }

    /**
     * This reverses setUser. The general top bar comes back, and the slip button returns to the
     * generic on/off drawables.
     */
    public void unsetUser() {
        Log.i("Calnoza", "Unset user");
        mUser = null;
        mTopButtonContainer.setVisibility(View.VISIBLE);
        mTopButtonContainerUser.setVisibility(View.GONE);
        setSlipButton(!(calnozaView.isEmpty() && !calnozaView.isBackgroundSet()));
    }

    /**
     * With a recipient, an on button shows their picture in colour and an off button shows it in
     * grey. A cached bitmap is used when there is one; otherwise the small image URL is loaded
     * with the matching round options. Without a recipient, fixed drawables are used and the label
     * is hidden. The frame mask always matches on/off.
     */
    void setSlipButton(boolean on) {
        mSlipButton.setVisibility(View.VISIBLE);
        if (mUser != null) {
            mSlipButtonText.setVisibility(View.VISIBLE);
            if (on) {
                if (mUser.getImage() != null) {
                    mSlipButton.setImageBitmap(mUser.getImage());
                } else {
                    CalnozaImageLoader.getInstance(getContext()).displayImage(mUser.getSmallImageUrl(), mSlipButton, CalnozaImageLoader.getRoundImageOptions());
                }
                mSlipButtonText.setTextColor(getResources().getColor(R.color.app_blue));
                mSlipButtonFrame.setImageDrawable(getResources().getDrawable(R.drawable.slip_button_mask_on));
            } else {
                if (mUser.getImage() != null) {
                    mSlipButton.setImageBitmap(Utils.toGrayscale(mUser.getImage()));
                } else {
                    CalnozaImageLoader.getInstance(getContext()).displayImage(mUser.getSmallImageUrl(), mSlipButton, CalnozaImageLoader.getRoundImageGreyScaleOptions());
                }
                mSlipButtonText.setTextColor(getResources().getColor(R.color.gray_text));
                mSlipButtonFrame.setImageDrawable(getResources().getDrawable(R.drawable.slip_button_mask_off));
            }
        } else {
            mSlipButtonText.setVisibility(View.INVISIBLE);
            if (on) {
                mSlipButton.setImageDrawable(getResources().getDrawable(R.drawable.slip_button_on));
                mSlipButtonFrame.setImageDrawable(getResources().getDrawable(R.drawable.slip_button_mask_on));
            } else {
                mSlipButton.setImageDrawable(getResources().getDrawable(R.drawable.slip_button_off));
                mSlipButtonFrame.setImageDrawable(getResources().getDrawable(R.drawable.slip_button_mask_off));
            }
        }
    }

    /**
     * This drops a thumbnail of the note out of the screen. For example, on a 1080x1920 screen at
     * density 3 the thumbnail is 360x296, with a left margin of 540-180=360 and a top margin of
     * 960-148-150=662. It then falls 1920-662=1258 px over 300 ms and is removed from the view
     * when the animation ends.
     */
    private void showSendSlipAnimation() {
        calnozaView.invalidate();
        final ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(calnozaView.getDrawingCache());
        final int width = (int) (DisplayUtil.getScreenWidth() / 3.0f);
        final int height = (int) (width * WIDTH_TO_HEIGHT_PROPORTION);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        params.leftMargin = (int) (DisplayUtil.getScreenWidth() / 2.0f - width / 2);
        params.topMargin = (int) (DisplayUtil.getScreenHeight() / 2.0f - height / 2 - 50 * DisplayUtil.dp());
        imageView.setLayoutParams(params);
        addView(imageView);
        Animation anim = Animate.moveToXY(0, DisplayUtil.getScreenHeight() - params.topMargin, SLIP_ANIMATION_DURATION);
        imageView.startAnimation(anim);
        this.playMusic(R.raw.rip_page_sound);
        anim.setAnimationListener(new AnimationEndListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                removeView(imageView);
            }
        });
    }

    /**
     * The slip is built locally from the current drawing cache, marked unread and stamped with the
     * current time.
     */
    public Calnoza createSlip() {
        Calnoza calnoza = new Calnoza();
        calnoza.setCalnozaImage(Bitmap.createBitmap(calnozaView.getDrawingCache()));
        calnoza.setIsRead(false);
        Time t = new Time();
        t.setToNow(); // get the current time
        // The month field of android.text.format.Time runs from 0 to 11, so 1 is added to get 1 to
        // 12.
        calnoza.setTime(new com.calnoza.android.content.Time(t.year, t.month + 1, t.monthDay, t.hour, t.minute, t.second));
        return calnoza;
    }

    /**
     * This relies on the top of the You stack being a YouConversationFragment and its bottom a
     * YouFragment. Any other fragment there throws ClassCastException. The pager is then switched
     * to the conversations page.
     */
    private void addSentSlip() {
        YouConversationFragment you = (YouConversationFragment) getActivity().getAdapter().getYou()
                .getLast();
        // This shows the sent slip in the open conversation right away, without waiting for a
        // reload.
        you.add(createSlip());
        getActivity().getViewPager().setCurrentItem(SlidePagerAdapter.LEFT_ITEM);
        YouFragment youFragment = ((YouFragment) getActivity().getAdapter().getYou().getStack().get(0));
        youFragment.refresh();
    }

    /**
     * This returns the view's drawing cache directly, so its contents follow whatever the note
     * shows when it is read.
     */
    public Bitmap getPicture() {
        return calnozaView.getDrawingCache();
    }

    public String getText() {
        return calnozaView.getWords();
    }

    /**
     * When pushed is true, the flying animation and the local copy in the conversation are both
     * skipped. Only a response that does not start with "<string" is parsed as JSON; another one is
     * an error page and clears isSendingSlip at once. Otherwise isSendingSlip is cleared 500ms after
     * success or failure, and until then the slip button ignores taps.
     */
    public void sendSlip(final UserSlipRow user, String phoneNumber, final boolean pushed) {
        if (!pushed)
            showSendSlipAnimation();
        // A row with a user is a single recipient. Otherwise the row's group is used.
        if (user.getUser() != null) {
            Log.i("CalnoZa", "Sending to a user");
            RequestManager.slipToYOU(calnozaView.getDrawingCache(), calnozaView.getWords(), user.getId(), phoneNumber, false,
                    false, new AsyncHttpResponseHandler() {
                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);
				            AppsFlyerLib.sendTrackingWithEvent(getActivity().getApplicationContext(),
	                                AppsFlyerConst.UserPublishedSlip, "");
                            Log.i("CalnoZa", response);
                            if (!response.startsWith("<string")) {
                                CalnozaResponse calnozaResponse = new Gson().fromJson(response, CalnozaResponse.class);

                                // An id of -1 means the recipient had no id locally, so it is
                                // replaced by the id in the server's answer.
                                if (user.getUser().getId() == -1) {
                                    user.getUser().setId(calnozaResponse.getCalnoza().getToUser().getId());
                                }

                                // A non-active recipient is sent an SMS made of the sms_text
                                // string, a space and the web view URL.
                                if (calnozaResponse.getCalnoza().getToUser().getIsNonActive()) {
                                    user.getUser().setId(calnozaResponse.getCalnoza().getToUser().getId());
                                    String text = getResources().getString(R.string.sms_text) + " " + calnozaResponse.getWebViewUrl();
                                    String num = calnozaResponse.getCalnoza().getToUser().getPhoneNumber();
                                    Log.i("CalnoZa", "Sending Sms to a number: " + num + " with a text: " + text);
                                    SmsManager smsManager = SmsManager.getDefault();
                                    // Both sent and delivery intents are null, so no result of the
                                    // SMS comes back to this code.
                                    smsManager.sendTextMessage(num, null, text, null, null);
                                }
                                // The sound, the local copy and the clearing of the note happen
                                // only for a parsed response, not for an error page.
                                playMusic(R.raw.message_sent);
                                if (!pushed) {
                                    addSentSlip();
                                }
                                clearDrawing();
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        isSendingSlip = false;
                                        mProgress.setVisibility(View.GONE);
                                    }
                                }, 500);
                            } else {
                                isSendingSlip = false;
                                mProgress.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            super.onFailure(error);
                            // TODO Display connection error
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    isSendingSlip = false;
                                    mProgress.setVisibility(View.GONE);
                                }
                            }, 500);
                        }

                    });

        } else {
            Log.i("CalnoZa", "Sending to a group");
            RequestManager.slipToGroup(user.getGroup().getId(), calnozaView.getDrawingCache(), calnozaView.getWords(),
                    new AsyncHttpResponseHandler() {

                        @Override
                        public void onSuccess(String response) {
                            super.onSuccess(response);
                            
                            // This branch checks for a missing activity before tracking the event.
                            if (getActivity() != null)
		 	                {
                            AppsFlyerLib.sendTrackingWithEvent(getActivity().getApplicationContext(),
                                	AppsFlyerConst.UserPublishedSlip, "");
		 	                }
                            Log.i("CalnoZa", response);
                            if (!response.startsWith("<string")) {
                                CalnozaResponse calnozaResponse = new Gson().fromJson(response, CalnozaResponse.class);

                                // Every non-active member of the group gets its own SMS with the
                                // same text and link.
                                for (User u : calnozaResponse.getCalnoza().getToGroup().getUsersInGroup()) {
                                    if (u.getIsNonActive()) {
                                        String text = getResources().getString(R.string.sms_text) + " "
                                                + calnozaResponse.getWebViewUrl();
                                        String num = u.getPhoneNumber();
                                        Log.i("CalnoZa", "Sending Sms to a number: " + num + " with a text: " + text);
                                        SmsManager smsManager = SmsManager.getDefault();
                                        smsManager.sendTextMessage(num, null, text, null, null);
                                    }
                                }
                                playMusic(R.raw.message_sent);
                                if (!pushed)
                                    addSentSlip();
                                clearDrawing();
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        isSendingSlip = false;
                                        mProgress.setVisibility(View.GONE);
                                    }
                                }, 500);

                            } else {
                                isSendingSlip = false;
                                mProgress.setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            super.onFailure(error);
                            // TODO Display connection error
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    isSendingSlip = false;
                                    mProgress.setVisibility(View.GONE);
                                }
                            }, 500);
                        }

                    });
        }

    }

    /**
     * Other screens can set or release the send guard through this method. The progress bar is
     * hidden whichever value is passed.
     */
    public void setIsSendingSlip(boolean isSendingSlip) {
        this.isSendingSlip = isSendingSlip;
        mProgress.setVisibility(View.GONE);
    }

    /**
     * After SLIP_ANIMATION_DURATION the note is wiped and slipToMode runs. That call finds the
     * note empty, so it shows the big buttons and sets EMPTY_NOTE.
     */
    public void clearDrawing() {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                calnozaView.cleanCalnoZa();
                slipToMode();
            }
        }, SLIP_ANIMATION_DURATION);
    }

    @Override
    public void hideView() {
        // The pager stays blocked while this page is covered, and resumeView unblocks it again.
        getActivity().blockViewPager();
    }

    @Override
    public void resumeView() {
        getActivity().unblockViewPager();
        // Each resume restarts the unread count from zero.
        getMessageCount();
    }

    /**
     * The layout is inflated and added to this view before any lookups. The header is forced
     * hidden and the user profile is refreshed first.
     */
    public void initView() {
        CalnozaApplication.updateUserProfile();
        getActivity().forceHideHeader();
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.draw_main_view, null, false);
        this.setBackgroundColor(getResources().getColor(R.color.white));
        this.setLayoutParams(new android.view.ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        this.addView(view);

        if (keyboardHandler != null) {
            keyboardHandler.setDrawListener(new KeyboardHandler.OnSoftKeyboardListener() {

                @Override
                public void onShown() {
                    onKeyboardShow();
                }

                @Override
                public void onHidden() {
                    onKeyboardHide();
                }
            });
        }

        rootView = (RelativeLayout) view.findViewById(R.id.draw_fragment_root_layout);
        mWriteButton = (ImageView) view.findViewById(R.id.write_button);
        mDoodleButton = (ImageView) view.findViewById(R.id.doodle_button);
        mCutoutButton = (ImageView) view.findViewById(R.id.cutout_button);
        mSmallWriteButton = (ImageView) view.findViewById(R.id.write_small);
        calnozaView = (CalnozaView) view.findViewById(R.id.calnoza_view);
        mButtonContainer = (RelativeLayout) view.findViewById(R.id.button_container);
        mTopButtonContainer = (RelativeLayout) view.findViewById(R.id.top_button_container);
        mTopButtonContainerUser = (RelativeLayout) view.findViewById(R.id.top_button_container_user);
        mFinishWriting = (ImageView) view.findViewById(R.id.finish_writing);
        mSmallDoodleButton = (ImageView) view.findViewById(R.id.doodle_small);
        mSmallCutoutButton = (ImageView) view.findViewById(R.id.cutout_small);
        mChatIcon = (ImageView) view.findViewById(R.id.chat_icon);
        mSettings = (ImageView) view.findViewById(R.id.settings);
        mBackIcon = (ImageView) view.findViewById(R.id.back_icon);
        mResetButton = (ImageView) view.findViewById(R.id.reset_button);
        // From here on the lookups go through this view, which finds the children only because the
        // inflated layout was added above.
        mDrawingTrash = findViewById(R.id.drawing_trash);
        mButtons = (ViewGroup) findViewById(R.id.buttons);
        mBigButtons = findViewById(R.id.big_buttons);
        mSlipButton = (ImageView) findViewById(R.id.slip_button);
        mSlipButtonFrame = (ImageView) findViewById(R.id.slip_button_frame);
        mSlipButtonText = (TextView) findViewById(R.id.slip_button_text);
        mUserTitle = (TextView) findViewById(R.id.user_title_name);
        mBadge = (TextView) findViewById(R.id.message_count_badge);
        mRightLittleButtonsLayout = (LinearLayout) findViewById(R.id.right_little_buttons_layout);
        mProgress = (ProgressBar) findViewById(R.id.draw_progress_bar);

        // At start only the big buttons show, with their looping animation running. The small
        // buttons stay hidden until slipToMode or write mode brings them in.
        mButtons.setVisibility(View.GONE);
        bigButtons = new View[3];
        bigButtons[0] = mWriteButton;
        bigButtons[1] = mCutoutButton;
        bigButtons[2] = mDoodleButton;
        bigButtonsAnimate = new Animate();

        showBigButtonsAnimation();

        // Taps are ignored while the note is empty or a send is under way. With no recipient
        // chosen, the contacts screen slides in from the bottom after SLIP_ANIMATION_DELAY, 70ms
        // after the 300ms flight ends. A person recipient gets their phone number; a group gets null.
        mSlipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isCalnozaEmpty() && !isSendingSlip) {
                    Log.i("calnoza", "Sending slip");
                    mProgress.setVisibility(View.VISIBLE);
                    isSendingSlip = true;
                    if (mUser == null) {
                        showSendSlipAnimation();
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                getActivity().getAdapter()
                                        .getDrawing()
                                        .addView(new ContactsFragment(DrawMainView.this, getActivity()),
                                                ViewStackAdapter.BOTTOM);
                            }
                        }, SLIP_ANIMATION_DELAY);
                    } else if (mUser.getUser() != null)
                        sendSlip(mUser, mUser.getUser().getPhoneNumber(), false);
                    else
                        sendSlip(mUser, null, false);
                }
            }
        });
        mWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeMode();
            }
        });
        mSmallWriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                writeMode();
            }
        });
        mDoodleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEditDoodle();
            }
        });
        mSmallDoodleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showEditDoodle();
            }
        });
        mCutoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCutoutLayout();
            }
        });
        mSmallCutoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCutoutLayout();
            }
        });
        mFinishWriting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                calnozaView.hideKeyboard();
            }
        });
        mChatIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().getViewPager().setCurrentItem(SlidePagerAdapter.LEFT_ITEM);
            }
        });
        mBackIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                getActivity().getViewPager().setCurrentItem(SlidePagerAdapter.LEFT_ITEM);
            }
        });
        mSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                cancelBigButtonsAnimation();
                getActivity()
                        .getAdapter()
                        .getDrawing()
                        .addView(new EditProfileFragment(getActivity(), DrawMainView.this), ViewStackAdapter.BOTTOM);
            }
        });
        mResetButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                resetCalnoZa();
            }
        });
        mDrawingTrash.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                trashAnimation(calnozaView.getSelectedView());
            }
        });

        // While an object is dragged, the pager is blocked so the drag moves the object instead of
        // swiping the page. It is unblocked when the finger lifts.
        calnozaView.setListener(new MovableViewContainer.MovableContainerEvent() {

            @Override
            public void removeView(View v) {
                trashAnimation(v);
            }

            @Override
            public void onTouch(MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        getActivity().unblockViewPager();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        getActivity().blockViewPager();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void newSelection() {
                // Any new selection reveals the trash button. slipToMode and trashAnimation hide
                // it again once nothing is selected.
                mDrawingTrash.setVisibility(View.VISIBLE);
            }

            @Override
            public void noMoreSelection() {
            }
        });

        // endEditDoodle removes the doodle view only after its hide animation finishes.
        // editDoodleDone lowers the note and pauses the doodle music; its bitmap argument is not
        // read here, and onBackPressed passes null.
        editDoodleDone = new EditDoodleView.OnEditDoodleDone() {

            @Override
            public void endEditDoodle() {
                mEditDoodle.hideAnimation(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rootView.removeView(mEditDoodle);
                        getActivity().unblockViewPager();
                    }
                });
            }

            @Override
            public void editDoodleDone(Bitmap bitmap) {
                downCalnoza();
                DrawMainView.pauseMusicDoodle();
            }

        };

        // The cutout flag is cleared only when the hide animation ends, together with removing the
        // layout. cutoutDone just lowers the note.
        cutoutEvent = new CutoutLayout.OnCutoutEvent() {

            @Override
            public void endCutout() {
                mCutoutLayout.hideAnimation(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        rootView.removeView(mCutoutLayout);
                        cutout = false;
                        getActivity().unblockViewPager();
                    }
                });

            }

            @Override
            public void cutoutDone(Bitmap bitmap) {
                downCalnoza();
            }

        };
        getMessageCount();

        // The note's height comes from the screen width minus both margins. At 1080 px and density
        // 3 this is 1050 * 0.824675, or 865 px, placed 180 px down.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) ((DisplayUtil.getScreenWidth() - LEFT_MARGIN - RIGHT_MARGIN) * WIDTH_TO_HEIGHT_PROPORTION));
        params.setMargins(LEFT_MARGIN, TOP_MARGIN, RIGHT_MARGIN, 0);
        calnozaView.setLayoutParams(params);
    }

    private CutoutLayout.OnCutoutEvent cutoutEvent;

    private EditDoodleView.OnEditDoodleDone editDoodleDone;

    /**
     * `count` adds up conversations with new slips across pages, and `index` is the next page to
     * ask for. `chain` is a generation number, so answers from an older chain are dropped.
     */
    int count = 0;
    int index = 0;
    int chain = 0;

    /**
     * Both the total and the page index must go back to zero before paging starts again. Otherwise
     * a refresh would add onto the old total or begin mid-list. A chain still in flight stops at
     * its next answer.
     */
    public void getMessageCount() {
        count = 0;
        index = 0;
        chain++;
        request();
    }

    /**
     * The count never goes below zero, and the badge is redrawn every time.
     */
    public void decreaseCount() {
        if (count > 0) {
            count--;
        }
        unreadMessages(count);
    }

    /**
     * The pages are asked for one after another, each only after the previous answer. For example,
     * if pages 0 and 1 return rows and page 2 returns an empty array, three requests are made and
     * the badge is set after the third.
     */
    public void request() {
        final int mine = chain;
        RequestManager.getYou(CalnozaApplication.getCurrentUser().getId(), index, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(String response) {
                super.onSuccess(response);
                // `mine` is the chain number captured when this request was made. If
                // getMessageCount has run since, this answer is ignored and its paging stops.
                if (mine != chain)
                    return;
                GetYou you = new Gson().fromJson(response, GetYou.class);
                // A null array counts nothing and ends the paging, just as an empty one does.
                if (you.getArray() != null) {
                    for (UserSlipRow user : you.getArray()) {
                        if (user.getNewSlipsAmount() > 0)
                            count++;
                    }
                }
                if (you.getArray() != null && you.getArray().size() > 0) {
                    index++;
                    request();
                } else {
                    unreadMessages(count);
                }
            }

        });
    }

    /**
     * The view is removed from the note right after its 900 ms flight toward the trash point
     * starts. The end listener then hides the trash once no selection is left, and falls back to
     * slipToMode if the note is now empty. A null view does nothing.
     */
    private void trashAnimation(View v) {
        if (v != null) {
            final float startX = v.getX();
            final float startY = v.getY();
            Animation anim = Animate.moveToXY(TRASH_X - startX, TRASH_Y - startY, 900);
            anim.setAnimationListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    calnozaView.pauseInvalidate();
                    if (calnozaView.isSelectCacheEmpty()) {
                        mDrawingTrash.setVisibility(View.GONE);
                    }
                    if (isCalnozaEmpty()) {
                        slipToMode();
                    }
                }
            });
            v.startAnimation(anim);
            Animate animate = new Animate();
            animate.rotate(mDrawingTrash);
            calnozaView.destroyView(v);
            calnozaView.resumeInvalidate();

            playMusic(R.raw.delete_short);
        }
    }

    private void resetCalnoZa() {
        // Yes sits on the negative button and deletes the note with its sound. No, on the positive
        // button, does nothing.
        new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.delete_slip))
                .setMessage(getResources().getString(R.string.are_you_sure_to_delete_slip))
                .setNegativeButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSlip(true);
                    }
                })
                .setPositiveButton(android.R.string.no, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * This clears the objects and any selected text, then rebuilds the row through slipToMode.
     * Only a delete started by the user plays the folding sound.
     */
    public void deleteSlip(boolean fromUser) {
        calnozaView.cleanCalnoZa();
        calnozaView.clearSelectedTextView();
        slipToMode();
        if (fromUser)
            playMusic(R.raw.folding2);
    }

    /**
     * If text is being typed, the keyboard is closed and splitWords runs before the state changes.
     * The doodle view is created on first use and reset when reused, then shown over the raised
     * note with the looping music.
     */
    private void showEditDoodle() {
        getActivity().blockViewPager();
        if (state == WRITE_TEXT_MODE || isKeyboardShowing) {
            calnozaView.hideKeyboard();
            calnozaView.splitWords();
            mFinishWriting.setVisibility(View.GONE);
        }
        state = DRAW_DOODLE_MODE;
        hideBigButtons();
        if (mEditDoodle == null) {
            mEditDoodle = new EditDoodleView(DrawMainView.this, editDoodleDone);
        } else {
            mEditDoodle.reset();
        }
        rootView.addView(mEditDoodle);
        mEditDoodle.showAnimation();
        upCalnoza();
        playMusicDoodle();
    }

    /**
     * Unlike the doodle view, a new CutoutLayout is built on every call and given the current
     * words. The slip button and its frame are hidden until slipToMode shows them again.
     */
    private void showCutoutLayout() {
        getActivity().blockViewPager();
        cutout = true;
        if (state == WRITE_TEXT_MODE || isKeyboardShowing) {
            calnozaView.hideKeyboard();
            calnozaView.splitWords();
            mFinishWriting.setVisibility(View.GONE);
        }
        state = DRAW_CUTOUT_MODE;
        hideBigButtons();
        mCutoutLayout = new CutoutLayout(activity, this, rootView, calnozaView.getWords());
        rootView.addView(mCutoutLayout);
        mCutoutLayout.setCutoutListener(cutoutEvent);
        mCutoutLayout.showAnimation();
        mSlipButton.setVisibility(View.GONE);
        mSlipButtonFrame.setVisibility(View.GONE);
        upCalnoza();
    }

    /**
     * The note is empty only when it has no objects and no background. For example, a note with
     * just a background is not empty and can be sent.
     */
    private boolean isCalnozaEmpty() {
        return (calnozaView.isEmpty() && !calnozaView.isBackgroundSet());
    }

    /**
     * Places the button row right under the note, at TOP_MARGIN plus the note's height. State ends
     * as EMPTY_NOTE when there is nothing to send, and as SLIP_TO_MODE otherwise. The big buttons
     * are not shown here while downCalnoza's slide is running.
     */
    public void slipToMode() {
        state = SLIP_TO_MODE;
        mSlipButton.setVisibility(View.VISIBLE);
        mSlipButtonFrame.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // The row sits directly below the note. With a 180 px top margin and an 865 px note, its
        // top margin is 1045 px.
        params.setMargins(0, TOP_MARGIN + calnozaView.getHeight(), 0, 0);
        mButtonContainer.setLayoutParams(params);
        mResetButton.setVisibility(View.VISIBLE);
        mButtonContainer.setVisibility(View.VISIBLE);
        if (calnozaView.isSelectedObject()) {
            mDrawingTrash.setVisibility(View.VISIBLE);
        } else {
            mDrawingTrash.setVisibility(View.GONE);
        }
        // Objects start out inactive and become draggable only in the non-empty branch below.
        calnozaView.setState(MovableViewContainer.NOT_ACTIVE);
        calnozaView.clearCacheAnimation();
        setSlipButton(!(calnozaView.isEmpty() && !calnozaView.isBackgroundSet()));
        // This uses the same You stack rule as addSentSlip: its bottom must be a YouFragment. The
        // writing icon there mirrors the slip button's on/off state.
        YouFragment youFragment = ((YouFragment) getActivity().getAdapter().getYou().getStack().get(0));
        youFragment.changeWritingIcon(!(calnozaView.isEmpty() && !calnozaView.isBackgroundSet()));
        if (isCalnozaEmpty()) {
            if (!calnozaDownAnimation)
                showBigButtons();
            mButtons.setVisibility(View.GONE);
            state = EMPTY_NOTE;
        } else {
            hideBigButtons();
            mButtons.setVisibility(View.VISIBLE);
            calnozaView.setState(MovableViewContainer.DRAG_MODE);
        }
    }

    /**
     * Calls made while already writing are ignored. The stored height minus the row's height
     * decides the path. For example, on a 1920 px screen a stored 1100 with a 150 px row gives
     * 950, which is at least the 480 px limit, so the row is placed at 950 and animated from its
     * place under the note. Text editing starts only after that animation ends.
     */
    private void writeMode() {
        if (state != WRITE_TEXT_MODE) {
            state = WRITE_TEXT_MODE;
            int keyboardHeight = UserPreferences.getInstance(getActivity()).getHeight();
            keyboardHeight = keyboardHeight - mButtonContainer.getHeight();
            // A value under a quarter of the screen height, which includes a zero height, skips
            // the animation and starts editing at once.
            if (keyboardHeight < DisplayUtil.getScreenHeight() * 1.0f / 4.0f)
                calnozaView.editText();
            else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.setMargins(0, keyboardHeight, 0, 0);
                mButtonContainer.setLayoutParams(params);

                Animation upAnim = Animate.moveXYAbsolute(0, TOP_MARGIN + calnozaView.getHeight() - keyboardHeight, 0, 0,
                        SLIP_ANIMATION_DURATION);
                upAnim.setAnimationListener(new AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        calnozaView.editText();
                    }
                });
                mButtonContainer.startAnimation(upAnim);
            }
            mResetButton.setVisibility(View.GONE);
            hideBigButtons();
            upCalnoza();
        }
    }

    /**
     * The note moves from a 60dp to a 10dp top margin, which is a 50dp jump. The slide starts 50dp
     * below its new place, so it begins where the note was and glides up over 300 ms.
     */
    private void upCalnoza() {
        getActivity().blockViewPager();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (DisplayUtil.getScreenWidth() * WIDTH_TO_HEIGHT_PROPORTION));
        params.setMargins(LEFT_MARGIN, (int) (10 * DisplayUtil.dp()), RIGHT_MARGIN, 0);

        calnozaView.setLayoutParams(params);

        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE,
                (int) (50 * DisplayUtil.getDisplayMetrics().density), Animation.ABSOLUTE, 0f);
        slide.setDuration(SLIP_ANIMATION_DURATION);

        calnozaView.startAnimation(slide);
    }

    /**
     * This is true only while downCalnoza's slide runs. While it is set, slipToMode leaves the
     * big buttons hidden and the slide's end listener shows them instead.
     */
    private boolean calnozaDownAnimation;

    /**
     * This reverses upCalnoza. The margin goes back to 60dp, and the slide starts 50dp above so
     * it begins at the raised position. The flag set here stops slipToMode from showing the big
     * buttons until the slide ends.
     */
    private void downCalnoza() {
        calnozaDownAnimation = true;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (DisplayUtil.getScreenWidth() * WIDTH_TO_HEIGHT_PROPORTION));
        params.setMargins(LEFT_MARGIN, TOP_MARGIN, RIGHT_MARGIN, 0);
        calnozaView.setLayoutParams(params);

        TranslateAnimation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.ABSOLUTE, (int) (-50
                * DisplayUtil.getDisplayMetrics().density), Animation.ABSOLUTE, 0);
        slide.setDuration(SLIP_ANIMATION_DURATION);
        slide.setAnimationListener(new AnimationEndListener() {

            @Override
            public void onAnimationEnd(Animation animation) {
                // slipToMode runs here only when nothing has set the state yet, such as after a
                // doodle or a cutout. onKeyboardHide calls slipToMode itself right after
                // downCalnoza.
                if (state != WRITE_TEXT_MODE && state != SLIP_TO_MODE) {
                    slipToMode();
                }
                // The flag must be cleared before the big buttons are shown, so any later
                // slipToMode call can show them itself.
                calnozaDownAnimation = false;
                if (isCalnozaEmpty()) {
                    showBigButtons();
                }
            }
        });
        calnozaView.startAnimation(slide);
        getActivity().unblockViewPager();
    }

    /**
     * Clearing the flag is what allows showBigButtonsAnimation to start the loop again later.
     */
    public void cancelBigButtonsAnimation() {
        bigButtonsAnimating = false;
        bigButtonsAnimate.cancel();
    }

    public void showBigButtonsAnimation() {
        if (!bigButtonsAnimating) {
            bigButtonsAnimating = true;
            bigButtonsAnimate.resizeManyInLoop(bigButtons);
        }
    }

    /**
     * The loop is cancelled before the buttons are hidden, so it does not keep running on hidden
     * views.
     */
    private void hideBigButtons() {
        cancelBigButtonsAnimation();
        mBigButtons.setVisibility(View.GONE);
    }

    private void showBigButtons() {
        mBigButtons.setVisibility(View.VISIBLE);
        mBigButtons.bringToFront();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Animates only if the drawing page is still showing when the delay ends.
                if (getActivity().getViewPager().getCurrentItem() == SlidePagerAdapter.RIGHT_ITEM)
                    showBigButtonsAnimation();
            }
        }, SLIP_ANIMATION_DURATION);
    }

    void hideSmallButtons() {
        mButtonContainer.setVisibility(View.GONE);
        mButtons.setVisibility(View.GONE);
    }

    /**
     * The row is brought to the front so it stays above the note and any overlay added to the
     * root.
     */
    void showSmallButtons() {
        mButtonContainer.setVisibility(View.VISIBLE);
        mButtons.setVisibility(View.VISIBLE);
        mButtonContainer.bringToFront();
        mButtons.bringToFront();
    }

    /**
     * Acts only while the drawing page is showing. In write mode the row is pinned to
     * the bottom and the right buttons slide in from 55dp off the edge. Opening the keyboard on an
     * empty or finished note enters write mode, but only when this is the only view on the drawing
     * stack. The slip button is hidden whatever page is showing.
     */
    public void onKeyboardShow() {
        if (getActivity().getViewPager().getCurrentItem() == SlidePagerAdapter.RIGHT_ITEM) {
            getActivity().blockViewPager();
            if (state == WRITE_TEXT_MODE) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                mButtonContainer.setLayoutParams(params);
                showSmallButtons();
                mDrawingTrash.setVisibility(View.GONE);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 0, 0, 0);
                mRightLittleButtonsLayout.setLayoutParams(layoutParams);
                Animation vAnim = Animate.moveXYAbsolute(RIGHT_LITTLE_BUTTONS_MARGIN, 0, 0, 0, SLIP_ANIMATION_DURATION);
                mRightLittleButtonsLayout.startAnimation(vAnim);
            }
            // When the keyboard opens on an EMPTY_NOTE, the pinning block above is skipped because
            // the state is not yet WRITE_TEXT_MODE. This call then switches the state to write
            // mode.
            if ((state == EMPTY_NOTE || state == SLIP_TO_MODE) && getActivity().getAdapter().getDrawing().getStack().size() == 1)
                writeMode();
        }
        mSlipButton.setVisibility(View.GONE);
        mSlipButtonFrame.setVisibility(View.GONE);
        isKeyboardShowing = true;
    }

    public void onKeyboardHide() {
        Log.i("Calnoza", "hide keyboard");
        // Text focus is cleared on every hide, whichever page is showing.
        calnozaView.clearTextFocus();
        if (getActivity().getViewPager().getCurrentItem() == SlidePagerAdapter.RIGHT_ITEM) {
            if (state == WRITE_TEXT_MODE) {
                getActivity().unblockViewPager();
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                // The right-hand small buttons are pushed 55dp past the right edge again, which is
                // where onKeyboardShow slides them back in from.
                layoutParams.setMargins(0, 0, -RIGHT_LITTLE_BUTTONS_MARGIN, 0);
                mRightLittleButtonsLayout.setLayoutParams(layoutParams);
                calnozaView.splitWords();
                // downCalnoza sets its flag before slipToMode runs, so slipToMode leaves the big
                // buttons hidden. The slide's end listener shows them once the note has landed.
                downCalnoza();
                slipToMode();
                if (isCalnozaEmpty()) {
                    calnozaView.animateText();
                }
            } else if (state == DRAW_CUTOUT_MODE) {
                // In cutout mode only the cutout layout reacts to the keyboard closing.
                mCutoutLayout.setLayoutParams(true);
            }
        }
        isKeyboardShowing = false;
    }

    /**
     * This builds a resizable picture from the PICTURES entry for the id and puts it in edit mode
     * at the given size. It is then added to the note, with `touch` passed along to addView.
     */
    public void drawDoodle(long id, boolean draw, boolean touch, float size) {
        Picture p = PICTURES.get(id);
        ResizableBitmapView view = new ResizableBitmapView(activity, draw);
        view.setPicture(p);
        view.enableEditMode();
        view.resize(size);
        calnozaView.addView(view, true, touch);
    }

    @Override
    public void capturedBitmap(Bitmap bitmap) {
        // There are three cases. With the cutout flag set but no layout yet, as after a restore,
        // the cutout screen is opened first and then given the bitmap. An open cutout screen just
        // takes the bitmap. Otherwise the bitmap opens the profile editor without animation.
        if (cutout && mCutoutLayout == null) {
            showCutoutLayout();
            mCutoutLayout.selectBitmap(bitmap);
        } else if (cutout) {
            mCutoutLayout.selectBitmap(bitmap);
        } else {
            cancelBigButtonsAnimation();
            getActivity().getAdapter().getCurrentStack().addView(new EditProfileFragment(getActivity(), this, bitmap), ViewStackAdapter.NO_ANIMATION);
        }
    }

    /**
     * This returns true when the press was used. Write mode closes the keyboard, the doodle and
     * cutout modes close and lower the note, and SLIP_TO_MODE asks before deleting. An EMPTY_NOTE
     * returns false, so the caller handles the press.
     */
    public boolean onBackPressed() {
        boolean result = true;
        if (state == WRITE_TEXT_MODE) {
            calnozaView.hideKeyboard();
        } else if (state == DRAW_DOODLE_MODE) {
            editDoodleDone.endEditDoodle();
            editDoodleDone.editDoodleDone(null);
        } else if (state == DRAW_CUTOUT_MODE) {
            cutoutEvent.endCutout();
            cutoutEvent.cutoutDone(null);
            DrawMainView.pauseMusicDoodle();
        } else if (state == SLIP_TO_MODE) {
            resetCalnoZa();
        } else
            result = false;
        return result;
    }

    /**
     * The doodle music player is created on first play and set to loop. pauseMusicDoodle keeps its
     * position, while stopMusicDoodle releases it and sets it to null, so the next play builds a
     * fresh player from the start.
     */
    private static MediaPlayer musicPlayerDoodle;

    public static void playMusicDoodle() {
        if (musicPlayerDoodle == null) {
            musicPlayerDoodle = MediaPlayer.create(CalnozaApplication.getContext(), R.raw.doodle_music);
            musicPlayerDoodle.setLooping(true);
        }
        musicPlayerDoodle.start();
    }

    public static void pauseMusicDoodle() {
        if (musicPlayerDoodle != null) {
            musicPlayerDoodle.pause();
        }
    }

    public static void stopMusicDoodle() {
        if (musicPlayerDoodle != null) {
            musicPlayerDoodle.stop();
            musicPlayerDoodle.reset();
            musicPlayerDoodle.release();
            musicPlayerDoodle = null;
        }
    }

    private static MediaPlayer musicPlayer;

    /**
     * The previous effect player is released before a new one is created. Starting a sound
     * therefore cuts off the one still playing, and at most one effect player is held at a time.
     */
    public static void playMusic(int id) {
        if (musicPlayer != null) {
            musicPlayer.reset();
            musicPlayer.release();
        }
        musicPlayer = MediaPlayer.create(CalnozaApplication.getContext(), id);
        musicPlayer.start();
    }

    /**
     * Stopping does not release the player. The next playMusic call releases it.
     */
    public static void stopMusic() {
        if (musicPlayer != null) {
            musicPlayer.stop();
        }
    }

    /**
     * Any count of zero or less hides the badge.
     */
    public void unreadMessages(int count) {
        if (count > 0) {
            mBadge.setVisibility(View.VISIBLE);
            mBadge.setText(String.valueOf(count));
        } else
            mBadge.setVisibility(View.GONE);
    }

    public boolean isCutout() {
        return cutout;
    }

    /**
     * This closes the keyboard when the activity pauses.
     */
    public void activityPaused() {
        ignore = true;
        calnozaView.hideKeyboard();
    }

    /**
     * onKeyboardHide is called directly here rather than waiting for the keyboard callback. The
     * pager is then unblocked whatever the mode.
     */
    @Override
    public void notificationClick() {
        calnozaView.hideKeyboard();
        onKeyboardHide();
        getActivity().unblockViewPager();
    }
}
