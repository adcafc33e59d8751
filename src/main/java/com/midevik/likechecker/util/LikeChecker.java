/*
 * Keeps the state of one scan session for ScanActivity: the target user built from the startJson
 * response, the found posts, the extra pages kept in preferences, and the scan interval. startScan
 * runs at most one ScanTask at a time, and the on* callbacks forward its progress to the activity.
 * Posts and pages are written to SharedPreferences so they outlive the activity, and
 * generateReport writes the current posts to an HTML file on external storage.
 */
package com.midevik.likechecker.util;

import android.os.AsyncTask;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.reflect.TypeToken;
import com.midevik.likechecker.LC;
import com.midevik.likechecker.R;
import com.midevik.likechecker.ScanActivity;
import com.midevik.likechecker.adapters.FeedListAdapter;
import com.midevik.likechecker.model.AdditionalPage;
import com.midevik.likechecker.model.Post;
import com.midevik.likechecker.model.User;
import com.midevik.likechecker.tasks.ScanTask;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Type;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class LikeChecker
{
	public ScanActivity parentActivity;
	public ArrayList<Post> posts = new ArrayList<Post>();
	public ArrayList<AdditionalPage> additionalPages = new ArrayList<AdditionalPage>();
	
	public int interval; //интервал проверки, в часах.
	public int appUserSex; //пол владельца токена.
	public int intervalFactor = 1; //фактор времени интервала, 1 по умолчанию.
	public User user; //целевой пользователь.
	
	public FeedListAdapter feedListAdapter;
	
	public boolean isUserReady = false;
	public boolean isNeedPhotos = false;
	
	private ScanTask scanTask;
	
	/**
	 * Pages load before the posts list is cleared and, when restore is true, refilled from
	 * preferences.
	 */
	public LikeChecker(ScanActivity parentActivity, boolean restore)
	{
		this.parentActivity = parentActivity;
		// The adapter is handed the posts list, so later changes to posts are followed by
		// notifyDataSetChanged.
		feedListAdapter = new FeedListAdapter(parentActivity, posts);

		loadAdditionalPages();			

		posts.clear();
		if(restore) 
			restorePosts();
	}
	

	/**
	 * Expects a top-level response object holding the user fields, a data object that is added to
	 * LC.recent, and app_user.sex.
	 */
	public void createUser(String JSONString)
	{
		try
		{
			JSONObject json = new JSONObject(JSONString);
			JSONObject userJson = json.getJSONObject("response");

			user = new User(userJson);
			LC.recent.add(userJson.getJSONObject("data"));
			appUserSex = userJson.getJSONObject("app_user").getInt("sex");
		} catch (JSONException e) {e.printStackTrace();}
		
		isUserReady = true;
	}
	
	private void restorePosts()
	{
		// Reads the Gson JSON that savePosts wrote under the same key; with nothing saved, posts
		// stays empty.
		String jsonString = LC.preferences.getString("savedPosts", null);
		if(jsonString != null)
		{
			Type postListType = new TypeToken<ArrayList<Post>>(){}.getType();
			ArrayList<Post> posts = LC.gson.fromJson(jsonString, postListType);
			
			this.posts.addAll(posts);
		}
	}
	
	public void savePosts()
	{
		String jsonString = LC.gson.toJson(posts);
		LC.preferences.edit().putString("savedPosts", jsonString).commit();
	}
	
	//Страницы

	public void addAdditionalPage(AdditionalPage newPage)
	{
		// Index 0 puts the newest page first; the whole list is rewritten to preferences on each
		// add.
		additionalPages.add(0, newPage);
		saveAdditionalPages();
	}

	private void loadAdditionalPages() {
		//Постоянная память
		String savedPagesString = LC.preferences.getString("pages", null);
        if (savedPagesString != null) {
        	// Pages are joined with "%#" by saveAdditionalPages. An empty saved string splits into
        	// one empty item whose parse throws, leaving the list empty; a bad entry stops loading
        	// there, keeping the pages before it.
        	String[] jsonArray = savedPagesString.split("%#");
			additionalPages.clear();

            try {
				for (String pageJson : jsonArray)
                	additionalPages.add(new AdditionalPage(new JSONObject(pageJson)));
            } catch (JSONException e) {
            	e.printStackTrace();
                Log.e("LikeChecker", "JSON exception while loading pages: " + e.getMessage());
            }
        }
	}

	private void saveAdditionalPages()
	{
		//Постоянная память
		String jsonString = "";
		for(AdditionalPage page : additionalPages)
			jsonString += page.jsonString + "%#";

		// Drops the trailing separator: pages A and B give "A%#B%#", stored as "A%#B".
		if(jsonString.length() != 0)
			jsonString = jsonString.substring(0, jsonString.length() - 2);

		LC.preferences.edit().putString("pages", jsonString).commit();
	}

	public void removeAdditionalPage(String id)
	{
		Iterator<AdditionalPage> i = additionalPages.iterator();
        while (i.hasNext())
		{
            AdditionalPage page = i.next();
            // Removes only the first page with this id, and saves only if one was found.
            if(page.id.equals(id))
			{
                i.remove();
                saveAdditionalPages();

                break;
            }
        }
	}


	
	//Сканирование
	public void setScanInterval(int n, int f)
	{
		// The effective interval is n times f; for example n = 2 and f = 24 give 48.
		interval = n;
		intervalFactor = f;
	}

	public int getWorkingInterval()
	{
		return interval * intervalFactor;
	}
	
	public void startScan(boolean isNeedPhotos)
	{
		// The flag is stored even when a scan is already running, but no second ScanTask is
		// started.
		this.isNeedPhotos = isNeedPhotos;
		
		if(!isScanRunning())
		{
			scanTask = new ScanTask(this);
			scanTask.execute();
		}
	}
	
	public void cancelScan()
	{
		// cancel(true) also interrupts the worker thread if it is blocked.
		if(isScanRunning())
			scanTask.cancel(true);
	}
	
	public boolean isScanRunning()
	{
		return LC.isTaskRunning(scanTask);
	}
	
	public boolean canProcessPosts()
	{
		return !isScanRunning() && posts.size() != 0;
	}
	
	public boolean isScanSuccess()
	{
		// True only for a task that ran to completion without cancellation and left at least one
		// post.
		return scanTask != null && scanTask.getStatus().equals(AsyncTask.Status.FINISHED) && !scanTask.isCancelled() && posts.size() != 0;
	}
	
	public void onScanStarted()
	{
		// Clears the old results before the activity reports that a scan has begun.
		prepareList();
		parentActivity.reportScanStarted();
	}
	
	public void onReportProgress(int current, int total)
	{
		parentActivity.reportProgress(current, total);
	}

	public void onScanFinished()
	{
		parentActivity.reportScanFinished();
	}
	
	public void onScanCanceled()
	{
		parentActivity.reportScanCanceled();
	}
	
	

	public void destroy()
	{
		cancelScan();
	}
	
	//формирование списка
	public void prepareList()
	{	    
	    posts.clear();
	    // resume is called before the refresh so the adapter sees the emptied list.
	    feedListAdapter.resume();

 	    feedListAdapter.notifyDataSetChanged();
	}

	public void orderPostsByDate()
	{
		Collections.sort(posts, new Post.PostDateComparator());
		feedListAdapter.notifyDataSetChanged();
	}

	public void generateReport()
	{		
		// The report name joins the user name and today's date in the device's locale format.
		String docTitle = user.name + " " + DateFormat.getDateInstance().format(new Date());
		File reportFile = null;
		File directory = null;
		String exportDir;
		String end = ".htm";
		
		try
		{		
			// The report goes to a LikeChecker folder on external storage; a failure here shows a
			// toast and ends the method.
			directory = new File(Environment.getExternalStorageDirectory(), "LikeChecker");
			
			if(!directory.exists())
				directory.mkdir();
					
			exportDir = directory.getPath();
			
			try
			{
				reportFile = new File(directory, docTitle + end);			
				// A failure to create the file is only logged, and writing is still attempted.
				reportFile.createNewFile();
			} catch (Exception e){e.printStackTrace();}					
		
		} catch (Exception e)
		{
			Toast.makeText(LC.context, LC.resources.getString(R.string.toast_report_fail), Toast.LENGTH_SHORT).show();	                	
			return;
		}
		
		String text = "";
		text += "<html>\n<head>";
		text += "\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />";
		text += "\n<title>" + escapeHtml(docTitle) + "</title>";
		
		//стили
		text += "\n<style type=\"text/css\">";
		
		text += "\nbody { background-color: #F9F9F9; font-family:Calibri; font-size:18px}";
		text += "\np { font-family:Calibri; font-size:18px; font-weight:normal;}";
		text += "\nh2 { font-family:Calibri; }";
		text += "\na { color:#fa500f;}";
		text += "\n.post { color:#000000;}";
		text += "\n.post:visited {color:#999; }";		
		
		text += "\n</style>";
		
		text += "\n</head>";
		
		text += "\n<body>";
		text += "\n<p align=\"center\">Сгенерировано приложением <a href=\"http://app-home.example/\" target=\"_blank\">VK LikeChecker</a></p>";
		
		text += "\n<div>";
		// Every value placed in the markup passes through escapeHtml, so user text cannot break
		// the tags.
		text += "\n<img src=\"" + escapeHtml(user.photo) +"\" width=\"200\" height=\"200\" style=\"float:left; padding-right:10;\"/>";
		text += "\n<h2><a href=\"http://vk.com/id" + escapeHtml(user.id) + "\" target=\"_blank\">" + escapeHtml(user.name) + "</a></h2>";
		
		text += "\nПроверка выполнена: " + new Date().toLocaleString() + "<br>";
		// The hour count and three word forms are passed to LC.getNumEnding to pick the ending
		// that follows the number.
		text += "\nЗа время: " + String.valueOf(getWorkingInterval()) +
				LC.getNumEnding(getWorkingInterval(), new String[]{" последний час", " последних часа", " последних часов"}) + "<br>";
		text += "\nНайдено: " + String.valueOf(posts.size());
		text += "\n<div style=\"clear: both;\"></div>";
		text += "\n</div> <br>";
		
		
		String curPost;
		for(int i = 0 ; i < posts.size(); i++)
		{
			curPost = escapeHtml(posts.get(i).url);
			text += "\n<a class=\"post\" href=\"" + curPost + "\" target=\"_blank\">" + curPost + "</a><br>";	
		}
		
		text += "\n</body>\n</html>";
		
		try
		{
			FileOutputStream out = new FileOutputStream(reportFile);
			// getBytes() uses the platform default charset, which on Android is UTF-8, matching
			// the meta tag.
			out.write(text.getBytes());
			out.flush();
			out.close();
		}catch (Exception e){
			Toast.makeText(LC.context, LC.resources.getString(R.string.toast_report_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		
		// The toast shows the folder and title without the .htm ending.
		Toast.makeText(LC.context, LC.resources.getString(R.string.toast_report_saved) + exportDir + "/" + docTitle, Toast.LENGTH_SHORT).show();
	}

	private static String escapeHtml(Object value)
	{
		// String.valueOf turns a null value into the text "null" before encoding.
		return TextUtils.htmlEncode(String.valueOf(value));
	}
}
