/*
 * A share screen whose back action unlocks the search tip after the third follow-through share,
 * then finishes and returns RESULT_OK to the caller.
 */
package com.valleno.jobsearch;

import android.content.Intent;
import android.content.SharedPreferences;

import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.AbstractShareProvenActivity;

public class InviteFriendsActivity extends AbstractShareProvenActivity {
	@Override
	public void goBack() {
		
		// followThroughCheckpoint is null when the caller sets none. The unlocked flag is also
		// stored under tip_search so that it survives restarts.
		if ("Follow Through Share 3".equals(followThroughCheckpoint)) {
			MobileUser.searchTipUnlocked = true;
			SharedPreferences.Editor editor = getSharedPreferences("proven.properties", MODE_PRIVATE).edit();
			editor.putBoolean("tip_search", MobileUser.searchTipUnlocked);
			editor.commit();			
		}
		
		Intent intent = new Intent(this, SearchActivity.class);
		intent.putExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", true);
		setResult(RESULT_OK, intent);
		finish();
	}
}
