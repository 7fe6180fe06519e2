/*
 * Robolectric tests that drive group creation, SMS invitations, contact selection rules, contact
 * lookup by number and participant-row reuse against the stub host. Each test calls start() first,
 * which resets the host, signs in user 1 and lands on the You page. open() taps a button on the
 * You stack's root and waits for the SelectContacts view it pushes. pick() and invite() act on
 * that view. groupRow() then reads the server's answer, so the checks compare what the screen
 * shows with what the host stored.
 */
package com.calnoza.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.SelectContactsAdapter;
import com.calnoza.android.adapter.SlidePagerAdapter;
import com.calnoza.android.fragment.GroupFragment;
import com.calnoza.android.fragment.SelectContacts;
import com.calnoza.android.util.ContactManager;
import com.calnoza.stubs.Host;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {

	@Test
	public void aNewGroupReachesTheServerWithItsNameMembersAndPictureAndShowsInTheList() throws Exception {
		// No extra numbers are signed up, so the signed-in user is the only app user among the
		// contacts.
		TabActivity tab = start();
		SelectContacts select = open(tab, R.id.new_group);
		ListView contacts = (ListView) select.findViewById(R.id.select_contacts_list);
		pick(contacts, "Emily Carter");
		pick(contacts, "Jake Morgan");
		select.findViewById(R.id.select_contacts_next).performClick();
		// Next pushes a GroupFragment onto the You stack; the checks below need it on top, so wait
		// up to 3 s for it.
		Host.idleUntil(() -> tab.getAdapter().getYou().getLast() instanceof GroupFragment, 3000);
		GroupFragment group = (GroupFragment) tab.getAdapter().getYou().getLast();
		// Child 0 of the group list is its header, which holds the name field and the photo
		// button.
		View header = ((ListView) group.findViewById(R.id.group_list)).getChildAt(0);
		((EditText) header.findViewById(R.id.new_group_name)).setText("Friends");
		header.findViewById(R.id.new_group_photo).performClick();
		// Item 0 of the photo dialog starts an activity for a result, which the next line takes to
		// stand for the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The phone's camera answers with a thumbnail.
		ShadowActivity.IntentForResult camera = shadowOf(tab).getNextStartedActivityForResult();
		// The result carries a 60x60 bitmap in the "data" extra, the shape a camera thumbnail
		// reply has.
		Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
		shadowOf(tab).receiveResult(camera.intent, Activity.RESULT_OK, photo);
		// The condition never holds, so the full 500 ms pass and the photo result is handled
		// before Done is tapped.
		Host.idleUntil(() -> false, 500);
		group.findViewById(R.id.new_group_done).performClick();

		// The root view is read here, before Done's outcome is awaited, so the list reference
		// points at the You page itself.
		ListView you = (ListView) tab.getAdapter().getYou().getStack().get(0).findViewById(R.id.you_list);
		// The stack back to one view, one row shown and a non-empty LargeImageUrl together mean
		// the group was created and its picture uploaded; 10 s allows for both round trips.
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getYou().getStack().size() == 1
				&& you.getChildCount() == 1 && groupRow() != null && !groupRow().get("LargeImageUrl").getAsString().isEmpty(), 10000));
		assertEquals("Friends", ((TextView) you.getChildAt(0).findViewById(R.id.you_row_user_name)).getText().toString());
		JsonObject row = groupRow();
		assertEquals("Friends", row.get("Name").getAsString());
		// The picture is stored under the group id: group 7 would end in "/g7.png".
		assertTrue(row.get("LargeImageUrl").getAsString().endsWith("/g" + row.get("GroupID").getAsInt() + ".png"));
		Set<String> members = new HashSet<String>();
		for (JsonElement member : row.getAsJsonArray("UsersInGroup")) {
			members.add(member.getAsJsonObject().get("PhoneNumber").getAsString());
		}
		// Two contacts were picked, but three numbers are expected: the creator's own number joins
		// the group without being picked.
		assertEquals(Set.of("+15550100", "+14155550132", "+16465550199"), members);
	}

	@Test
	public void anInvitationSendsTheSmsToEachChosenNumberOrAsksTheServerForAll() throws Exception {
		TabActivity tab = start();
		// The shadow records the last text the app sent, so each check reads only the latest
		// invitation.
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		SelectContacts select = open(tab, R.id.invite_screen);
		pick((ListView) select.findViewById(R.id.select_contacts_list), "Emily Carter");
		invite(tab, select);
		// One picked contact with one number: the SMS goes straight to that number with the
		// need_an_invite text, and a toast confirms it.
		assertEquals("+14155550132", sms.getLastSentTextMessageParams().getDestinationAddress());
		assertEquals(tab.getString(R.string.need_an_invite), sms.getLastSentTextMessageParams().getText());
		assertEquals(tab.getString(R.string.invitation_sent_message), ShadowToast.getTextOfLatestToast());

		// A contact with two numbers: the number chosen in the dialog gets it.
		select = open(tab, R.id.invite_screen);
		pick((ListView) select.findViewById(R.id.select_contacts_list), "Dana Cohen");
		// Picking a contact with two numbers opens a chooser dialog; item 1, the second number,
		// must become the destination.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		invite(tab, select);
		assertEquals("+12125550148", sms.getLastSentTextMessageParams().getDestinationAddress());

		// Select all, then one contact unchecked: the numbers to invite are the contacts' own, none empty.
		select = open(tab, R.id.invite_screen);
		ListView list = (ListView) select.findViewById(R.id.select_contacts_list);
		// Select all followed by unchecking one contact leaves the others chosen by their own
		// numbers.
		pick(list, tab.getString(R.string.select_all));
		pick(list, "Emily Carter");
		// A null in getPhones() would mean an unchecked or missing number slipped into the invite
		// list.
		assertFalse(((SelectContactsAdapter) list.getAdapter()).getPhones().contains(null));
		invite(tab, select);

		// Select all: the server invites, the phone sends nothing.
		sms.clearLastSentTextMessageParams();
		select = open(tab, R.id.invite_screen);
		pick((ListView) select.findViewById(R.id.select_contacts_list), tab.getString(R.string.select_all));
		invite(tab, select);
		assertNull(sms.getLastSentTextMessageParams());
	}

	@Test
	public void nextNeedsAContactTheFilterKeepsTheChoiceAndTheNameHas25Characters() throws Exception {
		TabActivity tab = start();
		SelectContacts select = open(tab, R.id.new_group);
		ListView contacts = (ListView) select.findViewById(R.id.select_contacts_list);
		View next = select.findViewById(R.id.select_contacts_next);
		// Next has no listener until a contact is picked, so a tap before that does nothing.
		assertFalse(next.hasOnClickListeners());
		pick(contacts, "Noa Levi");
		assertTrue(next.hasOnClickListeners());
		EditText search = (EditText) select.findViewById(R.id.select_contact_edit_text);
		// An upper-case query still matches exactly one contact, so the filter ignores case.
		search.setText("AVI");
		assertTrue(Host.idleUntil(() -> contacts.getAdapter().getCount() == 1 && contacts.getChildCount() == 1, 3000));
		// The contact picked through the filter is added to the earlier pick, not put in its
		// place.
		pick(contacts, "Avi Mizrahi");
		search.setText("");
		// Clearing the query brings back all five rows.
		assertTrue(Host.idleUntil(() -> contacts.getAdapter().getCount() == 5, 3000));
		next.performClick();
		Host.idleUntil(() -> tab.getAdapter().getYou().getLast() instanceof GroupFragment, 3000);

		GroupFragment group = (GroupFragment) tab.getAdapter().getYou().getLast();
		View header = ((ListView) group.findViewById(R.id.group_list)).getChildAt(0);
		EditText name = (EditText) header.findViewById(R.id.new_group_name);
		View done = group.findViewById(R.id.new_group_done);
		assertFalse(done.hasOnClickListeners());
		// A 35-character name is cut to 25 ("A name much longer than t"), and the remaining
		// counter shows 0.
		name.setText("A name much longer than twenty-five");
		assertEquals("A name much longer than t", name.getText().toString());
		assertEquals("0", ((TextView) header.findViewById(R.id.remaining_symbols)).getText().toString());
		// An empty name takes Done's listener away again.
		name.setText("");
		assertFalse(done.hasOnClickListeners());
		name.setText("Two");
		done.performClick();
		assertTrue(Host.idleUntil(() -> groupRow() != null && tab.getAdapter().getYou().getStack().size() == 1, 5000));
		// Three members: both picks, one made before and one made through the filter, plus the
		// creator.
		assertEquals(3, groupRow().getAsJsonArray("UsersInGroup").size());
		assertEquals("Two", groupRow().get("Name").getAsString());
	}

	@Test
	public void aContactLookedUpByNumberLeavesTheAppUsersFirstToInvite() throws Exception {
		// The extra number is signed up as an app user before the screen is built.
		TabActivity tab = start("+16465550199");
		// As a conversation row or a group member is named after the contact with its number.
		assertEquals("Emily Carter", ContactManager.getUser("+14155550132").getPenName());
		ListView contacts = (ListView) open(tab, R.id.invite_screen).findViewById(R.id.select_contacts_list);
		// Row 0 of the invite list is the select-all row, so row 1 is the first contact offered
		// for invitation.
		assertEquals("Jake Morgan", ((TextView) contacts.getChildAt(1).findViewById(R.id.select_contact_name)).getText().toString());
	}

	@Test
	public void scrollingBackUpFromTheAddRowShowsEachParticipantPlain() throws Exception {
		TabActivity tab = start();
		// The member list starts with the signed-in number, and the loop adds ten more, +15550210
		// to +15550219.
		StringBuilder phones = new StringBuilder("\"+15550100\"");
		for (int i = 10; i < 20; i++) {
			Host.signUp("+155502" + i, "P" + i);
			phones.append(",\"+155502" + i + "\"");
		}
		// The group is created directly on the host, so the fragment below opens one that already
		// has 11 members.
		int id = JsonParser.parseString(Host.post("CreateGroup", "{\"RequesterID\":1,\"GroupName\":\"Big\",\"ListOfNumbers\":[" + phones + "]}"))
				.getAsJsonObject().getAsJsonObject("NewGroup").get("GroupID").getAsInt();
		GroupFragment group = new GroupFragment(tab, id);
		tab.getAdapter().getYou().addView(group);
		ListView list = (ListView) group.findViewById(R.id.group_list);
		// 13 rows: the header at 0, the 11 participants at 1 to 11 and the add row at 12.
		assertTrue(Host.idleUntil(() -> list.getCount() == 13, 5000));
		list.setSelection(12);
		Host.idleUntil(() -> false, 500);
		Host.layout(tab);
		// The add row is on screen and the first rows are off it, so scrolling up has to reuse
		// views.
		assertTrue(list.getLastVisiblePosition() == 12 && list.getFirstVisiblePosition() > 1);
		// Half a row at a time: the add row's view leaves at the bottom and comes back as a participant.
		int black = tab.getResources().getColor(R.color.black);
		while (list.getFirstVisiblePosition() > 0) {
			// Negative, half the top row's height: each step moves rows in and out in small
			// amounts, so the add row's view is reused by a participant.
			list.scrollListBy(-list.getChildAt(0).getHeight() / 2);
			for (int i = 0; i < list.getChildCount(); i++) {
				int position = list.getFirstVisiblePosition() + i;
				if (position > 0 && position < 12) {
					View row = list.getChildAt(i);
					// A reused add-row view must lose the add row's text colour and click
					// listener; participant rows are black and take no click.
					assertEquals(black, ((TextView) row.findViewById(R.id.participant_name)).getCurrentTextColor());
					assertFalse(row.findViewById(R.id.clickable_view).hasOnClickListeners());
				}
			}
		}
	}

	/** The signed-in user +15550100 (id 1) on the You page; the other numbers are app users too. */
	private static TabActivity start(String... others) throws Exception {
		// The host is prepared with the phone's contacts from the CSV file.
		Host.prepare(new File("stubs/contacts.csv"));
		// signUp returns the new user's id, which signIn takes together with the number.
		Host.signIn(Host.signUp("+15550100", "Me"), "+15550100");
		for (String phone : others)
			Host.signUp(phone, phone);
		// setup() runs the activity through create, start and resume.
		TabActivity tab = Robolectric.buildActivity(TabActivity.class).setup().get();
		// The You page is built asynchronously; switching pages before it exists would leave
		// getYou() null for later steps.
		Host.idleUntil(() -> tab.getAdapter().getYou() != null, 5000);
		tab.getViewPager().setCurrentItem(SlidePagerAdapter.LEFT_ITEM);
		Host.idleUntil(() -> false, 500);
		return tab;
	}

	private static SelectContacts open(TabActivity tab, int button) throws Exception {
		// The new-group and invite buttons live on the root view of the You stack, not on its top
		// view.
		tab.getAdapter().getYou().getStack().get(0).findViewById(button).performClick();
		// Rows in the list show that SelectContacts is on top and loaded; the cast on the next
		// line depends on it.
		Host.idleUntil(() -> ((ListView) tab.getAdapter().getYou().getLast()
				.findViewById(R.id.select_contacts_list)).getChildCount() > 0, 3000);
		return (SelectContacts) tab.getAdapter().getYou().getLast();
	}

	private static void pick(ListView contacts, String name) {
		// Only rows currently laid out are searched, so a contact scrolled off screen ends in an
		// AssertionError.
		for (int i = 0; i < contacts.getChildCount(); i++) {
			View row = contacts.getChildAt(i);
			if (((TextView) row.findViewById(R.id.select_contact_name)).getText().toString().equals(name)) {
				// The row's clickable_view takes the tap, not the row view itself.
				row.findViewById(R.id.clickable_view).performClick();
				return;
			}
		}
		throw new AssertionError("No contact " + name);
	}

	private static void invite(TabActivity tab, SelectContacts select) throws Exception {
		// The invite button becomes visible only after a pick, so wait up to 2 s before tapping
		// it.
		Host.idleUntil(() -> select.findViewById(R.id.select_contact_invite).getVisibility() == View.VISIBLE, 2000);
		select.findViewById(R.id.select_contact_invite).performClick();
		// A finished invitation pops SelectContacts and leaves only the root on the You stack.
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getYou().getStack().size() == 1, 3000));
	}

	/** The user's first conversation row's group on the server, or null. */
	private static JsonObject groupRow() throws Exception {
		JsonArray rows = JsonParser.parseString(Host.post("GetYou", "{\"RequesterID\":1,\"Index\":0}"))
				.getAsJsonObject().getAsJsonArray("UserSlipRows");
		// Null when the user has no rows, and also when the first row has no "Group" member.
		return rows.size() == 0 ? null : rows.get(0).getAsJsonObject().getAsJsonObject("Group");
	}
}
