/*
 * Callback for scroll changes of an ObservableScrollView, receiving the view plus the new and
 * previous x and y offsets.
 */
package com.valleno.jobsearch.views.utility;

import com.valleno.jobsearch.views.widget.ObservableScrollView;

/**
 * This interface applies to objects which subscribe to scrolling events of an ObservableScrollView
 *  
 */
public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy);
}
