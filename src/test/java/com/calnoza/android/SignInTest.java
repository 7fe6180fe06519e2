/*
 * Robolectric tests walk the registration flow from the splash screen with no saved user: pick a
 * country, type a local number, press Next to reach the code screen, then type the code the server
 * issued. start opens the registration screen, and codeScreen fills the phone form and waits for
 * the back button that marks the code screen. code reads the issued code straight from the server
 * through Host. A known number goes straight to TabActivity, while an unknown one goes to the
 * profile form, which creates the account. The checks read both the saved user on the device and
 * the server's answers.
 */
package com.calnoza.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.calnoza.android.activity.ProfileRegistrationActivity;
import com.calnoza.android.activity.RegistrationActivity;
import com.calnoza.android.activity.SplashActivity;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.content.CountryCode;
import com.calnoza.android.content.User;
import com.calnoza.android.fragment.SelectContacts;
import com.calnoza.android.util.preferences.UserPreferences;
import com.calnoza.stubs.Host;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign in and sign up by phone, from the start with no saved user. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	private static final String PHONE = "+972541234567";

	@Test
	public void aKnownNumberSignsIn() throws Exception {
		Host.prepare(null);
		int id = Host.signUp(PHONE, "Dana");
		// The chosen prefix and the local number join with the local number's leading 0 dropped,
		// which is how they come out equal to PHONE, the number code() looks up.
		RegistrationActivity registration = codeScreen(start());
		type(registration, code());
		assertTrue(Host.next(registration, 5000) instanceof TabActivity);
		// The profile is fetched from the server and saved.
		assertTrue(Host.idleUntil(() -> savedUser().getPenName().equals("Dana"), 10000));
		assertEquals(id, savedUser().getId());
		assertEquals(PHONE, savedUser().getPhoneNumber());
	}

	@Test
	public void aNewNumberSignsUpWithAPhoto() throws Exception {
		Host.prepare(null);
		RegistrationActivity registration = codeScreen(start());
		type(registration, code());
		Activity form = Host.next(registration, 5000);
		assertEquals(PHONE, form.getIntent().getStringExtra("PhoneNumber"));

		// The photo, taken with the camera as TabActivity takes one.
		form.findViewById(R.id.profile_registration_photo).performClick();
		// Item 0 of the photo dialog starts the camera, and its result is fed back with a bitmap
		// in the data extra.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		shadowOf(form).receiveResult(camera, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888)));
		((EditText) form.findViewById(R.id.profile_registration_name)).setText("Dana");
		((EditText) form.findViewById(R.id.profile_registration_email)).setText("dana@example.com");
		form.findViewById(R.id.profile_registration_done).performClick();

		TabActivity tab = (TabActivity) Host.next(form, 5000);
		assertTrue(Host.idleUntil(() -> tab.getAdapter().getYou() != null
				&& tab.getAdapter().getYou().getLast() instanceof SelectContacts, 10000));
		// Id 1, the first account the server created after prepare.
		assertEquals(1, savedUser().getId());
		assertEquals(PHONE, savedUser().getPhoneNumber());
		// Asked for a code again, the server now reports the number's user id. The same call in
		// errorsSendNothing gives -1 because no account exists there.
		assertEquals(1, api("SendSmsVerification", "{\"PhoneNumber\":\"" + PHONE + "\"}").get("UserID").getAsInt());
		// The small image URL fills in once the photo upload has reached the server.
		assertTrue(Host.idleUntil(() -> !profile().get("SmallImageUrl").getAsString().isEmpty(), 10000));
		assertEquals("Dana", profile().get("PenName").getAsString());
		assertEquals("dana@example.com", profile().get("Email").getAsString());

		// Skip closes the invite screen.
		tab.getAdapter().getYou().getLast().findViewById(R.id.select_contacts_next).performClick();
		assertTrue(Host.idleUntil(() -> !(tab.getAdapter().getYou().getLast() instanceof SelectContacts), 5000));
	}

	@Test
	public void errorsSendNothing() throws Exception {
		Host.prepare(null);
		RegistrationActivity registration = start();
		registration.findViewById(R.id.next).performClick();
		// The condition never holds, so this only lets 500 pass for any pending work before the
		// check.
		Host.idleUntil(() -> false, 500);
		assertError(registration, R.id.error_message, R.string.invalid_phone_number);
		// Back stays hidden because the app is still on the phone form.
		assertEquals(View.GONE, registration.findViewById(R.id.back).getVisibility());

		codeScreen(registration);
		// The code is read once and typed again after a second Next below, so the test needs the
		// server to issue the same code for the same number.
		String code = code();
		// The code sent is the only one that works.
		type(registration, code.equals("3001") ? "2222" : "3001");
		assertError(registration, R.id.error_message, R.string.this_code_didnt_work);
		assertNull(shadowOf(registration).getNextStartedActivity());

		// Back returns to the phone form.
		registration.findViewById(R.id.back).performClick();
		assertEquals(View.VISIBLE, registration.findViewById(R.id.choose_country_code).getVisibility());
		assertEquals(View.GONE, registration.findViewById(R.id.back).getVisibility());

		codeScreen(registration);
		type(registration, code);
		Activity form = Host.next(registration, 5000);
		assertTrue(form instanceof ProfileRegistrationActivity);
		// The code was checked once: one form opened.
		Host.idleUntil(() -> false, 1000);
		assertNull(shadowOf(registration).getNextStartedActivity());
		form.findViewById(R.id.profile_registration_done).performClick();
		Host.idleUntil(() -> false, 500);
		assertError(form, R.id.profile_registration_error, R.string.pen_name_missing);
		// The form stays open, and the server still has no user for the number.
		assertFalse(form.isFinishing());
		assertEquals(-1, api("SendSmsVerification", "{\"PhoneNumber\":\"" + PHONE + "\"}").get("UserID").getAsInt());
	}

	/** Colombia from the list: a local number there takes the country's code. */
	@Test
	public void aLocalNumberTakesItsCountryCode() throws Exception {
		Host.prepare(null);
		// No 0 leads this local number, so prefix and number simply join, as the expected
		// PhoneNumber extra shows.
		RegistrationActivity registration = codeScreen(start(), "+57", "3001234567");
		type(registration, code("+573001234567"));
		Activity form = Host.next(registration, 5000);
		assertTrue(form instanceof ProfileRegistrationActivity);
		assertEquals("+573001234567", form.getIntent().getStringExtra("PhoneNumber"));
	}

	private static RegistrationActivity start() throws Exception {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return (RegistrationActivity) Host.next(splash, 2000);
	}

	/** Israel from the list, its local number, Next: the code screen. */
	private static RegistrationActivity codeScreen(RegistrationActivity registration) throws Exception {
		return codeScreen(registration, "+972", "0541234567");
	}

	private static RegistrationActivity codeScreen(RegistrationActivity registration, String country, String number) throws Exception {
		ListView countries = (ListView) registration.findViewById(R.id.choose_country_code);
		// Every row whose code matches is built with getView and clicked, so the row's own click
		// handler picks the country. With several matches the last click stands, and with none the
		// default country stays.
		for (int i = 0; i < countries.getAdapter().getCount(); i++) {
			if (((CountryCode) countries.getAdapter().getItem(i)).getCode().equals(country)) {
				countries.getAdapter().getView(i, null, countries).performClick();
			}
		}
		type(registration, number);
		registration.findViewById(R.id.next).performClick();
		// The back button only shows on the code screen, so its visibility marks that Next went
		// through.
		assertTrue(Host.idleUntil(() -> registration.findViewById(R.id.back).getVisibility() == View.VISIBLE, 20000));
		return registration;
	}

	/**
	 * The same input_number field takes the phone number on the form and the code on the code
	 * screen.
	 */
	private static void type(Activity activity, String text) {
		((EditText) activity.findViewById(R.id.input_number)).setText(text);
	}

	/** The code the server sent to the phone. */
	private static String code() throws Exception {
		return code(PHONE);
	}

	private static String code(String phone) throws Exception {
		return api("SendSmsVerification", "{\"PhoneNumber\":\"" + phone + "\"}").get("VerificationCode").getAsString();
	}

	private static JsonObject profile() throws Exception {
		// The profile of user 1 as seen by user 1, the account the sign-up test creates.
		return api("GetProfile", "{\"RequesterID\":1,\"UserID\":1}").getAsJsonObject("Profile");
	}

	private static JsonObject api(String endpoint, String json) throws Exception {
		return JsonParser.parseString(Host.post(endpoint, json)).getAsJsonObject();
	}

	private static User savedUser() {
		return UserPreferences.getInstance(CalnozaApplication.getContext()).loadUser();
	}

	/**
	 * Fails unless the view is visible and shows exactly the text of the given string resource.
	 */
	private static void assertError(Activity activity, int view, int message) {
		TextView error = (TextView) activity.findViewById(view);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(activity.getString(message), error.getText().toString());
	}
}
