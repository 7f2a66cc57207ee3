/*
 * Binds cover letter rows from a cursor into list rows. newView inflates a row and stores its
 * three text views as tags keyed by their own ids. bindView fetches them with getTag instead of
 * searching the view tree. It reads title, created_date and content by column name, then shows a
 * relative "Modified" time and a short preview of the content.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.util.HelperFunctions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CoverLetterAdapter extends CursorAdapter
{

	public CoverLetterAdapter(Context context, Cursor c)
	{
		super(context, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		// These tags exist only on rows built by newView; any other view would give null here.
		TextView titleText = (TextView) view.getTag(R.id.CoverLetterTitleText);
		TextView subText = (TextView) view.getTag(R.id.CoverLetterSubText);
		TextView contentText = (TextView) view.getTag(R.id.CoverLetterContentText);

		int titleCol = cursor.getColumnIndex("title");
		int createdDateCol = cursor.getColumnIndex("created_date");
		int contentCol = cursor.getColumnIndex("content");

		String title = cursor.getString(titleCol);
		String createdDateAsString = cursor.getString(createdDateCol);
		String content = cursor.getString(contentCol);

		// The pattern has two spaces after the comma, and stored dates must match it exactly or
		// parsing fails; it is the one SearchDataSource saves letters with.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd,  hh:mm:ssa zzz", Locale.ENGLISH);

		try
		{
			// On a parse failure only the stack trace is printed, and the subtitle keeps whatever
			// text it already had.
			Date createdDate = formatter.parse(createdDateAsString);
			subText.setText("Modified " + HelperFunctions.getWhenString(createdDate));
		}
		catch (ParseException e)
		{
			e.printStackTrace();
		}

		titleText.setText(title);
		// The preview is at most the first 100 characters; min keeps the end index within the
		// length, so shorter content is shown whole.
		contentText.setText(content.substring(0, Math.min(100, content.length())));

	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View rowView = inflater.inflate(R.layout.cover_letter_row_layout, parent, false);

		rowView.setTag(R.id.CoverLetterTitleText, rowView.findViewById(R.id.CoverLetterTitleText));
		rowView.setTag(R.id.CoverLetterSubText, rowView.findViewById(R.id.CoverLetterSubText));
		rowView.setTag(R.id.CoverLetterContentText, rowView.findViewById(R.id.CoverLetterContentText));

		return rowView;
	}
}
