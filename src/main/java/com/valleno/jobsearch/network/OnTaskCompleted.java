package com.valleno.jobsearch.network;

/**
 * Interface for subscribing to asynchronous API call results
 */
public interface OnTaskCompleted {
	/**
	 * Called with whatever the task produced; the converter passes a String array and
	 * exportResumeAsFile passes null on success.
	 */
	void onTaskCompleted(Object result);
}
