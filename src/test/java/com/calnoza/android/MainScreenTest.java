/*
 * Robolectric tests of the main screen's conversation list, unread badge, paging, pull-to-refresh,
 * view stack and a failing first load. mainScreen() seeds the host with twelve conversations and
 * returns the activity controller. serverRows() and serverUnread() read the host's own view of
 * those conversations, while badge(), row() and text() read the screen, so each test compares the
 * two. pullDown() plays a drag gesture and finishes the spinner's move that Robolectric never
 * ends.
 */
package com.calnoza.android;

import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.YouListAdapter;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetYou;
import com.calnoza.android.api.response.objects.UserSlipRow;
import com.calnoza.android.fragment.YouConversationFragment;
import com.calnoza.android.fragment.YouFragment;
import com.calnoza.stubs.Host;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpClient;

import org.apache.http.conn.params.ConnRoutePNames;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void theListShowsTheServersConversationsAndTheBadgeTheirNumber() throws Exception {
		TabActivity tab = mainScreen().get();
		// Em's unread conversation is on the server's second page: the badge pages through.
		assertTrue(Host.idleUntil(() -> "3".equals(badge(tab)), 10000));
		tab.findViewById(R.id.chat_icon).performClick();
		// The chat icon moves the pager to page 0.
		assertEquals(0, tab.getViewPager().getCurrentItem());
		ListView list = (ListView) tab.findViewById(R.id.you_list);
		YouListAdapter adapter = (YouListAdapter) list.getAdapter();
		// A page holds ten rows.
		assertTrue(Host.idleUntil(() -> adapter.getLoadedUsers().size() == 10, 10000));
		list.setSelection(9);
		// Selecting row 9, the last loaded one, asks for the next page; a count of 12 equal to the
		// loaded rows means no loading row is left at the end.
		assertTrue(Host.idleUntil(() -> adapter.getLoadedUsers().size() == 12 && adapter.getCount() == 12, 10000));

		List<Integer> shown = new ArrayList<Integer>();
		for (UserSlipRow row : adapter.getLoadedUsers()) {
			shown.add(row.getId());
		}
		// The shown order must equal the host's across all pages.
		assertEquals(serverRows(0), shown);
		View ann = row(list, 0);
		assertEquals("Ann", text(ann, R.id.you_row_user_name));
		assertEquals("2", text(ann, R.id.message_count));
		// The time shows as hours and minutes with AM or PM, for example "09:41 PM".
		assertTrue(text(ann, R.id.you_row_date).matches("\\d\\d:\\d\\d [AP]M"));
		// The public-group marker is hidden on a person's row and shown on the group's row below.
		assertEquals(View.GONE, ann.findViewById(R.id.is_public_group).getVisibility());
		View group = row(list, 1);
		assertEquals("Doodle Club", text(group, R.id.you_row_user_name));
		assertEquals(View.VISIBLE, group.findViewById(R.id.is_public_group).getVisibility());
		// Row 2 is one of the people Me wrote to, with nothing unread, so its count is hidden.
		assertEquals(View.GONE, row(list, 2).findViewById(R.id.message_count).getVisibility());
		// The server's pen name is Em; the phone's contact with that number wins.
		View em = row(list, 11);
		assertEquals("Emily Carter", text(em, R.id.you_row_user_name));
		assertEquals("1", text(em, R.id.message_count));
	}

	@Test
	public void openingARowClearsItsCountAndPullingReloadsTheFirstPage() throws Exception {
		ActivityController<TabActivity> controller = mainScreen();
		TabActivity tab = controller.get();
		assertTrue(Host.idleUntil(() -> "3".equals(badge(tab)), 10000));
		tab.findViewById(R.id.chat_icon).performClick();
		ListView list = (ListView) tab.findViewById(R.id.you_list);
		YouListAdapter adapter = (YouListAdapter) list.getAdapter();
		assertTrue(Host.idleUntil(() -> adapter.getLoadedUsers().size() == 10, 10000));

		// Opening Ann's row pushes a conversation and drops the badge from 3 to 2 at once, before
		// the host confirms the read.
		row(list, 0).performClick();
		assertTrue(tab.getAdapter().getYou().getLast() instanceof YouConversationFragment);
		assertEquals("2", badge(tab));
		// User 2 is Ann; the host reports her unread count as 0 once the opening reaches it.
		assertTrue(Host.idleUntil(() -> serverUnread(2) == 0, 10000));
		assertTrue(Host.idleUntil(() -> row(list, 0).findViewById(R.id.message_count).getVisibility() == View.GONE, 5000));
		tab.onBackPressed();
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getYou().getStack().size() == 1, 5000));

		// Ben writes; pulling the list down reloads it from the first page, which replaces the rows.
		Host.post("PublishSlip", "{\"RequesterID\":4,\"AllText\":\"hi\",\"SlipImageUrl\":\"\",\"Type\":200,\"YouUserIds\":[1]}");
		pullDown((SwipeRefreshLayout) tab.findViewById(R.id.swipe));
		// After the reload, user 4's new conversation is first with one new message.
		assertTrue(Host.idleUntil(() -> adapter.getLoadedUsers().get(0).getId() == 4, 10000));
		assertEquals(1, adapter.getLoadedUsers().get(0).getNewSlipsAmount());
		assertEquals(adapter.getLoadedUsers().size(), new HashSet<UserSlipRow>(adapter.getLoadedUsers()).size());
		// User 4 (1), the group (1) and Em (1) unread, with Ann cleared, put the badge back at 3.
		assertTrue(Host.idleUntil(() -> "3".equals(badge(tab)), 10000));

		tab.findViewById(R.id.writing_icon).performClick();
		assertEquals(1, tab.getViewPager().getCurrentItem());
		// Pausing and resuming the controller toggles the application's visible flag both ways.
		controller.pause();
		assertFalse(CalnozaApplication.isActivityVisible());
		controller.resume();
		assertTrue(CalnozaApplication.isActivityVisible());
	}

	@Test
	public void aRowOpenedWhileTheLastConversationSlidesOutStaysOnTop() throws Exception {
		TabActivity tab = mainScreen().get();
		assertTrue(Host.idleUntil(() -> "3".equals(badge(tab)), 10000));
		tab.findViewById(R.id.chat_icon).performClick();
		ListView list = (ListView) tab.findViewById(R.id.you_list);
		assertTrue(Host.idleUntil(() -> list.getChildCount() > 1, 10000));
		row(list, 0).performClick();
		// Kept to check below that this conversation's view is detached once the second one is on
		// top.
		View first = tab.getAdapter().getYou().getLast();
		Host.idleUntil(() -> false, 500);
		// Back, and the next row tapped while the conversation still slides out.
		tab.onBackPressed();
		row(list, 1).performClick();
		View second = tab.getAdapter().getYou().getLast();
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getYou().getStack().size() == 2, 5000));
		assertEquals(second, tab.getAdapter().getYou().getLast());
		// A null parent shows the first conversation was removed and did not stay stacked over the
		// second one.
		assertNull(first.getParent());
	}

	@Test
	public void theFirstPageWaitsForTheMainLooperAndAReloadWhilePagingKeepsTheServersOrder() throws Exception {
		TabActivity tab = mainScreen().get();
		// A list made as the You page makes it, the main looper held still: the first page waits for it.
		YouListAdapter held = new YouListAdapter(1, tab, new ProgressBar(tab));
		// Sleeping on the test thread holds the main looper still for 3 s; still no rows
		// afterwards means the first page is delivered through the looper, not straight from the
		// network thread.
		Thread.sleep(3000);
		assertTrue(held.getLoadedUsers().isEmpty());
		assertTrue(Host.idleUntil(() -> held.getLoadedUsers().size() == 10, 10000));

		tab.findViewById(R.id.chat_icon).performClick();
		ListView list = (ListView) tab.findViewById(R.id.you_list);
		YouListAdapter adapter = (YouListAdapter) list.getAdapter();
		assertTrue(Host.idleUntil(() -> adapter.getLoadedUsers().size() == 10, 10000));

		// The second page's answer waits on the main looper while a reload asks for the first page.
		list.setSelection(9);
		// Lays the list out so selecting row 9 asks for the second page; the sleep lets its answer
		// arrive and wait on the held looper.
		Host.layout(tab);
		Thread.sleep(1000);
		((YouFragment) tab.getAdapter().getYou().getStack().get(0)).refresh();
		List<Integer> server = serverRows(0);
		// Whatever order the two answers are handled in, the rows must end up as the host orders
		// them, without gaps or repeats.
		assertTrue(Host.idleUntil(() -> {
			List<Integer> shown = new ArrayList<Integer>();
			for (UserSlipRow row : adapter.getLoadedUsers()) {
				shown.add(row.getId());
			}
			return shown.equals(server);
		}, 10000));
	}

	@Test
	public void aFirstPageThatFailsStopsTheSpinner() throws Exception {
		// RequestManager keeps its HTTP client in a static field, reached by reflection to
		// redirect every request the app makes.
		Field field = RequestManager.class.getDeclaredField("client");
		field.setAccessible(true);
		AsyncHttpClient client = (AsyncHttpClient) field.get(null);
		// No network: the app's requests go to a closed port, tried once.
		client.setMaxRetriesAndTimeout(0, 0);
		client.setProxy("127.0.0.1", 9);
		try {
			TabActivity tab = mainScreen().get();
			// The progress bar may not exist until the You page is built, so check both that it
			// exists and that it is hidden.
			assertTrue(Host.idleUntil(() -> tab.findViewById(R.id.you_progress_bar) != null
					&& tab.findViewById(R.id.you_progress_bar).getVisibility() == View.GONE, 10000));
		} finally {
			// Put back in finally because the client is static and shared, so later tests would
			// otherwise still hit the closed port.
			client.setMaxRetriesAndTimeout(5, 1500);
			client.getHttpClient().getParams().removeParameter(ConnRoutePNames.DEFAULT_PROXY);
		}
	}

	/**
	 * Me (1), signed in, with 12 conversations, newest first: Ann (2 unread), the public group
	 * Doodle Club (1 unread), nine people Me wrote to (4-12) and Em (1 unread), whose phone is
	 * Emily Carter's in stubs/contacts.csv.
	 */
	private static ActivityController<TabActivity> mainScreen() throws Exception {
		Host.prepare(new File("stubs/contacts.csv"));
		Host.signUp("+15550100", "Me");
		Host.signUp("+15550101", "Ann");
		Host.signUp("+14155550132", "Em");
		// Em's message to Me comes first, which makes Em the oldest conversation and the last row.
		slip(3, 1, 200);
		for (int id = 4; id <= 12; id++) {
			// Each person gets a distinct number from the id: id 4 gets +15550114.
			Host.signUp("+155501" + (10 + id), "P" + id);
			slip(1, id, 200);
		}
		// Me and Ann are added to group 200000, which Ann then writes to with type 250.
		Host.post("AddUsersToGroup",
				"{\"RequesterID\":1,\"GroupID\":200000,\"ListOfNumbers\":[\"+15550100\",\"+15550101\"]}");
		slip(2, 200000, 250);
		// Ann's two messages come last, making her conversation the newest, with 2 unread.
		slip(2, 1, 200);
		slip(2, 1, 200);
		// Signing in only after seeding means the screen's first load sees all twelve
		// conversations.
		Host.signIn(1, "+15550100");
		// The controller is returned rather than the activity so a test can pause and resume it.
		return Robolectric.buildActivity(TabActivity.class).setup();
	}

	private static void slip(int from, int to, int type) throws Exception {
		Host.post("PublishSlip", "{\"RequesterID\":" + from + ",\"AllText\":\"hi\",\"SlipImageUrl\":\"\",\"Type\":"
				+ type + ",\"YouUserIds\":[" + to + "]}");
	}

	/** The ids of the server's conversation rows for Me, from page index to the first empty page. */
	private static List<Integer> serverRows(int index) throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		// Pages are read from index upward; with 12 rows the pages give 10, 2 and then none, so
		// the recursion stops after three requests.
		for (UserSlipRow row : new Gson().fromJson(Host.post("GetYou", "{\"RequesterID\":1,\"Index\":" + index + "}"),
				GetYou.class).getArray()) {
			ids.add(row.getId());
		}
		if (!ids.isEmpty()) {
			ids.addAll(serverRows(index + 1));
		}
		return ids;
	}

	private static int serverUnread(int id) throws Exception {
		// Only page 0 is searched, and -1 is returned when the id is not on it.
		for (UserSlipRow row : new Gson().fromJson(Host.post("GetYou", "{\"RequesterID\":1,\"Index\":0}"),
				GetYou.class).getArray()) {
			if (row.getId() == id) {
				return row.getNewSlipsAmount();
			}
		}
		return -1;
	}

	private static String badge(TabActivity tab) {
		TextView badge = (TextView) tab.findViewById(R.id.message_count_badge);
		// Empty when the badge is missing or hidden, so callers compare with "3" rather than
		// reading a view.
		return badge != null && badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
	}

	/** The list's row at a position, scrolled into view. */
	private static View row(ListView list, int position) throws Exception {
		// Selecting scrolls the position into view; the wait lets the layout catch up before
		// children are read.
		list.setSelection(position);
		Host.idleUntil(() -> list.getFirstVisiblePosition() <= position && list.getLastVisiblePosition() >= position, 5000);
		// Children are indexed from the first visible row: with row 3 first, position 5 is child
		// 2.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * Drags the list down from its top. The spinner then moves to its place and reports the end of
	 * that move through View.onAnimationEnd, which a phone's drawing calls and Robolectric's stand-in
	 * for view animations does not: the host calls it as the drawing would.
	 */
	private static void pullDown(SwipeRefreshLayout swipe) throws Exception {
		long time = SystemClock.uptimeMillis();
		// Starts at y 20 and moves down in steps of 40 to y 400, far enough to trigger a refresh.
		swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 40; y <= 400; y += 40) {
			swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 400, 0));
		// The spinner is whichever child of the layout is not the ListView.
		View spinner = swipe.getChildAt(0) instanceof ListView ? swipe.getChildAt(1) : swipe.getChildAt(0);
		// Refreshing with no running animation means the spinner's move has started and has only
		// its end call left.
		assertTrue(Host.idleUntil(() -> swipe.isRefreshing() && spinner.getAnimation() == null, 5000));
		Method end = View.class.getDeclaredMethod("onAnimationEnd");
		end.setAccessible(true);
		// Invoked by reflection because onAnimationEnd is not public.
		end.invoke(spinner);
	}
}
