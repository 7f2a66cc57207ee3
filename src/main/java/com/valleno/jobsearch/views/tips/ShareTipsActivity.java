/*
 * Ends a share flow and unlocks the search tips when enough shares went out.
 */
package com.valleno.jobsearch.views.tips;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.AbstractShareProvenActivity;

public class ShareTipsActivity extends AbstractShareProvenActivity
{
	@Override
	public void goBack()
	{
		// totalSent, totalToSend and shareThreshold are inherited; with a threshold of 3, sending
		// 4 of 4 unlocks, while 2 of 2 or 3 of 4 does not.
		if(totalSent >= shareThreshold && totalSent == totalToSend)
		{
			MobileUser.searchTipUnlocked = true;
			
			// persist the unlocked state
			SharedPreferences preferences = this.getSharedPreferences("proven.properties", MODE_PRIVATE);
			// create a new editor to make changes to preferences
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("tip_search", MobileUser.searchTipUnlocked);
			// commit writes synchronously, so the unlock is stored before the activity finishes.
			editor.commit(); // apply changes
		}
		
		Intent intent = new Intent(this, JobTipsActivity.class);
		intent.putExtra("com.valleno.jobsearch.FINISH_THIS_ACTIVITY", true);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
