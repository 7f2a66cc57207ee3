package com.valleno.jobsearch.models;

import java.util.Date;

/**
 * A resume built in the app (proven_resumes table); its sections refer to it by provenResumeId.
 */
public class ProvenResume {

	private long id;
	private String title;
	private boolean locked;
	// may stay null; saveResume then leaves the column out
	private Date createdDate;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}
}
