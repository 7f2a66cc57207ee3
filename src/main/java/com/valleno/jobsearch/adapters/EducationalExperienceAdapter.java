/*
 * Shows education entries from a cursor in a drag-and-drop list and tracks which rows are checked.
 * newView stores the row's text views as tags. bindView fills in degree, institution, description
 * and a month-year date range, then rewires the row's checkbox. Checked state lives in a map keyed
 * by the row id from cursor column 0, not in the recycled views. Each change is written to that
 * map and then passed to every registered listener in order.
 */
package com.valleno.jobsearch.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.terlici.dragndroplist.DragNDropCursorAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class EducationalExperienceAdapter extends DragNDropCursorAdapter
{
	/**
	 * Display pattern: full month name and four-digit year.
	 */
	private SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
	/**
	 * Pattern the stored dates must match: a date, a comma, two spaces, then a 12-hour time with
	 * an AM/PM marker and no zone, so the text is read in the device's default zone.
	 */
	private SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd,  hh:mm:ssa", Locale.ENGLISH);
	/**
	 * Maps row id to checked flag; ids that were never toggled have no entry and read as
	 * unchecked.
	 */
	private HashMap<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();
	private List<OnCheckedChangeListener> changeListeners = new ArrayList<CompoundButton.OnCheckedChangeListener>();

	public EducationalExperienceAdapter(Context context, Cursor c)
	{
		// Hands the library adapter the row layout, the degree column bound to the title view, and
		// the drag handle's view id.
		super(context, R.layout.work_experience_row_list_layout, c, new String[] { "degree" }, new int[] { R.id.ExperienceTitleText }, R.id.DragImage);
	}

	public boolean isItemSelected(long id)
	{
		Boolean result = checkedItems.get(id);
		return result != null ? result.booleanValue() : false;
	}

	/**
	 * Returns the live list, so callers who change it change which listeners fireListeners
	 * notifies.
	 */
	public List<OnCheckedChangeListener> getOnCheckedChangeListeners()
	{
		return changeListeners;
	}

	public void addCheckedChangeListener(OnCheckedChangeListener l)
	{
		changeListeners.add(l);
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		TextView titleText = (TextView) view.getTag(R.id.ExperienceTitleText);
		TextView subText = (TextView) view.getTag(R.id.ExperienceSubText);
		TextView descriptionText = (TextView) view.getTag(R.id.DescriptionText);
		TextView startDateText = (TextView) view.getTag(R.id.StartDateText);
		TextView endDateText = (TextView) view.getTag(R.id.EndDateText);

		int degreeCol = cursor.getColumnIndex("degree");
		int institutionCol = cursor.getColumnIndex("institution");
		int startDateCol = cursor.getColumnIndex("start_date");
		int endDateCol = cursor.getColumnIndex("end_date");
		int descriptionCol = cursor.getColumnIndex("description");

		String degree = cursor.getString(degreeCol);
		String institution = cursor.getString(institutionCol);
		String description = cursor.getString(descriptionCol);
		String startDate = cursor.getString(startDateCol);
		String endDate = cursor.getString(endDateCol);

		CheckBox selectedItem = (CheckBox) view.findViewById(R.id.SelectExperienceCheck);

		if (selectedItem != null)
		{
			// Column 0 is taken as the row id; the listener captures it as a final value, so each
			// listener writes only to its own row's entry.
			final long id = cursor.getLong(0);

			// The recycled row's listener is removed first; otherwise it would record this row's
			// state under the recycled row's id.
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

		// A null start or end date leaves that text view as it was.
		if (startDate != null)
		{
			try
			{
				startDateText.setText(formatter.format(inputFormatter.parse(startDate)));
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}

		// Because the input pattern has no zone, getTime() is 0 only when the text denotes the
		// epoch in the device's default zone.
		if (endDate != null)
		{
			try
			{
				// An end date at the epoch marks an ongoing entry
				if (inputFormatter.parse(endDate).getTime() == 0)
				{
					endDateText.setText("- Current");
				}
				else
				{
					endDateText.setText("- " + formatter.format(inputFormatter.parse(endDate)));
				}

			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}

		titleText.setText(degree);
		subText.setText(institution);
		descriptionText.setText(description);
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

		View rowView = inflater.inflate(R.layout.work_experience_row_list_layout, parent, false);

		rowView.setTag(R.id.ExperienceTitleText, rowView.findViewById(R.id.ExperienceTitleText));
		rowView.setTag(R.id.ExperienceSubText, rowView.findViewById(R.id.ExperienceSubText));
		rowView.setTag(R.id.DescriptionText, rowView.findViewById(R.id.DescriptionText));
		rowView.setTag(R.id.StartDateText, rowView.findViewById(R.id.StartDateText));
		rowView.setTag(R.id.EndDateText, rowView.findViewById(R.id.EndDateText));

		return rowView;
	}
}
