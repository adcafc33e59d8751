/*
 * Runs the like scan. For each page id in the user's list, plus any additional pages, it loads the
 * wall posts within the working interval and asks execute.checkposts, in batches of 25, which of
 * them the user liked. The liked posts go to LikeChecker.posts through publishProgress. For pages
 * whose id has no leading minus, and when isNeedPhotos is set, it also pages through
 * execute.checkphotos. Requests retry on the request limit, and a wall limit error cancels the
 * whole scan. The main-thread callbacks report start, progress, finish and cancel to LikeChecker.
 */
package com.midevik.likechecker.tasks;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.midevik.likechecker.LC;
import com.midevik.likechecker.R;
import com.midevik.likechecker.adapters.FeedListAdapter;
import com.midevik.likechecker.model.AdditionalPage;
import com.midevik.likechecker.model.Author;
import com.midevik.likechecker.model.Post;
import com.midevik.likechecker.model.User;
import com.midevik.likechecker.util.LikeChecker;
import com.midevik.likechecker.util.Vk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScanTask extends AsyncTask<Void, List<Post>, Void> {

    /**
     * Set only by getWall when the wall limit is hit, then shown by onProgressUpdate.
     */
    private String error;
    private User user;
    private LikeChecker likeChecker;
    private FeedListAdapter feedListAdapter;
    /**
     * Index into pages of the page being scanned, read on the main thread to report progress.
     */
    private int currentPage;

    /**
     * A separate list filled from user.pages, so adding additional pages below leaves the user's
     * list unchanged.
     */
    private ArrayList<String> pages = new ArrayList<String>();

    public ScanTask(LikeChecker likeChecker) {
        this.likeChecker = likeChecker;

        user = likeChecker.user;
        pages.addAll(user.pages);

        feedListAdapter = likeChecker.feedListAdapter;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Make everything ready
        likeChecker.onScanStarted();
    }

    @Override
    protected Void doInBackground(Void... arg) {
        // Give the scan the highest thread priority
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        // Send empty progress to hide empty list hint
        publishProgress();

        // Addding external pages to the list
        if (Vk.isAuthorized()) {
            // Additional pages are added only when authorized, and only if their id is not already
            // listed, so no page is scanned twice.
            for (AdditionalPage nowPage : likeChecker.additionalPages) {
                if (!pages.contains(nowPage.id)) {
                    pages.add(nowPage.id);
                }
            }
        }

        // currentPage is a field so that onProgressUpdate can read which page is being scanned.
        for (currentPage = 0; currentPage < pages.size(); currentPage++) {
            String ownerId = pages.get(currentPage);

            // Tell the current progress
            publishProgress();

            // Start checking wall
            Map<String, Post> wall = getWall(ownerId, likeChecker.getWorkingInterval());

            // Splits wall post ids into lists of 25 for checkposts; 60 posts give three calls of
            // 25, 25 and 10.
            Collection<List<String>> wallPages = splitToPages(wall.keySet(), 25);

            for (List<String> iterPage : wallPages) {
                String wallCheckUrl = Vk.apiAddress + "execute.checkposts?owner=" + ownerId + "&user=" + user.id + "&post_ids=" + TextUtils.join(",", iterPage) + "&v=" + LC.VK_API_VERSION + "&access_token=" + Vk.getRequestToken();
                Vk.Response checkWallResponse;
                // Retries until JSON arrives, waiting 5 seconds after general errors and
                // LC.TMR_TIMEOUT after the request limit; only a cancel ends the loop without a
                // response.
                while (true) {
                    if (isCancelled()) {
                        return null;
                    }

                    checkWallResponse = LC.getJSON(wallCheckUrl);
                    if (checkWallResponse.JSON != null) {
                        break;
                    }

                    int retryDelay = 5000;
                    if (checkWallResponse.errorCode == Vk.ApiErrors.TOO_MANY_REQUESTS) {
                        retryDelay = LC.TMR_TIMEOUT;
                    }

                    try {
                        Thread.sleep(retryDelay);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                JSONArray likedIdsArray = checkWallResponse.JSON.optJSONArray("response");
                // A response without an array skips this batch.
                if (likedIdsArray == null) {
                    continue;
                }

                List<Post> liked = new ArrayList<Post>();

                for (int i = 0; i < likedIdsArray.length() && !isCancelled(); i++) {
                    String id = likedIdsArray.optString(i,"");
                    // Each returned id maps back to the Post already parsed from the wall.
                    if (!id.isEmpty()){
                        liked.add(wall.get(id));
                    }
                }

                // Sent even when empty, so the progress count updates; onProgressUpdate adds only
                // non-empty lists.
                publishProgress(liked);

                if (isCancelled()) {
                    return null;
                }

                try {
                    // A 100 ms pause between batch requests.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Photos are checked only when isNeedPhotos is set and the id has no leading minus,
            // the mark User gives to groups.
            if (likeChecker.isNeedPhotos && pages.get(currentPage).charAt(0) != '-') {
                boolean lastReach = false;

                photosLoop:
                for (int offsetCount = 0; !lastReach; offsetCount++) {
                    String photosCheckUrl = Vk.apiAddress + "execute.checkphotos?pageId=" +
                            pages.get(currentPage) + "&userId=" + user.id + "&offset=" +
                            String.valueOf(offsetCount * 22) +
                            "&interval=" + String.valueOf(likeChecker.getWorkingInterval()) +
                            "&func_v=2&v=" + LC.VK_API_VERSION + "&access_token=" + Vk.getRequestToken();

                    boolean gotJson = false;
                    Vk.Response checkPhotosResponse = null;
                    while (!gotJson) {
                        if (isCancelled()) {
                            return null;
                        }

                        checkPhotosResponse = LC.getJSON(photosCheckUrl);

                        if (checkPhotosResponse.JSON == null) {
                            // Give up on any error other than the request limit
                            if (checkPhotosResponse.errorCode != Vk.ApiErrors.TOO_MANY_REQUESTS) {
                                // Any error other than the request limit abandons photo checks for
                                // this page only; the outer loop moves on to the next page.
                                break photosLoop;
                            }
                            // Taking a nap
                            try {
                                Thread.sleep(LC.TMR_TIMEOUT);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // Just retry
                        } else {
                            gotJson = true;
                        }
                    }

                    List<Post> photoPosts = new ArrayList<Post>();

                    try {
                        JSONArray itemsArray = checkPhotosResponse.JSON
                                .getJSONArray("response");

                        for (int i = 0; i < itemsArray.length(); i++) {
                            if (isCancelled()) {
                                return null;
                            }

                            JSONObject nowPost = (JSONObject) itemsArray.get(i);

                            int postUnixTime = nowPost.getInt("date");

                            // A date of zero or less marks the end of the photo list; posts before
                            // it in the same response are still published.
                            if (postUnixTime > 0) {
                                Post likedPost = new Post(nowPost);
                                photoPosts.add(likedPost);
                            } else {
                                lastReach = true;
                                break;
                            }
                        }

                        if (isCancelled()) {
                            return null;
                        }

                        publishProgress(photoPosts);

                    } catch (JSONException e) {
                        // A malformed response skips this offset step; lastReach stays false, so
                        // the loop requests the next offset.
                        e.printStackTrace();
                    }
                }
            }
        }

        // After the loop currentPage equals pages.size(); stepping back one keeps a last progress
        // report at pages.size() of pages.size() and not one past it.
        currentPage--;

        return null;
    }

    /**
     * Collects the posts on ownerId's wall within interval hours, keyed by post id, by calling
     * execute.getWall at growing offsets until the response sets no_more or omits it. On cancel it
     * returns what it has so far; on the wall limit error it sets error, cancels the task and
     * returns.
     */
    private Map<String, Post> getWall(String ownerId, int interval) {
        Map<String, Post> posts = new HashMap<String, Post>();

        boolean lastReach = false;

        // offsetCount moves on by the number of posts in each response, e.g. from 0 to 100 after a
        // reply with 100 posts.
        for (int offsetCount = 0; !lastReach; ) {
            String wallUrl = Vk.apiAddress + "execute.getWall?owner=" + ownerId
                    + "&offset=" + String.valueOf(offsetCount) +
                    "&hours=" + String.valueOf(interval) + "&v=" + LC.VK_API_VERSION + "&access_token=" + Vk.getRequestToken();

            Vk.Response getWallResponse = null;
            while (true) {
                if (isCancelled()){
                    return posts;
                }

                getWallResponse = LC.getJSON(wallUrl);
                if (getWallResponse.JSON != null) {
                    break;
                }
                int retryDelay = 5000;
                if (getWallResponse.errorCode == Vk.ApiErrors.TOO_MANY_REQUESTS) {
                    retryDelay = LC.TMR_TIMEOUT;
                } else if (getWallResponse.errorCode == Vk.ApiErrors.WALL_GET_LIMIT) {
                    error = LC.resources.getString(R.string.toast_wallget_limit);
                    publishProgress();
                    cancel(true);
                    return posts;
                }

                try {
                    Thread.sleep(retryDelay);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            JSONObject wallResponse = getWallResponse.JSON.optJSONObject("response");
            // A missing no_more flag counts as true, ending the loop after this batch.
            lastReach = wallResponse.optBoolean("no_more", true);

            // Authors are keyed by id in the form from_id uses: profiles by plain id, groups by id
            // with a leading minus, e.g. group 55 as -55.
            Map<String, Author> authors = new HashMap<String, Author>();

            JSONArray profiles = wallResponse.optJSONArray("profiles");
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject nowAuthorObject = profiles.optJSONObject(i);
                Author nowAuthor = new Author(null);
                nowAuthor.id = nowAuthorObject.optString("id");
                nowAuthor.name = nowAuthorObject.optString("first_name") + " " + nowAuthorObject.optString("last_name");
                nowAuthor.photo = nowAuthorObject.optString("photo_50");
                authors.put(nowAuthor.id, nowAuthor);
            }
            JSONArray groups = wallResponse.optJSONArray("groups");
            for (int i = 0; i < groups.length(); i++) {
                JSONObject nowAuthorObject = groups.optJSONObject(i);
                Author nowAuthor = new Author(null);
                nowAuthor.id = "-" + nowAuthorObject.optString("id");
                nowAuthor.name = nowAuthorObject.optString("name");
                nowAuthor.photo = nowAuthorObject.optString("photo_50");
                authors.put(nowAuthor.id, nowAuthor);
            }

            JSONArray wallArray = wallResponse.optJSONArray("posts");
            offsetCount += wallArray.length();

            for (int i = 0; i < wallArray.length(); i++) {
                JSONObject nowPostObject = wallArray.optJSONObject(i);

                Post post = new Post(nowPostObject);
                // Replaces the author that Post read from its own author key with the one from
                // this response's profiles or groups; an unmatched from_id leaves null.
                post.author = authors.get(nowPostObject.optString("from_id"));
                if (post.isRepost) {
                    // The repost author likewise comes from repost_from_id.
                    post.repostAuthor = authors.get(nowPostObject.optString("repost_from_id"));
                }

                // A repeated post id keeps the later Post.
                posts.put(post.id, post);
            }

            if (isCancelled()) {
                return posts;
            }

            try {
                // A 100 ms pause between wall pages.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }

        return posts;
    }

    /**
     * Splits source, in its iteration order, into lists of pageSize elements, with the remainder
     * in the last list; an empty source gives no lists.
     */
    private <T> Collection<List<T>> splitToPages(Collection<T> source, int pageSize) {
        List<List<T>> result = new ArrayList<List<T>>();
        List<T> page  = new ArrayList<T>();
        int count = 0;

        for (T elem : source) {
            page.add(elem);

            // With 7 elements and pageSize 3, lists close after elements 3 and 6 on the size check
            // and after element 7 on the last-element check.
            if (page.size() == pageSize //The page is full OK
                    || (page.size() > 0 && count == source.size()-1)) { //It's the last element so the page should be added even if it isn't full
                result.add(page);
                page  = new ArrayList<T>();
            }

            count++;
        }

        return result;
    }

    @Override
    protected void onProgressUpdate(List<Post>... posts) {
        if (error != null) {
            Toast.makeText(LC.context, error, Toast.LENGTH_LONG).show();
        }

        // The empty publishProgress calls carry no posts, so posts.length is zero and only the
        // counter below updates.
        if (posts.length != 0) {
            if (posts[0].size() != 0) {
                likeChecker.posts.addAll(posts[0]);
                feedListAdapter.notifyDataSetChanged();
            }
        }

        // Reports a 1-based page number, so index 0 shows as 1 of pages.size().
        likeChecker.onReportProgress(currentPage + 1, pages.size());
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Runs only when the task was not cancelled; a cancel goes to onCancelled instead.
        likeChecker.onScanFinished();
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        likeChecker.onScanCanceled();
    }

}
