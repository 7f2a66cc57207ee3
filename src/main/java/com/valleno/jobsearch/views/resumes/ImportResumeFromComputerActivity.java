/*
 * Tells the user to upload a resume on the web, and offers a sync button that pulls it down to the
 * device. An IncomingHandler registered with the SyncManager singleton forwards each status
 * message to onStatusChange. A non-empty status hides the button and shows the text in a WebView;
 * an empty one brings the button back. The handler is added in initUI and removed in onDestroy,
 * and it holds the activity only weakly. Syncing requires MobileUser.authenticated, otherwise the
 * sign-up and login screen opens.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.JobSearchApplication;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.operations.OnStatusChange;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.user.CreateAccountActivity;

import java.lang.ref.WeakReference;

public class ImportResumeFromComputerActivity extends
		AbstractImportResumeActivity implements OnStatusChange
{
	/**
	 * Kept in a field so onDestroy can unregister the same instance that initUI added.
	 */
	private IncomingHandler handler;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_import_resume_from_computer);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		initUI();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		SyncManager.getInstance(this).removeHandler(handler);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case android.R.id.home:
			finish();
			break;
		default:
		}

		return true;
	}

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void initUI()
	{
		super.initUI();

		try
		{
			WebView topLevelInstruction = (WebView) this
					.findViewById(R.id.ImportResumeHelperText);

			// fontSize comes from the superclass and sets both the body and link text sizes.
			String html = "<html><head> "
					+ "\n"
					+ "<style type=\"text/css\"> "
					+ "\n"
					+ "body {font-family: \"helvetica\"; font-size: "
					+ fontSize
					+ "px;}"
					+ "\n"
					+ "a { color: #0E1E2C; font-size: "
					+ fontSize
					+ "px; }"
					+ "p { color: #555555; text-shadow: 0 1px 0 #FFFFFF; text-align:center;}\n"
					+ "</style> " + "\n" + "</head> "
					+ "\n<p>On your computer, upload your resume at <b>Proven.com</b>."
					+ "</p><p>Then use the button below to sync and your resume will be automatically downloaded.</p>"
					+ "</html>";

			// Colour 0 is fully transparent, letting the layout background show behind the web
			// text.
			topLevelInstruction.setBackgroundColor(0);
			topLevelInstruction.getSettings().setJavaScriptEnabled(true);

			topLevelInstruction.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

			handler = new IncomingHandler(this);
			SyncManager.getInstance(this).addHandler(handler);

			// Applies the current status at once, so the screen is right even when a sync was
			// already running before the handler's first message.
			onStatusChange(SyncManager.getInstance(this).getStatus());
		}
		catch (NullPointerException e)
		{
		}
	}

	@Override
	public void onStatusChange(String status)
	{
		String html = "<html><head> "
				+ "\n"
				+ "<style type=\"text/css\"> "
				+ "\n"
				+ "body {font-family: \"helvetica\"; font-size: 14px;}"
				+ "\n"
				+ "a { color: #555555; font-size: 14px; text-shadow: 0 1px 0 #FFFFFF; }"
				+ "</style> " + "\n"
				+ "</head> " + "\n"
				+ "<p style='text-align: center;'>";

		Button syncButton = (Button) findViewById(R.id.SyncButton);
		WebView syncWebText = (WebView) findViewById(R.id.SyncText);

		syncWebText.setBackgroundColor(0);

		// An empty status means no sync is in progress; a non-null value is required here.
		if (status.length() > 0)
		{
			syncButton.setVisibility(View.GONE);
			syncWebText.setVisibility(View.VISIBLE);

			html += status;

			html += "</p></html>";
		}
		else
		{
			syncButton.setVisibility(View.VISIBLE);
			syncWebText.setVisibility(View.GONE);
		}

		// Displays the proper content on the web view.
		syncWebText.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		syncWebText.reload();
	}

	public void syncAccount(View button)
	{
		if (MobileUser.authenticated == true)
		{
			// A tap while a sync is running does nothing and shows no toast.
			if (SyncManager.getInstance(this).isCurrentlySyncing() == false)
			{
				CheckpointLogger.getInstance().passCheckpoint(
						"Manual Web Sync");

				JobSearchApplication application = (JobSearchApplication) getApplication();
				application.syncData();

				Toast.makeText(this, "Syncing with Proven.com",
						Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			// User isn't logged in, take them to create an account.
			Intent intent = new Intent(this, CreateAccountActivity.class);
			startActivity(intent);
		}
	}

	static class IncomingHandler extends Handler
	{
		/**
		 * A weak reference keeps queued messages from holding a destroyed activity in memory; once
		 * it is collected, get returns null and the message is dropped.
		 */
		private final WeakReference<ImportResumeFromComputerActivity> mActivity;

		IncomingHandler(ImportResumeFromComputerActivity activity)
		{
			mActivity = new WeakReference<ImportResumeFromComputerActivity>(
					activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			ImportResumeFromComputerActivity activity = mActivity.get();
			if (activity != null)
			{
				// The message object's toString becomes the status text, so every status message
				// must carry a non-null obj.
				activity.onStatusChange(msg.obj.toString());
			}
		}
	}
}
