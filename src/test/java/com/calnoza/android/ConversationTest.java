/*
 * Robolectric tests of the conversation screens reached from the You list of TabActivity. Each
 * test fills the server behind Host with users, uploads and slips through JSON posts, signs one
 * user in and opens the activity with the You rows laid out. It then opens a conversation and
 * checks rows, sending, saving and sharing, leaving a group, and images staying with their slips
 * when older slips are prepended. Server state is read back with Host.post to confirm what the app
 * sent.
 */
package com.calnoza.android;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.ConversationAdapter;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.fragment.YouConversationFragment;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.stubs.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;
import se.emilsjolander.stickylistheaders.WrapperView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConversationTest {

	/**
	 * ME always signs up first, which is why the JSON below uses 1 for ME and 2 for ANN.
	 */
	private static final String ME = "+15550100";
	private static final String ANN = "+15550101";

	@Test
	public void userConversationShowsServerSlipsInOrderAndSendsComment() throws Exception {
		TabActivity activity = openConversationWithAnn();
		YouConversationFragment conversation = conversation(activity);
		ConversationAdapter adapter = conversation.getAdapter();
		// The slip's picture loads asynchronously; the test waits until the adapter item holds its
		// bitmap.
		assertTrue(Host.idleUntil(() -> adapter.getItem(0).getCalnozaImage() != null, 10000));
		// A layout pass, so the list creates its rows.
		Host.layout(activity);
		StickyListHeadersListView list = conversation.findViewById(R.id.list);
		assertEquals(3, list.getListChildCount());
		// Each list child is a WrapperView pairing an optional sticky header with the row's own
		// view.
		WrapperView slip = (WrapperView) list.getListChildAt(0);
		assertEquals("Today", ((TextView) slip.getHeader()).getText().toString());
		// Ann's slip on the left with her photo, showing the uploaded image; my comment right, hers left.
		assertNotNull(slip.getItem().findViewById(R.id.round_user_image));
		ImageView image = slip.getItem().findViewById(R.id.calnoza_conversation);
		// assertSame: the view shows the very bitmap stored on the item.
		assertSame(adapter.getItem(0).getCalnozaImage(), ((BitmapDrawable) image.getDrawable()).getBitmap());
		View mine = ((WrapperView) list.getListChildAt(1)).getItem();
		assertEquals("lovely", ((TextView) mine.findViewById(R.id.message_text)).getText().toString());
		assertNotNull(mine.findViewById(R.id.send_status));
		View hers = ((WrapperView) list.getListChildAt(2)).getItem();
		assertEquals("thanks", ((TextView) hers.findViewById(R.id.message_text)).getText().toString());
		assertNotNull(hers.findViewById(R.id.text_message_name));
		assertEquals("Ann", ((TextView) activity.findViewById(R.id.user_title_name)).getText().toString());

		// A draft typed with the keyboard up stays when the keyboard hides and shows again.
		keyboard(activity, true);
		((EditText) conversation.findViewById(R.id.write_comment)).setText("great");
		// Each keyboard() call changes the padding and lays out again, so the draft has to survive
		// two relayouts.
		keyboard(activity, false);
		keyboard(activity, true);
		conversation.findViewById(R.id.conversation_send_button).performClick();
		// Checked without idling, so the comment is appended locally before any server reply.
		assertEquals(4, adapter.getCount());
		assertEquals("great", adapter.getItem(3).getAllText());
		// Read from Ann's side until the server holds the comment from user 1 with an empty back
		// image.
		assertTrue(Host.idleUntil(() -> Host.post("getSlipsWithUser", "{\"RequesterID\":2,\"UserID\":1,\"Index\":0}")
				.contains("\"AllText\":\"great\",\"BackImageUrl\":\"\",\"FromUser\":{\"UserID\":1"), 10000));

		conversation.findViewById(R.id.arrow_back).performClick();
		// Going back pops the You stack down to its root list.
		assertTrue(Host.idleUntil(() -> activity.getAdapter().getYou().getStack().size() == 1, 5000));
		assertEquals(View.GONE, activity.findViewById(R.id.top_button_container_user).getVisibility());
	}

	/** A loaded slip is an immutable bitmap; saving goes into MediaStore through the resolver's streams. */
	@Test
	public void slipIsSavedAsPhotoAndSharedFromFullScreen() throws Exception {
		TabActivity activity = openConversationWithAnn();
		YouConversationFragment conversation = conversation(activity);
		assertTrue(Host.idleUntil(() -> conversation.getAdapter().getItem(0).getCalnozaImage() != null, 10000));
		Host.layout(activity);
		View slip = ((WrapperView) ((StickyListHeadersListView) conversation.findViewById(R.id.list)).getListChildAt(0)).getItem();

		slip.findViewById(R.id.share_button).performClick();
		// Item 2 of the share dialog saves the picture.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("Image saved", ShadowToast.getTextOfLatestToast());
		ContentResolver resolver = activity.getContentResolver();
		// Exactly one image row must exist, and its stored bytes must decode back into a bitmap.
		try (Cursor saved = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			assertEquals(1, saved.getCount());
			saved.moveToFirst();
			long id = saved.getLong(saved.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
			assertNotNull(BitmapFactory.decodeStream(resolver.openInputStream(
					ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id))));
		}

		// Tapping the slip's image opens the full-screen pager.
		slip.findViewById(R.id.calnoza_conversation).performClick();
		assertEquals(View.VISIBLE, conversation.findViewById(R.id.view_page).getVisibility());
		conversation.findViewById(R.id.whats_app_view_page).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps an intent bound to a single messaging app's package.
		assertEquals("com.whatsapp", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
	}

	@Test
	public void aGroupCommentSentBeforeTheGroupsInfoReachesItAndLeavingRemovesTheUser() throws Exception {
		Host.prepare(null);
		int me = Host.signUp(ME, "Me");
		int ann = Host.signUp(ANN, "Ann");
		// Ann creates the group, naming ME's number as the other member.
		Host.post("CreateGroup", "{\"RequesterID\":" + ann + ",\"GroupName\":\"Team\",\"ListOfNumbers\":[\"" + ME + "\"]}");
		Host.signIn(me, ME);
		TabActivity activity = openYou();
		ListView you = activity.findViewById(R.id.you_list);
		assertEquals("Team", ((TextView) you.getChildAt(0).findViewById(R.id.you_row_user_name)).getText().toString());
		you.getChildAt(0).performClick();
		((EditText) conversation(activity).findViewById(R.id.write_comment)).setText("early");
		// Sent right after the row opens, before the group's info is in.
		conversation(activity).findViewById(R.id.conversation_send_button).performClick();
		assertTrue(Host.idleUntil(() -> Host.post("GetSlipsWithGroup", "{\"RequesterID\":" + ann
				+ ",\"GroupID\":100000,\"Index\":0}").contains("\"AllText\":\"early\""), 10000));
		// The conversation may be replaced once the info arrives, so it is looked up again rather
		// than kept.
		assertTrue(Host.idleUntil(() -> conversation(activity) != null && conversation(activity).getAdapter() != null, 10000));
		YouConversationFragment conversation = conversation(activity);
		assertEquals("Ann, Me", ((TextView) conversation.findViewById(R.id.group_users_names)).getText().toString());

		conversation.findViewById(R.id.options).performClick();
		// Options item 0, then the positive button of the confirmation, leaves the group.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.idleUntil(() -> activity.getAdapter().getYou().getStack().size() == 1, 10000));
		// Read as Ann: only she remains a member.
		JsonArray members = JsonParser.parseString(Host.post("GetGroupInfo", "{\"RequesterID\":" + ann + ",\"GroupID\":100000}"))
				.getAsJsonObject().getAsJsonObject("Group").getAsJsonArray("UsersInGroup");
		assertEquals(1, members.size());
		assertEquals(ann, members.get(0).getAsJsonObject().get("UserID").getAsInt());
		assertTrue(Host.idleUntil(() -> you.getAdapter().getCount() == 0, 10000));
	}

	@Test
	public void anImageStillLoadingWhenOlderSlipsArePrependedStaysWithItsSlip() throws Exception {
		Host.prepare(null);
		int me = Host.signUp(ME, "Me");
		int ann = Host.signUp(ANN, "Ann");
		for (String name : new String[]{"wide.jpg", "tall.jpg"}) {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			// wide.jpg is 600x300 and tall.jpg is 300x600, so a loaded image's shape tells which
			// file it came from.
			Bitmap.createBitmap(name.equals("wide.jpg") ? 600 : 300, name.equals("wide.jpg") ? 300 : 600, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
			RequestManager.transferData(RequestManager.UPLOAD_FILE, name, jpeg.toByteArray(), new AsyncHttpResponseHandler());
		}
		// Eleven slips, wide and tall in turn: the first page holds ten, the second the oldest.
		for (int i = 0; i < 11; i++) {
			// Even i gets wide.jpg and odd i gets tall.jpg: s0, s2 … s10 are wide, and s1 … s9 are
			// tall.
			publish(ann, 200, "s" + i, i % 2 == 0 ? "wide.jpg" : "tall.jpg", me);
		}
		Host.signIn(me, ME);
		TabActivity activity = openYou();
		ImageLoader loader = CalnozaImageLoader.getInstance(activity);
		// The downloads wait while the user scrolls up to the top and the older slip comes in front.
		loader.pause();
		// While paused, the first page's downloads are still pending when the oldest slip is put
		// in front and every position shifts by one.
		try {
			((ListView) activity.findViewById(R.id.you_list)).getChildAt(0).performClick();
			assertTrue(Host.idleUntil(() -> conversation(activity) != null && conversation(activity).getAdapter() != null
					&& conversation(activity).getAdapter().getCount() == 10, 10000));
			ConversationAdapter adapter = conversation(activity).getAdapter();
			((StickyListHeadersListView) conversation(activity).findViewById(R.id.list)).smoothScrollToPosition(0);
			// Scrolling to the top makes the conversation fetch the next page, which is the one
			// oldest slip.
			assertTrue(Host.idleUntil(() -> adapter.getCount() == 11, 10000));
		} finally {
			// In a finally, so the loader is never left paused when a wait fails.
			loader.resume();
		}
		ConversationAdapter adapter = conversation(activity).getAdapter();
		// A plain 3000 ms wait for the resumed downloads.
		Host.idleUntil(() -> false, 3000);
		int loaded = 0;
		for (int i = 0; i < adapter.getCount(); i++) {
			Bitmap image = adapter.getItem(i).getCalnozaImage();
			if (image != null) {
				loaded++;
				// The url is the failure message. A tall bitmap must go with a tall.jpg url, so an
				// image that landed on the slip now at its old position fails the check.
				assertEquals(adapter.getItem(i).getImageUrl(), adapter.getItem(i).getImageUrl().endsWith("tall.jpg"),
						image.getHeight() > image.getWidth());
			}
		}
		// At least one image must have arrived, or the loop checked nothing.
		assertTrue(loaded > 0);
	}

	/** Me (1) and Ann (2): Ann's slip with an uploaded image, my comment, her comment; Ann's row opened. */
	private static TabActivity openConversationWithAnn() throws Exception {
		// Ann's slip is type 200 with the uploaded image, and the two comments are type 600 with
		// no image. They are published in the order the test expects them listed.
		Host.prepare(null);
		int me = Host.signUp(ME, "Me");
		int ann = Host.signUp(ANN, "Ann");
		// Uploaded before Ann's slip refers to it by the name ann.jpg.
		Bitmap picture = Bitmap.createBitmap(616, 522, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 80, jpeg);
		RequestManager.transferData(RequestManager.UPLOAD_FILE, "ann.jpg", jpeg.toByteArray(), new AsyncHttpResponseHandler());
		publish(ann, 200, "hello", "ann.jpg", me);
		publish(me, 600, "lovely", "", ann);
		publish(ann, 600, "thanks", "", me);
		Host.signIn(me, ME);
		TabActivity activity = openYou();
		ListView you = activity.findViewById(R.id.you_list);
		assertEquals("Ann", ((TextView) you.getChildAt(0).findViewById(R.id.you_row_user_name)).getText().toString());
		you.getChildAt(0).performClick();
		assertTrue(Host.idleUntil(() -> conversation(activity) != null && conversation(activity).getAdapter() != null
				&& conversation(activity).getAdapter().getCount() == 3, 10000));
		return activity;
	}

	private static void publish(int from, int type, String text, String image, int to) throws Exception {
		// Values are pasted into the JSON as they stand, so text and image must contain no quote
		// or backslash.
		Host.post("PublishSlip", "{\"RequesterID\":" + from + ",\"AllText\":\"" + text + "\",\"SlipImageUrl\":\"" + image
				+ "\",\"Type\":" + type + ",\"YouUserIds\":[" + to + "]}");
	}

	/** The main screen with the You list's rows laid out, swiped to that page. */
	private static TabActivity openYou() throws Exception {
		TabActivity activity = Robolectric.buildActivity(TabActivity.class).setup().get();
		// Lays out inside the poll, because the You list has rows only after a layout pass, and
		// its data arrives asynchronously.
		assertTrue(Host.idleUntil(() -> {
			Host.layout(activity);
			ListView you = activity.findViewById(R.id.you_list);
			return you != null && you.getChildCount() > 0;
		}, 10000));
		// Page 0 of the pager is the You page.
		activity.getViewPager().setCurrentItem(0);
		return activity;
	}

	/** The window shrinks while the keyboard shows, as on a phone. */
	private static void keyboard(TabActivity activity, boolean shown) {
		// The same 200-pixel bottom padding that start() in the compose tests uses for a shown
		// keyboard, followed by a layout.
		activity.findViewById(android.R.id.content).setPadding(0, 0, 0, shown ? 200 : 0);
		Host.layout(activity);
	}

	private static YouConversationFragment conversation(TabActivity activity) {
		View last = activity.getAdapter().getYou().getLast();
		// Null while the top of the You stack is anything else, which is why callers poll it.
		return last instanceof YouConversationFragment ? (YouConversationFragment) last : null;
	}
}
