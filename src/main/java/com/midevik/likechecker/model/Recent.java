package com.midevik.likechecker.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recently used friends, newest first, at most MAX_LENGTH, stored as JSON strings joined by
 * SEPARATOR.
 */
public class Recent {
    public ArrayList<Friend> items = new ArrayList<Friend>();

    private static final String SEPARATOR = "%#";
    private static final int MAX_LENGTH = 4;

    public Recent(String recentString) {
        load(recentString);
    }

    public void load(String recentString) {
        items.clear();

        if (recentString == null) {
            // Default value
            return;
        }

        try {
            // An empty string gives one empty item, which fails to parse and is logged; a bad item
            // stops loading but keeps earlier ones.
            for (String itemString : recentString.split(SEPARATOR)) {
                items.add(new Friend(new JSONObject(itemString)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Log.e("Recent",
                    "JSON exception while loading recent: " + e.getMessage());
        }
    }

    public void add(JSONObject friendObject) {
        if (friendObject == null) {
            return;
        }

        // It must be OK if it isn't null
        Friend newFriend = new Friend(friendObject);

        // Check if it's broken
        if (newFriend.id.equals("")) {
            return;
        }

        // Check if the new item is already recent
        int idIndex = indexOf(newFriend.id);

        // Entries are unique by screen name, and a re-added friend replaces the old entry with the
        // new data.
        if (idIndex == -1) {
            // The item is new
            items.add(0, newFriend);
        } else {
            // The item is old, move it to the top
            items.remove(idIndex);
            items.add(0, newFriend);
        }

        // Make sure the recent size hasn't been broken
        if (items.size() > MAX_LENGTH) {
            items.remove(MAX_LENGTH);
        }

        Log.i("Recent", "Added: " + newFriend.name);
    }

    /**
     * @returns The index of the item with specified id or -1
     * */
    public int indexOf(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public String toString() {
        String resultString = "";

        for (Friend friend : items) {
            resultString += friend.jsonString + SEPARATOR;
        }

        // Drops the trailing separator; an empty list gives an empty string.
        if (resultString.length() != 0) {
            resultString = resultString.substring(0,
                    resultString.length() - SEPARATOR.length());
        }

        return resultString;
    }
}
