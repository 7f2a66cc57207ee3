package com.valleno.jobsearch.util;

import com.valleno.jobsearch.models.SearchResult;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the XML of the SimplyHired jobs API (v2): each job is an <r> element with the title <jt>,
 * the company <cn>, the source <src url="..."> whose url links the job and ends in "jobkey-<key>",
 * the location <loc>, the date <ls> (posted, "yyyy-MM-dd'T'HH:mm:ss'Z'") and the excerpt <e>.
 */
public class SimplyHiredUtil {

	/**
	 * Returns the jobs of the reply in its order; an empty list when the reply cannot be read.
	 */
	public static List<SearchResult> parseSearchResults(String xml) {
		List<SearchResult> results = new ArrayList<SearchResult>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			NodeList jobs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("r");
			for (int i = 0; i < jobs.getLength(); i++) {
				Element job = (Element) jobs.item(i);
				SearchResult result = new SearchResult();
				String url = attribute(job, "src", "url");
				// The key is what follows "jobkey-"; a link without one is its own key.
				int keyStart = url.lastIndexOf("jobkey-");
				String jobKey = keyStart < 0 ? url : url.substring(keyStart + 7);
				result.setUrl(url);
				result.setJobKey(jobKey);
				result.setPostingId(jobKey);
				result.setTitle(text(job, "jt"));
				result.setCompanyName(text(job, "cn"));
				result.setLocation(text(job, "loc"));
				result.setSnippet(text(job, "e"));
				result.setSource("Simply Hired");
				try {
					result.setPostDate(dateFormat.parse(text(job, "ls")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (jobKey.length() > 0) {
					results.add(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	/** The trimmed text of the first element of that tag under the parent, or "". */
	static String text(Element parent, String tag) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static String attribute(Element parent, String tag, String name) {
		NodeList nodes = parent.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? "" : ((Element) nodes.item(0)).getAttribute(name).trim();
	}
}
