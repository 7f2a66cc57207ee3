/*
 * Lists job categories read from a bundled asset, one row per category. The constructor fills a
 * map from key to display name and a list of keys in file order. Positions index the key list, and
 * the item at a position is the display name the map holds for that key.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

public class CraigslistCategoryAdapter extends BaseAdapter
{
	private final Context context;
	private final Hashtable<String, String> categories;
	private final ArrayList<String> keys;

	public CraigslistCategoryAdapter(Context context)
	{
		this.context = context;

		categories = new Hashtable<String, String>();
		keys = new ArrayList<String>();

		initCategoryTable();
	}

	private void initCategoryTable()
	{
		try
		{
			// Load the categories, one "name,key" pair per line
			BufferedReader input = new BufferedReader(new InputStreamReader(context.getAssets().open("craigslist_categories.in")));
			String line = null;
			while ((line = input.readLine()) != null)
			{
				// Each line needs at least one comma: the name comes before it and the key after
				// it, and both are trimmed.
				String[] values = line.split(",");

				categories.put(values[1].trim(), values[0].trim());
				keys.add(values[1].trim());
			}
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		}
	}

	/**
	 * Linear search in file order; returns the index of the first match, or keys.size() when the
	 * key is absent.
	 */
	public int getItemPosition(String key)
	{
		int i = 0;
		
		for (String k : keys)
		{
			if (k.equals(key))
			{
				break;
			}
			
			i++;
		}

		return i;
	}

	public String getCategoryByKey(String key)
	{
		return categories.get(key);
	}

	@Override
	public int getCount()
	{
		return categories.size();
	}

	@Override
	public Object getItem(int position)
	{
		return categories.get(keys.get(position));
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the key's hash, so a key keeps the same id whatever its position.
		return keys.get(position).hashCode();
	}

	@SuppressWarnings("deprecation")
    @Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new TextView is built on every call; convertView is not reused.
		TextView text = new TextView(context);
		text.setTextColor(Color.DKGRAY);
		text.setText(getItem(position).toString());
		text.setTextSize(20);
		text.setPadding(0, 10, 0, 10);

		return text;
	}

	public String getCategoryKey(int position)
	{
		return keys.get(position);
	}

}
