/*
 * Shows a friends list mixed with section headers and narrows it by name prefix. displayItems is
 * the list given to ArrayAdapter, while allItems is a separate full copy. filter rebuilds
 * displayItems from allItems, and add appends to both so the copy stays complete. Section rows are
 * inflated fresh on every call and tagged false, so friend rows are never built from them.
 */
package com.midevik.likechecker.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.midevik.likechecker.LC;
import com.midevik.likechecker.R;
import com.midevik.likechecker.model.Friend;
import com.midevik.likechecker.model.FriendListItem;
import com.midevik.likechecker.model.FriendSection;

import java.util.ArrayList;
import java.util.Locale;

public class FriendsListAdapter extends ArrayAdapter<FriendListItem>{
	private Activity context;
	/**
	 * This is the same object as the adapter's backing list, so clearing or filling it changes
	 * what the adapter shows.
	 */
	private ArrayList<FriendListItem> displayItems = null;
	private ArrayList<FriendListItem> allItems;
	private Locale locale = Locale.getDefault();
	static class ViewHolder{
		public TextView textview_name;
		public TextView textview_uid;
		public ImageView image_avatar;
	}
	
	public FriendsListAdapter(Activity context, ArrayList<FriendListItem> items){
		super(context, R.layout.list_friend, items);
		this.context = context;
		displayItems = items;
		allItems = new ArrayList<FriendListItem>();
		allItems.addAll(items);
	}
	
	@Override
	public View getView(final int position, View view_recycled, ViewGroup parent){
		LayoutInflater layoutInflater = context.getLayoutInflater();
		final FriendListItem item = displayItems.get(position);
		// Headers ignore view_recycled and inflate list_section each time; the Boolean false tag
		// marks them for the check below.
		if (item.isSection()){
			FriendSection section = (FriendSection) item;
			view_recycled = layoutInflater.inflate(R.layout.list_section, parent, false);
			view_recycled.setOnClickListener(null);
			view_recycled.setOnLongClickListener(null);
			view_recycled.setLongClickable(false);
			final TextView section_textview = view_recycled.findViewById(R.id.textview_section);
			section_textview.setText(section.name);
			view_recycled.setTag(false);
			return view_recycled;
		}
		else{
			ViewHolder viewHolder;
			View view;
			
			// A recycled header carries the tag false instead of a ViewHolder, so it is dropped
			// and a list_friend row is inflated.
			if (view_recycled == null || view_recycled.getTag().equals(false)){
				viewHolder = new ViewHolder();
				view = layoutInflater.inflate(R.layout.list_friend, parent, false);
				viewHolder.textview_name = view.findViewById(R.id.textview_name);
				viewHolder.textview_uid = view.findViewById(R.id.textview_uid);
				viewHolder.image_avatar = view.findViewById(R.id.image_avatar);
				view.setTag(viewHolder);
			}
			else{
				viewHolder = (ViewHolder) view_recycled.getTag();
				view = view_recycled;
			}
			
			Friend friend = (Friend) item;
			viewHolder.textview_name.setText(friend.name);
			viewHolder.textview_uid.setText(friend.id);
			LC.imageLoader.displayImage(friend.photo, viewHolder.image_avatar, LC.imageNoFadeOption);
			return view;
		}
	}
	/**
	 * Matching is case-insensitive against the start of any space-separated word of the name, so
	 * "an" keeps "Mary Ann" through "Ann". Section items are always kept, even when no friend
	 * under them matches. An empty query restores every item in its stored order.
	 */
	public void filter(String queryText){
        queryText = queryText.toLowerCase(locale);
        displayItems.clear();
        if (queryText.length() == 0) displayItems.addAll(allItems);
        else{
            for (int i = 0; i < allItems.size(); i++){
            	if (allItems.get(i).isSection()){
            		displayItems.add(allItems.get(i));
            		continue;
            	}
            	Friend friend = (Friend) allItems.get(i);
                String[] words = friend.name.split(" ");
                for (String word : words){
                    if (word.toLowerCase(locale).startsWith(queryText)){
                    	displayItems.add(allItems.get(i));
                    	break;
                    }
                }
            }            
        }
        notifyDataSetChanged();
    }
	@Override
	public void add(FriendListItem item){
		super.add(item);
		allItems.add(item);
	}
}
