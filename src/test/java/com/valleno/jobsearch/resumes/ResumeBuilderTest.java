package com.valleno.jobsearch.resumes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.ServerTest;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.ProvenResume;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.resumes.CreateResumeActivity;
import com.valleno.jobsearch.views.resumes.CreateResumeSectionsActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ResumeBuilderTest extends ServerTest {

	/** Builds the activity that from started last, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	static ProvenResumeDataSource data() {
		ProvenResumeDataSource dataSource = new ProvenResumeDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		return dataSource;
	}

	@Test
	public void createOptionBuildsResumeAndClosesChooser() throws Exception {
		ImportResumeActivity chooser = Robolectric.buildActivity(ImportResumeActivity.class).setup().get();
		ListView options = (ListView) chooser.findViewById(R.id.ResumeCreateOptionsListView);
		shadowOf(options).performItemClick(0);
		Intent started = shadowOf(chooser).peekNextStartedActivityForResult().intent;
		CreateResumeActivity create = next(chooser, CreateResumeActivity.class);

		shadowOf(create).clickMenuItem(R.id.menu_add_new);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ResumeTitleText)).setText("Sales Resume");
		dialog.findViewById(R.id.ButtonSaveLetter).performClick();

		CreateResumeSectionsActivity hub = next(create, CreateResumeSectionsActivity.class);
		long id = hub.getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);
		ProvenResume saved = data().getResume(id);
		assertEquals("Sales Resume", saved.getTitle());
		assertTrue(saved.isLocked());
		assertEquals("Sales Resume", hub.getTitle());
		assertEquals(6, ((LinearLayout) hub.findViewById(R.id.ResumeOptionsListView)).getChildCount());

		create.finish();
		shadowOf(chooser).receiveResult(started, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		assertTrue(chooser.isFinishing());
		assertTrue(MobileUser.resumeSuccessfullyImported);
	}
}
