/*
 * Lists stored resume files with a checkbox, a relative modified time and an icon. The icon
 * depends on whether the row carries a positive "id" and a "locked" flag, or otherwise on its file
 * type. newView caches child views as tags for bindView. bindView restores each checkbox from
 * checkedItems and writes the row id into a hidden text field. The checkbox listener reads that
 * field back to record the new state, then notifies the listeners added through
 * addCheckedChangeListener. The row layout is passed in by the caller, who must supply every view
 * id the adapter looks up.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class ResumeAdapter extends CursorAdapter{
	
	/**
	 * Layout resource inflated by newView; it must contain the view ids that are tagged there.
	 */
	private int resumeRowLayoutFile;
	
	/**
	 * Checked state keyed by the cursor's column 0 value; a missing id means unchecked.
	 */
	private HashMap<Long, Boolean> checkedItems = new HashMap<>();
	
	private List<OnCheckedChangeListener> changeListeners;
	
	public ResumeAdapter(Context context,
			Cursor c,int resumeRowLayoutFile) {
		// Flag 0 registers no automatic requery or content observer; the caller manages the
		// cursor.
		super(context, c, 0);
		this.resumeRowLayoutFile = resumeRowLayoutFile;
		changeListeners = new ArrayList<>();
	}
	
	public boolean isItemSelected(long id){
		Boolean result = checkedItems.get(id);
		return result != null ? result.booleanValue() : false;
	}
	
	public List<OnCheckedChangeListener> getOnCheckedChangeListeners(){
		return changeListeners;
	}
	
	public void addCheckedChangeListener(OnCheckedChangeListener listener){
		changeListeners.add(listener);
	}
	
	
	@Override
	public void bindView(View view, Context context, final Cursor cursor) {
		TextView resumeTitleText = (TextView) view.getTag(R.id.ResumeTitleText);
		TextView resumeSubText = (TextView) view.getTag(R.id.ResumeSubText);
		Button editButton = (Button) view.getTag(R.id.EditButton);
		final TextView hiddenIdText = (TextView) view.getTag(R.id.IdHiddenField);

		int resumeNameCol = cursor.getColumnIndex("filename");
		int createdDateCol = cursor.getColumnIndex("created_date");
		int mimeTypeCol = cursor.getColumnIndex("file_type");
		int lockedCol = cursor.getColumnIndex("locked");
		int provenResumeIdCol = cursor.getColumnIndex("id");


		String resumeFilename = cursor.getString(resumeNameCol);
		String createdDateAsString = cursor.getString(createdDateCol);
		String mimeType = cursor.getString(mimeTypeCol);
		int isLocked = 0;
		long provenResumeId = 0;

		// The edit button is hidden by default and shown only for rows whose "id" column exists
		// and is positive.
		editButton.setVisibility(View.GONE);

		if(provenResumeIdCol > -1){
			provenResumeId = cursor.getLong(provenResumeIdCol);
			if(provenResumeId > 0){
				editButton.setVisibility(View.VISIBLE);
				// The id is stored on the button itself, so a click handler can tell which resume
				// to edit without the cursor.
				editButton.setTag(Long.valueOf(provenResumeId));
				if(lockedCol > -1){
					// "locked" is read only for these rows; all other rows keep isLocked 0.
					isLocked = cursor.getInt(lockedCol);
				}
			}


		}

		// The stored date string must match this pattern exactly, including the comma and two
		// spaces, with English AM/PM and zone names. If parsing fails, a stack trace is printed
		// and the sub text is not set.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd,  hh:mm:ssa zzz", Locale.ENGLISH);
		Date createdDate;
		try {
			createdDate = formatter.parse(createdDateAsString);
			resumeSubText.setText("Modified " + HelperFunctions.getWhenString(createdDate));
		} catch (ParseException e) {
			e.printStackTrace();
		}




		final CheckBox selectedItem = (CheckBox) view.getTag(R.id.SelectResumeCheck);

		if (selectedItem != null) {
			final long id = cursor.getLong(0);
			// The listener reads the row id back from this hidden field
			hiddenIdText.setText(String.valueOf(id));
			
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
					// The id is parsed from the hidden field at click time, not captured at bind
					// time.
					checkedItems.put(Long.parseLong(hiddenIdText.getText().toString()), isChecked);
					fireListeners(buttonView,isChecked);
				}
			});
			
		}
		
		resumeTitleText.setText(resumeFilename);
		// Unlike the other views, the icon is found directly rather than through a tag, and a
		// layout without it is allowed.
		ImageView icon = (ImageView) view.findViewById(R.id.OptionImage);
		if (icon != null) {
			if (mimeType != null) {
				// Rows with a positive id get a lock or unlock background, whatever their file
				// type. For example, locked 1 gives icon_lock. For other rows, "text/plain" gives
				// text_plain and an unlisted type gives the generic document image.
				if(provenResumeId > 0){
					if(isLocked == 1){
						icon.setBackgroundResource(R.drawable.icon_lock);
					}
					else{
						icon.setBackgroundResource(R.drawable.icon_unlock);
					}
				}
				else if (mimeType.equals("application/pdf")) {
					icon.setImageResource(R.drawable.pdf);
				} else if (mimeType.equals("application/msword") || mimeType.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) {
					icon.setImageResource(R.drawable.x_office_document);
				} else if (mimeType.equals("text/plain")) {
					icon.setImageResource(R.drawable.text_plain);
				} else if (mimeType.equals("application/rtf")) {
					icon.setImageResource(R.drawable.text_enriched);
				} else {
					icon.setImageResource(R.drawable.document);
				}
			}
		}
		
	}
	
	/**
	 * Notifies each registered listener in the order they were added.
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
		
		View rowView = inflater.inflate(resumeRowLayoutFile, parent, false);

		rowView.setTag(R.id.ResumeTitleText,
				rowView.findViewById(R.id.ResumeTitleText));
		rowView.setTag(R.id.ResumeSubText,
				rowView.findViewById(R.id.ResumeSubText));
		rowView.setTag(R.id.IdHiddenField, rowView.findViewById(R.id.IdHiddenField));
		rowView.setTag(R.id.SelectResumeCheck, rowView.findViewById(R.id.SelectResumeCheck));
		rowView.setTag(R.id.EditButton, rowView.findViewById(R.id.EditButton));
			
			
		return rowView;
	}

}
