/*
 * Looks up one page by id through the execute.getPage API in the background and, on success, adds
 * it to the LikeChecker's additional pages. Progress shows from onPreExecute until onPostExecute,
 * which notifies the adapter whether or not a page arrived. Every failure, including a response
 * whose success flag is false, sets error and shows a toast through publishProgress.
 */
package com.midevik.likechecker.tasks;

import android.os.AsyncTask;
import android.widget.Toast;

import com.midevik.likechecker.LC;
import com.midevik.likechecker.PagesActivity;
import com.midevik.likechecker.R;
import com.midevik.likechecker.adapters.PagesListAdapter;
import com.midevik.likechecker.model.AdditionalPage;
import com.midevik.likechecker.util.LikeChecker;
import com.midevik.likechecker.util.Vk;

import org.json.JSONObject;

public class PageLoadingTask extends AsyncTask<Void, Void, Void> {
    private PagesActivity parentActivity;
    private PagesListAdapter pagesListAdapter;
    private LikeChecker likeChecker;
    /**
     * Put unchanged into the request URL.
     */
    private String id;
    private String error;
    private AdditionalPage additionalPage;

    public PageLoadingTask(PagesActivity parentActivity,
                           PagesListAdapter pagesListAdapter, LikeChecker likeChecker, String id) {
        this.parentActivity = parentActivity;
        this.pagesListAdapter = pagesListAdapter;
        this.likeChecker = likeChecker;
        this.id = id;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        parentActivity.showProgress();
    }

    @Override
    protected Void doInBackground(Void... arg0) {
        // Repeats only when the API reports too many requests, sleeping LC.TMR_TIMEOUT between
        // tries; a cancel stops it before the next request.
        while (true) {
            if (isCancelled()) {
                return null;
            }

            Vk.Response getPageResponse = LC.getJSON(
                    Vk.apiAddress + "execute.getPage?" + "id=" + id + "&v=" + LC.VK_API_VERSION + "&access_token="
                            + Vk.getRequestToken());

            // Stop on any error except the request limit.
            if (getPageResponse.JSON == null && getPageResponse.errorCode != Vk.ApiErrors.TOO_MANY_REQUESTS) {
                error = LC.resources
                        .getString(R.string.toast_pages_fail);
                publishProgress();
                return null;
            }

            if (getPageResponse.errorCode == Vk.ApiErrors.TOO_MANY_REQUESTS) {
                try {
                    Thread.sleep(LC.TMR_TIMEOUT);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                continue;
            }

            JSONObject response = getPageResponse.JSON.optJSONObject("response");

            // A missing or false success flag counts as a failed lookup, so no page is built.
            if (!response.optBoolean("success")) {
                error = LC.resources
                        .getString(R.string.toast_pages_fail);
                publishProgress();
                return null;
            }

            // Kept here and added in onPostExecute, on the main thread, with the adapter's notice.
            additionalPage = new AdditionalPage(response);

            break;
        }

        return null;
    }

    @Override
    protected void onProgressUpdate(Void... temp) {
        Toast.makeText(LC.context, error, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // additionalPage stays null after a failure, so nothing is added then.
        if (additionalPage != null) {
            likeChecker.addAdditionalPage(additionalPage);
        }
        pagesListAdapter.notifyDataSetChanged();

        parentActivity.hideProgress();
    }
}
