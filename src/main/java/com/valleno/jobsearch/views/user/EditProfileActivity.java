/*
 * Shows the signed-in user's profile for editing, together with side navigation, a log-out link
 * and a sync status line. Name and email are filled from MobileUser.user; saving sends them
 * through ProvenAPI.updateProfile and, on success, rereads the fields into "proven.properties" and
 * MobileUser.user. Password changes go through a reused dialog, then ProvenAPI.updatePassword,
 * then local storage. IncomingHandler is registered with SyncManager in initUI and removed in
 * onDestroy, and each status message it receives rebuilds the sync WebView. Both WebViews share
 * CustomWebViewClient, which maps the "logout" link to logging out and any other link to starting
 * a sync.
 */
package com.valleno.jobsearch.views.user;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.facebook.Session;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.JobSearchApplication;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenAPI;
import com.valleno.jobsearch.operations.OnStatusChange;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

import java.lang.ref.WeakReference;

public class EditProfileActivity extends AbstractBaseActivity implements TextView.OnEditorActionListener, OnStatusChange {
	
	/**
	 * Kept so the action bar home button can toggle the menu.
	 */
	private SideNavigationView sideNavigationView;
	/**
	 * Built on the first changePassword call and reused afterwards, so its button listeners are
	 * attached only once.
	 */
	private Dialog updatePasswordDialog;
	/**
	 * The same instance added to SyncManager in initUI must be passed to removeHandler in
	 * onDestroy.
	 */
	private IncomingHandler handler;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_profile);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Opened here and handed to the side navigation toggle callback.
		SearchDataSource searchDataSource = new SearchDataSource(this);
		searchDataSource.open();
		
		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);
		sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
		sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, sideNavigationView));
		sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(sideNavigationView, searchDataSource));
		// Highlights the menu entry matching the user's name.
		sideNavigationView.setHighlight(MobileUser.user.getName());
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_side_navigation));
		
		initUI();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops SyncManager from sending status messages for this activity once it is destroyed.
		SyncManager.getInstance(this).removeHandler(handler);
	}	
	
	private void initUI() {
		// A NullPointerException from a missing view skips everything after it, including the
		// SyncManager registration below.
		try {		
			EditText firstNameText = (EditText) findViewById(R.id.FirstNameText);
			EditText lastNameText = (EditText) findViewById(R.id.LastNameText);
			EditText emailText = (EditText) findViewById(R.id.EmailText);
			
			firstNameText.setText(MobileUser.user.getFirstName());
			lastNameText.setText(MobileUser.user.getLastName());
			emailText.setText(MobileUser.user.getEmail());

			emailText.setOnEditorActionListener(this);
	        String html = "<html><head> \n<style type=\"text/css\"> \n"
		        + "body {font-family: \"helvetica\"; font-size: 14px;}\n" 
		        + "a { color: #555555; font-size: 14px; text-shadow: 0 1px 0 #FFFFFF; }" 
		        + "</style> \n" 
		        + "</head> \n"
		        + "<p style='text-align: center;'><a href=\"logout\"><b>Log Out</b></a></p></html>";

	        WebView logoutText = (WebView) findViewById(R.id.LogoutText);
			logoutText.setBackgroundColor(0x00000000);
			// JavaScript is not enabled here; the link works purely through URL interception.
			logoutText.setWebViewClient(new CustomWebViewClient());
	        logoutText.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
	        
	        // Registering first and then calling onStatusChange with the current status paints the
	        // sync line at once instead of waiting for the next message.
	        handler = new IncomingHandler(this);
	        SyncManager.getInstance(this).addHandler(handler);			
	        onStatusChange(SyncManager.getInstance(this).getStatus());
		} catch (NullPointerException e) {
			
		}
	}
	
	private void saveChanges() {
		// Dismissed only in the callback, so it stays up for the whole request.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Saving...");
		
		EditText firstNameText = (EditText) findViewById(R.id.FirstNameText);
		EditText lastNameText = (EditText) findViewById(R.id.LastNameText);
		EditText emailText = (EditText) findViewById(R.id.EmailText);
		
		// These are the values sent; saveProfileLocally rereads the fields after success.
		final String firstName = firstNameText.getText().toString();
		final String lastName = lastNameText.getText().toString();
		final String email = emailText.getText().toString();
		
		hideKeyboard();
		
		ProvenAPI.updateProfile(email, firstName, lastName, new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(Object object) {
				String[] results = (String[])object;
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
					
				}
				boolean result = false;
				if (results != null && results.length > 0) {
					// Only "true", ignoring case, counts as success; a null or empty array falls
					// to the failure branch.
					result = Boolean.parseBoolean(results[0]);
				}
				if (result) {
					saveProfileLocally();
				} else {
					ViewHelper.showBasicMessage(results[1], "Update Problem", EditProfileActivity.this);					
				}
			}
		});
	}
	
	/**
	 * Writes only name and email, leaving the password and Facebook keys in the same file as they
	 * are; any exception is swallowed, in which case no toast appears.
	 */
	private void saveProfileLocally() {
		EditText firstNameText = (EditText) findViewById(R.id.FirstNameText);
		EditText lastNameText = (EditText) findViewById(R.id.LastNameText);
		EditText emailText = (EditText) findViewById(R.id.EmailText);
		
		try {			
			final String firstName = firstNameText.getText().toString();
			final String lastName = lastNameText.getText().toString();
			final String email = emailText.getText().toString();
			
			SharedPreferences prefs = getSharedPreferences(
			  "proven.properties", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = prefs.edit();
			e.putString("email", email);
			e.putString("firstName", firstName);
			e.putString("lastName", lastName);
			e.commit();
			MobileUser.user.setEmail(email);
			MobileUser.user.setFirstName(firstName);
			MobileUser.user.setLastName(lastName);
			
			Toast.makeText(this, "Profile has been updated.", Toast.LENGTH_SHORT).show();
				
		} catch (Exception ex) {
			
		}
		
	}
	
	/**
	 * commit() writes synchronously before the in-memory user is updated and the toast is shown.
	 */
	private void savePasswordLocally(String password) {
		SharedPreferences prefs = getSharedPreferences("proven.properties", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		e.putString("password", password);
		e.commit();
		
		MobileUser.user.setPassword(password);
		Toast.makeText(this, "Password has been updated.", Toast.LENGTH_SHORT).show();
	}
	
	private void logUserOut() {
		MobileUser.authenticated = false;

		// The Facebook session is closed only when a stored access token has a length above zero.
		if (MobileUser.user.getFacebookAccessToken().length() > 0) {
			Session session = Session.getActiveSession();
			if (session != null) {
				session.closeAndClearTokenInformation();
			}
		}
		hideKeyboard();
		// MobileUser.logout receives this context; finish then leaves the screen.
		MobileUser.logout(this);
		
		finish();
	}
	
	private void hideKeyboard() {
		// Any view in the window gives a usable token for hiding the keyboard; the first-name
		// field is used.
		EditText firstNameText = (EditText) findViewById(R.id.FirstNameText);
		InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(firstNameText.getWindowToken(), 0);
	}
	
	public void syncData() {
		// While a sync runs, tapping the link does nothing, so a second sync never starts from
		// here.
		if (!SyncManager.getInstance(this).isCurrentlySyncing()) {
			hideKeyboard();
			CheckpointLogger.getInstance().passCheckpoint("Manual Web Sync");
			JobSearchApplication application = (JobSearchApplication)getApplication();
			application.syncData();
			Toast.makeText(this, "Syncing with Jobsite.example", Toast.LENGTH_LONG).show();
		}
	}
	
	public void changePassword(View button) {
		// The first call builds the dialog and wires its buttons; later calls only clear both
		// fields and focus the first.
		if (updatePasswordDialog == null) {
			updatePasswordDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
			updatePasswordDialog.setContentView(R.layout.dialog_update_profile);
			updatePasswordDialog.setTitle("Set New Password");
	
			Button savePasswordButton = (Button) updatePasswordDialog.findViewById(R.id.ButtonSaveLetter);
			savePasswordButton.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					EditText password1Text = (EditText) updatePasswordDialog.findViewById(R.id.Password1Text);
					EditText password2Text = (EditText) updatePasswordDialog.findViewById(R.id.Password2Text);
		        	
					String password1 = password1Text.getText().toString();
					String password2 = password2Text.getText().toString();
		        	
					// A blank or whitespace-only first password is rejected before comparing, so "
					// " against "  " still fails; the match itself is untrimmed, so "abc" against
					// "abc " is a mismatch.
					if (password1.trim().length() == 0) {
						ViewHelper.showBasicMessage("You must supply a password.", "Password Problem", EditProfileActivity.this);
					} else if (password1.equals(password2)) {
						hideKeyboard();				
						// The dialog closes before the request; after a server failure the user
						// must reopen it, which clears both fields.
						updatePasswordDialog.dismiss();
						savePassword(password1);
					} else {
						ViewHelper.showBasicMessage("Passwords do not match.", "Password Problem", EditProfileActivity.this);
					}
				}
			});
	
	        Button cancelButton = (Button) updatePasswordDialog.findViewById(R.id.ButtonCancel);
	        cancelButton.setOnClickListener(new View.OnClickListener() {
		
				@Override
				public void onClick(View v) {
					updatePasswordDialog.dismiss();
				}
			});		
		} else {
			EditText password1Text = (EditText) updatePasswordDialog.findViewById(R.id.Password1Text);
			EditText password2Text = (EditText) updatePasswordDialog.findViewById(R.id.Password2Text);
			password1Text.setText("");
			password2Text.setText("");
			password1Text.requestFocus();
		}

		updatePasswordDialog.show();
	}

	/**
	 * password is final so the callback can store exactly the value sent once the server confirms
	 * it.
	 */
	private void savePassword(final String password) {
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Saving...");
		
		ProvenAPI.updatePassword(password, new OnTaskCompleted() {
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
					savePasswordLocally(password);
					CheckpointLogger.getInstance().passCheckpoint("Reset Password");
				} else {
					ViewHelper.showBasicMessage(results[1], "Update Problem", EditProfileActivity.this);					
				}
			}
		});
	}
	
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Done on the email field saves the profile.
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			saveChanges();
			return true;
		}
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.activity_edit_profile, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Home hides the keyboard and toggles the side menu rather than leaving the screen; the
	    // save item submits. Every case returns the superclass result.
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            // app icon in action bar clicked; toggle the side navigation
	        	hideKeyboard();
	        	sideNavigationView.toggleMenu();
	            break;
		    case R.id.menu_save_profile:
		    	saveChanges();
		    	break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	private class CustomWebViewClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView  view, String  url)
	    {
	       // Any href other than "logout", including the "sync" link, starts a sync.
	       if (url.equals("logout"))
	    	   logUserOut();
	       else
	    	   syncData();
	       return true;
	    }
	}

	/**
	 * Static with a WeakReference so a pending message does not keep a destroyed activity alive;
	 * messages for a collected activity are dropped.
	 */
	static class IncomingHandler extends Handler {
		private final WeakReference<EditProfileActivity> activityRef; 
	    
		IncomingHandler(EditProfileActivity activity) {
			activityRef = new WeakReference<EditProfileActivity>(activity);
		}
	    
		@Override
	    public void handleMessage(Message msg)
	    {
			EditProfileActivity activity = activityRef.get();
			if (activity != null) {
				// msg.obj is turned into the status text with toString().
				activity.onStatusChange(msg.obj.toString());
			}
		}
	}
	
	@Override
	public void onStatusChange(String status) {
        String html = "<html><head> \n<style type=\"text/css\"> \n"
	        + "body {font-family: \"helvetica\"; font-size: 14px;}\n" 
	        + "a { color: #555555; font-size: 14px; text-shadow: 0 1px 0 #FFFFFF; }" 
	        + "</style> \n" 
	        + "</head> \n"
	        + "<p style='text-align: center;'>";
        WebView syncWebText = (WebView) findViewById(R.id.SyncWebView);
        syncWebText.setBackgroundColor(0x00000000);
        syncWebText.setWebViewClient(new CustomWebViewClient());
        // A non-empty status is shown as plain text with no link; an empty status shows the sync
        // link instead.
        if (status.length() > 0) {
        	html += status + "</p></html>";
        } else {
        	html += "<a href=\"sync\"><b>Sync with Jobsite.example</b></a></p></html>";
        }
        syncWebText.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        syncWebText.reload();
	}
}
