/*
 * Offers customer support choices. The phone and email buttons are wired in onCreate to open the
 * dialer or an email chooser. A how-it-works handler opens the intro tutorial, and the action
 * bar's up button closes the screen.
 */
package com.valleno.jobsearch.views.utility;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;

import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.views.IntroTutorialActivity;

/**
 * The screen for showing customer support choices
 */
public class CustomerSupportActivity extends AbstractBaseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_customer_support);
		// The up arrow enabled here is handled by the android.R.id.home case in
		// onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		View phoneSupport = findViewById( R.id.PhoneSupportButton );
		phoneSupport.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showPhoneSupport();
			}
			
		});
		
		View emailSupport	 = findViewById( R.id.EmailSupportButton );
		emailSupport.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showEmailSupport();
			}
		});
	}
	
	/**
	 * Public, with a View parameter, which is the signature that a layout's onClick attribute
	 * calls; the false extra marks the tutorial as not launched from search.
	 */
	public void howItWorks( View button ) {
		Intent intent = new Intent( this, IntroTutorialActivity.class );
		intent.putExtra("com.valleno.jobsearch.LAUNCHED_FROM_SEARCH", false );
		startActivity(intent);
	}
	
	private void showPhoneSupport() {
		// open the phone application and pre-populate the call
        Intent i = new Intent(Intent.ACTION_DIAL);
        // ACTION_DIAL only fills the number into the dialer; the user still places the call.
        i.setData(Uri.parse("tel:+1 (555) 010-0199"));
        startActivity(i);
	}


	
	private void showEmailSupport() {
		CheckpointLogger.getInstance().passCheckpoint("Customer Support");
		
		// open the email application and pre-populate the email
		final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND );
		// The body is HTML, so Html.fromHtml turns the br tags into blank lines, leaving room
		// above the build number for the user's text.
		String emailText = "Please enter your feedback below.<br/><br/><br/>" +
						   "App Version: " + Constants.BUILD_NUMBER;
		emailIntent.setType( "text/html" );
		emailIntent.putExtra( android.content.Intent.EXTRA_SUBJECT, "Support" + " - " + "Android" );
		// EXTRA_EMAIL takes an array of recipient addresses rather than a single string.
		emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] { "support@company.example" } );
		emailIntent.putExtra( android.content.Intent.EXTRA_TEXT, Html.fromHtml( emailText ) );
		startActivity( Intent.createChooser(emailIntent, "Send mail...") );
	}
	
	/**
	 * @param item selected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
	        case android.R.id.home:
	            // close this screen when the home button is pressed
	        	finish();
	            break;
	        default:
	            break;
        }
		
		// Returns true for every item, so all menu selections count as handled here.
		return true;
	}
}
