package com.valleno.jobsearch.models;

/**
 * The skills section of a built resume.
 */
public class Skill {

	private long id;
	private long provenResumeId;
	// starts empty: the section screen calls length() on it
	private String description = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getProvenResumeId() {
		return provenResumeId;
	}

	public void setProvenResumeId(long provenResumeId) {
		this.provenResumeId = provenResumeId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
