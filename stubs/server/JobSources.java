/*
 * Answers requests for the job-search hosts from postings read once out of a local tab-separated
 * file instead of live listings, so every search sees the same fixed set of jobs. The constructor
 * parses that file into the postings list. handle then chooses the Craigslist, SimplyHired or
 * Beyond builder by host and path, and the builders share filter, sort and page before writing
 * their HTML or XML. A host, path or posting id that none of them matches gets a 404 page.
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the job sources the app searches, serving the postings of jobs.tsv:
 * - Craigslist: listing pages (http://<site>.craigslist.org/[<sub>/]<cat>[/index<offset>.html] and
 *   /search/<cat>[/<sub>]?query=&srchType=&s=) and posting pages (/[<sub>/]<cat>/<id>.html) in the
 *   HTML whose markers are parseKeys(), the keys util.CraigslistUtil reads;
 * - SimplyHired's XML API v2 (http://api.simplyhired.com/a/jobs-api/xml-v2/q-../l-../sb-../ws-../pn-../mi-..),
 *   read by util.SimplyHiredUtil;
 * - Beyond's job search service (http://www.beyond.com/common/services/job/search/default.asp?kw=&fwhere=&mx=&pn=&s=&r=&kt=&et=),
 *   an XML list read by util.BeyondUtil.
 * Each listing is filtered by the keywords, location, radius, category or job type of the query,
 * sorted, and cut to the page asked for. A posting's date is its age in jobs.tsv before the start time.
 */
public class JobSources {

	static final String CL_DATE = "yyyy-MM-dd, hh:mma zzz";
	static final int CL_PAGE_SIZE = 100;

	public static class Posting {
		public int id;
		public long postingId;
		public Date date;
		public boolean featured;
		public String site, sub, category, city, state, type, title, company, email, description;

		public String simplyHiredKey() {
			return "sh" + postingId;
		}

		public long beyondId() {
			return postingId + 1000000000L;
		}

		public String text() {
			return description.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
		}
	}

	private final List<Posting> postings = new ArrayList<Posting>();

	public static File defaultDataFile() {
		return new File(System.getProperty("stubs.jobs", "stubs/server/jobs.tsv"));
	}

	public JobSources(File data, long now) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(data), StandardCharsets.UTF_8));
		String line;
		boolean header = true;
		while ((line = reader.readLine()) != null) {
			if (line.startsWith("#") || line.trim().length() == 0) {
				continue;
			}
			if (header) {
				header = false;
				continue;
			}
			String[] f = line.split("\t", -1);
			Posting p = new Posting();
			p.id = Integer.parseInt(f[0]);
			int hoursAgo = Integer.parseInt(f[1]);
			// Newer postings get larger ids, so ordering by id is ordering by date.
			p.postingId = 4100000000L - hoursAgo * 100L + p.id;
			// Unlike a live site, which keeps the time each posting was made, this date comes from
			// the row's hours column and the constructor's now, cut to the whole minute. A row
			// with 3 is therefore always three hours older than the moment the stub was started,
			// whenever that was.
			p.date = new Date((now / 60000 - hoursAgo * 60L) * 60000);
			p.site = f[2];
			p.sub = f[3];
			p.category = f[4];
			p.city = f[5];
			p.state = f[6];
			p.type = f[7];
			p.featured = "1".equals(f[8]);
			p.title = f[9];
			p.company = f[10];
			p.email = f[11];
			p.description = f[12];
			postings.add(p);
		}
		reader.close();
	}

	public List<Posting> getPostings() {
		return postings;
	}

	public boolean serves(String host) {
		return host.endsWith(".craigslist.org") || host.equals("api.simplyhired.com") || host.equals("www.simplyhired.com")
				|| host.equals("www.beyond.com");
	}

	/**
	 * The markers of the Craigslist pages served here, in the form of the craigslistParseKeys reply.
	 */
	public static JSONObject parseKeys() {
		String[][] keys = {
				{ "result", "data-pid", "</p>" },
				{ "link", "<span class=\"pl\">", "a>" },
				{ "url", "href=\"", "\">" },
				{ "title", "html\">", "</" },
				{ "location", "(", ")" },
				{ "title_in_job_desc", "<h2 class=\"postingtitle\">", "</h2>" },
				{ "location_in_job_desc", "(", ")" },
				{ "date", "000\">", "</date>" },
				{ "date_pattern", "[0-9]{4}-[0-9]{2}-[0-9]{2}, [0-9]{2}:[0-9]{2}(AM|PM) [A-Z]{3}", "" },
				{ "body", "<section id=\"postingbody\">", "</section>" },
				{ "tags", "<!-- START CLTAGS -->", "<!-- END CLTAGS -->" } };
		JSONObject result = new JSONObject();
		try {
			for (String[] key : keys) {
				JSONObject marker = new JSONObject();
				marker.put("start", key[1]);
				marker.put("end", key[2]);
				result.put(key[0], marker);
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		return result;
	}

	public void handle(HttpExchange exchange, String host) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> query = StubServers.parseForm(exchange.getRequestURI().getRawQuery(), "UTF-8");
		String reply = null;
		String type = "text/html; charset=UTF-8";
		if (host.endsWith(".craigslist.org")) {
			reply = craigslist(host.substring(0, host.indexOf('.')), path, query);
		} else if (host.equals("api.simplyhired.com") && path.startsWith("/a/jobs-api/xml-v2/")) {
			reply = simplyHired(path.substring("/a/jobs-api/xml-v2/".length()));
			type = "text/xml; charset=UTF-8";
		} else if (host.equals("www.simplyhired.com") && path.startsWith("/a/job-details/view/jobkey-")) {
			String key = path.substring("/a/job-details/view/jobkey-".length());
			for (Posting p : postings) {
				if (p.simplyHiredKey().equals(key)) {
					reply = postingPage(p, "http://www.simplyhired.com/");
				}
			}
		} else if (host.equals("www.beyond.com") && path.equals("/common/services/job/search/default.asp")) {
			reply = beyond(query);
			type = "text/xml; charset=UTF-8";
		} else if (host.equals("www.beyond.com") && path.equals("/jobs/view.asp")) {
			for (Posting p : postings) {
				if (String.valueOf(p.beyondId()).equals(query.get("JobID"))) {
					reply = postingPage(p, "http://www.beyond.com/");
				}
			}
		}
		if (reply == null) {
			StubServers.send(exchange, 404, "text/html; charset=UTF-8", "<html><body>Page not found</body></html>".getBytes(StandardCharsets.US_ASCII));
		} else {
			StubServers.send(exchange, 200, type, StubServers.asciiMarkup(reply).getBytes(StandardCharsets.US_ASCII));
		}
	}

	// ---- filtering shared by the three sources

	/**
	 * Keeps the postings matching every keyword (in the field the scope names) and the location.
	 * The location is "City, ST"; radius 0 keeps that city only, a larger radius the whole metro
	 * area (the Craigslist site) the city belongs to.
	 */
	List<Posting> filter(String keywords, String scope, String location, int radius, String jobType) {
		String city = location == null ? "" : location.trim();
		String state = "";
		int comma = city.lastIndexOf(',');
		if (comma >= 0) {
			state = city.substring(comma + 1).trim();
			city = city.substring(0, comma).trim();
		}
		List<String> sites = new ArrayList<String>();
		for (Posting p : postings) {
			if (p.city.equalsIgnoreCase(city) && (state.length() == 0 || p.state.equalsIgnoreCase(state))) {
				sites.add(p.site);
			}
		}
		List<Posting> result = new ArrayList<Posting>();
		for (Posting p : postings) {
			boolean near = city.length() == 0
					|| (radius == 0 ? p.city.equalsIgnoreCase(city) && (state.length() == 0 || p.state.equalsIgnoreCase(state)) : sites.contains(p.site));
			if (near && (jobType == null || jobType.equals(p.type)) && score(p, keywords, scope) > 0) {
				result.add(p);
			}
		}
		return result;
	}

	/**
	 * 0 when a keyword is missing from the searched text, else the number of hits (a title hit
	 * counts three times); 1 when there are no keywords.
	 */
	static int score(Posting p, String keywords, String scope) {
		int score = 1;
		for (String word : keywords.toLowerCase(Locale.ENGLISH).trim().split("\\s+")) {
			if (word.length() == 0) {
				continue;
			}
			int hits;
			if ("title".equals(scope)) {
				hits = count(p.title, word);
			} else if ("company".equals(scope)) {
				hits = count(p.company, word);
			} else {
				hits = 3 * count(p.title, word) + count(p.company, word) + count(p.text(), word);
			}
			if (hits == 0) {
				return 0;
			}
			score += hits;
		}
		return score;
	}

	private static int count(String text, String word) {
		int hits = 0;
		Matcher m = Pattern.compile(Pattern.quote(word)).matcher(text.toLowerCase(Locale.ENGLISH));
		while (m.find()) {
			hits++;
		}
		return hits;
	}

	static void sort(List<Posting> list, final boolean byRelevance, final String keywords, final String scope) {
		Collections.sort(list, new Comparator<Posting>() {
			public int compare(Posting a, Posting b) {
				if (byRelevance) {
					int diff = score(b, keywords, scope) - score(a, keywords, scope);
					if (diff != 0) {
						return diff;
					}
				}
				return Long.compare(b.postingId, a.postingId);
			}
		});
	}

	static List<Posting> page(List<Posting> list, int from, int size) {
		return list.subList(Math.min(Math.max(from, 0), list.size()), Math.min(Math.max(from, 0) + size, list.size()));
	}

	private static int toInt(String value, int fallback) {
		try {
			return Integer.parseInt(value.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	static String escape(String text) {
		return StubServers.escapeMarkup(text);
	}

	private static String snippet(Posting p) {
		String text = p.text();
		return text.length() > 200 ? text.substring(0, 200) + "..." : text;
	}

	private static String isoDate(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(date);
	}

	// ---- Craigslist

	private String craigslist(String site, String path, Map<String, String> query) {
		List<String> segments = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (s.length() > 0) {
				segments.add(s);
			}
		}
		if (segments.isEmpty()) {
			return null;
		}
		String last = segments.get(segments.size() - 1);
		Matcher posting = Pattern.compile("(\\d+)\\.html").matcher(last);
		if (posting.matches()) {
			for (Posting p : postings) {
				if (p.site.equals(site) && String.valueOf(p.postingId).equals(posting.group(1))) {
					return postingPage(p, "http://" + site + ".craigslist.org/");
				}
			}
			return null;
		}
		String category, sub = "", keywords = "", scope = null;
		int offset = 0;
		if (segments.get(0).equals("search")) {
			if (segments.size() < 2) {
				return null;
			}
			category = segments.get(1);
			if (segments.size() > 2) {
				sub = segments.get(2);
			}
			keywords = query.containsKey("query") ? query.get("query") : "";
			scope = "T".equals(query.get("srchType")) ? "title" : null;
			offset = query.containsKey("s") ? toInt(query.get("s"), 0) : 0;
		} else {
			Matcher index = Pattern.compile("index(\\d+)\\.html").matcher(last);
			if (index.matches()) {
				offset = Integer.parseInt(index.group(1));
				segments.remove(segments.size() - 1);
			}
			if (segments.size() == 2) {
				sub = segments.get(0);
				category = segments.get(1);
			} else if (segments.size() == 1) {
				category = segments.get(0);
			} else {
				return null;
			}
		}
		List<Posting> found = new ArrayList<Posting>();
		for (Posting p : postings) {
			if (p.site.equals(site) && (sub.length() == 0 || p.sub.equals(sub))
					&& (category.equals("jjj") || p.category.equals(category)) && score(p, keywords, scope) > 0) {
				found.add(p);
			}
		}
		sort(found, false, keywords, scope);
		StringBuilder html = new StringBuilder();
		html.append("<!DOCTYPE html>\n<html><head><title>").append(escape(site)).append(" jobs - craigslist</title></head><body>\n");
		html.append("<h4 class=\"ban\">").append(found.size()).append(" postings</h4>\n<div class=\"content\">\n");
		SimpleDateFormat day = new SimpleDateFormat("MMM d", Locale.ENGLISH);
		for (Posting p : page(found, offset, CL_PAGE_SIZE)) {
			String href = "/" + (p.sub.length() > 0 ? p.sub + "/" : "") + p.category + "/" + p.postingId + ".html";
			html.append("<p class=\"row\" data-pid=\"").append(p.postingId).append("\"> <a href=\"").append(href)
					.append("\" class=\"i\"></a> <span class=\"pl\"> <span class=\"date\">").append(day.format(p.date))
					.append("</span> <a href=\"").append(href).append("\">").append(escape(p.title))
					.append("</a> </span> <span class=\"l2\"> <span class=\"pnr\"> <small> (").append(escape(p.city))
					.append(")</small></span></span></p>\n");
		}
		html.append("</div>\n</body></html>\n");
		return html.toString();
	}

	/** The posting page, in Craigslist's layout (also shown for the other sources' links). */
	String postingPage(Posting p, String siteUrl) {
		SimpleDateFormat format = new SimpleDateFormat(CL_DATE, Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String subject;
		try {
			subject = URLEncoder.encode(p.title, "UTF-8").replace("+", "%20");
		} catch (IOException e) {
			subject = "";
		}
		return "<!DOCTYPE html>\n<html><head><title>" + escape(p.title) + "</title></head><body>\n"
				+ "<section class=\"body\">\n"
				+ "<h2 class=\"postingtitle\">" + escape(p.title) + " (" + escape(p.city) + ")</h2>\n"
				+ "<section class=\"dateReplyBar\">Reply to: <a href=\"mailto:" + escape(p.email) + "?subject=" + subject + "\">"
				+ escape(p.email) + "</a> Posted: <date title=\"" + p.date.getTime() + "\">" + format.format(p.date) + "</date></section>\n"
				+ "<section id=\"postingbody\">\n" + p.description + "\n</section>\n"
				+ "<!-- START CLTAGS -->\n<ul class=\"blurbs\"><li>Company: " + escape(p.company) + "</li><li>Employment type: " + escape(p.type)
				+ "</li></ul>\n<!-- END CLTAGS -->\n"
				+ "<p><a href=\"" + escape(siteUrl) + "\">" + escape(siteUrl) + "</a></p>\n</section>\n</body></html>\n";
	}

	// ---- SimplyHired

	private String simplyHired(String rawPath) throws IOException {
		String keywords = "", location = "", sortBy = "rd", jobType = null;
		int perPage = 10, page = 1, radius = 25;
		for (String segment : rawPath.split("/")) {
			int dash = segment.indexOf('-');
			if (dash < 0) {
				continue;
			}
			String name = segment.substring(0, dash);
			String value = URLDecoder.decode(segment.substring(dash + 1), "UTF-8");
			if (name.equals("q")) {
				keywords = value;
			} else if (name.equals("l")) {
				location = value;
			} else if (name.equals("sb")) {
				sortBy = value;
			} else if (name.equals("ws")) {
				perPage = toInt(value, perPage);
			} else if (name.equals("pn")) {
				page = toInt(value, page);
			} else if (name.equals("mi")) {
				radius = value.equals("exact") ? 0 : toInt(value, radius);
			} else if (name.equals("fjt")) {
				jobType = value;
			}
		}
		String scope = null;
		Matcher field = Pattern.compile("(title|company):\\((.*)\\)").matcher(keywords);
		if (field.matches()) {
			scope = field.group(1);
			keywords = field.group(2);
		}
		List<Posting> found = filter(keywords, scope, location, radius, jobType);
		sort(found, !sortBy.equals("dd"), keywords, scope);
		List<Posting> shown = page(found, (page - 1) * perPage, perPage);
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<shrs>\n<rq url=\"http://api.simplyhired.com/a/jobs-api/xml-v2/")
				.append(escape(rawPath)).append("\">\n<t>").append(escape(keywords)).append("</t>\n<l>").append(escape(location))
				.append("</l>\n<si>").append((page - 1) * perPage).append("</si>\n<rpd>").append(perPage)
				.append("</rpd>\n<tr>").append(found.size()).append("</tr>\n<tv>").append(found.size())
				.append("</tv>\n<pn>").append(page).append("</pn>\n</rq>\n<rs>\n");
		for (Posting p : shown) {
			xml.append("<r>\n<jt>").append(escape(p.title)).append("</jt>\n<cn url=\"\">").append(escape(p.company))
					.append("</cn>\n<src url=\"http://www.simplyhired.com/a/job-details/view/jobkey-").append(p.simplyHiredKey())
					.append("\">").append(escape(p.company)).append("</src>\n<ty>").append(escape(p.type))
					.append("</ty>\n<loc cty=\"").append(escape(p.city)).append("\" st=\"").append(escape(p.state))
					.append("\" postal=\"\" county=\"\" region=\"\" country=\"US\">").append(escape(p.city + ", " + p.state))
					.append("</loc>\n<ls>").append(isoDate(p.date)).append("</ls>\n<lu>").append(isoDate(p.date))
					.append("</lu>\n<e>").append(escape(snippet(p))).append("</e>\n</r>\n");
		}
		xml.append("</rs>\n</shrs>\n");
		return xml.toString();
	}

	// ---- Beyond

	private static final String[][] BEYOND_JOB_TYPES = { { "139", "full-time" }, { "141", "part-time" }, { "142", "contract" },
			{ "143", "contract" }, { "140", "temporary" }, { "2106", "internship" } };

	private String beyond(Map<String, String> query) {
		String keywords = query.containsKey("kw") ? query.get("kw") : "";
		String location = query.containsKey("fwhere") ? query.get("fwhere") : "";
		int perPage = toInt(String.valueOf(query.get("mx")), 0);
		if (perPage <= 0) {
			perPage = 25;
		}
		int page = toInt(String.valueOf(query.get("pn")), 1);
		String scope = "6".equals(query.get("kt")) ? "title" : "8".equals(query.get("kt")) ? "company" : null;
		String jobType = null;
		for (String[] t : BEYOND_JOB_TYPES) {
			if (t[0].equals(query.get("et"))) {
				jobType = t[1];
			}
		}
		List<Posting> found = filter(keywords, scope, location, toInt(String.valueOf(query.get("r")), 25), jobType);
		sort(found, !"1".equals(query.get("s")), keywords, scope);
		StringBuilder xml = new StringBuilder();
		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<JobSearchResults>\n<Keywords>").append(escape(keywords))
				.append("</Keywords>\n<Where>").append(escape(location)).append("</Where>\n<TotalJobs>").append(found.size())
				.append("</TotalJobs>\n<Page>").append(page).append("</Page>\n<PageSize>").append(perPage)
				.append("</PageSize>\n<Jobs>\n");
		for (Posting p : page(found, (page - 1) * perPage, perPage)) {
			xml.append("<Job>\n<JobID>").append(p.beyondId()).append("</JobID>\n<Title>").append(escape(p.title))
					.append("</Title>\n<Company>").append(escape(p.company)).append("</Company>\n<City>").append(escape(p.city))
					.append("</City>\n<State>").append(escape(p.state)).append("</State>\n<JobType>").append(escape(p.type))
					.append("</JobType>\n<PostDate>").append(isoDate(p.date)).append("</PostDate>\n<Description>")
					.append(escape(snippet(p))).append("</Description>\n<JobURL>")
					.append(escape("http://www.beyond.com/jobs/view.asp?JobID=" + p.beyondId())).append("</JobURL>\n</Job>\n");
		}
		xml.append("</Jobs>\n</JobSearchResults>\n");
		return xml.toString();
	}
}
