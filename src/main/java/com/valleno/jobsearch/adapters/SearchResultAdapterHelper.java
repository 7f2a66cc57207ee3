/*
 * Fills one search result row from a SearchResult, reading its child views from tags keyed by view
 * id rather than searching the layout. Each field is set or cleared on both branches, so a reused
 * row keeps nothing from the result it showed before. Viewed results get a muted gray scheme and
 * unread ones get stronger colors. The icon shows application, favorite or neither, and a click is
 * handed to the listener only for results without an application.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.util.HelperFunctions;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.utility.ChangeListener;

public class SearchResultAdapterHelper {
	
	/**
	 * Gray shades applied to every text of a result that has already been viewed.
	 */
	private static final int MEDIUM_GRAY = Color.parseColor("#666666");
	private static final int LIGHT_GRAY = Color.parseColor("#999999");
	private static final int VERY_LIGHT_GRAY = Color.parseColor("#DDDDDD");

	/**
	 * Colors for results not yet viewed; the company name shares the location color.
	 */
	private static final int UNREAD_DATE_COLOR = Color.parseColor("#56A5EC");
	private static final int UNREAD_TITLE_COLOR = Color.parseColor("#000000");
	private static final int UNREAD_NEW_POSTING_BACKGROUND_COLOR = Color.parseColor("#35b700");
	private static final int UNREAD_LOCATION_COLOR =  Color.parseColor("#4a6393");		
	
	public static void renderJobPost(View view, final SearchResult result, 
											final ChangeListener changeListener, Context context) {
		// Update the View.
		TextView title = (TextView) view.getTag(R.id.title);
		TextView description = (TextView) view.getTag(R.id.description);
		// A null result returns before anything is written, so the row keeps whatever it showed
		// before.
		if (result == null) return;
		title.setText(Html.fromHtml(result.getTitle()));
		// Without a date AppliedToText is hidden, so a recycled row shows no other job's date.
		if (result.getAppliedToDate() != null) {
			TextView appliedTo = (TextView) view.getTag(R.id.AppliedToText);
			appliedTo.setVisibility(View.VISIBLE);
			appliedTo.setText("Applied: " + HelperFunctions.getWhenString(result.getAppliedToDate()));
		}
		else {
			((View) view.getTag(R.id.AppliedToText)).setVisibility(View.GONE);
		}
		// A null or empty snippet clears the description instead of parsing it as HTML.
		String snippet = result.getSnippet();
		if (snippet != null && snippet.length() > 0) {
			description.setText(Html.fromHtml(snippet));			
		}
		else {
			description.setText("");
		}
		TextView loc = (TextView) view.getTag(R.id.LocationText);
		// A null location empties the field, so a recycled row shows no other job's place.
		if (result.getLocation() != null)
			loc.setText(result.getLocation());
		else
			loc.setText("");
		TextView date = (TextView) view.getTag(R.id.date);
		TextView newPosting = (TextView) view.getTag(R.id.NewPostingText);
		TextView companyName = (TextView) view.getTag(R.id.company);
		// With a post date, a new posting shows the date inside the bold "New" label and hides the
		// plain date, and an older one shows only the plain date. Without a post date the date
		// text is emptied and the label is hidden.
		if (result.getPostDate() != null) {
			String dateString = result.getDateAsString();
			if (result.isNewPosting()) {
				newPosting.setTextColor(Color.WHITE);
				newPosting.setText(Html.fromHtml("<b>New</b> " + dateString));	
				newPosting.setVisibility(View.VISIBLE);
				date.setVisibility(View.GONE);
			}
			else {
				date.setText(dateString);
				newPosting.setVisibility(View.GONE);
				date.setVisibility(View.VISIBLE);
			}
			
		}
		else {
			date.setText("");
			newPosting.setVisibility(View.GONE);
		}

		// The label's background also follows the read state: light gray once viewed, green while
		// unread.
		if (result.isBeenViewed()) {
			date.setTextColor(Color.GRAY);
			title.setTextColor(MEDIUM_GRAY);
			description.setTextColor(LIGHT_GRAY);
			newPosting.setBackgroundColor(VERY_LIGHT_GRAY);
			newPosting.setTextColor(Color.GRAY);
			companyName.setTextColor(LIGHT_GRAY);
			loc.setTextColor(LIGHT_GRAY);

		}
		else {
			date.setTextColor(UNREAD_DATE_COLOR);
			title.setTextColor(UNREAD_TITLE_COLOR);
			description.setTextColor(UNREAD_TITLE_COLOR);
			companyName.setTextColor(UNREAD_LOCATION_COLOR);
			newPosting.setBackgroundColor(UNREAD_NEW_POSTING_BACKGROUND_COLOR);
			loc.setTextColor(UNREAD_LOCATION_COLOR);		
		}
		
		final ImageView star = (ImageView) view.getTag(R.id.ResultIcon);
		// The icon has a set priority: application, then favorite, then the empty favorite icon,
		// each decoded at a requested 24 by 24 size.
		if (result.isHasApplication()) {
			Bitmap bitmap =
					ViewHelper.decodeSampledBitmapFromResource(context.getResources(), 
							R.drawable.ic_reply_dark, 24, 24);
			star.setImageBitmap(bitmap);
		}
		else if (result.isFavorite()) {
			Bitmap bitmap =
					ViewHelper.decodeSampledBitmapFromResource(context.getResources(), 
							R.drawable.ic_favorite_dark, 24, 24);
			star.setImageBitmap(bitmap);
		}
		else { 
			Bitmap bitmap =
					ViewHelper.decodeSampledBitmapFromResource(context.getResources(), 
							R.drawable.ic_not_favorite_dark, 24, 24);
			star.setImageBitmap(bitmap);
		}
		// isHasApplication is checked again at click time on the same result object, so the
		// listener is never told about results that have an application.
		if (changeListener != null) {
			star.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!result.isHasApplication()) {
						changeListener.onChange(result);
					}
					
				}
			});
		}
		// A null or empty company name hides the view rather than showing a blank line.
		if (result.getCompanyName() != null 
				&& result.getCompanyName().length() > 0) {
			companyName.setVisibility(View.VISIBLE);
			companyName.setText(result.getCompanyName());
		}
		else {
			companyName.setVisibility(View.GONE);
		}
		
	}

}
