package com.valleno.jobsearch.models;

import java.util.Date;

/**
 * An education entry of a built resume.
 */
public class EducationalExperience {

	private long id;
	private long provenResumeId;
	private String degree;
	private String institution;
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

	public String getDegree() {
		return degree;
	}

	public void setDegree(String degree) {
		this.degree = degree;
	}

	public String getInstitution() {
		return institution;
	}

	public void setInstitution(String institution) {
		this.institution = institution;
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
