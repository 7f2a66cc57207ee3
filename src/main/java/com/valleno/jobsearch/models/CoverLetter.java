/*
 * Carries one stored cover letter: a local id, the server's id, a title, the body text and the
 * creation date, each behind a plain getter and setter.
 */
package com.valleno.jobsearch.models;

import java.util.Date;

/**
 * A cover letter of the cover_letters table.
 */
public class CoverLetter {

	private long id;
	// the server's id; 0 until the letter is synced
	private int coverLetterId;
	private String title;
	private String content;
	/**
	 * Nothing here is preset: title, content and this date stay null until they are set.
	 */
	private Date createdDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getCoverLetterId() {
		return coverLetterId;
	}

	public void setCoverLetterId(int coverLetterId) {
		this.coverLetterId = coverLetterId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
}
