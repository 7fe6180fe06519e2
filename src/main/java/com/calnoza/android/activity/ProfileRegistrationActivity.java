package com.calnoza.android.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.AppsFlyerConst;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.UserProfileResponse;
import com.calnoza.android.content.Time;
import com.calnoza.android.content.User;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.KeyboardUtils;
import com.calnoza.android.util.preferences.UserPreferences;

/**
 * Creates the account for a phone number the server does not know yet: a pen name, an e-mail and
 * an optional photo.
 */
public class ProfileRegistrationActivity extends BaseActivity {

	private ImageView photoView;
	private EditText name;
	private EditText email;
	private TextView errorMessage;
	private ProgressBar progressBar;

	private String phoneNumber;
	private Bitmap photo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_registration);
		photoView = (ImageView) findViewById(R.id.profile_registration_photo);
		name = (EditText) findViewById(R.id.profile_registration_name);
		email = (EditText) findViewById(R.id.profile_registration_email);
		errorMessage = (TextView) findViewById(R.id.profile_registration_error);
		progressBar = (ProgressBar) findViewById(R.id.profile_registration_progress);

		phoneNumber = getIntent().getStringExtra("PhoneNumber");

		photoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				selectImage();
			}
		});

		findViewById(R.id.profile_registration_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				signUp();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = getSelectedImage(requestCode, resultCode, data);
		if (bitmap != null) {
			photo = bitmap;
			photoView.setImageBitmap(CalnozaImageLoader.getProfileBitmap(bitmap));
		}
	}

	/**
	 * Nothing is sent without a pen name. On success the new user is saved as the signed-in user,
	 * the photo is uploaded, and the main screen opens with the invite screen.
	 */
	private void signUp() {
		if (name.getText().toString().trim().equals("")) {
			errorMessage.setText(R.string.pen_name_missing);
			errorMessage.setVisibility(View.VISIBLE);
			return;
		}
		errorMessage.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);
		KeyboardUtils.hideKeyboard(name);

		RequestManager.signUpWithPhone(phoneNumber, name.getText().toString().trim(), email.getText().toString().trim(),
				Time.getCurrentTime(), new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				User user = new Gson().fromJson(content, UserProfileResponse.class).getUser();
				UserPreferences.getInstance(getApplicationContext()).saveUser(user);
				CalnozaApplication.getInstance().registerNotifications();

				if (photo != null) {
					RequestManager.uploadProfilePhoto(user.getId(), photo, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(String content) {
							super.onSuccess(content);
							CalnozaApplication.updateUserProfile();
						}
					});
				}
				AppsFlyerLib.sendTrackingWithEvent(getApplicationContext(), AppsFlyerConst.UserCompletesSignup, "");

				Intent intent = new Intent(ProfileRegistrationActivity.this, TabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra(TabActivity.SIGN_UP, true);
				startActivity(intent);
				finish();
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Toast.makeText(ProfileRegistrationActivity.this, R.string.check_connection, Toast.LENGTH_LONG).show();
				progressBar.setVisibility(View.GONE);
			}
		});
	}
}
