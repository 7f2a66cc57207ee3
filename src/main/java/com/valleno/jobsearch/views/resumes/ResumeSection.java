package com.valleno.jobsearch.views.resumes;

/**
 * One row of the resume builder: an icon, a title and the section screen it opens.
 */
public class ResumeSection {
	private int image;
	private String title;
	private Class<?> activity;

	public ResumeSection(int image, String title, Class<?> activity) {
		this.image = image;
		this.title = title;
		this.activity = activity;
	}

	public String getTitle() {
		return title;
	}

	public Class<?> getActivity() {
		return activity;
	}
}
