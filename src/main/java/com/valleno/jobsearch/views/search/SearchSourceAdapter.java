/*
 * Serves a fixed list of three search source names, keyed 0 to 2, to an adapter-backed widget and
 * stores which index is selected.
 */
package com.valleno.jobsearch.views.search;

import android.app.Activity;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class SearchSourceAdapter extends BaseAdapter
{
	/**
	 * Keys double as item ids through getItemId, and values are the labels shown.
	 */
	private SparseArray<String> searchSources = new SparseArray<String>();
	/**
	 * Starts at index 0, the first source; setSelectedItem stores any value without a range check.
	 */
	private int selectedItem = 0;
	private Activity activity;
	
	public SearchSourceAdapter(Activity activity)
	{
		this.searchSources.put(0, "Craigslist");
		this.searchSources.put(1, "Beyond");
		this.searchSources.put(2, "Simply Hired");
		this.selectedItem = 0;
		this.activity = activity;
	}
	
	public int getSelectedItem()
	{
		return selectedItem;
	}


	public void setSelectedItem(int selectedItem)
	{
		this.selectedItem = selectedItem;
	}


	@Override
	public int getCount()
	{
		return searchSources.size();
	}
	
	@Override
	public Object getItem(int index)
	{
		return searchSources.valueAt(index);
	}
	
	@Override
	public long getItemId(int index)
	{
		return searchSources.keyAt(index);
	}

	// create a new TextView for each item referenced by the Adapter
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Text size 20 is in scaled pixels, and the padding is 10 pixels above and below.
		TextView text = new TextView(activity);
		String value = searchSources.valueAt(position);
		
		//configure text
		text.setTextColor(Color.DKGRAY);
		text.setText(value);
		text.setTextSize(20);
		text.setPadding(0, 10, 0, 10);
		
		return text;
	}
}
