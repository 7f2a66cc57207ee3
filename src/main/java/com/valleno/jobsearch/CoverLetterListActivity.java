/*
 * Lists cover letters with a side-navigation menu and lets the user create a new letter from a
 * title dialog. onCreate wires up the side menu and registers a handler with SyncManager, so
 * letter sync messages re-run onResume; onDestroy unregisters it. Creating a letter saves it with
 * empty content through searchDataSource, then opens ViewCoverLetterActivity on the new id. This
 * is the same screen used for existing letters.
 */
package com.valleno.jobsearch;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.models.CoverLetter;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.views.utility.SideNavigationCallback;
import com.valleno.jobsearch.views.utility.SideNavigationToggleCallback;

import java.lang.ref.WeakReference;
import java.util.Date;

public class CoverLetterListActivity extends AbstractCoverLetterListActivity {

	private Dialog createCoverLetterDialog;
	private SideNavigationView sideNavigationView;
	/**
	 * Registered in onCreate and removed in onDestroy; the same instance must be passed to both
	 * calls.
	 */
	private IncomingHandler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		sideNavigationView = (SideNavigationView) findViewById(R.id.side_navigation_view);		
		sideNavigationView.setVisibility(View.VISIBLE);
		sideNavigationView.setMenuItems(R.menu.side_navigation_menu);
		sideNavigationView.setMenuClickCallback(SideNavigationCallback.getInstance(this, sideNavigationView));
		sideNavigationView.setToggleCallBack(new SideNavigationToggleCallback(sideNavigationView, searchDataSource));
		sideNavigationView.setHighlight("Cover Letters");
		
		// The home icon becomes the side-navigation toggle, which onOptionsItemSelected handles
		// through android.R.id.home.
		getSupportActionBar().setIcon(getResources().getDrawable(R.drawable.ic_action_side_navigation));
		handler = new IncomingHandler(this);
		SyncManager.getInstance(this).addLetterSyncHandler(handler);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SyncManager.getInstance(this).removeLetterHandler(handler);
	}
	
	@Override
	public void addCoverLetter(View button) {
		showNewCoverLetterView();
	}

	@Override	
	protected void showAttachLetterActivity(long coverLetterId) {
		Intent intent = new Intent(this, ViewCoverLetterActivity.class);
		intent.putExtra("com.valleno.jobsearch.COVER_LETTER_ID", coverLetterId);
		startActivity(intent);
	}

	private void createLetterAndShowEditActivity(String title) {
		CoverLetter coverLetter = new CoverLetter();
		coverLetter.setCreatedDate(new Date(System.currentTimeMillis()));
		coverLetter.setTitle(title);
		coverLetter.setContent("");
		// The viewer receives the id returned by the save, so the letter already exists in the
		// database before that screen opens.
		long currentLetterId = searchDataSource.saveCoverLetter(coverLetter);
		CheckpointLogger.getInstance().passCheckpoint("Created Cover Letter");
		showAttachLetterActivity(currentLetterId);
	}

	private void showNewCoverLetterView() {
		// The dialog is built once and then reused; later calls only clear the title field before
		// showing it again.
		if (createCoverLetterDialog == null) {
			createCoverLetterDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
			createCoverLetterDialog.setContentView(R.layout.dialog_create_cover_letter);
			createCoverLetterDialog.setTitle("New Cover Letter");

			Button saveLetterButton = (Button) createCoverLetterDialog.findViewById(R.id.ButtonSaveLetter);
			saveLetterButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					EditText titleText = (EditText) createCoverLetterDialog.findViewById(R.id.CoverLetterTitleText);
					String title = titleText.getText().toString();
					// An empty title leaves the dialog open and creates nothing.
					if (title.length() > 0) {
						createCoverLetterDialog.dismiss();
						createLetterAndShowEditActivity(title);
					}
				}
			});

			Button cancelButton = (Button) createCoverLetterDialog.findViewById(R.id.ButtonCancel);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					createCoverLetterDialog.dismiss();
				}
			});
		} else {
			((EditText) createCoverLetterDialog.findViewById(R.id.CoverLetterTitleText)).setText("");
		}
		createCoverLetterDialog.show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getSupportMenuInflater().inflate(R.menu.activity_cover_letter_list, menu);
	    return true;
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
        case android.R.id.home:
        	// Home toggles the side menu. Both handled cases still fall through to the superclass,
        	// whose result is returned.
        	sideNavigationView.toggleMenu();
            break;
        case R.id.menu_add_cover_letter:
           	showNewCoverLetterView();
           	break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    
	/**
	 * Holds the activity only through a weak reference, so the handler registered with SyncManager
	 * does not keep a destroyed activity in memory. A message that arrives after the activity is
	 * collected is ignored.
	 */
	static class IncomingHandler extends Handler {
	    private final WeakReference<CoverLetterListActivity> activityRef; 

	    IncomingHandler(CoverLetterListActivity activity) {
	        activityRef = new WeakReference<CoverLetterListActivity>(activity);
	    }
	    @Override
	    public void handleMessage(Message msg) {
	    	CoverLetterListActivity activity = activityRef.get();
	        if (activity != null) {
	        	// Any message, whatever its content, re-runs the activity's onResume.
	        	activity.onResume();
	        }
	    }
	}
}
