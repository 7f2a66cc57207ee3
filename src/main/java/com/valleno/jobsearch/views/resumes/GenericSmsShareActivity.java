/*
 * Marks sharing as finished when the user leaves the share screen, recording it both in the
 * "proven.properties" preferences file and in MobileUser.shareComplete before closing.
 */
package com.valleno.jobsearch.views.resumes;

import android.content.SharedPreferences;

import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.AbstractShareProvenActivity;

public class GenericSmsShareActivity extends AbstractShareProvenActivity
{
	@Override
	public void goBack()
	{
		SharedPreferences sharedPropertiesFile = this.getSharedPreferences(
				"proven.properties", MODE_PRIVATE);
		SharedPreferences.Editor shareEditor = sharedPropertiesFile.edit();
		shareEditor.putBoolean("share_complete", true);
		shareEditor.commit();

		MobileUser.shareComplete = true;

		finish();
	}
}
