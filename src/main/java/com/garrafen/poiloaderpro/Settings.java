/*
 * Edits app preferences kept in the "preference_progress" SharedPreferences file: two seek-bar
 * limits, traffic and bypass-dialog checkboxes, the default marker pin and the offline map file,
 * and shows the saved authentication name. onCreate reads every stored value, fills the pin
 * spinner from the application's Pins and the map spinner from its freshly refreshed MBTiles list,
 * then sets widgets and spinner selections from what was read. Seek-bar values are written as soon
 * as the user releases the bar, while checkboxes and spinner choices are written in onPause and
 * again in onStop. The map is stored both as an absolute path and as an index into
 * _myApp.mbTileFiles, and setMapSpinnerFromPreferences uses that pair to restore the choice after
 * the file list changes.
 */
package com.garrafen.poiloaderpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garrafen.poiloaderpro.model.Pins;

import java.io.File;

public class Settings extends SherlockFragmentActivity {
    private static final String TAG = Settings.class.getSimpleName();
	private SharedPreferences _sharedPreferences;
	/**
	 * These starting values are replaced in onCreate, where a missing preference yields 5000 and
	 * 2000 instead.
	 */
	private int _onScreenCurrentProgress = 500;
	private int _returnCurrentProgress = 200;
	private int _onScreenNewProgressValue;
	private int _returnNewProgressValue;
	private TextView _valueMaxOnScreen;
	private TextView _valueMaxReturned;
	private SeekBar _seekbarMaxOnScreen, _seekBarMaxReturned;
	private boolean _trafficChecked;
	public Pins _pins;
	public Spinner _pinSpinner;
	private CheckBox _checkBoxTraffic;
	private String _defaultMarker;
	private final String ON_SCREEN_KEY_PROGRESS = "on_screen_key_progress";
	private final String Returned_KEY_PROGRESS = "returned_key_progress";
	/**
	 * Name of the preferences file; the other constants are keys inside it.
	 */
	private final String SHARED_PREFERENCES = "preference_progress";
	private final String TRAFFIC_PREFERENCE = "traffic_preference";
	private final String WAZE_PREFERENCE = "waze_preference";
	private final static String DEFAULT_MARKER_PREFERENCE = "default_marker_preference";
	private final static String AUTHENTICATION_NAME = "authentication_name";
	/**
	 * Holds an absolute file path, while the index key below holds that file's position in
	 * _myApp.mbTileFiles when it was saved.
	 */
	public final static String MAP_PREFERENCE = "offline_map_preference";
	public final static String MAP_PREFERENCE_INDEX = "offline_map_preference_index";
	/**
	 * Public so other classes can read the same bypass flag from this preferences file.
	 */
	public static final String BYPASS_DIALOG_FROM_FUNC_CALLS = "bypass_map_pois_in_radius_diag";
	private CheckBox _bypassDialogCheckBox;
	private boolean _bypassDialogChecked;
	private MyApplication _myApp;
	private Spinner _mapSpinner;
	private String _authenticationName = "";
	/**
	 * Saved path and index are compared against each other in setMapSpinnerFromPreferences to
	 * detect a reordered or changed file list.
	 */
	private String _selectedOfflineMap = "";
	private int _selectedOfflineMapIndex = 0;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		_myApp = (MyApplication) this.getApplicationContext();
        _pins = _myApp.pins;
		super.onCreate(savedInstanceState);

		// Setup view to be used
		setContentView(R.layout.settings);

		// Theme bar popup settings and styles
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.settings);

		_pinSpinner = (Spinner) findViewById(R.id.pin_spinner_settings);
	    // The adapter's items come from pinNamesArray, but each row's text and icon are taken by
	    // position from shownNames and shownNameIndextoDrawable, so the three lists must stay
	    // index-aligned.
	    _pinSpinner.setAdapter(new MyCustomAdapter(this, R.layout.spinner_pin_row_layout, _pins.pinNamesArray));

		// Get saved shared preference persisted settings
		_sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
		// Defaults apply only when the key has never been written.
		_onScreenCurrentProgress = _sharedPreferences.getInt(ON_SCREEN_KEY_PROGRESS, 5000);
		_returnCurrentProgress = _sharedPreferences.getInt(Returned_KEY_PROGRESS, 2000);
		_trafficChecked = _sharedPreferences.getBoolean(TRAFFIC_PREFERENCE, false);
		_defaultMarker = _sharedPreferences.getString(DEFAULT_MARKER_PREFERENCE, Pins.DEFAULT_MARKER);
		_bypassDialogChecked = _sharedPreferences.getBoolean(BYPASS_DIALOG_FROM_FUNC_CALLS, false);
		_authenticationName = _sharedPreferences.getString(AUTHENTICATION_NAME, "");
		_selectedOfflineMap = _sharedPreferences.getString(MAP_PREFERENCE, "");
		_selectedOfflineMapIndex = _sharedPreferences.getInt(MAP_PREFERENCE_INDEX, 0);

		// Set map spinners
		_myApp.refreshMBTilesList();
		final String fileNamesArr[] = _myApp.mbTileNames.toArray(new String[0]);

		_mapSpinner = (Spinner) findViewById(R.id.map_spinner_settings);
	    _mapSpinner.setAdapter(new MyCustomMapAdapter(this, R.layout.spinner_pin_row_layout, fileNamesArr));

	    // Set map and marker spinner values based on shared preferences
	    setPinSpinnerFromPreferences();

	    setMapSpinnerFromPreferences();

		// Setup view widgets
		_valueMaxOnScreen = (TextView) findViewById(R.id.textViewMaxOnScreen);
		_valueMaxReturned = (TextView) findViewById(R.id.textViewMaxReturned);
		_seekbarMaxOnScreen = (SeekBar) findViewById(R.id.seekBarMaxOnScreen);
		_seekBarMaxReturned = (SeekBar) findViewById(R.id.SeekBarMaxReturn);
		_checkBoxTraffic = (CheckBox) findViewById(R.id.checkBoxTraffic);
		_bypassDialogCheckBox = (CheckBox) findViewById(R.id.checkBoxBypassDialog);
		_checkBoxTraffic.setChecked(_trafficChecked);
		_bypassDialogCheckBox.setChecked(_bypassDialogChecked);
		// Set authentication name
		final TextView authName = (TextView) findViewById(R.id.textViewAuthenticationName);
		authName.setText("Authentication Name: " + _authenticationName);

		// Progress is set before the listeners are attached, so the labels are filled by hand;
		// reading back getProgress shows the value after the SeekBar clamps it to its maximum.
		_seekbarMaxOnScreen.setProgress(_onScreenCurrentProgress);
		_valueMaxOnScreen.setText(String.valueOf(_seekbarMaxOnScreen.getProgress()));
		_seekBarMaxReturned.setProgress(_returnCurrentProgress);
		_valueMaxReturned.setText(String.valueOf(_seekBarMaxReturned.getProgress()));

		// Listeners for the on screen POI max count
		_seekbarMaxOnScreen.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				// The label follows the drag live; the value is stored only in
				// onStopTrackingTouch.
				_valueMaxOnScreen.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				_onScreenNewProgressValue = seekBar.getProgress();
				_onScreenCurrentProgress = _onScreenNewProgressValue;
                // Save the progress value to shared prefs.
                SharedPreferences.Editor editor = _sharedPreferences.edit();
                editor.putInt(ON_SCREEN_KEY_PROGRESS, _onScreenNewProgressValue);
                // commit writes synchronously, so the value is on disk before the callback
                // returns.
                editor.commit();
			}
		});
		// Listeners for the max returned count
		_seekBarMaxReturned.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				_valueMaxReturned.setText(String.valueOf(progress));
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				_returnNewProgressValue = seekBar.getProgress();
				_returnCurrentProgress = _returnNewProgressValue;
                // Save the progress value to shared prefs.
                SharedPreferences.Editor editor = _sharedPreferences.edit();
                editor.putInt(Returned_KEY_PROGRESS, _returnNewProgressValue);
                editor.commit();
			}
		});
	}

	@Override
	protected void onPause() {
    	// Save check box values to shared prefs.
		_trafficChecked = _checkBoxTraffic.isChecked();
		_bypassDialogChecked = _bypassDialogCheckBox.isChecked();
		final SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();
		prefsEditor.putBoolean(TRAFFIC_PREFERENCE, _trafficChecked);
		prefsEditor.putBoolean(BYPASS_DIALOG_FROM_FUNC_CALLS, _bypassDialogChecked);
		// Save default marker icon to shared prefs.
	    _defaultMarker = _pinSpinner.getSelectedItem().toString();
		prefsEditor.putString(DEFAULT_MARKER_PREFERENCE, _defaultMarker);

		// Save selected map to shared prefs like index and file full path
		if (_mapSpinner.getCount() > 0) {
		    // The spinner position indexes mbTileFiles directly, which holds only while
		    // mbTileNames and mbTileFiles share the same order.
		    _selectedOfflineMap = _myApp.mbTileFiles.get(_mapSpinner.getSelectedItemPosition()).getAbsolutePath();
		    prefsEditor.putString(MAP_PREFERENCE, _selectedOfflineMap);
		    _selectedOfflineMapIndex = _mapSpinner.getSelectedItemPosition();
		    prefsEditor.putInt(MAP_PREFERENCE_INDEX, _selectedOfflineMapIndex);
		}

		prefsEditor.commit();

		super.onPause();
	}

	@Override
	public void onStop() {
		// Save check box values to shared prefs.
		_trafficChecked = _checkBoxTraffic.isChecked();
		_bypassDialogChecked = _bypassDialogCheckBox.isChecked();
		final SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();
		prefsEditor.putBoolean(TRAFFIC_PREFERENCE, _trafficChecked);
		prefsEditor.putBoolean(BYPASS_DIALOG_FROM_FUNC_CALLS, _bypassDialogChecked);
		_defaultMarker = _pinSpinner.getSelectedItem().toString();
		prefsEditor.putString(DEFAULT_MARKER_PREFERENCE, _defaultMarker);

		// Save selected map to shared prefs like index and file full path
		if (_mapSpinner.getCount() > 0) {
		    _selectedOfflineMap = _myApp.mbTileFiles.get(_mapSpinner.getSelectedItemPosition()).getAbsolutePath();
		    prefsEditor.putString(MAP_PREFERENCE, _selectedOfflineMap);
		    _selectedOfflineMapIndex = _mapSpinner.getSelectedItemPosition();
		    prefsEditor.putInt(MAP_PREFERENCE_INDEX, _selectedOfflineMapIndex);
		}

		prefsEditor.commit();
	   super.onStop();
	}

	/**
	 * Takes a View so it can serve as a layout onClick handler; it opens the Resources screen.
	 */
	public void resources(final View v) {
    	final Intent resources = new Intent(this, Resources.class);
		startActivity(resources);
	}

    /**
     * Builds a fresh row on every call and ignores convertView; the label and its left icon come
     * from _pins by position, not from the adapter's string items.
     */
    public class MyCustomAdapter extends ArrayAdapter<String> {

        public MyCustomAdapter(final Context context, final int textViewResourceId, final String objects[]) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, final View convertView, final ViewGroup parent) {

			super.getView(position, convertView, parent);
			final LayoutInflater inflater = getLayoutInflater();
			final View row = inflater.inflate(R.layout.spinner_pin_row_layout, parent, false);
			final TextView label = (TextView) row.findViewById(R.id.pin_name);

			if(label != null) {
				label.setText(_pins.shownNames.get(position));
				Log.d(TAG, _pins.shownNames.get(position));
			}

			label.setCompoundDrawablesWithIntrinsicBounds(_pins.shownNameIndextoDrawable.get(position), null, null, null);

			return row;
        }
   }

    /**
     * Labels each row from the array passed to the constructor, reusing the pin row layout.
     */
    public class MyCustomMapAdapter extends ArrayAdapter<String> {

    	public MyCustomMapAdapter(final Context context, final int textViewResourceId, final String objects[]) {
            super(context, textViewResourceId, objects);
            _mapItems = objects;
        }

   		String _mapItems[];

        @Override
        public View getDropDownView(final int position, final View convertView, final ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(final int position, final View convertView, final ViewGroup parent) {

			super.getView(position, convertView, parent);
			final LayoutInflater inflater = getLayoutInflater();
			final View row = inflater.inflate(R.layout.spinner_pin_row_layout, parent, false);
			final TextView label = (TextView) row.findViewById(R.id.pin_name);

			if(label != null) {
				label.setText(_mapItems[position]);
			}

			return row;
        }
   }

	/**
	 * If the saved marker is not in shownNames, indexOf returns -1 and that value goes to
	 * setSelection.
	 */
	public void setPinSpinnerFromPreferences() {
		_pinSpinner.setSelection(_pins.shownNames.indexOf(_defaultMarker));
	}

	/**
	 * Example: saved index 2 with path ".../b.mbtiles"; if mbTileFiles[2] still has that path,
	 * position 2 is selected, otherwise position 0 is selected and the spinner items are scanned
	 * for "b.mbtiles". When the saved index is not below the current file count, nothing is
	 * changed and the spinner keeps its default position.
	 */
	public void setMapSpinnerFromPreferences() {
		// Make sure the internal index array size is at least the persisted index value
		// and if the path hasn't changed
		if (_myApp.mbTileFiles.size() > _selectedOfflineMapIndex) {
			final String selectedName = _myApp.mbTileFiles.get(_selectedOfflineMapIndex).getAbsolutePath();
			if (_selectedOfflineMap.equals(selectedName)) {
				// Everything is good so set the spinner to the saved index
				_mapSpinner.setSelection(_selectedOfflineMapIndex);
			}
			else {
				// Persisted path doesn't match current path so do a lookup just incase it still exists just in a different
				// position in the selectable spinner list.
				_mapSpinner.setSelection(0);
				// The name is taken from the saved path.
				final String selectedOfflineMapName = new File(_selectedOfflineMap).getName();
				// Spinner items are compared to the bare file name, so mbTileNames must hold names
				// without directories; with no break, the last match wins.
				for (int i = 0; i < _mapSpinner.getCount(); i++){
					if(_mapSpinner.getItemAtPosition(i).toString().equals(selectedOfflineMapName)){
						_mapSpinner.setSelection(i);
		        	}
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
			// Respond to the action bar's Up/Home button
			final Intent parentActivityIntent = new Intent(this, POILoaderMainMapActivity.class);
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
					Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
	    }
	}
}
