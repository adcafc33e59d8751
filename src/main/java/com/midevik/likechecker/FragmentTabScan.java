/*
 * Holds the scan settings tab of ScanActivity. It shows the user loaded into the shared
 * LikeChecker, reads the scan interval, and starts or cancels the scan through one button.
 * clickStart and updateStartButton swap the button's listener between clickStart and clickWorking,
 * so the same press starts an idle scan and cancels a running one. When Vk reports an authorized
 * session, the interval is entered in days, photo scanning can be chosen, and a menu item opens
 * PagesActivity.
 */
package com.midevik.likechecker;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.midevik.likechecker.model.User;
import com.midevik.likechecker.util.LikeChecker;
import com.midevik.likechecker.util.Vk;

public class FragmentTabScan extends Fragment {
	
	ScanActivity scanActivity;
	
	LikeChecker likeChecker;

	TextView textview_interval;
	TextView textview_name;
	TextView textview_subs;
	TextView textview_friends;
	TextView textview_groups;
	
	ImageView image_photo;
	
	Button button_start;
	
	EditText edittext_iterval;
	
	TextView textview_need_photos;
	CheckBox checkbox_need_photos;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_scan, container, false);
		setHasOptionsMenu(true);

		//Получаем ссылки на виджеты
		textview_interval = view.findViewById(R.id.textview_interval);
		textview_need_photos = view.findViewById(R.id.textview_need_photos);
		textview_name = view.findViewById(R.id.textview_name);
		textview_subs = view.findViewById(R.id.textview_subs);
		textview_friends = view.findViewById(R.id.textview_friends);
		textview_groups = view.findViewById(R.id.textview_groups);
		image_photo = view.findViewById(R.id.image_photo);
		button_start = view.findViewById(R.id.button_start);
		edittext_iterval = view.findViewById(R.id.textedit_iterval);
		checkbox_need_photos = view.findViewById(R.id.checkbox_need_photos);


		// Authorized sessions get the days label, a default of 7 and the photo checkbox; otherwise
		// the layout's own label and contents stay.
		if (Vk.isAuthorized()) {
			textview_interval.setText(R.string.textview_interval_days);
			edittext_iterval.setText("7");

			textview_need_photos.setVisibility(View.VISIBLE);
			checkbox_need_photos.setVisibility(View.VISIBLE);
		}

		// обработчик нажатия Enter
		edittext_iterval.setOnEditorActionListener(
			new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					// Enter only starts a scan; while one runs it does nothing, so it never
					// reaches clickWorking and cancels.
					if (!likeChecker.isScanRunning()) button_start.performClick();
					return false;
				}
			}
		);

		scanActivity = (ScanActivity) getActivity();
		likeChecker = scanActivity.likeChecker;
		// Must follow the likeChecker assignment, as both this and setUser read the checker;
		// setUser also needs a non-null user.
		updateStartButton(false);
		
		setUser(likeChecker.user);

		try {
			AdView adView = view.findViewById(R.id.adView);
			AdRequest request = LC.buildAdRequest(likeChecker.appUserSex);
			adView.loadAd(request);
		} catch (Exception e) { }
		
		return view;
	}

	View.OnClickListener clickStart = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Blocks starting until the checker reports its user data as loaded.
			if (!likeChecker.isUserReady) {
				Toast.makeText(LC.context, LC.resources.getString(R.string.toast_no_data_loaded), Toast.LENGTH_SHORT).show();
				return;
			}

			//проверка поля ввода
			if (edittext_iterval.getText().toString().equals("")) {
				Toast.makeText(LC.context, LC.resources.getString(R.string.toast_no_interval), Toast.LENGTH_SHORT).show();
				return;
			}
			//читаем интервал 
			int interval;
			try {
				// Text that is not a whole number, such as "7d", lands in the catch and shows the
				// same toast as an empty field.
				interval = Integer.parseInt(edittext_iterval.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(LC.context, LC.resources.getString(R.string.toast_no_interval), Toast.LENGTH_SHORT).show();
				return;
			}

			// The second argument is 24 when authorized, the case where the label reads in days,
			// and 1 otherwise; the default entry of 7 gives setScanInterval(7, 24).
			likeChecker.setScanInterval(interval, Vk.isAuthorized() ? 24 : 1);

			//нужны ли фото
			boolean needPhotos = checkbox_need_photos.isChecked();

			//стартуем
			likeChecker.startScan(Vk.isAuthorized() && needPhotos);

			//точно меняем поведение кнопки, когда поиск запущен
			button_start.setOnClickListener(clickWorking);
			
			//переключаемся на 2 таб (список)
			scanActivity.viewPager.setCurrentItem(1);

			//скрываем клавиатуру
			if (edittext_iterval != null && edittext_iterval.hasFocus()) {
				InputMethodManager imm = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(edittext_iterval.getWindowToken(), 0);
			}
		}
	};

	View.OnClickListener clickWorking = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			likeChecker.cancelScan();
		}
	};

	/**
	 * Requires a non-null user; the groups line is set only for a non-zero count, so a zero leaves
	 * whatever text the view already had.
	 */
	public void setUser(User user) {
		//Отображаем данные
		textview_name.setText(user.name);
		textview_friends.setText(getResources().getString(R.string.textview_friends_text) + String.valueOf(user.friends));
		textview_subs.setText(getResources().getString(R.string.textview_subs_text) + String.valueOf(user.subs));
		if (user.groups != 0) textview_groups.setText(getResources().getString(R.string.textview_groups_text) + String.valueOf(user.groups));
		LC.imageLoader.displayImage(user.photo, image_photo);
	}

	public void updateStartButton(boolean isRunning) {
		// Falls back to a lookup in the fragment's view when the field has not been set yet.
		if (button_start == null) {
			button_start = getView().findViewById(R.id.button_start);
		}
		if (isRunning) {
			button_start.setOnClickListener(clickWorking);
			button_start.setText(R.string.button_start_text_working);
		} else {
			button_start.setOnClickListener(clickStart);
			button_start.setText(R.string.button_start_text_normal);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		//Ссылки на мои страницы
		if (Vk.isAuthorized()) { 
			menu.add(R.string.item_pages_text)
				.setIcon(R.drawable.ic_action_addpage)
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){

					@Override
					public boolean onMenuItemClick(MenuItem menuitem) {
						PagesActivity.launch(scanActivity, likeChecker);
						return false;
					}
			}).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
}
