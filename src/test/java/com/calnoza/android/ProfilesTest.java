/*
 * Robolectric tests of the Them feed, following from another user's profile, pen-name editing and
 * image reuse in feed rows, each checked against the stub host. start() resets the host, signs up
 * Me (1) and Ann (2), publishes one slip from Ann and reaches the main screen through the splash
 * activity. menu() opens views by title through the options menu and top() returns the current
 * page's top view, where find() looks for visible text. following(), profile() and slip() read the
 * host's state back for the assertions.
 */
package com.calnoza.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calnoza.android.activity.SplashActivity;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.SlidePagerAdapter;
import com.calnoza.android.adapter.ThemAdapter;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.fragment.BaseView;
import com.calnoza.android.fragment.ThemFragment;
import com.calnoza.stubs.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	@Test
	public void themFeedShowsFollowedUsersSlipAndReactionReachesServer() throws Exception {
		TabActivity tab = start();
		// Me follows Ann on the host before Them opens, so her slip appears in the feed.
		Host.post("FollowUser", "{\"RequesterID\":1,\"WhoToFollowUserID\":2,\"IsUnfollow\":false}");
		menu(tab, "Them");
		BaseView them = top(tab);
		View list = them.findViewById(R.id.them_friends_list);
		assertTrue(Host.idleUntil(() -> find(list, "Ann") != null, 10000));
		View smiled = list.findViewById(R.id.smiled);
		// The list's first smiled button belongs to the only slip shown.
		smiled.performClick();
		TextView reactions = (TextView) list.findViewById(R.id.reactions);
		assertEquals(View.VISIBLE, reactions.getVisibility());
		// The host records reaction 100 for viewer 1 and a like count of 1.
		assertTrue(Host.idleUntil(() -> slip(1).get("UserReactionToSlip").getAsInt() == 100, 5000));
		assertEquals(1, slip(1).get("NumberOfLiked").getAsInt());
	}

	@Test
	public void followingFromAnotherUsersProfileReachesServer() throws Exception {
		TabActivity tab = start();
		// From the drawing page, the menu opens Them on the conversations page, under its header.
		tab.getViewPager().setCurrentItem(SlidePagerAdapter.RIGHT_ITEM);
		menu(tab, "Them");
		// Opened from the drawing page, the menu also moves the pager to the conversations page.
		assertEquals(SlidePagerAdapter.LEFT_ITEM, tab.getViewPager().getCurrentItem());
		BaseView them = tab.getAdapter().getYou().getLast();
		assertTrue(them instanceof ThemFragment);
		// The popular list shows Ann even though Me does not follow her.
		them.findViewById(R.id.them_popular_button).performClick();
		View list = them.findViewById(R.id.them_popular_list);
		assertTrue(Host.idleUntil(() -> find(list, "Ann") != null, 10000));
		// Tapping her row opens her profile on the same stack.
		list.findViewById(R.id.clickable_view).performClick();
		// The header's options, tapped before the profile has arrived, open nothing.
		tab.findViewById(R.id.options).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		BaseView profile = top(tab);
		assertTrue(Host.idleUntil(() -> find(profile, "Ann") != null, 10000));
		View options = tab.findViewById(R.id.options);
		assertTrue(options.isShown());
		options.performClick();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		Button follow = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		// The dialog's positive button offers to follow.
		assertEquals("Follow this user", follow.getText().toString());
		follow.performClick();
		View followingButton = profile.findViewById(R.id.following_button);
		// The host lists one followed user and the profile swaps its follow button for a following
		// button.
		assertTrue(Host.idleUntil(() -> following(1).size() == 1 && followingButton.isShown(), 5000));
		assertFalse(profile.findViewById(R.id.follow_button).isShown());
		// The header's following button unfollows.
		followingButton.performClick();
		// Unfollowing empties the host's list and brings back the follow button.
		assertTrue(Host.idleUntil(() -> following(1).size() == 0, 5000));
		assertTrue(profile.findViewById(R.id.follow_button).isShown());
	}

	@Test
	public void penNameEditReachesServer() throws Exception {
		TabActivity tab = start();
		menu(tab, "Profile");
		BaseView profile = top(tab);
		assertTrue(Host.idleUntil(() -> find(profile, "Me") != null, 10000));
		// The settings button pushes the edit view on top of the profile.
		profile.findViewById(R.id.profile_settings).performClick();
		BaseView edit = top(tab);
		EditText name = (EditText) edit.findViewById(R.id.edit_name);
		assertEquals("Me", name.getText().toString());
		name.setText("Meg");
		edit.findViewById(R.id.profile_done_button).performClick();
		// The new name reaches the host, and then the edit view pops back to the profile.
		assertTrue(Host.idleUntil(() -> "Meg".equals(profile(1).get("PenName").getAsString()), 5000));
		assertTrue(Host.idleUntil(() -> top(tab) == profile, 5000));
		// The locally cached current user takes the new name too.
		assertEquals("Meg", CalnozaApplication.getCurrentUser().getPenName());
	}

	@Test
	public void aThemRowReusedForASlipWithoutImageShowsNoImage() throws Exception {
		TabActivity tab = start();
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A 616x522 JPEG at quality 80 is uploaded as "ann.jpg" so that Ann's new slip can point
		// at it.
		Bitmap.createBitmap(616, 522, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		RequestManager.transferData(RequestManager.UPLOAD_FILE, "ann.jpg", jpeg.toByteArray(), new AsyncHttpResponseHandler());
		Host.post("PublishSlip", "{\"RequesterID\":2,\"AllText\":\"look\",\"SlipImageUrl\":\"ann.jpg\",\"Type\":100}");
		menu(tab, "Them");
		BaseView them = top(tab);
		them.findViewById(R.id.them_popular_button).performClick();
		StickyListHeadersListView list = (StickyListHeadersListView) them.findViewById(R.id.them_popular_list);
		// Two popular slips: the image slip and the text slip from start().
		assertTrue(Host.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
		ThemAdapter adapter = (ThemAdapter) list.getAdapter();
		// The item order is not fixed, so the image slip's index is taken from whichever item has
		// a non-empty URL.
		int withImage = adapter.getItem(0).getImageUrl().isEmpty() ? 1 : 0;
		View row = adapter.getView(withImage, null, list);
		ImageView image = (ImageView) row.findViewById(R.id.calnoza);
		// The wait lets the image request finish and draw into the row.
		Host.idleUntil(() -> false, 2000);
		// The same row is reused for the other slip, as a scrolling list would reuse it.
		adapter.getView(1 - withImage, row, list);
		Host.idleUntil(() -> false, 2000);
		// The reused row must drop the earlier image and not keep showing it.
		assertNull(image.getDrawable());
	}

	private static JsonArray following(int id) throws Exception {
		// The user asks about themselves: requester and subject are the same id.
		return JsonParser.parseString(Host.post("GetUserFollowing", "{\"RequesterID\":" + id + ",\"UserID\":" + id + ",\"Index\":0}"))
				.getAsJsonObject().getAsJsonArray("Users");
	}

	private static JsonObject profile(int id) throws Exception {
		return JsonParser.parseString(Host.post("GetProfile", "{\"RequesterID\":" + id + ",\"UserID\":" + id + "}"))
				.getAsJsonObject().getAsJsonObject("Profile");
	}

	private static JsonObject slip(int viewer) throws Exception {
		// Takes the first slip of the viewer's feed of type 0 on page 0.
		return JsonParser.parseString(Host.post("GetThem", "{\"RequesterID\":" + viewer + ",\"Index\":0,\"FeedType\":0}"))
				.getAsJsonObject().getAsJsonArray("Slips").get(0).getAsJsonObject();
	}

	/** Me (1) signed in, Ann (2) with one public slip; the main screen on the conversations page. */
	private static TabActivity start() throws Exception {
		// Null: no phone contacts are loaded for these tests.
		Host.prepare(null);
		Host.signIn(Host.signUp("+15550100", "Me"), "+15550100");
		Host.signUp("+15550101", "Ann");
		Host.post("PublishSlip", "{\"RequesterID\":2,\"AllText\":\"hi\",\"SlipImageUrl\":\"\",\"Type\":100}");
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash screen forwards to the main screen, which Host.next returns once it starts.
		TabActivity tab = (TabActivity) Host.next(splash, 3000);
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getYou() != null, 5000));
		tab.getViewPager().setCurrentItem(0);
		Host.idleUntil(() -> false, 500);
		return tab;
	}

	private static void menu(TabActivity tab, String title) throws Exception {
		// The options menu as the window builds and dispatches it.
		Menu menu = new RoboMenu(tab);
		// onCreatePanelMenu fills the menu the way the window would and must return true for the
		// menu to show.
		assertTrue(tab.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Items are matched by exact title; a missing title ends in an AssertionError.
			if (title.contentEquals(item.getTitle())) {
				assertTrue(tab.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item));
				Host.idleUntil(() -> false, 500);
				return;
			}
		}
		throw new AssertionError("No menu item " + title);
	}

	private static BaseView top(TabActivity tab) {
		// Uses the current page's stack, unlike getYou(), so it also works on other pages.
		return tab.getAdapter().getCurrentStack().getLast();
	}

	private static TextView find(View view, String text) {
		// Searches depth first and skips hidden text, so an exact match in a view that is not
		// shown does not count.
		if (view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
