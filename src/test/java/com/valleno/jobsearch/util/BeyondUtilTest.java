/*
 * Checks that BeyondUtil.parseSearchResults turns the reply to a type 1 SearchQuery URL into
 * SearchResult objects. The reply comes from StubServers through
 * SimplyHiredUtilTest.fetchThroughProxy. One server set is started for the whole class and stopped
 * after it.
 */
package com.valleno.jobsearch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;

import java.io.IOException;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.JobSources;
import stubs.server.StubServers;

/**
 * Parses what the stand-in Beyond search service answers to the URL SearchQuery builds.
 */
public class BeyondUtilTest {

	private static StubServers servers;

	@BeforeClass
	public static void startServers() throws IOException {
		servers = StubServers.start(0, null);
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	@Test
	public void parsesTheJobsOfTheQuery() throws IOException {
		SearchQuery query = new SearchQuery();
		// The query type picks which URL getSearchUrl builds; SimplyHiredUtilTest uses type 2 with
		// sort "dd".
		query.setQueryType(1);
		query.setKeywords("developer");
		query.setLocationName("Austin, TX");
		query.setSortBy("1");

		String reply = SimplyHiredUtilTest.fetchThroughProxy(servers, query.getSearchUrl());
		List<SearchResult> results = BeyondUtil.parseSearchResults(reply);

		// The Austin postings that mention "developer", newest first.
		assertEquals(2, results.size());
		assertEquals("Java Developer", results.get(0).getTitle());
		assertEquals("Android Developer", results.get(1).getTitle());

		// Posting 1 of the server's list is the second result, so its date and id give the
		// expected values.
		JobSources.Posting posting = servers.getJobSources().getPostings().get(1);
		SearchResult second = results.get(1);
		assertEquals("Lone Star Mobile", second.getCompanyName());
		assertEquals("Austin, TX", second.getLocation());
		assertEquals(posting.date, second.getPostDate());
		assertEquals("Beyond", second.getSource());
		assertTrue(second.getSnippet().startsWith("Six month contract building Android apps"));
		// The job key is beyondId as a decimal string, doubles as the posting id, and is appended
		// to the view URL.
		assertEquals(String.valueOf(posting.beyondId()), second.getJobKey());
		assertEquals(second.getJobKey(), second.getPostingId());
		assertEquals("http://www.beyond.com/jobs/view.asp?JobID=" + second.getJobKey(), second.getUrl());
	}
}
