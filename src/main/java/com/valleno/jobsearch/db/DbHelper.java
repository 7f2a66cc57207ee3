/*
 * Provides the app's single SQLite database. On first use it checks an existing file by probing
 * its tables; if that check fails it rebuilds the file from four bundled asset parts and then
 * creates the app's own tables on top. On either path it then runs a fixed list of ALTER, CREATE
 * INDEX and CREATE TABLE statements, skipping each one that fails, so both paths end up with the
 * extra columns, indexes and resume tables. All of this runs in the private constructor, which is
 * reached only through getInstance. The read-write handle is stored in a field that createTables
 * and upgradeDataBase use, so openDataBase must run before either of them.
 */
package com.valleno.jobsearch.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DbHelper extends SQLiteOpenHelper {
	/**
	 * File name of the database inside the app's databases folder; the asset parts read by
	 * copyDataBase share this name as a prefix.
	 */
	private static final String DATABASE_NAME = "proven.db";
	/**
	 * The databases folder of the app, taken from the context in the constructor. Both checkDataBase and openDataBase build the
	 * file location from it.
	 */
	public static String DATABASE_PATH = "/data/data/com.valleno.jobsearch/databases/";
	/**
	 * Stays at 1 and onUpgrade is empty, so schema changes are not driven by version numbers; they
	 * go through UPDATE_SQL_SCRIPT, which runs on every construction.
	 */
	private static final int DATABASE_VERSION = 1;
    /**
     * Lazily created shared instance; only getInstance assigns it, so the constructor's work runs
     * once per process.
     */
    private static DbHelper dbHelper = null;
    /**
     * Kept so copyDataBase can open the bundled assets after the constructor has returned control
     * to its own steps.
     */
    private final Context dbContext;
    /**
     * Handle opened by openDataBase, separate from the one SQLiteOpenHelper manages; createTables
     * and upgradeDataBase run their SQL on it and fail if it was never opened.
     */
    private SQLiteDatabase database;

    /**
     * Replayed in full on every start. The ALTER statements come before the indexes on the columns
     * they add, for example job_key before idx_job_key, because an index on a missing column
     * fails. Statements that have already been applied fail again and are ignored. The CREATE
     * TABLE entries repeat the resume-part tables from the constants below, so older files gain
     * them while fresh builds just skip them.
     */
    private static final String[] UPDATE_SQL_SCRIPT = new String[] {
        "ALTER TABLE \"job_posts\" add column \"featured\" BOOL NOT NULL DEFAULT 0;",
        "ALTER TABLE \"job_posts\" add column \"company_name\" VARCHAR(100); ",
        "ALTER TABLE \"search_query\" add column \"query_type\" INTEGER DEFAULT 0; ",
        "ALTER TABLE \"search_query\" add column \"radius\" INTEGER DEFAULT 0; ",
        "ALTER TABLE \"search_query\" add column \"send_alerts\" BOOL DEFAULT 0; ",
        "ALTER TABLE \"search_query\" add column \"scope\" VARCHAR(20); ",
        "ALTER TABLE \"search_query\" add column \"job_type\" VARCHAR(100); ",
        "ALTER TABLE \"search_query\" add column \"sort_by\" VARCHAR(20); ",
        "ALTER TABLE \"search_query\" add column \"site_type\" VARCHAR(50); ",
        "ALTER TABLE \"job_posts\" add column \"snippet\" VARCHAR(400); ",
        "ALTER TABLE \"job_posts\" add column \"source\" VARCHAR(100); ",
        "ALTER TABLE \"job_posts\" add column \"job_key\" VARCHAR(100); ",
        "ALTER TABLE \"resumes\" add column \"proven_resume_id\" INTEGER DEFAULT 0; ",
        "CREATE  INDEX \"idx_proven_resume_id\" ON \"resumes\" (\"proven_resume_id\" ASC);",
        "CREATE  INDEX \"idx_job_key\" ON \"job_posts\" (\"job_key\" ASC);",
        "CREATE  INDEX \"idx_source\" ON \"job_posts\" (\"source\" ASC);",
        "CREATE  INDEX \"idx_query_type\" ON \"search_query\" (\"query_type\" ASC);",
        "CREATE  INDEX \"idx_send_alerts\" ON \"search_query\" (\"send_alerts\" ASC);",
        "CREATE  INDEX \"idx_featured\" ON \"job_posts\" (\"featured\" ASC);",
        "CREATE  INDEX \"idx_search_query_id\" ON \"search_results\" (\"search_query_id\" ASC)",
        "CREATE  INDEX \"idx_job_post_id\" ON \"search_results\" (\"job_post_id\" ASC)",
        "CREATE  INDEX \"idx_search_results_id\" ON \"job_posts\" (\"id\" ASC)",
        "CREATE  INDEX \"idx_job_post_url\" ON \"job_posts\" (\"url\" ASC);",
        "CREATE  INDEX \"idx_posting_id\" ON \"job_posts\" (\"posting_id\" ASC);",
        "CREATE  INDEX \"idx_favorite_id\" ON \"job_posts\" (\"favorite_id\" ASC);",
        "CREATE  INDEX \"idx_is_favorite\" ON \"job_posts\" (\"is_favorite\" ASC);",
        "CREATE  INDEX \"idx_has_application\" ON \"job_posts\" (\"has_application\" ASC);",
        "CREATE  INDEX \"idx_create_date\" ON \"search_query\" (\"created_date\" ASC)",
        "CREATE  INDEX \"idx_location_id\" ON \"search_query\" (\"location_id\" ASC)",
        "CREATE  INDEX \"idx_resume_primary_key\" ON \"resumes\" (\"id\" ASC);",
        "CREATE  INDEX \"idx_resume_id\" ON \"resumes\" (\"resume_id\" ASC);",
        "CREATE  INDEX \"idx_resume_created_date\" ON \"resumes\" (\"created_date\" ASC);",
        "CREATE  INDEX \"idx_cover_letters_id\" ON \"cover_letters\" (\"id\" ASC);",
        "CREATE  INDEX \"idx_internal_cover_letters_id\" ON \"cover_letters\" (\"cover_letter_id\" ASC);",
        "CREATE  INDEX \"idx_cover_letter_created_date\" ON \"cover_letters\" (\"created_date\" ASC);",
        "CREATE  INDEX \"idx_cover_letter_title\" ON \"cover_letters\" (\"title\" ASC);",
        "CREATE  INDEX \"idx_application_primary_key\" ON \"applications\" (\"id\" ASC);",
        "CREATE  INDEX \"idx_search_result_id\" ON \"applications\" (\"search_result_id\" ASC);",
        "CREATE  INDEX \"idx_applications_created_date\" ON \"applications\" (\"created_date\" ASC);",
        "CREATE  TABLE \"proven_resumes\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"title\" VARCHAR(100) NOT NULL, \"locked\" BOOL NOT NULL DEFAULT 0, \"created_date\" DATETIME NOT NULL );",
        "CREATE TABLE \"contact_info\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL , \"fname\" VARCHAR(100) NOT NULL , \"lname\" VARCHAR(100) NOT NULL , \"address\" VARCHAR(255) NOT NULL , \"email\" VARCHAR(50) NOT NULL , \"phone\" VARCHAR(50) NOT NULL , \"proven_resume_id\" INTEGER NOT NULL )",
        "CREATE  TABLE \"objectives\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"description\" VARCHAR(500) NOT NULL , \"proven_resume_id\" INTEGER NOT NULL )",
        "CREATE  TABLE \"skills\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"description\" VARCHAR(500) NOT NULL , \"proven_resume_id\" INTEGER NOT NULL )",
        "CREATE  TABLE \"work_experiences\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"job_title\" VARCHAR(100) NOT NULL , \"company_name\" VARCHAR(100) NOT NULL , \"start_date\" DATETIME , \"end_date\" DATETIME , \"description\" VARCHAR(255) NOT NULL , \"sort_order\" INTEGER NOT NULL, \"proven_resume_id\" INTEGER NOT NULL  )",
        "CREATE  TABLE \"educational_experiences\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"degree\" VARCHAR(255) NOT NULL , \"institution\" VARCHAR(100) NOT NULL , \"start_date\" DATETIME , \"end_date\" DATETIME , \"description\" VARCHAR(255) NOT NULL , \"sort_order\" INTEGER NOT NULL, \"proven_resume_id\" INTEGER NOT NULL  )",
        "CREATE  TABLE \"work_references\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"name\" VARCHAR(255) NOT NULL , \"title\" VARCHAR(100) NOT NULL,  \"organization\" VARCHAR(100) NOT NULL ,  \"contact\" VARCHAR(100) NOT NULL, \"sort_order\" INTEGER NOT NULL, \"proven_resume_id\" INTEGER NOT NULL  )",
        "CREATE  INDEX \"idx_proven_resume_created_date\" ON \"proven_resumes\" (\"created_date\" ASC);",
        "CREATE  INDEX \"idx_proven_resume_locked\" ON \"proven_resumes\" (\"locked\" ASC);",
        "CREATE  INDEX \"idx_contact_info_resume_id\" ON \"contact_info\" (\"proven_resume_id\" ASC);",
        "CREATE  INDEX \"idx_objective_resume_id\" ON \"objectives\" (\"proven_resume_id\" ASC);",
        "CREATE  INDEX \"idx_skill_resume_id\" ON \"skills\" (\"proven_resume_id\" ASC);",
        "CREATE  INDEX \"idx_work_experience_resume_id\" ON \"work_experiences\" (\"proven_resume_id\" ASC);",
        "CREATE  INDEX \"idx_ed_experience_resume_id\" ON \"educational_experiences\" (\"proven_resume_id\" ASC);",
        "CREATE  INDEX \"idx_references_resume_id\" ON \"work_references\" (\"proven_resume_id\" ASC);",
    };

    /**
     * Table names for other classes to use when building queries; these must match the quoted
     * names in the SQL strings in this class.
     */
    public static final String TABLE_APPLICATIONS = "applications";
    public static final String TABLE_RESUMES = "resumes";
    public static final String TABLE_COVER_LETTERS = "cover_letters";
    public static final String TABLE_JOB_POST = "job_posts";
    public static final String TABLE_QUERIES = "search_query";
    public static final String TABLE_RESULTS = "search_results";
    /**
     * No locations table is created anywhere in this class, so it exists only if the copied asset
     * file contains it; checkDataBase requires it.
     */
    public static final String TABLE_LOCATIONS = "locations";
    public static final String TABLE_PROVEN_RESUMES = "proven_resumes";
    public static final String TABLE_CONTACT_INFO = "contact_info";
    public static final String TABLE_OBJECTIVE = "objectives";
    public static final String TABLE_SKILLS = "skills";
    public static final String TABLE_WORK_EXPERIENCES = "work_experiences";
    public static final String TABLE_EDUCATIONAL_EXPERIENCES = "educational_experiences";
    public static final String TABLE_REFERENCES = "work_references";


    /**
     * Apart from id, none of these names is a column in any CREATE or ALTER statement here.
     */
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_CL_LOCATION = "craigslist";
    public static final String COLUMN_CL_SUB_LOCATION = "sub_location";
    public static final String COLUMN_STATE_PREFIX = "state_prefix";
    public static final String COLUMN_STATE_NAME = "state_name";
    public static final String COLUMN_ZIPCODE = "zipcode";
    public static final String COLUMN_CITY = "city";
    public static final String COLUMN_LAT = "lat";
    public static final String COLUMN_LON = "lon";

    /**
     * Run by createTables only after a fresh copy; each one fails if the copied file already has
     * that table.
     */
    private static final String CREATE_RESUME_TABLE = "CREATE  TABLE \"resumes\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"filename\" VARCHAR(100) NOT NULL , \"file_type\" VARCHAR(100), \"uuid\" VARCHAR(50) , \"original_filename\" VARCHAR(100) NOT NULL , \"resume_url\" VARCHAR(255) NOT NULL, \"resume_id\" INTEGER NOT NULL , \"html_filename\" VARCHAR(100), \"created_date\" DATETIME NOT NULL );";
    private static final String CREATE_COVER_LETTERS_TABLE = "CREATE  TABLE \"cover_letters\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"title\" VARCHAR(100) NOT NULL , \"cover_letter_id\" INTEGER NOT NULL, \"content\" TEXT NOT NULL  check(typeof(\"content\") = 'text') , \"created_date\" DATETIME NOT NULL );";
    private static final String CREATE_APPLICATIONS_TABLE = "CREATE  TABLE \"applications\" (\"id\" INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL , \"resume_format\" INTEGER NOT NULL  DEFAULT 0, \"application_id\" INTEGER NOT NULL  DEFAULT 0, \"resume_id\" INTEGER NOT NULL  DEFAULT 0, \"cover_letter_id\" INTEGER NOT NULL  DEFAULT 0, \"search_result_id\" INTEGER NOT NULL , \"created_date\" DATETIME NOT NULL );";
    private static final String CREATE_INTERNAL_RESUME_TABLE = "CREATE  TABLE \"proven_resumes\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , \"title\" VARCHAR(100) NOT NULL, \"locked\" BOOL NOT NULL DEFAULT 0, \"created_date\" DATETIME NOT NULL );";
    private static final String CREATE_RESUME_CONTACT_INFO = "CREATE TABLE \"contact_info\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT NOT NULL , \"fname\" VARCHAR(100) NOT NULL , \"lname\" VARCHAR(100) NOT NULL , \"address\" VARCHAR(255) NOT NULL , \"email\" VARCHAR(50) NOT NULL , \"phone\" VARCHAR(50) NOT NULL , \"proven_resume_id\" INTEGER NOT NULL )";
    private static final String CREATE_OBJECTIVES_TABLE = "CREATE  TABLE \"objectives\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"description\" VARCHAR(500) NOT NULL , \"proven_resume_id\" INTEGER NOT NULL )";
    private static final String CREATE_SKILLS_TABLE = "CREATE  TABLE \"skills\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"description\" VARCHAR(500) NOT NULL , \"proven_resume_id\" INTEGER NOT NULL )";
    private static final String CREATE_WORK_EXPERIENCES_TABLE = "CREATE  TABLE \"work_experiences\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"job_title\" VARCHAR(100) NOT NULL , \"company_name\" VARCHAR(100) NOT NULL , \"start_date\" DATETIME , \"end_date\" DATETIME , \"description\" VARCHAR(255) NOT NULL , \"sort_order\" INTEGER NOT NULL, \"proven_resume_id\" INTEGER NOT NULL  )";
    private static final String CREATE_EDUCATIONAL_EXPERIENCES_TABLE = "CREATE  TABLE \"educational_experiences\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"degree\" VARCHAR(255) NOT NULL , \"institution\" VARCHAR(100) NOT NULL , \"description\" VARCHAR(255) NOT NULL , \"start_date\" DATETIME , \"end_date\" DATETIME , \"sort_order\" INTEGER NOT NULL, \"proven_resume_id\" INTEGER NOT NULL  )";
    private static final String CREATE_REFERENCES_TABLE = "CREATE  TABLE \"work_references\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"name\" VARCHAR(255) NOT NULL , \"title\" VARCHAR(100) NOT NULL,  \"organization\" VARCHAR(100) NOT NULL ,  \"contact\" VARCHAR(100) NOT NULL, \"sort_order\" INTEGER NOT NULL, \"proven_resume_id\" INTEGER NOT NULL  )";

	/**
	 * The featured, company_name, snippet, source and job_key columns are not in this statement;
	 * upgradeDataBase adds them afterward, so createTables has to run before it.
	 */
	private static final String CREATE_JOB_POST_TABLE = "CREATE  TABLE \"job_posts\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"url\" VARCHAR(255) NOT NULL DEFAULT '', \"title\" VARCHAR(100) NOT NULL, \"description\" TEXT NOT NULL  DEFAULT '', \"post_date\" DATETIME , \"posting_id\" VARCHAR(50), " +
            " \"favorite_id\" INTEGER NOT NULL DEFAULT 0 NOT NULL , \"location\" VARCHAR(50) NOT NULL  DEFAULT '', \"email\" VARCHAR(50) NOT NULL  DEFAULT '', \"has_been_viewed\" BOOL NOT NULL DEFAULT 0 , \"is_favorite\" BOOL NOT NULL DEFAULT 0, BOOL NOT NULL DEFAULT 0 , \"has_application\" BOOL NOT NULL DEFAULT 0 ); ";
    /**
     * The query_type, radius, send_alerts, scope, job_type, sort_by and site_type columns come
     * only from UPDATE_SQL_SCRIPT.
     */
    private static final String CREATE_SEARCH_QUERY_TABLE = "CREATE  TABLE \"search_query\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL , \"keywords\" VARCHAR(255) NOT NULL , \"category\" VARCHAR(20) NOT NULL , \"location_id\" INTEGER NOT NULL, \"location_name\" VARCHAR(100), \"created_date\" DATETIME  ); ";
    /**
     * Join rows linking a search query to a job post by their ids; both ids may be null.
     */
    private static final String CREATE_SEARCH_RESULTS_TABLE = "CREATE  TABLE \"search_results\" (\"id\" INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL, \"search_query_id\" INTEGER , \"job_post_id\" INTEGER ); ";

	/**
	 * Does all setup during construction, so the first getInstance call may copy files and run
	 * many SQL statements on the calling thread.
	 */
	private DbHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.dbContext = context;
        // Has to be set before checkDataBase, because both it and openDataBase build the file path
        // from this static field rather than from the helper.
        DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getParent() + "/";
        // A true result means the file opened and all seven probe queries ran, so only the
        // idempotent upgrade is needed.
        if (checkDataBase()) {
            openDataBase();
            upgradeDataBase();
        } else {
            try {
                // Deletes the file that failed the check so the rebuild does not start from a
                // partial or outdated database.
                context.deleteDatabase(DATABASE_PATH + DATABASE_NAME);
                // Lets SQLiteOpenHelper create the databases folder and an empty file; the empty
                // onCreate adds nothing, and copyDataBase then overwrites the file.
                this.getReadableDatabase();
                copyDataBase();
                // Closes the helper's handle on the file before the copied file is reopened
                // through openDataBase.
                this.close();
                openDataBase();
                // Creates the app's tables in the copied file. If the asset already has one of
                // them, the exception stops the remaining statements in createTables.
                createTables();
                upgradeDataBase();
            } catch (IOException e) {
                e.printStackTrace();
                // The IOException is turned into an unchecked Error, so a failed copy ends
                // getInstance rather than returning a helper with no database.
                throw new Error("Error copying database");
            }
        }
	}

	/** single instance */
	public static DbHelper getInstance(Context context) {
		// The first caller's context is kept for the life of the process; contexts passed on later
		// calls are ignored.
		if (dbHelper == null) {
			dbHelper = new DbHelper(context);
		}

		return dbHelper;
	}

    /**
     * All statements share one try, so the first SQLiteException skips every later statement.
     * upgradeDataBase, by contrast, tries each statement on its own.
     */
    private void createTables() {
        try {
            database.execSQL(CREATE_SEARCH_QUERY_TABLE);
            database.execSQL(CREATE_SEARCH_RESULTS_TABLE);
            database.execSQL(CREATE_JOB_POST_TABLE);
            database.execSQL(CREATE_RESUME_TABLE);
            database.execSQL(CREATE_COVER_LETTERS_TABLE);
            database.execSQL(CREATE_APPLICATIONS_TABLE);
            database.execSQL(CREATE_INTERNAL_RESUME_TABLE);
            database.execSQL(CREATE_RESUME_CONTACT_INFO);
            database.execSQL(CREATE_OBJECTIVES_TABLE);
            database.execSQL(CREATE_SKILLS_TABLE);
            database.execSQL(CREATE_WORK_EXPERIENCES_TABLE);
            database.execSQL(CREATE_EDUCATIONAL_EXPERIENCES_TABLE);
            database.execSQL(CREATE_REFERENCES_TABLE);


        } catch (SQLiteException e) {
            // The same message is logged for any failure here, including a table that already
            // exists.
            Log.v("db log", "database doesn't exist");
        }
    }

	// Method is called during creation of the database
	@Override
	public void onCreate(SQLiteDatabase database) {
	}

	/**
	 * Opens the file read-only and queries seven tables; returns true only if the open and every
	 * query succeed, and false on the first SQLiteException.
	 */
	private boolean checkDataBase(){
		SQLiteDatabase checkDB = null;
		try{
			String myPath = DATABASE_PATH + DATABASE_NAME;
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
			// check for each table, by running a simple query
			checkDB.rawQuery("select * from locations limit 1", null);
			checkDB.rawQuery("select * from resumes limit 1", null);
			checkDB.rawQuery("select * from search_results limit 1", null);
			checkDB.rawQuery("select * from job_posts limit 1", null);
			checkDB.rawQuery("select * from search_query limit 1", null);
            checkDB.rawQuery("select * from cover_letters limit 1", null);
            checkDB.rawQuery("select * from applications limit 1", null);
		}catch(SQLiteException e){
			//database doesn't exist yet.
			Log.v("db log", "database doesn't exist");
			// Setting the handle to null makes the check below return false, which sends the
			// constructor down the rebuild path.
			checkDB = null;
		}
		if (checkDB != null) {
			checkDB.close();
			return true;
		}
		return false;
	}

	/**
	 * Writes over the file at DATABASE_PATH plus DATABASE_NAME with the four asset parts joined in
	 * order; an IOException from any part reaches the constructor.
	 */
	private void copyDataBase() throws IOException {
		//Open the empty db as the output stream
		OutputStream myOutput = new FileOutputStream(DATABASE_PATH + DATABASE_NAME);

        // Also creates a resumes folder under the root of external storage; mkdirs returns false
        // if the folder already exists, and that result is ignored.
        String rootDir = (Environment.getExternalStorageDirectory()).toString();
        File resumesDir = new File(rootDir + "/resumes");
         resumesDir.mkdirs();

		// the bundled database is split into four asset parts
		int counter = 1;
		// Counter runs from 1 to 4: counter 1 opens proven.db.001, counter 4 opens proven.db.004,
		// and counter 5 ends the loop.
		while (counter <= 4){
			// The part name is built by string concatenation, so it only works while there are
			// fewer than ten parts and the suffix stays one digit after "00".
			InputStream myInput = dbContext.getAssets().open("proven.db.00"+counter);
			//transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			// read returns -1 at the end of each part, which ends the inner loop; the parts are
			// appended to the same output stream, so their order sets the byte order of the file.
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}
			//Close the input stream
			myInput.close();
			counter ++;
		}
		// Flushes before closing so all bytes are on disk before the constructor reopens the file
		// through SQLite.
		myOutput.flush();
		myOutput.close();
	}

    /**
     * Runs on both constructor paths after openDataBase, so the database field is set.
     */
    private void upgradeDataBase() {
        for (String sql:UPDATE_SQL_SCRIPT) {
            try {
                // Each statement has its own try, so a column or index that already exists only
                // skips that statement and the loop moves on to the next one.
                database.execSQL(sql);
            } catch (Exception e) {
            }
        }
    }

	/**
	 * Replaces the database field with a new read-write handle on the same path that checkDataBase
	 * probed; a failure to open is thrown as SQLException.
	 */
	public void openDataBase() throws SQLException {
		//Open the database
		database = SQLiteDatabase.openDatabase(DATABASE_PATH + DATABASE_NAME, 
				null, SQLiteDatabase.OPEN_READWRITE);
	}

	// This method is called whenever we up the version. 
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
