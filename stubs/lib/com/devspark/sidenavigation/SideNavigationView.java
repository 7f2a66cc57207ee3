/*
 * Stands in for com.devspark.sidenavigation.SideNavigationView (a patched SideNavigation library):
 * a side menu built from a menu resource. The items live in a ListView that toggleMenu shows and
 * hides; rows are built in code and show the item's icon, text and, when above zero, its count.
 * The item whose text equals the highlight string is drawn highlighted. Tapping a row hides the
 * menu and passes the item id to the click callback; the toggle callback hears every show and hide.
 */
package com.devspark.sidenavigation;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.InflateException;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

public class SideNavigationView extends LinearLayout {
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
	private static final int MENU_WIDTH_DP = 240;
	private static final int MENU_COLOR = 0xFF2B2B2B;
	private static final int HIGHLIGHT_COLOR = 0xFF4A4A4A;

	private ListView listView;
	private List<SideNavigationItem> menuItems = new ArrayList<SideNavigationItem>();
	private ISideNavigationCallback callback;
	private ISideNavigationToggleCallback toggleCallback;
	private String highlight;

	public SideNavigationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		listView = new ListView(context);
		listView.setBackgroundColor(MENU_COLOR);
		listView.setVisibility(View.GONE);
		listView.setAdapter(new MenuAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				hideMenu();
				if (callback != null) {
					callback.onSideNavigationItemClick(menuItems.get(position).getId());
				}
			}
		});
		int width = (int) (MENU_WIDTH_DP * getResources().getDisplayMetrics().density);
		addView(listView, new LayoutParams(width, LayoutParams.MATCH_PARENT));
	}

	/** Replaces the items with the &lt;item&gt; entries (id, title, icon) of the given menu resource. */
	public void setMenuItems(int menu) {
		menuItems.clear();
		XmlResourceParser xml = getContext().getResources().getXml(menu);
		try {
			for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
				if (event == XmlPullParser.START_TAG && "item".equals(xml.getName())) {
					int titleRes = xml.getAttributeResourceValue(ANDROID_NS, "title", 0);
					String title = titleRes != 0 ? getResources().getString(titleRes)
							: xml.getAttributeValue(ANDROID_NS, "title");
					menuItems.add(new SideNavigationItem(xml.getAttributeResourceValue(ANDROID_NS, "id", 0),
							title, xml.getAttributeResourceValue(ANDROID_NS, "icon", 0)));
				}
			}
		} catch (Exception e) {
			throw new InflateException("Error reading side navigation menu", e);
		} finally {
			xml.close();
		}
		getAdapter().notifyDataSetChanged();
	}

	public void setMenuClickCallback(ISideNavigationCallback callback) {
		this.callback = callback;
	}

	public void setToggleCallBack(ISideNavigationToggleCallback toggleCallback) {
		this.toggleCallback = toggleCallback;
	}

	/** Highlights the item whose text equals the given string (compared each time rows are drawn). */
	public void setHighlight(String text) {
		highlight = text;
		getAdapter().notifyDataSetChanged();
	}

	/** The live list of items; changes show after the list adapter is notified. */
	public List<SideNavigationItem> getMenuItems() {
		return menuItems;
	}

	public ListView getListView() {
		return listView;
	}

	public void showMenu() {
		listView.setVisibility(View.VISIBLE);
		if (toggleCallback != null) {
			toggleCallback.onSideNavigationToggle(true);
		}
	}

	public void hideMenu() {
		listView.setVisibility(View.GONE);
		if (toggleCallback != null) {
			toggleCallback.onSideNavigationToggle(false);
		}
	}

	public void toggleMenu() {
		if (listView.getVisibility() == View.VISIBLE) {
			hideMenu();
		} else {
			showMenu();
		}
	}

	private BaseAdapter getAdapter() {
		return (BaseAdapter) listView.getAdapter();
	}

	private class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return menuItems.size();
		}

		@Override
		public Object getItem(int position) {
			return menuItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return menuItems.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout row = (LinearLayout) convertView;
			if (row == null) {
				Context context = parent.getContext();
				int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
				row = new LinearLayout(context);
				row.setGravity(Gravity.CENTER_VERTICAL);
				row.setPadding(padding, padding, padding, padding);
				ImageView icon = new ImageView(context);
				icon.setPadding(0, 0, padding, 0);
				row.addView(icon);
				TextView text = new TextView(context);
				text.setTextColor(Color.WHITE);
				text.setTextSize(18);
				row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
				TextView count = new TextView(context);
				count.setTextColor(Color.WHITE);
				row.addView(count);
			}
			SideNavigationItem item = menuItems.get(position);
			ImageView icon = (ImageView) row.getChildAt(0);
			TextView text = (TextView) row.getChildAt(1);
			TextView count = (TextView) row.getChildAt(2);
			if (item.getIcon() != 0) {
				icon.setImageResource(item.getIcon());
				icon.setVisibility(View.VISIBLE);
			} else {
				icon.setVisibility(View.GONE);
			}
			text.setText(item.getText());
			count.setText(String.valueOf(item.getCount()));
			count.setVisibility(item.getCount() > 0 ? View.VISIBLE : View.GONE);
			boolean highlighted = item.getText() != null && item.getText().equals(highlight);
			row.setBackgroundColor(highlighted ? HIGHLIGHT_COLOR : Color.TRANSPARENT);
			return row;
		}
	}
}
