/*
 * Shows one of several invite-friends layouts, picked at random in onCreate and logged as a
 * checkpoint, then lets the user open the invite flow or carry on without sharing. The chosen
 * variant stays in testScenario so the continue button logs a matching checkpoint. Inviting starts
 * InviteFriendsActivity for a result, and onActivityResult opens search and closes this screen
 * when that result asks for it. The splash-screen extra decides whether continuing opens search or
 * just closes, and onResume closes the screen whenever the user is already authenticated.
 */
package com.valleno.jobsearch.views.user;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valleno.jobsearch.InviteFriendsActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;

import java.util.Hashtable;

/**
 * Start screen that invites the user to share the app with friends
 * 
 */
public class ProvenStartScreenActivity extends Activity {
	/**
	 * Request code that routes the InviteFriendsActivity result to the matching case in
	 * onActivityResult.
	 */
	private static final int INVITE_FRIENDS_RESULT = 100;
	/**
	 * True only when the starting intent carried the splash-screen extra set to true; it defaults
	 * to false when the extra is absent.
	 */
	private boolean launchFromStartOfApp;
	/**
	 * onCreate overwrites this initial value before any button can be pressed;
	 * continueWithoutInvite reads it to name its checkpoint.
	 */
	private int testScenario = 6;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Log that we entered this activity 
		Hashtable<String, String> properties = new Hashtable<String,String>();
		properties.put("flow", "1");
		String name = this.getClass().getSimpleName();
		CheckpointLogger.getInstance().passCheckpoint( name, properties );
		
		// pick a random invite screen variant
		testScenario = (int) (Math.random() * 6) + 6;
		// Math.random() is in [0, 1), so the line above yields 6 through 11. For example, 0.5
		// times 6 is 3.0, cast to 3, plus 6 gives 9, which shows layout 9 and logs Show Invite
		// Screen 9.
		if ( testScenario == 0 ) {
			setContentView( R.layout.activity_proven_invitation_screen_1 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 1");
		} else if ( testScenario == 1 ) {
			setContentView( R.layout.activity_proven_invitation_screen_2 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 2");
		} else if ( testScenario == 2 ) {
			setContentView( R.layout.activity_proven_invitation_screen_3 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 3");
		} else if ( testScenario == 4 ) {
			setContentView( R.layout.activity_proven_invitation_screen_4 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 4");
		} else if ( testScenario == 5 ) {
			setContentView( R.layout.activity_proven_invitation_screen_5 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 5");
		}else if ( testScenario == 6 ) {
			setContentView( R.layout.activity_proven_invitation_screen_6 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 6");
		}else if ( testScenario == 7 ) {
			setContentView( R.layout.activity_proven_invitation_screen_7 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 7");
		}else if ( testScenario == 8 ) {
			setContentView( R.layout.activity_proven_invitation_screen_8 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 8");
		}else if ( testScenario == 9 ) {
			setContentView( R.layout.activity_proven_invitation_screen_9 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 9");
		}else if ( testScenario == 10 ) {
			setContentView( R.layout.activity_proven_invitation_screen_10 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 10");
		}else if ( testScenario == 11 ) {
			setContentView( R.layout.activity_proven_invitation_screen_11 );
			CheckpointLogger.getInstance().passCheckpoint("Show Invite Screen 11");
		}
		
		launchFromStartOfApp = getIntent().getBooleanExtra( "com.valleno.jobsearch.SPLASH_SCREEN_LAUNCH", false);
		
		// Must follow setContentView, because initUI looks up ProvenText in the chosen layout, so
		// every variant layout needs that id.
		initUI();
	}

	/**
	 * Handles the result of the invite friends screen
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data ) {
		// Respond to activity results
		switch (requestCode) {
			case INVITE_FRIENDS_RESULT:
				// When the invite screen returns no intent, data is null, the call below throws,
				// and the empty catch leaves this screen open.
				try {
					boolean complete = data.getBooleanExtra( "com.valleno.jobsearch.FINISH_THIS_ACTIVITY", false );
					if ( complete ) {
						// go to search
						Intent intent = new Intent( ProvenStartScreenActivity.this, SearchActivity.class );
						startActivity(intent);
						// Finishing after starting search removes this screen, so back from search
						// does not return here.
						finish();
					}
				} catch( Exception e ) {
				}
				break;
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Runs on every return to the foreground, and after onActivityResult, so this screen
		// closes once the user is authenticated.
		if ( MobileUser.authenticated ) {
			finish();
		}
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void initUI() {
		// load the Museo font
		Typeface font = Typeface.createFromAsset(getAssets(), "Museo700-Regular.ttf" );
		
		// set the Proven string to this font
		TextView provenText = (TextView) findViewById( R.id.ProvenText );
		provenText.setTypeface(font);

	}
	
	/**
	 * Called when Invite Friends is pressed
	 * @param button pressed
	 */
	public void inviteFriends( View button ) {
		// start the invite activity
		Intent intent = new Intent( ProvenStartScreenActivity.this, InviteFriendsActivity.class );
		intent.putExtra( "com.valleno.jobsearch.CUSTOM_SMS_SYSTEM", true );
		intent.putExtra( "com.valleno.jobsearch.SHARE_THRESHOLD", 1 );
		intent.putExtra( "com.valleno.jobsearch.SHARE_LINK_URL", Constants.getDownloadAppUrl() );
		
		// Started for a result under INVITE_FRIENDS_RESULT so that onActivityResult can close this
		// screen when the invite screen reports completion.
		startActivityForResult(intent, INVITE_FRIENDS_RESULT );
	}
	
	/**
	 * Called when we continue without inviting friends
	 * @param button pressed
	 */
	public void continueWithoutInvite( View button ) {
		// Logs which variant was declined; values without their own branch fall to the final else,
		// which logs the name ending in 3.
		if ( testScenario == 0 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 1");
		} else if ( testScenario == 1 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 2");
		} else if ( testScenario == 4 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 4");
		} else if ( testScenario == 5 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 5");
		} else if ( testScenario == 6 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 6");
		} else if ( testScenario == 7 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 7");
		} else if ( testScenario == 8 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 8");
		} else if ( testScenario == 9 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 9");
		} else if ( testScenario == 10 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 10");
		} else if ( testScenario == 11 ) {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 11");
		}
		else {
			CheckpointLogger.getInstance().passCheckpoint("Continue No Share 3");
		}
		// Search opens only when this screen was reached from the splash screen; otherwise finish
		// simply returns to the previous screen.
		if ( launchFromStartOfApp ) {
			Intent intent = new Intent( ProvenStartScreenActivity.this, SearchActivity.class );
			startActivity(intent);
		}
		finish();
	}
}
