/*
 * Manages the additional pages of the LikeChecker handed in through launch(). The user pastes a
 * page link, and the part after "vk.com/" is taken as a screen name. A PageLoadingTask, given the
 * list adapter and the LikeChecker, loads that name. The adapter shows likeChecker.additionalPages
 * directly, and removePage deletes an entry through the LikeChecker before refreshing the list. At
 * most one loading task runs: starting a new one or destroying the screen cancels the previous
 * one.
 */
package com.midevik.likechecker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdView;
import com.midevik.likechecker.adapters.PagesListAdapter;
import com.midevik.likechecker.tasks.PageLoadingTask;
import com.midevik.likechecker.util.LikeChecker;

public class PagesActivity extends AppCompatActivity {

    /**
     * Static field set by launch() just before the activity starts. onCreate reads it, so this
     * screen must be opened through launch(); recreated in a new process without it, the screen
     * closes.
     */
    private static LikeChecker likeChecker;
    private PagesListAdapter pagesListAdapter;

    private EditText textedit_url;
    private Button button_add;
    private PageLoadingTask pageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Returning right after finish() skips all the view setup below, which dereferences
        // likeChecker.
        if (likeChecker == null) {
            finish();
            return;
        }

        // The window feature has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_pages);

        textedit_url = findViewById(R.id.textedit_url);
        button_add = findViewById(R.id.button_add);

        final ListView listPages = findViewById(R.id.list_pages);

        // The help dialog appears only on the first visit; the flag is stored right away, so the
        // dialog never repeats even if the screen is left early.
        boolean firstShow = LC.preferences.getBoolean("firstShowPages", true);
        if (firstShow){
            new AlertDialog.Builder(PagesActivity.this).
                                      setTitle(R.string.dialog_pages_head).
                                      setMessage(R.string.dialog_pages_text).
                                      setPositiveButton(android.R.string.ok, null).
                                      show();
            LC.preferences.edit().putBoolean("firstShowPages", false).commit();
        }

        // Any editor action, such as Done on the keyboard, acts like tapping the add button;
        // returning false leaves the event to default handling as well.
        textedit_url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                button_add.performClick();
                return false;
            }
        });
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String userPageLink = textedit_url.getText().toString();

                // The field is cleared before the link is parsed, so a rejected link is not kept
                // in the field.
                textedit_url.setText(null);

                String[] split = userPageLink.split("vk.com/");
                if (split.length > 1){
                    String screenName = split[1];
                    addPage(screenName);
                }else{
                    Toast.makeText(LC.context, R.string.toast_pages_fail, Toast.LENGTH_SHORT).show();
                }

            }
        });
        // The adapter wraps the LikeChecker's own list, so removals made through
        // removeAdditionalPage appear after notifyDataSetChanged.
        pagesListAdapter = new PagesListAdapter(this, likeChecker.additionalPages);
        listPages.setAdapter(pagesListAdapter);
        pagesListAdapter.notifyDataSetChanged();

        // A failure while loading the ad is swallowed and does not stop the screen from opening.
        try{
            AdView adView = findViewById(R.id.adView);
            adView.loadAd(LC.buildAdRequest(0));
        }catch (Exception e){}

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public void addPage(String screenName){
        // Cancelling first keeps at most one loading task alive.
        if (LC.isTaskRunning(pageLoader)) pageLoader.cancel(true);
        pageLoader = new PageLoadingTask(this, pagesListAdapter, likeChecker, screenName);
        pageLoader.execute();
    }


    public void removePage(String id){

        likeChecker.removeAdditionalPage(id);
        pagesListAdapter.notifyDataSetChanged();
    }

    public void showProgress(){
        findViewById(R.id.progress_horizontal).setVisibility(View.VISIBLE);
    }
    public void hideProgress(){
        findViewById(R.id.progress_horizontal).setVisibility(View.GONE);
    }

    public static void launch(Activity parent, LikeChecker likeChecker) {
        // The LikeChecker travels in a static field, not in the Intent, so it has to be set before
        // startActivity.
        PagesActivity.likeChecker = likeChecker;
        Intent intent = new Intent(parent, PagesActivity.class);
        parent.startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Consumes every menu item; only Up closes the screen.
        return true;
    }

    @Override
    public void onDestroy(){
        // An unfinished load is cancelled before the activity goes away.
        if (LC.isTaskRunning(pageLoader)) pageLoader.cancel(true);

        super.onDestroy();
    }
}
