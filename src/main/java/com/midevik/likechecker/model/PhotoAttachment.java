/*
 * Describes one photo by its pixel size and up to three image URLs. getUrl picks a URL by that
 * size, and setNewSize rescales the stored size to a target height, keeping the aspect ratio.
 */
package com.midevik.likechecker.model;

import org.json.JSONObject;

public class PhotoAttachment {

    public int width, height;
    public String photo75, photo130, photo604;

    PhotoAttachment(JSONObject photoJsonObject) {
        width = photoJsonObject.optInt("width");
        height = photoJsonObject.optInt("height");
        photo75 = photoJsonObject.optString("photo_75");

        // photo130 and photo604 stay null when the key is absent or JSON null, so getUrl can
        // return null.
        if (!photoJsonObject.isNull("photo_130")) {
            photo130 = photoJsonObject.optString("photo_130");
        }

        if (!photoJsonObject.isNull("photo_604")) {
            photo604 = photoJsonObject.optString("photo_604");
        }
    }

    /**
     * Picks the photo URL by the photo dimensions
     * */
    public String getUrl(boolean smallSize) {
        if (!smallSize) {
            return photo130;
        }

        // Example: a 100x200 photo fails the first check, passes width <= 130, then height > 130
        // picks photo604.
        if (width <= 75) {
            if (height <= 75) {
                return photo75;
            } else if (height <= 130) {
                return photo130;
            } else {
                return photo604;
            }
        } else if (width <= 130) {
            if (height <= 130) {
                return photo130;
            } else {
                return photo604;
            }
        } else {
            return photo604;
        }
    }

    public void setNewSize(double newHeight){
        double newWidth = width * newHeight / height;
        width = (int) Math.ceil(newWidth);
        height = (int) Math.ceil(newHeight);
    }
}
