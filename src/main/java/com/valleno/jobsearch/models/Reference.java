/*
 * Holds one reference of a built resume as plain fields, linked to that resume by provenResumeId.
 */
package com.valleno.jobsearch.models;

/**
 * A reference entry of a built resume.
 */
public class Reference {

	private long id;
	private long provenResumeId;
	/**
	 * The text fields have no starting value and stay null until set, unlike ContactInfo's.
	 */
	private String name;
	private String title;
	private String organization;
	private String contactMethod;
	/**
	 * Places this reference among its resume's references; ReferenceContentProvider lists them in
	 * this order.
	 */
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getOrganization() {
		return organization;
	}

	public void setOrganization(String organization) {
		this.organization = organization;
	}

	public String getContactMethod() {
		return contactMethod;
	}

	public void setContactMethod(String contactMethod) {
		this.contactMethod = contactMethod;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}
}
