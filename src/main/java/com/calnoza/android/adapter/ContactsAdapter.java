/*
 * Shows a sticky-header list in three blocks: recent users, two share rows, then phone contacts.
 * The recent users come from the adapter of the first fragment in the "You" stack, and the
 * contacts come from ContactManager built from those users. Every position lookup reads only the
 * filtered copies, which setFilter rebuilds and then notifies the list. Tapping a row may play a
 * short slide-and-tick animation, then hands the row's item to the OnRowListener.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.animation.Animate;
import com.calnoza.android.animation.AnimationEndListener;
import com.calnoza.android.api.response.objects.UserSlipRow;
import com.calnoza.android.content.User;
import com.calnoza.android.fragment.YouFragment;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.ContactManager;
import com.calnoza.android.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

public class ContactsAdapter extends BaseAdapter implements StickyListHeadersAdapter, SectionIndexer
{
	/**
	 * Receives the item of the tapped row, share rows included, right after any sending animation
	 * has been started.
	 */
	public interface OnRowListener
	{
		public void onClick(UserSlipRow user);
	}

	/**
	 * Number of share rows placed directly after the filtered recent users; getCount, getItem,
	 * getHeaderText and getHeaderId all take the share block to start at
	 * mFilteredRecentUsers.size().
	 */
	private final int SOCIAL_BUTTONS_COUNT = 2;
	/**
	 * Header ids from getHeaderId; the sticky list groups adjacent rows with equal ids, so these
	 * values only need to differ from one another.
	 */
	private final static long RECENT = 1;
	private final static long FRIENDS = 2;
	private final static long SOCIAL_MEDIA = 3;
	private TabActivity activity;
	private LayoutInflater inflater;
	/**
	 * Unfiltered sources; setFilter copies their matches into the two filtered lists below, and
	 * nothing else reads these during binding.
	 */
	private List<UserSlipRow> mRecentUsers;
	private List<UserSlipRow> mFriends;
	private List<UserSlipRow> mFilteredRecentUsers = new ArrayList<UserSlipRow>();
	private List<UserSlipRow> mFilteredFriends = new ArrayList<UserSlipRow>();
	private boolean isLoading;
	private int index = 0;
	private ImageLoader imageLoader;
	/**
	 * Static share rows shared by every instance of this adapter; each constructor call gives them
	 * a new User, label and rounded image.
	 */
	private final static UserSlipRow viaWhatsApp = new UserSlipRow();
	private final static UserSlipRow viaFacebook = new UserSlipRow();
	private final static UserSlipRow viaTwitter = new UserSlipRow();
	private OnRowListener event;

	public ContactsAdapter(TabActivity activity)
	{
		this.activity = activity;
		inflater = (LayoutInflater) this.activity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
		// Expects the first fragment of the You stack to be a YouFragment; any other type makes
		// this cast throw ClassCastException.
		YouFragment youFragment = (YouFragment) activity.getAdapter().getYou().getStack().get(0);
		mRecentUsers = youFragment.getAdapter().getLoadedUsers();
		mFriends = ContactManager.getPhoneContactsInRows(mRecentUsers);
		// Must run after both source lists are set, since it iterates them; an empty filter copies
		// every row so counts are valid before the first bind.
		setFilter("");
		viaWhatsApp.setUser(new User());
		viaFacebook.setUser(new User());
		viaTwitter.setUser(new User());
		viaWhatsApp.getUser().setPenName(CalnozaApplication.getContext().getResources().getString(R.string.send_via_whatsapp));
		viaFacebook.getUser().setPenName(CalnozaApplication.getContext().getResources().getString(R.string.post_to_facebook));
		viaTwitter.getUser().setPenName(CalnozaApplication.getContext().getResources().getString(R.string.post_to_twitter));
		viaWhatsApp.setImage(CalnozaImageLoader.getRoundedBitmap(BitmapFactory.decodeResource(CalnozaApplication.getContext().getResources(), R.drawable.whatsapp_profile)));
		viaFacebook.setImage(CalnozaImageLoader.getRoundedBitmap(BitmapFactory.decodeResource(CalnozaApplication.getContext().getResources(), R.drawable.facebook_profile)));
		viaTwitter.setImage(CalnozaImageLoader.getRoundedBitmap(BitmapFactory.decodeResource(CalnozaApplication.getContext().getResources(), R.drawable.twitter_profile)));
	}

	public ContactsAdapter setClickListener(OnRowListener listener)
	{
		this.event = listener;
		return this;
	}

	@Override
	public int getCount()
	{
		// Example: 3 recent and 5 friends after filtering give 3 + 5 + 2 = 10 rows.
		return mFilteredRecentUsers.size() + mFilteredFriends.size() + SOCIAL_BUTTONS_COUNT;
	}

	@Override
	public UserSlipRow getItem(int position)
	{
		// Example with 3 filtered recent users: positions 0 to 2 are recent, 3 is WhatsApp, 4 is
		// Twitter, and position 7 maps to friend 7 - 3 - 2 = 2.
		return position < mFilteredRecentUsers.size() ? mFilteredRecentUsers.get(position) : (position == mFilteredRecentUsers.size() ? viaWhatsApp : position == mFilteredRecentUsers.size() + 1 ? viaTwitter : mFilteredFriends.get(position - mFilteredRecentUsers.size() - SOCIAL_BUTTONS_COUNT));
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position itself, so ids shift whenever the filter changes the row counts.
		return position;
	}

	@Override
	public Object[] getSections()
	{
		// No sections are exposed, and every position maps to section 0 and back.
		return new Object[0];
	}

	@Override
	public int getPositionForSection(int sectionIndex)
	{
		return 0;
	}

	@Override
	public int getSectionForPosition(int position)
	{
		return 0;
	}

	@Override
	public View getHeaderView(final int position, View convertView, ViewGroup parent)
	{
		HeaderHolder viewHolder = new HeaderHolder();
		if (convertView == null)
		{

			convertView = inflater.inflate(R.layout.contact_header, parent, false);
			viewHolder.headerText = (TextView) convertView.findViewById(R.id.contact_header_text);
			convertView.setTag(viewHolder);
		}
		else
			viewHolder = (HeaderHolder) convertView.getTag();
		viewHolder.headerText.setText(getHeaderText(position));
		return convertView;
	}

	private String getHeaderText(int position)
	{
		// Uses the same boundaries as getHeaderId; with no recent matches, position 0 already
		// falls under the social media header.
		return position < mFilteredRecentUsers.size() ? activity.getResources().getString(R.string.recent) : (position < mFilteredRecentUsers.size() + SOCIAL_BUTTONS_COUNT ? activity.getResources().getString(R.string.social_media) : activity.getResources().getString(R.string.Friends));
	}

	@Override
	public long getHeaderId(int position)
	{
		// Example with 3 recent: positions 0 to 2 give RECENT, 3 and 4 give SOCIAL_MEDIA, and 5
		// onward give FRIENDS.
		return position < mFilteredRecentUsers.size() ? RECENT : (position < mFilteredRecentUsers.size() + SOCIAL_BUTTONS_COUNT ? SOCIAL_MEDIA : FRIENDS);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		NoteViewHolder viewHolder = new NoteViewHolder();
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.contact_layout, parent, false);
			viewHolder.imageView = (ImageView) convertView.findViewById(R.id.contact_user_photo);
			viewHolder.name = (TextView) convertView.findViewById(R.id.contact_name);
			viewHolder.clickableView = convertView.findViewById(R.id.clickable_view);
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (NoteViewHolder) convertView.getTag();
		}

		// A recycled row may still show the indicator from an earlier tap, so every bind looks it
		// up again and hides it.
		final ImageView sendingIndicator = (ImageView) convertView.findViewById(R.id.sending_indicator);
		sendingIndicator.setVisibility(View.GONE);

		viewHolder.name.setText(getItem(position).getPenName());
		String url = getItem(position).getSmallImageUrl();
		Bitmap image = getItem(position).getImage();

		// Image precedence: a ready bitmap such as a share row's image, then the URL through the
		// image loader with round options, then the default drawable.
		if (image != null)
			viewHolder.imageView.setImageBitmap(image);
		else if (url != null)
			imageLoader.displayImage(url, viewHolder.imageView, CalnozaImageLoader.getRoundImageOptions());
		else
			viewHolder.imageView.setImageDrawable(activity.getResources().getDrawable(R.drawable.monkey_round));

		final NoteViewHolder finalViewHolder = viewHolder;

		viewHolder.clickableView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The item is read again at click time by position, so it reflects the filtered
				// lists as they are then.
				final UserSlipRow user = getItem(position);
				// Only rows without a User, or with exactly one phone, get the sending animation;
				// the listener is called either way.
				if (user.getUser() == null || user.getUser().getNumberOfPhones() == 1)
				{
					// Both slide in from 50 dp to the left over 150 ms; each view gets its own
					// Animation instance, and only the second has the end listener.
					Animation firstAnim = Animate.moveFromXYToXY(-50 * DisplayUtil.dp(), 0, 0, 0, 150);
					Animation secondAnim = Animate.moveFromXYToXY(-50 * DisplayUtil.dp(), 0, 0, 0, 150);
					// INVISIBLE keeps the indicator's layout space during the slide; it becomes
					// VISIBLE with its first frame once the name's slide ends.
					sendingIndicator.setVisibility(View.INVISIBLE);
					secondAnim.setAnimationListener(new AnimationEndListener()
					{
						@Override
						public void onAnimationEnd(Animation anim)
						{
							sendingIndicator.setVisibility(View.VISIBLE);
							sendingIndicator.setImageResource(R.drawable.sending_indicator1);
							showSendingAnimation(sendingIndicator, 1);
						}
					});
					finalViewHolder.imageView.startAnimation(firstAnim);
					finalViewHolder.name.startAnimation(secondAnim);
				}
				if (event != null)
				{
					event.onClick(user);
				}
			}
		});

		return convertView;
	}

	/**
	 * Posts one frame every 150 ms on a Handler of the calling thread, choosing the frame by cnt %
	 * 3. Started at 1, it shows frames 2, 3, 1, 2, 3, 1, 2, 3 for cnt 1 to 8, then the approval
	 * image at cnt 8, about 1.2 s in all.
	 */
	void showSendingAnimation(final ImageView imageView, final int cnt)
	{
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				if(cnt % 3 == 0)
					imageView.setImageResource(R.drawable.sending_indicator1);
				else if(cnt % 3 == 1)
					imageView.setImageResource(R.drawable.sending_indicator2);
				else
					imageView.setImageResource(R.drawable.sending_indicator3);
					
				if(cnt < 8)
					showSendingAnimation(imageView, cnt + 1);
				else
					imageView.setImageResource(R.drawable.aprove_sending);
			}
		}, 150);
	}

	/**
	 * Keeps rows whose pen name contains the text ignoring case; an empty text keeps all. Both
	 * filtered lists are cleared and refilled in place, so the same list objects stay in use.
	 */
	public void setFilter(CharSequence s)
	{
		String parameterString = s.toString().toLowerCase();

		mFilteredRecentUsers.clear();
		for (UserSlipRow u : mRecentUsers)
		{
			if (s == null || s.length() == 0 || u.getPenName().toLowerCase().contains(parameterString))
				mFilteredRecentUsers.add(u);
		}

		mFilteredFriends.clear();
		for (UserSlipRow u : mFriends)
		{
			if (s == null || s.length() == 0 || u.getPenName().toLowerCase().contains(parameterString))
				mFilteredFriends.add(u);
		}

		notifyDataSetChanged();
	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class NoteViewHolder
	{
		ImageView	imageView;
		TextView	name;
		View clickableView;
	}

	private static class HeaderHolder
	{
		TextView headerText;
	}
}
