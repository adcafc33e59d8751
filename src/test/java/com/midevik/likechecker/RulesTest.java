/*
 * Checks the rules under the user's jobs, mostly by calling LC, Post, Recent, FriendsListAdapter,
 * LikeChecker and AuthActivity directly. Answers reach LC.getJSON through temporary files, and
 * posts are built from hand-written JSON. ScanActivity is started from a start JSON, without
 * loading a person first. IdActivity.instance is cleared after each test so no screen carries
 * over.
 */
package com.midevik.likechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.midevik.likechecker.adapters.FriendsListAdapter;
import com.midevik.likechecker.model.AdditionalPage;
import com.midevik.likechecker.model.Author;
import com.midevik.likechecker.model.Friend;
import com.midevik.likechecker.model.FriendListItem;
import com.midevik.likechecker.model.FriendSection;
import com.midevik.likechecker.model.Post;
import com.midevik.likechecker.model.Recent;
import com.midevik.likechecker.util.LikeChecker;
import com.midevik.likechecker.util.Vk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The rules and error paths the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@After
	public void endProcess() {
		IdActivity.instance = null;
	}

	/**
	 * Writes body to a temporary file and reads it back through its file URI, so getJSON's parsing
	 * and error rules run without a server.
	 */
	private static Vk.Response answer(String body) throws Exception {
		File file = File.createTempFile("answer", ".json");
		Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
		return LC.getJSON(file.toURI().toString());
	}

	@Test
	public void getJsonTellsSuccessApiErrorsAndFailures() throws Exception {
		// A response body gives errorCode 0 and keeps the JSON.
		Vk.Response ok = answer("{\"response\": [1]}");
		assertEquals(0, ok.errorCode);
		assertEquals(1, ok.JSON.getJSONArray("response").getInt(0));

		// An error object drops the JSON and copies error_code and error_msg.
		Vk.Response refused = answer("{\"error\": {\"error_code\": 5, \"error_msg\": \"no token\"}}");
		assertNull(refused.JSON);
		assertEquals(5, refused.errorCode);
		assertEquals("no token", refused.errorMsg);

		// When an error carries a redirect_uri, the message and the URI are joined by the
		// character ё.
		Vk.Response validation = answer("{\"error\": {\"error_code\": 17, \"error_msg\": \"check\", \"redirect_uri\": \"https://r\"}}");
		assertEquals("checkёhttps://r", validation.errorMsg);

		// An execute error with code 6 becomes WALL_GET_LIMIT even next to a response. Code 113
		// next to a false response leaves errorCode 0 and keeps execute_errors in the JSON for the
		// caller.
		assertEquals(Vk.ApiErrors.WALL_GET_LIMIT,
				answer("{\"response\": 1, \"execute_errors\": [{\"error_code\": 6, \"error_msg\": \"many\"}]}").errorCode);
		Vk.Response unknownUser = answer("{\"response\": false, \"execute_errors\": [{\"error_code\": 113, \"error_msg\": \"x\"}]}");
		assertEquals(0, unknownUser.errorCode);
		assertEquals(113, unknownUser.JSON.getJSONArray("execute_errors").getJSONObject(0).getInt("error_code"));

		// An empty execute_errors list, an error without a message, a non-JSON body and a missing
		// file all give errorCode 42.
		assertEquals(42, answer("{\"response\": 1, \"execute_errors\": []}").errorCode);
		assertEquals(42, answer("{\"error\": {\"error_code\": 5}}").errorCode);
		assertEquals(42, answer("<html>").errorCode);
		assertEquals(42, LC.getJSON(new File("no-such-answer").toURI().toString()).errorCode);
	}

	@Test
	public void numEndingPicksTheRussianWordForm() {
		// Numbers ending in 1 but not 11 take the first form (1, 21, 101), and endings 2 to 4
		// outside 12 to 14 take the second (2, 4, 23). Everything else takes the third, including
		// 0, 5, 11 to 14, 111, 112 and -1.
		String[] forms = {"one", "few", "many"};
		int[] numbers = {1, 21, 101, 2, 4, 23, 0, 5, 11, 12, 14, 111, 112, -1};
		String[] expected = {"one", "one", "one", "few", "few", "few", "many", "many", "many", "many", "many", "many", "many", "many"};
		for (int i = 0; i < numbers.length; i++) {
			assertEquals(String.valueOf(numbers[i]), expected[i], LC.getNumEnding(numbers[i], forms));
		}
	}

	/**
	 * Builds a minimal post dated 86400 seconds. The extra fields are spliced inside the object,
	 * so each must start with a comma.
	 */
	private static Post post(String fields) throws Exception {
		return new Post(new JSONObject("{\"id\": \"1\", \"url\": \"u\", \"post_type\": \"post\", \"date\": 86400, \"text\": \"\"" + fields + "}"));
	}

	@Test
	public void postDateIsRelativeUnderADayAndAbsoluteAfter() throws Exception {
		// With no delta the post reads under a minute; a "delta" of 3 also reads as three minutes.
		// delta_minutes below 60 count minutes and below 1440 whole hours (119 gives one hour, 120
		// two). From 1440 on, the absolute date of "date" is shown, 86400 seconds being 86400000
		// ms.
		assertEquals("меньше минуты назад", post("").date);
		assertEquals("минуту назад", post(", \"delta_minutes\": 1").date);
		assertEquals("21 минуту назад", post(", \"delta_minutes\": 21").date);
		assertEquals("3 минуты назад", post(", \"delta\": 3").date);
		assertEquals("5 минут назад", post(", \"delta_minutes\": 5").date);
		assertEquals("час назад", post(", \"delta_minutes\": 119").date);
		assertEquals("2 часа назад", post(", \"delta_minutes\": 120").date);
		assertEquals("21 час назад", post(", \"delta_minutes\": 1260").date);
		assertEquals(DateFormat.getDateInstance().format(new Date(86400000L)), post(", \"delta_minutes\": 1440").date);
		// Photo posts get the "Фото: " prefix before the same relative date.
		assertEquals("Фото: 5 часов назад", post(", \"delta_minutes\": 300, \"post_type\": \"photo\"").date);
	}

	@Test
	public void postCountsNonPhotoAttachmentsOfTheRepostedPost() throws Exception {
		String photo = "{\"type\": \"photo\", \"photo\": {\"width\": 10, \"height\": 10}}";
		// On an own post, photos go to photos and the other attachments are counted: a link and an
		// audio give "2 вложения".
		Post own = post(", \"attachments\": [" + photo + ", {\"type\": \"link\"}, {\"type\": \"audio\"}]");
		assertFalse(own.isRepost);
		assertEquals(1, own.photos.size());
		assertEquals("2 вложения", own.attsInfo);

		// For a repost, photos come from the first copy_history entry, and <br> becomes a newline
		// in both texts. The count covers only the reposted post's non-photo attachments, here
		// none, so attsCount is 0 and attsInfo null despite the repost's own link.
		Post repost = post(", \"text\": \"a<br>b\", \"attachments\": [{\"type\": \"link\"}], \"copy_history\": "
				+ "[{\"text\": \"c<br>d\", \"attachments\": [" + photo + ", " + photo + "]}]");
		assertTrue(repost.isRepost);
		assertEquals("a\nb", repost.text);
		assertEquals("c\nd", repost.repostText);
		assertEquals(2, repost.photos.size());
		assertEquals(0, repost.attsCount);
		assertNull(repost.attsInfo);
	}

	@Test
	public void photoUrlIsTheSmallestSizeCoveringThePhoto() throws Exception {
		// Each case lists width, height and the expected size: 70x70 fits 75, 70x100 needs 130,
		// 130x130 still fits 130, and 100x140 and 200x50 need 604. Without the large flag the URL
		// is 130 in every case.
		String[][] cases = {{"70", "70", "75"}, {"70", "100", "130"}, {"130", "130", "130"}, {"100", "140", "604"}, {"200", "50", "604"}};
		for (String[] c : cases) {
			Post post = post(", \"attachments\": [{\"type\": \"photo\", \"photo\": {\"width\": " + c[0] + ", \"height\": " + c[1]
					+ ", \"photo_75\": \"75\", \"photo_130\": \"130\", \"photo_604\": \"604\"}}]");
			assertEquals(c[0] + "x" + c[1], c[2], post.photos.get(0).getUrl(true));
			assertEquals("130", post.photos.get(0).getUrl(false));
		}
		// An 800x600 photo whose photo_604 is null gets a null large URL.
		Post noLarge = post(", \"attachments\": [{\"type\": \"photo\", \"photo\": {\"width\": 800, \"height\": 600, \"photo_604\": null}}]");
		assertNull(noLarge.photos.get(0).getUrl(true));
	}

	/**
	 * A person whose screen_name becomes the Friend id that Recent keeps.
	 */
	private static JSONObject person(String screenName) throws Exception {
		return new JSONObject().put("first_name", screenName).put("last_name", "Smith").put("screen_name", screenName);
	}

	@Test
	public void recentKeepsTheFourNewestPeopleOnce() throws Exception {
		// Of five people, the oldest, a, drops out of the four kept. Adding c again moves it to
		// the front without duplicating it. An empty screen name and null are not kept. The list
		// survives a round trip through toString.
		Recent recent = new Recent(null);
		for (String name : new String[]{"a", "b", "c", "d", "e"}) recent.add(person(name));
		recent.add(person("c"));
		recent.add(person(""));
		recent.add(null);
		List<String> ids = new ArrayList<>();
		for (Friend friend : new Recent(recent.toString()).items) ids.add(friend.id);
		assertEquals(List.of("c", "e", "d", "b"), ids);
		// An empty stored string gives an empty list.
		assertTrue(new Recent("").isEmpty());
	}

	@Test
	public void friendsFilterMatchesWordStartsAndKeepsSections() throws Exception {
		// Filtering ignores case and matches the start of the first or last name. АН hits Анна and
		// Анин but not Иван, whose "ан" is inside the word, and the section row stays first. па
		// hits only Панов. An empty filter brings back all four rows.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ArrayList<FriendListItem> shown = new ArrayList<>();
		FriendsListAdapter adapter = new FriendsListAdapter(activity, shown);
		adapter.add(new FriendSection("all"));
		adapter.add(new Friend(new JSONObject().put("first_name", "Анна").put("last_name", "Смирнова")));
		adapter.add(new Friend(new JSONObject().put("first_name", "Пётр").put("last_name", "Анин")));
		adapter.add(new Friend(new JSONObject().put("first_name", "Иван").put("last_name", "Панов")));

		adapter.filter("АН");
		assertEquals(3, adapter.getCount());
		assertTrue(adapter.getItem(0).isSection());
		adapter.filter("па");
		assertEquals(2, adapter.getCount());
		adapter.filter("");
		assertEquals(4, adapter.getCount());
	}

	/**
	 * A start JSON with empty counters, groups, users and app_user, enough for ScanActivity to
	 * open without a loaded person.
	 */
	private static final String EMPTY_USER =
			"{\"response\": {\"data\": {\"counters\": {}}, \"pages\": {\"groups\": [], \"users\": []}, \"app_user\": {}}}";

	/**
	 * Opens ScanActivity straight from a startJson extra and idles the looper before returning it.
	 */
	private static ScanActivity scanActivity(String startJson) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanActivity.class).putExtra("startJson", startJson);
		ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
		AppRun.idle();
		return scan;
	}

	@Test
	public void resultRowCutsLongTextsAt420Characters() throws Exception {
		// Own and reposted texts of 1000 characters are each cut to their first 420 in the row;
		// Author(null) gives the row authors to draw.
		ScanActivity scan = scanActivity(EMPTY_USER);
		String text = "ы".repeat(1000);
		Post post = post(", \"text\": \"" + text + "\", \"copy_history\": [{\"text\": \"" + text + "\"}]");
		post.author = post.repostAuthor = new Author(null);
		scan.likeChecker.posts.add(post);
		View row = scan.likeChecker.feedListAdapter.getView(0, null, null);
		assertEquals(text.substring(0, 420), ((TextView) row.findViewById(R.id.textview_text)).getText().toString());
		assertEquals(text.substring(0, 420), ((TextView) row.findViewById(R.id.textview_repost_text)).getText().toString());
	}

	@Test
	public void extraPagesAreStoredNewestFirstAndRemovedById() throws Exception {
		ScanActivity scan = scanActivity(EMPTY_USER);
		// Pages -1, 2 and -3 are added and 2 is removed, leaving a stored "pages" string that ends
		// with a closing brace. A fresh LikeChecker reads the rest newest first: three, then -1.
		scan.likeChecker.addAdditionalPage(new AdditionalPage(new JSONObject().put("id", "-1").put("name", "one")));
		scan.likeChecker.addAdditionalPage(new AdditionalPage(new JSONObject().put("id", "2").put("name", "two")));
		scan.likeChecker.addAdditionalPage(new AdditionalPage(new JSONObject().put("id", "-3").put("name", "three")));
		scan.likeChecker.removeAdditionalPage("2");
		assertTrue(LC.preferences.getString("pages", null).endsWith("}"));

		List<AdditionalPage> loaded = new LikeChecker(scan, false).additionalPages;
		assertEquals(2, loaded.size());
		assertEquals("three", loaded.get(0).title);
		assertEquals("-1", loaded.get(1).id);

		// Once the last pages are removed, a new LikeChecker reads an empty list.
		scan.likeChecker.removeAdditionalPage("-1");
		scan.likeChecker.removeAdditionalPage("-3");
		assertTrue(new LikeChecker(scan, false).additionalPages.isEmpty());
	}

	@Test
	public void signedOutScanUsesHoursAndSkipsPhotosAndExtraPages() throws Exception {
		// The API address is set before signing out, then ivan's start JSON is fetched with the
		// service token.
		AppRun.api();
		Vk.logoutVk();
		String startJson = LC.getJSON(Vk.apiAddress + "execute.getUser?id=ivan&func_v=2&v=5.131&access_token=" + Vk.serviceToken).JSON.toString();
		ScanActivity scan = scanActivity(startJson);
		scan.likeChecker.addAdditionalPage(new AdditionalPage(new JSONObject().put("id", "104").put("name", "maria")));
		// Signed out, the interval is labelled in hours, the photos checkbox is gone and the
		// options menu is empty.
		assertEquals(scan.getString(R.string.textview_interval_hours), ((TextView) scan.findViewById(R.id.textview_interval)).getText().toString());
		assertEquals(View.GONE, scan.findViewById(R.id.checkbox_need_photos).getVisibility());
		assertEquals(0, AppRun.menu(scan).size());

		// Clicking the hidden checkbox still yields no photo, and nothing from page 104 appears:
		// only four wall posts. The list is sorted because its order is not checked.
		scan.findViewById(R.id.checkbox_need_photos).performClick();
		List<String> urls = AppRun.urls(AppRun.runScan(scan));
		urls.sort(null);
		assertEquals(List.of("https://vk.com/wall-500_11", "https://vk.com/wall102_31", "https://vk.com/wall102_32",
				"https://vk.com/wall103_41"), urls);
	}

	@Test
	public void signInPageNeedsTheBlankRedirectAndATokenFollowedByMore() {
		// Only a blank.html redirect ends the page: a token on another URL is ignored. A token on
		// blank.html with nothing after it ends as RESULT_CANCELED and leaves Vk.accessToken null.
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
		WebView webView = auth.findViewById(R.id.authwebview);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://oauth.vk.com/authorize?access_token=abc&x=1", null);
		assertFalse(auth.isFinishing());
		shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://oauth.vk.com/blank.html#access_token=abc", null);
		assertTrue(auth.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(auth).getResultCode());
		assertNull(Vk.accessToken);
	}
}
