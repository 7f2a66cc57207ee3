/*
 * Shows one job post in several WebViews and turns the links in its details block into new
 * searches. The constructor opens the search database, sets tablet font sizes and fills a category
 * table from an asset file. render takes one of three paths. If the post has no description and
 * bind is true, it downloads the post in the background. If it has no description and bind is
 * false, it loads the post URL as is. Otherwise it builds HTML for a map, the description and the
 * details, then attaches a related-jobs fragment. The download callback saves the parsed post and
 * calls render again with bind false. createSearch and findRelatedJobs later read the category and
 * sub-location that render stored in fields.
 */
package com.valleno.jobsearch.views.jobpost;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.bugsense.trace.BugSenseHandler;
import com.valleno.jobsearch.R;
import com.valleno.jobsearch.SearchActivity;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.models.Location;
import com.valleno.jobsearch.models.SearchQuery;
import com.valleno.jobsearch.models.SearchResult;
import com.valleno.jobsearch.network.DownloadWebpage;
import com.valleno.jobsearch.network.OnTaskCompleted;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.CraigslistUtil;
import com.valleno.jobsearch.util.HelperFunctions;
import com.valleno.jobsearch.util.ViewHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Every WebView this class fills has JavaScript turned on, which is why the lint check is
 * suppressed.
 */
@SuppressLint("SetJavaScriptEnabled")
public class CraigslistJobPostHelper extends AbstractJobPostHelper {
    /**
     * Each key is the second comma-separated field of an asset line and each value is the first
     * field. render looks this table up with a URL path segment to get the category name shown in
     * the details block.
     */
    private Hashtable<String, String> categories;
    /**
     * Holds the URL path segment right after ".org/". render sets it, and createSearch uses it for
     * a fallback location lookup.
     */
    private String subLocation;
    /**
     * This prefix is joined to relative post URLs before they are downloaded. It is replaced on
     * every render call.
     */
    private String baseUrl;
    /**
     * This is non-null only while a loading dialog is on screen. Every path that finishes loading
     * dismisses the dialog and sets this back to null, so a later render can show a new one.
     */
    private ProgressDialog progressDialog;
    /**
     * Holds the category segment parsed from the post URL. It falls back to the sub-location when
     * no further segment is found. The link handler and findRelatedJobs both read it.
     */
    private String category;
    /**
     * Holds the fragment last attached by initRelatedJobs. findRelatedJobs asks it whether any
     * related jobs were found.
     */
    private RelatedJobPostsFragment fragment;

    public CraigslistJobPostHelper(Activity activity) {
        this.activity = activity;
        // The data source is opened here and used afterwards by render, createSearch and
        // findRelatedJobs.
        searchDataSource = new SearchDataSource(activity);
        searchDataSource.open();

        // Only tablets override the font sizes. Other devices keep the inherited values.
        if (ViewHelper.isTabletDevice(activity)) {
            if (ViewHelper.isExtraLargeTabletDevice(activity)) {
                headerFontSize = 32;
                headerLineHeight = 36;
                bodyFontSize = 24;
                bodyLineHeight = 30;
            } else {
                headerFontSize = 26;
                headerLineHeight = 30;
                bodyFontSize = 20;
                bodyLineHeight = 25;
            }
        }

        // The table must be filled before render looks up a category name.
        loadCategories();
    }

    /**
     * Reads the asset one line at a time. An IOException is only printed, so the table may stay
     * partly filled or empty. In that case lookups return null and render shows an empty name.
     * Each line needs at least one comma, because values[1] would otherwise throw an exception
     * that is not caught here.
     */
    private void loadCategories() {
        this.categories = new Hashtable<String, String>();
        try {
            BufferedReader input = new BufferedReader(new InputStreamReader(activity.getAssets()
                    .open("craigslist_categories.in")));
            String line = "";
            while ((line = input.readLine()) != null) {
                String[] values = line.split(",");
                // Both fields are trimmed, and a repeated key keeps the value from the later line.
                this.categories.put(values[1].trim(), values[0].trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A NullPointerException or IllegalArgumentException thrown anywhere in these steps ends in
     * showLoadError instead of propagating.
     */
    @Override
    public void render(SearchResult jobPost, boolean bind, String baseUrl) {
        this.baseUrl = baseUrl;

        // The dialog is shown only when the device is online and no dialog is already open. This
        // lets the re-render after a download reuse the first dialog. Any failure to show it is
        // ignored.
        if (progressDialog == null && HelperFunctions.isConnectedToInternet(activity)) {
            try {
                progressDialog = ProgressDialog.show(activity, "", "Loading...");
            } catch (Exception ex) {
            }
        }

        this.jobPost = jobPost;
        try {
            initButtons();
            // Find the job description views.
            View detailedDescriptionView = findViewById(R.id.DetailedDescriptionView);
            WebView defaultDescriptionView = (WebView) findViewById(R.id.DefaultJobDescriptionText);
            defaultDescriptionView.setVisibility(View.VISIBLE);
            detailedDescriptionView.setVisibility(View.GONE);

            // With bind true the dialog stays open, and the re-render from the download callback
            // closes it.
            if (jobPost.getDescription().length() == 0 && bind) {
                loadJobDetails();
            } else if (jobPost.getDescription().length() == 0) {
                View buttonContainer = findViewById(R.id.TopButtonContainer);
                buttonContainer.setVisibility(View.VISIBLE);
                // When there is no stored description and no binding, the raw post page is shown
                // and the top buttons are made visible.
                defaultDescriptionView.loadUrl(jobPost.getUrl());
                defaultDescriptionView.reload();

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            } else {
                defaultDescriptionView.setVisibility(View.GONE);
                detailedDescriptionView.setVisibility(View.VISIBLE);

                SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy, hh:mm a", Locale.ENGLISH);
                String description = "";

                String location = "";
                String locationAsString = "";
                String postDate = "";

                String url = jobPost.getUrl();

                int nextIndex = 0;
                int index = 0;

                Location postLocation = null;
                String categoryName = "";

                // Posts from this host carry free-text locations, split at the first comma. For
                // example, "Austin, TX" gives city "Austin" and state " TX" with its leading space
                // kept. Type 6 picks its own map branch below.
                if (url.contains("jobboard.example")) {
                    locationAsString = jobPost.getLocation();
                    postLocation = new Location();

                    int commaIndex = jobPost.getLocation().indexOf(",");

                    postLocation.setCity(commaIndex < 0 ? jobPost.getLocation() : jobPost.getLocation().substring(0, commaIndex));
                    postLocation.setState(commaIndex < 0 ? "" : jobPost.getLocation().substring(commaIndex + 1));
                    postLocation.setLocationType(6);
                } else {
                    // For other URLs the segment after ".org/" is the sub-location. For a path
                    // ".org/sfc/sof/12.html", index points at "sfc" and nextIndex at the slash
                    // after it.
                    index = url.indexOf(".org/") + 5;
                    nextIndex = url.indexOf("/", index);
                    subLocation = url.substring(index, nextIndex);

                    // This stays the category when no category segment follows.
                    category = subLocation;

                    String subLocationPath = subLocation + "/";
                    // Adding 4 steps past a three-character sub-location and its slash. In the
                    // example above it lands on "sof", which becomes the category.
                    int categoryIndex = url.indexOf(subLocationPath) + 4;
                    if (categoryIndex > -1) {
                        nextIndex = url.indexOf("/", categoryIndex);
                        if (nextIndex > -1) {
                            category = url.substring(categoryIndex, nextIndex);
                        }
                    }

                    // A code missing from the table is shown as an empty name rather than null.
                    categoryName = categories.get(category);
                    if (categoryName == null) {
                        categoryName = "";
                    }

                    // Everything up to and including ".org/" is used as the city key for the
                    // database location lookup.
                    String city = url.substring(0, index);
                    postLocation = searchDataSource.getLocation(city, subLocation, jobPost.getLocation());
                    // If the lookup returns null, this line throws, and the outer catch turns that
                    // into the error toast.
                    locationAsString = postLocation.getCity() + ", " + postLocation.getState();

                }

                try {

                    if (jobPost != null) {
                        if (jobPost.getPostDate() != null) {
                            postDate = sdf.format(jobPost.getPostDate());
                        }

                        // When the post's own location text is non-empty, it replaces the derived
                        // one for both the details block and the map caption.
                        if (jobPost.getLocation() != null && jobPost.getLocation().length() > 0) {
                            location = jobPost.getLocation();
                            locationAsString = jobPost.getLocation();
                        } else {
                            location = locationAsString;
                        }

                        if (jobPost.getDescription() != null) {
                            description = jobPost.getDescription();
                        } else {
                            description = "No description available.";
                        }
                    }
                } catch (Exception ex) {
                    BugSenseHandler.sendException(ex);
                }

                // Center and zoom depend on the location type. No location text or type 5 gives
                // city plus state at zoom 11. Types 0 and 1 give zipcode plus state at zoom 10.
                // Every other case gives zoom 13. For example, type 1 with zipcode 94103 and state
                // CA centers on "94103 CA" at zoom 10.
                String mapCenter = "";
                int zoom = 13;
                String dateAsString = jobPost.getDateAsString();

                if (jobPost.getLocation().length() == 0
                        || postLocation.getLocationType() == 5) {
                    zoom = 11;
                    mapCenter = postLocation.getCity() + ", " + postLocation.getState();

                    if (jobPost.getLocation().length() > 0) {
                        // The caption gains " in " plus the location cut to MAX_LENGTH_LOCATION
                        // characters, except when the post has no location text.
                        dateAsString += " in " + locationAsString.substring(0, Math.min(MAX_LENGTH_LOCATION, locationAsString.length()));
                    }
                } else if (postLocation.getLocationType() == 4) {
                    mapCenter = location + ", " + postLocation.getState();
                    dateAsString += " in " + location.substring(0, Math.min(MAX_LENGTH_LOCATION, location.length()));
                } else if (postLocation.getLocationType() == 6) {
                    mapCenter = postLocation.getCity() + ", " + postLocation.getState();
                    dateAsString += " in " + locationAsString.substring(0, Math.min(MAX_LENGTH_LOCATION, locationAsString.length()));
                } else if (postLocation.getLocationType() == 1 || postLocation.getLocationType() == 0) {
                    zoom = 10;
                    mapCenter = postLocation.getZipcode() + " " + postLocation.getState();
                    dateAsString += " in " + locationAsString.substring(0, Math.min(MAX_LENGTH_LOCATION, locationAsString.length()));
                } else {
                    mapCenter = location + ", " + postLocation.getState();
                    dateAsString += " in " + locationAsString.substring(0, Math.min(MAX_LENGTH_LOCATION, locationAsString.length()));
                }

                // Colors of the map overlay; new postings are highlighted.
                String bgColor = "rgba(255, 255, 255, 0.8);";
                String foreColor = "#000000";
                if (jobPost.isNewPosting()) {
                    bgColor = "rgba(0, 128, 0, 0.5);";
                    foreColor = "#FFFFFF";
                }

                // Find screen dimensions.
                DisplayMetrics displaymetrics = new DisplayMetrics();
                // The screen width in pixels becomes the requested map image width, and mapHeight
                // becomes its height.
                activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                int width = displaymetrics.widthPixels;

                // Builds a page whose only content is a static map image, with the date caption
                // pinned to the bottom right. The map center and caption are HTML-encoded before
                // they go into the markup.
                String mapTemplate = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html>\n"
                        + "<head><meta name = \"viewport\" content = \"width = device-width\" /><style type=\"text/css\">\n"
                        + "h2 {font-family: \""
                        + headerFontFamily
                        + "\"; font-size: "
                        + headerFontSize
                        + "px; line-height:"
                        + headerLineHeight
                        + "px;}\n"
                        + "h2 .date {font-size: "
                        + dateFontSize
                        + "px; color:"
                        + dateColor
                        + "; font-weight: normal; line-height:20px;}\n"
                        + "h2 .location {font-size: 20; color:#666666 ;}\n"
                        + "h2 a {color: black; text-decoration:none;}\n"
                        + "body {font-family: \""
                        + bodyFontFamily
                        + "\"; font-size: "
                        + bodyFontSize
                        + "px; line-height:"
                        + bodyLineHeight
                        + "px;}\n</style></head>\n"
                        + "<body topmargin=0 leftmargin=0>\n"
                        + "<img style='width:100%;' src='http://maps.googleapis.com/maps/api/staticmap?sensor=false&center="
                        + htmlText(mapCenter)
                        + "&zoom="
                        + zoom
                        + "&size="
                        + width
                        + "x"
                        + (mapHeight)
                        + "&key=YOUR_GOOGLE_MAPS_API_KEY' />\n"
                        + "<div style='position:absolute; right: 0px; bottom: 0px; padding: 10px; font-size: 14px; color: "
                        + foreColor
                        + "; background: "
                        + bgColor
                        + "'>"
                        + htmlText(dateAsString)
                        + "</div><div style='clear: both'>&nbsp;</div>\n" + "</body>\n" + "</html>";
                WebView webview = (WebView) findViewById(R.id.MapView);
                webview.loadDataWithBaseURL(null, mapTemplate, "text/html", "UTF-8", null);
                webview.getSettings().setJavaScriptEnabled(true);

                // Cleared so the details block shows no location line when the post has none, even
                // though a derived location was used for the map above.
                if (jobPost.getLocation().length() == 0) {
                    location = "";
                }

                initDescription(description);
                initDetails(location, postDate, categoryName);

                // Related jobs are attached before the dialog closes, so the dialog stays up until
                // every view has been set.
                initRelatedJobs(jobPost);

                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        } catch (NullPointerException ex) {
            // Both caught exception types end the same way: the dialog is closed and a toast is
            // shown.
            showLoadError();
        } catch (IllegalArgumentException e) {
            showLoadError();
        }
    }

    /** A post that fails to render, e.g. from a site not in the places list, ends its loading. */
    private void showLoadError() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        Toast.makeText(activity, "Cannot load job details.", Toast.LENGTH_LONG).show();
    }

    /**
     * The description goes into the page as raw markup without encoding, so HTML in the parsed
     * post body is rendered. If the WebView is missing, this step is skipped.
     */
    private void initDescription(String description) {
        String descriptionTemplate = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html>\n"
                + "<head><meta name = \"viewport\" content = \"width = device-width\" /><style type=\"text/css\">\n"
                + "h2 {font-family: \""
                + headerFontFamily
                + "\"; font-size: "
                + headerFontSize
                + "px; line-height:"
                + headerLineHeight
                + "px;}\n"
                + "h2 a {color: black; text-decoration:none;}\n"
                + "body {font-family: \""
                + bodyFontFamily
                + "\"; font-size: "
                + bodyFontSize
                + "px; line-height:"
                + bodyLineHeight
                + "px;}\n</style></head>\n"
                + "<body topmargin=10 leftmargin=10>\n"
                + "<div>"
                + description
                + "</div>\n" + "</body>\n" + "</html>";


        WebView webview = (WebView) findViewById(R.id.JobDescriptionText);
        if (webview != null) {
            webview.loadDataWithBaseURL(null, descriptionTemplate, "text/html", "UTF-8", null);
            webview.getSettings().setJavaScriptEnabled(true);
        }
    }

    /**
     * Title, location, category and date are encoded. The two anchors use the bare hrefs
     * "category" and "relatedjobs", which CustomWebViewClient intercepts.
     */
    private void initDetails(String location, String postDate, String categoryName) {
        String detailsTemplate = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html>\n"
                + "<head><style type=\"text/css\">\n"
                + "h2 {font-family: \""
                + headerFontFamily
                + "\"; font-size: "
                + headerFontSize
                + "px; }\n"
                + "body {font-family: \""
                + bodyFontFamily
                + "\"; font-size: "
                + bodyFontSize
                + "px; line-height:"
                + bodyLineHeight
                + "px;}\n"
                + "a { color: #007CB5; text-shadow: 0 1px 0 #FFFFFF; }"
                + "</style></head>\n"
                + "<body topmargin=10 leftmargin=10>\n"
                + "<h2 style='margin: 0px; padding: 0px; line-height: normal'>"
                + htmlText(jobPost.getTitle())
                + "</h2>"
                + htmlText(location)
                + "<br/><a href=\"category\">"
                + htmlText(categoryName)
                + "</a> / <a href=\"relatedjobs\">see similar jobs</a><br/>"
                + htmlText(postDate)
                + "</body>\n"
                + "</html>";

        try {
            WebView webview = (WebView) findViewById(R.id.DetailsText);
            // The client has to be set before loading so that link taps reach this helper. Any
            // failure in these steps is swallowed.
            webview.setWebViewClient(new CustomWebViewClient(this));
            webview.loadDataWithBaseURL(null, detailsTemplate, "text/html", "UTF-8", null);
            webview.getSettings().setJavaScriptEnabled(true);
        } catch (Exception ex) {

        }
    }

    private static String htmlText(String text) {
        // String.valueOf turns null into the text "null" before encoding, so a missing value never
        // throws here.
        return TextUtils.htmlEncode(String.valueOf(text));
    }

    /**
     * Each call replaces the content of the related-jobs container with a new fragment and keeps a
     * reference to it. The cast requires a FragmentActivity, and any exception is swallowed.
     */
    private void initRelatedJobs(SearchResult jobPost) {
        try {
            FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment = new RelatedJobPostsFragment();
            fragment.initView(jobPost);
            fragmentTransaction.replace(R.id.fragment_related_jobs_content, fragment);
            fragmentTransaction.commit();
        } catch (Exception ex) {

        }
    }

    /**
     * Only the download is started off the UI thread. Its result arrives through the callback that
     * retrieveSearchDetails sets up. When offline, a toast is shown instead.
     */
    private void loadJobDetails() {
        if (HelperFunctions.isConnectedToInternet(activity)) {
            new AsyncTask<Object, Object, Object>() {
                protected Object doInBackground(Object... arg0) {
                    retrieveSearchDetails(jobPost);
                    return "";
                }
            }.execute();
        } else {
            Toast
                    .makeText(activity, "Cannot load job details. No internet connection.",
                            Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The callback parses the downloaded page into the same SearchResult. It then marks the post
     * as new, stores it and re-renders with bind false, so render does not start a second
     * download.
     */
    private void retrieveSearchDetails(final SearchResult result) {
        DownloadWebpage clPostNetworkManager = new DownloadWebpage(new OnTaskCompleted() {
            public void onTaskCompleted(Object response) {
                CraigslistUtil.parseJobDetails(result, response.toString());

                String postDateDescription = HelperFunctions.getWhenString(result.getPostDate());
                // For example, an age text containing "hour" counts as new, while one that counts
                // in days does not.
                if (postDateDescription.contains("sec") || postDateDescription.contains("min")
                        || postDateDescription.contains("hour")) {
                    result.setNewPosting(true);
                }

                result.setDateAsString(postDateDescription);

                searchDataSource.saveSearchResult(result);
                render(result, false, baseUrl);
            }
        });

        String url = result.getUrl();
        // Relative post URLs are joined to the base URL passed to render. Absolute ones are used
        // as they are.
        if (!url.contains("craigslist.org")) {
            url = baseUrl + url;
        }

        clPostNetworkManager.execute(url);
    }

    /*
     * Creates a search in the given category at the job post's location.
     */
    private void createSearch(String category) {
        // The location is looked up first by the post's location text, then by the site prefix
        // plus the sub-location. Only a positive id starts a search; otherwise an error message is
        // shown.
        long locationId = 0;
        String zipcode = "";

        // See if we have an exact match in our database.
        Cursor cursor = searchDataSource.getExactMatchingLocations(jobPost.getLocation());
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            locationId = cursor.getLong(0);
            zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));
            cursor.close();
        } else {
            // Adding 5 to the index of ".org" keeps ".org" plus the slash after it.
            String baseUrl = jobPost.getUrl().substring(0, jobPost.getUrl().indexOf(".org") + 5);
            cursor =
                    searchDataSource.getExactMatchingLocations(baseUrl,
                            subLocation);
            if (cursor.moveToFirst()) {
                locationId = cursor.getLong(0);
                zipcode = cursor.getString(cursor.getColumnIndex("zipcode"));
                cursor.close();
            }
        }

        if (locationId > 0) {
            // Stores a query with empty keywords and the given category. It then logs the same
            // values as a checkpoint and opens the search screen with the new query id.
            SearchQuery query =
                    searchDataSource.createQueryRecord("",
                            category, locationId, jobPost.getLocation(), false, 0);

	        Hashtable<String, String> properties = new Hashtable<String, String>();
	        properties.put("keywords", "");
	        properties.put("category", category);
            properties.put("query_type", "craigslist");
            properties.put("location", jobPost.getLocation());
            properties.put("zipcode", zipcode);
	        CheckpointLogger.getInstance().passCheckpoint("Create Job Search", properties);

            Intent browsePostsActivity = new Intent(activity, SearchActivity.class);
            browsePostsActivity.putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", query.getId());
            activity.startActivity(browsePostsActivity);
        } else {
            ViewHelper
                    .showBasicMessage("Sorry, unable to perform the search.", "Search Error", activity);
        }
    }

    /**
     * Intercepts every link tap in the details WebView and returns true, so the WebView itself
     * never navigates. "relatedjobs" goes to findRelatedJobs, and any other link goes to
     * createSearch with the parsed category.
     */
    private static class CustomWebViewClient extends WebViewClient {
        private CraigslistJobPostHelper helper;

        public CustomWebViewClient(CraigslistJobPostHelper helper) {
            this.helper = helper;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.equals("relatedjobs")) {
                helper.findRelatedJobs();
            } else {
                helper.createSearch(helper.category);
            }

            return true;
        }
    }

    /**
     * Keywords come from the title when the fragment reports related jobs. Otherwise they come
     * from the category table, except for category "jjj", which leaves them unset. For example,
     * city Denver with state CO gives the location name "Denver,CO", and an empty state leaves
     * just "Denver".
     */
    private void findRelatedJobs() {
        SearchQuery query = new SearchQuery();
        query.setQueryType(1);

        if (fragment != null && fragment.hasRelatedJobs()) {
            query.setKeywords(jobPost.getTitle());
        } else {
            if (!"jjj".equals(category)) {
                query.setKeywords(categories.get(category));
            }
        }

        Location location = CraigslistUtil.convertClJobPostLocation(jobPost, searchDataSource);
        if (location != null) {
            query.setLocationId(location.getId());
            String locationName = location.getCity();
            if (location.getState() != null && location.getState().length() > 0) {
                locationName += "," + location.getState();
            }
            query.setLocationName(locationName);
        }

        // The saved record supplies the id that is passed to SearchActivity.
        query = searchDataSource.saveQueryRecord(query);
        Intent searchActivity =
                new Intent(activity, SearchActivity.class);
        searchActivity.putExtra("com.valleno.jobsearch.SEARCH_QUERY_ID", query.getId());
        activity.startActivity(searchActivity);
    }

}
