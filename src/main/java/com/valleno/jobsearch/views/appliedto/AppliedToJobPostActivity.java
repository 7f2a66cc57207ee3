/*
 * Shows one applied-to job post and lets the user step to the neighbouring applied-to posts from
 * it. The post id arrives as the JOB_POST_ID extra. moveUp and moveDown ask the data source for
 * the adjacent post by post date and title. They redisplay in place when a neighbour exists and
 * otherwise open AppliedToResultsActivity.
 */
package com.valleno.jobsearch.views.appliedto;

import android.content.Intent;
import android.os.Bundle;

import com.valleno.jobsearch.AbstractJobPostActivity;

/**
 *  Displays JobPost for Applied To Jobs when the JobPost result is selected from
 *  the List.
 */

public class AppliedToJobPostActivity extends AbstractJobPostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so the id is already set when the base setup runs; a
        // missing extra yields 0.
        this.searchResultId = getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showListActivity()
    {
        Intent showAppliedTo = new Intent(AppliedToJobPostActivity.this, AppliedToResultsActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a results activity already in the back stack and
        // removes what sits above it, instead of stacking a new copy; finish then drops this
        // detail view.
        showAppliedTo.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        showAppliedTo.putExtra("com.valleno.jobsearch.APPLICATION_COMPLETE", true);
        showAppliedTo.putExtra("com.valleno.jobsearch.JOB_POST_ID", this.jobPostId);
        showAppliedTo.putExtra("com.valleno.jobsearch.LAST_ACTIVITY_LAUNCHED", this.lastActivityUsed);

        startActivity(showAppliedTo);
        this.finish();
    }

    @Override
    protected void moveUp() {
        this.searchResultId = this.searchDataSource.getPrevAppliedToJobPostId(this.jobPost.getPostDate(), this.jobPost.getTitle());
        // A positive id means a neighbour was found and is shown in place; 0 or less means the end
        // of the list was reached, so the current post stays loaded and the list is opened.
        if (this.searchResultId > 0)
        {
            this.initUI(this.searchResultId, true);
        } else {
            this.searchResultId = this.jobPost.getId();
            this.showAppliedToActivity();
        }
    }

    @Override
    protected void moveDown() {
        this.searchResultId = this.searchDataSource.getNextAppliedToJobPostId(this.jobPost.getPostDate(), this.jobPost.getTitle());
        if (this.searchResultId > 0)
        {
            this.initUI(this.searchResultId, true);
        } else {
            this.searchResultId = this.jobPost.getId();
            this.showAppliedToActivity();
        }
    }

    /**
     * Opens the list without flags or extras and leaves this activity running.
     */
    private void showAppliedToActivity()
    {
        Intent showAppliedTo = new Intent(this, AppliedToResultsActivity.class);

        this.startActivity(showAppliedTo);
    }


}
