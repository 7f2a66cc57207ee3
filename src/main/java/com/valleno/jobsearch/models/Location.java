package com.valleno.jobsearch.models;

/**
 * A row of the locations table (not android.location.Location).
 */
public class Location {

	private long id;
	private long parentId;
	// location_type of the row; SearchDataSource.getLocation sets 4 for a sub-location match and
	// 5 for a whole-site match, CraigslistJobPostHelper 6 for a "City, ST" location
	private int locationType;
	private String zipcode;
	private String city;
	private String state;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public int getLocationType() {
		return locationType;
	}

	public void setLocationType(int locationType) {
		this.locationType = locationType;
	}

	public String getZipcode() {
		return zipcode;
	}

	public void setZipcode(String zipcode) {
		this.zipcode = zipcode;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
