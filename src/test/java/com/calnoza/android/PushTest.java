/*
 * Robolectric tests send push broadcasts into the app and check what the signed-in user sees.
 * signedIn seeds the server through Host with two users and one slip between them, then signs the
 * recipient in. push broadcasts the receive intent as the system would, and header reads the name
 * in whichever conversation is on top of the You page. One test keeps that conversation open and
 * checks that the pushed slip is appended with its time and counted as seen. The other puts the
 * activity in the background and follows the posted notification back into the app.
 */
package com.calnoza.android;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.calnoza.android.activity.SplashActivity;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.SlidePagerAdapter;
import com.calnoza.android.content.Time;
import com.calnoza.android.fragment.BaseView;
import com.calnoza.android.fragment.YouConversationFragment;
import com.calnoza.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;
import org.robolectric.shadows.ShadowBroadcastReceiver;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Hard-codes sender 2 and recipient 1, so it only fits once signedIn has made the two sign-ups
	 * in that order.
	 */
	private static final String BOB_SLIP = "{\"RequesterID\":2,\"AllText\":\"hi\",\"SlipImageUrl\":\"\",\"Type\":200,\"YouUserIds\":[1]}";

	/** Ann (1) signed in on the phone; Bob (2) has sent her a slip. */
	private static void signedIn() throws Exception {
		Host.prepare(null);
		int ann = Host.signUp("+15550100", "Ann");
		Host.signUp("+15550101", "Bob");
		Host.post("PublishSlip", BOB_SLIP);
		Host.signIn(ann, "+15550100");
	}

	/** A push as the system delivers it to the receiver the manifest declares. */
	private static void push(String type, String message, String data, String infoGroupId) {
		Application app = RuntimeEnvironment.getApplication();
		// setPackage keeps the broadcast inside this app, so only its declared receiver gets it.
		// Every push claims sender 2, and a null argument is still put as an extra.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("NotificationType", type).putExtra("message", message).putExtra("data", data)
				.putExtra("InfoUserID", "2").putExtra("InfoGroupID", infoGroupId));
	}

	private static String header(TabActivity tab) {
		BaseView last = tab.getAdapter().getYou().getLast();
		// Anything but a conversation on top gives null, so the idleUntil checks on the header
		// just stay false while the list shows.
		return last instanceof YouConversationFragment
				? ((TextView) last.findViewById(R.id.name_in_header)).getText().toString() : null;
	}

	@Test
	public void slipPushWhileTheConversationIsOpenAppendsTheSlip() throws Exception {
		signedIn();
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		final TabActivity tab = (TabActivity) Host.next(splash, 5000);
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getDrawMainView() != null, 10000));
		tab.getViewPager().setCurrentItem(SlidePagerAdapter.LEFT_ITEM);
		assertTrue(Host.idleUntil(() -> tab.findViewById(R.id.you_list) != null
				&& ((ListView) tab.findViewById(R.id.you_list)).getChildCount() > 0, 10000));
		((ListView) tab.findViewById(R.id.you_list)).getChildAt(0).performClick();
		assertTrue(Host.idleUntil(() -> "Bob".equals(header(tab)), 10000));
		final YouConversationFragment conversation = (YouConversationFragment) tab.getAdapter().getYou().getLast();
		assertTrue(Host.idleUntil(() -> conversation.getAdapter() != null && conversation.getAdapter().getCount() == 1, 10000));

		// Publishing again first means the server holds the slip the push reports, so its later
		// total of 2 agrees with the adapter.
		Host.post("PublishSlip", BOB_SLIP);
		Calendar noon = Calendar.getInstance();
		noon.set(Calendar.HOUR_OF_DAY, 12);
		// The fourth data field is today's noon in whole seconds. Dividing by 1000 drops only the
		// milliseconds, so minute and second still match the Time built below from the same
		// Calendar.
		push("5", "Bob sent you a slip", "2,2,Bob," + noon.getTimeInMillis() / 1000 + ",slip2.png", null);
		assertTrue(Host.idleUntil(() -> conversation.getAdapter().getCount() == 2, 10000));
		assertEquals(2, conversation.getAdapter().getItem(1).getId());
		// The Time below adds 1 to MONTH because Calendar counts months from 0 (March is 2, Time
		// gets 3). The server check after it matches an exact substring, so key order and the
		// quoted "2" must be as the server writes them.
		assertEquals(2, conversation.getAdapter().getItem(1).getFromUser().getId());
		// Pushed today, dated as the slip of today that the server sent.
		assertEquals(conversation.getAdapter().getItem(0).getDateString(false),
				conversation.getAdapter().getItem(1).getDateString(false));
		// To the second.
		assertEquals(new Time(noon.get(Calendar.YEAR), noon.get(Calendar.MONTH) + 1, noon.get(Calendar.DAY_OF_MONTH), 12,
				noon.get(Calendar.MINUTE), noon.get(Calendar.SECOND)).toJson().toString(),
				conversation.getAdapter().getItem(1).getTime().toJson().toString());
		// Seen in the open conversation: the server counts nothing unread from Bob.
		assertTrue(Host.idleUntil(() -> Host.post("GetYou", "{\"RequesterID\":1,\"Index\":0}")
				.contains("\"NewSlipsAmount\":0,\"TotalSlipsAmount\":\"2\""), 10000));
	}

	@Test
	public void inTheBackgroundANotificationOpensTheConversation() throws Exception {
		signedIn();
		ActivityController<TabActivity> controller = Robolectric.buildActivity(TabActivity.class).setup();
		final TabActivity tab = controller.get();
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getDrawMainView() != null, 10000));
		// pause then stop puts the activity in the background without destroying it, so the first
		// tap can reach it through newIntent.
		controller.pause().stop();
		final NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// A push without a type is ignored; one with a type holds its broadcast open until it is shown.
		push(null, "?", null, null);
		push("5", "Bob sent you a slip", "2,2,Bob,1700000000,slip2.png", null);
		// A count of exactly one also shows that the typeless push before it posted nothing.
		assertTrue(Host.idleUntil(() -> shadowOf(manager).getAllNotifications().size() == 1, 10000));
		// Takes the first receiver for the receive action. wentAsync means it called goAsync, and
		// the done future means it finished that pending result.
		ShadowBroadcastReceiver receiver = shadowOf((BroadcastReceiver) shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")).get(0));
		assertTrue(receiver.wentAsync());
		assertTrue(((ShadowBroadcastPendingResult) Shadow.extract(receiver.getOriginalPendingResult())).getFuture().isDone());
		Notification notification = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Bob sent you a slip", shadowOf(notification).getContentText());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(TabActivity.class.getName(), open.getComponent().getClassName());
		// The activity still exists (singleTop, CLEAR_TOP): the tap reaches it as a new intent.
		controller.newIntent(open).restart().resume();
		assertTrue(Host.idleUntil(() -> "Bob".equals(header(tab)), 10000));
		assertEquals(SlidePagerAdapter.LEFT_ITEM, tab.getViewPager().getCurrentItem());
		controller.pause().stop().destroy();

		// Added to a group with the app closed: the tap starts the activity on that group.
		Host.post("CreateGroup", "{\"RequesterID\":2,\"GroupName\":\"Hike\",\"ListOfNumbers\":[\"+15550100\"]}");
		// Clears the first notification so the count of one below is the group push alone.
		manager.cancelAll();
		push("9", "you've been added to Hike", null, "100000");
		assertTrue(Host.idleUntil(() -> shadowOf(manager).getAllNotifications().size() == 1, 10000));
		open = shadowOf(shadowOf(manager).getAllNotifications().get(0).contentIntent).getSavedIntent();
		// The tap's intent becomes the launch intent of a new activity, as when the app is closed.
		final TabActivity fresh = Robolectric.buildActivity(TabActivity.class, open).setup().get();
		assertTrue(Host.idleUntil(() -> fresh.getAdapter().getYou() != null && "Hike".equals(header(fresh)), 10000));
		assertEquals(SlidePagerAdapter.LEFT_ITEM, fresh.getViewPager().getCurrentItem());
	}
}
