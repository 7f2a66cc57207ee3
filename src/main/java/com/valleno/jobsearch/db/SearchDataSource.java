/*
 * Stores and reads the app's local SQLite data: job posts, the search queries that found them,
 * location rows, resumes, cover letters and applications. Callers must call open() before any
 * query, because the database handle stays null until then; several methods reopen it lazily once
 * it has been closed. Search queries are deduplicated in search_query, and job posts are
 * deduplicated by job key or posting id in job_posts; search_results rows link the two. Dates are
 * written as text in DATE_FORMATTER's pattern and parsed back by convertToDate. The cursorTo*
 * methods turn rows into model objects. Many location and list methods hand back live Cursors for
 * the caller to read and close.
 */
package com.valleno.jobsearch.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.text.Html;

import com.valleno.jobsearch.models.Application;
import com.valleno.jobsearch.models.CoverLetter;
import com.valleno.jobsearch.models.Location;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.util.HelperFunctions;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SearchDataSource {
	
	/**
	 * Pattern for every date this class writes. "hh" with "a" is a 12-hour clock with an AM/PM
	 * marker, and "zzz" is a zone name. Locale.ENGLISH keeps the marker and zone text the same on
	 * every device, so stored values parse back. The two spaces after the comma are part of the
	 * pattern, so stored text must keep them to parse.
	 */
	private static final String DATE_FORMATTER = "yyyy-MM-dd,  hh:mm:ssa zzz";
	/**
	 * Same layout without seconds. It is only used for parsing: convertToDate falls back to it for
	 * stored values that lack the ":ss" part.
	 */
	private static final String OLD_DATE_FORMATTER = "yyyy-MM-dd,  hh:mma zzz";
	
	/**
	 * Column positions shared by every instance. saveJobPost, addOlderSearchResults and
	 * saveSearchResults overwrite the job_posts and search_results ones from a fresh InsertHelper
	 * each time they run, so the values are whatever the last of those calls looked up.
	 */
	public static int idCol = 0;
	public static int idColForSearch = 0;
    public static int searchQueryIdCol = 0;
    public static int jobPostIdCol = 0;
    public static int urlCol = 0;
    public static int titleCol = 0;
    public static int descriptionCol = 0;
    public static int snippetCol = 0;
    public static int sourceCol = 0;
    public static int postDateCol = 0;
    public static int postIdCol = 0;
    public static int jobKeyCol = 0;
    public static int locationCol = 0;
    public static int emailCol = 0;
    public static int hasBeenViewedCol = 0;
    public static int hasApplicationCol = 0;
    public static int isFavoriteCol = 0;
    public static int featuredCol = 0;
    public static int companyCol = 0;
    
    /**
     * cursorToSearchResult declares locals with these same names, which shadow the fields, so its
     * lookups leave these values as they are.
     */
    public static int urlColForSearch = 0;
    public static int titleColForSearch = 0;
    public static int descriptionColForSearch = 0;
    public static int postDateColForSearch = 0;
    public static int postIdColForSearch = 0;
    public static int locationColForSearch = 0;
    public static int emailColForSearch = 0;
    public static int hasBeenViewedColForSearch = 0;
    public static int hasApplicationColForSearch = 0;
    public static int isFavoriteColForSearch = 0;
    public static int applicationDateColForSearch = 0;
    public static int companyNameForSearch = 0;
    
    private DbHelper dbHelper;
    /**
     * Null until open() runs; every query method dereferences it directly.
     */
    private SQLiteDatabase database;
    /**
     * Instance formatters read only by convertToDate; the methods that write dates build their own
     * local formatter each call.
     */
    private SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
    private SimpleDateFormat oldFormatter = new SimpleDateFormat(OLD_DATE_FORMATTER, Locale.ENGLISH);

    /**
     * Each array aliases id as _id because cursorToResume, cursorToCoverLetter,
     * cursorToApplication and cursorToSearchQuery all look the key up by that name.
     * allQueryColumns has no location columns, so cursorToSearchQuery skips the location URL,
     * sub-location and neighborhood fields for cursors built from it.
     */
    private String[] allQueryColumns = { "id as _id", "keywords", "category", "location_id", "location_name",
    		"query_type", "radius", "send_alerts", "scope", "job_type", "sort_by", "site_type", "created_date" };
    private String[] allResumeColumns = { "id as _id", "uuid", "filename", "file_type", "original_filename", "html_filename", "resume_url", "resume_id", "created_date", "proven_resume_id" };
    private String[] allCoverLetterColumns = { "id as _id", "title", "cover_letter_id", "created_date", "content" };
    private String[] allApplicationColumns = { "id as _id", "resume_format", "application_id", "resume_id", "cover_letter_id", "search_result_id", "created_date" };

    /**
     * Only obtains the shared helper; no database is opened here, so open() must follow before any
     * other call.
     */
    public SearchDataSource(Context context) {
        dbHelper = DbHelper.getInstance(context);
    }

    /**
     * getWritableDatabase opens or creates the file and can throw an SQLException subclass if that
     * fails; the resulting handle is what every query method uses.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closes through the helper, which closes the handle. isOpen() then reports false, and the
     * methods that check isOpen() call open() again.
     */
    public void close() {
        dbHelper.close();
    }
    
    /**
     * False before the first open() and after close(); the null check covers the first case.
     */
    public boolean isOpen() {
    	return database != null && database.isOpen();
    }
    
    /**
     * Parses stored date text with the current pattern first. If that throws, it retries with the
     * pattern without seconds, and returns null when neither matches. Text written with seconds
     * succeeds at once; text without seconds fails the first pattern because ":ss" is expected,
     * then parses with the second.
     */
    private Date convertToDate(String createdDate) {
    	Date date = null;
    	try {
    		date = formatter.parse(createdDate);
    	} catch (ParseException pe) {
    		try {
    			date = oldFormatter.parse(createdDate);
    		} catch (ParseException pe2) {}
    	}
    	return date;
    }
    
    /**
     * Resolves one Location through three lookups, each keeping only the most populous city and
     * state group. First it tries the location-URL column equal to city, plus a city name
     * containing locationName. Then it tries the same URL with sub_location equal to state, and
     * finally the URL alone. A result from the second or third lookup gets location type 4 or 5
     * instead of its stored type. It returns null when even the last lookup finds nothing.
     */
    @SuppressLint("DefaultLocale")
	public Location getLocation(String city, String state, String locationName) {
    	Location location = null;
    	Cursor cursor = null;
    	// Keeps only the text before the first comma: "Austin, TX" becomes "Austin", which is then
    	// matched as lower(city) like "%austin%".
    	int firstCommaIndex = locationName.indexOf(",");
    	int locationType = -1;
    	if (firstCommaIndex >= 0) {
    		locationName = locationName.substring(0, firstCommaIndex);
    	}
    	if (locationName != null) {
    		cursor = database.rawQuery("select id as _id, parent_id, location_type, zipcode, city, state_prefix, sum(population) as pop from " +
        			"locations where craigslist = ? and lower(city) like ? group by city, state_prefix order by pop DESC limit 1", new String[]{city, "%" + locationName.toLowerCase() + "%"});
    	}
    	// fall back to the sub location, then to the whole site
    	if (cursor == null || cursor.getCount() == 0) {
    		cursor = database.rawQuery("select id as _id, parent_id, location_type, zipcode, city, state_prefix, sum(population) as pop from " +
        			"locations where craigslist = ? and sub_location = ? group by city, state_prefix order by pop DESC limit 1", new String[]{city, state});
    		// Records that the match came from the sub-location fallback. The row's own
    		// location_type is then replaced by 4, or by 5 if the next, site-wide lookup runs.
    		locationType = 4;
    	}
    	if (cursor == null || cursor.getCount() == 0) {
    		cursor = database.rawQuery("select id as _id, parent_id, location_type, zipcode, city, state_prefix, sum(population) as pop from " +
        			"locations where craigslist = ? group by city, state_prefix order by pop DESC limit 1", new String[]{city});
    		locationType = 5;
    	}
    	if (cursor.moveToFirst()) {
    		location = new Location();
    		location.setId(cursor.getLong(0));
    		location.setParentId(cursor.getLong(1));
    		// -1 means the first, name-based lookup matched, so the stored location_type is used
    		// as is.
    		if (locationType != -1) {
    			location.setLocationType(locationType);
    		} else {
    			location.setLocationType(cursor.getInt(2));
    		}
    		location.setZipcode(cursor.getString(3));
    		location.setCity(cursor.getString(4));
    		location.setState(cursor.getString(5));
    		cursor.close();
    	}
    	return location;
    }
    
	/**
	 * Reads one location row by primary key and returns null when no row has that id.
	 */
	public Location getLocationById(long locationId) {
		Location location = null;
		Cursor cursor = database.rawQuery("select id as _id, parent_id, location_type, zipcode, city, state_prefix from locations where id = ?", 
				new String[] { locationId + "" });
		if (cursor.moveToFirst()) {
			location = new Location();
			location.setId(cursor.getLong(0));
			location.setParentId(cursor.getLong(1));
			location.setLocationType(cursor.getInt(2));
			location.setZipcode(cursor.getString(3));
			location.setCity(cursor.getString(4));
			location.setState(cursor.getString(5));
			cursor.close();
		}
		return location;
	}
    
	/**
	 * Returns up to 20 type-2 city groups inside a box of about 50 miles around the point. One
	 * degree of latitude is taken as 69 miles, so latRange = 50 / 69, about 0.725 degrees. The
	 * longitude span widens by 1/cos(latitude): at 60 degrees cos is 0.5, giving lonRange of about
	 * 1.45 degrees.
	 */
	public Cursor getMatchingLocationsByLatLon(double latitude, double longitude, int searchType) {
		Cursor cursor = null;
		// bounding box of about 50 miles around the point
		double radius = 50;
		double latRange =  radius / 69;
		double lonRange = latRange / Math.cos(Math.toRadians(latitude));
		double minLat = latitude - latRange;
		double maxLat = latitude + latRange;
		double minLon = longitude - lonRange;
		double maxLon = longitude + lonRange;
		System.out.println("address: " + latitude + " " + longitude + " " + latRange + " " + lonRange);
		// Type 0 groups by city and state and sorts by population, then city name. Any other type
		// groups by city alone, so same-named cities in different states merge; it keeps the 20
		// most populous and then sorts those by name.
		if (searchType == 0) {
			cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, nh, " + 
					"lat, lon, sum(population) as pop, location_type, parent_id, neighborhood from locations where " + 
					"(location_type = 2) and city is not null and lat >= ? and lat <= ? and lon >= ? and lon <= ? group by city, state_prefix " +
					"order by pop desc, city limit 20",
				new String[] { minLat + "", maxLat + "", minLon + "", maxLon + "" });
		} else {
			cursor = database.rawQuery("select _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, nh, lat, lon, pop, location_type, parent_id, neighborhood from (" +
					"select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, nh, lat, lon, sum(population) as pop, location_type, parent_id, " + 
					"neighborhood from locations where " + 
					"(location_type = 2) and city is not null and lat >= ? and lat <= ? and lon >= ? and lon <= ? group by city " +
					"order by pop desc limit 20) t order by t.city",
				new String[] { minLat + "", maxLat + "", minLon + "", maxLon + "" });
		}
		return cursor;
	}
	
	/**
	 * Takes the 30 most populous city and state groups of location type 0 or 2 and returns them
	 * sorted alphabetically by city. The locationType argument does not enter the SQL.
	 */
	public Cursor getLargestLocations(int locationType) {
		Cursor cursor = database.rawQuery("select _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, nh, lat, lon, pop, location_type, parent_id, neighborhood from (" + 
				"select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, nh, lat, lon, sum(population) as pop, location_type, parent_id, " + 
				"neighborhood from locations where city is not null and (location_type = 0 OR location_type = 2) group by city, state_prefix order by pop desc limit 30) t order by t.city", null);
		return cursor;
	}
	
	/**
	 * Lists every type-0 city and state group with its summed population, largest first, with no
	 * row limit.
	 */
	public Cursor getMatchingLocationsByQuery() {
		Cursor cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, nh, lat, lon, " + 
				"sum(population) as pop, location_type, parent_id, neighborhood from locations where city is not null and " + 
				"location_type = ? group by city, state_prefix order by pop desc", new String[] { "0" });
		return cursor;
	}
	
	/**
	 * Reads the selected row's parent_id and location_type, then delegates to the four-argument
	 * lookup so the related rows depend on that type. When the id is unknown, the empty first
	 * cursor is returned unchanged.
	 */
	public Cursor getMatchingLocationsByLocationId(long selectedId) {
		int locationType = -1;
		long parentId = -1;
		Cursor cursor = database.rawQuery("select parent_id, location_type from locations where id = ?", new String[] { selectedId + "" });
		if (cursor.moveToFirst()) {
			locationType = cursor.getInt(cursor.getColumnIndex("location_type"));
			parentId = cursor.getLong(cursor.getColumnIndex("parent_id"));
			// A single space is non-empty, so the delegate skips its empty-query branch. Trimming
			// at the last comma leaves " " as is, and the type-specific branches for non-negative
			// types never read the text.
			cursor = getMatchingLocationsByQuery(" ", locationType, selectedId, parentId);
		}
		return cursor;
	}
	
	/**
	 * An empty query returns the 30 largest locations. Otherwise it takes the 20 most populous
	 * type-2 cities whose name starts with the text, sorted by name.
	 */
	public Cursor getMatchingLocationsByQuery(String query, int locationType) {
		Cursor cursor = null;
		if (query.length() == 0) {
			cursor = getLargestLocations(locationType);
		} else {
			// Drops anything after the last comma: "Portland, OR" becomes "Portland", which is
			// matched as the prefix "Portland%".
			query = query.substring(0, query.lastIndexOf(",") < 0 ? query.length() : query.lastIndexOf(","));
			cursor = database.rawQuery("select _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
					"nh, lat, lon, pop, location_type, parent_id from (" + 
					"select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, nh, lat, " + 
					"lon, sum(population) as pop, location_type, parent_id from locations where " + 
					"(location_type = 2) and city is not null and city like ? " +
					"group by city, state_prefix order by pop desc limit 20) t order by t.city",
				new String[] { query + "%" });
		}
		return cursor;		
	}
	
	/**
	 * With exactly one comma, the two trimmed parts are matched against city and state_prefix. Any
	 * other comma count matches the whole string against city. Neither pattern adds wildcards, so
	 * LIKE acts as an ASCII case-insensitive equality. Only the most populous match is returned.
	 */
	public Cursor getExactMatchingLocations(String query) {
		String[] qualifiers = query.split(",");
		Cursor cursor = null;
		// "Portland, OR" splits into "Portland" and " OR", which are trimmed before binding; "A,
		// B, C" splits into three parts and falls to the whole-string branch.
		if (qualifiers.length == 2) {
			cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
					"nh, lat, lon, sum(population) as pop, location_type, parent_id from locations where " + 
					"(location_type = 2) and city is not null and city like ? " +
					"and state_prefix like ? group by city, state_prefix " +
					"order by pop desc limit 1",
		    		new String[] { qualifiers[0].trim(), qualifiers[1].trim() });
		} else {
			cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
					"nh, lat, lon, sum(population) as pop, location_type, parent_id from locations where " + 
					"city is not null and city like ? group by city, state_prefix " +
					"order by pop desc limit 1",
		    		new String[] { query });
		}
		return cursor;		
	}
	
	/**
	 * Returns the single most populous city and state group whose location-URL column equals the
	 * city argument.
	 */
	public Cursor getTopLevelLocation(String city) {
		Cursor cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
				"nh, lat, lon, sum(population) as pop, location_type, parent_id from locations where " + 
				"city is not null and craigslist = ? group by city, state_prefix " +
				"order by pop desc limit 1",
	    		new String[] { city });
		return cursor;
	}
	
	/**
	 * Here city is compared with the location-URL column and state with sub_location, returning
	 * the most populous single group.
	 */
	public Cursor getExactMatchingLocations(String city, String state) {
		Cursor cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
				"nh, lat, lon, sum(population) as pop, location_type, parent_id from locations where " + 
				"city is not null and craigslist = ? and sub_location = ? " +
				"group by city, state_prefix " +
				"order by pop desc limit 1",
	    		new String[] { city, state });
		return cursor;
	}

	/**
	 * An empty query lists all type-0 locations. Otherwise queryType picks which neighbours of the
	 * selected location to return: a text search for negative types, or fixed parent and child
	 * lookups for types 0, 1 and 3, and a shared sub_location for all other types. UNION removes
	 * duplicate rows between the parts, and the unions sort by location_type and then population.
	 */
	public Cursor getMatchingLocationsByQuery(String query, int queryType, long selectedId, long parentId) {
		Cursor cursor = null;
		if (query.length() == 0) {
			cursor = getMatchingLocationsByQuery();
		} else {
			query = query.substring(0, query.lastIndexOf(",") < 0 ? query.length() : query.lastIndexOf(","));
			if (queryType < 0) {
				// Negative type: a substring match on city over types 0 and 2, keeping the 20 most
				// populous groups.
				cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
						"nh, lat, lon, sum(population) as pop, location_type, parent_id from locations where " + 
						"(location_type = 0 OR location_type = 2) and city is not null and city like ? group by city, state_prefix " +
						"order by pop desc limit 20",
			    		new String[] { "%" + query + "%" });
			} else if (queryType == 0) {
				// Type 0: the selected row itself plus its type-1 children, meaning rows whose
				// parent_id is the selected id.
				cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
						"nh, lat, lon, sum(population) as pop, location_type, parent_id, neighborhood from locations where id = ? " + 
						"group by city, state_prefix " +
						"UNION " + 
						"select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
						"nh, lat, lon, sum(population) as pop, location_type, parent_id, neighborhood from locations where location_type = ? " +
						"and parent_id = ? " + 
						"group by city, state_prefix " +
						"order by location_type, pop DESC", 
				new String[] { selectedId + "", "1", selectedId + "" });
			} else if (queryType == 1) {
				// Type 1: the selected row, its parent, and its type-3 children. The parent is
				// found through the parentId argument, not looked up here.
				cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
						"nh, lat, lon, sum(population) as pop, location_type, parent_id, neighborhood from locations where id = ? " + 
						"group by city, state_prefix " +
						"UNION " + 
						"select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
						"nh, lat, lon, sum(population) as pop, location_type, parent_id, neighborhood from locations where id = ? " + 
						"group by city, state_prefix " +
						"UNION " + 
						"select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
						"nh, lat, lon, sum(population) as pop, location_type, parent_id, neighborhood from locations where location_type = ? " +
						"and parent_id = ? " + 
						"group by city, state_prefix " +
						"order by location_type, pop DESC", 
				new String[] { selectedId + "", parentId + "", "3", selectedId + "" });
			} else if (queryType == 3) {
				// Type 3: every row whose parent is parentId (the selected row's siblings,
				// including itself), the parent row, and the parent's own parent through the
				// self-join l1 to l2.
				cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
						"nh, lat, lon, sum(population) as pop, location_type, parent_id, neighborhood from locations where parent_id = ? " +
						"group by city, state_prefix " +
						"UNION " + 
						"select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
						"nh, lat, lon, sum(population) as pop, location_type, parent_id, neighborhood from locations where id = ? " + 
						"group by city, state_prefix " +
						"UNION " + 
						"select l2.id as _id, l2.zipcode, l2.city, l2.state_name, l2.state_prefix, l2.craigslist, l2.sub_location, " + 
						"l2.nh, l2.lat, l2.lon, sum(l2.population) as pop, l2.location_type, l2.parent_id, l2.neighborhood from " +
						"locations l1, locations l2 where l1.id = ? and l2.id = l1.parent_id " +
						"group by l2.city, l2.state_prefix " +
						"order by location_type, pop DESC",
			    		new String[] { parentId + "", parentId + "", parentId + "" });
			} else {
				// Any other type: every location sharing the selected row's sub_location, found
				// through a self-join on that column.
				cursor = database.rawQuery("select l2.id as _id, l2.zipcode, l2.city, l2.state_name, l2.state_prefix, l2.craigslist, l2.sub_location, " + 
						"l2.nh, l2.lat, l2.lon, sum(l2.population) as pop, l2.location_type, l2.parent_id, l2.neighborhood from " +
						"locations l1, locations l2 where l1.id = ? and l2.sub_location = l1.sub_location " + 
						"group by l2.city, l2.state_prefix " +
						"order by l2.location_type, pop DESC",
			    		new String[] { selectedId + "" });

			}
		}
		return cursor;
	}
	
	/**
	 * Returns the type-2 parent of the given row. When there is none, it returns an empty Location
	 * object rather than null, so callers cannot tell "no parent" from the result being null.
	 */
	public Location getParentLocation(long childLocationId) {
		Location location = null;
		Cursor cursor = database.rawQuery("select l1.id as _id, " +
				"l1.city, l1.state_prefix from locations l1, locations l2 " +
				"where l1.id = l2.parent_id and l1.location_type = 2 and l2.id = ?",
	    		new String[] { childLocationId + "" });
		location = new Location();
		if (cursor.moveToFirst()) {
			location.setId(cursor.getLong(0));
			location.setCity(cursor.getString(1));
			location.setState(cursor.getString(2));
		}
		return location;
	}
	
	/**
	 * Matches cities containing the text before the last comma within one location-URL value,
	 * returning the 20 most populous groups. This query does not select parent_id or neighborhood.
	 */
	public Cursor getMatchingLocationsByUrl(String url, String query) {
		int index = query.lastIndexOf(",");
		query = query.substring(0, index < 0 ? query.length() : index);
		Cursor cursor = database.rawQuery("select id as _id, zipcode, city, state_name, state_prefix, craigslist, sub_location, " + 
				"nh, lat, lon, sum(population) as pop, location_type from locations where " + 
				"city is not null and city like ? and craigslist = ? group by city, state_prefix " +
				"order by pop desc limit 20",
	    		new String[] { "%" + query + "%", url });
		return cursor;
	}
	
	/**
	 * Applications whose resume was deleted carry resume_id -1 (set by deleteResume), so this
	 * count excludes them.
	 */
	public int getApplicationCountWithResume() {
		int answer = 0;
		Cursor cursor = database.rawQuery("select count(*) from applications a where a.resume_id > -1", null);
		if (cursor.moveToFirst()) {
			answer = cursor.getInt(0);
		}
		cursor.close();
		return answer;
	}
	
	/**
	 * Checks for the external application_id value, not the local id. The loop reads the single
	 * count row once and breaks.
	 */
	public boolean doesApplicationExist(int applicationId) {
		int count = 0;
		Cursor cursor = database.rawQuery("select count(id) from applications where application_id = " + applicationId, null);
		while (cursor.moveToNext()) {
			count = cursor.getInt(0);
			cursor.close();
			break;
		}
		return (count > 0);
	}
	
	public int getApplicationCount() {
		int answer = 0;
		Cursor cursor = database.rawQuery("select count(*) from applications", null);
		if (cursor.moveToFirst()) {
			answer = cursor.getInt(0);
		}
		cursor.close();
		return answer;
	}
	
	/**
	 * Returns the newest application that still references a resume (resume_id above -1), or null
	 * when there is none.
	 */
	public Application getLastApplication() {
		Application application = null;
		Cursor cursor = database.query("applications", allApplicationColumns, "resume_id > -1", null, null, null, "created_date DESC", "1");
		while (cursor.moveToNext()) {
			application = cursorToApplication(cursor);
			cursor.close();
			break;
		}
		return application;
	}
	
	/**
	 * Writes the given resume id onto every resume row whose filename matches. A non-zero value
	 * takes the row out of listUnsyncedResumes, which selects resume_id = 0.
	 */
	public void updateResumes(int resumeId, String resume) {
		ContentValues dbValues = new ContentValues();
    	dbValues.put("resume_id", resumeId);
    	database.update("resumes", dbValues, "filename = ?", new String[] { resume });
	}
	
	/**
	 * A non-zero favorite_id removes the post from getUnSyncedFavorites. Every job post with that
	 * URL is updated, and any exception is swallowed.
	 */
	public void updateJobPostFavoriteId(int favoriteId, String url) {
		try {
	    	ContentValues dbValues = new ContentValues();
	    	dbValues.put("favorite_id", favoriteId);
	    	database.update("job_posts", dbValues, "url = ?", new String[] { url });
		} catch (Exception e) {}
	}
	
	/**
	 * Finds the first job post with this URL and stamps the application id onto the applications
	 * rows linked to it through search_result_id. If no post matches, nothing is written.
	 */
	public void updateApplication(int applicationId, String url) {
    	ContentValues dbValues = new ContentValues();
    	dbValues.put("application_id", applicationId);
    	Cursor searchResultCursor = database.query("job_posts", new String[] { "id" }, "url = ?", new String[] { url }, null, null, null);
    	while (searchResultCursor.moveToNext()) {
    		long searchResultId = searchResultCursor.getLong(0);
    		database.update("applications", dbValues, "search_result_id = " + searchResultId, null);
    		searchResultCursor.close();
    		break;
    	}
	}
	
	/**
	 * Updates the row when the application already has a local id above 0, otherwise inserts it.
	 * It returns the local id, which for inserts is the new row id, or -1 if SQLiteDatabase.insert
	 * fails. A null created date leaves any stored date untouched on update.
	 */
	public long saveApplication(Application application) {
    	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
    	ContentValues dbValues = new ContentValues();
		dbValues.put("resume_format", application.getResumeFormat());
		dbValues.put("resume_id", application.getResumeId());
		dbValues.put("cover_letter_id", application.getCoverLetterId());
		dbValues.put("search_result_id", application.getSearchResultId());
		dbValues.put("application_id", application.getApplicationId());
    	if (application.getCreatedDate() != null) {
    		dbValues.put("created_date", formatter.format(application.getCreatedDate()));
    	}
    	long applicationId = application.getId();
    	if (application.getId() > 0) {
    		database.update("applications", dbValues, "id = " + application.getId(), null);
    	} else {
    		applicationId = database.insert("applications", null, dbValues);
    	}
    	return applicationId;
	}
	
	/**
	 * Stores the external cover letter id on the local row; a non-zero value removes it from
	 * listUnsyncedCoverLetters.
	 */
	public void updateCoverLetter(int coverLetterId, long internalCoverLetterId) {
		ContentValues dbValues = new ContentValues();
    	dbValues.put("cover_letter_id", coverLetterId);
    	database.update("cover_letters", dbValues, "id = " + internalCoverLetterId, null);
	}
	
	/**
	 * Reopens a closed handle first. Any failure is swallowed, so the result may be null.
	 */
	public Cursor listCoverLetters() {
		Cursor cursor = null;
		try {
			if (!database.isOpen()) {
				open();
			}
			cursor = database.query("cover_letters", allCoverLetterColumns, null, null, null, null, "created_date DESC");
		} catch (Exception e) {}
		return cursor;
	}
	
	/**
	 * A cover_letter_id of 0 marks letters that have no external id yet.
	 */
	public Cursor listUnsyncedCoverLetters() {
		return database.query("cover_letters", allCoverLetterColumns, "cover_letter_id = 0", null, null, null, null);
	}
	
	public boolean doesCoverLetterExist(int coverLetterId) {
		int count = 0;
		Cursor cursor = database.rawQuery("select count(id) from cover_letters where cover_letter_id = " + coverLetterId, null);
		while (cursor.moveToNext()) {
			count = cursor.getInt(0);
			cursor.close();
			break;
		}
		return (count > 0);
	}
	
	public int getCoverLetterCount() {
		int answer = 0;
		Cursor cursor = database.rawQuery("select count(*) from cover_letters", null);
		if (cursor.moveToFirst()) {
			answer = cursor.getInt(0);
		}
		cursor.close();
		return answer;
	}

	/**
	 * After a successful delete, applications that pointed at the letter get cover_letter_id -1
	 * instead of a dangling id. Nothing is changed when no row was deleted.
	 */
	public boolean deleteCoverLetter(long coverLetterId) {
		boolean results = false;
		int deleted = database.delete("cover_letters", "id = " + coverLetterId, null);
		if (deleted > 0) {
			results = true;
	    	ContentValues dbValues = new ContentValues();
	    	dbValues.put("cover_letter_id", -1);
	    	database.update("applications", dbValues, "cover_letter_id =" + coverLetterId, null);
		}
		return results;
	}
	
	/**
	 * Returns null when no cover letter has that local id.
	 */
	public CoverLetter getCoverLetterById(long coverLetterId) {
		CoverLetter coverLetter = null;
		Cursor cursor = database.query("cover_letters", allCoverLetterColumns, "id = " + coverLetterId, null, null, null, null);
		if (cursor.moveToFirst()) {
			coverLetter = cursorToCoverLetter(cursor);
			cursor.close();
		}
		return coverLetter;
	}
	
	/**
	 * Same update-or-insert rule as saveApplication: id above 0 updates, otherwise it inserts and
	 * returns the new row id.
	 */
	public long saveCoverLetter(CoverLetter coverLetter) {
    	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
    	ContentValues dbValues = new ContentValues();
		dbValues.put("title", coverLetter.getTitle());
		dbValues.put("content", coverLetter.getContent());
		dbValues.put("cover_letter_id", coverLetter.getCoverLetterId());
    	if (coverLetter.getCreatedDate() != null) {
    		dbValues.put("created_date", formatter.format(coverLetter.getCreatedDate()));
    	}
    	long coverLetterId = coverLetter.getId();
    	if (coverLetter.getId() > 0) {
    		database.update("cover_letters", dbValues, "id = " + coverLetter.getId(), null);
    	} else {
    		coverLetterId = database.insert("cover_letters", null, dbValues);
    	}
    	return coverLetterId;
	}
	
	/**
	 * Returns the smallest id above the given one, for stepping forward through letters; 0 means
	 * there is no next letter.
	 */
	public long getNextCoverLetterId(long coverLetterId) {
		Cursor cursor = database.query("cover_letters", new String[] { "id as _id" }, "id > " + coverLetterId, null, null, null, "id ASC", "1");
		long nextId = 0;
		while (cursor.moveToFirst()) {
			nextId = cursor.getLong(0);
			cursor.close();
			break;
		}
		return nextId;
	}
	
	/**
	 * Returns the largest id below the given one; 0 means there is no earlier letter.
	 */
	public long getPrevCoverLetterId(long coverLetterId) {
		Cursor cursor = database.query("cover_letters", new String[] { "id as _id" }, "id < " + coverLetterId, null, null, null, "id DESC", "1");
		long prevId = 0;
		while (cursor.moveToFirst()) {
			prevId = cursor.getLong(0);
			cursor.close();
			break;
		}
		return prevId;
	}
	
	/**
	 * A resume_id of 0 marks resumes not yet given an id by updateResumes.
	 */
	public Cursor listUnsyncedResumes() {
		return database.query("resumes", allResumeColumns, "resume_id = 0", null, null, null, "created_date DESC");
	}
	
	/**
	 * last_used is each resume's newest application date from a correlated subquery, and NULL for
	 * resumes never used. SQLite sorts NULL lowest, so in this descending order unused resumes
	 * come after used ones, newest id first. The left join keeps resumes with no proven_resumes
	 * row.
	 */
	public Cursor listResumesByUse() {
		String query = "select r.id as _id, r.uuid, r.filename, r.file_type, r.original_filename, " +
				"r.html_filename, r.resume_url, r.resume_id, r.created_date, " +
				"(select a.created_date from applications a where a.resume_id = r.id order by a.created_date DESC " +
				"limit 1) as last_used, pr.locked, pr.id from resumes r " +
				"left join proven_resumes as pr on (pr.id = r.proven_resume_id) order by last_used DESC, r.id DESC";
			
		Cursor cursor = database.rawQuery(query, null);
		return cursor;
	}

	/**
	 * Lists every resume newest id first, with the locked flag from a linked proven_resumes row
	 * when one exists.
	 */
	public Cursor listResumes() {
		if (!database.isOpen()) {
			open();
		}
		Cursor cursor = database.rawQuery("select r.id as _id, r.uuid, r.filename, r.file_type, r.original_filename, " +
			"r.html_filename, r.resume_url, r.resume_id, r.created_date, pr.locked, pr.id from " +
			"resumes r left join proven_resumes as pr on (pr.id = r.proven_resume_id) " +
			"order by r.id DESC", null);
		return cursor;
	}

	/**
	 * Mirrors deleteCoverLetter: applications referencing the removed resume get resume_id -1,
	 * which getApplicationCountWithResume and getLastApplication then exclude.
	 */
	public boolean deleteResume(long resumeId) {
		boolean results = false;
		int deleted = database.delete("resumes", "id = " + resumeId, null);
		if (deleted > 0) {
			results = true;
	    	ContentValues dbValues = new ContentValues();
	    	dbValues.put("resume_id", -1);
	    	database.update("applications", dbValues, "resume_id =" + resumeId, null);
		}
		return results;
	}
	
	public Resume getResumeById(long resumeId) {
		Resume resume = null;
		Cursor cursor = database.query("resumes", allResumeColumns, "id = " + resumeId, null, null, null, null);
		if (cursor.moveToFirst()) {
			resume = cursorToResume(cursor);
			cursor.close();
		}
		return resume;
	}
	
	/**
	 * Returns the first resume linked to that proven resume id, or null.
	 */
	public Resume getResumeByProvenResumeId(long provenResumeId) {
		Resume resume = null;
		Cursor cursor = database.query("resumes", allResumeColumns, "proven_resume_id = " + provenResumeId, null, null, null, null);
		if (cursor.moveToFirst()) {
			resume = cursorToResume(cursor);
			cursor.close();
		}
		return resume;
	}
	
	public int getResumeCount() {
		int answer = 0;
		Cursor cursor = database.rawQuery("select count(*) from resumes", null);
		if (cursor.moveToFirst()) {
			answer = cursor.getInt(0);
		}
		cursor.close();
		return answer;
	}
	
	/**
	 * Newest by local id, not by created_date.
	 */
	public Resume getMostRecentResume() {
		Resume resume = null;
		Cursor cursor = database.query("resumes", allResumeColumns, null, null, null, null, "id DESC", "1");
		if (cursor.moveToFirst()) {
			resume = cursorToResume(cursor);
			cursor.close();
		}
		return resume;
	}
	
	/**
	 * Picks the resume of the newest application. If no application references an existing resume,
	 * it falls back to the resume with the highest id, and returns null when there are no resumes
	 * at all.
	 */
	public Resume getLastUsedResume() {
		Resume resume = null;
		Cursor cursor = database.rawQuery("select r.id as _id, r.filename, r.file_type, r.uuid, r.original_filename, " + 
				"r.html_filename, r.resume_url, r.resume_id, r.created_date, r.proven_resume_id from " + 
				"resumes r, applications a where a.resume_id = r.id order by a.created_date desc limit 1", null);
		if (cursor.getCount() == 0) {
			cursor = database.query("resumes", allResumeColumns, null, null, null, null, "id DESC", "1");
		}
		if (cursor.moveToFirst()) {
			resume = cursorToResume(cursor);
			cursor.close();
		}
		
		return resume;
	}
	
	/**
	 * Same update-or-insert rule as the other save methods, but it returns nothing, so the id of a
	 * new row is not reported back.
	 */
	public void saveResume(Resume resume) {
    	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
    	ContentValues dbValues = new ContentValues();
		dbValues.put("uuid", resume.getUuid());
		dbValues.put("filename", resume.getFilename());
		dbValues.put("original_filename", resume.getOriginalFilename());
		dbValues.put("resume_id", resume.getResumeId());
		dbValues.put("resume_url", resume.getResumeUrl());
		dbValues.put("html_filename", resume.getHtmlFilename());
		dbValues.put("file_type", resume.getFileType());
		dbValues.put("proven_resume_id", resume.getProvenResumeId());
		System.out.println("proven resume id: " + resume.getProvenResumeId());
    	if (resume.getCreatedDate() != null) {
    		dbValues.put("created_date", formatter.format(resume.getCreatedDate()));
    	}
    	if (resume.getId() > 0) {
    		database.update("resumes", dbValues, "id = " + resume.getId(), null);
    	} else {
    		database.insert("resumes", null, dbValues);
    	}
	}
	
	/**
	 * Looks up by the external resume_id, not the local id.
	 */
	public boolean doesResumeExist(int resumeId) {
		int count = 0;
		Cursor cursor = database.rawQuery("select count(id) from resumes where resume_id = " + resumeId, null);
		while (cursor.moveToNext()) {
			count = cursor.getInt(0);
			cursor.close();
			break;
		}
		return (count > 0);
	}
	
	/**
	 * Smallest id above the given one, or 0 when there is none.
	 */
	public long getNextResumeId(long resumeId) {
		Cursor cursor = database.query("resumes", new String[] { "id as _id" }, "id > " + resumeId, null, null, null, "id ASC", "1");
		long nextId = 0;
		while (cursor.moveToFirst()) {
			nextId = cursor.getLong(0);
			cursor.close();
			break;
		}
		return nextId;
	}
	
	/**
	 * Largest id below the given one, or 0 when there is none.
	 */
	public long getPrevResumeId(long resumeId) {
		long prevId = 0;
		Cursor cursor = database.query("resumes", new String[] { "id as _id" }, "id < " + resumeId, null, null, null, "id DESC", "1");
		while (cursor.moveToFirst()) {
			prevId = cursor.getLong(0);
			cursor.close();
			break;
		}
		return prevId;
	}
	
	/**
	 * ContentValues stores true as 1, which is the value the favorite and application queries
	 * compare against.
	 */
	public void setSearchResultToApplied(long searchResultId) {
    	ContentValues dbValues = new ContentValues();
    	dbValues.put("has_application", true);
    	database.update("job_posts", dbValues, "id = " + searchResultId, null);
	}

	/**
	 * Overwrites the stored fields of an existing job post by local id; it never inserts. The post
	 * date is written only when present, and disk I/O errors are swallowed.
	 */
	public void saveSearchResult(SearchResult searchResult) {
		try {
	    	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
	    	ContentValues dbValues = new ContentValues();
	    	dbValues.put("url", searchResult.getUrl());
	    	dbValues.put("title", searchResult.getTitle());
	    	dbValues.put("description", searchResult.getDescription());
	    	dbValues.put("snippet", searchResult.getSnippet());
	    	dbValues.put("source", searchResult.getSource());
	    	dbValues.put("company_name", searchResult.getCompanyName());
	    	if (searchResult.getPostDate() != null) {
	    		dbValues.put("post_date", formatter.format(searchResult.getPostDate()));
	    	}
	    	dbValues.put("posting_id", searchResult.getPostingId());
	    	dbValues.put("job_key", searchResult.getJobKey());
	    	dbValues.put("location", searchResult.getLocation());
	    	dbValues.put("email", searchResult.getEmail());
	    	dbValues.put("is_favorite", searchResult.isFavorite());
	    	dbValues.put("has_been_viewed", searchResult.isBeenViewed());
	    	dbValues.put("has_application", searchResult.isHasApplication());
	    	database.update("job_posts", dbValues, "id = " + searchResult.getId(), null);
		} catch (SQLiteDiskIOException e) {}
	}
	
	/**
	 * Lists built by getSearchResultsForQueryId run in descending posting_id order, so "previous"
	 * is the nearest larger posting_id within the same query. It returns 0 when none exists or the
	 * database is in an illegal state.
	 */
	public long getPrevJobPostId(String postingId, long searchQueryId) {
		try {
			if (!database.isOpen()) {
				open();
			}
			long searchResultId = 0;
			Cursor cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, company_name, location, email, " + 
					"has_been_viewed, is_favorite, has_application, sr.id as search_query_id from " +
					"search_results sr, job_posts jp where jp.id = sr.job_post_id and jp.posting_id > ? and sr.search_query_id = ? " + 
					"order by posting_id ASC limit 1", new String[] {postingId, searchQueryId + ""});
			if (cursor.moveToFirst()) {
				searchResultId = cursor.getLong(0);
			}
			cursor.close();
			return searchResultId;
		} catch (IllegalStateException e) {
			return 0;
		}
	}
	
	/**
	 * The nearest smaller posting_id within the query, so the next entry in a descending list; it
	 * returns 0 when none exists.
	 */
	public long getNextJobPostId(String postingId, long searchQueryId) {
		try {
			if (!database.isOpen()) {
				open();
			}
			long searchResultId = 0;
			Cursor cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, company_name, location, email, " + 
					"has_been_viewed, is_favorite, has_application, sr.id as search_query_id from " +
					"search_results sr, job_posts jp where jp.id = sr.job_post_id and jp.posting_id < ? and sr.search_query_id = ? " + 
					"order by posting_id DESC limit 1", new String[] {postingId, searchQueryId + ""});
			if (cursor.moveToFirst()) {
				searchResultId = cursor.getLong(0);
			}
			cursor.close();
			return searchResultId;
		} catch (IllegalStateException e) {
			return 0;
		}
	}
	
	/**
	 * Steps backwards through favorites, which getFavorites sorts by post date descending then
	 * title. It first looks for the nearest favorite with a later post date, compared as stored
	 * text.
	 */
	public long getPrevFavoriteJobPostId(Date postDate, String title) {
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
		long searchResultId = 0;
		String postDateAsString = formatter.format(postDate);
		Cursor cursor = database.rawQuery("select jp.id as _id from " + 
				"job_posts jp where jp.post_date > ? and jp.is_favorite = 1 " +
				"order by post_date ASC limit 1", new String[] {postDateAsString});
		while (cursor.moveToFirst()) {
			searchResultId = cursor.getLong(0);
			cursor.close();
			break;
		}
		// Only when that finds nothing does it look at favorites with the same post date and an
		// alphabetically smaller title.
		if (searchResultId == 0) {
			cursor = database.rawQuery("select jp.id as _id from " + 
					"job_posts jp where jp.post_date = ? and jp.title < ? and jp.is_favorite = 1 " +
					"order by post_date ASC, title DESC limit 1", new String[] {postDateAsString, title});
			while (cursor.moveToFirst()) {
				searchResultId = cursor.getLong(0);
				cursor.close();
				break;
			}
		}
		return searchResultId;
	}
	
	/**
	 * The forward counterpart: first the nearest earlier post date, then, if nothing is found, the
	 * same post date with a larger title. It returns 0 when neither matches.
	 */
	public long getNextFavoriteJobPostId(Date postDate, String title) {
		if (!database.isOpen()) {
			open();
		}
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
		long searchResultId = 0;
		String postDateAsString = formatter.format(postDate);
		Cursor cursor = database.rawQuery("select jp.id as _id from " + 
				"job_posts jp where jp.post_date < ? and jp.is_favorite = 1 " +
				"order by post_date DESC limit 1", new String[] {postDateAsString});
		while (cursor.moveToFirst()) {
			searchResultId = cursor.getLong(0);
			cursor.close();
			break;
		}
		if (searchResultId == 0) {
			cursor = database.rawQuery("select jp.id as _id from " + 
					"job_posts jp where jp.post_date = ? and jp.title > ? and jp.is_favorite = 1 " +
					"order by post_date DESC, title ASC limit 1", new String[] {postDateAsString, title});
			while (cursor.moveToFirst()) {
				searchResultId = cursor.getLong(0);
				cursor.close();
				break;
			}
		}
		return searchResultId;
	}
	
	/**
	 * Featured posts, newest posting_id first; "previous" is the nearest larger posting_id, and 0
	 * means there is none.
	 */
	public long getPrevFeaturedJobPostId(String postingId) {
		try {
			if (!database.isOpen()) {
				open();
			}
			long searchResultId = 0;
			Cursor cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, company_name, location, email, " + 
					"has_been_viewed, is_favorite, has_application from " +
					"job_posts jp where jp.posting_id > ? and jp.featured = 1 " + 
					"order by posting_id ASC limit 1", new String[] {postingId + ""});
			if (cursor.moveToFirst()) {
				searchResultId = cursor.getLong(0);
			}
			cursor.close();
			return searchResultId;
		} catch (IllegalStateException e) {
			return 0;
		}
	}
	
	/**
	 * The nearest smaller posting_id among featured posts, or 0.
	 */
	public long getNextFeaturedJobPostId(String postingId) {
		try {
			if (!database.isOpen()) {
				open();
			}
			long searchResultId = 0;
			Cursor cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, company_name, location, email, " + 
					"has_been_viewed, is_favorite, has_application from " +
					"job_posts jp where jp.posting_id < ? and jp.featured = 1 " + 
					"order by posting_id DESC limit 1", new String[] {postingId + ""});
			if (cursor.moveToFirst()) {
				searchResultId = cursor.getLong(0);
			}
			cursor.close();
			return searchResultId;
		} catch (IllegalStateException e) {
			return 0;
		}
	}
	
	/**
	 * Applied-to posts follow the same date-then-title stepping as favorites. A null postDate
	 * returns 0 without querying.
	 */
	public long getPrevAppliedToJobPostId(Date postDate, String title) {
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
		long searchResultId = 0;
		if (postDate != null) {
			String postDateAsString = formatter.format(postDate);
			Cursor cursor = database.rawQuery("select jp.id as _id from " + 
					"job_posts jp where jp.post_date > ? and jp.has_application = 1 " +
					"order by post_date ASC limit 1", new String[] {postDateAsString});
			// A later-dated match returns at once, skipping the same-date title lookup.
			while (cursor.moveToFirst()) {
				searchResultId = cursor.getLong(0);
				cursor.close();
				return searchResultId;
			}
			cursor = database.rawQuery("select jp.id as _id from " + 
					"job_posts jp where jp.post_date = ? and jp.title < ? and jp.has_application = 1 " +
					"order by post_date ASC, title DESC limit 1", new String[] {postDateAsString, title});
			while (cursor.moveToFirst()) {
				searchResultId = cursor.getLong(0);
				cursor.close();
				break;
			}
		}
		return searchResultId;
	}
	
	/**
	 * Forward step through applied-to posts: earlier date first, then the same date with a larger
	 * title. It returns 0 for a null date or when nothing matches.
	 */
	public long getNextAppliedToJobPostId(Date postDate, String title) {
		long searchResultId = 0;
		if (postDate != null) {
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
			String postDateAsString = formatter.format(postDate);
			Cursor cursor = database.rawQuery("select jp.id as _id from " + 
					"job_posts jp where jp.post_date < ? and jp.has_application = 1 " +
					"order by post_date DESC limit 1", new String[] {postDateAsString});
			while (cursor.moveToFirst()) {
				searchResultId = cursor.getLong(0);
				cursor.close();
				break;
			}
			if (searchResultId == 0) {
				cursor = database.rawQuery("select jp.id as _id from " + 
						"job_posts jp where jp.post_date = ? and jp.title > ? and jp.has_application = 1 " +
						"order by post_date DESC, title ASC limit 1", new String[] {postDateAsString, title});
				while (cursor.moveToFirst()) {
					searchResultId = cursor.getLong(0);
					cursor.close();
					break;
				}
			}
		}
		return searchResultId;
	}
	
	/**
	 * Maps one job post by local id through cursorToSearchResult. Any exception yields null.
	 */
	public SearchResult getJobPost(long searchResultId) {
		SearchResult result = null;
		try {
			Cursor cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, company_name, location, source, snippet, email, " + 
					"has_been_viewed, is_favorite, has_application from " +
					"job_posts jp where jp.id = ? limit 1", new String[] {searchResultId + ""});
			
			if (cursor.moveToFirst()) {
				result = cursorToSearchResult(cursor);
			}
			cursor.close();
		} catch (Exception e) {}
		return result;
	}
	
	public int getFavoritesCount() {
		int answer = 0;
		Cursor cursor = database.rawQuery("select count(*) from job_posts where is_favorite = 1", null);
		if (cursor.moveToFirst()) {
			answer = cursor.getInt(0);
		}
		cursor.close();
		return answer;
	}
	
	/**
	 * The cursor includes the featured flag, sorted by descending posting_id; it is null if the
	 * query fails with an illegal state.
	 */
	public Cursor getFeaturedJobs() {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, company_name, location, email, " +
					"has_been_viewed, is_favorite, has_application, featured from " +
					"job_posts jp where jp.featured = 1 " +
					"order by jp.posting_id DESC", null);
		} catch (IllegalStateException e) {}
		return cursor;
	}
	
	/**
	 * Favorites not yet applied to. It returns 0 when the query fails.
	 */
	public int getFavoritesCountWithoutApplication() {
		try {
			Cursor cursor = database.rawQuery("select count(*) from job_posts where is_favorite = 1 and has_application = 0", null);
			if (cursor.moveToFirst()) {
				int count = cursor.getInt(0);
				cursor.close();
				return count;
			}
		} catch (IllegalStateException e) {}
		return 0;
	}
	
	public Cursor getFavorites() {
		Cursor cursor = null;
		try {
			// has_been_viewed is forced to 0, so posts read from this list through
			// cursorToSearchResult never show as viewed.
			cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, company_name, source, snippet, location, email, " +
					"0 as has_been_viewed, is_favorite, has_application from " +
					"job_posts jp where jp.is_favorite = 1 " +
					"order by jp.post_date DESC, jp.title ASC", null);
		} catch (IllegalStateException e) {}
		return cursor;
	}
	
	/**
	 * Favorites whose favorite_id is still 0 (see updateJobPostFavoriteId), leaving out featured
	 * posts.
	 */
	public Cursor getUnSyncedFavorites() {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select jp.id as _id, url, title, post_date, email from " +
					"job_posts jp where jp.is_favorite = 1 and jp.favorite_id = 0 and jp.featured = 0 " + 
					"order by jp.posting_id DESC", null);
		} catch (IllegalStateException e) {}
		return cursor;
	}
	
	public Cursor getUnSyncedApplications() {
		Cursor cursor = null;
		try {
			// Although this is an outer join, the where clause on a.application_id drops posts
			// without an application row. The result is featured, applied-to posts whose
			// application has no external id yet, with the application date aliased for
			// cursorToSearchResult.
			cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, location, email, " +
					"0 as has_been_viewed, is_favorite, has_application, " + 
					"a.created_date as application_date from " +
					"job_posts jp left outer join applications a on (a.search_result_id = jp.id) where a.application_id = 0 and jp.featured = 1 and jp.has_application = 1 " + 
					"order by jp.posting_id DESC", null);
		} catch (IllegalStateException e) {}
		return cursor;
	}
	
	public Cursor getApplications() {
		Cursor cursor = null;
		try {
			// The inner join can yield one row per application, so a post with several
			// applications appears several times, each with its own application_date.
			cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, company_name, source, snippet, location, email, " +
					"0 as has_been_viewed, is_favorite, has_application, " + 
					"a.created_date as application_date from " +
					"job_posts jp inner join applications a on (a.search_result_id = jp.id) where jp.has_application = 1 " + 
					"order by jp.post_date DESC, jp.title ASC", null);
		} catch (IllegalStateException e) {}
		return cursor;
	}
	
	/**
	 * The application with the highest local id among posts flagged as applied, or null.
	 */
	public Application getLatestApplication() {
		Application result = null;
		try {
			Cursor cursor = database.rawQuery("select a.id as _id, a.resume_format, a.application_id, a.resume_id, a.cover_letter_id, a.search_result_id, a.created_date from " +
					"job_posts jp inner join applications a on (a.search_result_id = jp.id) where jp.has_application = 1 " + 
					"order by a.id DESC limit 1", null);
			if (cursor.moveToFirst()) {
				result = cursorToApplication(cursor);
			}
		} catch (IllegalStateException e) {}
		return result;
	}
	
	/**
	 * The five newest alert-enabled queries. The locations join supplies the URL, sub-location and
	 * neighborhood that cursorToSearchQuery reads when the location-URL column is present.
	 */
	public Cursor getQueriesWithAlerts() {
		Cursor cursor = null;
		try {
			cursor = database.rawQuery("select q.id as _id, q.keywords, q.category, q.location_id, q.location_name, q.radius, " +
				"q.query_type, q.send_alerts, q.scope, q.job_type, q.sort_by, q.site_type, q.created_date, l.craigslist, " + 
				"l.sub_location, l.neighborhood from " + 
				"search_query q left join locations as l on (l.id = q.location_id) " + 
				"where q.send_alerts = 1 " + 
				"order by q.created_date DESC limit 5", null);
		} catch (Exception e) {}
		return cursor;
	}
	
	/**
	 * The newest query by created_date joined with its location, or null when there are no
	 * queries.
	 */
	public SearchQuery getLastSearchQuery() {
		SearchQuery query = null;
		Cursor cursor = database.rawQuery("select q.id as _id, q.keywords, q.category, q.location_id, q.location_name, q.radius, " +
				"q.query_type, q.send_alerts, q.scope, q.job_type, q.sort_by, q.site_type, q.created_date, l.craigslist, " + 
				"l.sub_location, l.neighborhood from " + 
				"search_query q left join locations as l on (l.id = q.location_id) " + 
				"order by q.created_date DESC limit 1", null);
		while (cursor.moveToNext()) {
			query = cursorToSearchQuery(cursor);
			cursor.close();
			break;
		}
		return query;
	}

	/**
	 * Returns the posts linked to one query, reopening the database if it was closed. Any failure
	 * yields null.
	 */
	public Cursor getSearchResultsForQueryId(long searchQueryId, int queryType, String sortOrder) {
		if (!database.isOpen()) {
			open();
		}
		Cursor cursor = null;
		try {
			if (queryType == 0) {
				// Query type 0 groups by posting_id so a post linked more than once shows once,
				// newest posting first.
				cursor = database.rawQuery("select jp.id as _id, url, title, description, company_name, post_date, posting_id, job_key, location, email, snippet, " +
						"has_been_viewed, is_favorite, has_application, sr.id as search_query_id from " + 
						"search_results sr, job_posts jp where jp.id = sr.job_post_id and sr.search_query_id = " + searchQueryId + " " +
						"group by jp.posting_id " +
						"order by jp.posting_id DESC", null);
			} else {
				// A null sort order is treated as "rd".
				if (sortOrder == null) {
					sortOrder = "rd";
				}
				if (sortOrder.equals("rd") || sortOrder.equals("0")) {
					// "rd" or "0" keeps the order in which links were inserted (ascending
					// search_results id), which saveSearchResults writes in the order of the
					// result list. Any other value sorts by posting_id descending.
					cursor = database.rawQuery("select jp.id as _id, url, title, description, company_name, post_date, posting_id, job_key, location, email, snippet, " +
						"has_been_viewed, is_favorite, has_application, sr.id as search_query_id from " + 
						"search_results sr, job_posts jp where jp.id = sr.job_post_id and sr.search_query_id = " + searchQueryId + " " +
						"order by sr.id ASC", null);
				} else {
					cursor = database.rawQuery("select jp.id as _id, url, title, description, company_name, post_date, posting_id, job_key, location, email, snippet, " +
							"has_been_viewed, is_favorite, has_application, sr.id as search_query_id from " + 
							"search_results sr, job_posts jp where jp.id = sr.job_post_id and sr.search_query_id = " + searchQueryId + " " +
							"order by jp.posting_id DESC", null);	
				}
			}
		} catch (Exception e) {}
		return cursor;
	}
	
	public Cursor getLatestSearchResults() {
		if (!database.isOpen()) {
			open();
		}
		Cursor cursor = null;
		try {
			// The subquery picks the query with the newest created_date, so updateQueryCreatedDate
			// changes which results come back here.
			cursor = database.rawQuery("select jp.id as _id, url, title, description, post_date, posting_id, job_key, company_name, location, email, " +
					"has_been_viewed, is_favorite, has_application, sr.id as search_query_id from " + 
					"search_results sr, job_posts jp where jp.id = sr.job_post_id and sr.search_query_id = (select id from search_query order by created_date desc limit 1) " +
					"order by jp.posting_id DESC", null);
		} catch (IllegalStateException e) {}
		return cursor;
	}
	
	public int getSearchResultCount(long searchQueryId) {
		int answer = 0;
		Cursor cursor = database.rawQuery("select count(*) from search_results where search_query_id = " + searchQueryId, null);
		if (cursor.moveToFirst()) {
			answer = cursor.getInt(0);
		}
		cursor.close();
		return answer;
	}

	
	public int getJobPostCount() {
		int answer = 0;
		Cursor cursor = database.rawQuery("select count(*) from job_posts", null);
		if (cursor.moveToFirst()) {
			answer = cursor.getInt(0);
		}
		cursor.close();
		return answer;
	}

	/**
	 * urls is spliced into the SQL as it is, so it must already be a comma-separated list of
	 * quoted SQL literals, such as 'a','b'. Featured posts whose URL is not in the list are
	 * deleted.
	 */
	public void removeFeaturedJobs(String urls) {
		database.execSQL("delete from job_posts where featured = 1 and url not in (" + urls + ")");		
	}
	
	/**
	 * Inserts one job post or merges it into an existing row. It returns the row id, or 0 if
	 * anything throws: for example a null post date makes format() fail, and the catch swallows
	 * it.
	 */
	public long saveJobPost(SearchResult jobPost) {
		long jobPostId = 0;
		try {
			DatabaseUtils.InsertHelper jobPostInserter = new DatabaseUtils.InsertHelper(database, "job_posts");
			// These indices are written into the shared static fields and are used by the binds
			// below.
			urlCol = jobPostInserter.getColumnIndex("url");
			titleCol = jobPostInserter.getColumnIndex("title");
			descriptionCol = jobPostInserter.getColumnIndex("description");
			postDateCol = jobPostInserter.getColumnIndex("post_date");
			postIdCol = jobPostInserter.getColumnIndex("posting_id");
			locationCol = jobPostInserter.getColumnIndex("location");
			emailCol = jobPostInserter.getColumnIndex("email");
			hasBeenViewedCol = jobPostInserter.getColumnIndex("has_been_viewed");
			hasApplicationCol = jobPostInserter.getColumnIndex("has_application");
			isFavoriteCol = jobPostInserter.getColumnIndex("is_favorite");
			featuredCol = jobPostInserter.getColumnIndex("featured");
			companyCol = jobPostInserter.getColumnIndex("company_name");
			sourceCol = jobPostInserter.getColumnIndex("source");
			snippetCol = jobPostInserter.getColumnIndex("snippet");
			jobKeyCol = jobPostInserter.getColumnIndex("job_key");
			
			Cursor cursor = null;
    		// A non-empty job key is the identity for deduplication; without one, the posting id
    		// is used. A null job key would throw here and end in the catch.
    		if (jobPost.getJobKey().length() > 0) {
    			cursor = database.rawQuery("select id, has_been_viewed, has_application, is_favorite from job_posts where job_key = ?", 
    					new String[] { jobPost.getJobKey() });
    		} else {
    			cursor = database.rawQuery("select id, has_been_viewed, has_application, is_favorite from job_posts where posting_id = ?", 
    					new String[] { jobPost.getPostingId() });
    		}
			// No existing row, so every column is bound and inserted; a null location is stored as
			// an empty string.
			if (cursor.getCount() == 0) {
				SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
	    		jobPostInserter.prepareForInsert();
	    		jobPostInserter.bind(urlCol, jobPost.getUrl());
	    		jobPostInserter.bind(titleCol, jobPost.getTitle());
	    		jobPostInserter.bind(locationCol, jobPost.getLocation() == null ? "" : jobPost.getLocation());
	    		jobPostInserter.bind(postIdCol, jobPost.getPostingId());
	    		jobPostInserter.bind(jobKeyCol, jobPost.getJobKey());
	    		jobPostInserter.bind(hasBeenViewedCol, jobPost.isBeenViewed());
	    		jobPostInserter.bind(hasApplicationCol, jobPost.isHasApplication());
	    		jobPostInserter.bind(isFavoriteCol, jobPost.isFavorite());
	    		jobPostInserter.bind(featuredCol, jobPost.isFeatured());
	    		jobPostInserter.bind(companyCol, jobPost.getCompanyName());
	    		jobPostInserter.bind(descriptionCol, jobPost.getDescription());
	    		jobPostInserter.bind(sourceCol, jobPost.getSource());
	    		jobPostInserter.bind(snippetCol, jobPost.getSnippet());
	    		jobPostInserter.bind(postDateCol, formatter.format(jobPost.getPostDate()));
	    		jobPostInserter.bind(emailCol, jobPost.getEmail());
	    		jobPostId = jobPostInserter.execute();
			} else {
				// Existing row: its id is returned instead of inserting a duplicate, and only the
				// flags are merged.
				cursor.moveToFirst();
				jobPostId = cursor.getLong(0);
				boolean hasBeenViewed = cursor.getInt(1) == 1 ? true : false;
				boolean hasApplication = cursor.getInt(2) == 1 ? true : false;
				boolean isFavorite = cursor.getInt(3) == 1 ? true : false;
		    	ContentValues dbValues = new ContentValues();
		    	// An incoming favorite sets is_favorite, but it does not merge has_application. A
		    	// non-favorite ORs the stored and incoming application flags, so a stored
		    	// application flag is never cleared.
		    	if (jobPost.isFavorite()) {
		    		dbValues.put("is_favorite", true);
		    	} else {
		    		dbValues.put("has_application", hasApplication || jobPost.isHasApplication());
		    	}
		    	// has_been_viewed is written back with its stored value, so the incoming viewed
		    	// flag does not change an existing row.
		    	dbValues.put("has_been_viewed", hasBeenViewed);
		    	database.update("job_posts", dbValues, "id = " + jobPostId, null);
			}
			cursor.close();
		} catch (Exception e) {}
		return jobPostId;
	}
	
	/**
	 * Appends another page of results to an existing query inside one transaction. It returns true
	 * when at least one link was written. postDate and queryType do not take part in the SQL.
	 */
	public boolean addOlderSearchResults(long searchQueryId, List<SearchResult> results, String postingId, Date postDate, int queryType) {
		if (!database.isOpen()) {
			open();
		}
		boolean resultsAdded = false;
		
		DatabaseUtils.InsertHelper jobPostInserter = new DatabaseUtils.InsertHelper(database, "job_posts");
	    DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, "search_results");

		// The shared column indices are refreshed from these helpers; jobKeyCol is not set here
		// and job_key is not bound below.
		searchQueryIdCol = inserter.getColumnIndex("search_query_id");
		jobPostIdCol = inserter.getColumnIndex("job_post_id");
		urlCol = jobPostInserter.getColumnIndex("url");
		titleCol = jobPostInserter.getColumnIndex("title");
		descriptionCol = jobPostInserter.getColumnIndex("description");
		postDateCol = jobPostInserter.getColumnIndex("post_date");
		postIdCol = jobPostInserter.getColumnIndex("posting_id");
		locationCol = jobPostInserter.getColumnIndex("location");
		companyCol = jobPostInserter.getColumnIndex("company_name");
		sourceCol = jobPostInserter.getColumnIndex("source");
		emailCol = jobPostInserter.getColumnIndex("email");
		snippetCol = jobPostInserter.getColumnIndex("snippet");
    	
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
	    // All inserts commit together. If anything throws, setTransactionSuccessful is never
	    // reached, so endTransaction rolls back and the exception still reaches the caller.
	    database.beginTransaction();
	    try {
	    	for (SearchResult result : results) {
	    		// Results without a job key whose posting id sorts after the given one are
	    		// skipped. The comparison is String.compareTo, so "600" against "500" is greater
	    		// and skipped, but "1000" against "999" is smaller and kept.
	    		if (result.getJobKey().length() == 0 && result.getPostingId().compareTo(postingId) > 0) {
	    			continue;
	    		}
	    		long jobPostId = 0;
	    		Cursor cursor = null;
	    		// Looks up an existing post by job key, or by posting id when the key is empty, so
	    		// each post is stored once.
	    		if (result.getJobKey().length() > 0) {
	    			cursor = database.rawQuery("select id from job_posts where job_key = ?", 
	    					new String[] { result.getJobKey() });
	    		} else {
	    			cursor = database.rawQuery("select id from job_posts where posting_id = ?", 
	    					new String[] { result.getPostingId() });
	    		}
	    		if (cursor.getCount() == 0) {
		    		jobPostInserter.prepareForInsert();
		    		jobPostInserter.bind(urlCol, result.getUrl());
		    		jobPostInserter.bind(titleCol, result.getTitle());
		    		jobPostInserter.bind(locationCol, result.getLocation() == null ? "" : result.getLocation());
		    		jobPostInserter.bind(postIdCol, result.getPostingId());
		    		// Posts added here start with an empty description and email, and with an
		    		// empty post date when the result has none.
		    		jobPostInserter.bind(descriptionCol, "");
		    		jobPostInserter.bind(emailCol, "");
		    		jobPostInserter.bind(companyCol, result.getCompanyName());
		    		if (result.getPostDate() != null) {
		    			jobPostInserter.bind(postDateCol, formatter.format(result.getPostDate()));
		    		} else {
		    			jobPostInserter.bind(postDateCol, "");
		    		}
		    		jobPostInserter.bind(snippetCol, result.getSnippet());
		    		jobPostInserter.bind(sourceCol, result.getSource());
		    		jobPostId = jobPostInserter.execute();
	    		} else {
	    			cursor.moveToFirst();
	    			jobPostId = cursor.getLong(0);
	    		}
	    		// A link row is written for every kept result without checking for an existing
	    		// one, unlike saveSearchResults.
	    		inserter.prepareForInsert();
	    		inserter.bind(searchQueryIdCol, searchQueryId);
	    		inserter.bind(jobPostIdCol, jobPostId);
	    		inserter.execute();
	    		cursor.close();
	    		resultsAdded = true;
	    	}
	    	database.setTransactionSuccessful();
	    } finally {
	    	jobPostInserter.close();
	    	inserter.close();
	        database.endTransaction();
	    }	
	    
	    return resultsAdded;
	}
	
	/**
	 * Replaces the stored result list of a query: old links are deleted, then each result is
	 * merged into job_posts and linked in list order. It does nothing for a null list or a query
	 * id of 0 or below.
	 */
	public void saveSearchResults(long searchQueryId, List<SearchResult> results) {
		if (results == null || searchQueryId <= 0) {
			return;
		}
		if (!database.isOpen()) {
			open();
		}
		
		DatabaseUtils.InsertHelper jobPostInserter = new DatabaseUtils.InsertHelper(database, "job_posts");
	    DatabaseUtils.InsertHelper inserter = new DatabaseUtils.InsertHelper(database, "search_results");

	    try {
			searchQueryIdCol = inserter.getColumnIndex("search_query_id");
			jobPostIdCol = inserter.getColumnIndex("job_post_id");
			urlCol = jobPostInserter.getColumnIndex("url");
			titleCol = jobPostInserter.getColumnIndex("title");
			descriptionCol = jobPostInserter.getColumnIndex("description");
			postDateCol = jobPostInserter.getColumnIndex("post_date");
			postIdCol = jobPostInserter.getColumnIndex("posting_id");
			jobKeyCol = jobPostInserter.getColumnIndex("job_key");
			locationCol = jobPostInserter.getColumnIndex("location");
			emailCol = jobPostInserter.getColumnIndex("email");
			sourceCol = jobPostInserter.getColumnIndex("source");
			snippetCol = jobPostInserter.getColumnIndex("snippet");
			companyCol = jobPostInserter.getColumnIndex("company_name");
	    	
			// This delete runs before beginTransaction, so it is not undone if the loop later
			// fails.
			database.delete("search_results", "search_query_id = " + searchQueryId, null);
	    	
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
	    	// The loop commits as one unit. Any exception is swallowed, and endTransaction then
	    	// rolls back the inserts because setTransactionSuccessful was not reached.
	    	database.beginTransaction();
	    	for (SearchResult result : results) {
	    		long jobPostId = 0;
	    		Cursor cursor = null;
	    		// Same identity rule as saveJobPost: a non-empty job key first, otherwise the
	    		// posting id.
	    		if (result.getJobKey().length() > 0) {
	    			cursor = database.rawQuery("select id from job_posts where job_key = ?", 
	    					new String[] { result.getJobKey() });
	    		} else {
	    			cursor = database.rawQuery("select id from job_posts where posting_id = ?", 
	    					new String[] { result.getPostingId() });
	    		}
	    		// New posts store only the list fields; description and email are left out of the
	    		// insert.
	    		if (cursor.getCount() == 0) {
		    		jobPostInserter.prepareForInsert();
		    		jobPostInserter.bind(urlCol, result.getUrl());
		    		jobPostInserter.bind(titleCol, result.getTitle());
		    		jobPostInserter.bind(locationCol, result.getLocation() == null ? "" : result.getLocation());
		    		jobPostInserter.bind(postIdCol, result.getPostingId());
		    		jobPostInserter.bind(jobKeyCol, result.getJobKey());
		    		jobPostInserter.bind(companyCol, result.getCompanyName());
		    		jobPostInserter.bind(sourceCol, result.getSource());
		    		jobPostInserter.bind(snippetCol, result.getSnippet());
		    		if (result.getPostDate() != null) {
		    			jobPostInserter.bind(postDateCol, formatter.format(result.getPostDate()));
		    		}
		    		jobPostId = jobPostInserter.execute();
	    		} else {
	    			cursor.moveToFirst();
	    			jobPostId = cursor.getLong(0);
	    		}
	    		// Because the old links were deleted, a link can already exist only when the same
	    		// post appears twice in the list; this check keeps one link per post.
	    		cursor = database.rawQuery("select id from search_results where search_query_id = ? and job_post_id = ?", 
	    				new String[] { searchQueryId + "", jobPostId + "" });
	    		if (cursor.getCount() == 0) {
		    		inserter.prepareForInsert();
		    		inserter.bind(searchQueryIdCol, searchQueryId);
		    		inserter.bind(jobPostIdCol, jobPostId);
		    		inserter.execute();
	    		}
	    		cursor.close();
	    	}
	        database.setTransactionSuccessful();
	    } catch (Exception e) {} finally {
	    	jobPostInserter.close();
	    	inserter.close();
	        database.endTransaction();
	    }
	}
	
	/**
	 * Stamps the query with the current time, which moves it to the front of created_date ordered
	 * lists and makes it the target of getLatestSearchResults and getLatestQueryId. Disk I/O
	 * errors are ignored.
	 */
	public void updateQueryCreatedDate(long searchQueryId) {
		try {
			SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
			Date createdDate = new Date(System.currentTimeMillis());
			String createdDateAsString = formatter.format(createdDate);
	    	ContentValues dbValues = new ContentValues();
	    	dbValues.put("created_date", createdDateAsString);
	    	database.update("search_query", dbValues, "id = " + searchQueryId, null);
		} catch (SQLiteDiskIOException e) {}
	}
	
	/**
	 * Saves a query, reusing any row with the same keywords, category, location id and query type.
	 * Every save stamps created_date with the current time. It returns a SearchQuery built from
	 * the matched or inserted row, or the argument itself when the reread finds nothing.
	 */
	public SearchQuery saveQueryRecord(SearchQuery query) {
		if (!database.isOpen()) {
			open();
		}
		
    	SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMATTER, Locale.ENGLISH);
    	Date createdDate = new Date(System.currentTimeMillis());
    	String createdDateAsString = formatter.format(createdDate);
    	
    	ContentValues dbValues = new ContentValues();
		dbValues.put("keywords", query.getKeywords());
		dbValues.put("category", query.getCategory());
		dbValues.put("location_id", query.getLocationId());
		dbValues.put("location_name", query.getLocationName());
		dbValues.put("query_type", query.getQueryType());
		dbValues.put("created_date", createdDateAsString);
    	dbValues.put("radius", query.getRadius());
    	dbValues.put("sort_by", query.getSortBy());
    	// Null job type, scope and site type are stored as empty strings.
    	if (query.getJobType() != null) {
    		dbValues.put("job_type", query.getJobType());
    	} else {
    		dbValues.put("job_type", "");
    	}
    	if (query.getScope() != null) {
    		dbValues.put("scope", query.getScope());
    	} else {
    		dbValues.put("scope", "");
    	}
    	if (query.getSiteType() != null) {
    		dbValues.put("site_type", query.getSiteType());
    	} else {
    		dbValues.put("site_type", "");
    	}
		dbValues.put("send_alerts", query.isSendAlerts());

		Cursor cursor = null;
    	// Radius, scope, sort order, job type, site type and alert flag are not part of the match,
    	// so changing only those updates the existing row instead of adding one.
    	String[] whereArgs = new String[] { query.getKeywords(), query.getCategory(), query.getLocationId() + "", query.getQueryType() + "" };
		cursor = database.query("search_query", allQueryColumns, "keywords = ? and category = ? and location_id = ? and query_type = ?", whereArgs, null, null, null);
    	
		if (cursor.getCount() == 0) {
			long insertId = database.insert("search_query", null, dbValues);
    		// Rereads the inserted row so the returned object carries its new id.
    		cursor = database.query("search_query", allQueryColumns, "id = " + insertId, null, null, null, null);
    		cursor.moveToFirst();
		} else {
			// The matched row's id is in column 0 through the "_id" alias; all columns are
			// overwritten with the new values.
			cursor.moveToFirst();
	    	database.update("search_query", dbValues, "id = " + cursor.getLong(0), null);
		}
		
		query = cursor.getCount() > 0 ? cursorToSearchQuery(cursor) : query;
    	cursor.close();
    	return query;
	}
	
	/**
	 * No radius is set here, so the SearchQuery's default radius is saved.
	 */
	public SearchQuery createQueryRecord(String keywords, String category, long locationId, String locationName, boolean sendAlerts, int queryType) {
		SearchQuery query = new SearchQuery();
		query.setKeywords(keywords);
		query.setCategory(category);
		query.setLocationId(locationId);
		query.setLocationName(locationName);
		query.setQueryType(queryType);
		query.setSendAlerts(sendAlerts);
		return saveQueryRecord(query);
	}
	
	/**
	 * Same as the overload above, with an explicit radius.
	 */
	public SearchQuery createQueryRecord(String keywords, String category, long locationId, String locationName, boolean sendAlerts, int queryType, int radius) {
		SearchQuery query = new SearchQuery();
		query.setKeywords(keywords);
		query.setCategory(category);
		query.setLocationId(locationId);
		query.setLocationName(locationName);
		query.setQueryType(queryType);
		query.setRadius(radius);
		query.setSendAlerts(sendAlerts);
		return saveQueryRecord(query);
	}
	
	/**
	 * Loads one query with its location columns, so cursorToSearchQuery also fills the location
	 * URL, sub-location and neighborhood. Runtime errors are printed and yield null, as does an
	 * unknown id.
	 */
	public SearchQuery getExpandedQueryForId(long queryId) {
		if (!database.isOpen()) {
			open();
		}
		try {
			SearchQuery searchQuery = null;
			Cursor cursor = database.rawQuery("select q.id as _id, q.keywords, q.category, q.location_id, q.location_name, " +
					"q.query_type, q.radius, q.send_alerts, q.sort_by, q.job_type, q.site_type, q.scope, l.craigslist, " +
					"l.sub_location, l.neighborhood from " +
					"search_query q left join locations as l on (l.id = q.location_id) " +
					"where q.id = ?", new String[] { queryId + "" });
			if (cursor.moveToFirst()) {
				searchQuery = cursorToSearchQuery(cursor);
			}
			cursor.close();
			return searchQuery;
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads by id using allQueryColumns, so the location fields stay unset; it returns null when
	 * the id is unknown.
	 */
	public SearchQuery getQueryForId(long queryId) {
		SearchQuery query = null;
		Cursor cursor = database.query("search_query", allQueryColumns, "id = " + queryId, null, null, null, null);
		while (cursor.moveToFirst()) {
			query = cursorToSearchQuery(cursor);
			cursor.close();
			break;
		}
		return query;
	}
	
	/**
	 * Id of the query with the newest created_date, or 0 when there are none or the database is in
	 * an illegal state.
	 */
	public long getLatestQueryId() {
		try {
			long searchQueryId = 0;
			Cursor cursor = database.rawQuery("select id from search_query order by created_date desc limit 1", null);
			if (cursor.moveToFirst()) {
				searchQueryId = cursor.getLong(0);
			}
			cursor.close();
			return searchQueryId;
		} catch (IllegalStateException e) {
			return 0;
		}
	}

	public int getQueryCount() {
		int answer = 0;
		Cursor cursor = database.rawQuery("select count(*) from search_query", null);
		if (cursor.moveToFirst()) {
			answer = cursor.getInt(0);
		}
		cursor.close();
		return answer;
	}
	
	/**
	 * ids is a comma-separated list of numeric ids spliced into the SQL. It removes the queries
	 * and their search_results links; the job_posts rows stay. An empty string does nothing.
	 */
	public void deleteQueries(String ids) {
		if (ids.length() > 0) {
			database.delete("search_query", "id in (" + ids + ")", null);
			database.delete("search_results", "search_query_id in (" + ids + ")", null);
		}
	}
    
    /**
     * Any negative count returns every query; 0 passes "0" as the limit and returns none.
     */
    public Cursor listAllQueries(int numQueries) {
    	Cursor cursor = null;
    	if (numQueries > -1) {
    		cursor = database.query("search_query", allQueryColumns, null, null, null, null, "created_date DESC", numQueries + "");
    	} else {
    		cursor = database.query("search_query", allQueryColumns, null, null, null, null, "created_date DESC");
    	}
    	return cursor;
    }
    
    /**
     * Grouping by keywords collapses queries with identical keywords into one row; empty keywords
     * are left out, and the argument is matched as a substring.
     */
    public Cursor listAllQueries(String query, int numQueries) {
    	Cursor cursor = database.query("search_query", allQueryColumns, 
    			"keywords <> '' and keywords like ?", new String[] { "%" + query + "%" }, 
    			"keywords", null, "created_date DESC", numQueries + "");
    	
    	return cursor;
    }
    
	/**
	 * Returns null when the cursor is closed or has no rows. Otherwise it reads the current row,
	 * so the caller must already have moved to it.
	 */
	public Resume cursorToResume(Cursor cursor) {
		Resume resume = null;
		if (!cursor.isClosed() && cursor.getCount() != 0) {
			resume = new Resume();
			// getColumnIndexOrThrow makes a cursor without created_date fail with
			// IllegalArgumentException, while other missing columns go through getColumnIndex.
			String createdDateAsString = cursor.getString(cursor.getColumnIndexOrThrow("created_date"));
			resume.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			resume.setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
			resume.setFilename(cursor.getString(cursor.getColumnIndex("filename")));
			resume.setOriginalFilename(cursor.getString(cursor.getColumnIndex("original_filename")));
			resume.setResumeUrl(cursor.getString(cursor.getColumnIndex("resume_url")));
			resume.setResumeId(cursor.getInt(cursor.getColumnIndex("resume_id")));
			resume.setHtmlFilename(cursor.getString(cursor.getColumnIndex("html_filename")));
			resume.setFileType(cursor.getString(cursor.getColumnIndex("file_type")));
			// proven_resume_id is optional because some resume queries here do not select it.
			if (cursor.getColumnIndex("proven_resume_id") > -1) {
				resume.setProvenResumeId(cursor.getLong(cursor.getColumnIndex("proven_resume_id")));
			}
			
			if (createdDateAsString.length() > 0) {
				resume.setCreatedDate(convertToDate(createdDateAsString));
			}
		}
		return resume;
	}

	/**
	 * Builds a SearchResult from the current row of any job-post cursor in this class. Columns
	 * missing from a query are skipped, so the matching fields keep their defaults. Any exception
	 * is swallowed and the partly filled object is returned; a null or closed cursor gives an
	 * empty one.
	 */
	public SearchResult cursorToSearchResult(Cursor cursor) {
    	SearchResult searchResult = new SearchResult();
    	try {
	    	if (cursor != null && !cursor.isClosed()) {
		        int postDateColForSearch = cursor.getColumnIndex("post_date");
		        int hasBeenViewedColForSearch = cursor.getColumnIndex("has_been_viewed");
		        int isFavoriteColForSearch = cursor.getColumnIndex("is_favorite");
		        int hasApplicationColForSearch = cursor.getColumnIndex("has_application");
		
		        int idColForSearch = cursor.getColumnIndex("_id");
		        int titleColForSearch = cursor.getColumnIndex("title");
		        int descriptionColForSearch = cursor.getColumnIndex("description");
		        int locationColForSearch = cursor.getColumnIndex("location");
		        int postIdColForSearch = cursor.getColumnIndex("posting_id");
		        int jobKeyColForSearch = cursor.getColumnIndex("job_key");
		        int emailColForSearch = cursor.getColumnIndex("email");
		        int urlColForSearch = cursor.getColumnIndex("url");
		        int companyNameForSearch = cursor.getColumnIndex("company_name");
		        int snippetForSearch = cursor.getColumnIndex("snippet");
		        int sourceForSearch = cursor.getColumnIndex("source");
		        int applicationDateColForSearch = cursor.getColumnIndex("application_date");
		
		        // Date and flag columns are read without the -1 check used for the others; a query
		        // lacking one of them ends in the catch.
		        String postDateAsString = cursor.getString(postDateColForSearch);
		        int hasBeenViewed = cursor.getInt(hasBeenViewedColForSearch);
		        int isFavorite = cursor.getInt(isFavoriteColForSearch);
		        int hasApplication = cursor.getInt(hasApplicationColForSearch);
		        
		        if (idColForSearch > -1) {
		        	searchResult.setId(cursor.getLong(idColForSearch));
		        }
		        if (titleColForSearch > -1) {
		        	searchResult.setTitle(cursor.getString(titleColForSearch));
		        }
		        if (descriptionColForSearch > -1) {
		        	searchResult.setDescription(cursor.getString(descriptionColForSearch));
		        }
		        if (locationColForSearch > -1) {
		        	searchResult.setLocation(cursor.getString(locationColForSearch));
		        }
		        if (postIdColForSearch > -1) {
		        	searchResult.setPostingId(cursor.getString(postIdColForSearch));
		        }
		        if (emailColForSearch > -1) {
		        	searchResult.setEmail(cursor.getString(emailColForSearch));
		        }
		        if (snippetForSearch > -1) {
		        	searchResult.setSnippet(cursor.getString(snippetForSearch));
		        }
		        if (sourceForSearch > -1) {
		        	searchResult.setSource(cursor.getString(sourceForSearch));
		        }
		        if (jobKeyColForSearch > -1) {
		        	searchResult.setJobKey(cursor.getString(jobKeyColForSearch));
		        }
		
		        searchResult.setBeenViewed(hasBeenViewed == 1);
		        searchResult.setFavorite(isFavorite == 1);
		        if (urlColForSearch > -1) {
		        	searchResult.setUrl(cursor.getString(urlColForSearch));
		        }
		        if (companyNameForSearch > -1) {
		        	searchResult.setCompanyName(cursor.getString(companyNameForSearch));
		        }
		        
		        // without a snippet, build one from the description text
		        if (searchResult.getSnippet() == null || searchResult.getSnippet().length() == 0) {
		        	// The description text stands in for the missing snippet.
		        	String snippet = searchResult.getDescription();
		        	if (snippet != null) {
			        	// Tags are removed before cutting to 500 characters, so the limit counts
			        	// text and entities rather than markup.
			        	snippet = snippet.replaceAll("\\<.*?\\>", "");
			        	int maxLength = Math.min(500, snippet.length());
			        	// Html.fromHtml decodes entities after the cut: "<p>Senior &amp;
			        	// Junior</p>" becomes "Senior & Junior".
			        	snippet = Html.fromHtml(snippet.substring(0, maxLength)).toString().trim();
			        	
						try {
							// Round-tripping through ISO-8859-1 replaces any character outside
							// that charset with '?'.
							snippet = new String(snippet.getBytes("ISO-8859-1"), "ISO-8859-1");
		    				searchResult.setSnippet(snippet);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
			        	
		        	}
		        }
		        
		        try {
		        	// A check of > 0 rather than > -1 is enough here, because every query that
		        	// selects application_date has _id at index 0.
		        	if (applicationDateColForSearch > 0) {
		        		String applicationDateAsString = cursor.getString(applicationDateColForSearch);
		        		if (applicationDateAsString != null) {
		        			Date appliedToDate = convertToDate(applicationDateAsString);
		    		        searchResult.setAppliedToDate(appliedToDate);
		        		}
		        	}
		        } catch (Exception e) {}
		        searchResult.setHasApplication(hasApplication == 1);
		        
		        if (postDateAsString != null && postDateAsString.length() > 0) {
		        	searchResult.setPostDate(convertToDate(postDateAsString));
		        	String dateAsString = HelperFunctions.getWhenString(searchResult.getPostDate());
		        	// The post counts as new when the relative text from
		        	// HelperFunctions.getWhenString mentions seconds, minutes or hours.
		        	if (dateAsString.contains("sec") || dateAsString.contains("min") || dateAsString.contains("hour")) {
		        		searchResult.setNewPosting(true);
		        	}
		        	searchResult.setDateAsString(dateAsString);
		        }
	    	}
        } catch (Exception e) {}
    	return searchResult;
    }
	
	/**
	 * Reads the current row without a closed check; the cursor must include every applications
	 * column under its own name plus _id.
	 */
	public Application cursorToApplication(Cursor cursor) {
		Application application = new Application();
		application.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		application.setCoverLetterId(cursor.getLong(cursor.getColumnIndex("cover_letter_id")));
		application.setResumeId(cursor.getLong(cursor.getColumnIndex("resume_id")));
		application.setSearchResultId(cursor.getLong(cursor.getColumnIndex("search_result_id")));
		application.setApplicationId(cursor.getInt(cursor.getColumnIndex("application_id")));
		application.setResumeFormat(cursor.getInt(cursor.getColumnIndex("resume_format")));
		
		String createdDateAsString = cursor.getString(cursor.getColumnIndex("created_date"));
		// A stored empty string leaves the created date unset.
		if (createdDateAsString.length() > 0) {
			application.setCreatedDate(convertToDate(createdDateAsString));
		}
		
		return application;
	}
	
	/**
	 * Same contract as cursorToApplication for cover letter rows.
	 */
	public CoverLetter cursorToCoverLetter(Cursor cursor) {
		CoverLetter coverLetter = new CoverLetter();
		coverLetter.setId(cursor.getLong(cursor.getColumnIndex("_id")));
		coverLetter.setTitle(cursor.getString(cursor.getColumnIndex("title")));
		coverLetter.setContent(cursor.getString(cursor.getColumnIndex("content")));
		coverLetter.setCoverLetterId(cursor.getInt(cursor.getColumnIndex("cover_letter_id")));
		
		String createdDateAsString = cursor.getString(cursor.getColumnIndex("created_date"));
		if (createdDateAsString.length() > 0) {
			coverLetter.setCreatedDate(convertToDate(createdDateAsString));
		}
		
		return coverLetter;
	}
	
	/**
	 * Fills the query fields from the current row. A closed cursor returns an empty SearchQuery.
	 */
	public SearchQuery cursorToSearchQuery(Cursor cursor) {
		SearchQuery query = new SearchQuery();
		if (!cursor.isClosed()) {
			query.setId(cursor.getLong(cursor.getColumnIndex("_id")));
			query.setKeywords(cursor.getString(cursor.getColumnIndex("keywords")));
			query.setCategory(cursor.getString(cursor.getColumnIndex("category")));
			query.setLocationId(cursor.getLong(cursor.getColumnIndex("location_id")));
			query.setLocationName(cursor.getString(cursor.getColumnIndex("location_name")));
			query.setQueryType(cursor.getInt(cursor.getColumnIndex("query_type")));
			query.setRadius(cursor.getInt(cursor.getColumnIndex("radius")));
			query.setScope(cursor.getString(cursor.getColumnIndex("scope")));
			query.setSortBy(cursor.getString(cursor.getColumnIndex("sort_by")));
			query.setJobType(cursor.getString(cursor.getColumnIndex("job_type")));
			query.setSiteType(cursor.getString(cursor.getColumnIndex("site_type")));
			
			int sendAlerts = cursor.getInt(cursor.getColumnIndex("send_alerts"));
			query.setSendAlerts(sendAlerts == 1 ? true : false);
			// The location-URL column is present only in the joined queries; it is never at index
			// 0, so > 0 works as a presence test. The sub-location and neighborhood fields are
			// read only when it is present.
			if (cursor.getColumnIndex("craigslist") > 0) {
				query.setLocationUrl(cursor.getString(cursor.getColumnIndex("craigslist")));
				query.setSubLocation(cursor.getString(cursor.getColumnIndex("sub_location")));
				query.setNeighborhood(cursor.getInt(cursor.getColumnIndex("neighborhood")));
			}
		}
		return query;
	}
}
