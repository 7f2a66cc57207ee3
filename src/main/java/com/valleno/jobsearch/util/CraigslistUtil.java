/*
 * Turns craigslist listing pages and posting pages into SearchResult fields by cutting out the
 * text between start and end marker strings, and maps result URLs and query locations to Location
 * rows through SearchDataSource. The markers live in the shared static parseKeys table.
 * initParseKeys fills it with built-in defaults and passes ProvenAPI a callback that can replace
 * the whole table. parseKeys must be set before parseSearchResults, parseJobDetails or
 * extractPostDate run, because each reads it directly. parseSearchResults builds results from a
 * listing page, and parseJobDetails later fills in a single result from its posting page.
 */
package com.valleno.jobsearch.util;

import android.database.Cursor;
import android.text.Html;
import android.util.Log;

import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Location;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenAPI;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class CraigslistUtil {

	/**
	 * Keyed by field name; each entry holds "start" and "end" marker strings, except that the
	 * "date_pattern" start is a regular expression and its end is unused.
	 */
	private static JSONObject parseKeys;
	
	/*
	 * Convert craigslist job post location to a Location object.
	 */
	public static Location convertClJobPostLocation(SearchResult jp, SearchDataSource dataSource) {
		
		Location loc = null;
		try {
			// When ".org/" is absent, indexOf gives -1, so the sum is 4 and the lookup prefix
			// becomes the first four characters of the URL.
			int dotOrgPos = jp.getUrl().indexOf(".org/") + 5;
			String topLevelPath = jp.getUrl().substring(0, dotOrgPos);
			Cursor cursor = dataSource.getTopLevelLocation(topLevelPath);
			
			// Only the first matching row is used; with no row, loc stays null and the caller
			// receives null.
			if (cursor.moveToFirst()) {
				loc = new Location();
				loc.setId(cursor.getLong(0));
				
				String city = cursor.getString(cursor.getColumnIndex("city"));
				// "Bay Area" comes before "Area" in the alternation, so the whole phrase is
				// removed; "City of Boston" becomes " Boston" and then "Boston" after trim.
				city = city.replaceAll("City of|Metro|\\(All\\)|Bay Area|Area", "").trim();
				loc.setCity(city);
				
				String state = cursor.getString(cursor.getColumnIndex("state_prefix"));
				loc.setState(state);
			}
			cursor.close();
		}
		catch (Exception e) {
			
		}
		// Any exception, such as a null URL or a missing column, is swallowed here, and the caller
		// gets null or whatever was built so far.
		return loc;
	}
	
	/*
	 * Convert the location of a craigslist search query to a Location object.
	 */
	public static Location convertClLocation(SearchQuery query, SearchDataSource dataSource) {
		Location loc = new Location();
		// A nonzero neighborhood returns the parent location from the data source instead of doing
		// a name lookup.
		if (query.getNeighborhood() != 0) {
			loc = dataSource.getParentLocation(query.getLocationId());
		}
		else {
			// This pattern removes "Bay" on its own: "San Francisco Bay Area" loses "Bay" and
			// "Area", leaving "San Francisco  ", which is trimmed to "San Francisco".
			String locationName = query.getLocationName().replaceAll("City of|Metro|\\(All\\)|Bay|Area", "").trim();
			Cursor cursor = dataSource.getExactMatchingLocations(locationName);
			if (cursor.moveToFirst()) {
				// Columns are read by position (0 id, 2 city, 4 state), so the query behind
				// getExactMatchingLocations must keep that column order.
				loc.setId(cursor.getLong(0));
				loc.setCity(cursor.getString(2));
				loc.setState(cursor.getString(4));
			}
			else {
				// With no match, the unstripped name is kept, the state is empty and the id stays
				// at its default.
				loc.setCity(query.getLocationName());
				loc.setState("");
			}
			cursor.close();
		}
		return loc;
	}
	
	/**
	 * Defaults are installed first, so parsing can use them at once; the callback swaps in a whole
	 * new table only when it receives a valid reply.
	 */
	public static void initParseKeys() {
		parseKeys = new JSONObject();
		try {
			JSONObject s = new JSONObject();
			s.put("start", "data-pid");
			s.put("end", "</p>");
			parseKeys.put("result", s);
			s =  new JSONObject();
			s.put("start", "<span class=\"pl\">");
			s.put("end", "a>");
			parseKeys.put("link", s);
			s =  new JSONObject();
			s.put("start", "href=\"");
			s.put("end", "\">");
			parseKeys.put("url", s);
			s = new JSONObject();
			s.put("start", "html\">");
			s.put("end", "</");
			parseKeys.put("title", s);
			s = new JSONObject();
			s.put("start", "(");
			s.put("end", ")");
			parseKeys.put("location", s);
			
			s = new JSONObject();
			s.put("start", "<h2 class=\"postingtitle\">");
			s.put("end", "</h2>");
			parseKeys.put("title_in_job_desc", s);
			s = new JSONObject();
			s.put("start", "(");
			s.put("end", ")");
			parseKeys.put("location_in_job_desc", s);
			s = new JSONObject();
			s.put("start", "000\">");
			s.put("end", "</date>");
			parseKeys.put("date", s);
			s = new JSONObject();
			// Used by extractPostDate as a regex: four-digit year, month and day, a comma, a
			// 12-hour time with AM or PM, and a three-letter zone, which is the shape the format
			// in parseJobDetails parses.
			s.put("start", "[0-9]{4}-[0-9]{2}-[0-9]{2}, [0-9]{2}:[0-9]{2}(AM|PM) [A-Z]{3}");
			s.put("end", "");
			parseKeys.put("date_pattern", s);
			s = new JSONObject();
			s.put("start", "<section id=\"postingbody\">");
			s.put("end", "</section>");
			parseKeys.put("body", s);
			s = new JSONObject();
			s.put("start", "<!-- START CLTAGS -->");
			s.put("end", "<!-- END CLTAGS -->");
			parseKeys.put("tags", s);
		}
		catch (Exception e) {}
		
		ProvenAPI.getCraigslistParseKeys(new OnTaskCompleted() {
			@Override
			public void onTaskCompleted(Object result) {
				String[] results = (String[]) result;
				
				try {
					// Only a reply whose first element is "true" and that has exactly two elements
					// replaces the table; an empty array or bad JSON throws, is ignored, and
					// leaves the current keys.
					if ("true".equals(results[0]) && results.length == 2) {
						JSONObject newKeys = new JSONObject(results[1]);
						parseKeys = newKeys;
					}
				}
				catch (Exception e) {}
			}
		});
	}
	
	/**
	 * Parse a list of search result objects from CL search results HTML.
	 */
	public static List<SearchResult> parseSearchResults(String html, String baseUrl) {
		
		List<SearchResult> results = new ArrayList<SearchResult>();
		int loc = 0;
		
		try {
			String resultKey = parseKeys.getJSONObject("result").getString("start");
			// Each occurrence of the result marker starts one listing; html is cut forward as it
			// is consumed, so every later search is relative to the shortened string.
			loc = html.indexOf(resultKey);
			
			while (loc >= 0) {
				
				try {
					SearchResult result = new SearchResult();
					html = html.substring(loc + resultKey.length());
					
					String startKey = parseKeys.getJSONObject("link").getString("start");
					int pos = html.indexOf(startKey);
					// If the link marker is missing, parsing continues from the current position.
					if (pos >= 0)
						html = html.substring(pos);
					
					//Parse URL
					startKey = parseKeys.getJSONObject("url").getString("start");
					pos = html.indexOf(startKey);
					if (pos == -1) {
						Log.v("CraigslistUtil", "url parse error - start");
						// A missing URL marker ends the whole parse with the results so far,
						// whereas other exceptions in the loop only skip ahead to the next result
						// marker.
						return results; //Return what we have
					}
					
					html = html.substring(pos + startKey.length());
					String endKey = parseKeys.getJSONObject("url").getString("end");
					int urlEnd = html.indexOf(endKey);
					if (urlEnd == -1) {
						Log.v("CraigslistUtil", "url parse error - end");
						return results; //Return what we have
					}
			
					String url = html.substring(0, urlEnd);
					if (!url.contains("craigslist.org") && baseUrl.length() > 0) {
						// Relative links get the base URL minus its last character prepended: with
						// base "abc/" and url "/eng/12.html" the result is "abc/eng/12.html".
						url = baseUrl.substring(0, baseUrl.length() -1) + url;
					}
					result.setUrl(url);
					
					//Set job key
					String postingId = postingIdForString(url);
					result.setPostingId(postingId);
					// The posting id also serves as the job key.
					result.setJobKey(postingId);
					
					//Parse Title
					startKey = parseKeys.getJSONObject("title").getString("start");
					pos = html.indexOf(startKey);
					if (pos <  0) {
						// Without a title marker, the title is read from just after the URL's
						// closing marker.
						html = html.substring(urlEnd + endKey.length());
					}
					else {
						html = html.substring(pos + startKey.length());
						
					}
					endKey = parseKeys.getJSONObject("title").getString("end");
					pos = html.indexOf(endKey);
					if (pos == -1) {
						Log.v("CraigslistUtil", "title parse error");
						return results; //Return what we have
					}
					String title = html.substring(0, pos);
					
					result.setTitle(title);
					
					//Parse Location
					String location = "";
					String startLocationKey = parseKeys.getJSONObject("location").getString("start");
					String endLocationKey = parseKeys.getJSONObject("location").getString("end");
					// Location is the first start-marker text after the title; an empty string is
					// stored when no start marker follows.
					pos = html.indexOf(startLocationKey);
					if (pos > -1) {
						html = html.substring(pos + startLocationKey.length());
						pos = html.indexOf(endLocationKey);
						if (pos > -1 && pos < html.length()) {
							location = html.substring(0, pos);
						}
					}
					result.setLocation(location);
					
					results.add(result);
					
					// The next result search begins where the location parse left html, not at the
					// end of the result block.
					loc = html.indexOf(resultKey);

				}
				catch (Exception e) {
					// html keeps its last cut, and the loop resumes from the next result marker in
					// it.
					loc = html.indexOf(resultKey);
				}
			}
		} catch (JSONException e1) {
			// A missing key in parseKeys ends parsing, but the results gathered so far are still
			// returned.
			e1.printStackTrace();
		}
		return results;
	}
	
	/**
	 * Extract job details from web page HTML and populate search result object with them.
	 *
	 *@param jp Search result object to populate
	 *@param html HTML to parse
	 */
	public static void parseJobDetails(SearchResult jp, String html) {
		String email = extractEmail(html);
		jp.setEmail(email);
		
		String location = "";
		// The regex-based date takes priority; the marker search below runs only when it found
		// nothing.
		String postDateStr = extractPostDate(html);
		
			try {
				//Parse location if needed
				if (jp.getLocation().length() == 0) {
					String startKey = parseKeys.getJSONObject("title_in_job_desc").getString("start");
					String startLocationKey = parseKeys.getJSONObject("location_in_job_desc").getString("start");
					String endLocationKey = parseKeys.getJSONObject("location_in_job_desc").getString("end");
					int titleLoc = html.indexOf(startKey);
					// Searching from the title marker skips parentheses earlier in the page; if
					// the title marker is missing, indexOf with -1 searches from the start.
					int loc = html.indexOf(parseKeys.getJSONObject("location_in_job_desc").getString("start"), titleLoc);
					if (loc > -1) {
						// html is shortened here, so the body and date searches below see only the
						// text after the location.
						html = html.substring(loc + startLocationKey.length());
						loc = html.indexOf(endLocationKey);
						if (loc > -1 && loc < html.length()) {
							location = html.substring(0, loc);
						}
					}
					jp.setLocation(location);
				}
			
				//Parse body
				String body = "";
				String startKey = parseKeys.getJSONObject("body").getString("start");
				String endKey = parseKeys.getJSONObject("body").getString("end");
				int loc = html.indexOf(startKey);
				if (loc == -1) {
					// Two fixed fallbacks are tried when the body marker is absent; the end marker
					// from parseKeys is still used with them.
					startKey = "<div id=\"userbody\">";
					loc = html.indexOf(startKey);
					if (loc == -1) {
						startKey = "<section id=\"userbody\">";
						loc = html.indexOf(startKey);
					}
				}
				if (loc > -1) {
					String bodyHtml = html.substring(loc + startKey.length());
					loc = bodyHtml.indexOf(endKey);
					if (loc > -1)
						body = bodyHtml.substring(0, loc);
				}
				
				//Parse post date if needed
				if (postDateStr.length() == 0) {
					startKey = parseKeys.getJSONObject("date").getString("start");
					endKey = parseKeys.getJSONObject("date").getString("end");
					loc = html.indexOf(startKey);
					if (loc == -1) {
						startKey = "<time>";
						endKey = "</time>";
						loc = html.indexOf(startKey);
					}
					if (loc > -1) {
						html = html.substring(loc + startKey.length());
						loc = html.indexOf(endKey);
						// loc > 0 rejects an empty date between the markers.
						if (loc > 0)
							postDateStr = html.substring(0, loc);
					}
				}
				
				// The date text must fit this pattern with Locale.ENGLISH so that AM/PM parse; on
				// ParseException the post date is left unset.
				String postDateFormat = "yyyy-MM-dd, hh:mma zzz";
				SimpleDateFormat df = new SimpleDateFormat(postDateFormat, Locale.ENGLISH);
				try {
					Date postDate = df.parse(postDateStr.trim());
					jp.setPostDate(postDate);
				} catch (ParseException e) {
					System.out.println(e.getMessage());
				}
				
				//Parse description
				jp.setDescription(body.trim());
				String snippet = jp.getDescription();
				if (snippet != null) {
					// Tags are removed before the 500-character cap, but the cap applies before
					// Html.fromHtml decodes entities, so "&amp;" counts as five characters.
					snippet = snippet.replaceAll("\\<.*?\\>", "");
					int maxLength = (snippet.length() < 500) ? snippet.length() : 500; 
					snippet = snippet.substring(0, maxLength);
					snippet = Html.fromHtml(snippet).toString().trim();
					byte[] iso8859_1_bytes;
					try {
						// Round-tripping through ISO-8859-1 turns every character outside that
						// charset into '?'.
						iso8859_1_bytes = snippet.getBytes("ISO-8859-1");
						jp.setSnippet(new String(iso8859_1_bytes, "ISO-8859-1"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

	/*
	 * Extract post date from a craigslist job description page.
	 */
	private static String extractPostDate(String html) {
		
		String date = "";
		
		try {
			// Returns the first case-insensitive match of the date_pattern regex, or an empty
			// string when there is none.
			String searchPattern = parseKeys.getJSONObject("date_pattern").getString("start");
			Pattern pattern = Pattern.compile(searchPattern, Pattern.CASE_INSENSITIVE);
	        Matcher matcher = pattern.matcher(html);
	
	        if( matcher.find())
	        {
	            date = html.substring(matcher.start(), matcher.end());
	        }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Tries three sources in order, each only while email is still empty: the text between
	 * "mailto:" and "?subject"; then the last address-shaped match, scanning the text left after
	 * any mailto cut; then an id following a fixed URL prefix, turned into an address.
	 */
	private static String extractEmail(String html) {
		
		String email = "";
		String startKey = "mailto:";
		String endKey = "?subject";
		
		int loc = html.indexOf(startKey);
		if (loc > -1) {
			html = html.substring(loc + startKey.length());
			loc = html.indexOf(endKey);
			if (loc > -1)
				email = html.substring(0, loc);
		}
		
		if (email.length() == 0) {
		
			Pattern pattern = Pattern.compile("\\b[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,4}\\b", Pattern.CASE_INSENSITIVE);
	        Matcher matcher = pattern.matcher(html);
	
	        while( matcher.find())
	        {
	            email = html.substring(matcher.start(), matcher.end());
	        }
		}
		
		String prefix = "http://www.uploads.example/jobs/view/";
		int prefixLoc = html.indexOf(prefix);
		// prefixLoc > 0 means a prefix found at position 0 is not used.
		if (email.length() == 0 && prefixLoc > 0) {
			prefixLoc += prefix.length();
			int endQuoteLoc = html.indexOf("\"", prefixLoc);
			String jobId = html.substring(prefixLoc, endQuoteLoc);
			email = "craigslist+" + jobId + "@company.example";
		}
		
		return email;
	}
	
	/**
	 * Get last portion of CL url. Used as a unique identifier.
	 *
	 *Example: http://hartford.craigslist.org/eng/3020824803.html => 3020824803
	 *
	 *@param jobPostUrl The url to parse
	 *@return The parsed string
	 */
	public static String postingIdForString(String jobPostUrl) {
		String id = "";
		if (jobPostUrl != null) {
			// lastIndexOf returns -1 when there is no slash, so this becomes 0 and the id stays
			// empty.
			int lastForwardSlashPos = jobPostUrl.lastIndexOf("/") + 1;
			int lastDotPos = jobPostUrl.lastIndexOf(".");
			
			if (lastForwardSlashPos > 0) {
				try {
					// If the last dot comes before the last slash, as in a path ending ".org/eng",
					// substring throws and the empty id is returned.
					if (lastForwardSlashPos < jobPostUrl.length() && lastDotPos > -1 && lastDotPos < jobPostUrl.length())
						id = jobPostUrl.substring(lastForwardSlashPos, lastDotPos);
				}
				catch (StringIndexOutOfBoundsException e) {
					
				}
			}
		}
		return id;
	}
}
