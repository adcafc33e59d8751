/*
 * Fills the friend list adapter from a background thread: recent friends under a most-used header,
 * then every friend from the friends.get API under a second header. Items collect in tempItems off
 * the main thread and reach the adapter only in onPostExecute, which also hides the progress shown
 * in onPreExecute. A failed request shows a toast through publishProgress.
 */
package com.midevik.likechecker.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.midevik.likechecker.FriendsActivity;
import com.midevik.likechecker.LC;
import com.midevik.likechecker.R;
import com.midevik.likechecker.adapters.FriendsListAdapter;
import com.midevik.likechecker.model.Friend;
import com.midevik.likechecker.model.FriendListItem;
import com.midevik.likechecker.model.FriendSection;
import com.midevik.likechecker.util.Vk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsLoadingTask extends AsyncTask<Void, Void, Void> {
    FriendsActivity parentActivity;
    FriendsListAdapter friendsListAdapter;
    String error;

    /**
     * Built in the background and read on the main thread only after doInBackground returns.
     */
    ArrayList<FriendListItem> tempItems = new ArrayList<FriendListItem>();

    public FriendsLoadingTask(FriendsActivity parentActivity,
            FriendsListAdapter friendsListAdapter) {
        this.parentActivity = parentActivity;
        this.friendsListAdapter = friendsListAdapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        parentActivity.showProgress();

        tempItems.clear();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Adding friends from the recent list
        if (!LC.recent.isEmpty()) {
            tempItems.add(new FriendSection(LC.resources
                    .getString(R.string.section_most_used)));
            // Adds the same Friend objects that LC.recent holds.
            tempItems.addAll(LC.recent.items);
        }

        // Loops only to retry after the request-limit error; every other outcome returns or
        // breaks.
        while (true) {
            if (isCancelled()) {
                return null;
            }

            Vk.Response loadResponse = LC
                    .getJSON(Vk.apiAddress
                            + "friends.get?order=hints&fields=photo_100,screen_name"
                            + "&v=" + LC.VK_API_VERSION + "&access_token="
                            + Vk.getRequestToken());

            // Any failure other than the request limit ends the task, so only the recent items get
            // shown.
            if (loadResponse.JSON == null && loadResponse.errorCode != Vk.ApiErrors.TOO_MANY_REQUESTS) {
                error = LC.resources.getString(R.string.toast_friends_fail);
                publishProgress();
                return null;
            }

            if (loadResponse.errorCode == Vk.ApiErrors.TOO_MANY_REQUESTS) {
                try {
                    // Waits LC.TMR_TIMEOUT before asking again.
                    Thread.sleep(LC.TMR_TIMEOUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                continue;
            }

            JSONObject friendsObject = loadResponse.JSON
                    .optJSONObject("response");
            JSONArray friendsArray = friendsObject.optJSONArray("items");

            tempItems.add(new FriendSection(LC.resources
                    .getString(R.string.section_all)));
            for (int i = 0; i < friendsArray.length(); i++) {
                tempItems.add(new Friend(friendsArray.optJSONObject(i)));
            }

            break;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... temp) {
        // Runs on the main thread, where the toast can be shown; error is set just before
        // publishProgress.
        Toast.makeText(LC.context, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        parentActivity.hideProgress();

        // Adds every collected item to the adapter, then notifies it once after the loop.
        for (FriendListItem item : tempItems) {
            friendsListAdapter.add(item);
        }

        friendsListAdapter.notifyDataSetChanged();
    }
}
