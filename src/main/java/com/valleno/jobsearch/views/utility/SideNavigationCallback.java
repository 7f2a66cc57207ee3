/*
 * Routes side-menu taps to the matching screens, starting each one from whichever activity last
 * registered itself. One shared instance exists. getInstance creates it on first use and replaces
 * the stored activity on every call, so a screen must call it, or setCurrentActivity, when it
 * takes over the menu; otherwise taps start from an older activity. The log-in item chooses
 * between the sign-up screen and the profile editor from the authentication flag.
 */
package com.valleno.jobsearch.views.utility;

import android.app.Activity;
import android.content.Intent;

import com.devspark.sidenavigation.ISideNavigationCallback;
import com.devspark.sidenavigation.SideNavigationView;
import com.valleno.jobsearch.CoverLetterListActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.ResumeListActivity;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.appliedto.AppliedToResultsActivity;
import com.valleno.jobsearch.views.favorites.FavoriteResultsActivity;
import com.valleno.jobsearch.views.featured.FeaturedResultsActivity;
import com.valleno.jobsearch.views.tips.BlogActivity;
import com.valleno.jobsearch.views.tips.JobTipsActivity;
import com.valleno.jobsearch.views.user.EditProfileActivity;
import com.valleno.jobsearch.views.user.ProvenSignupLoginScreenActivity;

/**
 * This class handles the callback from the side menu and is a singleton
 * 
 */
public class SideNavigationCallback implements ISideNavigationCallback {
	/**
	 * Context and launcher for every intent; because all screens share one instance, the last
	 * value set wins.
	 */
	private Activity currentActivity;
	private static SideNavigationCallback sideNavigation = null;
	
	// we use a private constructor and a static method to return our instance so that only one instance is created 
	private SideNavigationCallback() { }
	public static SideNavigationCallback getInstance( Activity activity, SideNavigationView sideNavigationView ) {
		if ( sideNavigation == null ) {
			sideNavigation = new SideNavigationCallback();
		}
		// Set on every call, not only on creation, so the caller becomes the activity that menu
		// taps start from.
		sideNavigation.currentActivity = activity;
		
		return sideNavigation;
	}
	
	/**
	 * Has the same effect as the assignment in getInstance, for callers that already hold the
	 * instance.
	 */
	public void setCurrentActivity( Activity activity ) {
		this.currentActivity = activity;
	}
	
	/**
	 * Each case starts its screen on top of currentActivity without finishing it; ids with no case
	 * do nothing.
	 */
	@Override
	public void onSideNavigationItemClick(int itemId) {
		// go to the correct activity for each menu item
		switch (itemId) {
			case R.id.side_navigation_blog:
				Intent blogIntent = new Intent( currentActivity, BlogActivity.class );
				currentActivity.startActivity(blogIntent);
				break;
			case R.id.side_navigation_tips:
				Intent tipsIntent = new Intent( currentActivity, JobTipsActivity.class );
				currentActivity.startActivity(tipsIntent);
				break;
			case R.id.side_navigation_search:
				Intent searchIntent = new Intent( currentActivity, SearchActivity.class );
				currentActivity.startActivity(searchIntent);
				break;
			case R.id.side_navigation_favorites:
				Intent favoritesIntent = new Intent( currentActivity, FavoriteResultsActivity.class );
				currentActivity.startActivity(favoritesIntent);			
				break;
			case R.id.side_navigation_applied_to:
				Intent appliedToIntent = new Intent( currentActivity, AppliedToResultsActivity.class );
				currentActivity.startActivity(appliedToIntent);			
				break;	
			case R.id.side_navigation_featured:
				Intent featuredIntent = new Intent( currentActivity, FeaturedResultsActivity.class );
				currentActivity.startActivity(featuredIntent);
				break;
			case R.id.side_navigation_resumes:
				Intent resumeListIntent = new Intent( currentActivity, ResumeListActivity.class );
				currentActivity.startActivity(resumeListIntent);			
				break;	
			case R.id.side_navigation_cover_letters:
				Intent coverLetterListIntent = new Intent( currentActivity, CoverLetterListActivity.class );
				currentActivity.startActivity(coverLetterListIntent);			
				break;	
			case R.id.side_navigation_feedback:
				Intent customerSupportIntent = new Intent( currentActivity, CustomerSupportActivity.class );
				currentActivity.startActivity(customerSupportIntent);			
				break;
			// Does nothing when the current screen is already the sign-up or log-in screen.
			// Otherwise an authenticated user goes to profile editing, and anyone else goes to
			// sign up or log in.
			case R.id.side_navigation_log_in:
				// If we're already on the sign up / log in screen, don't go there again
				if ( !currentActivity.getClass().equals( ProvenSignupLoginScreenActivity.class ) ) {
					if ( !MobileUser.authenticated ) {
						// if we aren't logged in, show the sign up or log in activity		
						Intent logInIntent = new Intent( currentActivity, ProvenSignupLoginScreenActivity.class );
						currentActivity.startActivity(logInIntent);
					}
					else {
						Intent profileIntent = new Intent( currentActivity, EditProfileActivity.class );
						currentActivity.startActivity(profileIntent);			
					}
				}
				
				break;
				
		}
	}
}
