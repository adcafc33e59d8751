/*
 * Runs the scan screen for one LikeChecker, which onCreate builds from the "startJson" and
 * "needRestore" Intent extras. Two fragments, the scan tab at position 0 and the list tab at
 * position 1, live in a ViewPager kept in step with the action bar tabs in both directions. The
 * public report methods carry out a scan's side effects: start shows progress, rebuilds the
 * ongoing notification and takes a Wi-Fi lock, and progress updates the subtitle and notification.
 * Finish or cancel hides progress, releases the lock and makes the notification final or removes
 * it. Tapping the notification reopens this activity with needRestore set, and display sizes
 * computed in onCreate are kept in public static fields.
 */
package com.midevik.likechecker;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.RingtoneManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.midevik.likechecker.adapters.ScanPagerAdapter;
import com.midevik.likechecker.util.LikeChecker;

public class ScanActivity extends AppCompatActivity {

    public ViewPager viewPager;
    public ActionBar actionBar;
    private ScanPagerAdapter scanPagerAdapter;
    public LikeChecker likeChecker;
    /**
     * Created in onCreate; acquired in reportScanStarted and released on the finish, cancel or
     * destroy path.
     */
    private WifiManager.WifiLock wifiLock;

    /**
     * Shared by the channel created on Android O and newer and by the notification builder.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "scan";
    private NotificationManager notificationManager;
    private Intent notificationIntent;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Every scan notification uses this one id, so each notify replaces the previous notification.
     */
    private static final int NOTIFICATION_ID = 7;

    public static int DISPLAY_WIDTH;
    public static float scale;

    public static int PHOTO_MARGIN;
    public static int PHOTOLINE_WIDTH;

    public static int JUST_5DP;
    String startJson;
    boolean needRestore;
    /**
     * Stays true for one second after a back press during a scan; a second press inside that
     * window leaves the screen.
     */
    boolean doubleBackToExitPressedOnce = false;
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Has to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        setContentView(R.layout.activity_scan);
        // The progress bar stays hidden until a scan is reported as started.
        hideProgress();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int orientation = getResources().getConfiguration().orientation;

        scale = displayMetrics.density;

        // Portrait takes the width and landscape takes the height, so the value is the same screen
        // side in either orientation.
        if(orientation == Configuration.ORIENTATION_PORTRAIT){
            DISPLAY_WIDTH = displayMetrics.widthPixels;
        }else{
            DISPLAY_WIDTH = displayMetrics.heightPixels;
        }


        // 0.5 dp in pixels, rounded to nearest: density 2 gives (int)(1.0 + 0.5) = 1, and density
        // 3 gives (int)(1.5 + 0.5) = 2.
        PHOTO_MARGIN = (int)(0.5 * scale + 0.5);

        // 5 dp rounded the same way: density 1.5 gives (int)(7.5 + 0.5) = 8.
        JUST_5DP = (int)(5 * scale + 0.5f);

        // Both extras come from the launching Intent or from the notification Intent built in
        // initNotifications, which carries the same startJson with needRestore true.
        startJson = getIntent().getStringExtra("startJson");
        needRestore = getIntent().getBooleanExtra("needRestore", false);
        likeChecker = new LikeChecker(this, needRestore);
        likeChecker.createUser(startJson);

        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        viewPager = findViewById(R.id.pager);

        // Swiping the pager selects the matching tab; the tab listener below does the reverse, so
        // the two stay in sync both ways.
        ViewPager.OnPageChangeListener pagerListener = new ViewPager.SimpleOnPageChangeListener(){
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                actionBar.setSelectedNavigationItem(position);
            }
        };

        FragmentManager fm = getSupportFragmentManager();
        // Clearing first leaves this listener as the only one.
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(pagerListener);

        // The array order fixes positions 0 (scan) and 1 (list), which getScanFragment and
        // getListFragment look up by tag.
        scanPagerAdapter = new ScanPagerAdapter(fm, new Fragment[]{new FragmentTabScan(), new FragmentTabList()});
        viewPager.setAdapter(scanPagerAdapter);

        ActionBar.TabListener tabListener = new ActionBar.TabListener(){
            @Override
            public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
                viewPager.setCurrentItem(tab.getPosition());
            }
            @Override
            public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {}
            @Override
            public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {}
        };
        ActionBar.Tab tabscan = actionBar.newTab().setText(R.string.item_scan_text).setTabListener(tabListener);
        actionBar.addTab(tabscan);
        ActionBar.Tab tablist = actionBar.newTab().setText(R.string.item_list_text).setTabListener(tabListener);
        actionBar.addTab(tablist);

        // Raises the priority of the thread running onCreate, which is the main thread.
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        initNotifications();
        // When reopened from the notification, the old notification is removed.
        if (needRestore) cancelNotifications();

        WifiManager manager = (WifiManager) LC.context.getSystemService(Context.WIFI_SERVICE);
        // The full Wi-Fi lock is only created here; reportScanStarted acquires it.
        wifiLock = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "LikeChecker-WiFi");

        // The intro dialog appears at most once per process because the static flag is cleared
        // here; writePrefs makes that lasting.
        if (LC.isFirstLaunch){
            new AlertDialog.Builder(ScanActivity.this).
                    setTitle(R.string.dialog_stupid_head).
                    setMessage(R.string.dialog_stupid_text).
                    setPositiveButton(android.R.string.ok, null).
                    show();
            LC.isFirstLaunch = false;
        }

    }

    private void initNotifications(){
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only on Android O and newer; low importance posts without sound.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "Scan", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationIntent = new Intent(this, ScanActivity.class);
        notificationIntent.putExtra("needRestore", true)
                .putExtra("startJson", startJson);
        // Setting the action to startJson keeps PendingIntents for different startJson values
        // apart. Intent matching compares actions but ignores extras, and FLAG_UPDATE_CURRENT
        // would otherwise overwrite the extras of a matching one.
        notificationIntent.setAction(startJson);
        // SINGLE_TOP reuses this activity when it is already on top instead of stacking a new
        // instance.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(LC.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setContentTitle(LC.resources.getString(R.string.app_name))
                .setSmallIcon(R.drawable.ic_like_white, 0);

        // reportProgress sets the time and ongoing flag again, and reportScanFinished replaces
        // them with the current time and a dismissible notification.
        notificationBuilder.setWhen(0);

        notificationBuilder.setOngoing(true);

        notificationBuilder.setContentIntent(pendingIntent);
    }
    public void showProgress(){
        findViewById(R.id.progress_horizontal).setVisibility(View.VISIBLE);
    }
    public void hideProgress(){
        findViewById(R.id.progress_horizontal).setVisibility(View.GONE);
    }
    public void setSubtitle(String subtitle){
        actionBar.setSubtitle(subtitle);
    }
    public void showListLabel(){
        FragmentTabList ftl = getListFragment();
        if (ftl!=null) ftl.showListLabel();
    }
    public void hideListLabel(){
        FragmentTabList ftl = getListFragment();
        if (ftl!=null) ftl.hideListLabel();
    }
    public void reportScanStarted(){
        showProgress();
        // Rebuilding the builder resets the title, sound, auto-cancel and time that an earlier
        // reportScanFinished changed.
        initNotifications();

        // Held until reportScanCanceled, reportScanFinished or onDestroy releases it.
        wifiLock.acquire();

        supportInvalidateOptionsMenu();
        updateStartButton(true);
    }

    /**
     * Example: now 3 and max 10 give a notification progress bar at 3 of 10 and text joined from
     * the notify_page and notify_from strings, with the count of likeChecker.posts as content
     * info.
     */
    public void reportProgress(int now, int max) {
        String strNotify = LC.resources.getString(R.string.notify_page)
                + String.valueOf(now)
                + LC.resources.getString(R.string.notify_from)
                + String.valueOf(max);
        setSubtitle(strNotify);
        notificationBuilder
                .setWhen(0)
                .setOngoing(true)
                .setContentText(strNotify)
                .setProgress(max, now, false)
                .setContentInfo(LC.resources.getString(R.string.notify_found) + String.valueOf(likeChecker.posts.size()));

        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }
    public void reportScanCanceled(){
        hideProgress();
        cancelNotifications();

        // Released only if held; releasing a reference-counted Wi-Fi lock that is not held throws.
        if (wifiLock.isHeld()) wifiLock.release();

        supportInvalidateOptionsMenu();
        setSubtitle(LC.resources.getString(R.string.notify_found) + String.valueOf(likeChecker.posts.size()));
        Toast toast = Toast.makeText(LC.context, LC.resources.getString(R.string.toast_stopped), Toast.LENGTH_SHORT);
        toast.show();
        updateStartButton(false);
    }
    public void reportScanFinished() {
        hideProgress();
        wifiLock.release();

        supportInvalidateOptionsMenu();
        // When no posts were found, the list tab shows the nothing-found text.
        if (likeChecker.posts.size() == 0) setListLabelText(LC.resources.getString(R.string.textview_nothing_fail_text));
        updateStartButton(false);

        String strNotify = LC.resources.getString(R.string.notify_found) + String.valueOf(likeChecker.posts.size());
        setSubtitle(strNotify);
        // The final notification gets the current time, becomes dismissible, plays the default
        // notification sound and drops the bar via setProgress(0, 0, false); auto-cancel removes
        // it when tapped.
        notificationBuilder
                .setWhen(System.currentTimeMillis())
                .setOngoing(false)
                .setContentTitle(LC.resources.getString(R.string.notify_end))
                .setContentText(strNotify)
                .setContentInfo(null)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setProgress(0, 0, false)
                .setAutoCancel(true).
        setOngoing(false);
        notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    public void cancelNotifications(){
        // cancelAll removes every notification of this app, not only NOTIFICATION_ID.
        if (notificationManager!=null) notificationManager.cancelAll();
    }
    public void setListLabelText(String txt) {
        FragmentTabList ftl = getListFragment();
        if (ftl!= null) ftl.setListLabelText(txt);
    }

    public void updateStartButton(boolean running) {
        FragmentTabScan fts = getScanFragment();
        if (fts!=null) fts.updateStartButton(running);
    }
    
    public void onBackPressed() {
        // During a scan, leaving takes two back presses within 1000 ms; otherwise a single press
        // finishes the screen.
        if (likeChecker.isScanRunning()) {
            if (doubleBackToExitPressedOnce) {
                super.onBackPressed();
                return;
            }
            doubleBackToExitPressedOnce = true;
            Toast.makeText(this, getResources().getString(R.string.toast_exit), Toast.LENGTH_SHORT).show();
            // Resets the flag after one second, so a later single press only shows the toast
            // again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    doubleBackToExitPressedOnce = false;
                }
            }, 1000);
        }
        else{
            finish();
            super.onBackPressed();
        }

    }
    protected void onStart() {
        try {
            super.onStart();
        }catch (Exception e){
            // If super.onStart throws, the whole process ends instead of the exception
            // propagating.
            System.exit(0);

        }
    }
    @Override
    protected void onStop(){
        super.onStop();

        // Posts are saved each time the screen stops while a scan is still running.
        if (likeChecker.isScanRunning()) likeChecker.savePosts();
    }

    protected void onDestroy(){
        super.onDestroy();

        // Releases the lock, tears down the LikeChecker and removes the notifications, including
        // any ongoing progress notification.
        if (wifiLock.isHeld()) wifiLock.release();

        if (likeChecker!=null) likeChecker.destroy();

        cancelNotifications();
    }
    // ViewPager adapters tag their fragments as "android:switcher:<pager id>:<position>"
    @Nullable
    private FragmentTabScan getScanFragment() {
        // Position 0 is the scan tab. The result is null until the pager has added that fragment,
        // which is why every caller checks for null.
        String tag = "android:switcher:" + viewPager.getId() + ":" + "0";
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f instanceof FragmentTabScan) {
            return (FragmentTabScan) f;
        } else {
            return null;
        }
    }

    @Nullable
    private FragmentTabList getListFragment() {
        // Position 1 is the list tab; the result is null until that fragment exists.
        String tag = "android:switcher:" + viewPager.getId() + ":" + "1";
        Fragment f = getSupportFragmentManager().findFragmentByTag(tag);
        if (f instanceof FragmentTabList) {
            return (FragmentTabList) f;
        } else {
            return null;
        }
    }
}
