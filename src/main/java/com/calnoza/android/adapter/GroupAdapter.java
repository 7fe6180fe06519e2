/*
 * Drives a form for creating or editing a group: row 0 is a header with the group photo, an
 * editable name limited to 25 characters and a participant count, followed by one row per
 * participant and a final row that asks to add participants. Typing into the name writes straight
 * into the Group object, and the listener set through setListener hears whether the name is
 * non-empty and when the add row is tapped. A picture handed in, or later passed to
 * capturedBitmap, is kept in picture and takes precedence over the group's image URL.
 * capturedBitmap also updates the header at once through groupViewHolder, which remembers the last
 * bound header row.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.content.Group;
import com.calnoza.android.content.User;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.KeyboardUtils;

public class GroupAdapter extends BaseAdapter {
	
	private static final int GROUP_INFO = 0;
	private static final int USER = 1;
	
	private TabActivity activity;
	private Group group;
	private Bitmap picture;
	
	/**
	 * Lets the keyboard open by itself at most once, and only while the name is empty.
	 */
	private boolean showKeyboard = true;
	
	/**
	 * Placeholder user with id 0 and the localized label; getItem returns it for the last row, and
	 * getView recognises that row by comparing against it.
	 */
	private User addParticipant;
	
	private LayoutInflater inflater;
	private ImageLoader imageLoader;
	
	/**
	 * Holder of the header row most recently bound by getView; null until then, in which case
	 * capturedBitmap only stores the bitmap.
	 */
	private GroupViewHolder groupViewHolder;
	
	private GroupAdapterListener event;
	
	private boolean requestFocus = false;
	
	public GroupAdapter (TabActivity activity, Group group) {
		inflater = (LayoutInflater)activity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
		this.group = group;
		addParticipant = new User(0, CalnozaApplication.getContext().getResources().getString(R.string.add_participants));
		this.activity = activity;
	}

	public GroupAdapter (TabActivity activity, Group group, Bitmap picture) {
		inflater = (LayoutInflater)activity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
		this.group = group;
		addParticipant = new User(0, CalnozaApplication.getContext().getResources().getString(R.string.add_participants));
		this.activity = activity;
		this.picture = picture;
	}
	
	public GroupAdapter setListener(GroupAdapterListener listener) {
		event = listener;
		return this;
	}
		
	/**
	 * Keeps the bitmap so later bindings of the header show it, and if the header has been bound,
	 * shows it rounded right away and hides the add-picture text.
	 */
	public void capturedBitmap(Bitmap bitmap) {
		picture = bitmap;
		if ( groupViewHolder != null ) {
			groupViewHolder.imageView.setImageBitmap( CalnozaImageLoader.getRoundedBitmap( bitmap ));
			groupViewHolder.addPicture.setVisibility(View.GONE);
		}
	}
	
	public String getGroupName() {
		return group.getName();
	}
	
	// group info row, then the participants and a trailing "add participants" row
	@Override
	public int getCount() {
		// With no participants only the header row exists, and there is no add row; with 3
		// participants the count is 5: header, 3 users, add row.
		return group.getUsersInGroup().size() > 0 ? group.getUsersInGroup().size() + 2 : 1;
	}

	@Override
	public User getItem(int position) {
		// Position 0 yields null, the last position yields the placeholder and any position
		// between maps to participant position - 1; with 3 participants, position 1 gives the
		// first user and position 4 the placeholder.
		return position > 0 ? position < getCount()-1 ? group.getUsersInGroup().get(position-1) : addParticipant : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	@Override
	public int getItemViewType(int position) {
		// The two view types keep recycled header and participant rows apart, so each branch of
		// getView can cast the tag to its own holder type.
		return position == 0 ? GROUP_INFO : USER;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
	@Override
	public View getView (int position, View convertView, ViewGroup parent) {
		
		Log.i("calnoza", "Position: " + position);
		
		if ( position == 0 ) {
			if ( convertView == null ) {
				groupViewHolder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.group_picture_row, parent, false);
				groupViewHolder.imageView = (ImageView) convertView.findViewById(R.id.new_group_photo);
				groupViewHolder.name = (EditText) convertView.findViewById(R.id.new_group_name);
				groupViewHolder.count = (TextView) convertView.findViewById(R.id.remaining_symbols);
				groupViewHolder.participant = (TextView) convertView.findViewById(R.id.participants);
				groupViewHolder.addPicture = (TextView) convertView.findViewById(R.id.add_group_picture_text);
				convertView.setTag(groupViewHolder);
			} else {
				groupViewHolder = (GroupViewHolder) convertView.getTag();
			}
			
			// Picture handling happens only when the group has participants; with none, only the
			// count is hidden and the photo view and add-picture text are left as they were.
			if ( group.getUsersInGroup().size() == 0 ) {
				groupViewHolder.participant.setVisibility(View.GONE);
			} else {
				groupViewHolder.participant.setVisibility(View.VISIBLE);
				groupViewHolder.participant.setText("Participants: " + group.getUsersInGroup().size() + " out of 50");
				groupViewHolder.addPicture.setVisibility(View.GONE);
				// A local bitmap wins over the group's large image URL.
				if ( picture == null ) {
					String url = group.getLargeImageUrl();
					imageLoader.displayImage(url, groupViewHolder.imageView, CalnozaImageLoader.getRoundImageOptions());
				} else {
					groupViewHolder.imageView.setImageBitmap( CalnozaImageLoader.getRoundedBitmap( picture ));
					groupViewHolder.addPicture.setVisibility(View.GONE);
				}
			}
			
			groupViewHolder.imageView.setOnClickListener( new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					activity.selectImage();
					
					// Ids of 0 or below are passed to the activity as -1.
					if ( group.getId() > 0 ) {
						activity.isTakingGroupPicture(group.getId());
					} else {
						activity.isTakingGroupPicture(-1);
					}
				}
			});
			
			groupViewHolder.name.setText( group.getName() );
			// Shows how many characters remain, for example 21 for a four-letter name.
			groupViewHolder.count.setText( String.valueOf(25 - group.getName().length()) );
			
			// Focus and a caret at the end of the name are restored on every binding of the
			// header.
			groupViewHolder.name.requestFocus();
			
			groupViewHolder.name.setSelection(group.getName().length());
			
			if ( showKeyboard && groupViewHolder.name.getText().length() == 0 ) {
				KeyboardUtils.showKeyboardDelayed(groupViewHolder.name);
				showKeyboard = false;
			}
			
			// A final copy for the watcher, since the groupViewHolder field is reassigned whenever
			// a header row is bound.
			final GroupViewHolder finalGroupViewHolder = groupViewHolder;
			// The watcher of an earlier binding of this view is replaced, not added to.
			groupViewHolder.name.removeTextChangedListener(groupViewHolder.watcher);
			// The new watcher is kept in the holder so the next binding can remove it.
			groupViewHolder.name.addTextChangedListener( groupViewHolder.watcher = new TextWatcher() {

				@Override
				public void afterTextChanged(Editable s) {
					
					// Enabling follows the current length, and the name is copied into the group
					// on every edit, so getGroupName returns what was typed.
					if ( event != null ) {
						if ( s.length() > 0 ) {
							event.doneEnabled(true);
						} else {
							event.doneEnabled(false);
						}
					}
					
					group.setName(s.toString());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					
				}

				// group names are limited to 25 characters
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
					
					// If a paste brings the name to 27 characters, the text is cut to its first
					// 25, which runs this watcher again with 25 characters; the caret is then
					// moved to the end and the counter set to 0.
					if ( s.length() > 25 ) {
						finalGroupViewHolder.name.setText( s.subSequence(0, 25) );
						finalGroupViewHolder.name.setSelection(finalGroupViewHolder.name.length());
						finalGroupViewHolder.count.setText("0");
					} else {
						finalGroupViewHolder.count.setText( String.valueOf(25 - finalGroupViewHolder.name.length()) );
					}
				}
				
			});
		} else {
			
			final ParticipantViewHolder viewHolder;
			
			if ( convertView == null ) {
				viewHolder = new ParticipantViewHolder();
				convertView = inflater.inflate(R.layout.participant_layout, parent, false);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.participant_user_photo);
				viewHolder.name = (TextView) convertView.findViewById(R.id.participant_name);
				viewHolder.clickable = convertView.findViewById(R.id.clickable_view);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ParticipantViewHolder) convertView.getTag();
			}
			
			// The add row is found by comparing with the placeholder through User.equals.
			if ( getItem(position).equals(addParticipant) ) {
				viewHolder.imageView.setVisibility(View.GONE);
				viewHolder.name.setTextColor(activity.getResources().getColor(R.color.app_blue));
				// Only the row's clickable child takes the tap; it hides the keyboard and asks the
				// listener to add participants, and does nothing when no listener is set.
				viewHolder.clickable.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						if ( event != null ) {
							KeyboardUtils.hideKeyboardDelayed(v);
							event.addParticipants();
						}
					}
				});
			} else {
				// Reset because a recycled view may come from the add row, where the image was hidden,
				// the name made blue and a click set.
				viewHolder.imageView.setVisibility(View.VISIBLE);
				viewHolder.name.setTextColor(activity.getResources().getColor(R.color.black));
				viewHolder.clickable.setOnClickListener(null);
				// Participant photos load from their small image URLs with the round options.
				imageLoader.displayImage(getItem(position).getSmallImageUrl(), viewHolder.imageView, CalnozaImageLoader.getRoundImageOptions());
			}
			
			// For the add row the text is the placeholder's pen name.
			viewHolder.name.setText(	getItem(position).getPenName());
		}
		
		return convertView;
	}
	
	private static class ParticipantViewHolder {
		ImageView imageView;
		TextView name;
		View clickable;
	}
	
	private static class GroupViewHolder {
		ImageView imageView;
		EditText name;
		TextView count;
		TextView participant;
		TextView addPicture;
		/**
		 * The watcher attached in the last binding, kept so it can be removed before a new one is
		 * added.
		 */
		TextWatcher watcher;
	}
	
	/**
	 * doneEnabled is called after each edit of the name; addParticipants after a tap on the add
	 * row.
	 */
	public interface GroupAdapterListener {
		public void doneEnabled(boolean enabled);
		public void addParticipants();
	}
}
