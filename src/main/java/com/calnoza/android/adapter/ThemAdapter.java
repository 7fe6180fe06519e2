/*
 * Feeds a sticky-header list of notes fetched page by page from the server. Each note gets its own
 * header with the author's photo, pen name and age, above a row with the note image and three
 * reaction buttons. Binding the last loaded row asks for the next page, and the isLoading flag
 * allows only one request at a time. A reaction click updates the note's counters in memory,
 * redraws the row's buttons, then sends the new reaction to the server.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetSlipsResponse;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.content.User;
import com.calnoza.android.fragment.ProfileFragment;
import com.calnoza.android.fragment.ReactionsFragment;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.TextConverter;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ThemAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer {

	private List<Calnoza> mNotes = new ArrayList<Calnoza>();
	private LayoutInflater inflater;
	private TabActivity mActivity;
	private ImageLoader imageLoader;
	private boolean isLoading;
	private User mUser;
	/**
	 * Page number for the next request; it advances only after a page that returned notes.
	 */
	private int index = 0;
	/**
	 * Feed kind passed through to the server request unchanged.
	 */
	private int feedType = 1;

	public ThemAdapter(int type, TabActivity activity) {
		this.mActivity = activity;
		feedType = type;
		
		inflater = (LayoutInflater) mActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
		mUser = CalnozaApplication.getCurrentUser();
		
		// Loads the first page: with an empty list, 1 > -2 holds, so the request always fires.
		getNotes(1);
	}

	@Override
	public int getCount() {
		return mNotes.size();
	}

	@Override
	public Calnoza getItem(int position) {
		return mNotes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public Object[] getSections() {
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		return 0;
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public View getHeaderView(final int position, View convertView, ViewGroup parent) {
		// The listener is set again on every bind because rows are recycled and the clicked
		// position must match the note now shown.
		HeaderHolder holder = new HeaderHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.them_header, parent, false);
			holder.photo = (ImageView) convertView.findViewById(R.id.them_user_photo);
			holder.name = (TextView) convertView.findViewById(R.id.them_user_name);
			holder.date = (TextView) convertView.findViewById(R.id.them_date);
			holder.clickableView = convertView.findViewById(R.id.clickable_view);
			convertView.setTag(holder);
		} else {
			holder = (HeaderHolder) convertView.getTag();
		}

		holder.date.setText(TextConverter.timeAgo((getItem(position).getTime())));
		String image_url = mNotes.get(position).getFromUser().getSmallImageUrl();
		// With an empty URL, any pending load into the recycled view is cancelled so an older
		// author's photo cannot land here, and the placeholder is shown instead.
		if (!image_url.equals("")) {
			imageLoader.displayImage(image_url, holder.photo, CalnozaImageLoader.getRoundImageOptions());
		} else {
			imageLoader.cancelDisplayTask(holder.photo);
			holder.photo.setImageResource(R.drawable.monkey_round);
		}
		holder.name.setText(mNotes.get(position).getFromUser().getPenName());
		
		// user click
		holder.clickableView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				mActivity.getActivity().getAdapter().getCurrentStack().addView(new ProfileFragment(mActivity, getItem(position).getFromUser().getId(), getItem(position).getFromUser().getPenName()));
			}
		});

		return convertView;
	}

	@Override
	public long getHeaderId(int position) {
		// Returning the position gives each note its own header instead of grouping notes under
		// shared ones.
		return position;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		NoteViewHolder holder = new NoteViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.calnoza_them_layout, parent, false);
			holder.imageView = (ImageView) convertView.findViewById(R.id.calnoza);
			holder.reactions = (TextView) convertView.findViewById(R.id.reactions);
			holder.smiled = (ImageView) convertView.findViewById(R.id.smiled);
			holder.touched = (ImageView) convertView.findViewById(R.id.touched);
			holder.inspired = (ImageView) convertView.findViewById(R.id.inspired);
			convertView.setTag(holder);
		} else {
			holder = (NoteViewHolder) convertView.getTag();
		}

		// Listeners below capture this bind's position, so a recycled row always reacts for the
		// note it now shows.
		setReactions(holder, position);
		final NoteViewHolder finalViewHolder = holder;
		
		holder.smiled.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reactionClick(100, position); // like
				setReactions(finalViewHolder, position);
			}
		});
		
		holder.touched.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reactionClick(102, position); // touched
				setReactions(finalViewHolder, position);
			}
		});
		
		holder.inspired.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reactionClick(101, position); // inspired
				setReactions(finalViewHolder, position);
			}
		});
		
		String image_url = mNotes.get(position).getImageUrl();
		if (!image_url.equals("")) {
			imageLoader.displayImage(image_url, holder.imageView, CalnozaImageLoader.getOptions(), 
					new SimpleImageLoadingListener() {
				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
					super.onLoadingComplete(imageUri, view, loadedImage);
					// Fades each freshly loaded note image in from transparent to opaque.
					AlphaAnimation fadeImage = new AlphaAnimation(0, 1);
					fadeImage.setDuration(500);
					fadeImage.setInterpolator(new DecelerateInterpolator());
					view.startAnimation(fadeImage);

				}
			});
		} else {
			// A recycled row may still show, or still be loading, the previous note's image.
			imageLoader.cancelDisplayTask(holder.imageView);
			holder.imageView.setImageDrawable(null);
		}

		// Binding a row is what drives paging, for example with 20 notes only position 19 passes
		// the check in getNotes.
		getNotes(position);
		
		return convertView;
	}
	
	private void getNotes(int position) {
		// Fires when the position is the last loaded one or beyond, and no request is pending.
		if (position > mNotes.size()-2 && !isLoading) {
			isLoading = true;
			RequestManager.getThem(index, feedType, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(String response) {
					super.onSuccess(response);
					Gson gson = new Gson();
					GetSlipsResponse javaResponse = gson.fromJson(response, GetSlipsResponse.class);
					
					List<Calnoza> notes = javaResponse.getNotes();
					// Notes are appended, so the list grows and earlier positions keep their
					// notes.
					mNotes.addAll(notes);
					notifyDataSetChanged();
					// An empty page leaves isLoading set, which stops any further page requests
					// for this adapter.
					if (notes.size() > 0) {
						isLoading = false;
						index++;
					}
				}

				@Override
				public void onFailure(Throwable e, String response) {
					super.onFailure(e, response);
					if (response != null)
						Log.d(CalnozaApplication.TAG, response);
					
					// A failure clears the flag without moving the index, so the next bind retries
					// the same page.
					isLoading = false;
				}
			});
		}
	}
	
	/**
	 * Reaction codes are 100 like, 101 inspired, 102 touched, and 0 for none. For example, with
	 * 100 set and 102 clicked: liked goes down by one, touched goes up by one, and the reaction
	 * becomes 102. Clicking 100 again instead removes it and sets 0.
	 */
	private void reactionClick(int reaction, int position) {
		if (reaction == getItem(position).getReaction()) { // Undo Reaction
			removeReaction(reaction, position);
			getItem(position).setReaction(0);
		} else {
			removeReaction(getItem(position).getReaction(), position);
			addReaction(reaction, position);
			getItem(position).setReaction(reaction);
		}

		// Sends the reaction as it now stands, 0 after an undo, and the response is not used to
		// change local state.
		RequestManager.reactToSlip(getItem(position).getId(), getItem(position).getReaction(), false, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				super.onSuccess(response);
			}
		});
	}
	
	private void removeReaction(int reaction, int position) {
		// Code 0 matches no case, so switching from no reaction only refreshes the total.
		switch (reaction) {
		case 100:
			getItem(position).setLiked(getItem(position).getLiked()-1);
			break;
		case 101:
			getItem(position).setInspired(getItem(position).getInspired()-1);
			break;
		case 102:
			getItem(position).setTouched(getItem(position).getTouched()-1);
			break;
		}
		
		// The shown total is rebuilt from the three counters rather than adjusted by one, so it
		// stays consistent with them.
		getItem(position).setNumberOfReactions(getItem(position).getReactionSum());
	}
	
	private void addReaction(int reaction, int position) {
		switch (reaction) {
		case 100:
			getItem(position).setLiked(getItem(position).getLiked()+1);
			break;
		case 101:
			getItem(position).setInspired(getItem(position).getInspired()+1);
			break;
		case 102:
			getItem(position).setTouched(getItem(position).getTouched()+1);
			break;
		}
		
		getItem(position).setNumberOfReactions(getItem(position).getReactionSum());
	}
	
	/**
	 * Exactly one button can show its on image, the one matching the note's reaction code. The
	 * count label and its click to the reactions list appear only when the total is above zero.
	 */
	public void setReactions(final NoteViewHolder holder, final int position) {
		if (getItem(position).getReaction() == 100)
			holder.smiled.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.like_button_on));
		else
			holder.smiled.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.like_button));
		

		if (getItem(position).getReaction() == 102)
			holder.touched.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.touched_button_on));
		else
			holder.touched.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.touched_button));

		if (getItem(position).getReaction() == 101)
			holder.inspired.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.inspired_button_on));
		else
			holder.inspired.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.inspired_button));
		
		if (getItem(position).getNumberOfReactions() > 0) {
			holder.reactions.setVisibility(View.VISIBLE);
			holder.reactions.setText(TextConverter.reactions(getItem(position).getNumberOfReactions()));
			// reactions click
			holder.reactions.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View view) {
					mActivity.getActivity().getAdapter().getCurrentStack().addView(new ReactionsFragment(mActivity, getItem(position)));
				}
			});
		} else
			holder.reactions.setVisibility(View.GONE);
	}

	private static class NoteViewHolder {
		ImageView imageView;
		TextView reactions;
		ImageView smiled;
		ImageView touched;
		ImageView inspired;
	}

	private static class HeaderHolder {
		ImageView photo;
		TextView name;
		TextView date;
		View clickableView;
	}
}
