/*
 * Fetches one VK user through the execute.getUser API method off the main thread and, on success,
 * opens ScanActivity with the raw response JSON. onPreExecute shows the parent's progress
 * indicator, doInBackground loops until it gets a usable answer or a final error, and
 * onPostExecute hides the indicator again. Errors go into the error field and are shown as a toast
 * through publishProgress, while token changes are posted to the Handler so they run on the thread
 * that built the task.
 */
package com.midevik.likechecker.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.midevik.likechecker.IdActivity;
import com.midevik.likechecker.LC;
import com.midevik.likechecker.R;
import com.midevik.likechecker.ScanActivity;
import com.midevik.likechecker.util.Vk;

import org.json.JSONException;

public class UserLoadingTask extends AsyncTask<Void, Void, Void>
{
	IdActivity parentActivity;
	String id;
	String error;
	Handler postHandler;
	
	public UserLoadingTask(IdActivity parentActivity, String id)
	{	
		this.parentActivity = parentActivity;
		this.id = id;
		
		// new Handler() binds to the constructing thread's Looper, so the task must be created on
		// a thread that has one, normally the main thread.
		postHandler = new Handler();
	}
	
	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		parentActivity.showProgress();
	}


	@Override
	protected Void doInBackground(Void... params)
	{
		// Only a TOO_MANY_REQUESTS response goes around again, after a sleep; every other outcome
		// returns.
		while(true)
		{
			// getRequestToken yields the user token when authorized, otherwise the service token.
			String url = Vk.apiAddress + "execute.getUser?id=" + id + "&func_v=2&v=" + LC.VK_API_VERSION + "&access_token=" + Vk.getRequestToken();
			Vk.Response finalResponse = LC.getJSON(url);
			Log.i("IDActivity", "GET USER: " + id);

			if(finalResponse.JSON != null) {
				try
				{
					// A non-empty execute_errors array ends the task with the first entry's
					// message; if the array is absent the JSONException is ignored and the
					// response counts as a success.
					if(finalResponse.JSON.getJSONArray("execute_errors").length() != 0) {
						error = finalResponse.JSON.getJSONArray("execute_errors").getJSONObject(0).getString("error_msg");
						publishProgress();
						return null;
					}
				} catch (JSONException e) {}
			} else {
				// For these two codes the stored token is cleared through logoutVk, posted to the
				// Handler thread, before the failure toast.
				if(finalResponse.errorCode == Vk.ApiErrors.CANT_GET_APPLICATION || finalResponse.errorCode == Vk.ApiErrors.REVOKE_ACCESS)
				{
					postHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							Vk.logoutVk();
						}
					});
					error = LC.resources.getString(R.string.toast_auth_fail);
					publishProgress();
					return null;
				} else if(finalResponse.errorCode == Vk.ApiErrors.VALIDATION_REQUIRED)
				{
					if(!Vk.isAuthorized())
					{
						postHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								Vk.logoutVk();
							}
						});
						error = "Неавторизованный режим недоступен для Вашего устройства.";
					} else {
						postHandler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// The part of errorMsg after the first "ё" is handed to the auth
								// screen as its URL.
								Vk.authVk(parentActivity, null, finalResponse.errorMsg.split("ё")[1]);
							}
						});
						
						error = "Validation required";
					}
					publishProgress();
					return null;
				} else if(finalResponse.errorCode != Vk.ApiErrors.TOO_MANY_REQUESTS)
				{
					error = finalResponse.errorMsg;
					publishProgress();
					return null;
				}
			}
			
			if(isCancelled())
				return null;
			
			// A null JSON can only reach this point with TOO_MANY_REQUESTS, so the else branch
			// always has a response body to forward.
			if(finalResponse.errorCode == Vk.ApiErrors.TOO_MANY_REQUESTS)
				try
				{
					Thread.sleep(LC.TMR_TIMEOUT);
				} catch (InterruptedException e) {e.printStackTrace();}
			else
			{
				if(isCancelled())
					return null;

				Intent intent = new Intent(parentActivity, ScanActivity.class);
				intent.putExtra("startJson", finalResponse.JSON.toString()).putExtra("needRestore", false);
				parentActivity.startActivity(intent);
				
				return null;
			}
		}
	}
	
	@Override
	protected void onProgressUpdate(Void... empty)
	{
		// Runs on the main thread, which is why the toast is shown here and not in doInBackground.
		Toast.makeText(LC.context, error, Toast.LENGTH_SHORT).show();
	}


	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		// AsyncTask skips this after cancellation, calling onCancelled instead.
		parentActivity.hideProgress();
	}
	
	

}
