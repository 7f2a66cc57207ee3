/*
 * Plain data holder linking one job application to its cover letter, resume and search result.
 * Each link is kept twice, as the object and as a long id. The setters assign each field on its
 * own and no code here keeps an object and its id in step, so callers must set both when they need
 * both.
 */
package com.valleno.jobsearch.models;

import java.util.Date;

public class Application {

  /**
   * The long id and the int applicationId below are separate fields that nothing in this class
   * ties together.
   */
  private long id;
  private int applicationId;
	private Date createdDate;
  
  private CoverLetter coverLetter;
  private long coverLetterId;

  private Resume resume;
  private long resumeId;

  private SearchResult searchResult;
  private long searchResultId;

  /**
   * Stored as a bare int; no method here checks or interprets its range.
   */
  private int resumeFormat;
  /**
   * Defaults to false until set.
   */
  private boolean fromServer;

  public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getResumeFormat() {
		return resumeFormat;
	}

	public void setResumeFormat(int resumeFormat) {
		this.resumeFormat = resumeFormat;
	}
  
  public int getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(int applicationId) {
		this.applicationId = applicationId;
	}

	public long getResumeId() {
		return resumeId;
	}

	public void setResumeId(long resumeId) {
		this.resumeId = resumeId;
	}

	public long getCoverLetterId() {
		return coverLetterId;
	}

	public void setCoverLetterId(long coverLetterId) {
		this.coverLetterId = coverLetterId;
	}

	public long getSearchResultId() {
		return searchResultId;
	}

	public void setSearchResultId(long searchResultId) {
		this.searchResultId = searchResultId;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public CoverLetter getCoverLetter() {
		return coverLetter;
	}

	public void setCoverLetter(CoverLetter coverLetter) {
		this.coverLetter = coverLetter;
	}

	public Resume getResume() {
		return resume;
	}

	public void setResume(Resume resume) {
		this.resume = resume;
	}

	public SearchResult getSearchResult() {
		return searchResult;
	}

	public void setSearchResult(SearchResult searchResult) {
		this.searchResult = searchResult;
	}

	public boolean isFromServer() {
		return fromServer;
	}

	public void setFromServer(boolean fromServer) {
		this.fromServer = fromServer;
	}
}
