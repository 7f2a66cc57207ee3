/*
 * Lists resumes from a cursor, each row showing a title, a relative "Created" time, a lock icon
 * and a selection checkbox. newView stores four child views as tags keyed by their ids. bindView
 * reads the title, created_date and locked columns. It restores each checkbox from a map of row id
 * to checked flag rather than from the recycled view. Toggling a checkbox records the new state
 * and then notifies every listener added through addCheckedChangeListener, in the order they were
 * added.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.util.HelperFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class ProvenResumeAdapter extends CursorAdapter
{
	/**
	 * Maps the row id from cursor column 0 to its checked flag; rows that were never toggled have
	 * no entry and count as unchecked.
	 */
	private HashMap<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();
	private List<OnCheckedChangeListener> changeListeners = new ArrayList<CompoundButton.OnCheckedChangeListener>();

	public ProvenResumeAdapter(Context context, Cursor c)
	{
		super(context, c, 0);
	}

	public boolean isItemSelected(long id)
	{
		Boolean result = checkedItems.get(id);
		return result != null ? result.booleanValue() : false;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<OnCheckedChangeListener> getOnCheckedChangeListeners()
	{
		return changeListeners;
	}

	public void addCheckedChangeListener(OnCheckedChangeListener l)
	{
		changeListeners.add(l);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// Get references to adapter views
		TextView resumeTitleText = (TextView) view.getTag(R.id.ResumeTitleText);
		TextView resumeSubText = (TextView) view.getTag(R.id.ResumeSubText);

		int titleCol = cursor.getColumnIndex("title");
		int createdDateCol = cursor.getColumnIndex("created_date");
		int lockedCol = cursor.getColumnIndex("locked");

		// Get the data from the cursor columns
		String resumeTitle = cursor.getString(titleCol);
		String createdDateAsString = cursor.getString(createdDateCol);

		int isLocked = cursor.getInt(lockedCol);

		// Stored dates must match this pattern: a date, a comma, one space, then a 12-hour time
		// with an AM/PM marker and a zone name; on a parse failure the subtitle keeps its old
		// text.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd, hh:mm:ssa zzz", Locale.ENGLISH);

		try
		{
			Date createdDate = formatter.parse(createdDateAsString);
			resumeSubText.setText("Created " + HelperFunctions.getWhenString(createdDate));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		ImageView image = (ImageView) view.getTag(R.id.OptionImage);

		// Only a value of exactly 1 shows the lock icon; 0 or any other number shows the unlock
		// icon.
		if (isLocked == 1)
		{
			image.setBackgroundResource(R.drawable.icon_lock);
		}
		else
		{
			image.setBackgroundResource(R.drawable.icon_unlock);
		}

		// This is null when the inflated layout has no such checkbox, and then the row skips
		// selection handling.
		CheckBox selectedItem = (CheckBox) view.getTag(R.id.SelectResumeCheck);

		if (selectedItem != null)
		{
			final long id = cursor.getLong(0);

			// The recycled row's listener is removed before the checked state is restored, so
			// restoring it doesn't fire listeners or overwrite another id's entry.
			selectedItem.setOnCheckedChangeListener(null);
			if (checkedItems.containsKey(id) && checkedItems.get(id).booleanValue() == true)
			{
				selectedItem.setChecked(true);
			}
			else
			{
				selectedItem.setChecked(false);
			}

			selectedItem.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					checkedItems.put(id, isChecked);
					fireListeners(buttonView, isChecked);
				}
			});
		}

		resumeTitleText.setText(resumeTitle);
	}

	/**
	 * Runs after the map is updated, so a listener that calls isItemSelected sees the new state.
	 */
	private void fireListeners(CompoundButton buttonView, boolean isChecked)
	{
		for (OnCheckedChangeListener cl : changeListeners)
		{
			cl.onCheckedChanged(buttonView, isChecked);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.proven_resume_row_list_layout, parent, false);

		rowView.setTag(R.id.ResumeTitleText, rowView.findViewById(R.id.ResumeTitleText));
		rowView.setTag(R.id.ResumeSubText, rowView.findViewById(R.id.ResumeSubText));
		rowView.setTag(R.id.OptionImage, rowView.findViewById(R.id.OptionImage));
		rowView.setTag(R.id.SelectResumeCheck, rowView.findViewById(R.id.SelectResumeCheck));

		return rowView;
	}
}
