/*
 * Stores a resume and its sections in SQLite: one proven_resumes row plus child rows for contact
 * info, objective, skills, work history, education and references, each linked by
 * proven_resume_id. open() must run before any other method, because every query goes through the
 * database field it sets; only listResumes reopens by itself, when it finds that database closed.
 * Every save method writes a ContentValues and updates when the model's id is positive, otherwise
 * inserts. List methods hand back open Cursors ordered by sort_order, and get methods map one row
 * through the matching cursorTo method. Dates go in as text in one shared pattern and are parsed
 * back on read.
 */
package com.valleno.jobsearch.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.valleno.jobsearch.models.ContactInfo;
import com.valleno.jobsearch.models.EducationalExperience;
import com.valleno.jobsearch.models.Objective;
import com.valleno.jobsearch.models.ProvenResume;
import com.valleno.jobsearch.models.Reference;
import com.valleno.jobsearch.models.Skill;
import com.valleno.jobsearch.models.WorkExperience;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ProvenResumeDataSource
{
	/**
	 * hh is a 12-hour field, so the trailing 'a' marker is what separates morning from evening
	 * when text is parsed back. Rows written with one pattern only parse with the same one:
	 * changing it makes stored dates fail to parse, and the read methods then leave those dates
	 * unset.
	 */
	private static final String DATE_FORMATTER = "yyyy-MM-dd,  hh:mm:ssa zzz";

	private SQLiteDatabase database;
	private DbHelper dbHelper;
	/**
	 * One formatter serves every format and parse call on this instance; SimpleDateFormat keeps
	 * internal state, so calls must not overlap across threads. Locale.ENGLISH fixes the am/pm and
	 * zone text whatever the device locale, so stored strings parse back.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
	/**
	 * id is aliased to _id because Android's CursorAdapter needs a column of that name; every
	 * cursorTo method also reads "_id", so the alias must stay in each column array.
	 */
	private String[] allResumeColumns = { "id as _id", "title", "locked", "created_date" };
	private String[] allContactInfoColumns = { "id as _id", "fname", "lname", "address", "email", "phone", "proven_resume_id" };
	private String[] allObjectiveColumns = { "id as _id", "description", "proven_resume_id" };
	private String[] allSkillColumns = { "id as _id", "description", "proven_resume_id" };
	private String[] allWorkExperienceColumns = { "id as _id", "job_title", "company_name", "start_date", "end_date", "description", "sort_order", "proven_resume_id" };
	private String[] allEducationalExperienceColumns = { "id as _id", "degree", "institution", "description", "start_date", "end_date", "sort_order", "proven_resume_id" };
	private String[] allReferenceColumns = { "id as _id", "name", "title", "organization", "contact", "sort_order", "proven_resume_id" };

	public ProvenResumeDataSource(Context context)
	{
		// Only fetches the shared helper; the database stays unopened until open() runs.
		this.dbHelper = DbHelper.getInstance(context);
	}

	public void open() throws SQLException
	{
		// getWritableDatabase may create or upgrade the schema on first use, so this call can be
		// slow or throw SQLException.
		database = dbHelper.getWritableDatabase();
	}

	public void close()
	{
		dbHelper.close();
	}

	public boolean isOpen()
	{
		// The null check covers calls made before open() ever ran.
		return (database != null && database.isOpen());
	}

	public boolean deleteReference(long id)
	{
		boolean didDelete = true;

		// The id is a long, so the concatenated where clause only ever holds a number. Returns
		// false when no row had that id.
		int rowsAffected = database.delete("work_references", "id = " + id, null);
		didDelete = (rowsAffected > 0);

		return didDelete;
	}

	public int getReferenceCount()
	{
		// Counts references of all resumes, not one. count(*) always yields exactly one row, so
		// moveToFirst cannot fail here.
		Cursor c = database.rawQuery("select count(*) from work_references", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	public Cursor listReferences(long resumeId)
	{
		Cursor mCursor = null;

		try
		{
			// The caller owns the returned cursor and must close it. Unlike the other list
			// methods, a failure here is printed and null is returned, so callers must handle
			// null.
			mCursor = database.query("work_references", allReferenceColumns, "proven_resume_id = " + resumeId, null, null, null, "sort_order");
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return mCursor;
	}

	public long saveReference(Reference ref)
	{
		long referenceId = 0;

		ContentValues values = new ContentValues();
		values.put("name", ref.getName());
		values.put("title", ref.getTitle());
		values.put("organization", ref.getOrganization());
		values.put("contact", ref.getContactMethod());
		values.put("sort_order", ref.getSortOrder());
		values.put("proven_resume_id", ref.getProvenResumeId());

		// The model's id picks the branch: zero or less means never saved. On update the given id
		// is returned even if no row matched; on insert the new row id comes back, or -1 if the
		// insert failed.
		referenceId = ref.getId();

		if (referenceId > 0)
		{
			database.update("work_references", values, "id = " + referenceId, null);
		}
		else
		{
			referenceId = database.insert("work_references", null, values);
		}

		return referenceId;
	}

	public Reference getReference(long referenceId)
	{
		Reference ref = null;

		Cursor mCursor = database.query("work_references", allReferenceColumns, "id = " + referenceId, null, null, null, null);

		// Callers get an empty Reference rather than null when no row matches.
		ref = new Reference();

		if (mCursor.moveToFirst())
		{
			ref = cursorToReference(mCursor);
		}
		mCursor.close();

		return ref;
	}

	/**
	 * Columns are looked up by name, so the cursor must carry every column in allReferenceColumns,
	 * including the _id alias. Any exception is printed and the partly filled object returned.
	 */
	public Reference cursorToReference(Cursor cursor)
	{
		Reference ref = new Reference();

		try
		{
			ref.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			ref.setName(cursor.getString(cursor.getColumnIndex("name")));
			ref.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			ref.setOrganization(cursor.getString(cursor.getColumnIndex("organization")));
			ref.setContactMethod(cursor.getString(cursor.getColumnIndex("contact")));
			ref.setSortOrder(cursor.getInt(cursor.getColumnIndex("sort_order")));
			ref.setProvenResumeId(cursor.getLong(cursor.getColumnIndex("proven_resume_id")));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return ref;
	}

	public boolean deleteEducationalExperience(long id)
	{
		boolean didDelete = true;

		int rowsAffected = database.delete("educational_experiences", "id = " + id, null);
		didDelete = (rowsAffected > 0);

		return didDelete;
	}

	/**
	 * Like the reference count, this spans every resume.
	 */
	public int getEducationalExperienceCount()
	{
		Cursor c = database.rawQuery("select count(*) from educational_experiences", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	public Cursor listEducationalExperiences(long resumeId)
	{
		// Not wrapped in a try, so query errors reach the caller; the caller closes the cursor.
		Cursor mCursor = database.query("educational_experiences", allEducationalExperienceColumns, "proven_resume_id = " + resumeId, null, null, null, "sort_order");
		return mCursor;
	}

	public long saveEducationalExperience(EducationalExperience exp)
	{
		long educationalExpId = 0;

		ContentValues values = new ContentValues();
		values.put("degree", exp.getDegree());
		values.put("institution", exp.getInstitution());
		values.put("description", exp.getDescription());
		values.put("sort_order", exp.getSortOrder());
		values.put("proven_resume_id", exp.getProvenResumeId());

		// A null date is left out of the values, so an update keeps the stored date instead of
		// clearing it, and an insert writes nothing to that column.
		if (exp.getStartDate() != null)
		{
			values.put("start_date", formatter.format(exp.getStartDate()));
		}

		if (exp.getEndDate() != null)
		{
			values.put("end_date", formatter.format(exp.getEndDate()));
		}

		educationalExpId = exp.getId();

		if (educationalExpId > 0)
		{
			database.update("educational_experiences", values, "id = " + educationalExpId, null);
		}
		else
		{
			educationalExpId = database.insert("educational_experiences", null, values);
		}

		return educationalExpId;
	}

	public EducationalExperience getEducationalExperience(long id)
	{
		EducationalExperience exp = null;

		Cursor mCursor = database.query("educational_experiences", allEducationalExperienceColumns, "id = " + id, null, null, null, null);

		// As with references, a missing row yields an empty object, not null.
		exp = new EducationalExperience();

		if (mCursor.moveToFirst())
		{
			exp = cursorToEducationalExperience(mCursor);
		}
		mCursor.close();

		return exp;
	}

	public EducationalExperience cursorToEducationalExperience(Cursor cursor)
	{
		EducationalExperience exp = new EducationalExperience();

		try
		{
			exp.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			exp.setDegree(cursor.getString(cursor.getColumnIndex("degree")));
			exp.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			exp.setInstitution(cursor.getString(cursor.getColumnIndex("institution")));
			exp.setSortOrder(cursor.getInt(cursor.getColumnIndex("sort_order")));
			exp.setProvenResumeId(cursor.getLong(cursor.getColumnIndex("proven_resume_id")));
			String startDate = cursor.getString(cursor.getColumnIndex("start_date"));
			String endDate = cursor.getString(cursor.getColumnIndex("end_date"));

			// Null or empty text skips parsing and leaves the date unset.
			if (startDate != null && startDate.length() > 0)
			{
				exp.setStartDate(formatter.parse(startDate));
			}

			if (endDate != null && endDate.length() > 0)
			{
				exp.setEndDate(formatter.parse(endDate));
			}
		}
		catch (ParseException ex)
		{
			// A bad date string ends the mapping here: fields set above are kept, and a failed
			// start date also leaves the end date unset.
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return exp;
	}

	public boolean deleteWorkExperience(long id)
	{
		boolean didDelete = true;

		int rowsAffected = database.delete("work_experiences", "id = " + id, null);
		didDelete = (rowsAffected > 0);

		return didDelete;
	}

	public int getWorkExperienceCount()
	{
		Cursor c = database.rawQuery("select count(*) from work_experiences", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	public Cursor listWorkExperiences(long resumeId)
	{
		// Same contract as the education list: ordered by sort_order, closed by the caller, errors
		// not caught.
		Cursor mCursor = database.query("work_experiences", allWorkExperienceColumns, "proven_resume_id = " + resumeId, null, null, null, "sort_order");
		return mCursor;
	}

	public long saveWorkExperience(WorkExperience wkExp)
	{
		long experienceId = 0;

		ContentValues values = new ContentValues();
		values.put("job_title", wkExp.getJobTitle());
		values.put("company_name", wkExp.getCompanyName());
		values.put("description", wkExp.getDescription());
		values.put("sort_order", wkExp.getSortOrder());
		values.put("proven_resume_id", wkExp.getProvenResumeId());

		// Same rule as education: null dates are not written, so an update never clears a stored
		// date.
		if (wkExp.getStartDate() != null)
		{
			values.put("start_date", formatter.format(wkExp.getStartDate()));
		}

		if (wkExp.getEndDate() != null)
		{
			values.put("end_date", formatter.format(wkExp.getEndDate()));
		}

		experienceId = wkExp.getId();

		if (experienceId > 0)
		{
			database.update("work_experiences", values, "id = " + experienceId, null);
		}
		else
		{
			experienceId = database.insert("work_experiences", null, values);
		}

		return experienceId;
	}

	public WorkExperience getWorkExperience(long id)
	{
		WorkExperience exp = null;

		Cursor mCursor = database.query("work_experiences", allWorkExperienceColumns, "id = " + id, null, null, null, null);

		// An empty WorkExperience comes back when the id has no row.
		exp = new WorkExperience();

		if (mCursor.moveToFirst())
		{
			exp = cursorToWorkExperience(mCursor);
		}
		mCursor.close();

		return exp;
	}

	public WorkExperience cursorToWorkExperience(Cursor cursor)
	{
		WorkExperience exp = new WorkExperience();

		try
		{
			exp.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			exp.setJobTitle(cursor.getString(cursor.getColumnIndex("job_title")));
			exp.setCompanyName(cursor.getString(cursor.getColumnIndex("company_name")));
			exp.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			exp.setSortOrder(cursor.getInt(cursor.getColumnIndex("sort_order")));
			exp.setProvenResumeId(cursor.getLong(cursor.getColumnIndex("proven_resume_id")));

			String startDate = cursor.getString(cursor.getColumnIndex("start_date"));
			String endDate = cursor.getString(cursor.getColumnIndex("end_date"));

			// Parsing uses the shared formatter, so these strings must have been written by the
			// save method above.
			if (startDate != null && startDate.length() > 0)
			{
				exp.setStartDate(formatter.parse(startDate));
			}

			if (endDate != null && endDate.length() > 0)
			{
				exp.setEndDate(formatter.parse(endDate));
			}
		}
		catch (ParseException ex)
		{
			// On a parse failure the object keeps every field set before the failing date.
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return exp;
	}

	/**
	 * Reads the same three columns as allSkillColumns; a missing one is printed and the partial
	 * object returned.
	 */
	public Skill cursorToSkill(Cursor cursor)
	{
		Skill skill = new Skill();

		try
		{
			skill.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			skill.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			skill.setProvenResumeId(cursor.getLong(cursor.getColumnIndex("proven_resume_id")));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return skill;
	}

	public long saveSkill(Skill skill)
	{
		long id = 0;
		ContentValues values = new ContentValues();
		values.put("description", skill.getDescription());
		values.put("proven_resume_id", skill.getProvenResumeId());

		id = skill.getId();

		// Same update-or-insert rule as the other save methods, with -1 returned from a failed
		// insert.
		if (skill.getId() > 0)
		{
			database.update("skills", values, "id = " + skill.getId(), null);
		}
		else
		{
			id = database.insert("skills", null, values);
		}
		return id;
	}

	public Skill getSkillByResumeId(long resumeId)
	{
		Skill skill = null;

		// Only the first matching row is used; with no order given, which row that is stays
		// undefined if a resume has several.
		Cursor mCursor = database.query("skills", allSkillColumns, "proven_resume_id = " + resumeId, null, null, null, null);

		skill = new Skill();

		if (mCursor.moveToFirst())
		{
			skill = cursorToSkill(mCursor);
		}
		mCursor.close();

		return skill;
	}

	public long saveObjective(Objective objective)
	{
		long id = 0;
		ContentValues values = new ContentValues();
		values.put("description", objective.getDescription());
		values.put("proven_resume_id", objective.getProvenResumeId());

		id = objective.getId();

		// A positive id updates in place; otherwise a new objective row is inserted and its id
		// returned.
		if (objective.getId() > 0)
		{
			database.update("objectives", values, "id = " + objective.getId(), null);
		}
		else
		{
			id = database.insert("objectives", null, values);
		}
		return id;
	}

	public Objective getObjectiveByResumeId(long resumeId)
	{
		Objective objective = null;

		// As with skills, only the first row for the resume is read, and an empty Objective is
		// returned when none exists.
		Cursor mCursor = database.query("objectives", allObjectiveColumns, "proven_resume_id = " + resumeId, null, null, null, null);

		objective = new Objective();

		if (mCursor.moveToFirst())
		{
			objective = cursorToObjective(mCursor);
		}
		mCursor.close();

		return objective;
	}

	/**
	 * Failures are printed and the partly filled Objective is returned.
	 */
	public Objective cursorToObjective(Cursor cursor)
	{
		Objective objective = new Objective();

		try
		{
			objective.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			objective.setDescription(cursor.getString(cursor.getColumnIndex("description")));
			objective.setProvenResumeId(cursor.getLong(cursor.getColumnIndex("proven_resume_id")));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return objective;
	}

	public boolean deleteResume(long id)
	{
		boolean didDelete = true;

		// Removes the row whose id matches and reports false when none did.
		int rowsAffected = database.delete("proven_resumes", "id = " + id, null);
		didDelete = (rowsAffected > 0);

		return didDelete;
	}

	public Cursor listResumes()
	{
		// Reopens a closed database before querying; this check needs open() to have run once,
		// since it reads the field directly.
		if (!database.isOpen())
			open();

		// Newest resumes come first, as ids grow with each insert.
		Cursor mCursor = database.query("proven_resumes", allResumeColumns, null, null, null, null, "id DESC");
		return mCursor;
	}

	public int getResumeCount()
	{
		// count(*) always returns one row, so the count is 0 for an empty table.
		Cursor c = database.rawQuery("select count(*) from proven_resumes", null);
		c.moveToFirst();
		int count = c.getInt(0);
		c.close();
		return count;
	}

	public long saveResume(ProvenResume resume)
	{
		long provenResumeId = 0;

		ContentValues values = new ContentValues();
		values.put("title", resume.getTitle());
		// SQLite has no boolean type; the flag is stored as 1 or 0, which cursorToResume reads
		// back.
		values.put("locked", resume.isLocked());

		if (resume.getCreatedDate() != null)
		{
			// With no created date the column is not written; on update the stored date stays as
			// it was.
			values.put("created_date", formatter.format(resume.getCreatedDate()));
		}

		provenResumeId = resume.getId();

		if (resume.getId() > 0)
		{
			database.update("proven_resumes", values, "id = " + resume.getId(), null);
		}
		else
		{
			provenResumeId = database.insert("proven_resumes", null, values);
		}

		return provenResumeId;
	}

	public ProvenResume getResume(long resumeId)
	{
		ProvenResume res = null;

		Cursor mCursor = database.query("proven_resumes", allResumeColumns, "id = " + resumeId, null, null, null, null);

		// Unlike the other getters, this returns null when no resume has the id, so callers must
		// check for null.
		if (mCursor.moveToFirst())
		{
			res = cursorToResume(mCursor);
		}
		mCursor.close();

		return res;
	}

	public ProvenResume cursorToResume(Cursor cursor)
	{
		ProvenResume res = new ProvenResume();

		try
		{
			res.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			res.setTitle(cursor.getString(cursor.getColumnIndex("title")));
			// Any stored value other than 1 reads as unlocked.
			res.setLocked(cursor.getInt(cursor.getColumnIndex("locked")) == 1 ? true : false);
			String createdDate = cursor.getString(cursor.getColumnIndex("created_date"));

			// A null created_date throws here and lands in the generic catch, leaving the date
			// unset while id, title and locked are kept.
			if (createdDate.length() > 0)
			{
				res.setCreatedDate(formatter.parse(createdDate));
			}
		}
		catch (ParseException ex)
		{
			ex.printStackTrace();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		return res;
	}

	public long saveContactInfo(ContactInfo contactInfo)
	{
		long id = 0;

		ContentValues values = new ContentValues();
		values.put("fname", contactInfo.getFirstName());
		values.put("lname", contactInfo.getLastName());
		values.put("address", contactInfo.getAddress());
		values.put("email", contactInfo.getEmail());
		values.put("phone", contactInfo.getPhone());
		values.put("proven_resume_id", contactInfo.getProvenResumeId());

		id = contactInfo.getId();

		// Same update-or-insert rule as the other save methods.
		if (contactInfo.getId() > 0)
		{
			database.update("contact_info", values, "id = " + contactInfo.getId(), null);
		}
		else
		{
			id = database.insert("contact_info", null, values);
		}

		return id;
	}

	public ContactInfo getContactInfoByResumeId(long resumeId)
	{
		ContactInfo contactInfo = null;

		// Only the first contact row for the resume is read; none gives an empty ContactInfo.
		Cursor mCursor = database.query("contact_info", allContactInfoColumns, "proven_resume_id = " + resumeId, null, null, null, null);

		contactInfo = new ContactInfo();

		if (mCursor.moveToFirst())
		{
			contactInfo = cursorToContactInfo(mCursor);
		}
		mCursor.close();

		return contactInfo;
	}

	/**
	 * Has no try block, so any exception from the cursor reaches the caller instead of yielding a
	 * partial object.
	 */
	public ContactInfo cursorToContactInfo(Cursor cursor)
	{
		ContactInfo contactInfo = new ContactInfo();
		contactInfo.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		contactInfo.setFirstName(cursor.getString(cursor.getColumnIndex("fname")));
		contactInfo.setLastName(cursor.getString(cursor.getColumnIndex("lname")));
		contactInfo.setEmail(cursor.getString(cursor.getColumnIndex("email")));
		contactInfo.setPhone(cursor.getString(cursor.getColumnIndex("phone")));
		contactInfo.setAddress(cursor.getString(cursor.getColumnIndex("address")));
		contactInfo.setProvenResumeId(cursor.getLong(cursor.getColumnIndex("proven_resume_id")));

		return contactInfo;
	}
}
