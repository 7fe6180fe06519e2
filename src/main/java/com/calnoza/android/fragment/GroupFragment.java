/*
 * Builds the screen for creating a new group or renaming an existing one, and submits it. Each
 * constructor picks the mode. A phone list, or a group id of 0 or -1 with a picture, means a new
 * group, set up at once. Any other id means an edit, which waits for the group info request and
 * builds the list in its success callback. init and setAdapter bind a GroupAdapter whose callbacks
 * turn the Done button on or off. Done sends a create or edit request and, when a picture is held,
 * uploads it under "g" plus the group id. The type, groupId, picture, groupInfo, adapter and
 * doneClicked fields carry state between these steps.
 */
package com.calnoza.android.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.GroupAdapter;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetGroupInfoResponse;
import com.calnoza.android.api.response.NewGroupResponse;
import com.calnoza.android.content.Group;
import com.calnoza.android.content.User;
import com.calnoza.android.util.ContactManager;
import com.calnoza.android.util.KeyboardUtils;

import java.util.ArrayList;

public class GroupFragment extends BaseView {
	
	/**
	 * Mode values for type, which starts as EDIT_GROUP and changes only when a constructor sees
	 * new-group input.
	 */
	public static final int NEW_GROUP = 1;
	public static final int EDIT_GROUP = 2;
	
	 
	private ListView list;
	private GroupAdapter adapter;
	private TextView done;
	
	//new Group
	private ArrayList<String> phones = new ArrayList<String>();
	/**
	 * Stays true from the first Done tap until a create or edit request fails.
	 */
	private boolean doneClicked = false;
	private Bitmap picture;
	private int type = EDIT_GROUP;
	
	//edit Group
	private Group groupInfo;
	/**
	 * -1 means there is no existing group; constructors turn an id of 0 into -1.
	 */
	private int groupId = -1;
	

	/**
	 * Keeps the caller's list itself, not a copy, so init's append of the user's own number also
	 * shows in that list.
	 */
	public GroupFragment(TabActivity activity, ArrayList<String> phones ) {
		super(activity);
		this.phones = phones;
		this.type = NEW_GROUP;
		
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // onCreateView must run before init, because init finds the list inside the layout
        // inflated there.
        onCreateView(layoutInflater);
        init();
	}


	public GroupFragment(TabActivity activity, int groupId) {
		super(activity);
		
		this.groupId = groupId;
		// The request at the end still uses the parameter, so an id of 0 is sent as 0 even though
		// the field holds -1.
		if(groupId == 0){
			this.groupId = -1;
		}
		// The type stays EDIT_GROUP here, and init runs only from this request's success callback.
		getGroupInfo(groupId);
		
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        onCreateView(layoutInflater);
	}
	
	/**
	 * For example, an id of 0 becomes -1 and NEW_GROUP, so init runs at once; an id of 42 stays
	 * EDIT_GROUP and its list is built when the info arrives.
	 */
	public GroupFragment(TabActivity activity, int groupId, final Bitmap bitmap){
		super(activity);
		this.groupId = groupId;
		if(groupId == 0){
			this.groupId = -1;
			this.type = NEW_GROUP;
		}
		this.picture = bitmap;
		
		if(this.groupId == -1){
			this.type = NEW_GROUP;
		}
		else{
			getGroupInfo(groupId);
		}
		
		LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        onCreateView(layoutInflater);
        if(type == NEW_GROUP){
        	init();
        }
        
        getActivity().isTakingGroupPicture(0);
        // The picture goes to capturedBitmap after 200 ms. That method keeps retrying every 200 ms
        // until the adapter exists, so in edit mode it waits for the group info reply.
        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				capturedBitmap(bitmap);
			}
		}, 200);
	}
	
	@Override
	protected void onCreateView(LayoutInflater layoutInflater) {
		View inflatedView = layoutInflater.inflate(R.layout.group_layout, null);
		addView(inflatedView);
		
		setBackgroundColor(getResources().getColor(R.color.white));
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		done = (TextView) findViewById(R.id.new_group_done);
		View backButton = findViewById(R.id.new_group_back_button);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				KeyboardUtils.hideKeyboard(view);
				getActivity().getAdapter().popCurrentStack();
			}
		});

		// In edit mode Done is active from the start. For a new group it waits for the adapter's
		// doneEnabled callback.
		if(type == EDIT_GROUP){
			((TextView)findViewById(R.id.group_header_text)).setText("Edit Group");
			setDoneEnabled(true);
		}
	}
	
	private void init(){
        list = (ListView) findViewById(R.id.group_list);
        list.setItemsCanFocus(true);

        if(type == NEW_GROUP){
        	// Adds the creator's own number to the phones sent with createNewGroup.
        	phones.add(CalnozaApplication.getUserPhoneNumber());
        	
        }
		
		setAdapter();
	}

	/**
	 * A new group gets an adapter on an empty Group. An edit gets one on groupInfo, plus the
	 * picture when one is held. Each call replaces the list's adapter.
	 */
	private void setAdapter(){
		if(type == NEW_GROUP) {
			
			list.setAdapter(adapter = new GroupAdapter(getActivity(),new Group()));
		}
		else 
		{
			if(picture == null){
				list.setAdapter(adapter = new GroupAdapter(getActivity(),groupInfo));
			}
			else {
				list.setAdapter( adapter = new GroupAdapter(getActivity(),groupInfo, picture));
			}
		}
		adapter.setListener(new GroupAdapter.GroupAdapterListener() {
			
			@Override
			public void doneEnabled(boolean enabled) {
				setDoneEnabled(enabled);
			}

			@Override
			public void addParticipants() {
				// Opens contact selection with the loaded group's id and members, so it reads
				// groupInfo.
				activity.getAdapter().getCurrentStack().addView(new SelectContacts(activity, SelectContacts.EDIT_GROUP_SELECTION, groupInfo.getId(), groupInfo.getUsersInGroup()));
			}
		});
		
	}
	/**
	 * When enabled, Done is shown in blue with a submit handler. When disabled, it is gray and its
	 * listener is removed, so taps do nothing.
	 */
	private void setDoneEnabled(boolean enabled) {
		if(enabled) 
		{
			done.setTextColor(getResources().getColor(R.color.app_blue));
			done.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View view) {
					
					// doneClicked keeps repeated taps from submitting twice; a failed request clears
					// it. Taps before the adapter exists (edit info still loading) do nothing.
					if(!doneClicked && adapter != null){
						doneClicked = true;
						if(type == NEW_GROUP){
							// On success the current stack pops to its first view, so the leftover
							// doneClicked flag no longer matters. The picture upload waits for the
							// new group's id from the response.
							RequestManager.createNewGroup(picture,adapter.getGroupName(), phones, new AsyncHttpResponseHandler() {
								@Override
								public void onSuccess(String response) {
									super.onSuccess(response);
									Log.d("calnoza", response);
									NewGroupResponse createGroupResponse = new Gson().fromJson(response, NewGroupResponse.class);
									
									// Expects the first entry of the You tab's stack to be a
									// YouFragment; any other type there throws a
									// ClassCastException.
									YouFragment fragment = (YouFragment)getActivity().getAdapter().getYou().getStack().get(0);
									fragment.refresh();
									getActivity().getAdapter().getCurrentStack().popToFirst(true);
									
									KeyboardUtils.hideKeyboardDelayed(view);
									getActivity().getAdapter().updateConversations();
									
									if(picture!=null){
										RequestManager.sendSquareBitmap(RequestManager.UPLOAD_PROFILE_FILE,  "g"+createGroupResponse.getNewGroup().getId(), picture, new AsyncHttpResponseHandler(){
											@Override
											public void onSuccess(String response) {
												super.onSuccess(response);
												Log.d("calnoza", response    );
												
												//update conversation list, on the main thread: the upload answers on its own
												getActivity().runOnUiThread(new Runnable() {
													@Override
													public void run() {
														getActivity().getAdapter().updateConversations();
													}
												});
											}
										});
									}
								}

								@Override
								public void onFailure(Throwable error) {
									super.onFailure(error);
									// Clearing the flag lets the user tap Done again after a
									// failed create.
									doneClicked = false;
								}
							});
						}
						else{
							//edit group
							try {
								// Only the name is sent here. The picture upload below starts at
								// the same time and does not wait for this request.
								RequestManager.editGroup(groupId,adapter.getGroupName(), new AsyncHttpResponseHandler(){
									@Override
									public void onSuccess(String response) {
										super.onSuccess(response);
										
										getActivity().getAdapter().popCurrentStack();
										KeyboardUtils.hideKeyboardDelayed(view);
										getActivity().getAdapter().updateConversations();
									}

									@Override
									public void onFailure(Throwable error) {
										super.onFailure(error);
										doneClicked = false;
									}
								});
								
								if(picture!=null){
									// The upload handlers override only onSuccess, so a failed
									// upload changes nothing on screen.
									RequestManager.sendSquareBitmap(RequestManager.UPLOAD_PROFILE_FILE, "g"+groupId, picture, new AsyncHttpResponseHandler(){
										@Override
										public void onSuccess(String response) {
											super.onSuccess(response);
											//update conversation list, on the main thread: the upload answers on its own
											getActivity().runOnUiThread(new Runnable() {
												@Override
												public void run() {
													getActivity().getAdapter().updateConversations();
												}
											});
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					
				}
			});
		}
		else {
			done.setTextColor(getResources().getColor(R.color.gray_text));
			done.setOnClickListener(null);
		}
	}

	@Override
	public void hideView() {
		
	}

	@Override
	public void resumeView() {
		// Each resume of a saved group fetches its info again, and the reply re-runs init with a
		// fresh adapter. New groups, at -1, skip this.
		if(groupId > 0) { 
			getGroupInfo(groupId);
		}
	}

	@Override
	public void capturedBitmap(final Bitmap bitmap) {
		
		// A new group's adapter exists right after construction. In edit mode the adapter is null
		// until getGroupInfo succeeds.
		if(adapter != null) {
			adapter.capturedBitmap(bitmap);
		}
		else 
		{
			// adapter not ready yet, retry shortly
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					capturedBitmap(bitmap);
				}
			}, 200);
		}
		
		// Stored at once, so a Done tap can send the picture while the adapter retry is still
		// pending.
		this.picture = bitmap;
        getActivity().isTakingGroupPicture(0);
	}
	
	public void getGroupInfo(int groupId){
		RequestManager.getGroupInfo(groupId, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
				// Parses the response and keeps its group in groupInfo, which setAdapter and
				// addParticipants read.
				groupInfo = new Gson().fromJson(response, GetGroupInfoResponse.class).getGroup();
				
				//set penNames
				for(User user: groupInfo.getUsersInGroup()) {
					// Where a member's phone number matches a local contact, the contact's pen
					// name replaces the one from the server.
					User contact =ContactManager.getUser(user.getPhoneNumber());
					
					if(contact!=null){
						user.setPenName(contact.getPenName());
					}
				}
				
				init();
			}
		});
	}

}
