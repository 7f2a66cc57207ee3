package com.valleno.jobsearch.views.resumes;

/**
 * One row of the resume import chooser: an icon, a title and the screen it opens.
 */
public class ResumeImportOption {
	private int image;
	private String title;
	private Class<?> activity;

	public ResumeImportOption(int image, String title, Class<?> activity) {
		this.image = image;
		this.title = title;
		this.activity = activity;
	}

	public int getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public Class<?> getActivity() {
		return activity;
	}
}
