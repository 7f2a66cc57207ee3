/*
 * Robolectric tests that drive the resume builder screens as a user would and check what ends up
 * in the databases, in storage, in toasts and on screen. Each flow chains screens: a helper reads
 * the intent a screen started and builds the next activity from it. Where a screen was started for
 * a result, the test keeps that intent and later hands the child's result code and intent back
 * with receiveResult, innermost screen first. The tests share state across calls: the databases
 * opened by data() and SearchDataSource, the static MobileUser flag, toasts, shared preferences
 * and the default Locale, which one test changes and restores.
 */
package com.valleno.jobsearch.resumes;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;
import android.support.v4.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.ServerTest;
import com.valleno.jobsearch.adapters.EducationalExperienceAdapter;
import com.valleno.jobsearch.adapters.ProvenResumeAdapter;
import com.valleno.jobsearch.adapters.ReferenceAdapter;
import com.valleno.jobsearch.adapters.WorkExperienceAdapter;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.EducationalExperience;
import com.valleno.jobsearch.models.ProvenResume;
import com.valleno.jobsearch.models.Reference;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.models.WorkExperience;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.resumes.CreateResumeActivity;
import com.valleno.jobsearch.views.resumes.CreateResumeSectionsActivity;
import com.valleno.jobsearch.views.resumes.ImportResumeActivity;
import com.valleno.jobsearch.views.resumes.ResumeContactInfoActivity;
import com.valleno.jobsearch.views.resumes.ResumeEducationalExperienceActivity;
import com.valleno.jobsearch.views.resumes.ResumeEducationalExperienceListActivity;
import com.valleno.jobsearch.views.resumes.ResumeObjectiveActivity;
import com.valleno.jobsearch.views.resumes.ResumePreviewActivity;
import com.valleno.jobsearch.views.resumes.ResumeReferenceActivity;
import com.valleno.jobsearch.views.resumes.ResumeReferenceListActivity;
import com.valleno.jobsearch.views.resumes.ResumeWelcomeScreenActivity;
import com.valleno.jobsearch.views.resumes.ResumeWorkExperienceActivity;
import com.valleno.jobsearch.views.resumes.ResumeWorkExperienceListActivity;
import com.valleno.jobsearch.views.resumes.ShareResumeActivity;
import com.valleno.jobsearch.views.resumes.UnlockResumeActivity;
import com.valleno.jobsearch.views.resumes.ResumeSkillActivity;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.ResumeConverter;

public class ResumeBuilderTest extends ServerTest {

	/** Builds the activity that from started last, checking its class. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity removes the intent from the shadow's queue, so each started
		// screen can be built only once; a screen started for a result must be peeked first if its
		// intent is needed for receiveResult.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// An intent with no component, such as an implicit one, throws here rather than failing
		// the assertion.
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup() takes the new activity through create, start, resume and visible, so its views
		// and menu are ready for clicks.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * Each call builds and opens a new ProvenResumeDataSource on the application context, so the
	 * caller can read or write through it at once.
	 */
	static ProvenResumeDataSource data() {
		ProvenResumeDataSource dataSource = new ProvenResumeDataSource(RuntimeEnvironment.getApplication());
		dataSource.open();
		return dataSource;
	}

	/** A stored resume (as CreateResumeActivity saves it) and its sections hub. */
	static CreateResumeSectionsActivity hub(String title) {
		ProvenResume resume = new ProvenResume();
		resume.setTitle(title);
		// Stored locked, so the export tests must pass through the unlock screen before anything
		// is exported.
		resume.setLocked(true);
		resume.setCreatedDate(new Date());
		// The id returned by saveResume is the key every section screen receives under the
		// PROVEN_RESUME_ID extra.
		long id = data().saveResume(resume);
		Intent intent = new Intent().putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", id);
		return Robolectric.buildActivity(CreateResumeSectionsActivity.class, intent).setup().get();
	}

	/** Taps the hub's section row and returns the screen it opens. */
	static <T extends Activity> T section(CreateResumeSectionsActivity hub, int row, Class<T> type) {
		((LinearLayout) hub.findViewById(R.id.ResumeOptionsListView)).getChildAt(row).performClick();
		// Rows as the tests use them: 0 contact, 1 objective, 2 work, 3 education, 4 skills, 5
		// references.
		return next(hub, type);
	}

	/** Types into the fields (id, text, id, text...) and saves with the menu's Save. */
	static void fillAndSave(Activity editor, Object... fields) {
		// Arguments alternate an Integer view id and a String. An odd count overruns the array at
		// fields[i + 1], and an id that is not an EditText fails the cast.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) editor.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		// Fields keep their text between calls, so a second call on the same editor adds to what
		// the first typed.
		shadowOf(editor).clickMenuItem(R.id.menu_save);
	}

	/** Taps a button of the dialog showing last. */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		// Idling the main looper runs any work the button posted before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static long id(Activity screen) {
		// A screen started without the extra yields 0.
		return screen.getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);
	}

	@Test
	public void createOptionBuildsResumeAndClosesChooser() throws Exception {
		ImportResumeActivity chooser = Robolectric.buildActivity(ImportResumeActivity.class).setup().get();
		ListView options = (ListView) chooser.findViewById(R.id.ResumeCreateOptionsListView);
		// Item 0 of the chooser's list is the create option.
		shadowOf(options).performItemClick(0);
		// Peeked, not taken, so the intent stays queued for next() below and is still at hand for
		// receiveResult at the end.
		Intent started = shadowOf(chooser).peekNextStartedActivityForResult().intent;
		CreateResumeActivity create = next(chooser, CreateResumeActivity.class);
		// Tapping Create before any name is given only raises the "Missing resume name" alert.
		tap(create, "Create");
		assertEquals("Missing resume name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

		shadowOf(create).clickMenuItem(R.id.menu_add_new);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.ResumeTitleText)).setText("Sales Resume");
		// Saving the title from the dialog starts the sections hub, which next() picks up.
		dialog.findViewById(R.id.ButtonSaveLetter).performClick();

		CreateResumeSectionsActivity hub = next(create, CreateResumeSectionsActivity.class);
		long id = hub.getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);
		ProvenResume saved = data().getResume(id);
		assertEquals("Sales Resume", saved.getTitle());
		assertTrue(saved.isLocked());
		assertEquals("Sales Resume", hub.getTitle());
		// Six section rows, matching the row indices used by section().
		assertEquals(6, ((LinearLayout) hub.findViewById(R.id.ResumeOptionsListView)).getChildCount());

		create.finish();
		// Hands the create screen's result code and intent back to the chooser; the assertions
		// show the chooser then finishes and MobileUser.resumeSuccessfullyImported is true.
		shadowOf(chooser).receiveResult(started, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
		assertTrue(chooser.isFinishing());
		assertTrue(MobileUser.resumeSuccessfullyImported);
	}

	@Test
	public void contactObjectiveAndSkillsAreSaved() throws Exception {
		CreateResumeSectionsActivity hub = hub("Plain");
		Activity contact = section(hub, 0, ResumeContactInfoActivity.class);
		// Only first name and email are filled, so saving is refused with "Missing Data" and the
		// editor stays open.
		fillAndSave(contact, R.id.FirstNameText, "Ann", R.id.EmailText, "ann@example.com");
		assertEquals("Missing Data", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// Adding last name and phone completes the form; the save now succeeds and the editor
		// finishes.
		fillAndSave(contact, R.id.LastNameText, "Lee", R.id.PhoneText, "555-0100");
		assertTrue(contact.isFinishing());
		fillAndSave(section(hub, 1, ResumeObjectiveActivity.class), R.id.ObjectiveText, "Sell more");
		fillAndSave(section(hub, 4, ResumeSkillActivity.class), R.id.SkillText, "Talking");

		// A new data source reads back what the editors wrote for this hub's id.
		ProvenResumeDataSource data = data();
		assertEquals("Lee", data.getContactInfoByResumeId(id(hub)).getLastName());
		assertEquals("555-0100", data.getContactInfoByResumeId(id(hub)).getPhone());
		assertEquals("Sell more", data.getObjectiveByResumeId(id(hub)).getDescription());
		assertEquals("Talking", data.getSkillByResumeId(id(hub)).getDescription());
		// Opened again, the screen shows what was saved.
		assertEquals("Ann", ((EditText) section(hub, 0, ResumeContactInfoActivity.class).findViewById(R.id.FirstNameText)).getText().toString());
	}

	/** Touches the list at (x, y) of the row's drag handle, or of the row itself on ACTION_UP. */
	static void touch(ListView list, int action, int row) {
		// Row index counts visible children of the list.
		View view = list.getChildAt(row);
		View handle = view.findViewById(R.id.DragImage);
		// One pixel inside the handle's top-left corner, in list coordinates: the handle's left,
		// then the row's top plus the handle's top within the row. Down and event times and meta
		// state are all 0.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, handle.getLeft() + 1, view.getTop() + handle.getTop() + 1, 0));
	}

	/**
	 * Through one list section of the hub: adds two entries in the editor, drags the second above the
	 * first and saves the order, then ticks the first and deletes it. Returns the entries stored.
	 */
	static List<String> addReorderDelete(int row, Class<? extends Activity> listType, int listId,
			Class<? extends Activity> editorType, int[] fieldIds, Function<Long, Cursor> stored, String column) throws Exception {
		CreateResumeSectionsActivity hub = hub("Lists");
		// section() builds one instance of the list screen; a second is built from the same intent
		// and kept under a controller so it can be paused and resumed below. Only this second
		// instance is driven.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(listType, section(hub, row, listType).getIntent()).setup();
		Activity list = controller.get();
		final ListView listView = (ListView) list.findViewById(listId);
		for (String entry : new String[] { "First", "Second" }) {
			shadowOf(list).clickMenuItem(R.id.menu_add_new);
			Activity editor = next(list, editorType);
			// The start month spinner exists only in some editors, so the date check is skipped
			// when it is null.
			Spinner months = (Spinner) editor.findViewById(R.id.StartMonthSpinner);
			if (months != null) {
				assertEquals(12, months.getCount());
				// Position 11 of the twelve months, the last one.
				months.setSelection(11);
			}
			// fieldIds[0] gets the entry's name and fieldIds[1] that name plus " place".
			fillAndSave(editor, fieldIds[0], entry, fieldIds[1], entry + " place");
			assertTrue(editor.isFinishing());
		}
		// Pausing and resuming lets the list screen show the two new entries; the wait then holds
		// until both rows are laid out.
		controller.pause().resume();
		waitFor(() -> listView.getChildCount() == 2);

		// Down on row 1's handle ("Second"), up on row 0's handle: the drag moves "Second" above
		// "First".
		touch(listView, MotionEvent.ACTION_DOWN, 1);
		touch(listView, MotionEvent.ACTION_UP, 0);
		View save = ((ViewGroup) list.findViewById(R.id.ButtonContainer)).getChildAt(0);
		// After the drag the button container, whose first child is the save button, must be
		// visible.
		assertEquals(View.VISIBLE, ((View) save.getParent()).getVisibility());
		save.performClick();
		// The new order is saved, so storage lists "Second" before "First".
		assertEquals(Arrays.asList("Second", "First"), values(stored.apply(id(list)), column));
		shadowOf(Looper.getMainLooper()).idle();

		((CheckBox) listView.getChildAt(1).findViewById(R.id.SelectExperienceCheck)).performClick();
		shadowOf(list).clickMenuItem(R.id.menu_delete);
		answer(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> listView.getCount() == 1);
		return values(stored.apply(id(list)), column);
	}

	/**
	 * Collects the column's text from every row in cursor order and closes the cursor. A column
	 * missing from the cursor gives index -1, and getString then fails.
	 */
	static List<String> values(Cursor cursor, String column) {
		List<String> values = new ArrayList<String>();
		while (cursor.moveToNext()) {
			values.add(cursor.getString(cursor.getColumnIndex(column)));
		}
		cursor.close();
		return values;
	}

	@Test
	public void workExperiencesAddReorderDelete() throws Exception {
		ProvenResumeDataSource data = data();
		// The method reference serves as the Function<Long, Cursor> that reads back the hub's
		// stored entries; "job_title" is the column compared.
		assertEquals(Arrays.asList("Second"), addReorderDelete(2, ResumeWorkExperienceListActivity.class, R.id.ExperienceListView,
				ResumeWorkExperienceActivity.class, new int[] { R.id.JobTitleText, R.id.CompanyNameText }, data::listWorkExperiences, "job_title"));
	}

	@Test
	public void educationAddReorderDelete() throws Exception {
		ProvenResumeDataSource data = data();
		assertEquals(Arrays.asList("Second"), addReorderDelete(3, ResumeEducationalExperienceListActivity.class, R.id.ExperienceListView,
				ResumeEducationalExperienceActivity.class, new int[] { R.id.DegreeText, R.id.InstitutionText }, data::listEducationalExperiences, "degree"));
	}

	@Test
	public void referencesAddReorderDelete() throws Exception {
		ProvenResumeDataSource data = data();
		assertEquals(Arrays.asList("Second"), addReorderDelete(5, ResumeReferenceListActivity.class, R.id.ReferenceListView,
				ResumeReferenceActivity.class, new int[] { R.id.NameText, R.id.ContactMethodText }, data::listReferences, "name"));
	}

	/** Adds an entry through the list section's editor, with March 2015 picked as its start. */
	static void addFromMarch2015(CreateResumeSectionsActivity hub, int row, Class<? extends Activity> listType,
			Class<? extends Activity> editorType, int... fieldIds) {
		Activity list = section(hub, row, listType);
		shadowOf(list).clickMenuItem(R.id.menu_add_new);
		Activity editor = next(list, editorType);
		((Spinner) editor.findViewById(R.id.StartMonthSpinner)).setSelection(2);
		((Spinner) editor.findViewById(R.id.StartYearSpinner)).setSelection(45);
		fillAndSave(editor, fieldIds[0], "Started", fieldIds[1], "in March");
	}

	/** The month pickers list the device language's names; the date picked with them is stored. */
	@Test
	public void startDatePickedInAnotherLanguageIsSaved() throws Exception {
		// The default locale is saved so the finally block can restore it; French month names are
		// then in the spinners while the date is picked.
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.FRENCH);
		try {
			CreateResumeSectionsActivity hub = hub("Dates");
			addFromMarch2015(hub, 2, ResumeWorkExperienceListActivity.class, ResumeWorkExperienceActivity.class, R.id.JobTitleText, R.id.CompanyNameText);
			addFromMarch2015(hub, 3, ResumeEducationalExperienceListActivity.class, ResumeEducationalExperienceActivity.class, R.id.DegreeText, R.id.InstitutionText);
			ProvenResumeDataSource data = data();
			for (Cursor stored : new Cursor[] { data.listWorkExperiences(id(hub)), data.listEducationalExperiences(id(hub)) }) {
				// String.valueOf prints a list as "[a, b, ...]", so this passes only when the
				// first stored start_date begins with 2015-03-01 and a comma follows it.
				assertTrue(String.valueOf(values(stored, "start_date")).startsWith("[2015-03-01,"));
			}
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Ticks row 0, reuses its view for row 1, and tells whether row 0 still shows ticked. */
	static boolean keepsTick(CursorAdapter adapter, int checkId) {
		// A throwaway parent for the adapter's inflation; it is never shown.
		ViewGroup parent = new FrameLayout(RuntimeEnvironment.getApplication());
		View first = adapter.getView(0, null, parent);
		((CheckBox) first.findViewById(checkId)).performClick();
		// Passing row 0's view as convertView for row 1 simulates recycling. Row 0 can come back
		// ticked only if the adapter keeps its checked state outside that view.
		adapter.getView(1, first, parent);
		return ((CheckBox) adapter.getView(0, null, parent).findViewById(checkId)).isChecked();
	}

	@Test
	public void tickedRowsStayTickedWhenTheirViewIsReused() {
		Context context = RuntimeEnvironment.getApplication();
		ProvenResumeDataSource data = data();
		// A second stored resume gives ProvenResumeAdapter a row 1 to recycle into; the other
		// adapters get two rows each from the loop.
		long id = id(hub("Ticks"));
		hub("Another");
		for (int i = 0; i < 2; i++) {
			WorkExperience work = new WorkExperience();
			work.setProvenResumeId(id);
			work.setJobTitle("Clerk");
			work.setCompanyName("Shop");
			work.setDescription("");
			data.saveWorkExperience(work);
			EducationalExperience education = new EducationalExperience();
			education.setProvenResumeId(id);
			education.setDegree("BA");
			education.setInstitution("College");
			education.setDescription("");
			data.saveEducationalExperience(education);
			Reference reference = new Reference();
			reference.setProvenResumeId(id);
			reference.setName("Bo");
			reference.setTitle("");
			reference.setOrganization("");
			reference.setContactMethod("bo@example.com");
			data.saveReference(reference);
		}
		assertTrue(keepsTick(new WorkExperienceAdapter(context, data.listWorkExperiences(id)), R.id.SelectExperienceCheck));
		assertTrue(keepsTick(new EducationalExperienceAdapter(context, data.listEducationalExperiences(id)), R.id.SelectExperienceCheck));
		assertTrue(keepsTick(new ReferenceAdapter(context, data.listReferences(id)), R.id.SelectExperienceCheck));
		assertTrue(keepsTick(new ProvenResumeAdapter(context, data.listResumes()), R.id.SelectResumeCheck));
	}

	/** The view under root showing the text, as a user finds a button. */
	static View withText(View root, String text) {
		// Depth-first and exact-text. The first match in pre-order wins, and null comes back when
		// nothing matches, so tap() then fails on performClick.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = withText(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static void tap(Activity screen, String text) {
		withText(screen.getWindow().getDecorView(), text).performClick();
	}

	@Test
	public void previewShowsTheServersPage() throws Exception {
		CreateResumeSectionsActivity hub = hub("Preview");
		fillAndSave(section(hub, 0, ResumeContactInfoActivity.class), R.id.FirstNameText, "Ann", R.id.LastNameText, "Lee");
		fillAndSave(section(hub, 4, ResumeSkillActivity.class), R.id.SkillText, "Selling & talking");
		// Dates stored as the editors store them: the first of the month picked, and epoch 0 for "currently here".
		SimpleDateFormat month = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
		ProvenResumeDataSource data = data();
		String[] titles = { "Clerk", "Cashier" };
		// Each pair is start then end. Clerk runs from September 2019 with no end; Cashier from
		// March 2015 to August 2019.
		Date[][] dates = { { month.parse("September 2019"), new Date(0) }, { month.parse("March 2015"), month.parse("August 2019") } };
		for (int i = 0; i < titles.length; i++) {
			WorkExperience work = new WorkExperience();
			work.setProvenResumeId(id(hub));
			// Sort orders 1 and 2 put Clerk before Cashier, the order the page is expected to list
			// them.
			work.setSortOrder(i + 1);
			work.setJobTitle(titles[i]);
			work.setCompanyName("Shop");
			work.setDescription("");
			work.setStartDate(dates[i][0]);
			work.setEndDate(dates[i][1]);
			data.saveWorkExperience(work);
		}
		EducationalExperience education = new EducationalExperience();
		education.setProvenResumeId(id(hub));
		education.setDegree("BA");
		education.setInstitution("College");
		education.setDescription("");
		education.setStartDate(month.parse("September 2016"));
		education.setEndDate(new Date(0));
		data.saveEducationalExperience(education);
		tap(hub, "Preview");
		// The preview starts only after asynchronous work, so the test waits until the hub has
		// started it.
		waitFor(() -> shadowOf(hub).peekNextStartedActivity() != null);
		ResumePreviewActivity preview = next(hub, ResumePreviewActivity.class);
		// The data the preview last loaded into its WebView is URL-decoded as UTF-8 before the
		// search, and is also the failure message.
		String shown = shadowOf((WebView) preview.findViewById(R.id.ResumePreview)).getLastLoadData().data;
		// Epoch 0 end dates print as "Present", and the "&" in the skill text comes out escaped as
		// "&amp;".
		assertTrue(shown, URLDecoder.decode(shown, "UTF-8").contains("<h1>Ann Lee</h1>\n<h2>Work Experience</h2>\n"
				+ "<h3>Clerk, Shop</h3>\n<p>September 2019 - Present</p>\n<h3>Cashier, Shop</h3>\n<p>March 2015 - August 2019</p>\n"
				+ "<h2>Education</h2>\n<h3>BA, College</h3>\n<p>September 2016 - Present</p>\n<h2>Skills</h2>\n<p>Selling &amp; talking</p>"));
	}

	/**
	 * On the unlock screen that caller opened: shares by text message and answers that it was
	 * shared, as the share screen counts it, and hands the results back.
	 */
	static void shareToUnlock(Activity caller) {
		// The unlock intent is peeked before next() takes it, so it can be handed back with the
		// unlock result at the end.
		Intent toUnlock = shadowOf(caller).peekNextStartedActivityForResult().intent;
		UnlockResumeActivity unlock = next(caller, UnlockResumeActivity.class);
		// Telephony is reported present; the share screen is then expected to start an "sms:"
		// intent.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		tap(unlock, "Share Now");
		Intent toShare = shadowOf(unlock).peekNextStartedActivityForResult().intent;
		ShareResumeActivity share = next(unlock, ShareResumeActivity.class);
		Intent toSms = shadowOf(share).getNextStartedActivity();
		assertEquals("sms:", toSms.getDataString());
		// The text-message screen answers RESULT_OK; the two positive answers then confirm the two
		// dialogs that follow.
		shadowOf(share).receiveResult(toSms, Activity.RESULT_OK, null);
		answer(DialogInterface.BUTTON_POSITIVE);
		answer(DialogInterface.BUTTON_POSITIVE);
		// Results flow back innermost first: share to unlock, then unlock to the caller.
		shadowOf(unlock).receiveResult(toShare, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
		shadowOf(caller).receiveResult(toUnlock, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
	}

	@Test
	public void exportOfLockedResumeGoesThroughSharingThenSavesThePdf() throws Exception {
		CreateResumeSectionsActivity hub = hub("Sales Resume");
		fillAndSave(section(hub, 0, ResumeContactInfoActivity.class), R.id.FirstNameText, "Ann", R.id.LastNameText, "Lee");
		tap(hub, "Export");
		shareToUnlock(hub);
		// Export finishes in the background, and the "Resume is ready!" toast marks its end.
		waitFor(() -> "Resume is ready!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(data().getResume(id(hub)).isLocked());
		SearchDataSource resumes = new SearchDataSource(hub);
		resumes.open();
		Resume saved = resumes.getResumeByProvenResumeId(id(hub));
		assertEquals("application/pdf", saved.getFileType());
		// The export writes the file under a resumes folder in external storage, named by the
		// stored record.
		byte[] file = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "resumes/" + saved.getFilename()).toPath());
		// ISO-8859-1 maps each byte to one char, so the binary file can be checked as text without
		// loss.
		String text = new String(file, StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF") && text.trim().endsWith("%%EOF"));
		// The PDF's first line of text holds the contact's full name.
		assertEquals("Ann Lee", ResumeConverter.toText(file).split("\n")[0]);

		// Unlocked now, the next export goes straight to the server.
		tap(hub, "Export");
		// Once unlocked, exporting opens no screen, and a second toast marks the second export
		// done.
		assertNull(shadowOf(hub).peekNextStartedActivity());
		waitFor(() -> ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void previewExportsOnceUnlockedAndAgainWithoutAsking() throws Exception {
		CreateResumeSectionsActivity hub = hub("From Preview");
		// The preview is started directly with the resume id and a small page, as a hub would
		// start it.
		Intent intent = new Intent().putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", id(hub)).putExtra("com.valleno.jobsearch.RESUME_PREVIEW_HTML", "<p>x</p>");
		ResumePreviewActivity preview = Robolectric.buildActivity(ResumePreviewActivity.class, intent).setup().get();
		shadowOf(preview).clickMenuItem(R.id.menu_export_resume);
		shareToUnlock(preview);
		waitFor(() -> "Resume is ready!".equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(preview).clickMenuItem(R.id.menu_export_resume);
		// The second export from the preview skips the unlock screen too.
		assertNull(shadowOf(preview).peekNextStartedActivity());
		waitFor(() -> ShadowToast.shownToastCount() == 2);
	}

	@Test
	public void skippingTheUnlockExportsNothing() throws Exception {
		CreateResumeSectionsActivity hub = hub("Skipped");
		tap(hub, "Export");
		Intent toUnlock = shadowOf(hub).peekNextStartedActivityForResult().intent;
		UnlockResumeActivity unlock = next(hub, UnlockResumeActivity.class);
		WebView skip = (WebView) unlock.findViewById(R.id.SkipText);
		// Calls the skip link's WebViewClient with the "skip" URL, as a click on that link would.
		shadowOf(skip).getWebViewClient().shouldOverrideUrlLoading(skip, "skip");
		assertTrue(unlock.isFinishing());
		shadowOf(hub).receiveResult(toUnlock, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
		// Sleeping, then idling the looper, leaves time for any background export; the assertions
		// then confirm none happened: still locked, no stored file record and no toast.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(data().getResume(id(hub)).isLocked());
		SearchDataSource resumes = new SearchDataSource(hub);
		resumes.open();
		assertNull(resumes.getResumeByProvenResumeId(id(hub)));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** The screens that a launch of the search screen opened. */
	static List<Intent> launch() {
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		List<Intent> opened = new ArrayList<Intent>();
		// Drains every screen the search screen started while it was set up, in start order.
		for (Intent next; (next = shadowOf(search).getNextStartedActivity()) != null; ) {
			opened.add(next);
		}
		return opened;
	}

	static Intent welcome(List<Intent> opened) {
		// Returns the first intent aimed at the welcome screen, or null when none is.
		for (Intent intent : opened) {
			if (intent.getComponent().getClassName().equals(ResumeWelcomeScreenActivity.class.getName())) {
				return intent;
			}
		}
		return null;
	}

	@Test
	public void firstLaunchWithoutResumeWelcomesToImportOrSearch() throws Exception {
		Intent welcomeIntent = welcome(launch());
		ResumeWelcomeScreenActivity welcome = Robolectric.buildActivity(ResumeWelcomeScreenActivity.class, welcomeIntent).setup().get();
		// The view argument is not needed for this call, so null stands in for the clicked button.
		welcome.importResume(null);
		next(welcome, ImportResumeActivity.class);
		assertTrue(welcome.isFinishing());

		// Searching without a resume goes back to the search screen below it.
		welcome = Robolectric.buildActivity(ResumeWelcomeScreenActivity.class, welcomeIntent).setup().get();
		WebView link = (WebView) welcome.findViewById(R.id.SearchText);
		// The "search" link finishes the welcome screen without starting any other screen.
		shadowOf(link).getWebViewClient().shouldOverrideUrlLoading(link, "search");
		assertTrue(welcome.isFinishing());
		assertNull(shadowOf(welcome).getNextStartedActivity());

		// A first launch that finds a stored resume has nothing to welcome.
		Resume resume = new Resume();
		resume.setFilename("stored.txt");
		resume.setOriginalFilename("stored.txt");
		resume.setFileType("text/plain");
		resume.setResumeUrl("");
		resume.setCreatedDate(new Date());
		SearchDataSource resumes = new SearchDataSource(RuntimeEnvironment.getApplication());
		resumes.open();
		resumes.saveResume(resume);
		// With a resume stored and this preference set, the next launch starts two screens, and
		// the welcome screen is not one of them.
		RuntimeEnvironment.getApplication().getSharedPreferences("proven.properties", Context.MODE_PRIVATE).edit().putBoolean("first_launch_ever", true).commit();
		List<Intent> opened = launch();
		assertNull(welcome(opened));
		assertEquals(2, opened.size());
	}
}
