/*
 * Shows one featured job post and steps through the featured list from it. The post id comes from
 * the launching intent and is stored before the inherited setup runs. moveUp and moveDown ask
 * searchDataSource for the featured id before or after the current posting id. A positive id
 * reloads the screen in place; otherwise the featured results list is opened.
 */
package com.valleno.jobsearch.views.featured;

import android.content.Intent;
import android.os.Bundle;

import com.valleno.jobsearch.AbstractJobPostActivity;

public class FeaturedJobPostActivity extends AbstractJobPostActivity {

    public FeaturedJobPostActivity() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A missing extra yields 0.
        searchResultId = getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showListActivity() {
        Intent intent = new Intent(this, FeaturedResultsActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses a results screen already on the back stack and clears
        // the screens above it. The results screen then receives the extras below instead of a
        // fresh copy being created.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.valleno.jobsearch.APPLICATION_COMPLETE", true);
        intent.putExtra("com.valleno.jobsearch.JOB_POST_ID", jobPostId);
        intent.putExtra("com.valleno.jobsearch.LAST_ACTIVITY_LAUNCHED", lastActivityUsed);
        startActivity(intent);
        finish();
    }

    @Override
    protected void moveUp() {

        long prevId = searchDataSource.getPrevFeaturedJobPostId(jobPost.getPostingId());
        // An id of 0 or less means no earlier featured post; the current one stays loaded.
        if (prevId > 0) {
            searchResultId = prevId;
            initUI(prevId, true);
        }
        else {
            showFeaturedActivity();
        }
    }
    @Override
    protected void moveDown() {

        long nextId = searchDataSource.getNextFeaturedJobPostId(jobPost.getPostingId());
        if (nextId > 0) {
            searchResultId = nextId;
            initUI(nextId, true);
        }
        else {
            showFeaturedActivity();
        }
    }

    private void showFeaturedActivity() {
        Intent intent = new Intent(this, FeaturedResultsActivity.class);
        startActivity(intent);
    }

}
