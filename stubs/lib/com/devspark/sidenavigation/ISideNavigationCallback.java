/*
 * Stands in for com.devspark.sidenavigation.ISideNavigationCallback (the SideNavigation library):
 * told the id of the side-menu item the user tapped.
 */
package com.devspark.sidenavigation;

public interface ISideNavigationCallback {
	void onSideNavigationItemClick(int itemId);
}
