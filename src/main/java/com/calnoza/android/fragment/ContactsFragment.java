/*
 * Shows a searchable contact list with sticky headers and sends the current drawing from
 * DrawMainView to the tapped row. A row is either a sharing service (WhatsApp, Facebook or
 * Twitter, recognised by its pen name) or a user or group, which gets a slip. After a slip is
 * sent, a delayed task switches to the You stack, refreshes it and opens the matching
 * conversation. The search toggle swaps the create-group icon for the search bar, and text typed
 * there filters the adapter.
 */
package com.calnoza.android.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.ContactsAdapter;
import com.calnoza.android.adapter.SlidePagerAdapter;
import com.calnoza.android.adapter.TabAdapter;
import com.calnoza.android.adapter.ViewStackAdapter;
import com.calnoza.android.api.response.objects.UserSlipRow;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.util.KeyboardUtils;
import com.calnoza.android.util.SharingManager;

import java.io.File;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ContactsFragment extends BaseView {

	private StickyListHeadersListView mList;

	private LinearLayout mSearchBar;

	private EditText mSearchField;
	private DrawMainView mDrawMainView;
	ImageView mGroupImage;
	ContactsAdapter adapter;

	public ContactsFragment(DrawMainView drawMainView,
			final TabActivity context) {
		super(context);

		mDrawMainView = drawMainView;
		onCreateView((LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
	}

	public void onCreateView(LayoutInflater inflater) {
		View v = inflater.inflate(R.layout.slip_to_fragment, null, false);
		addView(v);

		TextView tv = (TextView) findViewById(R.id.slip_to_title);
		tv.setTypeface(CalnozaApplication.AdelleSansSemiBold);

		mSearchBar = (LinearLayout) v
				.findViewById(R.id.select_senders_search_layout);
		mSearchField = (EditText) v.findViewById(R.id.search_sender_text);
		mGroupImage = (ImageView) findViewById(R.id.new_group_contacts);
		mList = (StickyListHeadersListView) v.findViewById(R.id.contact_list);
		// The adapter is built on the activity and given the row listener in one chained call, and
		// that result is what gets stored in the field.
		adapter = new ContactsAdapter(getActivity())
				.setClickListener(new ContactsAdapter.OnRowListener() {
					@Override
					public void onClick(final UserSlipRow userSlipRow) {
						KeyboardUtils.hideKeyboard(mSearchField);
						// Service rows are found by comparing the pen name with localized string
						// resources, so they are tested before any user branch. A real contact
						// with the same name would be treated as the service.
						if (userSlipRow.getPenName().equals(
								getContext().getResources().getString(
										R.string.send_via_whatsapp))) {
							// The WhatsApp share, the clearing of the drawing and the stack pop
							// all run together on this thread's handler after 1000 ms.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									SharingManager.sendViaWhatsUp(
											mDrawMainView.getPicture(),
											getContext());
									mDrawMainView.clearDrawing();
									getActivity().getAdapter()
											.popCurrentStack();
								}
							}, 1000);
						} else if (userSlipRow.getPenName().equals(
								getContext().getResources().getString(
										R.string.post_to_facebook))) {
							// The Facebook share starts at once while the picture still exists.
							// Only clearDrawing and the pop wait 2000 ms, so the drawing is never
							// cleared before the share has read it.
							SharingManager.shareOnFacebook(
									mDrawMainView.getPicture(),
									mDrawMainView.getText(), getActivity());
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									mDrawMainView.clearDrawing();
									getActivity().getAdapter()
											.popCurrentStack();
								}
							}, 2000);

						} else if (userSlipRow.getPenName().equals(
								getContext().getResources().getString(
										R.string.post_to_twitter))) {
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									SharingManager.sendViaTwitter(
											mDrawMainView.getPicture(),
											getContext());
									mDrawMainView.clearDrawing();
									getActivity().getAdapter()
											.popCurrentStack();
								}
							}, 1000);
						} else if (userSlipRow.getUser() != null
								&& userSlipRow.getUser().getNumberOfPhones() > 1) {
							choosePhoneAndSend(userSlipRow);
						} else if (userSlipRow.getUser() != null) {
							sendSlip(userSlipRow, userSlipRow.getUser()
									.getPhoneNumber());
						} else {
							sendSlip(userSlipRow, null);
						}

					}
				});

		mList.setAdapter(adapter);

		// back
		v.findViewById(R.id.back_button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().getAdapter().popCurrentStack();
						KeyboardUtils.hideKeyboardDelayed(v);
					}
				});

		// create group
		mGroupImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The group picker is pushed onto whichever stack is current, using the BOTTOM
				// position of ViewStackAdapter.
				getActivity()
						.getAdapter()
						.getCurrentStack()
						.addView(
								new SelectContacts(getActivity(), SelectContacts.GROUP_SELECTION), ViewStackAdapter.BOTTOM);
			}
		});

		// search
		v.findViewById(R.id.search_toggle_button).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The search bar and the group icon are shown one at a time. Closing the
						// search clears the filter and the text, so the full list comes back.
						if (mSearchBar.getVisibility() == GONE) {
							mGroupImage.setVisibility(GONE);
							mSearchBar.setVisibility(VISIBLE);
							mSearchField.requestFocus();
							KeyboardUtils.showKeyboard(mSearchField);
						} else {
							mSearchBar.setVisibility(GONE);
							adapter.setFilter("");
							mSearchField.setText("");
							KeyboardUtils.hideKeyboard(mSearchField);
							mGroupImage.setVisibility(VISIBLE);
						}
					}
				});

		mList.setDivider(null);

		mSearchField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Every change to the text filters the adapter again with the whole current text,
				// including an empty string after the field is cleared.
				adapter.setFilter(s);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}



	private void choosePhoneAndSend(final UserSlipRow userSlipRow) {
		// The array has one slot per phone plus one more for Cancel. For example, 3 phones give
		// length 4: phone 1, phone 2, phone 3, Cancel. Only the first four phone getters are used.
		final CharSequence[] items = new CharSequence[userSlipRow.getUser()
				.getNumberOfPhones() + 1];

		for (int i = 0; i < items.length; i++) {
			if (i == items.length - 1) {
				items[i] = "Cancel";
			} else {
				if (i == 0) {
					items[i] = userSlipRow.getUser().getPhoneNumber();
				} else if (i == 1) {
					items[i] = userSlipRow.getUser().getPhoneNumber2();
				} else if (i == 2) {
					items[i] = userSlipRow.getUser().getPhoneNumber3();
				} else if (i == 3) {
					items[i] = userSlipRow.getUser().getPhoneNumber4();
				}
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle("Choose user phone");

		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The last index is Cancel and only dismisses the dialog. Any other index sends
				// the slip to the number shown on that row.
				if (item == items.length - 1) {
					dialog.dismiss();
				} else {
					sendSlip(userSlipRow, items[item].toString());
				}
			}
		});

		builder.show();

	}

	private void sendSlip(final UserSlipRow userSlipRow, String phoneNumber) {
		// The slip is created before it is sent, so the same note object can be handed to the
		// conversation opened 2 s later.
		final Calnoza note = mDrawMainView.createSlip();
		mDrawMainView.sendSlip(userSlipRow, phoneNumber, true);

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// The order matters: the draw stack is made current and then popped, and the pager
				// then jumps to the left item without animation, before the You stack is touched.
				getActivity().getAdapter().setCurrentStack(TabAdapter.DRAW_STACK);
				getActivity().getAdapter().popCurrentStack();
				getActivity().getViewPager().setCurrentItem(SlidePagerAdapter.LEFT_ITEM, false);
				// This assumes the bottom view of the You stack is a YouFragment. Any other view
				// there makes the cast throw.
				YouFragment youFragment = (YouFragment) getActivity()
						.getAdapter().getYou().getStack().get(0);
				youFragment.refresh();
				// A row with a user opens a USER conversation, and any other row opens a GROUP
				// conversation, both with the note created above.
				if (userSlipRow.getUser() != null) {
					ViewStackAdapter stack = getActivity().getAdapter()
							.getYou();
					YouConversationFragment conversation = new YouConversationFragment(
							getActivity(),
							userSlipRow,
							YouConversationFragment.USER,
							note);
					stack.addView(conversation);
				} else {
					ViewStackAdapter stack = getActivity().getAdapter()
							.getYou();
					YouConversationFragment conversation = new YouConversationFragment(
							getActivity(), userSlipRow,
							YouConversationFragment.GROUP, note);
					stack.addView(conversation);

				}
			}
		}, 2000);
	}

	/**
	 * Builds an ACTION_SEND intent for a JPEG file at the given path, with a fixed text extra and
	 * the file URI as the stream.
	 */
	private Intent shareIntent(String picture) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpeg");
		shareIntent.putExtra(Intent.EXTRA_TEXT, "@Calnoza");
		shareIntent.putExtra(Intent.EXTRA_STREAM,
				Uri.fromFile(new File(picture)));
		return shareIntent;
	}

	@Override
	public void hideView() {
		// Leaving this screen always clears the draw view's sending flag, whether or not a slip
		// was sent.
		getActivity().getAdapter().getDrawMainView().setIsSendingSlip(false);
	}

	@Override
	public void resumeView() {
		getActivity().forceHideHeader();

	}

}
