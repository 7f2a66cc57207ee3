/*
 * Lists saved job searches with their keywords, category, location and source, plus a checkbox for
 * selecting queries. newView caches the row's child views as tags. bindView translates the stored
 * category key through a CraigslistCategoryAdapter. It then picks which of the three text lines
 * holds the keywords, category or location, depending on which values are empty. Checked state is
 * kept per row id in checkedItems; a checkbox change updates that map and is then passed on to the
 * listeners added through addCheckedChangeListener.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.util.ViewHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchQueryAdapter extends CursorAdapter {
	
	/**
	 * Row id to checked state; ids never toggled are absent and read as unchecked by
	 * isItemSelected.
	 */
	private HashMap<Long, Boolean> checkedItems = new HashMap<>();
	
	private List<OnCheckedChangeListener> changeListeners = new ArrayList<>();
	
	/**
	 * Used only in bindView, to turn a stored category key into the text shown.
	 */
	private CraigslistCategoryAdapter categoryAdapter;
	
	public SearchQueryAdapter(Context context,
			Cursor c) {
		super(context, c, 0);
		
		// Built once here, so bindView does not create a new lookup adapter for every row.
		categoryAdapter = new CraigslistCategoryAdapter(context);
	
	}
	
	public boolean isItemSelected(long id){
		Boolean result = checkedItems.get(id);
		return result != null ? result.booleanValue() : false;
	}
	
	
	public void addCheckedChangeListener(OnCheckedChangeListener listener){
		changeListeners.add(listener);
	}
	
	
	
	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		TextView keywordsText = (TextView) view.getTag(R.id.keywordsText);
		TextView categoryText = (TextView) view.getTag(R.id.categoryText);
		TextView locationText = (TextView) view.getTag(R.id.locationText);
		TextView sourceText = (TextView) view.getTag(R.id.SearchSourceText);
		final TextView hiddenIdText = (TextView) view.getTag(R.id.IdHiddenField);
		
		
		// Colors are reset on every bind, because recycled views may carry earlier settings.
		keywordsText.setTextColor(Color.BLACK);
		categoryText.setTextColor(Color.GRAY);
		locationText.setTextColor(Color.GRAY);
		
		int keywordsCol = cursor.getColumnIndex("keywords");
		int categoryCol = cursor.getColumnIndex("category");
		int locationCol = cursor.getColumnIndex("location_name");
		int queryTypeCol = cursor.getColumnIndex("query_type");
		String keywords = cursor.getString(keywordsCol);
		String category = cursor.getString(categoryCol);
		// queryType is shown through ViewHelper.getSourceAsText in the source line.
		int queryType = cursor.getInt(queryTypeCol);
		// The stored key is replaced by the lookup result; a null or empty result is treated below
		// as having no category.
		category = categoryAdapter.getCategoryByKey(category);
		
		sourceText.setText(ViewHelper.getSourceAsText(queryType));
		
		// Without keywords the category (or "all jobs") becomes the headline
		if (keywords.length() == 0) {
			if(category == null || category.length() == 0){
				category = "all jobs";
			}
			keywordsText.setText(category);
			categoryText.setText(cursor.getString(locationCol));
			locationText.setText("");
		} else {

			keywordsText.setText(cursor.getString(keywordsCol));
			// With keywords "nurse" and a category, the three lines are keywords, category,
			// location. Without a category, the location moves up to the second line and the third
			// line is cleared.
			if (category != null && category.length() > 0) {
				categoryText.setText(category);
				locationText.setText(cursor.getString(locationCol));
			} else {
				categoryText.setText(cursor.getString(locationCol));
				locationText.setText("");

			}
		}
		
		final CheckBox selectedItem = (CheckBox) view.getTag(R.id.SelectQueryCheck);
		
			// Column 0 must be the row id. It is written to the hidden field so the listener can
			// read it back.
			final long id = cursor.getLong(0);
			hiddenIdText.setText(String.valueOf(id));
			// The recycled row's listener is removed first, so restoring the checked state does
			// not tell the listeners of a change the user never made.
			selectedItem.setOnCheckedChangeListener(null);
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
					// Reads the id at click time, so a recycled view records the row it shows now.
					checkedItems.put(Long.parseLong(hiddenIdText.getText().toString()), isChecked);
					// The map is updated before listeners run, so isItemSelected gives the new
					// state inside their callbacks.
					fireListeners(buttonView, isChecked);
				}
			});
			
	}
	
	/**
	 * Notifies each registered listener, in the order they were added.
	 */
	private void fireListeners(CompoundButton buttonView,boolean isChecked){
		for(OnCheckedChangeListener listener : changeListeners){
			listener.onCheckedChanged(buttonView, isChecked);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Every id tagged below must exist in search_query_row_layout, because bindView uses these
		// views without null checks.
		View rowView = inflater.inflate(R.layout.search_query_row_layout,parent, false);

			rowView.setTag(R.id.keywordsText,rowView.findViewById(R.id.keywordsText));
			rowView.setTag(R.id.categoryText,rowView.findViewById(R.id.categoryText));
			rowView.setTag(R.id.locationText,rowView.findViewById(R.id.locationText));
			rowView.setTag(R.id.SearchSourceText, rowView.findViewById(R.id.SearchSourceText));
			rowView.setTag(R.id.IdHiddenField, rowView.findViewById(R.id.IdHiddenField));
			rowView.setTag(R.id.SelectQueryCheck, rowView.findViewById(R.id.SelectQueryCheck));


		
		return rowView;
	}
}
