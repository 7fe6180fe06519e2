/*
 * Builds a contact-picking screen whose behaviour depends on the mode passed as type. The text
 * field filters the adapter, and the adapter reports its selected count back through a listener.
 * In the two group modes that count drives the next button, which either opens a group screen or
 * adds the phones to an existing group. In the two invite modes the count drives a sliding invite
 * banner. The banner also depends on the keyboardShown flag, which tracks the soft keyboard, and
 * sends an SMS per selected phone or one server request when everything is selected.
 */
package com.calnoza.android.fragment;

import android.content.Context;
import android.os.Handler;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.calnoza.android.AppsFlyerConst;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.SelectContactsAdapter;
import com.calnoza.android.animation.Animate;
import com.calnoza.android.animation.AnimationEndListener;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.content.User;
import com.calnoza.android.util.KeyboardUtils;
import com.calnoza.android.view.KeyboardHandler;

import java.util.List;

public class SelectContacts extends BaseView {

	/**
	 * Mode constants for type. GROUP_SELECTION and EDIT_GROUP_SELECTION use the next button, while
	 * INVITE_SELECTION and INVITE_SELECTION_START use the invite banner; INVITE_SELECTION_START
	 * also hides the back button and turns next into Skip.
	 */
	public static final int GROUP_SELECTION = 1;
	public static final int INVITE_SELECTION = 2;
	public static final int EDIT_GROUP_SELECTION = 3;
	public static final int INVITE_SELECTION_START = 4;

	private List<User> filteredUsers;
	private TextView invite;
	/**
	 * Last count reported by the invite adapter; hideInvitation's end callback and the
	 * keyboard-hidden callback read it to decide whether the banner stays visible.
	 */
	private int selectedCount;
	private SelectContactsAdapter adapter;
	/**
	 * Read only in EDIT_GROUP_SELECTION, as the group that addUserToGroup receives.
	 */
	private int groupId;
	private int type;

	/**
	 * Leaves groupId at 0 and filteredUsers null; type must be assigned before onCreateView
	 * because the layout setup branches on it.
	 */
	public SelectContacts(TabActivity activity, int type) {
		super(activity);
		this.type = type;
		onCreateView((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	/**
	 * Supplies the group id and contact list used by the group modes.
	 */
	public SelectContacts(TabActivity activity, int type, int groupId,
			List<User> allPhoneContacts) {
		super(activity);
		this.type = type;
		this.groupId = groupId;
		filteredUsers = allPhoneContacts;
		onCreateView((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	@Override
	protected void onCreateView(LayoutInflater inflater) {
		View view = inflater.inflate(R.layout.select_contacts, null);
		addView(view);
		TextView title = (TextView) findViewById(R.id.select_contacts_title);
		title.setTypeface(CalnozaApplication.AdelleSansSemiBold);
		final TextView next = (TextView) findViewById(R.id.select_contacts_next);
		ListView list = (ListView) findViewById(R.id.select_contacts_list);
		TextView chooseFriends = (TextView) findViewById(R.id.choose_friends);
		TextView edit = (TextView) findViewById(R.id.select_contact_edit_text);
		// The start-of-flow mode offers no way back, so its back button is removed; every other
		// mode pops the current stack after scheduling the keyboard to hide.
		if (type == INVITE_SELECTION_START) {
			findViewById(R.id.select_contacts_back_button).setVisibility(
					View.GONE);
		} else {
			findViewById(R.id.select_contacts_back_button)
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							KeyboardUtils.hideKeyboardDelayed(v);
							getActivity().getAdapter().popCurrentStack();
						}
					});
		}

		this.invite = (TextView) findViewById(R.id.select_contact_invite);

		edit.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every keystroke re-runs the adapter's filter with the full current text.
				adapter.getFilter().filter(s);
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {

			}
		});
		edit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tapping the field hides the banner at once and sets keyboardShown, so
				// showInvitation will not bring it back until the keyboard-hidden callback clears
				// the flag.
				SelectContacts.this.invite.setVisibility(View.GONE);
				keyboardShown = true;
			}
		});

		if (type == GROUP_SELECTION || type == EDIT_GROUP_SELECTION) {
			adapter = new SelectContactsAdapter(false, activity, filteredUsers)
					.setListener(new SelectContactsAdapter.AdapterEvent() {

						@Override
						public void selectedCountChanged(int count) {
							// With nothing selected next is gray and has no listener; otherwise it
							// turns blue and gets a fresh listener on every count change.
							if (count == 0) {
								next.setTextColor(getResources().getColor(
										R.color.gray_text));
								next.setOnClickListener(null);
							} else {
								next.setTextColor(getResources().getColor(
										R.color.app_blue));
								next.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										// GROUP_SELECTION pushes a GroupFragment with the selected
										// phones; EDIT_GROUP_SELECTION posts them to groupId and
										// pops the screen only from onSuccess.
										if (type == GROUP_SELECTION) {
											KeyboardUtils
													.hideKeyboardDelayed(v);
											getActivity()
													.getAdapter()
													.getCurrentStack()
													.addView(
															new GroupFragment(
																	getActivity(),
																	adapter.getPhones()));

										} else {
											RequestManager
													.addUserToGroup(
															adapter.getPhones(),
															groupId,
															new AsyncHttpResponseHandler() {
																public void onSuccess(
																		String response) {
																	super.onSuccess(response);
																	getActivity()
																			.getAdapter()
																			.popCurrentStack();
																}
															});

										}
									}
								});
							}
						}
					});
			list.setAdapter(adapter);
		} else if (type == INVITE_SELECTION || type == INVITE_SELECTION_START) {
			// INVITE_SELECTION has no next button; INVITE_SELECTION_START shows it as Skip, which
			// leaves the screen without inviting anyone.
			if (type == INVITE_SELECTION) {
				next.setVisibility(View.GONE);
			} else {
				next.setVisibility(View.VISIBLE);
				next.setText("Skip");
				next.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						KeyboardUtils.hideKeyboardDelayed(v);
						getActivity().getAdapter().popCurrentStack();
					}
				});
			}
			chooseFriends.setVisibility(View.VISIBLE);
			adapter = new SelectContactsAdapter(true, activity, null)
					.setListener(new SelectContactsAdapter.AdapterEvent() {

						@Override
						public void selectedCountChanged(int count) {
							selectedCount = count;
							if (count == 0) {
								// Zero hides the banner only if it is currently visible; any
								// nonzero count asks showInvitation, which still respects the
								// keyboard flag.
								if (SelectContacts.this.invite.getVisibility() == View.VISIBLE) {
									hideInvitation();
								}
							} else {
								showInvitation();
							}
						}
					});
			list.setAdapter(adapter);
			this.invite.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					if (getActivity() != null && getActivity() != null) {
						AppsFlyerLib.sendTrackingWithEvent(getActivity()
								.getApplicationContext(),
								AppsFlyerConst.UserInvitedFriendsToApp, "");
					}
					// Select-all is handled by a single server request instead of texting each
					// phone; in the per-phone loop an IllegalArgumentException from SmsManager is
					// printed and the remaining phones are still sent.
					if (adapter.isSelectedAll()) {
						RequestManager.inviteAllContacts(new AsyncHttpResponseHandler());
					} else {

						SmsManager smsManager = SmsManager.getDefault();
						for (String phone : adapter.getPhones()) {
							try {
								smsManager.sendTextMessage(
										phone,
										null,
										getResources().getString(
												R.string.need_an_invite), null,
										null);
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
						}
					}
					// After sending, the selection is cleared, the banner hidden, the screen
					// popped and a confirmation toast shown, whichever branch ran.
					adapter.clearSelection();
					hideInvitation();
					KeyboardUtils.hideKeyboardDelayed(view);
					getActivity().getAdapter().popCurrentStack();
					Toast.makeText(
							getActivity(),
							getResources().getString(
									R.string.invitation_sent_message),
							Toast.LENGTH_SHORT).show();
				}
			});

			// Showing the keyboard hides the banner; hiding it brings the banner back if at least
			// one contact is still selected.
			keyboardHandler
					.addOnSoftKeyboardListener(new KeyboardHandler.OnSoftKeyboardListener() {

						@Override
						public void onShown() {
							hideInvitation();
							keyboardShown = true;
						}

						@Override
						public void onHidden() {
							keyboardShown = false;
							if (selectedCount > 0) {
								showInvitation();
							}
						}
					});

			// 300 ms after setup keyboardShown is forced back to false, discarding whatever
			// keyboard state was recorded in that window.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					keyboardShown = false;
				}
			}, 300);
		}

	}

	/**
	 * Acts only when the banner is GONE and no keyboard is up, so repeated count changes do not
	 * restart the animation.
	 */
	private void showInvitation() {
		if (invite.getVisibility() == View.GONE && !keyboardShown) {
			invite.setVisibility(View.VISIBLE);
			invite.startAnimation(Animate.composeYTranslate(1, 0, 300));
		}
	}

	/**
	 * The translate animation always runs, but visibility becomes GONE only at its end and only if
	 * nothing is selected or the keyboard is up; a selection made mid-animation therefore leaves
	 * the banner VISIBLE.
	 */
	private void hideInvitation() {
		Animation hideAnimation = Animate.composeYTranslate(0, 1, 300);
		hideAnimation.setAnimationListener(new AnimationEndListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				if (selectedCount == 0 || keyboardShown) {
					invite.setVisibility(View.GONE);
				}
			}
		});
		invite.startAnimation(hideAnimation);
	}

	@Override
	public void resumeView() {

	}

	@Override
	public void hideView() {

	}

	/**
	 * Field initializers run before the constructor body, so this is false by the time the
	 * constructors call onCreateView.
	 */
	private boolean keyboardShown = false;

}
