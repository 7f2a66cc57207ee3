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
 * Reads the XML of Beyond's job search service: each job is a <Job> element with <JobID>,
 * <Title>, <Company>, <City>, <State>, <PostDate> ("yyyy-MM-dd'T'HH:mm:ss'Z'"), the summary
 * <Description> and the link <JobURL>.
 */
public class BeyondUtil {

	/**
	 * Returns the jobs of the reply in its order; an empty list when the reply cannot be read.
	 */
	public static List<SearchResult> parseSearchResults(String xml) {
		List<SearchResult> results = new ArrayList<SearchResult>();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			NodeList jobs = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml))).getElementsByTagName("Job");
			for (int i = 0; i < jobs.getLength(); i++) {
				Element job = (Element) jobs.item(i);
				SearchResult result = new SearchResult();
				String jobId = SimplyHiredUtil.text(job, "JobID");
				result.setUrl(SimplyHiredUtil.text(job, "JobURL"));
				result.setJobKey(jobId);
				result.setPostingId(jobId);
				result.setTitle(SimplyHiredUtil.text(job, "Title"));
				result.setCompanyName(SimplyHiredUtil.text(job, "Company"));
				String state = SimplyHiredUtil.text(job, "State");
				result.setLocation(SimplyHiredUtil.text(job, "City") + (state.length() > 0 ? ", " + state : ""));
				result.setSnippet(SimplyHiredUtil.text(job, "Description"));
				result.setSource("Beyond");
				try {
					result.setPostDate(dateFormat.parse(SimplyHiredUtil.text(job, "PostDate")));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				if (jobId.length() > 0) {
					results.add(result);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}
}
