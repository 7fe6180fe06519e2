/*
 * Runs phone-number sign-up in two states on one screen: in REGISTRATION the user picks a dialing
 * code and types a number, and next() asks the server to send a verification code; in CONFIRMATION
 * the same EditText takes a 4-digit code that checkTheCode() compares with the one the server
 * returned. registration() and confirmation() switch between the states by swapping visibility,
 * layout params, length filters, click listeners and animations, and they set the shared state
 * field that the key and text listeners read. A matching code saves the user data and moves on to
 * profile setup or the main tabs.
 */
package com.calnoza.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.adapter.CountryCodeAdapter;
import com.calnoza.android.animation.Animate;
import com.calnoza.android.animation.AnimationEndListener;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.ConfirmationResponse;
import com.calnoza.android.content.CountryCode;
import com.calnoza.android.content.User;
import com.calnoza.android.util.ContactManager;
import com.calnoza.android.util.DisplayUtil;
import com.calnoza.android.util.KeyboardUtils;
import com.calnoza.android.util.preferences.UserPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RegistrationActivity extends BaseActivity {

	/**
	 * Values of the state field, which the editor-action listener and the code watcher check to
	 * decide whether input is a phone number or a verification code.
	 */
	private static final int REGISTRATION = 1;
	private static final int CONFIRMATION = 2;

	/**
	 * Pixel sizes from dp, fixed once when the class loads; at density 2 the top margin is 360 px,
	 * the side margin 40 px, the height 100 px and the confirmation side margin 120 px.
	 */
	private static final int TOP_MARGIN = (int) (180 * DisplayUtil.dp());
	private static final int SIDE_MARGIN = (int) (20 * DisplayUtil.dp());
	private static final int LAYOUT_HEIGHT = (int) (50 * DisplayUtil.dp());
	private static final int SIDE_MARGIN_AFTER_RESIZE = SIDE_MARGIN * 3;
	/**
	 * Registration-width to confirmation-width ratio; confirmation() starts the resize animation
	 * at this scale and registration() at its reciprocal, so the shrink and grow start from the
	 * width the layout had before its margins changed.
	 */
	private static final float RESIZE =
			(DisplayUtil.getScreenWidth() - SIDE_MARGIN * 2) /
			(DisplayUtil.getScreenWidth() - SIDE_MARGIN_AFTER_RESIZE * 2);

	private ListView countryList;
	private TextView country;
	private TextView countryCode;
	private EditText number;
	private View next;
	private View back;
	private TextView registrationText;
	private ProgressBar progressBar;
	private ViewGroup phoneLayout;
	private TextView errorMessage;

	/**
	 * Filled only by a successful verification request: the normalized number sent to the server,
	 * and the digits as typed without the dialing code.
	 */
	private String phoneNumber = "";
	private String shortPhoneNumber = "";
	/**
	 * -1 until a response arrives; if it is still -1 when the code matches, the user is sent to
	 * profile registration instead of being saved.
	 */
	private int userId = -1;
	private String confirmationCode = "";
	/**
	 * Kept so confirmation() can detach the previous watcher before adding a new one, which stops
	 * watchers piling up when the user goes back and forth.
	 */
	private TextWatcher codeWatcher;

	private int state = REGISTRATION;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		countryList = (ListView) findViewById(R.id.choose_country_code);
		country = (TextView) findViewById(R.id.country);
		countryCode = (TextView) findViewById(R.id.country_code);
		number = (EditText) findViewById(R.id.input_number);
		next = findViewById(R.id.next);
		back = findViewById(R.id.back);
		registrationText = (TextView) findViewById(R.id.registration_text);
		progressBar = (ProgressBar) findViewById(R.id.progress_bar);
		phoneLayout = (ViewGroup) findViewById(R.id.phone_number_layout);
		errorMessage = (TextView) findViewById(R.id.error_message);

		number.setMinWidth(5);
		phoneLayout.setLayoutParams(getRegistrationParams());

		phoneLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				number.requestFocus();
				KeyboardUtils.showKeyboard(number);
			}
		});

		// The same field serves both states, so the keyboard action is routed by state.
		number.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
				if (state == REGISTRATION) {
					// && binds before ||, so an Enter key event or the Done or Next actions each
					// trigger next().
					if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
						next();
						return true;
					}
				} else {
					// In confirmation, a keyboard action checks the code only once exactly 4
					// characters are typed and otherwise falls through to return false.
					if (number.getText().toString().length() == 4) {
						checkTheCode();
					}
				}
				return false;
			}
		});

		// state is still REGISTRATION here, so registration() runs its first-time setup branch.
		registration();
	}

	private void showErrorMessage(String message) {
		errorMessage.setText(message);
		errorMessage.setVisibility(View.VISIBLE);
		errorMessage.startAnimation(Animate.composeYTranslate(-1, 0, 500));
	}

	/**
	 * The view is set to GONE only when the slide-out ends, so the animation stays visible.
	 */
	private void hideErrorMessage() {
		Animation animation = Animate.composeYTranslate(0, -1, 500);
		animation.setAnimationListener(new AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				errorMessage.setVisibility(View.GONE);
			}
		});
		errorMessage.startAnimation(animation);
	}


	/**
	 * Each CountryCodes entry is "dialCode,ISO"; for example, an entry "44,GB" with CountryID "GB"
	 * returns "44". Both sides are trimmed before comparing, and the first match wins. Returns an
	 * empty string when nothing matches.
	 */
	public String getCountryZipCode(String CountryID) {
		String CountryZipCode = "";

		String[] codes = getResources().getStringArray(R.array.CountryCodes);
		for (int i = 0; i < codes.length; i++) {
			String[] c = codes[i].split(",");
			if (c[1].trim().equals(CountryID.trim()))
			{
				CountryZipCode = c[0];
				break;
			}
		}
		return CountryZipCode;
	}

	/**
	 * Builds the picker list, in resource order, with a "+" added to each dial code and the
	 * country name taken from the ISO part in the default locale.
	 */
	public List<CountryCode> getAllCountryCodes() {
		List<CountryCode> list = new ArrayList<CountryCode>();
		String[] codes = getResources().getStringArray(R.array.CountryCodes);
		for (int i = 0; i < codes.length; i++) {
			String[] c = codes[i].split(",");
			Locale loc = new Locale("", c[1]);
			CountryCode cc = new CountryCode("+" + c[0], loc.getDisplayCountry());
			list.add(cc);
		}

		return list;
	}

	/**
	 * Called after the server has sent a code; it turns the number field into a centered
	 * 4-character code field and sets state last.
	 */
	public void confirmation() {
		// The field is cleared while state is still REGISTRATION, so the watcher does not treat
		// the empty text as a code.
		number.setText("");

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		number.setLayoutParams(layoutParams);
		number.setFilters(new InputFilter[] { new InputFilter.LengthFilter(4) });
		number.removeTextChangedListener(codeWatcher);
		number.addTextChangedListener(codeWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Checks the code automatically as soon as the fourth character is entered, but
				// only in CONFIRMATION; the watcher stays attached after going back.
				if (state == CONFIRMATION) {
					if (s.length() == 4) {
						checkTheCode();
					}
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		countryList.setVisibility(View.GONE);
		country.setVisibility(View.GONE);
		countryCode.setVisibility(View.GONE);
		back.setVisibility(View.VISIBLE);
		next.startAnimation(Animate.composeXTranslate(-1, 0, 500));

		Animation to_right = Animate.composeXTranslate(0, 1, 500);
		to_right.setAnimationListener(new AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				registrationText.setText(getResources().getString(R.string.confirmation_text));
			}
		});
		registrationText.startAnimation(to_right);

		phoneLayout.setLayoutParams(getConfirmationParams());
		phoneLayout.startAnimation(Animate.resizeX(RESIZE, 1, 500));
		state = CONFIRMATION;

		// These replace the next listener set by registration(), so Next now checks the code and
		// Back returns to number entry.
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				registration();

			}
		});
		findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkTheCode();
			}
		});
	}

	/**
	 * Compares the whole field text with the code from the server response; on a mismatch it only
	 * shows an error and stays in confirmation.
	 */
	private void checkTheCode() {
		if (!number.getText().toString().equals(confirmationCode)) {
			showErrorMessage(getResources()
					.getString(R.string.this_code_didnt_work));
		} else {
			Intent intent = null;
			if (userId == -1) {
				// The chosen dialing code is saved in both branches.
				UserPreferences.getInstance(this).saveCode(countryCode.getText().toString());
				intent = new Intent(RegistrationActivity.this, ProfileRegistrationActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("PhoneNumber", phoneNumber);
				finish();
			} else {
				// A known user is saved with the server id and the normalized number, then
				// notification registration and a profile update are started before the tabs open.
				KeyboardUtils.hideKeyboard(number);
				User user = new User(userId);
				user.setPhoneNumber(phoneNumber);
				UserPreferences.getInstance(getApplicationContext()).saveUser(user);
				UserPreferences.getInstance(RegistrationActivity.this).saveCode(countryCode.getText().toString());

				CalnozaApplication.getInstance().registerNotifications();
				CalnozaApplication.updateUserProfile();

				intent = new Intent(RegistrationActivity.this, TabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				finish();
			}
			startActivity(intent);
		}
	}

	/**
	 * Has two roles: on first call it sets up the country picker from the SIM, and when returning
	 * from CONFIRMATION it reverses the confirmation() layout. The picker and its adapter are set
	 * up only once.
	 */
	public void registration() {

		if (state == CONFIRMATION) {
			countryList.setVisibility(View.VISIBLE);
			country.setVisibility(View.VISIBLE);
			countryCode.setVisibility(View.VISIBLE);
			back.setVisibility(View.GONE);
			next.startAnimation(Animate.composeXTranslate(1.5f, 0, 500));
			// state is still CONFIRMATION here, but the empty text is shorter than 4 characters,
			// so the watcher does not check it.
			number.setText("");

			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.country_code);
			layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
			// This left margin is in raw pixels, unlike the dp-based constants.
			layoutParams.setMargins(40, 0, 0, 0);
			number.setLayoutParams(layoutParams);

			Animation to_left = Animate.composeXTranslate(1, 0, 500);
			registrationText.setText(getResources().getString(R.string.to_create_an_account));
			registrationText.startAnimation(to_left);

			phoneLayout.setLayoutParams(getRegistrationParams());
			phoneLayout.startAnimation(Animate.resizeX(1 / RESIZE, 1, 500));
			// Phone numbers may be up to 10 characters, and the 4-character code limit is lifted.
			number.setFilters(new InputFilter[] { new InputFilter.LengthFilter(10) });
		} else {
			TelephonyManager tm = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
			String CountryID = "";
			if (tm != null) {
				// The SIM's ISO country is upper-cased to match the resource entries, such as
				// "GB".
				CountryID = tm.getSimCountryIso().toUpperCase();
			}
			// With no SIM country the code falls back to "+1" and skips the table lookup.
			if (CountryID.equals("")) {
				CountryID = "USA";
			}
			Locale l = new Locale("", CountryID);
			String CountryZipCode = "";
			if (!CountryID.equals("USA")) {
				CountryZipCode = getCountryZipCode(CountryID);
				countryCode.setText("+" +CountryZipCode);
			} else {
				countryCode.setText("+1");
			}
			country.setText(l.getDisplayCountry());
			List<CountryCode> countryCodesList = getAllCountryCodes();
			CountryCodeAdapter adapter = new CountryCodeAdapter(this, countryCodesList);
			// Picking a row updates both the country name and the "+code" text that next() and
			// checkTheCode() later read.
			adapter.setListener(new CountryCodeAdapter.EventListener() {
				@Override
				public void click(CountryCode code) {
					country.setText(code.getCountry());
					countryCode.setText(code.getCode());
				}
			});

			countryList.setAdapter(adapter);
		}
		state = REGISTRATION;

		country.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KeyboardUtils.hideKeyboard(number);
			}
		});

		countryCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				KeyboardUtils.hideKeyboard(number);
			}
		});

		next.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				next();
			}
		});
	}

	/**
	 * Empty input only shows an error. Otherwise the number is normalized with the dialing code
	 * digits (the "+" is removed) and sent for verification, with the progress bar shown until the
	 * response arrives.
	 */
	private void next() {
		if (!number.getText().toString().equals("")) {
			progressBar.setVisibility(View.VISIBLE);
			final String phoneNumberText = ContactManager
					.normalizePhoneNumber(countryCode.getText().toString().replace("+", ""), number.getText().toString());

			RequestManager.sendVerificationCode(phoneNumberText, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(String content) {
					super.onSuccess(content);
					// Fields are filled only after success, so a failed request leaves the
					// previous values in place.
					ConfirmationResponse response = new Gson().fromJson(content, ConfirmationResponse.class);
					phoneNumber = phoneNumberText;
					// The field is read again here, so any text typed while the request was
					// running is what gets stored.
					shortPhoneNumber = number.getText().toString();
					userId = response.getUserId();
					confirmationCode = response.getVerificationCode();
					confirmation();
					progressBar.setVisibility(View.GONE);
					hideErrorMessage();
				}

				// On failure the activity stays in REGISTRATION, and only a toast and the hidden
				// progress bar mark the failure.
				@Override
				public void onFailure(Throwable error, String content) {
					super.onFailure(error, content);
					Toast.makeText(RegistrationActivity.this, "Check Internet connection and try again",
							Toast.LENGTH_LONG).show();
					progressBar.setVisibility(View.GONE);
				}
			});
		} else {
			showErrorMessage(getResources()
					.getString(R.string.invalid_phone_number));
		}
	}

	/**
	 * Full width between equal side margins; getConfirmationParams uses margins three times as
	 * wide, which makes the field narrower for the code.
	 */
	public RelativeLayout.LayoutParams getRegistrationParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, LAYOUT_HEIGHT);
		params.setMargins(SIDE_MARGIN, TOP_MARGIN, SIDE_MARGIN, 0);
		return params;
	}

	public RelativeLayout.LayoutParams getConfirmationParams() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				LAYOUT_HEIGHT);
		params.setMargins(
				SIDE_MARGIN_AFTER_RESIZE,
				TOP_MARGIN,
				SIDE_MARGIN_AFTER_RESIZE,
				0);
		return params;
	}
}
