package com.valleno.jobsearch.util;

/**
 * App-wide settings. The server addresses come from Java system properties, with the production
 * hosts as defaults, so runs and tests can point the app at other servers:
 * jobsearch.api.url for the API base and jobsearch.site.url for the web site the other links
 * are built from, both ending in "/", and jobsearch.app.url for the job board.
 */
public class Constants {

	/**
	 * Set by JobSearchApplication from the debuggable flag; debug builds send applications to a
	 * test address.
	 */
	public static boolean DEBUG = false;
	/**
	 * The version name, set by JobSearchApplication at launch.
	 */
	public static String BUILD_NUMBER = "";

	private static String getSiteUrl() {
		return System.getProperty("jobsearch.site.url", "http://www.jobsite.example/");
	}

	/**
	 * Base URL of the API; callers append the method name, e.g. getApiUrl() + "login".
	 */
	public static String getApiUrl() {
		return System.getProperty("jobsearch.api.url", "http://www.jobsite.example/api/");
	}

	/**
	 * The job board the featured jobs are posted on, without a trailing "/"; callers append "/"
	 * and a path.
	 */
	public static String getAppUrl() {
		return System.getProperty("jobsearch.app.url", "http://www.jobboard.example");
	}

	public static String getWebsiteLoginUrl() {
		return getSiteUrl() + "users/login";
	}

	public static String getBlogURL() {
		return getSiteUrl() + "blog";
	}

	/**
	 * Prefix for sharing a job post; the post's own URL is appended to it.
	 */
	public static String getShareUrl() {
		return getSiteUrl() + "share?url=";
	}

	public static String getDownloadAppUrl() {
		return getSiteUrl() + "download";
	}

	/**
	 * The download link tracked by a campaign id. It carries no query string, since callers
	 * may append one.
	 */
	public static String getShareLink(String campaignId) {
		return getDownloadAppUrl() + "/" + campaignId;
	}

	public static String getFacebookAppId() {
		return "facebook-app-id";
	}

	public static String getFlurryAppKey() {
		return "flurry-app-key";
	}

	public static String getAppSalarKey() {
		return "apsalar-key";
	}

	public static String getAppSalarSecret() {
		return "apsalar-secret";
	}

	public static String getBugSenseAPIKey() {
		return "bugsense-api-key";
	}

	public static String getDropboxAppKey() {
		return "dropbox-app-key";
	}

	public static String getDropboxAppSecret() {
		return "dropbox-app-secret";
	}
}
