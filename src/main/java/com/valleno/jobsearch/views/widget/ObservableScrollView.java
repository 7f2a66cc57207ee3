/*
 * Extends ScrollView so another object can follow scrolling: after ScrollView's own handling, each
 * scroll position change is passed on, with new and old offsets, to one listener.
 */
package com.valleno.jobsearch.views.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import com.valleno.jobsearch.views.utility.ScrollViewListener;

/**
 * A ScrollView that reports every scroll change to its ScrollViewListener.
 */
public class ObservableScrollView extends ScrollView {

	private ScrollViewListener scrollViewListener = null;

	public ObservableScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
		this.scrollViewListener = scrollViewListener;
	}

	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
		super.onScrollChanged(x, y, oldx, oldy);
		// With no listener set, scrolling behaves as in a plain ScrollView.
		if (scrollViewListener != null) {
			scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
		}
	}
}
