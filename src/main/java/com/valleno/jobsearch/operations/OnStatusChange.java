/*
 * Callback taking one status string, for listeners of sync status text.
 */
package com.valleno.jobsearch.operations;

public interface OnStatusChange {

	void onStatusChange(String status);
}
