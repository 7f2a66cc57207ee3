/*
 * Shows a resume as HTML, passed in through the intent, in a zoomable WebView and lets the user
 * export it as a file. Export goes straight to ProvenResumeConverter when the resume is unlocked.
 * A locked resume first opens UnlockResumeActivity for a result, and onActivityResult exports only
 * when that screen returns its finish flag set. A single progressDialog field is shared by the
 * page-loading client and the export, and each creates a dialog only when the field is null.
 */
package com.valleno.jobsearch.views.resumes;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.AbstractBaseActivity;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.db.ProvenResumeDataSource;
import com.valleno.jobsearch.models.ProvenResume;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.network.ProvenResumeConverter;
import com.valleno.jobsearch.util.CheckpointLogger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

@SuppressWarnings("deprecation")
public class ResumePreviewActivity extends AbstractBaseActivity {

    /**
     * Request code for the unlock screen, matched in onActivityResult.
     */
    private static final int SHARE_RESUME_RESULT = 0;
    private ProgressDialog progressDialog;
    private ProvenResume resume;
    private ProvenResumeDataSource dataSource;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resume_preview);

        dataSource = new ProvenResumeDataSource(this);
        dataSource.open();

        String html = getIntent().getStringExtra("com.valleno.jobsearch.RESUME_PREVIEW_HTML");
        long resumeId = getIntent().getLongExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", 0);

        // Loaded once; its lock state decides the export path and its id is passed to the
        // converter.
        resume = dataSource.getResume(resumeId);

        WebView resumePreview = (WebView) findViewById(R.id.ResumePreview);
        // The wide viewport, zoom controls and initial scale of 70 percent make the page start
        // zoomed out with room to zoom in.
        resumePreview.getSettings().setJavaScriptEnabled(true);
        resumePreview.getSettings().setUseWideViewPort(true);
        resumePreview.getSettings().setBuiltInZoomControls(true);
        resumePreview.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        resumePreview.setInitialScale(70);
        resumePreview.setWebViewClient(new MyWebViewClient());

        try {
            // URLEncoder turns spaces into '+' and a literal '+' into "%2B", so replacing '+'
            // restores only the spaces; "a b+c" becomes "a+b%2Bc" and then "a b%2Bc" before
            // loadData.
            resumePreview.loadData(URLEncoder.encode(html, "UTF-8").replaceAll("\\+", " "),
                    "text/html", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        CheckpointLogger.getInstance().passCheckpoint("Show Resume Preview");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch (requestCode) {

            // If the unlock screen returns no data intent, the exception is caught and nothing is
            // exported.
            case SHARE_RESUME_RESULT:

                try {

                    // check whether the unlock finished
                    boolean complete = data.getBooleanExtra(
                            "com.valleno.jobsearch.FINISH_THIS_ACTIVITY", false);

                    if (complete) {

                        // The unlock screen stored the new lock state; reread it for the next export.
                        resume = dataSource.getResume(resume.getId());
                        exportResumeAsFile();
                    }

                } catch (Exception e) {

                }

                break;

        }
    }

    /**
     * Reuses a dialog that is already showing, or creates one, and passes it to the converter; the
     * callback clears the field so the next export or page load creates a new dialog.
     */
    private void exportResumeAsFile() {

        if (progressDialog == null) {

            progressDialog = ProgressDialog.show(this, "", "Preparing resume");
        }

        ProvenResumeConverter.exportResumeAsFile(resume.getId(), this, progressDialog,
                new OnTaskCompleted() {

                    @Override
                    public void onTaskCompleted(Object object) {

                        progressDialog = null;
                    }
                });
    }

    public void exportResume() {

        // A locked resume is exported only after the unlock screen reports completion through
        // onActivityResult.
        if (resume.isLocked()) {

            Intent intent = new Intent(this, UnlockResumeActivity.class);
            intent.putExtra("com.valleno.jobsearch.PROVEN_RESUME_ID", resume.getId());
            startActivityForResult(intent, SHARE_RESUME_RESULT);
        } else {

            exportResumeAsFile();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getSupportMenuInflater().inflate(R.menu.activity_creation_resume_sections, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                finish();
                break;
            case R.id.menu_export_resume:
                exportResume();
                break;

        }
        return true;
    }

    // Webview client that keeps links inside the web view and shows a progress
    // dialog while a page loads
    private class MyWebViewClient extends WebViewClient {

        /**
         * Returning false lets the WebView load the link itself instead of handing it to another
         * app.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            // Showing the dialog fails with BadTokenException while the window is not yet usable;
            // the dialog is then skipped.
            if (progressDialog == null) {
                try {
                    progressDialog = ProgressDialog.show(ResumePreviewActivity.this, "",
                            "Loading...");
                } catch (WindowManager.BadTokenException e) {

                }
            }
        };

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Clearing the field lets the next page start show a fresh dialog.
            if (progressDialog != null) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {

                }
            }
        }
    }
}
