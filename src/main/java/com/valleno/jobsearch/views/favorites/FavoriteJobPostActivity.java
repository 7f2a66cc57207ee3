/*
 * Shows one favorited job post and steps through the favorites from it, using favorite lookups in
 * place of applied-to ones. The id arrives as the JOB_POST_ID extra. moveUp and moveDown look up
 * the adjacent favorite by post date and title. They fall back to FavoriteResultsActivity when
 * there is no neighbour or when the lookup throws a NullPointerException.
 */
package com.valleno.jobsearch.views.favorites;

import android.content.Intent;
import android.os.Bundle;

import com.valleno.jobsearch.AbstractJobPostActivity;

/**
 *  Displays JobPost for Favorite Jobs when the JobPost result is selected from
 *  the List.
 */

public class FavoriteJobPostActivity extends AbstractJobPostActivity {
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate so the base setup sees it; 0 when the extra is absent.
        searchResultId = getIntent().getLongExtra("com.valleno.jobsearch.JOB_POST_ID", 0);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void showListActivity()
    {
        Intent showFavorites = new Intent(FavoriteJobPostActivity.this, FavoriteResultsActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing favorites list back to the top instead of
        // stacking a new one, and finish removes this detail view.
        showFavorites.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        showFavorites.putExtra("com.valleno.jobsearch.APPLICATION_COMPLETE", true);
        showFavorites.putExtra("com.valleno.jobsearch.JOB_POST_ID", this.jobPostId);
        showFavorites.putExtra("com.valleno.jobsearch.LAST_ACTIVITY_LAUNCHED", this.lastActivityUsed);

        startActivity(showFavorites);
        this.finish();
    }

    @Override
    protected void moveUp() {
        try {
            // If jobPost or the data source is null, the NullPointerException raised here is
            // caught below and the user is sent to the list.
            this.searchResultId = this.searchDataSource.getPrevFavoriteJobPostId(this.jobPost.getPostDate(), this.jobPost.getTitle());
            // A positive id redisplays this activity with the neighbouring favorite; 0 or less
            // means there is no neighbour in that direction, and the current post stays loaded.
            if (this.searchResultId > 0) {
                this.initUI(this.searchResultId, true);
            } else {
                this.searchResultId = this.jobPost.getId();
                this.showFavoritesActivity();
            }
        } catch(NullPointerException ex)
        {
            showFavoritesActivity();
        }
    }

    @Override
    protected void moveDown() {
        try {
            // Same lookup as moveUp but for the following favorite, with the same fallback to the
            // list.
            this.searchResultId = this.searchDataSource.getNextFavoriteJobPostId(this.jobPost.getPostDate(), this.jobPost.getTitle());

            if (this.searchResultId > 0) {
                this.initUI(this.searchResultId, true);
            } else {
                this.searchResultId = this.jobPost.getId();
                this.showFavoritesActivity();
            }
        } catch(NullPointerException ex)
        {
            this.showFavoritesActivity();
        }
    }

    /**
     * Opens the list without flags or extras and leaves this activity running.
     */
    private void showFavoritesActivity()
    {
        Intent showFavorites = new Intent(this, FavoriteResultsActivity.class);

        this.startActivity(showFavorites);
    }

}
