/*
 * Lazily creates one shared factory, which builds a new job-post helper on each call.
 */
package com.valleno.jobsearch.views.jobpost;

import android.app.Activity;

public class JobPostFactory {
    private static JobPostFactory instance;

    private JobPostFactory() {

    }

    public static JobPostFactory getInstance() {
        if (instance == null) {
            instance = new JobPostFactory();
        }

        return instance;
    }

    public AbstractJobPostHelper getJobPostHelper(Activity activity, int type) {
        // Type 0 gives the Craigslist helper. Every other value, negatives included, gives the
        // SimplyHired one.
        if (type == 0) {
            return new CraigslistJobPostHelper(activity);
        } else {
            return new SimplyHiredJobPostHelper(activity);
        }
    }

}
