/*
 * Builds a friend list entry from JSON, joining first and last name with a space and taking the id
 * from screen_name; jsonString keeps the full object.
 */
package com.midevik.likechecker.model;

import org.json.JSONObject;

public class Friend implements FriendListItem {
    public String name, id, photo, jsonString;

    public Friend(JSONObject friendObject) {
        name = friendObject.optString("first_name") + " " + friendObject.optString("last_name");
        id = friendObject.optString("screen_name");
        photo = friendObject.optString("photo_100");

        jsonString = friendObject.toString();
    }

    @Override
    public boolean isSection() {
        return false;
    }
}
