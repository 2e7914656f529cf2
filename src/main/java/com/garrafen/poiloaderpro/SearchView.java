/*
 * Shows POIs from the database in a list that the user narrows by typing into an action-bar search
 * field, with a dropdown choosing which search type the typed text applies to. onCreate asks
 * DbHelper for the record count; below MAX_RESULTS it loads every POI, otherwise it warns the user
 * and leaves the list empty, and ListViewAdapter gets the count and the limit either way. Each
 * text change is lowercased and passed with the current _searchType to the adapter's filter. The
 * adapter is also handed this activity, whose showSearchResultsCount rewrites the results label.
 */
package com.garrafen.poiloaderpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;

import java.util.ArrayList;
import java.util.Locale;

public class SearchView extends SherlockActivity implements ActionBar.OnNavigationListener {
	private static final String TAG = SearchView.class.getSimpleName();
	/**
	 * From this record count on, the list is not preloaded and the adapter searches the database.
	 */
	private static final int MAX_RESULTS = 12000;
	private ArrayList<POI> _poiArrayList = new ArrayList<POI>();
	private ListViewAdapter _adapter;
	private ListView list;
	private EditText _editsearch;
	private int _searchType;
	private MenuItem _menuSearch;
	private String[] _searchTypeArr;
	private ArrayAdapter<CharSequence> _list;
	private ActionBar _actionBar;
	private int _count = 0;
	private TextView _resultsCountTextView;
	private MyApplication _myApp;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_myApp = (MyApplication) this.getApplicationContext();
		setContentView(R.layout.searchview_listview);

		// Theme bar popup settings and styles
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.search_by);

		_resultsCountTextView = (TextView) findViewById(R.id.resultsTextView);
		_searchTypeArr = getResources().getStringArray(R.array.search_type_array);
		_searchType = 0;

		// Add listener for dropdown spinner change
		_list = ArrayAdapter.createFromResource(this, R.array.search_type_array, R.layout.sherlock_spinner_item);
		_list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		_actionBar = getSupportActionBar();
		_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		_actionBar.setListNavigationCallbacks(_list, this);

		list = (ListView) findViewById(R.id.searchListView);

		int count;
		try {
			count = DbHelper.getFileRecordCount(this, _myApp, "SearchView.onCreate");
		} catch (final Exception e) {
			Log.d(TAG, "Get file record count exception: " + e.toString());
			// Any failure while counting falls back to the limit itself, which takes the
			// too-many-records branch, so no full load is attempted.
			count = MAX_RESULTS;
		}

		// With 11999 records every POI is loaded; with 12000 or more the dialog is shown and
		// _poiArrayList stays the empty list from its field initializer.
		if (count < MAX_RESULTS) {
			_poiArrayList = DbHelper.getAllPOIs(this, _myApp, "SearchView.onCreate2");
		} else {
			final AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setIcon(R.drawable.ic_warning);
			alertbox.setTitle("To many records!");
			alertbox.setMessage("There are to many records, " +
					count + ", to show in this list.\n Start searching for a POI by it's name to narrow the results.");
			alertbox.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
				}
			});
			alertbox.show();
		}

		_adapter = new ListViewAdapter(this, _poiArrayList, count, _myApp, this, MAX_RESULTS);
		list.setAdapter(_adapter);

		// This test uses <= where the load used <, so at exactly 12000 the dialog appears with an
		// empty list while the label still reads 12000; only larger counts show 0.
		if (count <= MAX_RESULTS) {
			_resultsCountTextView.setText("Record count: " + count);
		} else {
			_resultsCountTextView.setText("Record count: 0");
		}
	}

	/*
	 * Show action bar menu button
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.layout.search_view_menu, menu);
		// The search item's action view is the EditText, and the watcher is attached here, so
		// filtering only starts once the menu exists.
		_editsearch = (EditText) menu.findItem(R.id.menu_search).getActionView();
		_editsearch.addTextChangedListener(textWatcher);

		_menuSearch = menu.findItem(R.id.menu_search);
		_menuSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {

			@Override
			public boolean onMenuItemActionCollapse(MenuItem arg0) {
				// Clearing the text fires the watcher, so the adapter's filter is called with an
				// empty string.
				_editsearch.setText("");
				_editsearch.clearFocus();
				return true;
			}

			@Override
			public boolean onMenuItemActionExpand(MenuItem arg0) {
				// Got to bring up the keyboard manually here
				_editsearch.requestFocus();
				final InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				return true;
			}
        });
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// Respond to the action bar's Up/Home button
			final Intent parentActivityIntent = new Intent(this, POILoaderMainMapActivity.class);
			// CLEAR_TOP closes activities above an existing main map instance instead of stacking
			// a new one, and finish() removes this screen too.
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
			finish();
			return true;
        default:
            return super.onOptionsItemSelected(item);
		}
	}

	/*
	 * Listen for the search key to open the search field
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {
		// _menuSearch is null until onCreateOptionsMenu has run.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			_menuSearch.expandActionView();
		}
		return super.onKeyUp(keyCode, event);
	}

	/**
	 * _text changed _listener to implement list search filtering.
	 */
	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(final Editable s) {
			// Reads the field itself rather than the Editable argument; both hold the same text,
			// lowercased with the device locale.
			final String text = _editsearch.getText().toString().toLowerCase(Locale.getDefault());
			_adapter.filter(text, _searchType);
		}

		@Override
		public void beforeTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
		}

		@Override
		public void onTextChanged(final CharSequence arg0, final int arg1, final int arg2, final int arg3) {
		}
	};

	/**
	 * Replaces the "Record count" text set in onCreate with the current number of matches.
	 */
	public void showSearchResultsCount(final int count) {
		_resultsCountTextView.setText("Results count: " + count);
		_count = count;
	}

	@Override
	public boolean onNavigationItemSelected(final int itemPosition, final long itemId) {
		// Only later keystrokes use the new type, since the current text is not re-filtered here;
		// returning false reports the event as not handled.
		_searchType = itemPosition;
		return false;
	}
}
