/*
 * Robolectric tests of sending a note: each test seeds the server through Host, opens TabActivity
 * signed in, writes text on the note and picks a row on the contacts screen. It then checks the
 * screen, the slips the server stored, the SMS Robolectric recorded or the share intent. The
 * helpers act as the user would: open waits for the drawing page and a named conversation row,
 * write goes through the write and finish buttons, and send presses the slip button and clicks the
 * named row. find and textView search the view tree, and fetch downloads a stored picture to show
 * it exists.
 */
package com.calnoza.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.fragment.ContactsFragment;
import com.calnoza.android.fragment.DrawMainView;
import com.calnoza.android.fragment.YouConversationFragment;
import com.calnoza.android.view.drawing.CalnozaTextView;
import com.calnoza.stubs.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendTest {

	@Test
	public void sendingToARecentUserStoresTheSlipAndOpensTheConversation() throws Exception {
		Host.prepare(null);
		int me = Host.signUp("+15550100", "Ann");
		int bob = Host.signUp("+15550811", "Bob");
		// This slip gives the signed-in user a row with the sender's name, which open waits for
		// and send picks.
		Host.post("PublishSlip", "{\"RequesterID\":" + bob + ",\"Type\":200,\"AllText\":\"hi\",\"YouUserIds\":[" + me + "]}");
		TabActivity tab = open(me, "Bob");
		DrawMainView draw = tab.getAdapter().getDrawMainView();
		write(tab, "hello world");
		send(tab, "Bob");

		assertTrue(Host.idleUntil(() -> tab.getAdapter().getYou().getLast() instanceof YouConversationFragment, 8000));
		YouConversationFragment conversation = (YouConversationFragment) tab.getAdapter().getYou().getLast();
		// Two items: the seeded slip and the sent one, which carries a picture.
		assertTrue(Host.idleUntil(() -> conversation.getAdapter() != null && conversation.getAdapter().getCount() == 2, 8000));
		assertTrue(conversation.getAdapter().getItem(1).getCalnozaImage() != null);
		// Sending leaves the pager on page 0 with the conversation and clears the note's text.
		assertEquals(0, tab.getViewPager().getCurrentItem());
		assertEquals("", draw.getText());

		// Seen from the recipient's side, the stored slips are the seeded one, then the sent one.
		JsonArray slips = slips(Host.post("getSlipsWithUser", "{\"RequesterID\":" + bob + ",\"UserID\":" + me + ",\"Index\":0}"), "SlipsWithUser");
		assertEquals(2, slips.size());
		JsonObject sent = slips.get(1).getAsJsonObject();
		assertEquals("hello world", sent.get("AllText").getAsString());
		assertEquals(200, sent.get("Type").getAsInt());
		assertEquals(me, sent.getAsJsonObject("FromUser").get("UserID").getAsInt());
		String picture = sent.get("SlipImageUrl").getAsString();
		// fetch gives 0 on any failure, so this retries until the picture URL yields bytes.
		assertTrue(Host.idleUntil(() -> fetch(picture) > 0, 8000));
	}

	@Test
	public void aNonActiveRecipientOrGroupMemberGetsTheSmsWithTheLink() throws Exception {
		Host.prepare(null);
		int me = Host.signUp("+15550100", "Ann");
		// A slip to a bare phone number, with no user ids. send later picks that number on the
		// contacts screen.
		Host.post("PublishSlip", "{\"RequesterID\":" + me + ",\"Type\":200,\"AllText\":\"hi\",\"YouUserIds\":[],\"YouPhoneNumber\":\"+15550877\"}");
		String group = JsonParser.parseString(Host.post("CreateGroup", "{\"RequesterID\":" + me
				+ ",\"GroupName\":\"Club\",\"ListOfNumbers\":[\"+15550878\"]}")).getAsJsonObject()
				.getAsJsonObject("NewGroup").get("GroupID").getAsString();
		TabActivity tab = open(me, "Club");
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		sms.clearLastSentTextMessageParams();
		// The link ends in the new slip's number. The slip published above is first, so the next
		// send is 2 and the group send is 3.
		String text = tab.getString(R.string.sms_text) + " http://service-host.example/SlipWS/Slip/";

		write(tab, "hello world");
		send(tab, "+15550877");
		assertTrue(Host.idleUntil(() -> sms.getLastSentTextMessageParams() != null, 8000));
		assertEquals("+15550877", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(text + "2", sms.getLastSentTextMessageParams().getText());
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getYou().getLast() instanceof YouConversationFragment
				&& ((YouConversationFragment) tab.getAdapter().getYou().getLast()).getAdapter() != null, 8000));

		sms.clearLastSentTextMessageParams();
		// Back closes the conversation. Waiting for getUser() to be null shows the drawing page
		// holds no recipient before the group note.
		tab.onBackPressed();
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getDrawMainView().getUser() == null, 3000));
		tab.getViewPager().setCurrentItem(1);
		write(tab, "to the club");
		send(tab, "Club");
		assertTrue(Host.idleUntil(() -> sms.getLastSentTextMessageParams() != null, 8000));
		assertEquals("+15550878", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(text + "3", sms.getLastSentTextMessageParams().getText());
		JsonObject slip = slips(Host.post("GetSlipsWithGroup", "{\"RequesterID\":" + me + ",\"GroupID\":" + group + ",\"Index\":0}"),
				"SlipsWithGroup").get(0).getAsJsonObject();
		// The group send is stored with Type 250, where the direct sends above use 200.
		assertEquals(250, slip.get("Type").getAsInt());
		assertEquals("to the club", slip.get("AllText").getAsString());
	}

	@Test
	public void aSlipIsPublishedOnceItsPictureIsOnTheServer() throws Exception {
		Host.prepare(null);
		Host.signIn(Host.signUp("+15550100", "Ann"), "+15550100");
		List<String> answers = new ArrayList<String>();
		RequestManager.slipToYOU(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), "hi", Host.signUp("+15550811", "Bob"),
				null, false, false, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(String content) {
						answers.add(content);
					}
				});
		// After the first answer, a condition that never holds lets a further second pass, so a
		// late second onSuccess would fail the size check.
		assertTrue(Host.idleUntil(() -> !answers.isEmpty(), 8000));
		Host.idleUntil(() -> false, 1000);
		// One answer, the published slip's, and the server already has its picture.
		assertEquals(1, answers.size());
		assertTrue(fetch(JsonParser.parseString(answers.get(0)).getAsJsonObject().getAsJsonObject("NewSlip")
				.get("SlipImageUrl").getAsString()) > 0);
	}

	@Test
	public void theWhatsAppRowSharesThePictureWithWhatsApp() throws Exception {
		Host.prepare(null);
		TabActivity tab = open(Host.signUp("+15550100", "Ann"), null);
		write(tab, "hello world");
		send(tab, tab.getString(R.string.send_via_whatsapp));

		// A one-slot array lets the lambda keep the intent it read, since lambdas capture only
		// effectively final locals.
		Intent[] started = new Intent[1];
		assertTrue(Host.idleUntil(() -> (started[0] = shadowOf(tab).getNextStartedActivity()) != null, 8000));
		assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
		Intent share = started[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("com.whatsapp", share.getPackage());
		assertEquals("image/jpeg", share.getType());
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Decoding bounds only fills outWidth without loading pixels.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).getPath(), size);
		DrawMainView draw = tab.getAdapter().getDrawMainView();
		// The shared image is as wide as the drawing view, so a 480-pixel view gives a 480-pixel
		// file.
		assertEquals(draw.findViewById(R.id.calnoza_view).getWidth(), size.outWidth);
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getDrawing().getLast() == draw && draw.getText().isEmpty(), 8000));
	}

	/** Signs the user in and opens the main screen, waiting for the conversation row named (if any). */
	private static TabActivity open(int id, String row) throws Exception {
		// Always signs in with the same phone number whatever the id, so each caller passes the id
		// signed up with that number.
		Host.signIn(id, "+15550100");
		TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getDrawMainView() != null
				&& (row == null || find(tab.getAdapter().getYou(), row) != null), 10000));
		return tab;
	}

	/** Puts words on the note as the user does: the write button, typing, finish writing. */
	private static void write(TabActivity tab, String words) throws Exception {
		DrawMainView draw = tab.getAdapter().getDrawMainView();
		draw.findViewById(R.id.write_button).performClick();
		assertTrue(Host.idleUntil(() -> textView(draw) != null, 3000));
		textView(draw).setText(words);
		draw.findViewById(R.id.finish_writing).performClick();
	}

	/** The slip button, then the row with that name on the contacts screen. */
	private static void send(TabActivity tab, String name) throws Exception {
		tab.getAdapter().getDrawMainView().findViewById(R.id.slip_button).performClick();
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getDrawing().getLast() instanceof ContactsFragment, 3000));
		// The label is not the click target: the row's clickable_view sits beside it under the
		// same parent. A name not found leaves row null, and the next line throws.
		View row = find(tab.getAdapter().getDrawing().getLast(), name);
		((View) row.getParent()).findViewById(R.id.clickable_view).performClick();
	}

	private static JsonArray slips(String answer, String name) {
		return JsonParser.parseString(answer).getAsJsonObject().getAsJsonArray(name);
	}

	private static int fetch(String url) {
		try {
			// Any failure, such as a bad URL or a missing file, gives 0 instead of an exception,
			// which lets callers poll.
			return new URL(url).openStream().readAllBytes().length;
		} catch (Exception e) {
			return 0;
		}
	}

	private static CalnozaTextView textView(View v) {
		// Searches depth-first in child order, checking the view itself first, and gives null when
		// no CalnozaTextView is found.
		if (v instanceof CalnozaTextView)
			return (CalnozaTextView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			CalnozaTextView found = textView(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	private static View find(View v, String text) {
		// contentEquals compares characters only, so styled text with the same characters matches.
		// The first hit in depth-first order wins.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
