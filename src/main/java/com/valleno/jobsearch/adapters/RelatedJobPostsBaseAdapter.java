/*
 * Feeds a fixed list of SearchResult objects to a list view, one row per result, and reuses a
 * recycled row when the list view passes one in. A new row is inflated from row_layout and gets
 * each child view stored as a tag under that child's own id.
 * SearchResultAdapterHelper.renderJobPost can then fill the row without searching the view tree
 * again. A recycled row keeps the tags it was given when it was first inflated.
 */
package com.valleno.jobsearch.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.models.SearchResult;

import java.util.List;

/**
 * Lists related SearchResults with the same row layout and rendering as the search results list.
 */
public class RelatedJobPostsBaseAdapter extends BaseAdapter {
	/**
	 * The constructor stores the caller's list itself, not a copy, and every count, item and id
	 * lookup reads it directly.
	 */
	private List<SearchResult> results;
	private Context context;

	public RelatedJobPostsBaseAdapter(List<SearchResult> results, Context context) {
		this.results = results;
		this.context = context;
	}

	@Override
	public int getCount() {
		return results.size();
	}

	@Override
	public Object getItem(int position) {
		return results.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the posts' stored ids, not their positions in the list.
		return results.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// The caller passes a null parent, so the row is inflated without one.
			view = LayoutInflater.from(context).inflate(R.layout.row_layout, parent, false);
			// Tags as SearchResultsAdapter.newView sets them, for SearchResultAdapterHelper.
			view.setTag(R.id.title, view.findViewById(R.id.title));
			view.setTag(R.id.description, view.findViewById(R.id.description));
			view.setTag(R.id.AppliedToText, view.findViewById(R.id.AppliedToText));
			view.setTag(R.id.LocationText, view.findViewById(R.id.LocationText));
			view.setTag(R.id.date, view.findViewById(R.id.date));
			view.setTag(R.id.company, view.findViewById(R.id.company));
			view.setTag(R.id.NewPostingText, view.findViewById(R.id.NewPostingText));
			view.setTag(R.id.ResultIcon, view.findViewById(R.id.ResultIcon));
		}
		SearchResultAdapterHelper.renderJobPost(view, results.get(position), null, context);
		return view;
	}
}
