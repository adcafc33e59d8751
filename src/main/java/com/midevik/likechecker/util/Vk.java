/*
 * Holds the VK API settings and login state as static members: which token a request carries, the
 * error codes callers compare against, and the entry points to the auth screen. onNewToken is the
 * one method here that changes accessToken, and each change is announced to IdActivity.
 */
package com.midevik.likechecker.util;

import android.app.Activity;

import com.midevik.likechecker.AuthActivity;
import com.midevik.likechecker.IdActivity;

import org.json.JSONObject;

public class Vk
{
	public static final String serviceToken = "YOUR_VK_SERVICE_TOKEN";

	/**
	 * Where the API methods are called; a run or a test may point it at another server.
	 */
	public static String apiAddress = "https://api.vk.com/method/";
	
	public static String accessToken;
	
	/**
	 * Pairs a parsed JSON body with an error message and code; callers check JSON for null before
	 * reading the error fields.
	 */
	public static class Response
	{
		public JSONObject JSON;
		public String errorMsg;
		public int errorCode;
		
		public Response(JSONObject JSON, String errorMsg, int errorCode)
		{
			this.JSON = JSON;
			this.errorMsg = errorMsg;
			this.errorCode = errorCode;
		}
	}
	
	/**
	 * Codes compared against Response.errorCode to choose how a failed call is handled.
	 */
	public static class ApiErrors
	{
		public static final int CANT_GET_APPLICATION = 10;
		public static final int REVOKE_ACCESS = 5;
		public static final int TOO_MANY_REQUESTS = 6;
		public static final int WALL_GET_LIMIT = 666;
		public static final int VALIDATION_REQUIRED = 17;
	}
	
	public static void authVk(Activity parentActivity, Runnable onSuccessTask)
	{
		AuthActivity.launch(parentActivity, onSuccessTask);
	}
	
	public static void authVk(Activity parentActivity, Runnable onSuccessTask, String authURL) 
	{
		AuthActivity.launch(parentActivity, onSuccessTask, authURL);
	}


	public static void logoutVk() {
		// Logging out is setting a null token, which also notifies IdActivity.
		onNewToken(null);
	}

	public static void onNewToken(String newToken) {
		accessToken = newToken;
		IdActivity.notifyAuthChanged();
	}

	public static String getRequestToken() {
		// With no user token, requests fall back to serviceToken so they always carry a token.
		if(!isAuthorized())
			return serviceToken;
		else
			return accessToken;
	}

	public static boolean isAuthorized() {
		return accessToken != null;
	}

}
