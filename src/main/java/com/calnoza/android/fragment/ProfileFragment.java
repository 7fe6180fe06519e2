/*
 * Shows one user's profile in a list and offers follow or unfollow through an options dialog. A
 * user id of -1 means the signed-in user. That case builds an empty adapter at once, hides the
 * header and sets animationFinished to true. Other profiles get a 50 dp top margin and a header
 * with the options listener. The profile request stores its reply in response, sets contentLoaded,
 * updates the header and calls showContent, which updates the adapter or builds a new one.
 */
package com.calnoza.android.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.CalnozaDialog;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.MeAdapter;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.UserProfileResponse;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.util.preferences.UserPreferences;

import java.util.ArrayList;

public class ProfileFragment extends BaseView {

	private ListView mList;
	private MeAdapter adapter;
	/**
	 * Stays null until the profile request succeeds; the options listener ignores taps until then.
	 */
	private UserProfileResponse response;
	private int userId;
	private String penName;
	private boolean showHeader = true;
	public static final int EDIT_PROFILE = 1;

	private View.OnClickListener optionsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if (response != null && response.getUser() != null) {
				createDialog(response.getUser().getAmIFollowing(), false);
			}
		}
	};

	public ProfileFragment(TabActivity activity, int userId, String userName) {
		super(activity);
		this.userId = userId;
		this.penName = userName;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onCreateView(inflater);
	}

	@Override
	public void onCreateView(LayoutInflater layoutInflater) {
		View v = layoutInflater.inflate(R.layout.fragment_list, null, false);
		addView(v);

		mList = (ListView) v.findViewById(R.id.list);
		animationFinished = false;
		contentLoaded = false;
		mList.setDivider(null);
		// Cleared here so showContent decides between updating an adapter built for the own
		// profile and building a new one.
		adapter = null;

		if (userId == -1) {
			mList.setAdapter(adapter = new MeAdapter(new ArrayList<Calnoza>(), getActivity()));
			userId = CalnozaApplication.getCurrentUser().getId();
			showHeader = false;
			// Set right away for the own profile, so showContent can run as soon as the profile
			// arrives.
			animationFinished = true;

			penName = CalnozaApplication.getCurrentUser().getPenName();
		}

		if(showHeader){
			RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			float density = getResources().getDisplayMetrics().density;
			float px = 50 * density;
			listParams.setMargins(0, (int) px, 0, 0);
			v.setLayoutParams(listParams);

			getActivity().showHeader(optionsClickListener);
		}

		RequestManager.getUserProfile(userId, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				ProfileFragment.this.response = new Gson().fromJson(response, UserProfileResponse.class);
				// contentLoaded is set even when parsing gives no user; only a reply with a user
				// updates the header and the list.
				contentLoaded = true;
				if (ProfileFragment.this.response != null && ProfileFragment.this.response.getUser() != null) {
					getActivity().setHeaderText(ProfileFragment.this.response.getUser().getPenName());
					// When the profile is the signed-in user's, the fresh data is also saved to
					// user preferences.
					if(ProfileFragment.this.response.getUser().getId() == CalnozaApplication.getCurrentUser().getId()) {
						UserPreferences.getInstance(getActivity()).saveUser(ProfileFragment.this.response.getUser());
					}
					showContent();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
			}
		});

	}

	@Override
	protected void showContent() {
		Log.d(CalnozaApplication.TAG, "animation " + animationFinished + ", internet " + contentLoaded);
		// The response is read only after both flags are set, so it needs the animation to have
		// finished and the profile to have loaded.
		if(animationFinished && contentLoaded && response.getUser() != null) {
			if(adapter != null){
				adapter.updateUser(response.getUser());
			}
			else {
				mList.setAdapter(adapter = new MeAdapter(response.getUser(), new ArrayList<Calnoza>(), getActivity()));
			}

		}
	}

	@Override
	public void hideView() {

	}

	@Override
	public void resumeView() {
		// The own profile hides the header on every resume. Other profiles restore the header, its
		// options listener and the pen name.
		if(showHeader){
			getActivity().showHeader(optionsClickListener);
			getActivity().setHeaderText(penName);
		}
		else {
			getActivity().forceHideHeader();
		}
	}

	@Override
	public void capturedBitmap(final Bitmap bitmap) {
		// Always uploads under the signed-in user's id, whatever profile is on screen.
		RequestManager.uploadProfilePhoto(CalnozaApplication.getCurrentUser().getId(), bitmap, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				Log.d(CalnozaApplication.TAG, response);
			}
		});
	}
	
	/**
	 * Each option's label and action come from amIFollowing and isBlocked. The follow choice
	 * updates the local user and the adapter first, then sends the request without waiting for its
	 * result.
	 */
	public void createDialog(boolean amIFollowing, boolean isBlocked) {
		String followLabel;
		DialogInterface.OnClickListener followListener;
		if(amIFollowing){
			followLabel = getResources().getString(R.string.unfollow_this_user);
			followListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(response.getUser() != null){
						response.getUser().setAmIFollowing(false);
						if(adapter != null) {
							adapter.updateUser(response.getUser());
						}
						// The unfollow branch passes true to followUser, and the follow branch
						// passes false.
						RequestManager.followUser(response.getUser().getId(), true, new AsyncHttpResponseHandler());
					}
				}
			};
		}
		else {
			followLabel = getResources().getString(R.string.follow_this_user);
			followListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if(response.getUser() != null){
						response.getUser().setAmIFollowing(true);
						if(adapter != null) {
							adapter.updateUser(response.getUser());
						}
						RequestManager.followUser(response.getUser().getId(), false, new AsyncHttpResponseHandler());
					}
				}
			};
		}
		
		String blockLabel;
		DialogInterface.OnClickListener blockListener;
		if(isBlocked){
			blockLabel = getResources().getString(R.string.unblock_this_user);
			blockListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			};
		}
		else {
			blockLabel = getResources().getString(R.string.block_this_user);
			
			blockListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			};
		}
		// Shows three choices: follow or unfollow, cancel (which does nothing) and block or
		// unblock.
		CalnozaDialog.chooseDialog(getActivity(), followLabel, followListener,
				getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				}, blockLabel, blockListener);
	}
}
