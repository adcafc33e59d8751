/*
 * Builds the scanned user's profile from a response that holds data and pages objects: name, id,
 * photo, counters and the ids of the pages to scan. If data is missing, construction stops before
 * any field is set; if pages is missing, the pages list stays empty.
 */
package com.midevik.likechecker.model;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String name, id, photo;
    public int subs, friends, groups;
    public ArrayList<String> pages = new ArrayList<String>();

    private JSONObject userJson;

    public User(JSONObject userResponse) {
        this.userJson = userResponse;
        JSONObject userData;

        try {
            userData = userJson.getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        name = userData.optString("first_name") + " "
                + userData.optString("last_name");
        id = userData.optString("id");

        // Prefers the 200-pixel photo and falls back to photo_100.
        if (!userData.isNull("photo_200")) {
            photo = userData.optString("photo_200");
        } else {
            photo = userData.optString("photo_100");
        }

        JSONObject counters = userData.optJSONObject("counters");
        // subs adds the subscriptions and pages counters; the sum of all three counters is used
        // only to size the pages list.
        subs = counters.optInt("subscriptions") + counters.optInt("pages");
        friends = counters.optInt("friends");
        groups = counters.optInt("groups");

        pages = new ArrayList<String>(subs + friends + groups);

        JSONObject pagesObject;
        try {
            pagesObject = userJson.getJSONObject("pages");
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        JSONArray groupPages = pagesObject.optJSONArray("groups");
        // Group ids get a leading minus, so group 123 is stored as -123, the form ScanTask checks
        // for when it skips photo scans.
        for (int i = 0; i < groupPages.length(); i++) {
            pages.add("-" + groupPages.optString(i));
        }

        JSONArray userPages = pagesObject.optJSONArray("users");
        for (int i = 0; i < userPages.length(); i++) {
            pages.add(userPages.optString(i));
        }

        Log.i("User", "User created");
    }
}
