/*
 * Checks that SimplyHiredUtil.parseSearchResults turns the reply to a type 2 SearchQuery URL into
 * SearchResult objects. The reply is fetched through StubServers acting as an HTTP proxy.
 * fetchThroughProxy is shared with BeyondUtilTest. Servers start once per class and stop after it.
 */
package com.valleno.jobsearch.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.server.JobSources;
import stubs.server.StubServers;

/**
 * Parses what the stand-in SimplyHired API answers to the URL SearchQuery builds.
 */
public class SimplyHiredUtilTest {

	private static StubServers servers;

	@BeforeClass
	public static void startServers() throws IOException {
		servers = StubServers.start(0, null);
	}

	@AfterClass
	public static void stopServers() {
		servers.stop();
	}

	static String fetchThroughProxy(StubServers servers, String url) throws IOException {
		// Sending through the servers' host and port as an HTTP proxy keeps the URL's own host and
		// path while the request reaches the local servers.
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(servers.getProxyHost(), servers.getPort()));
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(proxy);
		InputStream in = connection.getInputStream();
		// ISO-8859-1 maps each byte to one char, so decoding never fails; multi-byte UTF-8 text
		// comes out as several chars.
		String body = new String(in.readAllBytes(), "ISO-8859-1");
		in.close();
		return body;
	}

	@Test
	public void parsesTheJobsOfTheQuery() throws IOException {
		SearchQuery query = new SearchQuery();
		query.setQueryType(2);
		query.setKeywords("java");
		query.setLocationName("Austin, TX");
		query.setSortBy("dd");

		List<SearchResult> results = SimplyHiredUtil.parseSearchResults(fetchThroughProxy(servers, query.getSearchUrl()));

		// The Austin postings that mention Java, newest first.
		assertEquals(3, results.size());
		assertEquals("Java Developer", results.get(0).getTitle());
		assertEquals("Android Developer", results.get(1).getTitle());
		assertEquals("Software Engineering Intern", results.get(2).getTitle());

		// Posting 0 of the server's list is the first, newest result.
		JobSources.Posting posting = servers.getJobSources().getPostings().get(0);
		SearchResult first = results.get(0);
		assertEquals("Hill Country Software", first.getCompanyName());
		assertEquals("Austin, TX", first.getLocation());
		assertEquals(posting.date, first.getPostDate());
		assertEquals("Simply Hired", first.getSource());
		assertTrue(first.getSnippet().startsWith("We are looking for a Java developer"));
		// The key is "sh" plus the posting id, so a postingId of 42 gives "sh42"; the key doubles
		// as the posting id and ends the details URL.
		assertEquals("sh" + posting.postingId, first.getJobKey());
		assertEquals(first.getJobKey(), first.getPostingId());
		assertEquals("http://www.simplyhired.com/a/job-details/view/jobkey-" + first.getJobKey(), first.getUrl());
	}
}
