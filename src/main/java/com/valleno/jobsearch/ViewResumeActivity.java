/*
 * Shows one stored resume by loading its record off the main thread, titling the screen with its
 * original filename and opening a remote view of the document. Loading only starts when a network
 * connection is active; otherwise a message says why nothing is shown. Each initUI call creates and
 * opens a fresh SearchDataSource, so the navigation and delete handlers work offline too. After the
 * record arrives, a second background task requests a viewing session, and its completion launches
 * an ACTION_VIEW intent for the resume's stored URL. Deleting reads the record again, removes the
 * database row and then the resume's HTML and original files from the resumes folder in external
 * storage.
 */
package com.valleno.jobsearch;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Resume;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.util.ViewHelper;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class ViewResumeActivity extends SherlockActivity {
    private Resume resume;
    private SearchDataSource searchDataSource;
    private long resumeId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_resume);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Falls back to 0 when the extra is absent.
        resumeId = getIntent().getLongExtra("com.valleno.jobsearch.RESUME_ID", 0);

        initUI();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads the record and its title only; the viewer is launched by InitUI's callback, so
        // coming back from it does not launch it again.
        if (searchDataSource != null && searchDataSource.isOpen()) {
            resume = searchDataSource.getResumeById(resumeId);

            if (resume != null) setTitle(resume.getOriginalFilename());
        }
    }

    private void initUI() {
        // A new source is created and opened on every call, including calls from moveUp and
        // moveDown.
        searchDataSource = new SearchDataSource(this);
        searchDataSource.open();

        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();

        // The check is made before any loading; when offline, neither the record nor the viewer is
        // fetched.
        if (activeNetwork != null && activeNetwork.isConnected()) {
            new InitUI(new OnTaskCompleted() {
                @Override
                public void onTaskCompleted(Object object) {
                    // The callback receives getResumeById's result; a null record makes
                    // initExistingResume throw, which is caught so nothing is displayed.
                    resume = (Resume) object;

                    try {
                        initExistingResume(resume);
                    } catch(NullPointerException e) {

                    }
                }
            }).execute(this);
        } else {
            ViewHelper.showBasicMessage(
                    "Sorry, cannot view resume. You are not connected to the Internet.",
                    "Missing Internet Connection", this);
        }
    }

    public void moveUp(View button) {
        // moveUp steps to getNextResumeId's result and moveDown to getPrevResumeId's; a result of
        // 0 or less closes the screen.
        resumeId = searchDataSource.getNextResumeId(resumeId);

        if (resumeId > 0) {
            initUI();
        } else {
            finish();
        }
    }

    public void moveDown(View button) {
        resumeId = searchDataSource.getPrevResumeId(resumeId);

        if (resumeId > 0) {
            initUI();
        } else {
            finish();
        }
    }

    private void initExistingResume(Resume resume) {
        setTitle(resume.getOriginalFilename());

        // The network requests run in doInBackground, and onPostExecute runs on the main thread to
        // start the viewer activity.
        new AsyncTask<Object, Object, Object>() {
            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);

                result.toString();

                // The intent's URI is the embedded viewer address with the resume's stored URL
                // appended, so the viewer opens outside this activity.
                Uri uriUrl = Uri.parse("https://docs.google.com/gview?embedded=true&url=" + resume.getResumeUrl());
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }

            @Override
            protected Object doInBackground(Object... params) {
                HttpClient httpclient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost("https://crocodoc.com/api/v2/session/create");

                // Starts empty and stays empty on any failure, so doInBackground always returns a
                // non-null String.
                String viewUrl = "";

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("token", "YOUR_CROCODOC_API_TOKEN"));
                // The session request is a form post carrying the token and the resume's uuid.
                nameValuePairs.add(new BasicNameValuePair("uuid", resume.getUuid()));

                try {
                    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                    // Execute HTTP Post Request
                    HttpResponse response = httpclient.execute(httpPost);

                    // Only a 200 status is parsed; any other status leaves viewUrl empty.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        // The body is decoded as ISO-8859-1 and read as JSON with a "session"
                        // field; for session "abc", viewUrl becomes the service's view path ending
                        // in "/view/abc".
                        String responseBody = EntityUtils.toString(response.getEntity(), HTTP.ISO_8859_1);

                        try {
                            JSONObject responseJson = new JSONObject(responseBody);
                            String session = responseJson.getString("session");

                            viewUrl = "https://crocodoc.com/view/" + session;

                            HttpGet httpGet = new HttpGet(viewUrl);
                            response = httpclient.execute(httpGet);

                            // When the second request also returns 200, viewUrl is replaced by
                            // that page's body; otherwise it keeps the view address built above.
                            if (response.getStatusLine().getStatusCode() == 200) {
                                viewUrl = EntityUtils.toString(response.getEntity(), HTTP.ISO_8859_1);
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                        } catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return viewUrl;
            }
        }.execute();
    }

    /**
     * Opens the data source and reads the resume by the current resumeId on a background thread,
     * then hands the record to the callback on the main thread.
     */
    private class InitUI extends AsyncTask<Object, Object, Object> {
        private OnTaskCompleted taskCompleted;

        public InitUI(OnTaskCompleted taskCompleted) {
            this.taskCompleted = taskCompleted;
        }

        @Override
        protected void onPostExecute(Object result) {
            taskCompleted.onTaskCompleted(result);
        }

        @Override
        protected Object doInBackground(Object... params) {
            return searchDataSource.getResumeById(resumeId);
        }
    }

    private void deleteResume() {
        // The record is read here, so its filenames are those of resumeId even when none was
        // loaded (offline, or still loading). The files are removed only after the row is gone,
        // and finish runs whether or not the files existed.
        resume = searchDataSource.getResumeById(resumeId);
        if (searchDataSource.deleteResume(resumeId)) {
            String root = Environment.getExternalStorageDirectory().toString();
            File htmlFile = new File(root + "/resumes/" + resume.getHtmlFilename());
            File resumeFile = new File(root + "/resumes/" + resume.getFilename());

            htmlFile.delete();
            resumeFile.delete();

            finish();
        } else {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage("Sorry, unable to remove the resume.");
            dialogBuilder.setCancelable(false);
            dialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });

            AlertDialog alertDialog = dialogBuilder.create();
            alertDialog.show();
        }
    }

    public void showDeleteResumeDialog(View button) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage("Are you sure you want to delete this resume?");
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The confirmation is dismissed before deleting, so a failure alert is not stacked
                // on top of it.
                dialog.cancel();

                deleteResume();
            }
        });

        dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        // Returns true for every item, including ids not handled above.
        return true;
    }
}
