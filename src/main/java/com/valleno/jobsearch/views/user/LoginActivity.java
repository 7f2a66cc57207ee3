/*
 * Runs the sign-in screen for email/password or Facebook login, and opens a reset-password dialog
 * from a link drawn in a WebView. Email login sends the typed credentials to ProvenAPI.login,
 * which answers with a String[] whose first entry is the success flag and whose second entry is
 * the response body. Facebook login authorizes, then fetches the "me" profile off the UI thread.
 * Both paths end in saveLoginInfo, which fills the "proven.properties" preferences and the shared
 * MobileUser state, marks the user authenticated and starts a data sync before the activity
 * finishes. Authorization completes only when onActivityResult hands results back to the same
 * Facebook instance.
 */
package com.valleno.jobsearch.views.user;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.JobSearchApplication;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.ViewHelper;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also listens for editor actions on the password field, so the keyboard's Done key submits the
 * login.
 */
public class LoginActivity extends AbstractBaseActivity implements TextView.OnEditorActionListener {

	// Facebook
    private Facebook facebook = new Facebook(Constants.getFacebookAppId());
	
	// Dialog for reset password
	private Dialog resetPasswordDialog;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proven_login_screen);

        // The up arrow's tap arrives as android.R.id.home in onOptionsItemSelected, which closes
        // the screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        initUI();
    }
	
	/**
	 * JavaScript is switched on in the WebView, but the page is a single static link, and
	 * CustomWebViewClient turns any tap on it into the reset dialog.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI() {
		
		CheckpointLogger.getInstance().passCheckpoint("Show Login");
		
		// If a view is missing from the layout, the NullPointerException is swallowed and the
		// steps after it are skipped.
		try{
			String html =	"<html><head> \n<style type=\"text/css\"> \n" +
					"body {font-family: \"helvetica\"; font-size: 14px;}\n" +
					"a { color: #555555; font-size: 14px; text-shadow: 0 1px 0 #FFFFFF; }" +
					"</style> \n</head> \n" +
					"<p style='text-align: center;'><a href=\"forgot_password\"><b>Forgot Password?</b></a></p>" +
					"</html>";
			
			WebView forgotPasswordText = (WebView) findViewById(R.id.ForgotPasswordText);
			// Color 0 is fully transparent, so the screen background shows behind the link.
			forgotPasswordText.setBackgroundColor(0);
			
			forgotPasswordText.getSettings().setJavaScriptEnabled(true);
			forgotPasswordText.setWebViewClient(new CustomWebViewClient());
			forgotPasswordText.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	
			TextView passwordText = (TextView) findViewById(R.id.PasswordText);
			
			// Done on this field reaches onEditorAction, which calls doLogin.
			passwordText.setOnEditorActionListener(this);
		
		}catch(NullPointerException npe){}
	}
	
	/**
	 * The profile request runs in doInBackground off the UI thread. The JSON is parsed in
	 * onPostExecute on the UI thread, where the dialog, messages and finish() can be used.
	 */
	private void loginFromFacebook() {
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Logging in...");

		new AsyncTask<Object, Object, Object>(){

			@Override
			protected void onPostExecute(Object result) {
				try {
					// A profile missing any of id, first_name, last_name or email throws
					// JSONException here, which shows the error message instead of logging in.
					JSONObject jsonResponse = new JSONObject(result.toString());
					final long facebookId = jsonResponse.getLong("id");
					String firstName = jsonResponse.getString("first_name");
					String lastName = jsonResponse.getString("last_name");
					String email = jsonResponse.getString("email");
					// Facebook accounts are stored with an empty password, and the access token
					// from the finished authorization is kept instead.
					saveLoginInfo(firstName, lastName, email, "", facebookId, facebook.getAccessToken());
		    		
					// Errors from dismissing are ignored so that finish() still runs.
					try{
			    		progressDialog.dismiss();
			    	}catch(Exception e){}
					
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					try{
			    		progressDialog.dismiss();
			    	}catch(Exception ex){}
					ViewHelper.showBasicMessage("Sorry, unable to get your Facebook profile.", "Cannot Log In", LoginActivity.this);
				}
			}

			// URL and network errors are only logged, and the initial empty result is returned for
			// onPostExecute to parse.
			protected Object doInBackground(Object... params) {
				String result = "";
				try {
					result = facebook.request("me");
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return result;
			}
		}.execute();
	}
	
	/**
	 * The View parameter matches the signature a layout onClick handler needs. Only onComplete
	 * continues the login; dialog errors and cancellation do nothing.
	 */
	public void facebookLogin(View button) {
		facebook.authorize(this, new String[] { "email", "publish_actions" }, 
                new Facebook.DialogListener() {
                    public void onComplete(Bundle values) {
                    	loginFromFacebook();
                    }

                    public void onFacebookError(FacebookError error) {
                    	ViewHelper.showBasicMessage(error.getMessage(), "Facebook Error", LoginActivity.this);
                    }

                    public void onError(DialogError e) {}
                    public void onCancel() {}
         });
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // The authorize call started in facebookLogin reports back through this call, so without
	    // it the DialogListener would never run.
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Called from the menu's login item and from Done on the password field.
	 */
	public void doLogin() {
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Logging in...");
		
		TextView emailText = (TextView) findViewById(R.id.EmailText);
		TextView passwordText = (TextView) findViewById(R.id.PasswordText);
		
		String email = emailText.getText().toString();
		String password = passwordText.getText().toString();
		
		// The credentials go onto MobileUser.user before the request, because ProvenAPI.login is
		// given only a callback.
		MobileUser.user.setEmail(email);
		MobileUser.user.setPassword(password);
		
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(passwordText.getWindowToken(), 0);
        
        ProvenAPI.login(new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(Object object) {
				// For example, {"true", "{\"User\":{\"fname\":\"A\",\"lname\":\"B\"}}"} logs in
				// with first name A and last name B. On failure, results[1] is shown as the
				// message.
				String[] results = (String[])object;
		    	
				try{
		    		progressDialog.dismiss();
		    	}catch(Exception e){}
				
				// Boolean.parseBoolean ignores case and gives false for null or any other text, so
				// a null or empty array counts as failure.
				boolean result = false;
				if(results != null && results.length > 0) {
					result = Boolean.parseBoolean(results[0]);
				}
		    	
		    	if(result) {
		    		try {
						// A malformed body is only logged, and the activity still finishes without
						// calling saveLoginInfo.
						JSONObject jsonResponse = new JSONObject(results[1]);
						String firstName = jsonResponse.getJSONObject("User").getString("fname");
						String lastName = jsonResponse.getJSONObject("User").getString("lname");
						
						// The fields are read again when the answer arrives, not at the moment the
						// request was sent.
						TextView emailText = (TextView)findViewById(R.id.EmailText);
						TextView passwordText = (TextView)findViewById(R.id.PasswordText);
						
						saveLoginInfo(firstName, lastName, emailText.getText().toString(), passwordText.getText().toString(), 0, "");
		    		} catch (JSONException e) {
						e.printStackTrace();
					}
		    		
		    		finish();
		    	}else {
		    		ViewHelper.showBasicMessage(results[1], "Cannot Log In", LoginActivity.this);
		    	}
			}
		});
	}
	
	/**
	 * Both login paths write here, in the same preference file and keys that
	 * ProvenSignupLoginScreenActivity writes.
	 */
	private void saveLoginInfo(String firstName, String lastName, String email, String password, long facebookUserId, String facebookAccessToken) {

		SharedPreferences.Editor e = getSharedPreferences("proven.properties", Context.MODE_PRIVATE).edit();
        e.putString("password", password);
        e.putString("email", email);
        e.putString("firstName", firstName);
        e.putString("lastName", lastName);
        // Email logins pass 0 and "" for the Facebook fields, which overwrites values left by an
        // earlier Facebook login.
        e.putLong("facebookUserId", facebookUserId);
        e.putString("facebookAccessToken", facebookAccessToken);
        // commit() writes synchronously, so the preferences are on disk before the sync and
        // finish().
        e.commit();

        // Add extra data to crash report
        BugSenseHandler.addCrashExtraData("Email", email);
        
        // ProvenSignupLoginScreenActivity.onResume reads this flag to decide whether to log in
        // again automatically.
        MobileUser.authenticated = true;
        
        MobileUser.user.setEmail(email);
        MobileUser.user.setPassword(password);
        MobileUser.user.setFirstName(firstName);
        MobileUser.user.setLastName(lastName);
        MobileUser.user.setFacebookUserId(facebookUserId);
        MobileUser.user.setFacebookAccessToken(facebookAccessToken);
        
        CheckpointLogger.getInstance().passCheckpoint("Logged In");
        
        JobSearchApplication application = (JobSearchApplication)getApplication();
        // Runs last, once MobileUser holds the full profile.
        application.syncData();
	}
	
	/**
	 * Uses the same result shape as login. Success shows a fixed message, and failure shows the
	 * text in results[1].
	 */
	private void resetPassword(String email) {
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Resetting password...");
		
		ProvenAPI.resetPassword(email, new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(Object object) {
				
				try{
		    		progressDialog.dismiss();
		    	}catch(Exception e){}
				
				String[] results = (String[])object;
		    	boolean result = false;
				if(results != null && results.length > 0) {
					result = Boolean.parseBoolean(results[0]);
				}
		    	String dialogMessage;
		    	if(result) {
		    		dialogMessage = "Password recovery e-mail has been sent. Check your e-mail to reset your password.";
		    	}else {
		    		dialogMessage = results[1];
		    	}
		    	
		    	ViewHelper.showBasicMessage(dialogMessage, result ? "Password Reset" : "Cannot Reset Password", LoginActivity.this);
			}
		});
	}
	
	/**
	 * The dialog is built once, on first use, and then reused, so text typed in it is still there
	 * when it is opened again.
	 */
	private void showForgotPassword() {
		if(resetPasswordDialog == null) {
			resetPasswordDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
			resetPasswordDialog.setContentView(R.layout.dialog_reset_password);
			resetPasswordDialog.setTitle("Forgot Password?");
			
			Button resetButton = (Button)resetPasswordDialog.findViewById(R.id.ButtonReset);
			resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText emailText = (EditText)resetPasswordDialog.findViewById(R.id.ForgotPasswordText);
					String email = emailText.getText().toString();
					// An empty email is ignored and the dialog stays open.
					if(email.length() > 0) {
						resetPasswordDialog.dismiss();
						resetPassword(email);
					}
				}
			});
			
			Button cancelButton = (Button)resetPasswordDialog.findViewById(R.id.ButtonCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					resetPasswordDialog.dismiss();
				}
			});
		}
		
		resetPasswordDialog.show();
	}
	
	/**
	 * Every navigation, whatever its href, opens the reset dialog. Returning true stops the
	 * WebView from loading anything.
	 */
	private class CustomWebViewClient extends WebViewClient
	{
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			showForgotPassword();
			return true;
		}
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		// Only Done is handled. Returning true consumes the event, and other actions fall through
		// to the default behavior.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			doLogin();
			result = true;
		}
		return result;
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_proven_login_screen, menu);
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            	finish();
                break;
            case R.id.menu_login:
                doLogin();
                break;
        }
        // Returns true for every item, including ones that neither case handles.
        return true;
    }
}
