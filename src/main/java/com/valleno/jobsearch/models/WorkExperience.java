package com.valleno.jobsearch.models;

import java.util.Date;

/**
 * A work experience entry of a built resume.
 */
public class WorkExperience {

	private long id;
	private long provenResumeId;
	private String jobTitle;
	private String companyName;
	private String description;
	// null means not set; an end date of new Date(0) means "to the present"
	private Date startDate;
	private Date endDate;
	// 0 until the entry is first saved, which puts it last
	private int sortOrder;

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

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
}
