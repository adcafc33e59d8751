/*
 * Drives each user-facing job of the app end to end under Robolectric, using AppRun's helpers,
 * against the data that VkApiStub serves. Each test starts from the state the @Before method
 * builds: the app launched and signed in as the data's first person. The @After method clears the
 * static IdActivity.instance so that screen does not carry over into the next test. Asynchronous
 * work is awaited by polling with waitFor. Synchronous effects are read right after the user
 * action from the latest toast, dialog, notification or started intent.
 */
package com.midevik.likechecker;

import static com.midevik.likechecker.AppRun.click;
import static com.midevik.likechecker.AppRun.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.midevik.likechecker.model.Friend;
import com.midevik.likechecker.model.Post;
import com.midevik.likechecker.model.Recent;
import com.midevik.likechecker.util.Vk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** Each job of the app, from its start against the VK API stand-in's data, as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
	/**
	 * Controller of the signed-in IdActivity, kept so tests can drive its lifecycle (pause, stop,
	 * destroy) and not only the activity object.
	 */
	private ActivityController<IdActivity> launched;
	/**
	 * The launched screen; loadPerson, signIn and the results of screens it starts all work
	 * against this instance.
	 */
	private IdActivity id;

	/**
	 * Runs before each test, so each starts with the sign-in page already answered and
	 * Vk.accessToken set.
	 */
	@Before
	public void launch() throws Exception {
		launched = AppRun.launchSignedIn();
		id = launched.get();
	}

	@After
	public void endProcess() {
		// The next test's process starts with no screen.
		IdActivity.instance = null;
	}

	/**
	 * Reads a TextView's text under any root, a window's decor view or a single list row; the cast
	 * fails if the id names another kind of view.
	 */
	private static String text(View root, int viewId) {
		return ((TextView) root.findViewById(viewId)).getText().toString();
	}

	/**
	 * The latest toast of the whole test; it is not cleared by new actions, so tests that expect
	 * the same toast twice call ShadowToast.reset in between.
	 */
	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void signInIsSavedAndReadAtTheNextLaunch() {
		// The running application is LC, the class the manifest names.
		assertEquals(LC.class, RuntimeEnvironment.getApplication().getClass());
		assertEquals(View.VISIBLE, id.findViewById(R.id.image_friends).getVisibility());
		assertEquals("annatoken1", Vk.accessToken);

		// Destroying the screen and nulling the in-memory token imitates a restart; the second
		// launch must start no sign-in page and still find the same token, so the token comes from
		// storage and not from a new sign-in.
		launched.pause().stop().destroy();
		Vk.accessToken = null;
		IdActivity second = Robolectric.buildActivity(IdActivity.class).setup().get();
		assertNull(shadowOf(second).getNextStartedActivity());
		assertEquals("annatoken1", Vk.accessToken);
		assertEquals(View.VISIBLE, second.findViewById(R.id.image_friends).getVisibility());
	}

	@Test
	public void leavingTheSignInPageWithoutATokenClosesTheApp() {
		// After logoutVk the screen has started the sign-in page again; that request is taken, the
		// page is built from it and its help item is checked.
		Vk.logoutVk();
		Intent request = shadowOf(id).getNextStartedActivity();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request).setup().get();
		click(auth, R.string.auth_help_title);
		assertEquals(auth.getString(R.string.auth_help_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Backing out gives a result without a token, and delivering it to IdActivity makes that
		// screen finish.
		auth.onBackPressed();
		shadowOf(id).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
		assertTrue(id.isFinishing());
	}

	@Test
	public void signOutAsksAndOpensTheSignInPage() {
		// Sign-out goes through a confirmation dialog; its positive button clears the token and
		// opens the sign-in page.
		click(id, R.string.menu_ID_logout);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted before the state is checked.
		AppRun.idle();
		assertNull(Vk.accessToken);
		assertEquals(AuthActivity.class.getName(), shadowOf(id).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loadingAPersonShowsThemOnTheScanTabAndKeepsThemInRecent() {
		// Surrounding spaces and upper case are dropped, since the ID saved below is "ivan".
		ScanActivity scan = AppRun.loadPerson(id, "  IVAN ").get();
		assertEquals("Иван Петров", text(scan.getWindow().getDecorView(), R.id.textview_name));
		assertEquals("Друзья: 3", text(scan.getWindow().getDecorView(), R.id.textview_friends));
		assertEquals("Подписки: 4", text(scan.getWindow().getDecorView(), R.id.textview_subs));
		assertEquals("Группы: 2", text(scan.getWindow().getDecorView(), R.id.textview_groups));

		// After IdActivity stops, the recent list is in LC.preferences under "recent", with the
		// newest entry at index 0.
		launched.pause().stop();
		assertEquals("ivan", new Recent(LC.preferences.getString("recent", null)).items.get(0).id);
	}

	@Test
	public void loadingAPersonReportsEachError() throws Exception {
		// Blank, zero and space-holding IDs are refused synchronously, before any request, with
		// the "Invalid user ID" toast.
		for (String bad : new String[]{"", "0", "iv an"}) {
			id.textedit_ID.setText(bad);
			id.button_GoClick(id.textedit_ID);
			assertEquals("Invalid user ID", toast());
		}

		// An ID that passes the local check but is unknown to the server gets a differently cased
		// toast, "Invalid user id", after the asynchronous request; hence the wait.
		id.textedit_ID.setText("nobody");
		id.button_GoClick(id.textedit_ID);
		waitFor(() -> "Invalid user id".equals(toast()));

		// A token the server refuses: the request clears Vk.accessToken, shows the auth failure
		// toast and reopens the sign-in page.
		Vk.logoutVk();
		AppRun.signIn(id, "refusedtoken", 100);
		id.textedit_ID.setText("ivan");
		id.button_GoClick(id.textedit_ID);
		waitFor(() -> Vk.accessToken == null);
		assertEquals(id.getString(R.string.toast_auth_fail), toast());
		assertEquals(AuthActivity.class.getName(), shadowOf(id).getNextStartedActivity().getComponent().getClassName());

		// With no active network the app refuses before any request, so the toast is checked
		// without waiting.
		ConnectivityManager cm = (ConnectivityManager) id.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		id.button_GoClick(id.textedit_ID);
		assertEquals(id.getString(R.string.toast_connection_fail), toast());
	}

	@Test
	public void pickingAFriendFillsTheIdField() {
		AppRun.loadPerson(id, "ivan");
		id.findViewById(R.id.image_friends).performClick();
		// The request is read before AppRun.next consumes it, because receiveResult needs the
		// original intent to deliver the friends screen's result.
		Intent request = shadowOf(id).peekNextStartedActivityForResult().intent;
		FriendsActivity friends = AppRun.next(id, FriendsActivity.class).get();
		ListView list = friends.findViewById(R.id.list_friends);
		// "most used": ivan; all friends: the four of the data
		waitFor(() -> list.getAdapter().getCount() == 7);
		assertEquals("ivan", ((Friend) list.getAdapter().getItem(1)).id);

		// Typing into the search action view filters the list in place; collapsing the view
		// restores all seven rows.
		MenuItem search = AppRun.item(friends, R.string.menu_search);
		search.expandActionView();
		((EditText) search.getActionView()).setText("ИВ");
		// both sections, Иван twice and Ольга Иванова
		assertEquals(5, list.getAdapter().getCount());
		search.collapseActionView();
		assertEquals(7, list.getAdapter().getCount());

		// Steps past the section rows, which are not Friend instances, to petr's position.
		int petr = 0;
		while (!(list.getAdapter().getItem(petr) instanceof Friend) || !((Friend) list.getAdapter().getItem(petr)).id.equals("petr")) petr++;
		// Clicking petr finishes the friends screen with a result whose id then fills IdActivity's
		// field.
		shadowOf(list).performItemClick(petr);
		assertTrue(friends.isFinishing());
		shadowOf(id).receiveResult(request, shadowOf(friends).getResultCode(), shadowOf(friends).getResultIntent());
		assertEquals("petr", id.textedit_ID.getText().toString());
	}

	@Test
	public void scanListsTheLikedPostsAndPhotosOfTheInterval() {
		ScanActivity scan = AppRun.loadPerson(id, "ivan").get();
		// For a signed-in user the interval defaults to 7 and is labelled in days. The photos
		// checkbox is switched on, so the photo link is among the results.
		assertEquals(scan.getString(R.string.textview_interval_days), text(scan.getWindow().getDecorView(), R.id.textview_interval));
		assertEquals("7", text(scan.getWindow().getDecorView(), R.id.textedit_iterval));
		scan.findViewById(R.id.checkbox_need_photos).performClick();
		scan.findViewById(R.id.button_start).performClick();
		// Starting a scan switches the pager to position 1.
		assertEquals(1, scan.viewPager.getCurrentItem());

		// While pages are fetched the subtitle reads "Страница …", and the ongoing notification
		// carries the same text.
		waitFor(() -> String.valueOf(scan.actionBar.getSubtitle()).startsWith("Страница "));
		NotificationManager nm = (NotificationManager) scan.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification ongoing = shadowOf(nm).getAllNotifications().get(0);
		assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(scan.actionBar.getSubtitle(), ongoing.extras.getCharSequence(Notification.EXTRA_TEXT));

		// Eight links are expected: wall posts of several owners and, because photos were asked
		// for, photo102_81.
		waitFor(() -> !scan.likeChecker.isScanRunning());
		List<String> urls = AppRun.urls(scan);
		assertEquals(8, urls.size());
		for (String url : new String[]{"wall-500_11", "wall-501_21", "wall102_31", "wall102_32", "wall102_35",
				"wall102_36", "wall103_41", "photo102_81"}) {
			assertTrue(url, urls.contains("https://vk.com/" + url));
		}
		assertEquals("Найдено: 8", scan.actionBar.getSubtitle());
		// When the scan ends, the notification at index 0 is the end notice, titled notify_end and
		// carrying the found count.
		Notification end = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(scan.getString(R.string.notify_end), end.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals("Найдено: 8", end.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	@Test
	public void scanWithNothingFoundOrNoIntervalSaysSo() {
		ScanActivity scan = AppRun.loadPerson(id, "maria").get();
		EditText interval = scan.findViewById(R.id.textedit_iterval);
		// An empty interval and 99999999999, which is beyond int range, both get the no-interval
		// toast. The toast is reset in between so the second check cannot pass on the first toast.
		interval.setText("");
		scan.findViewById(R.id.button_start).performClick();
		assertEquals(scan.getString(R.string.toast_no_interval), toast());
		ShadowToast.reset();
		interval.setText("99999999999");
		scan.findViewById(R.id.button_start).performClick();
		assertEquals(scan.getString(R.string.toast_no_interval), toast());

		// A scan of maria over 3 finds zero posts, and the nothing-found text is shown with its
		// failure wording.
		interval.setText("3");
		AppRun.runScan(scan);
		assertEquals(0, scan.likeChecker.posts.size());
		assertEquals(View.VISIBLE, scan.findViewById(R.id.textview_nothing).getVisibility());
		assertEquals(scan.getString(R.string.textview_nothing_fail_text), text(scan.getWindow().getDecorView(), R.id.textview_nothing));
	}

	@Test
	public void scanIsCancelledByTheButtonOrBackTwice() {
		ActivityController<ScanActivity> controller = AppRun.loadPerson(id, "ivan");
		ScanActivity scan = controller.get();
		TextView button = scan.findViewById(R.id.button_start);
		// A second click during a run cancels it: toast_stopped arrives asynchronously, the button
		// text returns to normal and the ongoing notification is removed.
		button.performClick();
		assertEquals(scan.getString(R.string.button_start_text_working), button.getText().toString());
		button.performClick();
		waitFor(() -> scan.getString(R.string.toast_stopped).equals(toast()));
		assertEquals(scan.getString(R.string.button_start_text_normal), button.getText().toString());
		NotificationManager nm = (NotificationManager) scan.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());

		// A new scan is started, then back is pressed twice. The first press only warns with
		// toast_exit, the second finishes the screen, and destroying it stops the scan.
		button.performClick();
		scan.onBackPressed();
		assertEquals(scan.getString(R.string.toast_exit), toast());
		assertFalse(scan.isFinishing());
		scan.onBackPressed();
		assertTrue(scan.isFinishing());
		controller.pause().stop().destroy();
		waitFor(() -> scan.getString(R.string.toast_stopped).equals(toast()));
	}

	@Test
	public void resultRowsShowThePostAndOpenItInTheBrowser() {
		ScanActivity scan = AppRun.runScan(AppRun.loadPerson(id, "ivan").get());
		ListView list = scan.findViewById(R.id.list_links);
		// wall102_32 is a repost without its own text. Its row hides the text view and shows the
		// repost block with the original page's name and text. It also reports one attachment.
		int repost = AppRun.urls(scan).indexOf("https://vk.com/wall102_32");
		View row = list.getAdapter().getView(repost, null, list);
		assertEquals("Пётр Сидоров", text(row, R.id.textview_name));
		assertEquals("5 часов назад", text(row, R.id.textview_date));
		assertEquals(View.GONE, row.findViewById(R.id.textview_text).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.layout_repost).getVisibility());
		assertEquals("Новости района", text(row, R.id.textview_repost_name));
		assertEquals("Ремонт дороги закончат к осени", text(row, R.id.textview_repost_text));
		// The attachment count is the first text of the first child of layout_content.
		ViewGroup atts = (ViewGroup) ((ViewGroup) row.findViewById(R.id.layout_content)).getChildAt(0);
		assertEquals("1 вложение", ((TextView) atts.getChildAt(0)).getText().toString());

		// The browser button starts an ACTION_VIEW intent with the post's link, read here from the
		// application's queue of started activities.
		row.findViewById(R.id.image_browser).performClick();
		Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://vk.com/wall102_32", browser.getDataString());
	}

	@Test
	public void sortOrdersTheResultsByDate() {
		ScanActivity scan = AppRun.loadPerson(id, "ivan").get();
		// The sort item is absent until results exist, so find returns null before the scan.
		assertNull(AppRun.find(scan, R.string.item_sort_text));
		AppRun.runScan(scan);
		// walls are scanned in order, so the newest post, on the last wall, comes last
		assertEquals("https://vk.com/wall-500_11", scan.likeChecker.posts.get(0).url);
		// Sorting orders the posts by ascending dateDelta, checked pair by pair, which moves
		// wall103_41 to the front.
		click(scan, R.string.item_sort_text);
		List<Post> posts = scan.likeChecker.posts;
		for (int i = 1; i < posts.size(); i++) assertTrue(posts.get(i - 1).dateDelta <= posts.get(i).dateDelta);
		assertEquals("https://vk.com/wall103_41", posts.get(0).url);
	}

	@Test
	public void reportIsSavedWithEveryLinkOnceStorageIsAllowed() throws Exception {
		ScanActivity scan = AppRun.runScan(AppRun.loadPerson(id, "ivan").get());
		// Saving first asks for WRITE_EXTERNAL_STORAGE; a denied answer ends with
		// toast_report_fail.
		click(scan, R.string.item_save_text);
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(scan).getLastRequestedPermission().requestedPermissions[0]);
		AppRun.answerPermission(scan, false);
		assertEquals(scan.getString(R.string.toast_report_fail), toast());

		// Once permission is granted, a single .htm report named after the person is written to
		// LikeChecker under external storage. Every found link appears in it as an href.
		click(scan, R.string.item_save_text);
		AppRun.answerPermission(scan, true);
		File[] reports = new File(Environment.getExternalStorageDirectory(), "LikeChecker").listFiles();
		assertEquals(1, reports.length);
		assertTrue(reports[0].getName().startsWith("Иван Петров ") && reports[0].getName().endsWith(".htm"));
		assertTrue(toast().startsWith(scan.getString(R.string.toast_report_saved)));
		String html = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
		for (String url : AppRun.urls(scan)) assertTrue(url, html.contains("href=\"" + url + "\""));
	}

	@Test
	public void extraPagesAreAddedKeptRemovedAndScanned() {
		ScanActivity scan = AppRun.loadPerson(id, "ivan").get();
		// The pages screen opens from the scan menu and shows its explanation dialog on arrival.
		click(scan, R.string.item_pages_text);
		PagesActivity pages = AppRun.next(scan, PagesActivity.class).get();
		assertEquals(pages.getString(R.string.dialog_pages_text),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		EditText url = pages.findViewById(R.id.textedit_url);
		ListView list = pages.findViewById(R.id.list_pages);

		// A bare name that is not a vk.com link is refused at once. A vk.com link to an unknown
		// page is refused only after the server answers, so that toast is awaited after a reset.
		url.setText("travelgroup");
		pages.findViewById(R.id.button_add).performClick();
		assertEquals(pages.getString(R.string.toast_pages_fail), toast());
		ShadowToast.reset();
		url.setText("https://vk.com/nosuchpage");
		pages.findViewById(R.id.button_add).performClick();
		waitFor(() -> pages.getString(R.string.toast_pages_fail).equals(toast()));

		// A person's page is added, then removed with its row's remove button, which leaves the
		// list empty.
		url.setText("https://vk.com/maria");
		pages.findViewById(R.id.button_add).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		list.getAdapter().getView(0, null, list).findViewById(R.id.image_remove).performClick();
		assertEquals(0, list.getAdapter().getCount());

		// A group page is added and listed under the name the server gives.
		url.setText("https://vk.com/travelgroup");
		pages.findViewById(R.id.button_add).performClick();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("Путешествия", text(list.getAdapter().getView(0, null, list), R.id.textview_page_name));

		// A fresh load and scan of ivan carries the added group with id -502 and finds its post
		// wall-502_71.
		ScanActivity again = AppRun.runScan(AppRun.loadPerson(id, "ivan").get());
		assertEquals("-502", again.likeChecker.additionalPages.get(0).id);
		assertTrue(AppRun.urls(again).contains("https://vk.com/wall-502_71"));

		// Recreated in a new process, without launch(), the screen closes.
		ReflectionHelpers.setStaticField(PagesActivity.class, "likeChecker", null);
		assertTrue(Robolectric.buildActivity(PagesActivity.class).setup().get().isFinishing());
	}

	@Test
	public void aStoppedScanComesBackFromItsNotification() {
		// The scan runs until at least one post is found. The activity is then only stopped, so
		// the notification still holds the intent that reopens it.
		ActivityController<ScanActivity> controller = AppRun.loadPerson(id, "ivan");
		ScanActivity scan = controller.get();
		scan.findViewById(R.id.button_start).performClick();
		waitFor(() -> scan.likeChecker.posts.size() > 0);
		int found = scan.likeChecker.posts.size();
		controller.pause().stop();
		NotificationManager nm = (NotificationManager) scan.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent intent = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();

		// A ScanActivity built from that intent shows the same number of posts, both in
		// likeChecker and in the list adapter; the first controller is destroyed only afterwards.
		ScanActivity back = Robolectric.buildActivity(ScanActivity.class, intent).setup().get();
		AppRun.idle();
		assertEquals(found, back.likeChecker.posts.size());
		assertEquals(found, ((ListView) back.findViewById(R.id.list_links)).getAdapter().getCount());
		controller.destroy();
	}
}
