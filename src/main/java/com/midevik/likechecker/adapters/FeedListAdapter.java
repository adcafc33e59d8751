/*
 * Binds Post objects to feed list rows. Inflated rows are reused through a ViewHolder kept in each
 * row's tag, and each row is filled with the name, date, cut text, an optional repost block, the
 * avatar and an attachment summary strip. Tapping the browser icon opens the post URL stored in
 * that icon's tag. pause and resume gate notifyDataSetChanged: while paused, a change is only
 * recorded, and resume replays it once. makeLine builds one horizontal row of a post's photo
 * ImageViews, sized through each photo's setNewSize with a height scaled to PHOTOLINE_WIDTH, and
 * loads the image variant chosen by the connection speed read when the adapter was built.
 */
package com.midevik.likechecker.adapters;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;
import com.midevik.likechecker.LC;
import com.midevik.likechecker.R;
import com.midevik.likechecker.ScanActivity;
import com.midevik.likechecker.model.Post;

import java.util.ArrayList;

import static com.midevik.likechecker.ScanActivity.JUST_5DP;
import static com.midevik.likechecker.ScanActivity.PHOTOLINE_WIDTH;
import static com.midevik.likechecker.ScanActivity.PHOTO_MARGIN;

public class FeedListAdapter extends ArrayAdapter<Post> {
	/**
	 * Read once in the constructor, so later changes in connection speed are not seen by this
	 * adapter.
	 */
	private boolean isConnectionFast;
	/**
	 * While false, notifyDataSetChanged only sets notifyRequested; pause clears it and resume sets
	 * it again.
	 */
	private boolean canNotify = true;
	private boolean notifyRequested = false;

	/**
	 * Holds the child views of one list_post row and is stored as the row's tag, so a recycled row
	 * skips the findViewById lookups.
	 */
	static class ViewHolder{
		public TextView textview_name;
		public TextView textview_repost_name;
		public TextView textview_date;
		public TextView textview_text;
		public TextView textview_repost_text;
		public ImageView image_avatar;
		public ImageView image_browser;
		public LinearLayout layout_content;
		public RelativeLayout layout_repost;
	}

	private Activity context;
	private ArrayList<Post> itemsArrayList;
	/**
	 * The same list object is handed to ArrayAdapter, so getView reads exactly the items the
	 * superclass counts.
	 */
	public FeedListAdapter(Activity context, ArrayList<Post> itemsArrayList){
		super(context, R.layout.list_post, itemsArrayList);
		this.context = context;
		this.itemsArrayList = itemsArrayList;
		isConnectionFast = LC.isConnectionFast();
	}
	@Override
	public View getView(final int position, View view_recycled, ViewGroup parent){
		View view;
		ViewHolder viewHolder;
		final Post item = itemsArrayList.get(position);

		if (view_recycled == null){
			viewHolder = new ViewHolder();
			
			LayoutInflater inflater = context.getLayoutInflater();
			view = inflater.inflate(R.layout.list_post, parent, false);
			
			viewHolder.textview_name = view.findViewById(R.id.textview_name);
			viewHolder.textview_repost_name = view.findViewById(R.id.textview_repost_name);
			viewHolder.textview_date = view.findViewById(R.id.textview_date);
			viewHolder.textview_text = view.findViewById(R.id.textview_text);
			viewHolder.textview_repost_text = view.findViewById(R.id.textview_repost_text);
			viewHolder.image_avatar = view.findViewById(R.id.image_avatar);
			viewHolder.image_browser = view.findViewById(R.id.image_browser);
			viewHolder.layout_content = view.findViewById(R.id.layout_content);
			viewHolder.layout_repost = view.findViewById(R.id.layout_repost);
			view.setTag(viewHolder);
		}
		else{
			view = view_recycled;
			viewHolder = (ViewHolder)view.getTag();
			// A recycled row still shows the previous post, so the text is cleared and the
			// placeholder avatar restored to keep old content from showing while the new avatar
			// loads.
			viewHolder.textview_text.setText("");
			viewHolder.image_avatar.setImageResource(R.drawable.camera_b);
		}
		// The URL rides in the icon's tag so one shared listener can serve every row.
		viewHolder.image_browser.setTag(item.url);
		viewHolder.image_browser.setOnClickListener(clickBrowser);
		viewHolder.textview_name.setText(item.author.name);
		viewHolder.textview_date.setText(item.date);
		if (!item.text.equals("")){
			String text;
			// Long text is cut to its first 420 characters, so a 1000-character post shows
			// characters 0 to 419.
			if (item.text.length() > 420) text = item.text.substring(0, 420); else text = item.text;
			viewHolder.textview_text.setVisibility(TextView.VISIBLE);
			viewHolder.textview_text.setText(text);
		}
		else{
			viewHolder.textview_text.setVisibility(TextView.GONE);
		}
		// The repost block must be hidden explicitly for non-reposts, because a recycled row may
		// have shown one.
		if (item.isRepost){
			viewHolder.layout_repost.setVisibility(RelativeLayout.VISIBLE);
			viewHolder.textview_repost_name.setText(item.repostAuthor.name);
			if (!item.repostText.equals("")){
				String repostText;
				if (item.repostText.length() > 420) repostText = item.repostText.substring(0, 420); else repostText = item.repostText;
				viewHolder.textview_repost_text.setVisibility(TextView.VISIBLE);
				viewHolder.textview_repost_text.setText(repostText);
			}
			else{
				viewHolder.textview_repost_text.setVisibility(TextView.GONE);
			}
		}else viewHolder.layout_repost.setVisibility(RelativeLayout.GONE);

		LC.imageLoader.displayImage(item.author.photo, viewHolder.image_avatar, LC.imageNoFadeOption);
		
		// The tag on layout_content records the URL of the post whose attachment strip it holds.
		// The strip is rebuilt only when the row now shows a different post, and a row rebound to
		// the same post keeps its children.
		if (viewHolder.layout_content.getTag() == null || !viewHolder.layout_content.getTag().equals(item.url)){
			viewHolder.layout_content.removeAllViews();
			// Posts with no attachments leave layout_content empty but still get tagged below.
			if (item.attsCount != 0){
				LinearLayout attachments_layout = new LinearLayout(context);
		        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        params.topMargin = JUST_5DP;
		        // The height is fixed at five JUST_5DP units, overriding the WRAP_CONTENT passed
		        // to the constructor above.
		        params.height = JUST_5DP * 5; 
		        attachments_layout.setLayoutParams(params);
		        attachments_layout.setBackgroundResource(R.drawable.atts_bg);
		        
		        TextView attachments_textView = new TextView(context);
		        LinearLayout.LayoutParams textview_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		        textview_params.leftMargin = JUST_5DP * 7;
		        textview_params.gravity = Gravity.CENTER_VERTICAL;
		        attachments_textView.setLayoutParams(textview_params);
		        attachments_textView.setTextAppearance(context, android.R.style.TextAppearance_Small);
		        attachments_textView.setTextColor(LC.resources.getColor(R.color.color_gray));
		        attachments_textView.setText(item.attsInfo);
		        attachments_layout.addView(attachments_textView);
		        
		        viewHolder.layout_content.addView(attachments_layout);
			}
			viewHolder.layout_content.setTag(item.url);
		}
		return view;
	}
	
	/**
	 * This listener is public and shared by all rows. It reads the URL from the clicked view's tag
	 * and starts an ACTION_VIEW intent for it.
	 */
	public View.OnClickListener clickBrowser = new View.OnClickListener(){
		@Override
		public void onClick(View v){
			String url = (String) v.getTag();
			v.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		};
	};
	
	/**
	 * Adds a row of up to inline photos, starting at index j, to layout_content and returns how
	 * many it placed, so a caller can advance j by the result. It also increments item.photoLines,
	 * which becomes the row's view id and selects its top margin.
	 */
	private int makeLine(int j, int inline, Post item, LinearLayout layout_content){
		// This clamps the last row: with 6 photos, j = 4 and inline = 3 give inline = 2.
		if (j + inline > item.photos.size()) inline = item.photos.size() - j; 
		/*
		 * inline = post.photos in line
		 * j = index of the first post.photos item in line
		 */
        double averageHeight = 0;
        double neededWidth;
        item.photoLines++;
        LinearLayout photoline_layout = new LinearLayout(context);
        LinearLayout.LayoutParams photoline_layout_params = new LinearLayout.LayoutParams(PHOTOLINE_WIDTH, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only the first row of a post with empty text gets the smaller JUST_5DP gap; every other
        // row uses twice PHOTO_MARGIN.
        photoline_layout_params.topMargin = (item.photoLines == 1 && item.text.equals("")) ? JUST_5DP : PHOTO_MARGIN * 2;
        // Each image carries PHOTO_MARGIN on both sides, so these negative margins cancel the
        // outer ones and the outermost images line up with the row's edges.
        photoline_layout_params.leftMargin = -PHOTO_MARGIN;
        photoline_layout_params.rightMargin = -PHOTO_MARGIN;
        photoline_layout.setLayoutParams(photoline_layout_params);
        photoline_layout.setId(item.photoLines);
		layout_content.addView(photoline_layout);
        // A single photo keeps its own height and width as the starting values.
        if (inline == 1){ 
        	averageHeight = item.photos.get(j).height;
        	neededWidth = item.photos.get(j).width;
        }else {
        	double wholeHeight = 0;
        	for (int i = j; i < j + inline; i++) { wholeHeight += item.photos.get(i).height; }
        	// For several photos, the heights are averaged, each photo is passed that average
        	// through setNewSize, and the resulting widths are summed. For example, heights 100
        	// and 200 give an average of 150.
        	averageHeight = wholeHeight / inline;
        	for (int i = j; i < j + inline; i++){
        		item.photos.get(i).setNewSize(averageHeight);
        	}
        	double wholeWidth = 0;
        	for (int i = j; i < j + inline; i++){
        		wholeWidth += item.photos.get(i).width;
        	}
        	neededWidth = wholeWidth;
        }
        double w = PHOTOLINE_WIDTH;
        // The shared height is scaled by the row width over the combined width. A height of 150
        // with neededWidth 600 and PHOTOLINE_WIDTH 300 becomes 75.
        averageHeight = averageHeight * (w / neededWidth);
        int j_in_current_line = 0;
        for(int i = j; i < j + inline; i++){
        	item.photos.get(i).setNewSize(averageHeight);
        	//for line layout
        	ImageView newimage = new ImageView(context);
			// After setNewSize, the photo's width and height become the ImageView's exact pixel
			// size, and CENTER_CROP fills that box.
			LinearLayout.LayoutParams photoview_layout_params = new LinearLayout.LayoutParams(item.photos.get(i).width, item.photos.get(i).height);
			photoview_layout_params.leftMargin = photoview_layout_params.rightMargin = PHOTO_MARGIN;
			newimage.setLayoutParams(photoview_layout_params);
			newimage.setScaleType(ImageView.ScaleType.CENTER_CROP);
			photoline_layout.addView(newimage);
			ImageViewAware imageAware = new ImageViewAware(newimage, false);
			// Which URL variant is loaded depends on isConnectionFast, which is fixed at
			// construction.
			LC.imageLoader.displayImage(item.photos.get(i).getUrl(isConnectionFast), imageAware);
			j_in_current_line++;
        }
        return j_in_current_line;
	}
	/**
	 * Stops notifyDataSetChanged from reaching the list until resume is called.
	 */
	public void pause(){
		canNotify = false;
	}
	public void resume(){
		canNotify = true;
		// Any number of notifications made while paused collapse into this single one.
		if (notifyRequested) notifyDataSetChanged();
	}
	@Override
	public void notifyDataSetChanged(){
		// A deferred call leaves the list label and the rows untouched until resume.
		if (!canNotify){
			notifyRequested = true;
			return;
		}
		// The context must be a ScanActivity, or these casts throw ClassCastException. An empty
		// list shows the nothing-found label instead of rows.
		if (itemsArrayList.size() != 0) ((ScanActivity) context).hideListLabel();
		else {
			((ScanActivity) context).showListLabel();
			((ScanActivity) context).setListLabelText(LC.resources.getString(R.string.textview_nothing_text));
		}
		notifyRequested = false;
		super.notifyDataSetChanged();
	}
}
