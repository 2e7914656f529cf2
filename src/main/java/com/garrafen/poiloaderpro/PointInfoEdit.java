/*
 * Lets the user edit a POI's name, snippet and pin icon, loaded from MyApplication by the index in
 * the Intent. Snippets are edited with newlines and stored with <br> tags. finish() is overridden
 * to run checkForChanges, which compares the fields and the spinner with the loaded values and, if
 * they differ, asks whether to save. _checkedforchanges must be set true before any finish() call
 * that should really close the screen. Saving writes through DbHelper.updatePOI, updates the map
 * marker and the POI's icon, and records the marker in myApp.changedBuffer.
 */
package com.garrafen.poiloaderpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;
import com.garrafen.poiloaderpro.model.Pins;

public class PointInfoEdit extends SherlockFragmentActivity {

	private static final String TAG = PointInfoEdit.class.getSimpleName();
	EditText txtName, txtSnippet;
	String _title;
	String _snippet;
	double _navLat;
	double _navLong;
	/**
	 * The spinner's items are the entries of _pins.pinNamesArray, while each row shows the
	 * shownNames entry and drawable at the same position, so these lists must stay aligned.
	 */
	public Spinner _pinSpinner;
	public Pins _pins;
	int _poiIndex;
	/**
	 * Gate for finish(). While it is false, finish() runs checkForChanges instead of closing, so
	 * every path that should close sets it first; otherwise finish() would reopen the check.
	 */
	boolean _checkedforchanges = false;
	MyApplication myApp;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.point_info_edit);

		//Setup ActionBar Apperance and Navigation
		getSupportActionBar().setBackgroundDrawable(getResources().
				getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.poi_info_edit);
		
		//Get instance of MyApplication Class
		myApp = (MyApplication)getApplicationContext();
    	_pins = myApp.pins;
		
        _pinSpinner = (Spinner) findViewById(R.id.pin_spinner_point_edit);
        _pinSpinner.setAdapter(new MyCustomAdapter(PointInfoEdit.this, R.layout.spinner_pin_row_layout, _pins.pinNamesArray));

		txtName = (EditText) findViewById(R.id.editTextName);
        txtSnippet = (EditText) findViewById(R.id.editTextInfo);

        Intent i = getIntent();
        // A missing extra yields the -2147483647 default. onCreate, setPinSpinner, savePOI and
        // markerChanged each test for it before reading the POI.
        _poiIndex = i.getIntExtra(getString(R.string.poiIndex), -2147483647);

        
        if (_poiIndex == -2147483647){
        	_title = "Error getting point data";
    		_snippet = "Error getting point data";
    		_navLat = 1.0f;
    		_navLong = 1.0f;
        } else {
        	try {
	        	Log.d(TAG, "Try get poi info");
	    		_title = myApp.getPOI(_poiIndex).name;
	    		// Stored snippets use <br> for line breaks. The editor shows them as newlines, and
	    		// savePOI converts them back.
	    		_snippet = myApp.getPOI(_poiIndex).snippet.replace("<br>", "\n");
	    		_navLat = myApp.getPOI(_poiIndex).lat;
	    		_navLong = myApp.getPOI(_poiIndex).lng;                		
	        	Log.d(TAG, "Try get poi info");
        	} catch (Exception e) {
				Log.d(TAG, "onCreate myApp.currentFileName: " + myApp.currentFileName);
				
				_title = "POI was closed by the Android OS.";
        		_snippet = "";
        		_navLat = 1.0d;
        		_navLong = 1.0d;
        		// The flag is set before finish() so the override closes at once instead of
        		// running the change check. The return then skips filling the fields and the
        		// spinner.
        		_checkedforchanges = true;
        		finish();
        		return;
			}
        }
        
        txtName.setText(_title);
        txtSnippet.setText(_snippet);
        
		// Runs after the adapter is set, so the spinner starts on the pin stored for the POI.
		setPinSpinner();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		//Inflate menu resource file
        getSupportMenuInflater().inflate(R.layout.point_info_edit_options_menu, menu);
        return true;
	}

	/**
	 * Up runs the change check instead of navigating, so it either closes directly or asks whether
	 * to save.
	 */
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:  
            	result = checkForChanges();
                break;

            default:
            	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
	
	
	/**
	 * Always returns true. The outcome is either an immediate close, or a dialog where Yes saves
	 * and closes and No discards and closes. Dismissing the dialog leaves the editor open.
	 */
	public boolean checkForChanges(){
    	Log.d(TAG, "Check for changes.");
    	if (_title.equals(txtName.getText().toString()) && 
    			_snippet.equals(txtSnippet.getText().toString()) && !markerChanged()){
			Log.d(TAG, "Check for changes in else.");
			_checkedforchanges = true;
			finish();
		} else {
			Log.d(TAG, "Check for changes in if.");
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
	        alertbox.setCancelable(true);
	        alertbox.setTitle("Save changes?");
	        alertbox.setIcon(R.drawable.content_save);

	        // set the message to display
	        alertbox.setMessage(getString(R.string.point_edit_alert1) + "\n\n" + getString(R.string.point_edit_alert2));

	        // set a negative/no button and create a listener
	        alertbox.setNeutralButton(R.string.no, new DialogInterface.OnClickListener() {
	            // close without saving
	            public void onClick(DialogInterface dialog, int which) {
					_checkedforchanges = true;
					finish();
	            }
	        });

	        alertbox.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
	            // do something when the button is clicked
	            public void onClick(DialogInterface arg0, int arg1) {
	                	Log.d(TAG, "Yes Clicked.");
	                	savePOI();
	 					_checkedforchanges = true;
	 					finish();
	                }
	            });
	            // display box
	        alertbox.show();
		}
		return true;
	}
	
	public void setPinSpinner(){
		// Matches by position, so the order of shownNames must match the pinNamesArray given to
		// the spinner adapter. Without a POI index the error text stays with the first pin.
		if (_poiIndex != -2147483647)
			_pinSpinner.setSelection(_pins.shownNames.indexOf(myApp.getPOI(_poiIndex).icon));
	}
	
	
	/**
	 * Every close request, including the default back-key handling, comes through here. Until the
	 * flag is set, the activity stays open and checkForChanges decides what happens.
	 */
	@Override
	public void finish() {
		if (!_checkedforchanges)
	    	checkForChanges();
		else
			super.finish();
	}
	
    public void savePOIButton(MenuItem mi){
    	savePOI();
    }
	
	public void savePOI(){
		// Goes from the index to the marker and back to the POI, which supplies the id used for
		// the database update. Without a POI index there is nothing to save.
		if (_poiIndex == -2147483647)
			return;
		Marker marker = myApp.getMarker(myApp.getMarkerIndex(myApp.getPOI(_poiIndex)));
		POI poi = myApp.getPOI(marker);

		//Check if nothing has changed
		if (_title.equals(txtName.getText().toString()) && 
				_snippet.equals(txtSnippet.getText().toString()) && !markerChanged()){

			Toast.makeText(getApplicationContext(), "No changes have been made to save.",
                    Toast.LENGTH_SHORT).show();
		} else {
		    	Log.d(TAG, _pinSpinner.getSelectedItem().toString());
				// The database receives the snippet with newlines turned back into <br>, while the
				// marker's snippet keeps the newline form.
				DbHelper.updatePOI(PointInfoEdit.this, myApp, marker, poi.id, txtName.getText().toString(), txtSnippet.getText().toString().replace("\n", "<br>"), _pinSpinner.getSelectedItem().toString());
				marker.setTitle(txtName.getText().toString());
				marker.setSnippet(txtSnippet.getText().toString());
				poi.icon = _pinSpinner.getSelectedItem().toString();
				// The marker is added to changedBuffer at most once, however many saves are made.
				if (!myApp.changedBuffer.contains(marker))
					myApp.changedBuffer.add(marker);
		
				Toast.makeText(getApplicationContext(), "Successfull...",
                        Toast.LENGTH_SHORT).show();
			
				//Return back to the PointInfo Activity
				_checkedforchanges = true;
				finish();
		     }
		
	}
	

	/**
	 * True when the selected pin name differs from the POI's stored icon; false without a POI index.
	 */
	public Boolean markerChanged(){
		if (_poiIndex == -2147483647)
			return false;
		Log.d(TAG, "POI Icon: " + myApp.getPOI(_poiIndex).icon);
		Log.d(TAG, "pinSpinner selected: " + _pinSpinner.getSelectedItem().toString());
		// Compares the spinner's selected item, a pinNamesArray entry, with the stored icon name
		// as plain strings.
		if (_pinSpinner.getSelectedItem().toString().equals(myApp.getPOI(_poiIndex).icon))
			return false;
		else
			return true;
	}

	
	@Override
	public void onDestroy() {
		Log.d(TAG, "POI Loader PointInfoEdit Activity onDestroy() called.");
		super.onDestroy();
	}
	
	
	/**
	 * Spinner adapter whose closed view and dropdown rows both come from getCustomView, each
	 * showing a pin name with its icon.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String>{

        public MyCustomAdapter(Context context, int textViewResourceId,   String[] objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

     
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        super.getView(position, convertView, parent);
	LayoutInflater inflater=getLayoutInflater();

	// Each call inflates a fresh row from spinner_pin_row_layout. The label text and its left-hand
	// drawable both come from the same position in shownNames and shownNameIndextoDrawable.
	View row=inflater.inflate(R.layout.spinner_pin_row_layout, parent, false);


	TextView label=(TextView)row.findViewById(R.id.pin_name);

        if (label!=null) {
        	label.setText(_pins.shownNames.get(position));
        	Log.d(TAG, _pins.shownNames.get(position));
        } 
        
        label.setCompoundDrawablesWithIntrinsicBounds(_pins.shownNameIndextoDrawable.get(position), null, null, null);
        
        return row;
        }
}
   
}
