package com.valleno.jobsearch.views.jobpost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.models.SearchResult;

/**
 * Renders SimplyHired and Beyond posts: the posting's own page is shown in the default
 * description WebView, which keeps link navigation inside, so Back steps through its history.
 */
@SuppressLint("SetJavaScriptEnabled")
public class SimplyHiredJobPostHelper extends AbstractJobPostHelper {
    private ProgressDialog progressDialog;
    /**
     * The page is loaded again only when the post changes, so returning to the screen keeps the
     * WebView's history.
     */
    private String loadedUrl;

    public SimplyHiredJobPostHelper(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void render(SearchResult jobPost, boolean bind, String baseUrl) {
        this.jobPost = jobPost;
        initButtons();

        findViewById(R.id.DetailedDescriptionView).setVisibility(View.GONE);
        WebView webView = (WebView) findViewById(R.id.DefaultJobDescriptionText);
        webView.setVisibility(View.VISIBLE);

        if (jobPost.getUrl().equals(loadedUrl)) {
            return;
        }
        loadedUrl = jobPost.getUrl();

        if (progressDialog == null && internetExists()) {
            try {
                progressDialog = ProgressDialog.show(activity, "", "Loading...");
            } catch (Exception ex) {
            }
        }

        webView.getSettings().setJavaScriptEnabled(true);
        // A WebViewClient keeps followed links inside this WebView.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ex) {
                    }
                    progressDialog = null;
                }
            }
        });
        webView.loadUrl(loadedUrl);
    }
}
