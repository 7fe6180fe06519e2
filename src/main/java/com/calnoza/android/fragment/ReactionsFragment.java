/*
 * Inflates the reactions layout below a 50 dp top margin and sets the header text. Once the
 * inherited animationFinished flag is true, it binds a ReactionsAdapter built from the calnoza's
 * id, and only once.
 */
package com.calnoza.android.fragment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.calnoza.android.R;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.adapter.ReactionsAdapter;
import com.calnoza.android.content.Calnoza;
import com.calnoza.android.util.DisplayUtil;

/**
 * Lists reactions to one calnoza under a header showing their count.
 */
public class ReactionsFragment extends BaseView {

	/**
	 * Becomes true once the adapter is bound, so repeated showContent calls do not rebuild it.
	 */
	private boolean dataSet = false;

	private Calnoza calnoza;
	private ListView reactionsList;

	public ReactionsFragment(TabActivity activity, Calnoza calnoza) {
		super(activity);
		this.calnoza = calnoza;
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		onCreateView(inflater);
	}

	@Override
	public void onCreateView(LayoutInflater layoutInflater) {
		View v = layoutInflater.inflate(R.layout.reactions_fragment, null, false);
		addView(v);

		RelativeLayout.LayoutParams reactionParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The margin is 50 times DisplayUtil.dp(), which leaves room for the header.
		float px = 50 * DisplayUtil.dp();
		reactionParams.setMargins(0, (int) px, 0, 0);
		setLayoutParams(reactionParams);

		getActivity().showHeader();
		// Header such as "3 reactions", taken from the count stored on the calnoza.
		getActivity().setHeaderText(calnoza.getNumberOfReactions() + " " + getResources().getString(R.string.reactions));
		
		reactionsList = (ListView) v.findViewById(R.id.reactions_list);
		
		// Binds the list here only if animationFinished is already true; otherwise a later
		// showContent call does it.
		showContent();
	}

	@Override
	public void hideView() {

	}

	@Override
	public void resumeView() {
		
	}

	@Override
	protected void showContent() {
		if (animationFinished && !dataSet) {
			// The adapter gets only the calnoza's id.
			reactionsList.setAdapter(new ReactionsAdapter(calnoza.getId(), getActivity()));
			dataSet = true;
		}
		
	}
}
