/*
 * Drives one cover letter through its whole life in a signed-out app. It is created from the list
 * menu's title dialog, typed and saved in the letter screen, found again as the list's first row,
 * opened by tapping that row, and deleted from there. Each screen is built from the intent that
 * the screen before it recorded. The database count read at the start is the baseline for every
 * later check.
 */
package com.valleno.jobsearch;

import static com.valleno.jobsearch.ResumeImportTest.click;
import static com.valleno.jobsearch.ResumeImportTest.dialog;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valleno.jobsearch.db.SearchDataSource;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cover letters, listed, written, edited, viewed and deleted. */
public class CoverLetterTest extends ServerTest {

	@Before
	public void signedOut() throws Exception {
		// Reuses the import tests' reset, so the sync manager and the sign-in statics start fresh
		// here too.
		new ResumeImportTest().signedOut();
	}

	/**
	 * Reads the count from the database itself rather than from the list, so the check does not
	 * depend on what the screen has loaded yet.
	 */
	static int letterCount() {
		SearchDataSource db = new SearchDataSource(RuntimeEnvironment.getApplication());
		db.open();
		return db.getCoverLetterCount();
	}

	@Test
	public void newEditListViewDelete() throws Exception {
		final int count = letterCount();
		ActivityController<CoverLetterListActivity> controller = Robolectric.buildActivity(CoverLetterListActivity.class).setup();
		CoverLetterListActivity list = controller.get();
		final ListView rows = (ListView) list.findViewById(R.id.LetterListView);

		shadowOf(list).clickMenuItem(R.id.menu_add_cover_letter);
		Dialog create = ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(R.id.CoverLetterTitleText)).setText("For Acme");
		create.findViewById(R.id.ButtonSaveLetter).performClick();
		// Saving the title starts the letter screen rather than showing it in place. The recorded
		// intent carries the new letter's id, which is later compared with the intent from the row
		// tap.
		Intent edit = shadowOf(list).getNextStartedActivity();
		ActivityController<ViewCoverLetterActivity> editing = Robolectric.buildActivity(ViewCoverLetterActivity.class, edit).setup();
		ViewCoverLetterActivity letter = editing.get();
		assertEquals("For Acme", letter.getTitle());
		((EditText) letter.findViewById(R.id.LetterPreviewView)).setText("Dear Acme, I would like the job.");
		// Pausing and resuming before the menu save checks that unsaved text survives a lifecycle
		// round trip.
		editing.pause().resume(); // away and back before saving: the edit stays
		assertEquals("Dear Acme, I would like the job.", ((EditText) letter.findViewById(R.id.LetterPreviewView)).getText().toString());
		shadowOf(letter).clickMenuItem(R.id.menu_save_letter);
		assertEquals("Cover letter saved.", ShadowToast.getTextOfLatestToast());

		// Resuming the list makes it reload, and waitFor runs the main looper until the loaded
		// rows show one more letter than at the start.
		controller.pause().resume();
		waitFor(() -> rows.getVisibility() == View.VISIBLE && rows.getCount() == count + 1);
		// A further second of looper time lets the list lay out its child views, which
		// getChildAt(0) needs. Row 0 is the letter just saved.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View row = rows.getChildAt(0);
		assertEquals("For Acme", ((TextView) row.findViewById(R.id.CoverLetterTitleText)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.CoverLetterSubText)).getText().toString().startsWith("Modified "));
		assertEquals("Dear Acme, I would like the job.", ((TextView) row.findViewById(R.id.CoverLetterContentText)).getText().toString());

		shadowOf(rows).performItemClick(0);
		Intent view = shadowOf(list).getNextStartedActivity();
		// The two defaults differ (0 and -1), so an id missing from either intent cannot pass by
		// both sides falling back to the same value.
		assertEquals(edit.getLongExtra("com.valleno.jobsearch.COVER_LETTER_ID", 0), view.getLongExtra("com.valleno.jobsearch.COVER_LETTER_ID", -1));
		ViewCoverLetterActivity viewed = Robolectric.buildActivity(ViewCoverLetterActivity.class, view).setup().get();
		assertEquals("Dear Acme, I would like the job.", ((EditText) viewed.findViewById(R.id.LetterPreviewView)).getText().toString());
		// Calls the delete handler directly instead of clicking a button.
		viewed.showDeleteLetterDialog(null);
		click(dialog("Are you sure you want to delete this cover letter?"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(viewed.isFinishing());
		controller.pause().resume();
		// Both the database and the reloaded list must be back at the starting count.
		waitFor(() -> letterCount() == count && rows.getCount() == count);
	}
}
