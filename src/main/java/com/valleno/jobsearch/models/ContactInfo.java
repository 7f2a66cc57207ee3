/*
 * Holds one resume's contact details as plain fields, tied by provenResumeId to the ProvenResume
 * they belong to.
 */
package com.valleno.jobsearch.models;

/**
 * The contact section of a built resume.
 */
public class ContactInfo {

	private long id;
	/**
	 * Holds the owning resume's id and is 0 until it is set.
	 */
	private long provenResumeId;
	// Texts start empty: the contact screen calls length() on a new, empty object.
	private String firstName = "";
	/**
	 * Only the starting values are empty; each setter stores whatever it is given, null included,
	 * so a length() call is free of a null check only until a setter is passed null.
	 */
	private String lastName = "";
	private String email = "";
	private String address = "";
	private String phone = "";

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

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
