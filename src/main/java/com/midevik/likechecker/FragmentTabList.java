/*
 * Shows the posts found by the shared LikeChecker in a list on a tab of ScanActivity, taking the
 * checker and its feed adapter from that activity. Image loading pauses while the list scrolls.
 * The menu offers sorting once posts can be processed and saving a report once a scan has
 * succeeded. Storage write permission is requested before the report is generated.
 */
package com.midevik.likechecker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.midevik.likechecker.util.LikeChecker;

public class FragmentTabList extends Fragment {
    
	/**
	 * Masked to the low 16 bits, since fragment permission request codes must fit in them;
	 * onRequestPermissionsResult matches on this value.
	 */
	private final static int WRITE_PERMISSION_REQUEST_CODE = "write_storage".hashCode() & 0xffff;

	ScanActivity scanActivity;

	LikeChecker likeChecker;

	ListView list_posts;
	TextView textview_nothing;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_tab_list, container, false);
		setHasOptionsMenu(true);

		textview_nothing = view.findViewById(R.id.textview_nothing);

		list_posts = view.findViewById(R.id.list_links);
		list_posts.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Loading resumes only when the list comes to rest and stops during a drag or
					// a fling, so rows scrolling past do not start fetches.
					if (scrollState != SCROLL_STATE_TOUCH_SCROLL 
						&& scrollState != SCROLL_STATE_FLING) {
						LC.imageLoader.resume();
						likeChecker.feedListAdapter.resume();
					} else {
						LC.imageLoader.pause();
						likeChecker.feedListAdapter.pause();
					} // обработчик отключения загрузки превью при скроле
				}
				@Override
				public void onScroll(AbsListView p1, int p2, int p3, int p4) {
				}
			});
		
		// The cast requires the host to be ScanActivity; likeChecker must be set before the
		// adapter line below and before the scroll listener first fires.
		scanActivity = (ScanActivity) getActivity();
		likeChecker = scanActivity.likeChecker;
		
		list_posts.setAdapter(likeChecker.feedListAdapter);
		
		//обновляем список
		likeChecker.feedListAdapter.notifyDataSetChanged();
		
		return view;
	}
	/**
	 * The three label methods touch textview_nothing, which exists only after onCreateView has
	 * run.
	 */
	public void showListLabel() {
		textview_nothing.setVisibility(View.VISIBLE);
	}
	public void hideListLabel() {
		textview_nothing.setVisibility(View.INVISIBLE);
	}
	public void setListLabelText(String text) {
		textview_nothing.setText(text);
	}
	

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Each item is added only if its condition holds when the menu is created, so the menu can
		// show neither, one or both.
		if (likeChecker.canProcessPosts()) {
			//Сортировка по времени
			menu.add(R.string.item_sort_text)
				.setIcon(R.drawable.ic_action_sort_by_size)
				.setOnMenuItemClickListener(

				new MenuItem.OnMenuItemClickListener(){
					@Override @SuppressLint("NewApi")
					public boolean onMenuItemClick(MenuItem p1) {
						likeChecker.orderPostsByDate();

						// Jumps to the top so the newly first post is visible after reordering.
						list_posts.setSelection(0);//переход на первый элемент списка

						return false;
					}
				})
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} 

		if (likeChecker.isScanSuccess()) {
			//Сохранить, если поиск завершен успешно
			menu.add(R.string.item_save_text)
				.setIcon(R.drawable.ic_action_save) 
				.setOnMenuItemClickListener(
									new MenuItem.OnMenuItemClickListener() {

									@Override
									public boolean onMenuItemClick(MenuItem arg) {
										tryGenerateReport();
										return false;
									}
								})
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
    }
	

	private void tryGenerateReport() {
		// With the permission already granted the report is made at once; otherwise generation
		// waits for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_PERMISSION_REQUEST_CODE);
		}
		else {
			generateReport();
		}
	}

	private void generateReport() {
		likeChecker.generateReport();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == WRITE_PERMISSION_REQUEST_CODE) {
			// An empty result array counts as a refusal and shows the failure toast.
			if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				generateReport();
			}
			else {
				Toast.makeText(requireContext(), getString(R.string.toast_report_fail), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
}
