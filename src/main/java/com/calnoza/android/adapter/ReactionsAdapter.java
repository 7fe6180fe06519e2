/*
 * Shows one calnoza's reactions as list rows, each with the reacting user's round photo, pen name
 * and reaction text. The constructor sends the first page request at once. After that, getView
 * asks for the next page whenever a row near the end of the list is bound. Two fields, shared by
 * the request callback and getView, control paging: index is the next page number to request and
 * isLoading blocks overlapping requests. Each response is parsed with Gson and added to reactions,
 * and then notifyDataSetChanged redraws the list.
 */
package com.calnoza.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.activity.TabActivity;
import com.calnoza.android.api.RequestManager;
import com.calnoza.android.api.response.GetReactionsResponse;
import com.calnoza.android.api.response.objects.Reaction;
import com.calnoza.android.images.CalnozaImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the reactions on one calnoza, fetched a page at a time from RequestManager and appended
 * as the user scrolls.
 */
public class ReactionsAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<Reaction> reactions = new ArrayList<Reaction>();
    private ImageLoader imageLoader;

    private TabActivity mActivity;

    private int mCalnozaId;

    /**
     * Page number sent to RequestManager. It starts at 0 and only moves on after a page with at
     * least one reaction arrives.
     */
    private int index = 0;
    /**
     * Set at the start of every request and read by getView before it asks for more. It is cleared
     * on a failure or on a non-empty page.
     */
    private boolean isLoading;

    public ReactionsAdapter(int calnozaId, TabActivity activity){
        mActivity = activity;
        mCalnozaId = calnozaId;
        inflater = (LayoutInflater)mActivity.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader =  CalnozaImageLoader.getInstance(CalnozaApplication.getContext());
        getReactions();
    }

    private void getReactions(){
        isLoading = true;
        RequestManager.getReactions(mCalnozaId, index, new AsyncHttpResponseHandler(){
            @Override
            public void onSuccess(String content) {
                super.onSuccess(content);
                // The whole page is appended before its size is checked, so an empty page appends
                // nothing but still triggers a redraw.
                GetReactionsResponse response = new Gson().fromJson(content, GetReactionsResponse.class);
                List<Reaction> reactionsResponse = response.getReactions();
                reactions.addAll(reactionsResponse);
                notifyDataSetChanged();
                // An empty page leaves isLoading set, so no further pages are requested
                if(reactionsResponse.size() > 0){
                    isLoading = false;
                    index++;
                }
            }

            @Override
            public void onFailure(Throwable error, String content) {
                super.onFailure(error, content);
                if(content != null)
                    Log.d(CalnozaApplication.TAG, content);
                // The flag is cleared here but index is not advanced, so the next bind near the
                // end asks for the same page again.
                isLoading = false;
            }
        });
    }

    @Override
    public int getCount() {
        return reactions.size();
    }

    @Override
    public Reaction getItem(int position) {
        return reactions.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds the row and may start paging. For example, with 20 reactions loaded, binding position
     * 16 (16 > 15) requests page index if no request is in flight, while positions 0 to 15 do not.
     */
    @Override
    public View getView( int position, View convertView, ViewGroup viewGroup ) {
        final NoteViewHolder viewHolder;

        if ( convertView == null ) {
            convertView = inflater.inflate( R.layout.reaction_layout, viewGroup, false );

            viewHolder = new NoteViewHolder();

            viewHolder.imageView = (ImageView)convertView.findViewById( R.id.user_reactions_photo);
            viewHolder.name = (TextView)convertView.findViewById( R.id.user_reaction_name );
            viewHolder.reactionType = (TextView) convertView.findViewById( R.id.reaction_type );

            convertView.setTag( viewHolder );
        }
        else viewHolder = (NoteViewHolder)convertView.getTag();


            // The image loader fetches the small photo asynchronously. A recycled row's ImageView
            // is simply pointed at the new URL, using the round-image options.
            imageLoader.displayImage(getItem(position).getUser().getSmallImageUrl(), viewHolder.imageView, CalnozaImageLoader.getRoundImageOptions());
            viewHolder.name.setText( getItem(position).getUser().getPenName());
            viewHolder.reactionType.setText( getItem(position).getText() );


        // Load the next page when nearing the end of the list
        if(position > reactions.size() - 5 && !isLoading)
            getReactions();

        return convertView;
    }

    private static class NoteViewHolder {
        ImageView imageView;
        TextView name;
        TextView reactionType;
    }


}
