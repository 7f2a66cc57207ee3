/*
 * Carries one job post through the app: parsers such as BeyondUtil fill it from a source's reply,
 * the data source saves it, and adapters render it as a row. The text fields stay non-null unless
 * a setter is passed null. The two dates stay null and the five flags stay false until they are
 * set.
 */
package com.valleno.jobsearch.models;

import java.util.Date;

/**
 * A job post from one of the search sources, as stored in the job_posts table.
 */
public class SearchResult {

	/**
	 * RelatedJobPostsBaseAdapter.getItemId returns this as the row id.
	 */
	private long id;
	// Text fields start empty: callers call length() on them without null checks, and
	// saveJobPost matches on jobKey only when it is non-empty, else on postingId.
	private String url = "";
	private String title = "";
	private String description = "";
	private String snippet = "";
	private String source = "";
	private String companyName = "";
	/**
	 * BeyondUtil sets this and jobKey to the same JobID and drops any job whose JobID is empty, so
	 * its posts always take the jobKey match.
	 */
	private String postingId = "";
	private String jobKey = "";
	/**
	 * BeyondUtil builds this as "City, ST", or as the city alone when the State element is empty.
	 */
	private String location = "";
	private String email = "";
	/**
	 * Nothing here keeps this text in step with postDate; each is set on its own.
	 */
	private String dateAsString = "";
	/**
	 * Stays null when a source's date cannot be parsed, because BeyondUtil logs the ParseException
	 * and leaves it unset.
	 */
	private Date postDate;
	/**
	 * Null until set, so callers that format it need a null check.
	 */
	private Date appliedToDate;
	/**
	 * The flags are independent, and nothing here keeps hasApplication in step with appliedToDate.
	 */
	private boolean favorite;
	private boolean beenViewed;
	private boolean hasApplication;
	private boolean featured;
	private boolean newPosting;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getPostingId() {
		return postingId;
	}

	public void setPostingId(String postingId) {
		this.postingId = postingId;
	}

	public String getJobKey() {
		return jobKey;
	}

	public void setJobKey(String jobKey) {
		this.jobKey = jobKey;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDateAsString() {
		return dateAsString;
	}

	public void setDateAsString(String dateAsString) {
		this.dateAsString = dateAsString;
	}

	public Date getPostDate() {
		return postDate;
	}

	public void setPostDate(Date postDate) {
		this.postDate = postDate;
	}

	public Date getAppliedToDate() {
		return appliedToDate;
	}

	public void setAppliedToDate(Date appliedToDate) {
		this.appliedToDate = appliedToDate;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean isBeenViewed() {
		return beenViewed;
	}

	public void setBeenViewed(boolean beenViewed) {
		this.beenViewed = beenViewed;
	}

	public boolean isHasApplication() {
		return hasApplication;
	}

	public void setHasApplication(boolean hasApplication) {
		this.hasApplication = hasApplication;
	}

	public boolean isFeatured() {
		return featured;
	}

	public void setFeatured(boolean featured) {
		this.featured = featured;
	}

	public boolean isNewPosting() {
		return newPosting;
	}

	public void setNewPosting(boolean newPosting) {
		this.newPosting = newPosting;
	}
}
