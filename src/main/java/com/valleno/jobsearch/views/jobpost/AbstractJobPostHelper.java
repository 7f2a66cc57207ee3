/*
 * Base for helpers that draw a job post into the views of a host activity, with subclasses
 * supplying render. The shared fields hold the data source, the post and the activity, plus the
 * font, size, color and map-height values used for display. initButtons sets up the bottom and top
 * apply buttons identically from the post's URL and email: label, background, warning banner and
 * click action. Both view lookups and clicks go through activity, which must be assigned, and
 * clicks cast it to AbstractJobPostActivity. jobPost must be set, with a non-null URL, before
 * initButtons runs.
 */
package com.valleno.jobsearch.views.jobpost;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valleno.jobsearch.AbstractJobPostActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.SearchResult;

public abstract class AbstractJobPostHelper {

	protected SearchDataSource searchDataSource;
	protected SearchResult jobPost;
	protected Activity activity;
	protected String headerFontFamily = "helvetica neue";
	protected int headerFontSize = 24;
	protected int headerLineHeight = 28;
	protected int dateFontSize = 16;
	protected String dateColor = "#999999";
	protected int bodyFontSize = 15;
	protected int bodyLineHeight = 23;
	protected int mapHeight = 400;
	protected String bodyFontFamily = "helvetica neue";
    public static final int MAX_LENGTH_LOCATION = 30;
	
	/**
	 * Delegates to the host activity, so activity must be assigned before any lookup.
	 */
	protected View findViewById(int id) {
		return activity.findViewById(id);
	}

	public abstract void render(SearchResult jobPost, boolean bind, String baseUrl);

	public void initButtons() {
        Button applyButton = (Button) findViewById(R.id.ApplyButton);
        Button topApplyButton = (Button) findViewById(R.id.TopApplyButton);

        // Posts whose URL lacks the checked domain get the "Mark as Applied" label; matching posts
        // get "Apply".
        if (!(jobPost.getUrl().contains("craigslist.org"))) {
            applyButton.setText("Mark as Applied");
            topApplyButton.setText("Mark as Applied");
        }
        else {
            applyButton.setText("Apply");
            topApplyButton.setText("Apply");
        }

        View warningContainer = findViewById(R.id.WarningContainer);
        // Because && binds tighter than ||, this reads as a non-empty email OR a URL without the
        // domain. For example, a URL with the domain and an empty email falls to the else branch:
        // gray buttons and a visible warning. In the green case, an existing application switches
        // the color to blue.
        if (jobPost.getEmail() != null && jobPost.getEmail().length() > 0 || (!(jobPost.getUrl().contains("craigslist.org")))) {
            warningContainer.setVisibility(View.GONE);
            applyButton.setBackgroundResource(R.drawable.green_rounded_with_border);
            topApplyButton.setBackgroundResource(R.drawable.green_rounded_with_border);
            if (jobPost.isHasApplication()) {
                applyButton.setBackgroundResource(R.drawable.blue_rounded_with_border);
                topApplyButton.setBackgroundResource(R.drawable.blue_rounded_with_border);
            }
        }
        else {
            applyButton.setBackgroundResource(R.drawable.dark_gray_rounded_with_border);
            topApplyButton.setBackgroundResource(R.drawable.dark_gray_rounded_with_border);
            TextView warningText = (TextView) findViewById(R.id.WarningText);
            warningContainer.setVisibility(View.VISIBLE);
            warningText.setText("Application Instructions in Job Description");
        }

        // Both buttons follow the label choice above.
        View.OnClickListener apply = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The domain test runs at click time against the current jobPost field, not the
                // value seen when the labels were set.
                if (!(jobPost.getUrl().contains("craigslist.org"))) {
                    ((AbstractJobPostActivity) activity).markAsApplied(v);
                } else {
                    ((AbstractJobPostActivity) activity).startApplicationProcess(v);
                }
            }
        };
        applyButton.setOnClickListener(apply);
        topApplyButton.setOnClickListener(apply);
    }

    /**
     * True only when an active network exists and reports itself connected.
     */
    public boolean internetExists() {
        ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        return (activeNetwork != null && activeNetwork.isConnected());
    }



}
