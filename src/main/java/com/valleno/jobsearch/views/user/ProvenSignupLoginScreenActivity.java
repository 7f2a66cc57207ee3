/*
 * Runs the start screen, where a new user signs up by email and password or by Facebook, or
 * follows a link to LoginActivity. On every resume it hides the create-account panel. If
 * MobileUser is already authenticated, it logs in silently and, on success, moves on to
 * SearchActivity; otherwise, or if that login fails, the panel is shown. Email sign-up stores the
 * typed credentials and the authenticated flag, then reuses the same silent login to fetch the
 * names. Facebook sign-up authorizes, reads the "me" profile, creates the account through
 * ProvenAPI.createAccountFromFB and saves the returned profile before finishing.
 */
package com.valleno.jobsearch.views.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.valleno.jobsearch.JobSearchApplication;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.ViewHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends a plain Activity and implements the editor-action listener, so Done on the password
 * field creates an account.
 */
public class ProvenSignupLoginScreenActivity extends Activity implements TextView.OnEditorActionListener  {

	// Facebook
    private Facebook facebook = new Facebook(Constants.getFacebookAppId());
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_proven_start_screen_forced_creation);
        
        initUI();
    }
	
	/**
	 * Runs on every return to this screen, including after LoginActivity has set
	 * MobileUser.authenticated, which turns into an automatic login here.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		Hashtable<String, String> properties = new Hashtable<String, String>();
		// The checkpoint is recorded under the class's simple name, with a "flow" property set to
		// "1".
		properties.put("flow", "1");
		String name = this.getClass().getSimpleName();
		CheckpointLogger.getInstance().passCheckpoint(name, properties);
		
		View createAccountPanel = findViewById(R.id.CreateAccountPanel);
		// The panel is hidden first so it stays out of view while an automatic login is in
		// progress.
		createAccountPanel.setVisibility(View.GONE);
		
		if(MobileUser.authenticated) {
			login();
		}else {
			createAccountPanel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Shared by onResume and by createAccount after a successful sign-up. Results have the same
	 * shape as in LoginActivity: a flag, then the JSON body or an error message.
	 */
	private void login() {
		ProvenAPI.login(new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(Object object) {
				
				String[] results = (String[])object;
		    	
				boolean result = false;
				if(results != null && results.length > 0) {
					result = Boolean.parseBoolean(results[0]);
				}
		    	
				if(result) {
		    		try {
						JSONObject jsonResponse = new JSONObject(results[1]);
						String firstName = jsonResponse.getJSONObject("User").getString("fname");
						String lastName = jsonResponse.getJSONObject("User").getString("lname");
						
						// The email and password come from MobileUser.user, not from the form
						// fields.
						String email = MobileUser.user.getEmail();
						String password = MobileUser.user.getPassword();
						
						saveLoginInfo(firstName, lastName, email, password, 0, "");
		    		} catch (JSONException e) {
						e.printStackTrace();
					}
		    		
		    		Intent intent = new Intent(ProvenSignupLoginScreenActivity.this, SearchActivity.class);
		    		// SearchActivity is started before finish(), so going back does not return to
		    		// this screen.
		    		startActivity(intent);
		    		
		    		finish();
		    	}else {
		    		// A failed login brings the create-account panel back.
		    		View createAccountPanel = findViewById(R.id.CreateAccountPanel);
		    		createAccountPanel.setVisibility(View.VISIBLE);
		    	}
			}
		});
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI() {
		// The title's typeface is loaded from a font file in the app's assets.
		Typeface provenFont = Typeface.createFromAsset(getAssets(), "Museo700-Regular.ttf");
		TextView titleText = (TextView) findViewById(R.id.ProvenText);
		titleText.setTypeface(provenFont);
		
		String html =	"<html><head> \n<style type=\"text/css\"> \n" +
						"body {font-family: \"helvetica\"; font-size: 14px;}\n" +
						"a { color: #0E1E2C; font-size: 14px; }p { color: #0E1E2C; text-align:center;}\n" +
						"</style> \n</head> \n" +
						"<p><a href=\"login\"><b>Already a member? Tap here to log in.</b></a></p></html>";
		
		WebView loginText = (WebView) findViewById(R.id.LoginText);
		loginText.setBackgroundColor(0);
		
		// Any tap on this one-link page goes to CustomWebViewClient, which opens LoginActivity.
		loginText.getSettings().setJavaScriptEnabled(true);
		loginText.setWebViewClient(new CustomWebViewClient());
		loginText.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		loginText.clearView();
		
		EditText emailText = (EditText) findViewById(R.id.EmailText);
		InputMethodManager imm = (InputMethodManager)emailText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
		((TextView) findViewById(R.id.PasswordText)).setOnEditorActionListener(this);
	}
	
	/**
	 * Also called with null from onEditorAction, because the parameter is not used.
	 */
	public void createAccount(View button) {
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Creating...");
		
		TextView emailText = (TextView) findViewById(R.id.EmailText);
		TextView passwordText = (TextView) findViewById(R.id.PasswordText);
		
		String email = emailText.getText().toString();
		String password = passwordText.getText().toString();
		
		// Hide keyboard
		InputMethodManager imm = (InputMethodManager)emailText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(emailText.getWindowToken(), 0);
        
		ProvenAPI.createAccount(email, password, new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(Object object) {
				
				String[] results = (String[])object;
		    	
				boolean result = false;
				if(results != null && results.length > 0) {
					result = Boolean.parseBoolean(results[0]);
				}
		    	
				try{
					// The dialog is dismissed before either branch, so it also closes when the
					// request fails.
					progressDialog.dismiss();
				}catch(Exception e){}
		    	if(result) {
		    		// The no-argument saveLoginInfo stores only the email and password and sets
		    		// authenticated. Then login() fetches the names and writes the full record
		    		// with the six-argument overload.
		    		saveLoginInfo();
		    		login();
		    	}else {
		    		ViewHelper.showBasicMessage(results[1], "Cannot Create Account", ProvenSignupLoginScreenActivity.this);
		    	}
			}
		});
	}
	
	/**
	 * Differs from LoginActivity's version: it adds no crash-report data and starts no sync. It
	 * records "Created Account" on every call, including calls that come from an automatic login.
	 */
	private void saveLoginInfo(String firstName, String lastName, String email, String password, long facebookUserId, String facebookAccessToken) {
		
	    SharedPreferences.Editor e = getSharedPreferences("proven.properties", Context.MODE_PRIVATE).edit();
	    
        e.putString("password", password);
        e.putString("email", email);
        e.putString("firstName", firstName);
        e.putString("lastName", lastName);
        e.putLong("facebookUserId", facebookUserId);
        e.putString("facebookAccessToken", facebookAccessToken);
        e.commit();
        
        MobileUser.authenticated = true;
        
        MobileUser.user.setEmail(email);
        MobileUser.user.setPassword(password);
        MobileUser.user.setFirstName(firstName);
        MobileUser.user.setLastName(lastName);
        MobileUser.user.setFacebookUserId(facebookUserId);
        MobileUser.user.setFacebookAccessToken(facebookAccessToken);
        
        CheckpointLogger.getInstance().passCheckpoint("Created Account");
	}
	
	/**
	 * Writes only the password and email keys, so other stored keys keep their earlier values.
	 */
	private void saveLoginInfo() {
		
		TextView emailText = (TextView) findViewById(R.id.EmailText);
		TextView passwordText = (TextView) findViewById(R.id.PasswordText);
		
		try{
		    SharedPreferences.Editor e = getSharedPreferences("proven.properties", Context.MODE_PRIVATE).edit();
		    
		    e.putString("password", passwordText.getText().toString());
		    e.putString("email", emailText.getText().toString());
		    e.commit();
	        
	        MobileUser.authenticated = true;
	        
	        JobSearchApplication application = (JobSearchApplication)getApplication();
	        // If a field lookup throws NullPointerException, it is caught, and whatever step it
	        // interrupted (the commit, the flag or this sync) does not run.
	        application.syncData();
		} catch (NullPointerException e) {}
	}
	
	/**
	 * Same pattern as loginFromFacebook: the profile is fetched in doInBackground, then read on
	 * the UI thread. Here it also makes a second request to create the account.
	 */
	private void createFromFacebook() {
		
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Creating account...");

		new AsyncTask<Object, Object, Object>(){

			@Override
			protected void onPostExecute(Object result) {
				try {
					JSONObject jsonResponse = new JSONObject(result.toString());
					// Declared final so the nested createAccountFromFB callback can pass it to
					// saveLoginInfo.
					final long facebookId = jsonResponse.getLong("id");
					
					// These values are put on MobileUser.user before the call, because
					// createAccountFromFB receives only a callback.
					MobileUser.user.setFacebookUserId(facebookId);
					MobileUser.user.setFacebookAccessToken(facebook.getAccessToken());
					MobileUser.user.setEmail(jsonResponse.getString("email"));
					ProvenAPI.createAccountFromFB(new OnTaskCompleted() {
						@Override
						public void onTaskCompleted(Object object) {
				    		String[] results = (String[])object;
				    		
				    		try{
					    		progressDialog.dismiss();
					    	}catch(Exception e){}
							
				    		boolean result = false;
							if(results != null && results.length > 0) {
								result = Boolean.parseBoolean(results[0]);
							}
							
				    		if(result) {
				    			try {
									JSONObject jsonResponse = new JSONObject(results[1]);
									String firstName = jsonResponse.getJSONObject("User").getString("fname");
									String lastName = jsonResponse.getJSONObject("User").getString("lname");
									// The saved email comes from the account-creation response,
									// not from the Facebook profile read above.
									String email = jsonResponse.getJSONObject("User").getString("email");
									saveLoginInfo(firstName, lastName, email, "", facebookId, facebook.getAccessToken());
				    			} catch (JSONException e) {
									e.printStackTrace();
								}
					    		
					    		// Finishes without starting SearchActivity, unlike the success
					    		// path in login().
					    		finish();
					    	}else {
					    		ViewHelper.showBasicMessage(results[1], "Cannot Create Account", ProvenSignupLoginScreenActivity.this);
					    	}
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					try{
			    		progressDialog.dismiss();
			    	}catch(Exception ex){}
					ViewHelper.showBasicMessage("Sorry, unable to get your Facebook profile.", "Cannot Create Account", ProvenSignupLoginScreenActivity.this);
				}
			}

			protected Object doInBackground(Object... params) {
				String result = "";
				try {
					// URL and network errors are only logged, and the empty initial result goes to
					// onPostExecute.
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
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Without this forwarding, the authorize call in facebookCreateAccount would never reach
	    // its DialogListener.
	    facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	/**
	 * Asks for the email and publish_actions permissions. Only onComplete goes on to
	 * createFromFacebook, and errors from the authorization dialog or a cancel are ignored.
	 */
	public void facebookCreateAccount(View button) {
		facebook.authorize(this, new String[] { "email", "publish_actions" }, 
                new Facebook.DialogListener() {
                    public void onComplete(Bundle values) {
                    	createFromFacebook();
                    }

                    public void onFacebookError(FacebookError error) {
                    	ViewHelper.showBasicMessage(error.getMessage(), "Facebook Error", ProvenSignupLoginScreenActivity.this);
                    }

                    public void onError(DialogError e) {}
                    public void onCancel() {}
         });
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;
		// Only Done is handled. It hides the keyboard and submits the sign-up, and returning true
		// consumes the event.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			createAccount(null);
			result = true;
		}
		return result;
	}
	
	/**
	 * This screen stays on the back stack, so finishing LoginActivity returns here and onResume
	 * runs again.
	 */
	private void showLoginActivity() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}
	
	private class CustomWebViewClient extends WebViewClient
	{
		/**
		 * The href is ignored: every navigation opens LoginActivity, and returning true keeps the
		 * WebView on its page.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			showLoginActivity();
			return true;
		}
	}
}
