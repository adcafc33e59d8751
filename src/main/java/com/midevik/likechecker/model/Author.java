/*
 * Holds an author's id, photo and name read from JSON; a null object leaves all three null, for
 * callers to set directly.
 */
package com.midevik.likechecker.model;

import org.json.JSONObject;

public class Author{
    public String id, photo, name;

    public Author(JSONObject authorObject){
        if (authorObject != null){
            this.id = authorObject.optString("id");
            this.photo = authorObject.optString("photo");
            this.name = authorObject.optString("name");
        }
    }
}
