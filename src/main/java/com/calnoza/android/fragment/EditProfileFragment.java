/*
 * Lets the current user change their pen name and profile photo. Building the screen blocks the
 * view pager, and hideView unblocks it and replays DrawMainView's big-button animation. Done saves
 * a changed name locally and sends it to the server, uploads any new photo, and then pops the
 * stack at once without waiting for either response. A new photo comes in through capturedBitmap,
 * which shows a scaled copy and keeps the original for upload.
 */
package com.calnoza.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.ViewStackAdapter;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.content.User;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.KeyboardUtils;
import com.calnoza.android.util.preferences.UserPreferences;

import org.apache.http.Header;

public class EditProfileFragment extends BaseView {

	private ImageView mDone;
	private EditText mName;
	private ImageView mPhoto;
	private DrawMainView mDrawMainView;
	private Bitmap photo;

	public EditProfileFragment(TabActivity context, DrawMainView drawMainView) {
		super(context);
		// onCreateView runs before mDrawMainView is assigned. Only hideView uses that field, so it
		// is set in time.
		onCreateView((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		mDrawMainView = drawMainView;
	}

	public EditProfileFragment(TabActivity context, DrawMainView drawMainView,
			Bitmap photo) {
		super(context);
		// The photo is stored before inflating so that onCreateView skips loading the saved user
		// photo over it.
		this.photo = photo;
		onCreateView((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
		mDrawMainView = drawMainView;
		// This must follow onCreateView, because capturedBitmap writes into mPhoto, which only
		// exists after the layout is inflated.
		capturedBitmap(photo);
	}

	@Override
	protected void onCreateView(LayoutInflater inflater) {
		Log.i("Calnoza", "OnCreateView");
		// Each screen blocks the pager here and unblocks it in hideView, so the two calls have to
		// stay paired.
		getActivity().blockViewPager();
		View v = inflater.inflate(R.layout.edit_profile, null);
		addView(v);
		v.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));

		mDone = (ImageView) findViewById(R.id.profile_done_button);
		mName = (EditText) findViewById(R.id.edit_name);
		mPhoto = (ImageView) findViewById(R.id.edit_profile_photo);
		ImageView inviteFriends = (ImageView) findViewById(R.id.invite_friends);
		if (photo == null) {
			CalnozaApplication.getUserPhoto(new CalnozaApplication.BitmapHandler() {

				@Override
				public void handled(Bitmap bitmap) {
					mPhoto.setImageBitmap(bitmap);
				}
			});
		}
		mName.setText(CalnozaApplication.getCurrentUser().getPenName());
		// Puts the cursor after the last character of the current pen name.
		mName.setSelection(CalnozaApplication.getCurrentUser().getPenName().length());

		mDone.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				KeyboardUtils.hideKeyboardDelayed(v);
				// The profile request is sent when the name changed or a photo was picked. With a
				// new photo and the same name, the unchanged name is saved and sent again.
				if (!mName
						.getText()
						.toString()
						.equals(CalnozaApplication.getCurrentUser().getPenName())
						|| photo != null) {
					User user = CalnozaApplication.getCurrentUser();
					user.setPenName(mName.getText().toString());
					// The name is saved locally and in the application before the request is made.
					// A failed request only shows a toast and does not undo the local change.
					UserPreferences.getInstance(getContext()).saveUser(
							user);
					CalnozaApplication.updateUser();

					RequestManager.editUserProfile(mName.getText().toString(),
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(String content) {
									super.onSuccess(content);
									Log.d(CalnozaApplication.TAG, content);
									CalnozaApplication.updateUserProfile();
								}

								@Override
								public void onFailure(int statusCode,
										Header[] headers, byte[] responseBody,
										Throwable error) {
									super.onFailure(statusCode, headers, responseBody, error);
									Toast.makeText(getActivity(),
											"Check the internet connection and try again", Toast.LENGTH_LONG)
											.show();
								}

							});
				}
				// A scaled profile bitmap is saved locally, but the full photo is uploaded. A
				// successful upload clears the image loader's disk cache.
				if (photo != null) {
					CalnozaApplication
							.saveUserPhoto(CalnozaImageLoader
									.getProfileBitmap(photo));
					RequestManager.uploadProfilePhoto(CalnozaApplication.getCurrentUser().getId(), photo,
							new AsyncHttpResponseHandler() {

								@Override
								public void onSuccess(String content) {
									super.onSuccess(content);
									Log.d(CalnozaApplication.TAG, content);
									CalnozaApplication.updateUserProfile();
									CalnozaImageLoader.getInstance(
											CalnozaApplication.getContext()).clearDiskCache();
								}
							});
				}
				// The pop happens at once, so the server callbacks can run after this screen has
				// already left the stack.
				getActivity().getAdapter().popCurrentStack();
			}
		});
		mName.setText(CalnozaApplication.getCurrentUser().getPenName());
		mName.setSelection(mName.getText().toString().length());
		mPhoto.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().selectImage();
			}
		});

		inviteFriends.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity()
						.getAdapter()
						.getCurrentStack()
						.addView(
								new SelectContacts(getActivity(), SelectContacts.INVITE_SELECTION), ViewStackAdapter.BOTTOM);
			}
		});
	}

	@Override
	public void hideView() {
		mDrawMainView.showBigButtonsAnimation();
		// Restores the pager that onCreateView blocked.
		getActivity().unblockViewPager();
	}

	@Override
	public void resumeView() {

	}

	@Override
	public void capturedBitmap(Bitmap photo) {
		// The view shows the scaled profile version, while the unscaled bitmap is kept in the
		// field. A non-null photo is what makes Done upload it.
		mPhoto.setImageBitmap(CalnozaImageLoader.getProfileBitmap(photo));
		this.photo = photo;
	}

}
