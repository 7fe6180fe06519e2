/*
 * Drives a contact picker list with an optional "select all" row, case-insensitive name filtering
 * and a choice of phone number per contact. Rows come from ContactManager. filteredData is what
 * the list shows, while contactList stays the full source that the filter and "select all" read.
 * Tapping a row toggles it in the shared selected set, keeps selectedCount in step and reports the
 * count to the AdapterEvent listener. Picking a contact with several numbers opens a dialog, and
 * the chosen number is stored on the User for getPhones to collect.
 */
package com.calnoza.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.calnoza.android.R;
import com.calnoza.android.CalnozaApplication;
import com.calnoza.android.content.User;
import com.calnoza.android.images.CalnozaImageLoader;
import com.calnoza.android.util.ContactManager;
import com.calnoza.android.util.KeyboardUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class SelectContactsAdapter extends BaseAdapter
{
    /**
     * Full source list. The filter always searches this list, never filteredData.
     */
    private ArrayList<User> contactList = new ArrayList<User>();
    private ArrayList<User> filteredData = new ArrayList<User>();
    /**
     * Users currently ticked. Matching rows to entries relies on User's equals and hashCode, both
     * when rows are bound and when they are clicked.
     */
    private HashSet<User> selected = new HashSet<User>();
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    private AdapterEvent event;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * Placeholder User whose pen name is the localized "select all" text. It is compared with
     * equals to tell the special row apart from real contacts.
     */
    private User selectAllLayout;
    private boolean selectedAll = false;
    /**
     * Running total reported to the listener. It is kept apart from selected, so every path that
     * changes selected must also adjust it.
     */
    private int selectedCount;
    private Bitmap monkeyRound;
    private Context context;

    public SelectContactsAdapter(boolean selectAll, Context context, List<User> filteredUsers)
    {
        this.context = context;
        monkeyRound = BitmapFactory.decodeResource(CalnozaApplication.getContext().getResources(), R.drawable.monkey_round);
        selectAllLayout = new User();
        selectAllLayout.setPenName(CalnozaApplication.getContext().getResources().getString(R.string.select_all));

        inflater = (LayoutInflater)CalnozaApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = CalnozaImageLoader.getInstance(CalnozaApplication.getContext());

        this.contactList = ContactManager.getInvitationContacts(filteredUsers);
        
        // Both fields now point to the same list, so the select-all row inserted next also appears
        // in the unfiltered view. This lasts until a filter result replaces filteredData.
        filteredData = contactList;
        
        if(selectAll){
            contactList.add(0, selectAllLayout);
        }
    }

    /**
     * Resets the ticks and the count, but leaves any phone number a user picked earlier in the
     * dialog.
     */
    public void clearSelection() {
        selected.clear();
        selectedCount = 0;
        selectedAll = false;
        notifyDataSetChanged();
    }

    public SelectContactsAdapter setListener(AdapterEvent event) {
        this.event = event;
        return this;
    }

    /**
     * One number per selected user: the number picked in the dialog if any, else the primary one.
     * When "select all" is chosen, its own row is in selected but adds no entry.
     */
    public ArrayList<String> getPhones(){
        // The result follows HashSet iteration order, not the order of the list.
        ArrayList<String> phones = new ArrayList<String>();

        for(User user : selected){
           if(user.getSelectedPhone() != null)
                phones.add(user.getSelectedPhone());
            else if(!user.equals(selectAllLayout))
               phones.add(user.getPhoneNumber());
        }
        return phones;
    }

    @Override
    public int getCount()
    {
        return filteredData.size();
    }

    @Override
    public User getItem(int position)
    {
        return filteredData.get(position);
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup viewGroup )
    {
        NoteViewHolder viewHolder;

        if ( convertView == null )
        {
            convertView = inflater.inflate( R.layout.select_contact_layout, viewGroup, false );

            viewHolder = new NoteViewHolder();


            viewHolder.selectContactPhoto = (ImageView)convertView.findViewById( R.id.select_contact_user_photo );
            viewHolder.contactName = (TextView)convertView.findViewById( R.id.select_contact_name );
            viewHolder.selectContactCheckbox = (ImageView)convertView.findViewById( R.id.select_contact_checkbox );
            viewHolder.clickable = convertView.findViewById( R.id.clickable_view );

            convertView.setTag( viewHolder );
        }
        else viewHolder = (NoteViewHolder)convertView.getTag();

        // The contact photo is looked up once and cached on the User. If there is none, the
        // bundled monkey_round bitmap is cached instead, so later binds skip the lookup.
        if(getItem(position).getImage() == null )
            getItem(position).setImage(ContactManager.getImage(getItem(position)));


        if(getItem(position).getImage() == null)
            getItem(position).setImage(monkeyRound);

        viewHolder.selectContactPhoto.setImageBitmap(getItem(position).getImage());

        // The select-all row hides its photo and uses gray text. Other rows set these back, since
        // a recycled view may carry either state.
        if(getItem(position).equals(selectAllLayout)){

            viewHolder.selectContactPhoto.setVisibility(View.GONE);
            viewHolder.contactName.setTextColor(CalnozaApplication.getContext().getResources().getColor(R.color.gray_text));
        }
        else{
            viewHolder.selectContactPhoto.setVisibility(View.VISIBLE);
            viewHolder.contactName.setTextColor(CalnozaApplication.getContext().getResources().getColor(R.color.black));
        }

        if ( getItem(position).getPenName() != null )
            viewHolder.contactName.setText( getItem(position).getPenName() );



        // The checkbox is set again from selected on every bind, so a recycled view never keeps
        // another row's tick.
        if(selected.contains(getItem(position))){
            viewHolder.selectContactCheckbox.setImageDrawable(CalnozaApplication.getContext().getResources().getDrawable(R.drawable.v_select_contacts_group) );
        }
        else{
            viewHolder.selectContactCheckbox.setImageDrawable(CalnozaApplication.getContext().getResources().getDrawable(R.drawable.v_select_contacts_group_empty));
        }

        final NoteViewHolder finalViewHolder = viewHolder;
        // A new listener is set on each bind. The row is looked up through getItem(position) when
        // the click happens, so it refers to whatever filteredData holds at that moment.
        viewHolder.clickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(selected.contains(getItem(position))) {
                    finalViewHolder.selectContactCheckbox.setImageDrawable(CalnozaApplication.getContext().getResources().getDrawable(R.drawable.v_select_contacts_group_empty));
                    selectedCount--;

                    selected.remove(getItem(position));

                    // Unticking the select-all row drops every selection, not only its own.
                    if(getItem(position).equals(selectAllLayout)) {
                        selected.clear();
                        selectedCount = 0;
                    }

                    selectedAll = false;
                    notifyDataSetChanged();
                }
                else{
                    finalViewHolder.selectContactCheckbox.setImageDrawable(CalnozaApplication.getContext().getResources().getDrawable(R.drawable.v_select_contacts_group));
                    selectedCount++;

                    User selectedUser = getItem(position);
                    selected.add(selectedUser);

                    // Adds every contact in the full list, including ones hidden by the current
                    // filter, then recounts from the set so earlier picks aren't counted twice.
                    // For example, with 3 contacts plus the select-all row and 1 contact already
                    // ticked, the set ends with 4 entries and selectedCount becomes 4.
                    if(selectedUser.equals(selectAllLayout)){
                        for(User user : contactList)
                            selected.add(user);
                        selectedCount = selected.size();
                        selectedAll = true;
                    }

                    notifyDataSetChanged();
                    KeyboardUtils.hideKeyboard(view);
                    // The dialog opens only for a real contact with more than one number. Its
                    // Cancel item undoes this tick.
                    if(!selectedUser.equals(selectAllLayout) && selectedUser.getNumberOfPhones() > 1)
                        selectUserPhone(selectedUser);

                }
                // Fires after both ticking and unticking. The dialog reports again only when
                // Cancel is chosen.
                if(event != null)
                    event.selectedCountChanged(selectedCount);
            }
        });
        return convertView;
    }

    private static class NoteViewHolder    {
        TextView contactName;
        ImageView selectContactPhoto;
        ImageView selectContactCheckbox;
        View clickable;
    }

    /**
     * Builds one dialog entry per number plus Cancel. For example, with 3 phones the array has 4
     * entries: the primary, second and third numbers, then Cancel at index 3. Only indexes 0 to 3
     * are mapped to a phone getter.
     */
    void selectUserPhone(final User user){
        // One entry per phone number plus a trailing "Cancel" entry
        final CharSequence[] items = new CharSequence[user.getNumberOfPhones()+1];

        for(int i=0; i<items.length; i++){
            if(i == items.length-1){
                items[i] = "Cancel";
            }else if(i==0) {
                items[i] = user.getPhoneNumber();
            }else if(i==1) {
                items[i] = user.getPhoneNumber2();
            }else if(i==2){
                items[i] = user.getPhoneNumber3();
            }else if(i==3){
                items[i] = user.getPhoneNumber4();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose user phone");
        builder.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Cancel reverses the tick made in getView: it removes the user, lowers the count,
                // redraws the rows and notifies the listener.
                if (item == items.length - 1) {
                    selected.remove(user);
                    selectedCount--;
                    dialog.dismiss();
                    notifyDataSetChanged();
                    if(event != null)
                        event.selectedCountChanged(selectedCount);
                } else {
                    // Any other item stores the chosen number on the User, and getPhones then
                    // prefers it over the primary one.
                    user.setSelectedPhone(items[item].toString());
                }
            }
        });
        builder.show();
    }

    public boolean isSelectedAll() {
        return selectedAll;
    }

    public Filter getFilter()
    {
        return mFilter;
    }
    
    private class ItemFilter extends Filter 
    {

        @Override
        protected FilterResults performFiltering(CharSequence constraint)
        {
            // Both the constraint and each pen name are lower-cased, so the match ignores case. An
            // empty constraint matches every name.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Filtering always starts from contactList, so widening the text after narrowing it
            // brings rows back.
            final List<User> list = contactList;

            int count = list.size();
            final ArrayList<User> nlist = new ArrayList<User>(count);

            // The "select all" entry is only kept when the filter is empty
            for ( User contact : list )
            {
                // Every contact in contactList needs a non-null pen name for this call.
                if ( contact.getPenName().toLowerCase().contains( filterString ))
                    if( !contact.getPenName().equals(CalnozaApplication.getContext().getResources().getString(R.string.select_all)) || filterString.equals(""))
                        nlist.add( contact );
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults( CharSequence constraint, FilterResults results )
        {
            // Only the displayed list is replaced. selected is untouched, so ticks survive
            // filtering.
            filteredData = (ArrayList<User>) results.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Receives selectedCount after each change made by a tap or by choosing Cancel in the dialog.
     */
    public interface AdapterEvent
    {
        public void selectedCountChanged(int selectedCount);
    }
    
}
