/*
 * Supplies a two-page ViewPager. The left page holds a view stack rooted at YouFragment and the
 * right page a view stack holding the drawing view, and both stacks are registered with the
 * TabAdapter. It also listens to page changes: it switches the activity adapter's current stack
 * and stops or restarts the drawing view's big-button animation as pages move. When the launching
 * Intent carries a notification type, a delayed task opens the matching conversation on the left
 * stack. The left page's header view is kept for the header methods, and all of them except
 * showHeader(false) do nothing while header is null.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calnoza.android.GcmBroadcastReceiver;
import com.calnoza.android.R;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.animation.Animate;
import com.calnoza.android.content.Group;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.content.User;
import com.calnoza.android.fragment.DrawMainView;
import com.calnoza.android.fragment.YouConversationFragment;
import com.calnoza.android.fragment.YouFragment;
import com.calnoza.android.view.BlockingViewPager;

public class SlidePagerAdapter extends ViewPagerAdapter implements ViewPager.OnPageChangeListener {
  private TabActivity activity;
  private BlockingViewPager mViewPager;
  private TabAdapter tabAdapter;
  /**
   * Header of the left page. It stays null until position 0 has been built.
   */
  private View header;
  /**
   * Set only when the right page is built. The notification task and the page-change callbacks
   * read it.
   */
  private DrawMainView drawMainView;

  public static final int LEFT_ITEM = 0;
  public static final int RIGHT_ITEM = 1;

  private int type;
  private int NUM_ITEMS = 2;
  private LayoutInflater mInflater;
  private Intent notification;
  private String notificationType;
  private Bundle savedInstanceState;

  public SlidePagerAdapter(TabActivity activity, BlockingViewPager viewPager, int type,
      TabAdapter adapter, Intent notification, Bundle savedInstanceState) {
    this.type = type;
    this.activity = activity;
    viewPager.setAdapter(this);
    viewPager.setOnPageChangeListener(this);
    this.mViewPager = viewPager;
    this.mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    this.tabAdapter = adapter;
    this.notification = notification;
    // notification must be non-null because its type extra is read here. If the extra is missing,
    // notificationType is null and the delayed task does nothing.
    this.notificationType = notification.getStringExtra(GcmBroadcastReceiver.NOTIFICATION_TYPE);
    this.savedInstanceState = savedInstanceState;
  }

  @Override
  public View getView(final int position, ViewPager container) {
    ViewGroup vg = null;

    Log.i("CalnoZa", "SliderPagerAdapter getView: " + position);
    switch (position) {
      case LEFT_ITEM:
        vg = (ViewGroup) mInflater.inflate(R.layout.fragment_root, null);
        // YouFragment is the root of the you stack, and conversation fragments opened from
        // notifications are pushed above it.
        final ViewStackAdapter firstView = new ViewStackAdapter(activity, vg);
        firstView.addView(new YouFragment(activity), ViewStackAdapter.NO_ANIMATION);
        tabAdapter.addStack(TabAdapter.YOU_STACK, firstView);

        // With two views on the current stack, popping leaves only the root, so the header is
        // hidden before the pop.
        vg.findViewById(R.id.arrow_back).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (tabAdapter.getCurrentStackSize() == 2) {
              activity.hideHeader();
            }
            tabAdapter.popCurrentStack();
          }
        });
        header = vg.findViewById(R.id.header);
        // Open the conversation a push notification points to
        new Handler().postDelayed(new Runnable() {
          @Override
          public void run() {
            if (notificationType != null) {
              // Types "5" and "11" read a Calnoza from the "Calnoza" extra and open a user
              // conversation (mode 2). "8" and "12" parse a Group from the same extra (mode 1).
              // "7" and "9" take a serialized User or Group. Every branch uses drawMainView, which
              // is only set once the right page has been built.
              if (notificationType.equals(GcmBroadcastReceiver.CALNOZA_MESSAGE)) {
                // Every branch follows the same steps: show the left page, push a conversation for
                // the sender or group without animation, make the you stack current, and stop the
                // drawing view's big-button animation.
                mViewPager.setCurrentItem(LEFT_ITEM);
                Calnoza calnoza = new Calnoza(notification
                    .getStringExtra("Calnoza"));
                firstView.addView(
                    new YouConversationFragment(activity, calnoza.getFromUser().getId(), calnoza
                        .getFromUser().getPenName(), YouConversationFragment.USER), ViewStackAdapter.NO_ANIMATION);
                tabAdapter.setCurrentStack(TabAdapter.YOU_STACK);
                drawMainView.cancelBigButtonsAnimation();

              } else if (notificationType.equals(GcmBroadcastReceiver.GROUP_MESSAGE)) {

                mViewPager.setCurrentItem(LEFT_ITEM);
                Group group = Group.parseFromData(notification
                    .getStringExtra("Calnoza"));
                firstView.addView(
                    new YouConversationFragment(activity, group.getId(), group.getName(),
                        YouConversationFragment.GROUP), ViewStackAdapter.NO_ANIMATION);
                tabAdapter.setCurrentStack(TabAdapter.YOU_STACK);
                drawMainView.cancelBigButtonsAnimation();

              } else if (notificationType.equals(GcmBroadcastReceiver.FRIEND_JOINED)) {

                // This type reads the new user from a serializable extra instead of parsing a
                // string.
                User newUser = (User) notification.getSerializableExtra("User");
                mViewPager.setCurrentItem(LEFT_ITEM);
                firstView.addView(new YouConversationFragment(activity, newUser.getId(), newUser
                    .getPenName(), YouConversationFragment.USER), ViewStackAdapter.NO_ANIMATION);
                tabAdapter.setCurrentStack(TabAdapter.YOU_STACK);
                drawMainView.cancelBigButtonsAnimation();
              } else if (notificationType.equals(GcmBroadcastReceiver.GROUP_ADDED_YOU)) {

                // This type reads the group from a serializable extra instead of parsing a string.
                Group group = (Group) notification.getSerializableExtra("Group");
                mViewPager.setCurrentItem(LEFT_ITEM);
                firstView.addView(
                    new YouConversationFragment(activity, group.getId(), group.getName(),
                        YouConversationFragment.GROUP), ViewStackAdapter.NO_ANIMATION);
                tabAdapter.setCurrentStack(TabAdapter.YOU_STACK);
                drawMainView.cancelBigButtonsAnimation();

              } else if (notificationType.equals(GcmBroadcastReceiver.COMMENT_MESSAGE)) {

                // A comment on a calnoza opens the sender's conversation exactly as a direct
                // message does.
                mViewPager.setCurrentItem(LEFT_ITEM);
                Calnoza calnoza = new Calnoza(notification
                    .getStringExtra("Calnoza"));
                firstView.addView(
                    new YouConversationFragment(activity, calnoza.getFromUser().getId(), calnoza
                        .getFromUser().getPenName(), YouConversationFragment.USER), ViewStackAdapter.NO_ANIMATION);
                tabAdapter.setCurrentStack(TabAdapter.YOU_STACK);
                drawMainView.cancelBigButtonsAnimation();

              } else if (notificationType.equals(GcmBroadcastReceiver.GROUP_COMMENT_MESSAGE)) {

                // A group comment opens the group conversation exactly as a group message does.
                mViewPager.setCurrentItem(LEFT_ITEM);
                Group group = Group.parseFromData(notification
                    .getStringExtra("Calnoza"));
                firstView.addView(
                    new YouConversationFragment(activity, group.getId(), group.getName(),
                        YouConversationFragment.GROUP), ViewStackAdapter.NO_ANIMATION);
                tabAdapter.setCurrentStack(TabAdapter.YOU_STACK);
                drawMainView.cancelBigButtonsAnimation();

              }
            }
          }
        }, 100);

        break;
      case RIGHT_ITEM:
        // The drawing page is a plain RelativeLayout that fills the pager and serves as the stack
        // container.
        vg = new RelativeLayout(activity);
        vg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        drawMainView = activity.getDrawMainView(activity);
        ViewStackAdapter firstViewDrawing = new ViewStackAdapter(activity, vg);
        firstViewDrawing.addView(drawMainView, ViewStackAdapter.NO_ANIMATION);
        tabAdapter.addStack(TabAdapter.DRAW_STACK, firstViewDrawing);
        // Building this page makes the draw stack current, replacing whichever stack was current
        // before.
        tabAdapter.setCurrentStack(TabAdapter.DRAW_STACK);
        break;
      default:
        break;
    }
    // Any position other than 0 or 1 returns null.
    return vg;
  }

  @Override
  public int getCount() {
    return NUM_ITEMS;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // Any horizontal drag stops the big buttons. They come back only when scrolling settles on the
    // right page.
    if (positionOffsetPixels > 0) {
      getDrawMainView().cancelBigButtonsAnimation();
    }
  }

  @Override
  public void onPageSelected(int position) {
    if (position == LEFT_ITEM) {
      if (getDrawMainView() != null) {
        getDrawMainView().cancelBigButtonsAnimation();
      }
    }
    // The page index is passed straight through as the stack id.
    activity.getAdapter().setCurrentStack(position);
  }


  @Override
  public void onPageScrollStateChanged(int state) {
    // Only once scrolling has settled on the right page are the buttons shown again. The drawing
    // is resumed only after checking that the activity adapter, its current stack and its drawing
    // all exist.
    if (state == ViewPager.SCROLL_STATE_IDLE) {
      if (mViewPager.getCurrentItem() == RIGHT_ITEM) {
        if (getDrawMainView() != null) {
          getDrawMainView().showBigButtonsAnimation();
        }
        if (activity.getAdapter() != null && activity.getAdapter().getCurrentStack() != null
            && activity.getAdapter().getDrawing() != null) {
          activity.getAdapter().getDrawing().resumeView();
        }
      }
    }

  }

  public void showHeader() {
    this.showHeader(null);
  }

  public void hideHeader() {
    if (header != null && header.getVisibility() == View.VISIBLE) {
      // Runs only when the header is visible. Visibility switches to GONE when the slide animation
      // ends, so the header stays on screen while it animates.
      Animation anim = Animate.composeXTranslate(0.0f, 1.0f, 300);
      anim.setAnimationListener(new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}

        @Override
        public void onAnimationEnd(Animation animation) {
          header.setVisibility(View.GONE);

        }
      });
      header.startAnimation(anim);
    }
  }

  /**
   * Hides the header at once, with no animation and no check of its current visibility.
   */
  public void forceHideHeader() {
    if (header != null) {
      header.setVisibility(View.GONE);
    }
  }

  public void setHeaderText(String headerText) {
    if (header != null) {
      TextView tvh = (TextView) header.findViewById(R.id.name_in_header);
      tvh.setText(headerText);
    }
  }

  public void showHeader(View.OnClickListener callBack) {
    if (header != null) {
      // The options button is wired and shown only when a callback is given. Passing null clears
      // its listener and hides it.
      View options = header.findViewById(R.id.options);
      options.setOnClickListener(callBack);
      options.setVisibility(callBack != null ? View.VISIBLE : View.GONE);
      // bringToFront keeps the header above the stack's views. The slide-in runs only if the
      // header was GONE, so repeated calls don't restart it.
      header.bringToFront();
      if (header.getVisibility() == View.GONE) {
        header.setVisibility(View.VISIBLE);
        Animation anim = Animate.composeXTranslate(1.0f, 0.0f, 300);
        header.setAnimation(anim);
      }
    }
  }

  /**
   * 
   * @param withAnim true - show with a slide-in animation, false - show immediately
   */
  public void showHeader(boolean withAnim) {
    if (withAnim) {
      showHeader();
    } else {
      // Shows the header immediately and leaves the options button as it was. The animated path
      // instead hides that button by passing a null callback.
      header.setVisibility(View.VISIBLE);
      header.bringToFront();
    }

  }

  public DrawMainView getDrawMainView() {
    return drawMainView;
  }

}
