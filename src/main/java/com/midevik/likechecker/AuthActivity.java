/*
 * Runs the VK sign-in page in a WebView and takes the access token from the redirect address.
 * launch stores a static callback and starts the screen for a result. Each page start goes to
 * parseUrl, which finishes the screen once the redirect page is reached. The overridden finish
 * passes any token to Vk.onNewToken and the callback, then returns it under the "token" extra with
 * RESULT_OK, or RESULT_CANCELED when none was found.
 */
package com.midevik.likechecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.midevik.likechecker.util.Vk;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AuthActivity extends AppCompatActivity {
	/**
	 * Request code that launch gives to startActivityForResult; the launching activity compares it
	 * in onActivityResult.
	 */
	public static int AUTH_REQUEST = 514;

	WebView webview;

	/**
	 * Static, so it outlives the launching call; each launch overwrites it, and processToken runs
	 * it only after a token arrives.
	 */
	private static Runnable authCallback;
	/**
	 * The three-argument launch replaces this, and the new address stays in use for every later
	 * launch in the process.
	 */
	private static String authUrl = "https://oauth.vk.com/authorize?client_id=YOUR_APP_ID&scope=offline,wall,groups,photos&redirect_uri=https://oauth.vk.com/blank.html&display=mobile&v=" + LC.VK_API_VERSION + "&response_type=token";

	String token = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_auth);

		webview = findViewById(R.id.authwebview);
		webview.clearCache(true);
		webview.setWebViewClient(new VkontakteWebViewClient());

		// Stored cookies are wiped so the sign-in page does not reuse an earlier session.
		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();

		webview.loadUrl(authUrl);

		//показываем диалог помощи при первом запуске
		if (LC.isFirstLaunch) {
			showHelpDialog();
		}

		// Default result in case the screen closes before the redirect; finish sets the final one.
		setResult(RESULT_CANCELED);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(getResources().getString(R.string.auth_help_title))
                .setOnMenuItemClickListener(HelpButtonClickListener)
                .setIcon(R.drawable.ic_action_help)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return true;
	}

	MenuItem.OnMenuItemClickListener HelpButtonClickListener = new MenuItem.OnMenuItemClickListener() {
		@Override
		public boolean onMenuItemClick(MenuItem p1) {
			showHelpDialog();

			return false;
		}
	};

	private void showHelpDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setTitle(R.string.auth_help_title)
				.setMessage(R.string.auth_help_text)
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	class VkontakteWebViewClient extends WebViewClient {

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			findViewById(R.id.progress_horizontal).setVisibility(View.VISIBLE);
			// Checked at page start, so the token is read as soon as the redirect begins loading.
			parseUrl(url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			findViewById(R.id.progress_horizontal).setVisibility(View.GONE);
			webview.clearCache(true);
		}
	}



	private void parseUrl(String url) {
		try {
			if (url == null) {
				return;
			}
			// Other pages, such as the sign-in form itself, are ignored; only the redirect target
			// ends the flow.
			if (!url.startsWith("https://oauth.vk.com/blank.html")) {
				return;
			}
			// Captures the word characters between access_token= and the next &:
			// ...blank.html#access_token=abc123&expires_in=0 gives abc123, while a token with no &
			// after it matches nothing and token stays null.
			String pattern = "access_token=(\\w+)\\&";

			Pattern p = Pattern.compile(pattern);
			Matcher m = p.matcher(url);

			if (m.find()) {
				token = m.group(1);
			}

			// Finishes whether or not a token matched, so a redirect without one returns
			// RESULT_CANCELED.
			AuthActivity.this.finish();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void processToken(String token) {
		if (token != null) {
			Vk.onNewToken(token);

			if (authCallback != null) {
				authCallback.run();
			}
		}
	}
    
	public static void launch(Activity parent, Runnable authCallback) {
		AuthActivity.authCallback = authCallback;
		Intent launchIntent = new Intent(parent, AuthActivity.class);
		parent.startActivityForResult(launchIntent, AUTH_REQUEST);
	}

	public static void launch(Activity parent, Runnable authCallback, String url) {
        authUrl = url;
		AuthActivity.authCallback = authCallback;
		Intent launchIntent = new Intent(parent, AuthActivity.class);
		parent.startActivityForResult(launchIntent, AUTH_REQUEST);
    }
    
	@Override
	public void finish() {
		// processToken runs before setResult, so Vk already holds the token and the callback has
		// run when the caller gets the result.
		processToken(token);
		setResult(token != null ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("token", token));
		super.finish();
	}

}
