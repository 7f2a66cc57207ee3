/*
 * Stands in for com.devspark.sidenavigation.ISideNavigationToggleCallback (a patched SideNavigation
 * library): told true when the side menu opens and false when it closes.
 */
package com.devspark.sidenavigation;

public interface ISideNavigationToggleCallback {
	void onSideNavigationToggle(boolean toggleOpen);
}
