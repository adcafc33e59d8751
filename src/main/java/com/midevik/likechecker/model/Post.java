/*
 * Turns one post JSON object into display fields: a relative or absolute date string, the author,
 * the text, repost data and photo attachments. A missing required key stops parsing at that point
 * and leaves the later fields at their defaults, because the JSONException is only printed.
 * PostDateComparator orders posts by their age in minutes.
 */
package com.midevik.likechecker.model;

import com.midevik.likechecker.LC;
import com.midevik.likechecker.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Post {
    public String id, url, postType, date;
    public int photoLines, dateDelta, attsCount;
    public String attsInfo;
    public Author author;
    public Author repostAuthor;
    public boolean isRepost = false;
    public String text, repostText;
    public List<PhotoAttachment> photos = new ArrayList<PhotoAttachment>();

    public Post(JSONObject postObject) {
        try {
            id = postObject.getString("id");
            url = postObject.getString("url");

            postType = postObject.getString("post_type");
            // Minutes since posting: delta_minutes is used if present, then delta, then 0.
            dateDelta = postObject.optInt("delta_minutes", postObject.optInt("delta", 0));

            if (dateDelta == 0) {
                date = LC.resources.getString(R.string.date_lminute);
            } else if (dateDelta == 1) {
                date = LC.resources.getString(R.string.date_minute);
            } else if (dateDelta < 60) {
                // Under an hour, e.g. 5 gives "5", then a plural ending that LC.getNumEnding picks
                // from the slash-separated resource, then the "ago" suffix.
                date = String.valueOf(dateDelta) + LC.getNumEnding(dateDelta, LC.resources.getString(R.string.date_minutes).split("/")) + LC.resources.getString(R.string.date_ago);
            } else if (dateDelta >= 60 && dateDelta < 120) {
                date = LC.resources.getString(R.string.date_hour);
            } else if (dateDelta < 60 * 24) {
                // Integer division drops the remainder, so 150 minutes shows as 2 hours.
                date = String.valueOf(dateDelta / 60) + LC.getNumEnding(dateDelta / 60, LC.resources.getString(R.string.date_hours).split("/")) + LC.resources.getString(R.string.date_ago);
            } else {
                // From one day on, the absolute date is shown; the date field holds seconds, hence
                // the multiply by 1000, and the long cast keeps the product from overflowing int.
                Date postDate = new Date((long) postObject.getInt("date") * 1000);
                date = DateFormat.getDateInstance().format(postDate);
            }

            if (postType.equals("photo")) {
                date = LC.resources.getString(R.string.date_photo) + date;
            }

            author = new Author(postObject.optJSONObject("author"));
            text = postObject.getString("text").replace("<br>", "\n");

            // For a repost, attachments are read from the first copy_history entry instead of the
            // outer post.
            JSONObject withObject = postObject;
            if (!postObject.isNull("copy_history")) {
                isRepost = true;
                repostAuthor = new Author(postObject.optJSONObject("repostAuthor"));
                withObject = (JSONObject) postObject.getJSONArray("copy_history").get(0);
                repostText = withObject.optString("text").replace("<br>", "\n");
            }

            JSONArray attachments = new JSONArray();

            if (!withObject.isNull("attachments")) {
                attachments = withObject.getJSONArray("attachments");
            }

            if (attachments.length() != 0) {
                for (int j = 0; j < attachments.length(); j++) {
                    JSONObject attachment = (JSONObject) attachments.get(j);
                    if (attachment.getString("type").equals("photo")) {
                        photos.add(new PhotoAttachment(attachment.getJSONObject("photo")));
                    }
                }
                // Counts non-photo attachments: 5 attachments including 3 photos give attsCount 2;
                // attsInfo stays null when all are photos.
                attsCount = attachments.length() - photos.size();
                if (attsCount != 0) {
                    attsInfo = String.valueOf(attsCount) + LC.getNumEnding(attsCount, LC.resources.getString(R.string.post_atts).split("/"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static class PostDateComparator implements Comparator<Post> {
        @Override
        public int compare(Post post1, Post post2) {
            // A smaller dateDelta sorts first, so newer posts come ahead.
            return post1.dateDelta - post2.dateDelta;
        }
    }
}
