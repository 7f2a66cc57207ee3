/*
 * Stands in for com.devspark.sidenavigation.SideNavigationItem (a patched SideNavigation library):
 * one side-menu entry read from the menu resource, with a text that can be renamed and a count
 * shown beside it when above zero.
 */
package com.devspark.sidenavigation;

public class SideNavigationItem {
	private int id;
	private String text;
	private int icon;
	private int count;

	SideNavigationItem(int id, String text, int icon) {
		this.id = id;
		this.text = text;
		this.icon = icon;
	}

	public int getId() {
		return id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/** Drawable resource id, or 0 when the menu item has none. */
	public int getIcon() {
		return icon;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
