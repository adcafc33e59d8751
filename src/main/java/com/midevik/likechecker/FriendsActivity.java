/*
 * Lists the user's friends for picking one, loading them with a FriendsLoadingTask that shares the
 * FriendsListAdapter built over listItems. A tap returns the friend's id under the "id" extra with
 * RESULT_OK and closes the screen. A collapsible search field in the action bar filters the
 * adapter on each text change. The loader is cancelled if still running when the screen is
 * destroyed.
 */
package com.midevik.likechecker;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.midevik.likechecker.adapters.FriendsListAdapter;
import com.midevik.likechecker.model.Friend;
import com.midevik.likechecker.model.FriendListItem;
import com.midevik.likechecker.tasks.FriendsLoadingTask;

import java.util.ArrayList;
import java.util.Locale;

public class FriendsActivity extends AppCompatActivity {

	/**
	 * Callers start this screen with this code and read the "id" extra on RESULT_OK.
	 */
	public static final int REQUEST_CODE = 11;

	private ArrayList<FriendListItem> listItems = new ArrayList<FriendListItem>();

	private FriendsListAdapter friendsListAdapter;

	private FriendsLoadingTask friendsLoader;

	private EditText textedit_search;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_friends);

		ListView listViewFriends = findViewById(R.id.list_friends);

		listViewFriends.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					// The cast requires the item at the tapped position to be a Friend.
					setResult(RESULT_OK, new Intent().putExtra("id", ((Friend) friendsListAdapter.getItem(position)).id));
					FriendsActivity.this.finish();
				}
			});

		// Image loading pauses during both touch scrolling and flinging.
		listViewFriends.setOnScrollListener(new PauseOnScrollListener(LC.imageLoader, true, true));

		if (LC.isTaskRunning(friendsLoader)) {
			friendsLoader.cancel(true);
		}

		listItems.clear();//чтобы друзья не дублировались пришлось

		// The adapter is built over listItems, and the same adapter object is then handed to the
		// loader.
		friendsListAdapter = new FriendsListAdapter(this, listItems);
		listViewFriends.setAdapter(friendsListAdapter);

		friendsLoader = new FriendsLoadingTask(this, friendsListAdapter);
		friendsLoader.execute();

		try {
			AdView adView = findViewById(R.id.adView);
			// Failures loading the ad are ignored so the list still works.
			AdRequest request = LC.buildAdRequest(0);
			adView.loadAd(request);
		} catch (Exception e) { }

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

	}

	//прогрессбар
	public void showProgress() {
		findViewById(R.id.progress_horizontal).setVisibility(View.VISIBLE);
	}
	public void hideProgress() {
		findViewById(R.id.progress_horizontal).setVisibility(View.GONE);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.friends, menu);

		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The query is lowercased with the default locale before every filter call.
				String text = textedit_search.getText().toString().toLowerCase(Locale.getDefault());
				if (friendsListAdapter != null) friendsListAdapter.filter(text);
			}
		};

		//Поисковая строка
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		searchItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		searchItem.setActionView(R.layout.searchbar);
		textedit_search = (EditText) menu.findItem(R.id.menu_search).getActionView();
		if (textedit_search != null) textedit_search.addTextChangedListener(textWatcher);//присоединяем TextWatcher
		searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

				@Override
				public boolean onMenuItemActionCollapse(MenuItem item) {
					//очищаем строку и забираем фокус у textedit_search
					textedit_search.setText("");
					// Setting empty text above fires afterTextChanged, so collapsing also calls
					// filter with an empty string.
					textedit_search.clearFocus();
					return true;
				}

				@Override
				public boolean onMenuItemActionExpand(MenuItem item) {
					textedit_search.requestFocus();
					InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
					// Forces the keyboard open for the field that just received focus.
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0); 
					return true;
				}
			}); 


		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, not only for Up.
		return true;
	}


    @Override
    public void onDestroy() {
        // Cancelled before super.onDestroy so the task does not keep working for a closed screen.
        if (LC.isTaskRunning(friendsLoader)) {
            friendsLoader.cancel(true);
        }
		super.onDestroy();
    }
}
