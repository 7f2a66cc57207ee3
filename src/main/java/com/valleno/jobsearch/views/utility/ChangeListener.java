/*
 * Callback interface whose single method receives the object that changed.
 */
package com.valleno.jobsearch.views.utility;

/**
 * Listener notified when an observed value changes
 * 
 */
public interface ChangeListener {
	  public void onChange(Object from);
}
