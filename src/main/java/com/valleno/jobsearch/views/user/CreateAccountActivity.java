/*
 * Lets a new user sign up either with an email and password or through a Facebook login, then
 * records the resulting credentials both in the "proven.properties" preferences and on the static
 * MobileUser.user. Email sign-up starts from the Done key on the password field or from the
 * sign-up menu item, calls ProvenAPI.createAccount, and on success stores the typed values and
 * starts an application sync. Facebook sign-up calls authorize; its completion fetches the "me"
 * profile on a background thread, then calls ProvenAPI.createAccountFromFB and stores the names
 * and email the server returns. onActivityResult must forward to facebook.authorizeCallback so
 * that the authorize listener is reached at all. A WebView shows the terms notice and opens the
 * terms page when its link is tapped.
 */
package com.valleno.jobsearch.views.user;

import android.annotation.SuppressLint;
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
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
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
import com.valleno.jobsearch.views.utility.FileViewerActivity;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateAccountActivity extends AbstractBaseActivity implements TextView.OnEditorActionListener {

	/**
	 * One instance is shared by facebookCreateAccount, onActivityResult and createFromFacebook;
	 * after authorize it holds the access token that gets stored as facebookAccessToken.
	 */
	private Facebook facebook = new Facebook(Constants.getFacebookAppId());

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_proven_create_account_screen);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		initUI();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initUI() {
		// Records that the sign-up screen was shown; the "Created Account" checkpoint is logged
		// later, only by the six-argument saveLoginInfo used on the Facebook path.
		CheckpointLogger.getInstance().passCheckpoint("Show Signup");
		// A NullPointerException from a missing view is swallowed and skips every step after it,
		// e.g. the password field's editor listener would not be set.
		try {
		        // The inline HTML has a single link whose href is never loaded, because
		        // CustomWebViewClient intercepts every navigation and opens the terms viewer
		        // instead.
		        String html = "<html><head> \n<style type=\"text/css\"> \n"
			        + "body {font-family: \"helvetica\"; font-size: 14px;}\n" 
			        + "a { color: #555555; font-size: 14px; text-shadow: 0 1px 0 #FFFFFF; }" 
			        + "</style> \n" 
			        + "</head> \n"
			        + "<p style='text-align: center;'>By tapping \"Sign Up\" you are confirming you agree to the <a href=\"terms\"><b>Terms of Service</b></a>.</p></html>";
		        
		        WebView termsText = (WebView) findViewById(R.id.TermsOfServiceText);
		        termsText.setBackgroundColor(0x00000000);
		        termsText.getSettings().setJavaScriptEnabled(true);
		        termsText.setWebViewClient(new CustomWebViewClient());
		        // With a null base URL the relative "terms" href has no real target; only the
		        // interception in CustomWebViewClient gives the tap its meaning.
		        termsText.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

		        TextView passwordText = (TextView) findViewById(R.id.PasswordText);
		        // Pressing Done on the password field submits the form through onEditorAction.
		        passwordText.setOnEditorActionListener(this);
		} catch (NullPointerException e) {}
	}
	
	private void createAccount() {
		// The dialog is dismissed only inside the callback, so it stays up until ProvenAPI reports
		// back.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Creating...");
		
		TextView emailText = (TextView) findViewById(R.id.EmailText);
		TextView passwordText = (TextView) findViewById(R.id.PasswordText);
		
		String email = emailText.getText().toString();
		String password = passwordText.getText().toString();
		
		ProvenAPI.createAccount(email, password, new OnTaskCompleted() {

			@Override
			public void onTaskCompleted(Object object) {
				// results[0] decides success; on failure results[1] is shown as the message.
				String[] results = (String[])object;
				try {
					// Any exception from dismissing the dialog is ignored, so the result is still
					// handled.
					progressDialog.dismiss();
				} catch (Exception e) {
					
				}
				boolean result = false;
				if (results != null && results.length > 0) {
					// Boolean.parseBoolean is true only for "true" ignoring case; any other text,
					// or a null or empty array, counts as failure.
					result = Boolean.parseBoolean(results[0]);
				}
				if (result) {
					// The no-argument saveLoginInfo rereads email and password from the fields
					// instead of using the values sent above.
					saveLoginInfo();
					finish();
				} else {
					ViewHelper.showBasicMessage(results[1], "Cannot Create Account", CreateAccountActivity.this);
				}
			}
			
		});
	}
	
	/**
	 * Facebook-path overload that writes all six values to preferences and mirrors them onto
	 * MobileUser.user; it is called with an empty password. commit() writes synchronously before
	 * authenticated is set.
	 */
	private void saveLoginInfo(String firstName, String lastName, String email, String password, long facebookUserId, String accessToken) {
		SharedPreferences prefs = getSharedPreferences(
		"proven.properties", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putString("password", password);
		e.putString("email", email);
		e.putString("firstName", firstName);
		e.putString("lastName", lastName);
		e.putLong("facebookUserId", facebookUserId);
		e.putString("facebookAccessToken", accessToken);
		e.commit();
		MobileUser.authenticated = true;
		MobileUser.user.setEmail(email);
		MobileUser.user.setPassword(password);
		MobileUser.user.setFirstName(firstName);
		MobileUser.user.setLastName(lastName);
		MobileUser.user.setFacebookUserId(facebookUserId);
		MobileUser.user.setFacebookAccessToken(accessToken);
		CheckpointLogger.getInstance().passCheckpoint("Created Account");
	}
	
	/**
	 * Email-path overload that stores only email and password, marks the user authenticated and
	 * calls JobSearchApplication.syncData; a NullPointerException anywhere stops these steps
	 * silently.
	 */
	private void saveLoginInfo() {
		TextView emailText = (TextView) findViewById(R.id.EmailText);
		TextView passwordText = (TextView) findViewById(R.id.PasswordText);
		
		try {
			SharedPreferences prefs = getSharedPreferences(
			  "proven.properties", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("password", passwordText.getText().toString());
			e.putString("email", emailText.getText().toString());
			e.commit();
			MobileUser.authenticated = true;

			JobSearchApplication application = (JobSearchApplication)getApplication();
			application.syncData();
		} catch (NullPointerException e) {
			
		}
	}
	
	/**
	 * Fetches the Facebook "me" profile off the UI thread, then on the UI thread parses its id and
	 * email and registers the account.
	 */
	private void createFromFacebook() {
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Creating account...");
		new AsyncTask<Object, Object, Object>() {
			@Override
			protected Object doInBackground(Object... params) {
				// If the request throws, the result stays empty, JSON parsing in onPostExecute
				// fails, and the profile error message is shown.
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
			
			@Override
			protected void onPostExecute(Object result) {
				try {
					JSONObject jsonResponse = new JSONObject(result.toString());
					final long  facebookId = jsonResponse.getLong("id");
					MobileUser.user.setFacebookUserId(facebookId);
					// These fields are set before createAccountFromFB is called, which is passed
					// no account data of its own.
					MobileUser.user.setFacebookAccessToken(facebook.getAccessToken());
					// getString throws JSONException when the profile lacks "email", sending
					// control to the catch below.
					MobileUser.user.setEmail(jsonResponse.getString("email"));

					ProvenAPI.createAccountFromFB(new OnTaskCompleted() {
						@Override
						public void onTaskCompleted(Object object) {
							String[] results = (String[])object;
							try {
								progressDialog.dismiss();
							} catch (Exception e) {
								
							}
							boolean result = false;
							if (results != null && results.length > 0) {
								result = Boolean.parseBoolean(results[0]);
							}
							if (result) {																
								try {
									
									// On success results[1] is parsed as JSON holding a "User"
									// object with fname, lname and email; the server's email, not
									// Facebook's, is saved.
									JSONObject jsonResponse = new JSONObject(results[1]);
									String firstName = jsonResponse.getJSONObject("User").getString("fname");
									String lastName = jsonResponse.getJSONObject("User").getString("lname");
									String email = jsonResponse.getJSONObject("User").getString("email");
									
									saveLoginInfo(firstName, lastName, email, "", facebookId, facebook.getAccessToken());
									
								} catch (JSONException e1) {
									e1.printStackTrace();
								}
								// finish() runs even when parsing fails, in which case nothing is
								// written to preferences.
								finish();
							} else {
								ViewHelper.showBasicMessage(results[1], "Cannot Create Account", CreateAccountActivity.this);
							}
						}
					});
	
				} catch (JSONException e) {
					// Reached for unparsable or incomplete profile data; the dialog must be
					// dismissed here because no account request was started.
					e.printStackTrace();
					try {
						progressDialog.dismiss();
					} catch (Exception ex) {
						
					}
					ViewHelper.showBasicMessage("Sorry, unable to get your Facebook profile.", "Cannot Create Account", CreateAccountActivity.this);
				}
			}
		}.execute();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Delivers the Facebook login result to the pending authorize call; without it onComplete
		// never fires.
		facebook.authorizeCallback(requestCode, resultCode, data);
	}
	
	public void facebookCreateAccount(View button) {
		// Asks for the email and publish_actions permissions; dialog errors and cancellation show
		// nothing to the user.
		facebook.authorize(this, new String[]{"email", "publish_actions"}, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				createFromFacebook();
			}

			@Override
			public void onFacebookError(FacebookError error) {
				ViewHelper.showBasicMessage(error.getMessage(), "Facebook Error", CreateAccountActivity.this);
			}

			@Override
			public void onError(DialogError e) {}

			@Override
			public void onCancel() {}
				
			});
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Only the Done action submits; returning false for other actions leaves them to the
		// system.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			createAccount();
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_proven_create_account_screen, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home closes the screen and the sign-up item submits; every item is reported as handled.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; leave this screen
	            finish();
	            break;
		    case R.id.menu_sign_up: {
				createAccount();
			}
		}
    	return true;
	}
	
	private class CustomWebViewClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView  view, String  url)
	    {
	       // Any link, whatever its URL, opens the terms page, and returning true keeps the
	       // WebView from loading that URL itself.
	       showTerms();
	       return true;
	    }
	}
	
	private void showTerms() {
    	Intent fileViewerIntent = new Intent(this, FileViewerActivity.class);
		// The page address and title go to FileViewerActivity as extras keyed under the app's
		// package name.
		fileViewerIntent.putExtra("com.valleno.jobsearch.FILE_URL", "http://www.jobsite.example/pages/termsOfService");
		fileViewerIntent.putExtra("com.valleno.jobsearch.FILE_TITLE", "Terms of Service");
		startActivity(fileViewerIntent);
	}
}
