package com.midevik.likechecker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;

import com.midevik.likechecker.model.Post;
import com.midevik.likechecker.util.Vk;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import vkstub.VkApiStub;

/**
 * Plays the host's and the user's part: starts the VK API stand-in and points the app at it,
 * launches the app, answers the sign-in page, follows started activities, opens menus.
 */
public class AppRun {
	private static VkApiStub api;

	/** The stand-in on the data of -Dvk.data (the default data in stubs/ otherwise). */
	public static VkApiStub api() throws Exception {
		if (api == null) api = VkApiStub.start(System.getProperty("vk.data", VkApiStub.DEFAULT_DATA));
		Vk.apiAddress = api.address();
		return api;
	}

	/** Launches the app and signs in as the data's first person with a token. */
	public static ActivityController<IdActivity> launchSignedIn() throws Exception {
		JSONObject person = api().signedInPerson();
		ActivityController<IdActivity> id = Robolectric.buildActivity(IdActivity.class).setup();
		signIn(id.get(), person.getString("token"), person.getLong("id"));
		return id;
	}

	/** Answers the sign-in page that the app opened with a redirect carrying token. */
	public static void signIn(IdActivity idActivity, String token, long userId) {
		Intent request = shadowOf(idActivity).getNextStartedActivity();
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, request).setup().get();
		WebView webView = auth.findViewById(R.id.authwebview);
		shadowOf(webView).getWebViewClient().onPageStarted(webView,
				"https://oauth.vk.com/blank.html#access_token=" + token + "&expires_in=0&user_id=" + userId, null);
		assertTrue(auth.isFinishing());
		shadowOf(idActivity).receiveResult(request, shadowOf(auth).getResultCode(), shadowOf(auth).getResultIntent());
	}

	/** Builds the activity that {@code from} started last, which must be of the given type. */
	public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		idle();
		return controller;
	}

	/** Types id into IdActivity's field, presses Enter and opens the ScanActivity it starts. */
	public static ActivityController<ScanActivity> loadPerson(IdActivity idActivity, String id) {
		idActivity.textedit_ID.setText(id);
		idActivity.textedit_ID.onEditorAction(EditorInfo.IME_ACTION_GO);
		waitFor(() -> shadowOf(idActivity).peekNextStartedActivity() != null);
		return next(idActivity, ScanActivity.class);
	}

	/** Presses the Scan tab's start button and waits until the scan ends. */
	public static ScanActivity runScan(ScanActivity scan) {
		scan.findViewById(R.id.button_start).performClick();
		waitFor(() -> !scan.likeChecker.isScanRunning());
		return scan;
	}

	/** The links of the posts the scan found, in the list's order. */
	public static List<String> urls(ScanActivity scan) {
		List<String> urls = new ArrayList<>();
		for (Post post : scan.likeChecker.posts) urls.add(post.url);
		return urls;
	}

	/** Builds the options menu as the action bar does, fragments' items included. */
	public static MenuBuilder menu(Activity activity) {
		MenuBuilder menu = new MenuBuilder(activity);
		activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	/** The options menu's item with the given title, or null when the menu has none. */
	public static MenuItem find(Activity activity, int title) {
		MenuBuilder menu = menu(activity);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) return menu.getItem(i);
		}
		return null;
	}

	public static MenuItem item(Activity activity, int title) {
		MenuItem item = find(activity, title);
		if (item == null) fail("no menu item " + activity.getString(title));
		return item;
	}

	public static void click(Activity activity, int title) {
		((MenuItemImpl) item(activity, title)).invoke();
		idle();
	}

	/** Answers the app's last permission request as the system's dialog does. */
	public static void answerPermission(Activity activity, boolean grant) {
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		Intent answer = new Intent()
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
				.putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
		ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchActivityResult",
				ClassParameter.from(String.class, "@android:requestPermissions:"),
				ClassParameter.from(int.class, request.requestCode),
				ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, answer),
				ClassParameter.from(String.class, "answer"));
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds, while the app's tasks work in the background. */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			idle();
			if (done.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) fail("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
