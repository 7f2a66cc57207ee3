/*
 * Shows saved references as drag-and-drop rows with a checkbox for picking entries. newView
 * inflates the row once and caches its child views as tags; bindView reads them back, fills the
 * name and title, and restores the checkbox from checkedItems. A checkbox change is stored under
 * the row's id and then passed on to every listener registered through addCheckedChangeListener.
 * isItemSelected lets callers read that per-id state later, even after rows have been recycled.
 */
package com.valleno.jobsearch.adapters;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReferenceAdapter extends DragNDropCursorAdapter {
	
	/**
	 * Checked state per row id, kept here rather than in the views so it survives view recycling.
	 * Ids that were never toggled are absent and read as unchecked.
	 */
	private HashMap<Long, Boolean> checkedItems = new HashMap<>();
	
	private List<OnCheckedChangeListener> changeListeners = new ArrayList<>();
	
	public ReferenceAdapter(Context context, 
			Cursor c) {
		// The "name" column is bound to the title text, and R.id.DragImage is handed to
		// DragNDropCursorAdapter as the drag handle.
		super(context, R.layout.work_experience_row_list_layout, c, new String[]{"name"},
				new int[] {R.id.ExperienceTitleText}, R.id.DragImage);

	}
	
	public boolean isItemSelected(long id){
		Boolean result = checkedItems.get(id);
		// Guards against unboxing null for ids never toggled, so an unknown id gives false.
		return result != null ? result.booleanValue() : false;
	}
	
	public List<OnCheckedChangeListener> getOnCheckedChangeListeners(){
		// Returns the live list, so a caller that changes it also changes who fireListeners
		// notifies.
		return changeListeners;
	}
	
	public void addCheckedChangeListener(OnCheckedChangeListener listener){
		changeListeners.add(listener);
	}
	
	
	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		
		// These views come from tags set in newView, so bindView only works on rows that newView
		// inflated.
		TextView titleText = (TextView) view.getTag(R.id.ExperienceTitleText);
		TextView subText = (TextView) view.getTag(R.id.ExperienceSubText);
		TextView descriptionText= (TextView) view.getTag(R.id.DescriptionText);
		TextView startDateText = (TextView)view.getTag(R.id.StartDateText);
		TextView endDateText = (TextView)view.getTag(R.id.EndDateText);
		
		// The layout is shared with work experience rows; a reference shows only a name and a
		// title, so the description and date fields are hidden.
		descriptionText.setVisibility(View.GONE);
		startDateText.setVisibility(View.GONE);
		endDateText.setVisibility(View.GONE);
		
		int nameCol = cursor.getColumnIndex("name");
		int titleCol = cursor.getColumnIndex("title");
		
		String name = cursor.getString(nameCol);
		String title = cursor.getString(titleCol);
		final CheckBox selectedItem = (CheckBox) view.getTag(R.id.SelectExperienceCheck);

		if (selectedItem != null) {
			// Column 0 must hold the row id. It is captured as final, so the listener below
			// records this row's id.
			final long id = cursor.getLong(0);
			
			// The previous row's listener is removed first, so rebinding a recycled view does not
			// record that old id with the new value or fire listeners.
			selectedItem.setOnCheckedChangeListener(null);
			// containsKey is checked first, so get never returns null here and the unboxing cannot
			// fail.
			if(checkedItems.containsKey(id) && checkedItems.get(id)){
				selectedItem.setChecked(true);
			}
			else{
				selectedItem.setChecked(false);
			}
			selectedItem.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					checkedItems.put(id, isChecked);
					// Listeners run after the map is updated, so isItemSelected already reflects
					// the new state when they are called.
					fireListeners(buttonView,isChecked);
				}
			});
			
		}
		
		titleText.setText(name);
		subText.setText(title);
		

	}
	
	/**
	 * Each registered listener gets the checkbox and its new state, in the order they were added.
	 */
	private void fireListeners(CompoundButton buttonView,boolean isChecked){
		for(OnCheckedChangeListener listener: changeListeners){
			listener.onCheckedChanged(buttonView, isChecked);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Child lookups happen once per inflated row; bindView then reads them back from the tags
		// without searching again.
		View rowView = inflater.inflate(R.layout.work_experience_row_list_layout, parent, false);

		rowView.setTag(R.id.ExperienceTitleText,rowView.findViewById(R.id.ExperienceTitleText));
		rowView.setTag(R.id.ExperienceSubText, rowView.findViewById(R.id.ExperienceSubText));
		rowView.setTag(R.id.DescriptionText,rowView.findViewById(R.id.DescriptionText));
		rowView.setTag(R.id.StartDateText, rowView.findViewById(R.id.StartDateText));
		rowView.setTag(R.id.EndDateText,rowView.findViewById(R.id.EndDateText));	
		rowView.setTag(R.id.SelectExperienceCheck, rowView.findViewById(R.id.SelectExperienceCheck));		

		return rowView;
	}

}
