/*
 * Lets the user enter or pick a user ID and starts a UserLoadingTask for it, cancelling any
 * earlier one first. A static instance reference lets notifyAuthChanged show the friends picker
 * once authorized, or hand the screen to Vk.authVk otherwise. Results return through
 * onActivityResult: a picked friend's id fills the field, and a failed authorization closes the
 * screen. Preferences are read in onCreate and written in onStop.
 */
package com.midevik.likechecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.midevik.likechecker.tasks.UserLoadingTask;
import com.midevik.likechecker.util.Vk;

public class IdActivity extends AppCompatActivity { //задает ID пользователя, по которому будет проведен поиск

	public EditText textedit_ID;
	ImageView image_friends;//кнопка выбора друзей
	/**
	 * Set in onCreate and cleared in onDestroy so the static notifyAuthChanged can reach the
	 * screen; while it is null, that method does nothing.
	 */
	public static IdActivity instance;

	UserLoadingTask userLoader = null;

	public TextView textview_update;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setContentView(R.layout.activity_idactivity);

		// Published before image_friends is assigned; notifyAuthChanged reads that field through
		// this reference.
		instance = this;

		//Получаем ссылки на виджеты и настраиваем их
		textedit_ID = findViewById(R.id.textedit_ID);
		image_friends = findViewById(R.id.image_friends);
		textview_update = findViewById(R.id.textview_update);

		// обработчик нажатия Enter
		textedit_ID.setOnEditorActionListener(
			new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Enter runs the same path as the load button.
					button_GoClick(textedit_ID);
					return false;
				}
			}
		);

		//кнопка  активити выбора друзей
		image_friends.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					//показываем друзей
					Intent intent = new Intent(IdActivity.this, FriendsActivity.class);
					// The chosen friend's id comes back to onActivityResult under this request
					// code.
					startActivityForResult(intent, FriendsActivity.REQUEST_CODE);
				}
			});



		LC.readPrefs();

		try {
			AdView adView = findViewById(R.id.adView);
			AdRequest request = LC.buildAdRequest(0);
			adView.loadAd(request);
		} catch (Exception e) { }
	}

	//Кнопка "Загрузить"
	public void button_GoClick(View view) {

		// Only prompts for authorization; the load below still goes ahead in the same call.
		if (!Vk.isAuthorized()) {
			notifyAuthChanged();
		}

		//Проверяем подключение к сети
		if (!LC.isNetworkConnected()) {
			Toast.makeText(view.getContext(), R.string.toast_connection_fail, Toast.LENGTH_SHORT).show();
			return;
		}

		String ID;

		// Trimmed and lowercased, so "  Ab12 " becomes "ab12"; inner spaces survive the trim and
		// are rejected below, as are an empty field and "0".
		ID = textedit_ID.getText().toString().trim().toLowerCase();

		if (ID.equals("") || ID.equals("0") || ID.contains(" ")) {
			Toast.makeText(view.getContext(), "Invalid user ID", Toast.LENGTH_SHORT).show();
			return;
		}

		// Cancelling first keeps at most one loader running from this screen.
		if (LC.isTaskRunning(userLoader)) {
			userLoader.cancel(true);
		}
		userLoader = new UserLoadingTask(this, ID);
		userLoader.execute();
	}

	//Меню
	@Override
	public boolean onCreateOptionsMenu (Menu menu) {


		//Выход
		menu.add(R.string.menu_ID_logout)
			.setIcon(R.drawable.ic_logout)
			.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					showLogoutConfirmation();
					return false;
				}

			})
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		return true;
	}

	private void showLogoutConfirmation() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
			.setTitle(R.string.confirmation)
			.setMessage(R.string.logount_confirmation)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface p1, int p2) {
					p1.dismiss();
                    Vk.logoutVk();
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
	}

	public static void notifyAuthChanged() {
        // Nothing to update while no screen is alive.
        if (instance == null) return;

        if (Vk.isAuthorized()) {
            instance.image_friends.requestLayout();
            instance.image_friends.setVisibility(View.VISIBLE);
        } else {
            Vk.authVk(instance, null);
        }

        // Runs in both branches so the options menu is rebuilt for the new state.
        instance.supportInvalidateOptionsMenu();
    }

	//прогрессбар
	public void showProgress() {
		findViewById(R.id.progress_horizontal).setVisibility(View.VISIBLE);
	}
	public void hideProgress() {
		findViewById(R.id.progress_horizontal).setVisibility(View.GONE);
	}

	//результат выбора друга или авторизации
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == FriendsActivity.REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			// Read without a null check; on RESULT_OK FriendsActivity always attaches an intent
			// with the id.
			String friendID = data.getStringExtra("id");
			textedit_ID.setText(friendID);
			// Puts the cursor after the inserted id.
			textedit_ID.setSelection(friendID.length());
			return;
		}
		// A cancelled or failed sign-in closes this screen only when no session exists; an
		// existing session keeps it open.
		if (requestCode == AuthActivity.AUTH_REQUEST && resultCode != Activity.RESULT_OK && !Vk.isAuthorized()) {
			finish();
			return;
		}
	}


	@Override
	public void onBackPressed() {
		if (LC.isTaskRunning(userLoader)) {
			userLoader.cancel(true);
		}
		super.onBackPressed();
	}

	@Override
    public void onStop() {
		// Pairs with LC.readPrefs in onCreate.
		LC.writePrefs();
		super.onStop();
    }

	@Override
	protected void onDestroy() {
		// Cleared only when it still points here, so a newer screen that set instance in its own
		// onCreate keeps its reference.
		if (instance == this) instance = null;
		super.onDestroy();
	}

}
