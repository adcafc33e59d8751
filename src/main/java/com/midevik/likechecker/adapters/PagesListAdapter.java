/*
 * Shows the additional pages as rows with an avatar, a title and a remove icon, reusing rows
 * through a ViewHolder stored in each row's tag. The remove icon's tag holds the page id, and one
 * shared listener passes that id to PagesActivity.removePage, so the hosting activity must be a
 * PagesActivity.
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
import com.midevik.likechecker.PagesActivity;
import com.midevik.likechecker.R;
import com.midevik.likechecker.model.AdditionalPage;

import java.util.List;

public class PagesListAdapter extends ArrayAdapter<AdditionalPage> {
	static class ViewHolder{
		public ImageView image_avatar;
		public ImageView image_remove;
		public TextView textview_name;
	}
	private Activity context;
	private List<AdditionalPage> pagelist = null;
	/**
	 * The list is kept by reference and shared with ArrayAdapter, so changes to it show here once
	 * the adapter is notified.
	 */
	public PagesListAdapter(Activity context, List<AdditionalPage> items){
		super(context, R.layout.list_page, items);
		this.context = context;
		pagelist = items;
	}
	@Override
	public View getView(final int position, View view_recycled, ViewGroup parent){
		LayoutInflater layoutInflater = context.getLayoutInflater();
		AdditionalPage item = pagelist.get(position);
		ViewHolder viewHolder;
		View view;
		if (view_recycled == null){
			viewHolder = new ViewHolder();
			view = layoutInflater.inflate(R.layout.list_page, parent, false);
			viewHolder.textview_name = view.findViewById(R.id.textview_page_name);
			viewHolder.image_avatar = view.findViewById(R.id.image_page_avatar);
			viewHolder.image_remove = view.findViewById(R.id.image_remove);
			view.setTag(viewHolder);
		}
		else{
			viewHolder = (ViewHolder) view_recycled.getTag();
			view = view_recycled;
		}
		// The tag is rewritten on every bind, so a recycled row removes the page it now shows, not
		// the one it was first built for.
		viewHolder.image_remove.setTag(item.id);
		viewHolder.image_remove.setOnClickListener(clickRemove);
		viewHolder.textview_name.setText(item.title);
		LC.imageLoader.displayImage(item.photo, viewHolder.image_avatar, LC.imageNoFadeOption);
		return view;
	}
	
	private View.OnClickListener clickRemove = new View.OnClickListener() {
		@Override
		public void onClick(View v){
			// The cast on the next line throws ClassCastException if the adapter was built with
			// any other Activity.
			String id = (String) v.getTag();
			((PagesActivity) context).removePage(id);
		}
	};
}
