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
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 *	This class extends DragNDropCursorAdapter to display user's experience information.
 */
public class WorkExperienceAdapter extends DragNDropCursorAdapter {
	/** format for converting actual date to display string. */
	private SimpleDateFormat formatter = new SimpleDateFormat("MMMM yyyy", Locale.ENGLISH);
	/** format of database stored date. */
	private SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd,  hh:mm:ssa", Locale.ENGLISH);

	/** holds a boolean value indicating whether item is selected. */
	private HashMap<Long, Boolean> checkedItems = new HashMap<Long, Boolean>();
	/** listeners notified when a row's check box changes. */
	private List<OnCheckedChangeListener> changeListeners;

	/**
	 * Experience Adapter constructor.
	 * @param context the context of the caller.
	 * @param cursor the result set by the caller.
	 */
	public WorkExperienceAdapter(Context context, Cursor cursor) {
		// Maps job_title to ExperienceTitleText; DragImage is the handle view for dragging rows.
		super(context, R.layout.work_experience_row_list_layout,
				cursor, new String[] { "job_title" },
				new int[] { R.id.ExperienceTitleText },
				R.id.DragImage);
		changeListeners = new ArrayList<OnCheckedChangeListener>();
	}

	/**
	 * Checks if an item in the list is selected by the user.
	 * @param id id of the row determining if it is checked.
	 * @return a boolean indicating whether the item is selected or not.
	 */
	public boolean isItemSelected(long id) {
		// Ids never toggled are absent from the map and count as unselected.
		Boolean checked = checkedItems.get(id);
		if (checked != null) return checked.booleanValue();
		return false;
	}
	
	/**
	 * Get the registered check change listeners.
	 * @return the list of onCheckedChangeListeners.
	 */
	public List<OnCheckedChangeListener> getOnCheckedChangeListeners() {
		// Returns the live list, so changes by the caller affect which listeners fire.
		return changeListeners;
	}
	
	/**
	 * Add a check attribute change listener.
	 * @param listener an attribute change listener.
	 */
	public void addCheckedChangeListener(OnCheckedChangeListener listener) {
		changeListeners.add(listener);
	}
	
	/**
	 * Gets the row corresponding to cursor element and inserts data in the view.
	 */
	@Override @SuppressLint("SimpleDateFormat")
	public void bindView(View view, Context context, Cursor cursor) {
		// Views come from tags set in newView; SelectQueryCheck is tagged there but not read here.
		TextView experienceTitleText = (TextView) view.getTag(R.id.ExperienceTitleText);
		TextView experienceSubText = (TextView) view.getTag(R.id.ExperienceSubText);
		TextView descriptionText = (TextView) view.getTag(R.id.DescriptionText);
		TextView startDateText = (TextView) view.getTag(R.id.StartDateText);
		TextView endDateText = (TextView) view.getTag(R.id.EndDateText);

		String experienceTitle;
		String companyName;
		String description;
		String startDate;
		String endDate;
		int experienceTitleCol = cursor.getColumnIndex("job_title");
		int companyNameCol = cursor.getColumnIndex("company_name");
		int startdateCol = cursor.getColumnIndex("start_date");
		int enddateCol = cursor.getColumnIndex("end_date");
		int descriptionCol = cursor.getColumnIndex("description");

		experienceTitle = cursor.getString(experienceTitleCol);
		companyName = cursor.getString(companyNameCol);
		description = cursor.getString(descriptionCol);
		startDate = cursor.getString(startdateCol);
		endDate = cursor.getString(enddateCol);

		// The check box may be absent from the layout, in which case selection is not tracked.
		CheckBox experienceCheck = (CheckBox) view.getTag(R.id.SelectExperienceCheck);
		if (experienceCheck != null) {
			// Column 0 is taken as the row id key into checkedItems.
			final long id = cursor.getLong(0);
			// The recycled row's listener is removed first, so restoring the checked state neither
			// writes that earlier row's id nor fires listeners.
			experienceCheck.setOnCheckedChangeListener(null);
			if (checkedItems.containsKey(id) && checkedItems.get(id)) {
				experienceCheck.setChecked(true);
			}
			else {
				experienceCheck.setChecked(false);
			}
			experienceCheck.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, 
						boolean isChecked) {
					checkedItems.put(id, isChecked);
					fireListeners(buttonView, isChecked);
				}
			});
		}

		// On a null date or a failed parse the text view keeps whatever a recycled row showed
		// before.
		if (startDate != null) {
			try {
				// Stored text such as "2012-03-05,  10:00:00AM" (two spaces after the comma)
				// becomes "March 2012".
				startDateText.setText(formatter.format(inputFormatter.parse(startDate)));
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if (endDate != null) {
			try {
				Date d = inputFormatter.parse(endDate);
				// An end date at or before the epoch, or with getYear() equal to 1969, shows "-
				// Current".
				if (d.getTime() > 0L && d.getYear() != 1969) {
					endDateText.setText("- " + formatter.format(inputFormatter.parse(endDate)));
				}
				else {
					endDateText.setText("- Current");
				}
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		experienceTitleText.setText(experienceTitle);
		experienceSubText.setText(companyName);
		descriptionText.setText(description);
	}

	/**
	 * Listeners run in registration order and get the box that changed, not the row id.
	 */
	private void fireListeners(CompoundButton buttonView, boolean isChecked) {
		for (OnCheckedChangeListener listener : changeListeners) {
			listener.onCheckedChanged(buttonView, isChecked);
		}
	}
	
	/**
	 * Inflates a new row and caches its child views as tags.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflator = (LayoutInflater) 
				context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View result = inflator.inflate(R.layout.work_experience_row_list_layout, parent, false);
		result.setTag(R.id.ExperienceTitleText, result.findViewById(R.id.ExperienceTitleText));
		result.setTag(R.id.ExperienceSubText, result.findViewById(R.id.ExperienceSubText));		
		result.setTag(R.id.DescriptionText, result.findViewById(R.id.DescriptionText));		
		result.setTag(R.id.StartDateText, result.findViewById(R.id.StartDateText));		
		result.setTag(R.id.EndDateText, result.findViewById(R.id.EndDateText));		
		result.setTag(R.id.SelectQueryCheck, result.findViewById(R.id.SelectQueryCheck));		
		result.setTag(R.id.SelectExperienceCheck, result.findViewById(R.id.SelectExperienceCheck));		
		return result;
	}
}
