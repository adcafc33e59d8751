/*
 * Builds a page record from a JSON object, copying its name, id and photo and keeping the whole
 * object's JSON text.
 */
package com.midevik.likechecker.model;

import org.json.JSONObject;

public class AdditionalPage {
    public String title, id, photo, jsonString;

    public AdditionalPage(JSONObject pageJsonObject) {
        title = pageJsonObject.optString("name");
        id = pageJsonObject.optString("id");
        photo = pageJsonObject.optString("photo");
        jsonString = pageJsonObject.toString();
    }
}
