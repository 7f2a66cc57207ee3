/*
 * Shows one stored job post and hosts the actions on it: favoriting, sharing by email or text,
 * marking it as applied and starting an email application. The post is loaded through
 * searchDataSource by searchResultId, and a render helper is chosen from the post's URL. onResume
 * reloads the post, sets which button bar shows and calls initUI, which reloads again whenever it
 * is given a different id. Craigslist posts get a bottom button bar plus a top bar revealed by
 * scrolling, while other posts show only the top bar and let Back step through the web view's
 * history. Most user actions pass a CheckpointLogger checkpoint before acting.
 */
package com.valleno.jobsearch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Application;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.operations.SyncManager;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.Constants;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.util.ViewHelper;
import com.valleno.jobsearch.views.applicationprocess.ChooseResumeActivity;
import com.valleno.jobsearch.views.jobpost.AbstractJobPostHelper;
import com.valleno.jobsearch.views.jobpost.JobPostFactory;
import com.valleno.jobsearch.views.utility.CustomerSupportActivity;
import com.valleno.jobsearch.views.utility.ScrollViewListener;
import com.valleno.jobsearch.views.widget.ObservableScrollView;

import java.util.Hashtable;

@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
public abstract class AbstractJobPostActivity extends AbstractApplicationActivity {

	public static final String JOB_POST_ID = "com.valleno.jobsearch.JOB_POST_ID";
	public static final String SCROLL_LOCATION = "com.valleno.jobsearch.SCROLL_LOCATION";
	public static final String LAST_ACTIVITY_LAUNCHED = "com.valleno.jobsearch.LAST_ACTIVITY_LAUNCHED";
	public static final int SHARE_EMAIL_INTENT_RESULT = 3;
	// Screen Y coordinate in pixels of the details text, compared against getLocationOnScreen in
	// the scroll listener: at y = 150 the top buttons show, at y = 300 they are hidden.
	private static int MAX_LOCATION_FOR_BUTTON_CHANGE = 220;
	
	// Current post; null until a lookup succeeds, and many methods below dereference it without a
	// check.
	protected SearchResult jobPost;
	// Saved and restored with the instance state but never read in this class.
	protected long queryId;
	// Id of the post to show; restored from the instance state and stored into the inherited
	// jobPostId before applying.
	protected long searchResultId;
	// Passed unchanged to the helper's render call; nothing in this class assigns it.
	protected String baseUrl;

	// Built on first use in showApplyDialog and reused afterwards, so its listeners are attached
	// only once.
	private Dialog applyDialog;
	// Replaced by a new Dialog on every showShareDialog call.
	private Dialog shareDialog;
	private AbstractJobPostHelper jobPostHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_job_post);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		searchDataSource = new SearchDataSource(this);
		searchDataSource.open();
		// Uses whatever searchResultId holds at this point; onResume loads the post again, so that
		// later lookup is the one the screen shows.
		jobPost = searchDataSource.getJobPost(searchResultId);
		initHelper();
		
		ObservableScrollView scrollView = (ObservableScrollView) findViewById(R.id.ScrollContainer);
		
		// Only craigslist posts react to scrolling: the top button bar appears once the details
		// text has scrolled above the threshold and disappears again when it comes back below.
		scrollView.setScrollViewListener(new ScrollViewListener() {

			@Override
			public void onScrollChanged(ObservableScrollView scrollView,
										int x, int y, int oldx, int oldy) {
				
				if(jobPost!=null && jobPost.getUrl().contains("craigslist.org")) {
					View topButtonView = findViewById(R.id.TopButtonContainer);
					View detailsView = findViewById(R.id.DetailsContainerText);
					int location[] = new int[2];
					detailsView.getLocationOnScreen(location);
					
					// The two branches cover every value, so each scroll event sets the visibility
					// one way or the other.
					if(location[1]<MAX_LOCATION_FOR_BUTTON_CHANGE) {
						topButtonView.setVisibility(View.VISIBLE);
					} else if(location[1]>= MAX_LOCATION_FOR_BUTTON_CHANGE) {
						topButtonView.setVisibility(View.GONE);
					}
				}
			}
		});
		
		View shareButton = findViewById(R.id.ShareButton);
		Button supportButton = (Button) findViewById(R.id.SupportButton);
		supportButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSupport();
			}
			
		});
		
		shareButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showShareDialog();
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onRestoreInstanceState, so a restored searchResultId takes effect here.
		jobPost = searchDataSource.getJobPost(searchResultId);
		View topButtonView = findViewById(R.id.TopButtonContainer);
		View buttonView = findViewById(R.id.ButtonContainer);
		
		// Matches any URL containing "craigslist", while the scroll listener and onKeyDown test
		// "craigslist.org"; the two checks agree only when the URL has that full domain.
		if(jobPost!=null && jobPost.getUrl().contains("craigslist")) {
			topButtonView.setVisibility(View.GONE);
			buttonView.setVisibility(View.VISIBLE);
		} else {
			topButtonView.setVisibility(View.VISIBLE);
			buttonView.setVisibility(View.GONE);
		}
		
		initUI(searchResultId, true);

	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Android calls this only when a saved state exists, and calls it after onCreate.
		searchResultId = savedInstanceState.getLong(JOB_POST_ID);
		queryId = savedInstanceState.getLong("com.valleno.jobsearch.SEARCH_QUERY_ID");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong(JOB_POST_ID, searchResultId);
		// This key is written as a literal rather than a constant, so both methods must keep the
		// same string.
		outState.putLong("com.valleno.jobsearch.SEARCH_QUERY_ID", queryId);
		super.onSaveInstanceState(outState);
	}
	
	private void showSupport() {
		Intent intent = new Intent(AbstractJobPostActivity.this,
				CustomerSupportActivity.class);
		this.startActivity(intent);
		
	}
	
	// Flips the favorite flag, saves the post, restyles both the bottom and the top favorite
	// controls, then starts a favorites sync; jobPost must be non-null.
	public void toggleFavorite(View view) {
		jobPost.setFavorite(!jobPost.isFavorite());
		searchDataSource.saveSearchResult(jobPost);
		TextView favoriteText = (TextView) findViewById(R.id.FavoriteText);
		ImageView favoriteImage = (ImageView) findViewById(R.id.FavoriteImage);
		
		TextView topFavoriteText = (TextView) findViewById(R.id.TopFavoriteText);
		ImageView topFavoriteImage = (ImageView) findViewById(R.id.TopFavoriteImage);
		if (jobPost.isFavorite()) {
			favoriteImage.setImageResource(R.drawable.ic_favorite_dark);
			favoriteText.setTextColor(Color.parseColor("#333333"));
			topFavoriteImage.setImageResource(R.drawable.ic_favorite_dark);
			topFavoriteText.setTextColor(Color.parseColor("#333333"));
			Toast.makeText(this, "Saved to Favorites", Toast.LENGTH_SHORT)
					.show();
		} else {
			Drawable star = getResources().getDrawable(R.drawable.ic_favorite_dark);
			// mutate gives this drawable its own state, so the dimming (alpha 70 of 255) does not
			// spread to other uses of the same icon.
			star.mutate().setAlpha(70);
			favoriteImage.setImageDrawable(star);
			favoriteText.setTextColor(Color.parseColor("#777777"));
			topFavoriteImage.setImageDrawable(star);
			topFavoriteText.setTextColor(Color.parseColor("#777777"));
			Toast.makeText(this, "Removed from Favorites", Toast.LENGTH_SHORT)
					.show();
		}
		SyncManager.getInstance(this).doFavoritesSync();
		
		// Only adding a favorite is logged; removing one passes no checkpoint.
		if(jobPost.isFavorite()) {
			Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put("URL", jobPost.getUrl());
			CheckpointLogger.getInstance().passCheckpoint("Star Job", properties);
		}
	}

	// Picks the render helper from the post's URL: 2 for "simplyhired.com", 1 for "beyond.com" and
	// 0 for anything else, including a null post; simplyhired is tested first.
	private void initHelper() {
		if (jobPost!=null && jobPost.getUrl().contains("simplyhired.com")) {
			jobPostHelper = JobPostFactory.getInstance().getJobPostHelper(this,
					2);
		} else if(jobPost != null && jobPost.getUrl().contains("beyond.com")) {
			jobPostHelper = JobPostFactory.getInstance().getJobPostHelper(this, 1);
		} else {
			jobPostHelper = JobPostFactory.getInstance().getJobPostHelper(this,
					0);

		}
	}

	// Reloads the post and helper only when none is loaded or the id differs, then marks the post
	// as viewed, styles the favorite controls, renders it and logs the view; first is passed
	// through to the helper.
	protected void initUI(long searchResultId, boolean first) {
		if (jobPost == null || searchResultId != jobPost.getId()) {
			jobPost = searchDataSource.getJobPost(searchResultId);
			initHelper();
		}

		updateViewState();
		// A NullPointerException anywhere below, such as from a null post or a missing view,
		// silently ends the update, so rendering, the title and the view log may all be skipped.
		try {
			TextView favoriteText = (TextView) findViewById(R.id.FavoriteText);
			ImageView favoriteImage = (ImageView) findViewById(R.id.FavoriteImage);
			
			TextView topFavoriteText = (TextView) findViewById(R.id.TopFavoriteText);
			ImageView topFavoriteImage = (ImageView) findViewById(R.id.TopFavoriteImage);
			if (jobPost.isFavorite()) {
				favoriteText.setTextColor(Color.parseColor("#333333"));
				favoriteImage.setImageResource(R.drawable.ic_favorite_dark);
				topFavoriteText.setTextColor(Color.parseColor("#333333"));
				topFavoriteImage.setImageResource(R.drawable.ic_favorite_dark);
			} else {
				Drawable star = getResources().getDrawable(R.drawable.ic_favorite_dark);
				star.mutate().setAlpha(70);
				favoriteText.setTextColor(Color.parseColor("#777777"));
				favoriteImage.setImageDrawable(star);
				topFavoriteText.setTextColor(Color.parseColor("#777777"));
				topFavoriteImage.setImageDrawable(star);
			}
			jobPostHelper.render(jobPost, first, baseUrl);
			// Titles may hold HTML markup, so the title is converted before it is shown.
			setTitle(Html.fromHtml(jobPost.getTitle()));
			logViewEvent();
		} catch (NullPointerException np) {
		}

	}
	
	private void logViewEvent() {
		if(jobPost!=null) {
			Hashtable<String, String> properties = new Hashtable<String, String>();
			properties.put("url", jobPost.getUrl());
			properties.put("type", jobPost.getSource()==null ? "" : jobPost.getSource());
			// -1 when the launching intent carries no position extra.
			int position = getIntent().getIntExtra("com.valleno.jobsearch.JOB_POST_POSITION", -1);
			properties.put("position", position+"");
			properties.put("default_search_type", getIntent().getBooleanExtra("com.valleno.jobsearch.DEFAULT_QUERY", false) ? "yes" : "no");
			CheckpointLogger.getInstance().passCheckpoint("Job Viewed", properties);
		}
		
	}

	// Runs only for posts not yet marked as viewed: the flag is saved on a background thread,
	// while the viewed counter is raised and stored right away.
	private void updateViewState() {
		if (jobPost != null && !jobPost.isBeenViewed()) {
			try {
				AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {

					@Override
					protected Object doInBackground(Object... params) {

						// Checks jobPost again because the field can change before the background
						// thread runs.
						if (jobPost != null) {
							jobPost.setBeenViewed(true);
							searchDataSource.saveSearchResult(jobPost);
						}

						return "";
					}
				};

				task.execute();
				MobileUser.jobsViewed += 1;
				SharedPreferences.Editor editor = getSharedPreferences("proven.properties", MODE_PRIVATE).edit();
				editor.putInt("jobs_viewed", MobileUser.jobsViewed);
				// commit writes synchronously, so the stored count matches MobileUser.jobsViewed
				// when this returns.
				editor.commit();
			} catch (Exception ex) {

			}
		}

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For non-craigslist posts, Back first steps back through the description web view's
		// history and leaves the activity only when that history is empty.
		if(jobPost != null && !jobPost.getUrl().contains("craigslist.org")) {
			WebView webView = (WebView) findViewById(R.id.DefaultJobDescriptionText);
			if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
				webView.goBack();
				return true;
			}
		}		
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only EMAIL_INTENT_RESULT is handled; other results are ignored and super is not called.
		switch (requestCode) {
		case EMAIL_INTENT_RESULT:
			try{
				showApplicationSentPrompt();
			} catch(Exception ex) {
				
			}
			
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.activity_job_post, menu);
		return true;
	}

	// Each handled item passes a checkpoint with flow "1" before acting; the super result is
	// returned in every case.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		String action = "";
		Hashtable<String,String> properties = new Hashtable<String,String>();
		properties.put("flow", "1");
		switch(item.getItemId()) {
		// Respond to the action bar's Up/Home button
		case android.R.id.home:
			action = "Home";
			CheckpointLogger.getInstance().passCheckpoint(action, properties);
			finish();
			break;
		case R.id.menu_up:
			action = "Up";
			CheckpointLogger.getInstance().passCheckpoint(action, properties);
			moveUp();
			break;
		case R.id.menu_down:
			action = "Down";
			CheckpointLogger.getInstance().passCheckpoint(action, properties);
			moveDown();
			break;
		case R.id.menu_share:
			action = "Share";
			CheckpointLogger.getInstance().passCheckpoint(action, properties);
			showShareDialog();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	// Implemented by subclasses to move to another post in response to the Up and Down menu items.
	protected abstract void moveUp();

	protected abstract void moveDown();
	
	// Asks the user to pick an email app; a null result means none was found, and any other result
	// is used as the ResolveInfo of the chosen app.
	private void shareJobEmail(final String type) {
		ViewHelper.getEmailClient("Share job with...",
				this, new OnTaskCompleted() {

					@Override
					public void onTaskCompleted(Object object) {
						if(object == null) {
							ViewHelper.showNoEmailClientFound(AbstractJobPostActivity.this);
						} else {
							showShareEmail(type, (ResolveInfo) object);
						}						
					}
			
		});
	}

	private void showShareEmail(final String type, ResolveInfo resolveInfo) {
		ActivityInfo activity=resolveInfo.activityInfo;
				
		// Targeting the chosen app's component makes the send intent open that app directly rather
		// than a chooser.
		ComponentName name=new ComponentName(activity.applicationInfo.packageName, activity.name);
		Intent i=new Intent(android.content.Intent.ACTION_SEND);
				
		i.setComponent(name);
		i.putExtra(Intent.EXTRA_SUBJECT, jobPost.getTitle());
		// Only the "myself" type fills in a recipient, and only when the user has a non-empty
		// email; the shown callers pass "default", which leaves the recipient empty.
		if(type.equals("myself")) {
			if(MobileUser.user.getEmail()!=null && MobileUser.user.getEmail().length()>0) {
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {MobileUser.user.getEmail()});
			}
		}

		// The shared link is the share URL prefix followed by the post's own URL.
		String url = Constants.getShareUrl()+jobPost.getUrl();
		String message = "I found this job for you using the <a href=\""+Constants.getShareLink("35610")+"\">Proven Job Search App</a>: <a href=\""+url+"\">"+url+"</a><br/><br/><br/><b>Download the app</b>: <a href=\""+Constants.getShareLink("35610")+"\">"+Constants.getShareLink("35610")+"</a>";
		i.setType("text/html");
		i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(message));

		
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("URL", jobPost.getUrl());
		properties.put("type", "email");
		properties.put("email_type", type);
		CheckpointLogger.getInstance().passCheckpoint(
				"Share Job", 
				properties);
		
		startActivity(i);
	}

	private void shareJobText() {
		Hashtable<String, String> properties = new Hashtable<String, String>();
		properties.put("URL", jobPost.getUrl());
		properties.put("type", "sms");
		CheckpointLogger.getInstance().passCheckpoint(
				"Share Job", 
				properties);
		String url = Constants.getShareUrl()+jobPost.getUrl();
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", "I found this job for you using the Proven Job Search App: "+url); 
		// This MIME type together with the "sms_body" extra opens the messaging app with the text
		// filled in.
		sendIntent.setType("vnd.android-dir/mms-sms");
		startActivity(sendIntent);
	}
	
	// Hands off to showApplicationSentPrompt, asking first when the post already has an
	// application; the inherited jobPostId is set first so later steps use this post, and the
	// resume id -1 records it as sent without a resume.
	public void markAsApplied(View v) {
		jobPostId = searchResultId;
		currentResumeId = -1;

		if(jobPost.isHasApplication()) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			// set dialog message
			dialogBuilder.setMessage("You already marked this as applied. Did you apply again?");
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
							showApplicationSentPrompt();
							
						}
					});
			dialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int id) {
							dialog.cancel();
						}
					});
	
			AlertDialog alertDialog = dialogBuilder.create();
			// A failure to show the dialog is ignored, leaving the post unchanged.
			try {
				alertDialog.show();
			}
			catch(Exception e) {
				
			}
		} else {
			showApplicationSentPrompt();
		}
	}
	
	// Builds a new share dialog each time, set up for the current post: its first button marks a
	// non-craigslist post as applied, or starts an application for a craigslist post.
	private void showShareDialog() {
		
		shareDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
		shareDialog.setTitle("Job share menu");
		shareDialog.setContentView(R.layout.dialog_share_job);
		
		Button button = (Button) shareDialog.findViewById(R.id.ButtonApply);
		button.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				if(!jobPost.getUrl().contains("craigslist.org")) {
					markAsApplied(null);
				}
				else {
					startApplicationProcess(null);
				}
				
			}
		});
		if(!jobPost.getUrl().contains("craigslist.org")) {
			button.setText("Mark as Applied");
		}
		else {
			button.setText("Apply Now");
		}
		
		// Blue marks a post that already has an application, and green marks one that does not.
		if(jobPost.isHasApplication()) {
			button.setBackgroundResource(R.drawable.blue_rounded_with_border);
		}
		else {
			button.setBackgroundResource(R.drawable.green_rounded_with_border);
		}
		
		ImageView favoriteImage = (ImageView) shareDialog.findViewById(R.id.FavoriteImage);
		TextView favoriteText = (TextView) shareDialog.findViewById(R.id.FavoriteText);
		if (jobPost.isFavorite()) {
			favoriteImage.setImageResource(R.drawable.ic_favorite_dark);
			favoriteText.setTextColor(Color.parseColor("#333333"));
		} else {
			Drawable star = getResources().getDrawable(R.drawable.ic_favorite_dark);
			star.mutate().setAlpha(70);
			favoriteImage.setImageDrawable(star);
			favoriteText.setTextColor(Color.parseColor("#777777"));
		}
		
		
		
		View favoriteButton = shareDialog.findViewById(R.id.ButtonFavorite);
		favoriteButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				shareDialog.dismiss();
				toggleFavorite(null);
				
			}
		});
		
		Button emailButton = (Button) shareDialog.findViewById(R.id.ButtonEmailShare);

		emailButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				shareJobEmail("default");
				
				shareDialog.dismiss();
			}
		});
		
		Button textButton = (Button) shareDialog.findViewById(R.id.ButtonTextFriend);
		
		// The text button is skipped when the layout lacks it, and hidden on devices without
		// telephony.
		if (textButton!=null) {
			if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
				textButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						shareJobText();
						shareDialog.dismiss();
					}
				});
			} else {
				textButton.setVisibility(View.GONE);
			}
		}

		Button cancelButton = (Button) shareDialog.findViewById(R.id.ButtonCancel);
		cancelButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Hashtable<String,String> properties = new Hashtable<String,String>();
				properties.put("flow", "1");
				String action = "Cancel Share";
				CheckpointLogger.getInstance().passCheckpoint(action, properties);
				shareDialog.dismiss();
			}
		});
		
		try {
			shareDialog.show();
		} catch(Exception ex) {}
	}
	
	// Quick apply reuses the last application's cover letter, resume and resume format for this
	// post, then opens the email application step; getLastApplication must not return null.
	private void prepareApplication() {
		CheckpointLogger.getInstance().passCheckpoint(
				"Started Quick Apply");

		Application lastApplication = searchDataSource.getLastApplication();

		currentLetterId = lastApplication.getCoverLetterId();
		currentResumeId = lastApplication.getResumeId();
		resumeFormat = lastApplication.getResumeFormat();
		jobPostId = searchResultId;
	
		currentCoverLetter = searchDataSource.getCoverLetterById(lastApplication
					.getCoverLetterId());

		showEmailApplication();
	}
	
	private void showApplyDialog() {
		// Quick apply is offered only when at least one saved application has a resume; otherwise
		// the user goes straight to choosing a resume.
		if(searchDataSource.getApplicationCountWithResume()>0) {
			if(applyDialog==null) {
				applyDialog = new Dialog(this, android.R.style.Theme_Holo_Dialog);
				applyDialog.setTitle("Apply to job...");
				applyDialog.setContentView(R.layout.dialog_apply_to_job);
				
				Button quickApplyButton = (Button) applyDialog.findViewById(R.id.ButtonQuickApply);
				quickApplyButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						applyDialog.dismiss();
						CheckpointLogger.getInstance().passCheckpoint("Started Job Application");
						prepareApplication();
					}
				});
				
				Button newApplicationButton = (Button) applyDialog.findViewById(R.id.ButtonNewApplication);
				newApplicationButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						applyDialog.dismiss();
						CheckpointLogger.getInstance().passCheckpoint("Started Job Application");
						showAttachResumeActivity();
					}
				});
				Button cancelButton = (Button) applyDialog.findViewById(R.id.ButtonCancel);
				cancelButton.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						applyDialog.dismiss();				
					}
				});
			}
			applyDialog.show();
		}
		else {
			showAttachResumeActivity();
		}
	}
	
	// A post without an email address cannot be applied to in the app, so only an instruction
	// dialog is shown; a post already applied to needs a confirmation before the apply dialog
	// appears.
	public void startApplicationProcess(View view) {
		
		if (jobPost==null || jobPost.getEmail() == null
				|| jobPost.getEmail().length() <= 0) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			// set dialog message
			dialogBuilder.setMessage("To apply to this job, please follow the instructions in the job description.");
			dialogBuilder.setCancelable(false);
			dialogBuilder.setPositiveButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alertDialog = dialogBuilder.create();
			alertDialog.show();
		} else {

			if (jobPost.isHasApplication()) {
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
				// set dialog message
				dialogBuilder
						.setMessage("Are you sure you want to apply for this job again?");
				dialogBuilder.setCancelable(false);
				dialogBuilder.setPositiveButton("Re-apply",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								showApplyDialog();
							}
						});
				dialogBuilder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				AlertDialog alertDialog = dialogBuilder.create();
				alertDialog.show();
			}
			else{

				showApplyDialog();
			}
		}
	}
	private void showAttachResumeActivity() {
		Intent intent = new Intent(AbstractJobPostActivity.this,
				ChooseResumeActivity.class);
		// The post id travels under JOB_POST_ID so that ChooseResumeActivity can find the post.
		intent.putExtra(JOB_POST_ID, jobPost.getId());
		this.startActivity(intent);
	}

}
