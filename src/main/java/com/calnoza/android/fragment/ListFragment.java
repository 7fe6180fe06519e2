/*
 * Shows the accounts a user follows, or the accounts that follow them, in a list under a 50 dp
 * header. fragmentType selects which. onCreateView turns a user id of -1 into the current user. It
 * requests that user's profile and sets the header to the following or followers label. The
 * adapter is set in showContent, once the inherited animationFinished flag is true, and at most
 * once.
 */
package com.calnoza.android.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.FollowersAdapter;
import com.calnoza.android.adapter.FollowingAdapter;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.UserProfileResponse;
import com.calnoza.android.content.User;

import java.util.ArrayList;

public class ListFragment extends BaseView {
	
	private ListView list;
	private User user;
	public static final int FOLLOWING_LIST = 1;
	public static final int FOLLOWERS_LIST = 2;
	private int mUserId;
	private int fragmentType;

	public ListFragment(TabActivity activity, int userId, int fragmentType) {
		super(activity);
		mUserId = userId;
		this.fragmentType = fragmentType;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onCreateView(inflater);
	}

	@Override
	public void onCreateView(LayoutInflater layoutInflater) {
		View v = layoutInflater.inflate(R.layout.fragment_list, null, false);
		addView(v);
		
		// Resets the inherited flags so the list is filled only after a later call finds the
		// animation finished.
		dataShown = false;
		animationFinished = false;
		list = (ListView) v.findViewById(R.id.list);
		getActivity().showHeader();
		
		RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		float density = getResources().getDisplayMetrics().density;
		// The top margin keeps the list below a 50 dp header. At a density of 2.0 that is 100 px.
		float px = 50 * density;
		listParams.setMargins(0, (int) px, 0, 0);
		v.setLayoutParams(listParams);
		
		// -1 stands for the signed-in user.
		if (mUserId == -1) {
			mUserId = CalnozaApplication.getCurrentUser().getId();
		}
		
        RequestManager.getUserProfile(mUserId, new AsyncHttpResponseHandler() {
        	@Override
        	public void onSuccess(String response) {
        		super.onSuccess(response);
        		UserProfileResponse userProfileResponse = new Gson().fromJson(response, UserProfileResponse.class);
        		user = userProfileResponse.getUser();
        		// This reply usually comes after the label set below, so the header ends up
        		// showing the user's pen name.
        		getActivity().setHeaderText(userProfileResponse.getUser().getPenName());
        	}
        });
        
        // Does nothing at this point, since animationFinished was just set to false.
        showContent();
		
		switch (fragmentType) {
		case FOLLOWING_LIST:
			getActivity().setHeaderText(getResources().getString(R.string.following));
			break;
		case FOLLOWERS_LIST:
			getActivity().setHeaderText(getResources().getString(R.string.followers));
			break;
		}
	}
	
	@Override
	protected void showContent() {
		// dataShown keeps the adapter from being set twice. An unknown fragmentType sets nothing
		// and leaves dataShown false.
		if (animationFinished && !dataShown) {
			switch (fragmentType){
			case FOLLOWING_LIST:
				// Each adapter starts with an empty list and is given the user id.
				list.setAdapter(new FollowingAdapter(mUserId, new ArrayList<User>(), getActivity()));
				dataShown = true;
				break;
			case FOLLOWERS_LIST:
				list.setAdapter(new FollowersAdapter(mUserId, new ArrayList<User>(), getActivity()));
				dataShown = true;
				break;
			}
		}
	}

	@Override
	public void hideView() {
	}

	@Override
	public void resumeView() {
		// Restores the label only once the profile has loaded, and shows the header without an
		// options listener.
		if(user != null) { 
			switch (fragmentType) {
			case FOLLOWING_LIST:
				getActivity().setHeaderText(getResources().getString(R.string.following));
				break;
			case FOLLOWERS_LIST:
				getActivity().setHeaderText(getResources().getString(R.string.followers));
				break;
			}
			
			getActivity().showHeader(null);
		}
	}
}
