/*
 * A background task for connecting and logging in through an XmppFacade, with public integer codes
 * for the connection and login phases. Its background step returns null, its post-execute step
 * does nothing, and cancelling only logs.
 */
package com.zaltetro.lib.service;

import android.os.AsyncTask;
import android.util.Log;

public class LoginAsyncTask extends AsyncTask<XmppFacade, Integer, Boolean> {

	private static final String TAG = LoginAsyncTask.class.getSimpleName();

	public static final int STATE_CONNECTION_RUNNING = 0;
	public static final int STATE_LOGIN_RUNNING = 1;
	public static final int STATE_LOGIN_SUCCESS = 2;
	public static final int STATE_LOGIN_FAILED = 3;
	
	private String mErrorMessage;
	
	public LoginAsyncTask(){
		
		Log.d(TAG, "LoginAsyncTask.Construction");
	}

	protected Boolean doInBackground(XmppFacade... facade) {
		return null;
	}

	@Override
	protected void onPostExecute(Boolean result) {
	}
	
	@Override
    protected void onCancelled() {
        Log.d(TAG, "LoginAsyncTask.onCancelled");
    }

	/**
	 * Logs the call, then returns the stored error text.
	 */
	public String getErrorMessage() {
		Log.d(TAG, "LoginAsyncTask.getErrorMessage");
		return mErrorMessage;
	}
	
}
