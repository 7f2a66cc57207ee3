/*
 * Base fragment for a search form with two autocomplete fields, keywords and location, that
 * remembers which stored row the user picked in each. initUI wires the keyword field to a
 * KeywordAutoTextAdapter, so fragView and searchDataSource must be set before it runs.
 * locationAdapter must exist before any location event arrives. The interface methods all act on
 * the location field: picking a row copies its id, zip code, type and parent into the fields and
 * the adapter, while a typed key clears them and leaves locationId at 0. The keyboard's search
 * action ends in the abstract search.
 */
package com.valleno.jobsearch.views.search;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.valleno.jobsearch.R;
import com.valleno.jobsearch.adapters.KeywordAutoTextAdapter;
import com.valleno.jobsearch.adapters.LocationAutoTextAdapter;
import com.valleno.jobsearch.db.SearchDataSource;
import com.valleno.jobsearch.views.widget.InstantAutoComplete;

public abstract class AbstractSearchEntryFragment extends Fragment
		implements OnItemClickListener, OnClickListener,
		OnFocusChangeListener, OnKeyListener,
		OnEditorActionListener {

	protected SearchDataSource searchDataSource;
	protected KeywordAutoTextAdapter keywordAdapter;
	protected LocationAutoTextAdapter locationAdapter;

	/**
	 * Id of the chosen location row; 0 means none is chosen, and onKey puts it back to 0 whenever
	 * the user types.
	 */
	protected long locationId;
	protected String locationZipCode;

	/**
	 * Shared with the subclass and handed to the adapters when they are built; initUI uses
	 * whatever it holds at call time, which may still be null.
	 */
	protected Cursor cursor;

	protected View fragView;

	protected void initUI() {
		InstantAutoComplete keywordsText = (InstantAutoComplete) fragView.findViewById(R.id.SearchText);
		keywordAdapter = new KeywordAutoTextAdapter(getActivity(), cursor, searchDataSource);
		keywordsText.setAdapter(keywordAdapter);
		// Threshold 0 lets the list open on an empty field instead of waiting for typed
		// characters.
		keywordsText.setThreshold(0);

		keywordsText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) { /*do nothing*/ }
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { /*do nothing*/ }

			public void afterTextChanged(Editable s) {
				// Any change to the keyword text, typed or set in code, sets the adapter's
				// selected id to 0.
				keywordAdapter.setSelectedId(0);
			}
		});

		keywordsText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				showKeywordsList();
			}

		});

		keywordsText.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
				try {
					// The cast assumes the adapter's items are cursors positioned at the clicked
					// row; any failure is swallowed and leaves the field as it was.
					Cursor cursor = (Cursor)listView.getItemAtPosition(position);
					initKeyword(cursor);
				} catch (Exception ex) { }
			}

		});

	}

	protected void showKeyboard(View view) {
		// The soft keyboard is requested only when no hardware keyboard is exposed, meaning its
		// state is hidden or undefined.
		if ((this.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) || (this.getResources().getConfiguration().hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_UNDEFINED)) {
			InputMethodManager inputMgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMgr.showSoftInput(view, 0);
		}
	}

	private void initKeyword(Cursor cursor) {
		String keywords = cursor.getString(cursor.getColumnIndexOrThrow("keywords"));
		long keywordId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		keywordAdapter.setSelectedId(keywordId);
		AutoCompleteTextView keywordsText = (AutoCompleteTextView) fragView.findViewById(R.id.SearchText);
		try {
			keywordsText.setText(keywords);
		} catch (Exception ex) { }
	}

	private void showKeywordsList() {
		InstantAutoComplete keywordsText = (InstantAutoComplete) fragView.findViewById(R.id.SearchText);
		try {
			// Opens the list only when the adapter already holds rows, so an empty or missing
			// cursor shows nothing.
			if ((keywordAdapter.getCursor() != null) && (keywordAdapter.getCursor().getCount() > 0)) {
				keywordsText.showDropDown();
			}
		} catch (Exception ex) { }
	}

	/**
	 * Hides the soft keyboard when the fragment is paused
	 */
	public void onPause() {
		super.onPause();
		// Any failure here, such as fragView not being set yet, is ignored so the pause is not
		// interrupted.
		try {
			TextView searchText = (TextView) fragView.findViewById(R.id.SearchText);
			InputMethodManager mgr = (InputMethodManager) searchText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
		}catch (Exception ex){ }
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean processed = false;
		// Only the search action is handled. search gets null because no button was pressed, and
		// returning true consumes the action while any other action passes through.
		if (actionId == EditorInfo.IME_ACTION_SEARCH){
			InputMethodManager mgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
			search(null);
			processed = true;
		}
		return processed;
	}

	public void onFocusChange(View view, boolean hasFocus) {
		AutoCompleteTextView locationsText = (AutoCompleteTextView) fragView.findViewById(R.id.LocationSearchText);
		try {
			locationsText.showDropDown();
			showKeyboard(locationsText);
		} catch (Exception ex) { }

	}

	public void onClick(View view) {
		AutoCompleteTextView locationsText = (AutoCompleteTextView) fragView.findViewById(R.id.LocationSearchText);
		try {
			locationsText.showDropDown();
			showKeyboard(locationsText);
		} catch (Exception ex) { }
	}

	public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
		// Back finishes the hosting activity. Every other key counts as editing the location, so
		// the chosen row and zip code are dropped and the adapter's type, selected id and parent
		// id go back to -1 before the list reopens.
		if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			getActivity().finish();
		} else {
			locationId = 0;
			locationZipCode = "";
			locationAdapter.setLocationType(-1);
			locationAdapter.setSelectedId(-1);
			locationAdapter.setParentId(-1);
			AutoCompleteTextView locationsText = (AutoCompleteTextView) fragView.findViewById(R.id.LocationSearchText);
			try {
				locationsText.showDropDown();
			} catch (Exception ex) { }
		}

		// Returning false lets the text field still receive the key, so typing works normally.
		return false;
	}

	public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
		try {
			Cursor cursor = (Cursor)listView.getItemAtPosition(position);
			initLocation(cursor);
		} catch (Exception ex) { }
	}

	private void initLocation(Cursor cursor) {
		String city = cursor.getString(cursor.getColumnIndexOrThrow("city"));
		String state = cursor.getString(cursor.getColumnIndexOrThrow("state_prefix"));
		// Display text is city then state, e.g. city Springfield with state_prefix IL gives
		// "Springfield, IL".
		city = city + ", " + state;
		locationId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
		locationZipCode = cursor.getString(cursor.getColumnIndexOrThrow("zipcode"));
		// Type, selected id and parent id mirror the picked row in the adapter, the same state
		// that onKey resets to -1.
		locationAdapter.setLocationType(cursor.getInt(cursor.getColumnIndex("location_type")));
		locationAdapter.setSelectedId(locationId);
		locationAdapter.setParentId(cursor.getLong(cursor.getColumnIndex("parent_id")));
		AutoCompleteTextView locationsText = (AutoCompleteTextView) fragView.findViewById(R.id.LocationSearchText);
		try {
			locationsText.setText(city);
		} catch (Exception ex) { }
	}

	/**
	 * Called with the clicked button, or with null from the keyboard's search action.
	 */
	public abstract void search(View btn);

}
