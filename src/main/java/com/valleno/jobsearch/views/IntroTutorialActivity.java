/*
 * Shows an intro tutorial in a ViewPager and logs a checkpoint tagged flow "1" on opening and on
 * each page selected. Selecting the last page closes the screen. On close, a first-time,
 * unauthenticated user who came from search is sent to the signup/login screen, and
 * MobileUser.firstLaunch is cleared so that this happens only once per process.
 */
package com.valleno.jobsearch.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.AboutPagerAdapter;
import com.valleno.jobsearch.util.CheckpointLogger;
import com.valleno.jobsearch.util.MobileUser;
import com.valleno.jobsearch.views.user.ProvenSignupLoginScreenActivity;

import java.util.Hashtable;

@SuppressLint("SetJavaScriptEnabled")
public class IntroTutorialActivity extends Activity {
    private boolean launchedFromSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro_tutorial);
        
        Hashtable<String, String> properties = new Hashtable<String, String>();
        properties.put("flow", "1");
        
        String screen = getClass().getSimpleName();
        CheckpointLogger.getInstance().passCheckpoint(screen, properties);
        
        // Defaults to true, so a caller that sets no extra is treated as launched from search and
        // can trigger the login redirect.
        this.launchedFromSearch = getIntent().getBooleanExtra("com.valleno.jobsearch.LAUNCHED_FROM_SEARCH", true);

        AboutPagerAdapter adapter = new AboutPagerAdapter(this);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.TutorialPage);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(0);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {}

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                Hashtable<String, String> properties = new Hashtable<String, String>();
                properties.put("flow", "1");
                CheckpointLogger.getInstance().passCheckpoint("Intro - Page: " + position, properties);
                
                // Selecting the last page (index count minus 1) finishes at once; for example,
                // with 4 pages, reaching index 3 closes the tutorial.
                if (position == viewPager.getAdapter().getCount() - 1) {
                    finish();
                }
            }
        });
    }

    /**
     * Overridden so that every way of closing the screen, back or last page, passes through the
     * login check.
     */
    @Override
    public void finish() {
        // start the login screen
        if (this.launchedFromSearch && MobileUser.authenticated == false && MobileUser.firstLaunch == true) {
            Intent startScreenIntent = new Intent(this, ProvenSignupLoginScreenActivity.class);
            startScreenIntent.putExtra("com.valleno.jobsearch.SPLASH_SCREEN_LAUNCH", true);
            startActivity(startScreenIntent);
            
            // Cleared after launching the login screen so that later closes of this screen do not
            // launch it again.
            MobileUser.firstLaunch = false;
        }

        super.finish();
    }
}
