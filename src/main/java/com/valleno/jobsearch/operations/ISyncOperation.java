/*
 * Sync contract: pull reports success as a boolean, and push returns nothing.
 */
package com.valleno.jobsearch.operations;

public interface ISyncOperation {

	boolean pull();
	void push();
}
