package com.valleno.jobsearch;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
