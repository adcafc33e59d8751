/*
 * Holds process-wide state in static fields that onCreate fills: the app context, resources,
 * default shared preferences, package info, a Gson instance and the configured image loader. It
 * also offers helpers for fetching JSON over HTTP, checking connectivity, choosing word endings
 * and testing task state. onCreate must finish before other code reads these fields. readPrefs
 * runs last because it needs preferences; it loads the launch flags, the Recent list and the
 * stored token, and writePrefs stores them back. getJSON turns every response or failure into a
 * Vk.Response that carries either a JSONObject, or a message and an error code.
 */
package com.midevik.likechecker;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.midevik.likechecker.model.Recent;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.midevik.likechecker.util.Vk;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LC extends Application {

    public static final int TMR_TIMEOUT = 600;
    public static final String VK_API_VERSION = "5.131";
    public static SharedPreferences preferences;
    public static boolean isFirstLaunch;
    public static boolean isRated;
    public static int launchCount;
    public static Resources resources;
    public static Context context;
    public static Recent recent;
    public static PackageInfo packageInfo;
    public static Gson gson;
    public static ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Default display options given to the image loader in onCreate. Images loaded from network or
     * disc fade in over 420 ms, but images from memory do not. They are scaled to the exact target
     * size and decoded as RGB_565 (2 bytes per pixel instead of 4 for ARGB_8888), and cached in
     * both memory and disc.
     */
    public static DisplayImageOptions imageFadeOption = new DisplayImageOptions.Builder()
            .displayer(new FadeInBitmapDisplayer(420, true, true, false))
            .imageScaleType(ImageScaleType.EXACTLY)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    /**
     * Shows the camera_b drawable while loading and shrinks by powers of two (1/2, 1/4 and so on)
     * rather than to the exact size, with no fade.
     */
    public static DisplayImageOptions imageNoFadeOption = new DisplayImageOptions.Builder()
            .showStubImage(R.drawable.camera_b)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .build();

    public void onCreate(){
        super.onCreate();
    
        // The application context is stored first because resources, preferences and static
        // helpers such as isNetworkConnected all go through it.
        context = getApplicationContext();
    
        resources = context.getResources();
    
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    
        try{
            // Supplies versionCode, which getJSON puts into its User-Agent header.
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        }catch (PackageManager.NameNotFoundException e){
            Log.e("LC", e.toString());
        }
    
        gson = new Gson();
    
        // The loader singleton must be initialised here before any image is displayed; the
        // imageLoader field above is the same getInstance() singleton. The disc cache is capped at
        // 7 * 1024 * 1024 = 7,340,032 bytes, and only one size of each image is kept in memory.
        ImageLoaderConfiguration config =
                new ImageLoaderConfiguration.Builder(getApplicationContext())
                        .defaultDisplayImageOptions(imageFadeOption)
                        .denyCacheImageMultipleSizesInMemory()
                        .threadPriority(-2)
                        .discCacheSize(7 * 1024 * 1024)
                        .build();
        ImageLoader.getInstance()
                .init(config);
    
        // Runs last because it reads from the preferences set above.
        readPrefs();

    }

    public void onLowMemory() {
        System.gc();
        super.onLowMemory();
    }

    public static void readPrefs(){
        // Defaults when nothing is stored: first launch true, not rated, launch count 1.
        isFirstLaunch = preferences.getBoolean("isFirstLaunch", true);
        isRated = preferences.getBoolean("isRated", false);
        launchCount = preferences.getInt("launchCount", 1);
        // Keeps launchCount in 1..7. writePrefs stores launchCount + 1, so a stored 7 is read as 7
        // and saved as 8, and the next read turns 8 back into 1.
        if (launchCount > 7) launchCount = 1;

        // Rebuilt from the string that writePrefs saved with recent.toString(); null is passed
        // when the key is absent.
        recent = new Recent(preferences.getString("recent", null));
    
        // The stored token, or null if none was saved, goes to Vk.onNewToken; writePrefs saves
        // Vk.accessToken under the same key.
        Vk.onNewToken(preferences.getString("tokenVk", null));
    }


    public static AdRequest buildAdRequest(int code){
        // Maps 0 to unknown, 1 to female and any other value, negatives included, to male, reusing
        // the parameter to hold the AdRequest constant.
        code = code == 0 ? AdRequest.GENDER_UNKNOWN : code == 1 ? AdRequest.GENDER_FEMALE : AdRequest.GENDER_MALE;
        return new AdRequest.Builder().setGender(code).build();
    }

    public static void writePrefs(){
        // Always clears isFirstLaunch and increments the count. commit writes synchronously, so
        // the calling thread waits for the disk write.
        preferences.edit()
                .putBoolean("isFirstLaunch", false)
                .putInt("launchCount", launchCount + 1)

                .putString("tokenVk", Vk.accessToken)
                .putString("recent", recent.toString())
                .commit();
    }

    /**
     * Blocks on network I/O, so on Android it has to run off the main thread. It opens the
     * connection with 5 s connect and read timeouts, reads the whole body as UTF-8 and parses it
     * as a JSON object. The result is the parsed object with code 0, or null data with a message
     * and a code.
     */
    public static Vk.Response getJSON(String url){
        // Network and parsing failures are reported with code 42
        InputStream is;
        try{
            URL nurl = new URL(url);
            URLConnection connection = nurl.openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("User-Agent", "VK LikeChecker Android/" + String.valueOf(packageInfo.versionCode) + " author@mail.example");
            is = connection.getInputStream();
        }catch (Exception e){
            return new Vk.Response(null, e.getMessage(), 42);
        }

        String strJSON;
        try{
            // Lines are rejoined with "\n", so the parsed text keeps its line breaks; the 8-char
            // buffer size changes only how the stream is read in chunks.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"), 8);
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null){
                sb.append(line).append("\n");
            }
            is.close();
            strJSON = sb.toString();
        }catch (Exception e){
            // Closes the stream on the failure path as well; an error from close itself is
            // dropped.
            try{ is.close(); }catch (Exception ignored){}
            return new Vk.Response(null, e.getMessage(), 42);
        }

        JSONObject jo;
        try{
            jo = new JSONObject(strJSON);
        
            // A body without an error object counts as success, even when execute_errors is
            // present.
            if (jo.isNull("error")){
                if (!jo.isNull("execute_errors")){
                    JSONArray errors = jo.getJSONArray("execute_errors");
                    // Only the first execute error is examined. Any other first code falls
                    // through, and the whole object is returned with code 0.
                    JSONObject err = errors.getJSONObject(0);
                
                    // An execute error with code 6 is reported as 666
                    int code = err.optInt("error_code");
                    if (code == Vk.ApiErrors.TOO_MANY_REQUESTS) return new Vk.Response(null, null, Vk.ApiErrors.WALL_GET_LIMIT);

                }
                return new Vk.Response(jo, null, 0);
            }else{
                JSONObject error = jo.getJSONObject("error");
                // getInt and getString throw JSONException if these keys are missing, which the
                // catch below turns into code 42.
                int code = error.getInt("error_code");
                String message = error.getString("error_msg");
                // For code 17 the redirect URI is appended after an 'ё' separator
                if (code == Vk.ApiErrors.VALIDATION_REQUIRED) message += "ё" + error.getString("redirect_uri");
            
                return new Vk.Response(null, message, code);
            }
        
        }catch (JSONException je){
            return new Vk.Response(null, je.getMessage(), 42);
        }
    
    }
    /**
     * A network that is still connecting counts as connected; with no active network the
     * NetworkInfo is null and the answer is false.
     */
    public static boolean isNetworkConnected(){
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ni != null && ni.isConnectedOrConnecting();
    }

    /**
     * Wi-Fi counts as fast. On mobile, the subtypes listed as true are fast, while 1xRTT, CDMA,
     * EDGE, GPRS, iDEN and any unlisted subtype are slow. Every other network type is slow. Any
     * exception, for example when no network is active and info is null, makes the method answer
     * true.
     */
    public static boolean isConnectionFast(){
        try{
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            int type = info.getType();
            int subType = info.getSubtype();

            if (type == ConnectivityManager.TYPE_WIFI) return true;
            else if (type == ConnectivityManager.TYPE_MOBILE){
                switch (subType){
                    case TelephonyManager.NETWORK_TYPE_1xRTT:return false;
                    case TelephonyManager.NETWORK_TYPE_CDMA:return false;
                    case TelephonyManager.NETWORK_TYPE_EDGE:return false;
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:return true;
                    case TelephonyManager.NETWORK_TYPE_GPRS:return false;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:return true;
                    case TelephonyManager.NETWORK_TYPE_HSPA:return true;
                    case TelephonyManager.NETWORK_TYPE_HSUPA:return true;
                    case TelephonyManager.NETWORK_TYPE_UMTS:return true;
                    case TelephonyManager.NETWORK_TYPE_EHRPD:return true;
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:return true;
                    case TelephonyManager.NETWORK_TYPE_HSPAP:return true;
                    case TelephonyManager.NETWORK_TYPE_IDEN:return false;
                    case TelephonyManager.NETWORK_TYPE_LTE:return true;
                    default:
                        return false;
                }
            }
            else{
                return false;
            }
        } catch (Exception e){
            return true;
        }
    }

    /**
     * Picks one of three word forms for a count: endings[0] when the last digit is 1, endings[1]
     * for 2 to 4, endings[2] otherwise, and endings[2] whenever the last two digits are 11 to 19.
     * Examples: 21 gives endings[0], 112 gives endings[2] (remainder 12), 103 gives endings[1].
     * Negative numbers give negative remainders and fall to endings[2]. The array needs at least
     * three entries.
     */
    public static String getNumEnding(int number, String[] endings){
        int ost100 = number % 100;
        String ending;
    
        if (ost100 >= 11 && ost100 <= 19){
            ending = endings[2];
        }else{
            int ost10 = ost100 % 10;
            switch (ost10){
                case 1:ending = endings[0];break;
                case 2:case 3:case 4:ending = endings[1];break;
                default:ending = endings[2];break;
            }
        }
    
        return ending;
    }

    /**
     * Accepts null. A task that is PENDING, FINISHED, or cancelled while running counts as not
     * running.
     */
    public static boolean isTaskRunning(AsyncTask task){
        return task != null && task.getStatus().equals(AsyncTask.Status.RUNNING) && !task.isCancelled();
    }
    
}
