/*
 * Shows the details of one POI held by MyApplication, chosen by an index passed as an Intent
 * extra. It shows the name, the snippet as rendered HTML or plain text, and the position both in
 * decimal degrees and in degrees with decimal minutes. onCreate finds the views and loads the
 * data, and onResume repeats the same load, so the screen is refilled each time the activity
 * returns to the front. The methods taking a MenuItem copy the coordinates, open a geo: Intent,
 * start PointInfoEdit with the same index, or delete the POI through DbHelper after a confirmation
 * dialog. After a delete, showMenu hides those actions.
 */
package com.garrafen.poiloaderpro;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.garrafen.poiloaderpro.model.DbHelper;

public class PointInfo extends SherlockFragmentActivity {

	private static final String TAG = PointInfo.class.getSimpleName();	
	private TextView txtName;
	private TextView txtSnippet;
	private TextView txtLong;
	private TextView txtLat;
	private TextView txtLongDm;
	private TextView txtLatDm;

	private String title;
	/**
	 * The snippet is kept in two forms: the HTML parsed into styled text, and the raw string with
	 * each <br> turned into a newline. Which form is shown is decided from the raw string's first
	 * and last tags.
	 */
	private Spanned snippetSpanned;
	private String snippetString;
	private String lat,lng, latDm, lngDm;
	/**
	 * Decimal-degree coordinates used for the text fields, the geo: URI and the degree/minute
	 * conversion. Both error paths set them to 1.0.
	 */
	private double navLat, navLong;
	/**
	 * Cleared after a successful delete, so onCreateOptionsMenu hides the actions that need an
	 * existing POI.
	 */
	private boolean showMenu = true;
	private MyApplication myApp;
	/**
	 * Index into MyApplication's POIs, read from the Intent. -2147483647 is the default given to
	 * getIntExtra and is tested as "no index".
	 */
	private int _poiIndex;
	private SharedPreferences _sharedPreferences;
	private String SHARED_PREFERENCES = "preference_progress";
	private String WAZE_PREFERENCE = "waze_preference";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		_sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
		
		//Use the point_info layout
		setContentView(R.layout.point_info);
		
		//Setup ActionBar Apperance and Navigation
		getSupportActionBar().setBackgroundDrawable(getResources().
				getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.poi_info);
		
		//Get instance of MyApplication Class
		myApp = (MyApplication)getApplicationContext();

		//Get Views in Layout
		txtName = (TextView) findViewById(R.id.title);
        txtSnippet = (TextView) findViewById(R.id.snippet);
        // Without LinkMovementMethod, links inside the Spanned snippet would render but not
        // respond to taps.
        txtSnippet.setMovementMethod(LinkMovementMethod.getInstance());
        txtLong = (TextView) findViewById(R.id.longitude);
        txtLat = (TextView) findViewById(R.id.latitude);
        txtLongDm = (TextView) findViewById(R.id.lngdm);
        txtLatDm = (TextView) findViewById(R.id.latdm);
        
        //Get index of this POI sent as Intent Extra
        Intent i = getIntent();
        // When the extra is missing, getIntExtra returns the given default, so the comparison
        // below detects a launch without an index.
        _poiIndex = i.getIntExtra(getString(R.string.poiIndex), -2147483647);

        if (_poiIndex == -2147483647){
        	title = "Error getting point data";
    		snippetSpanned = new SpannableString("Error getting point data");
    		snippetString = "Error getting point data";
    		navLat = 1.0f;
    		navLong = 1.0f;
        } else {
        	try {
        		// getPOI is called again for each field. Any exception while reading the POI falls
        		// into the catch, which shows the "closed" title and finishes the activity.
        		title = myApp.getPOI(_poiIndex).name;
        		
        		//Get the snippet as Spanned HTML and as plain text with <br> converted to \n
        		String html = myApp.getPOI(_poiIndex).snippet;
        		snippetSpanned = Html.fromHtml(html);
        		// Only <br> is replaced, so any other tags stay in snippetString and the check
        		// further down can still see a leading <html> and a trailing </html>.
        		snippetString = html.replace("<br>", "\n");
        		
        		navLat = myApp.getPOI(_poiIndex).lat;
        		navLong = myApp.getPOI(_poiIndex).lng;                		
        		lng = "Lng: " + Double.toString(navLong);
        		lat = "Lat: " + Double.toString(navLat);

        		//Convert to degrees and decimal minutes
        		int latD = (int)navLat;
        		int lngD = (int)navLong;
        		
        		double latM = (navLat - latD) * 60;
        		double lngM = (navLong - lngD) * 60;
        		
        		if (navLat >= 0) {
        			// Minutes are rounded to six decimal places by scaling by 10^6, rounding to a
        			// long and dividing back. (char) 0x00B0 is the degree sign.
        			latDm = "Lat (dm): N " + latD + (char) 0x00B0 + 
        					" " + Math.round(latM * 1000000d) / 1000000d + "'";
        		} else {
        			// For southern values both degrees and minutes are negated, so the hemisphere
        			// letter carries the sign instead of a minus.
        			latDm = "Lat (dm): S " + latD * -1 + (char) 0x00B0 + 
        					" " + Math.round(-1 * latM * 1000000d) / 1000000d + "'";
        		}
        		// Longitude uses the same conversion, with E for values from zero up and W below
        		// zero.
        		if (navLong >= 0) {
        			lngDm = "Lng (dm): E " + lngD + (char) 0x00B0 +
        					" " + Math.round(lngM * 1000000d) / 1000000d + "'";
        		} else { 
        			lngDm = "Lng (dm): W " + lngD * -1 + (char) 0x00B0 + 
        					" " + Math.round(-1 * lngM * 1000000d) / 1000000d + "'";
        		}  
        		
        		
			} catch (Exception e) {
				Log.d(TAG, "onCreate myApp.currentFileName: " + myApp.currentFileName);
				
				// finish() does not stop onCreate, so the code after this block still runs and
				// fills the views before the activity goes away.
				title = "POI was closed by the Android OS.";
        		snippetSpanned = new SpannableString("");
        		snippetString = "";
        		navLat = 1.0d;
        		navLong = 1.0d;
        		finish();
			}

        }
        
        txtName.setText(title);
        
		//Check if there was HTML in the snippet by checking for Length
		if (snippetString.length() > "<html></html>".length()){
				
			// The tag check ignores case. For example, <HTML><b>Hi</b></HTML> shows as bold Hi,
			// while text without both tags is shown as plain text with its tags visible.
			String startSubStr = snippetString.substring(0, 6).toLowerCase();
			String endSubStr = snippetString.substring(snippetString.length()-7, snippetString.length()).toLowerCase();
			
			//Check if HTML text
			if (startSubStr.equals("<html>") && endSubStr.equals("</html>")){					
				txtSnippet.setText(snippetSpanned);
			}
			else 
				txtSnippet.setText(snippetString);
		}
		else
				txtSnippet.setText(snippetString);
 
        
        //Show lat/lng
        txtLong.setText(lng);
        txtLat.setText(lat);
        txtLongDm.setText(lngDm);
        txtLatDm.setText(latDm);

	}

	/**
	 * This runs again after invalidateOptionsMenu in deletePOI. When showMenu is false, the
	 * navigate, edit, delete and copy items are hidden.
	 */
	@Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		//Inflate menu resource file
        getSupportMenuInflater().inflate(R.layout.point_info_options_menu, menu);
        //For deleted items, don't show
        if (!showMenu){
        	menu.findItem(R.id.nav).setVisible(false);
        	menu.findItem(R.id.edit).setVisible(false);
        	menu.findItem(R.id.delete).setVisible(false);
        	menu.findItem(R.id.copy).setVisible(false);
        }
        return super.onCreateOptionsMenu(menu);
	}

	
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Up returns to the map activity. CLEAR_TOP removes activities stacked above an
            	// existing instance of it, and this activity is finished as well.
            	Intent parentActivityIntent = new Intent(this, POILoaderMainMapActivity.class);
    			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    			        Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(parentActivityIntent);
    			finish();
    			break;
            default:
            	result = super.onOptionsItemSelected(item);
        }
        return result;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the onCreate load, so after PointInfoEdit or another activity returns, the
		// fields are refilled from the current POI data. On first launch, onResume runs right
		// after onCreate and loads everything a second time.
		if (_poiIndex == -2147483647){
			title = "Error getting point data";
			snippetSpanned = new SpannableString("Error getting point data");
			snippetString = "Error getting point data";
			navLat = 1.0f;
			navLong = 1.0f;
		} else {
	        try{
	    		title = myApp.getPOI(_poiIndex).name;
	    		
	    		String html = myApp.getPOI(_poiIndex).snippet;
	    		snippetSpanned = Html.fromHtml(html);
	    		snippetString = html.replace("<br>", "\n");
	    		
	    		navLat = myApp.getPOI(_poiIndex).lat;
	    		navLong = myApp.getPOI(_poiIndex).lng;                		
	    		lng = "Lng: " + Double.toString(navLong);
	    		lat = "Lat: " + Double.toString(navLat);
	    		
        		//Convert to degrees and decimal minutes
        		int latD = (int)navLat;
        		int lngD = (int)navLong;
        		
        		double latM = (navLat - latD) * 60;
        		double lngM = (navLong - lngD) * 60;
        		
        		if (navLat >= 0) {
        			latDm = "Lat (dm): N " + latD + (char) 0x00B0 + 
        					" " + Math.round(latM * 1000000d) / 1000000d + "'";
        		} else {
        			latDm = "Lat (dm): S " + latD * -1 + (char) 0x00B0 + 
        					" " + Math.round(-1 * latM * 1000000d) / 1000000d + "'";
        		}
        		if (navLong >= 0) {
        			lngDm = "Lng (dm): E " + lngD + (char) 0x00B0 +
        					" " + Math.round(lngM * 1000000d) / 1000000d + "'";
        		} else { 
        			lngDm = "Lng (dm): W " + lngD * -1 + (char) 0x00B0 + 
        					" " + Math.round(-1 * lngM * 1000000d) / 1000000d + "'";
        		}  	
	    		
	        } catch (Exception e){
	        	Log.d(TAG, "onCreate myApp.currentFileName: " + myApp.currentFileName);
				
				title = "POI was closed by the Android OS.";
        		snippetSpanned = new SpannableString("");
        		snippetString = "";
        		navLat = 1.0d;
        		navLong = 1.0d;
        		finish();
	        }
		}

		txtName.setText(title);
        
		//Check if there was HTML in the snippet by checking for Length
		if (snippetString.length() > "<html></html>".length()){
				
			String startSubStr = snippetString.substring(0, 6).toLowerCase();
			String endSubStr = snippetString.substring(snippetString.length()-7, snippetString.length()).toLowerCase();
			
			//Check if HTML text
			if (startSubStr.equals("<html>") && endSubStr.equals("</html>")){					
				txtSnippet.setText(snippetSpanned);
			}
			else 
				txtSnippet.setText(snippetString);
		}
		else
				txtSnippet.setText(snippetString);
        
        txtLong.setText(lng);
        txtLat.setText(lat);
        txtLongDm.setText(lngDm);
        txtLatDm.setText(latDm);

        
	}
	

	public void copyLatLng(MenuItem mi){

		//Get Latitude and Longitude and place it onto the clipboard in CSV format
		ClipboardManager clipboard = (ClipboardManager)
                getSystemService(Context.CLIPBOARD_SERVICE);
		// Strips the "Lat: " and "Lng: " prefixes from the displayed text and puts "lat,lng" on
		// the clipboard, for example 47.6,-122.3.
		ClipData clip = ClipData.newPlainText("POI LAT,LNG", 
				txtLat.getText().toString().replace("Lat: ", "") + "," + txtLong.getText().toString().replace("Lng: ", ""));
		// Set the clipboard's primary clip.
		clipboard.setPrimaryClip(clip);
	}
	
	/**
	 * Sends an ACTION_VIEW Intent with a geo: URI, so any installed app that handles geo: can open
	 * the position. Uri.encode keeps spaces, '&' or '?' in the title from breaking the query.
	 */
	public void navToLoc(MenuItem mi){
		try {
			// For example geo:47.6,-122.3?q=47.6,-122.3(Name)&z=11, which puts a pin labelled with
			// the encoded POI title.
			String uriString = "geo:" + navLat + "," + navLong + "?q=" + navLat + "," + navLong + "(" + Uri.encode(title) + ")&z=11";
			Uri geo = Uri.parse(uriString);
			
			Intent navGeneric = new Intent(Intent.ACTION_VIEW, geo);
			startActivity(navGeneric);			

		} catch (ActivityNotFoundException anfe){
            // If no app handles the geo: URI, the store page for the package
            // com.google.android.apps.maps is opened through a market: URI instead.
            Intent intent=new Intent(Intent.ACTION_VIEW, 
            Uri.parse("market://details?id=com.google.android.apps.maps"));
            startActivity(intent);
		}
	}
    
    /**
     * Hands the same index to PointInfoEdit, which reads the POI itself. This activity stays
     * underneath and reloads in onResume when it comes back.
     */
    public void editPointInfo(MenuItem mi){
    	Intent pointInfoEdit = new Intent(this, PointInfoEdit.class);
		pointInfoEdit.putExtra(getString(R.string.poiIndex), _poiIndex);
		startActivity(pointInfoEdit);
    }
    
    /**
     * Shows a cancelable dialog that names the POI. Only the positive button calls deletePOI;
     * Cancel or dismissing the dialog changes nothing.
     */
    public void confirmDeletePOI(MenuItem mi){
    	AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
        alertbox.setCancelable(true);
        alertbox.setIcon(R.drawable.ic_warning);
        alertbox.setTitle(getString(R.string.delete_poi_title));

        // set the message to display
        alertbox.setMessage(title + "\n\n" + getString(R.string.delete_poi_message));

        // set a negative/no button and create a listener
        alertbox.setNeutralButton(R.string.cancel, new DialogInterface.OnClickListener() {
        // do nothing
        public void onClick(DialogInterface dialog, int which) {  
        }
        });

        alertbox.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
        // do something when the button is clicked
        public void onClick(DialogInterface arg0, int arg1) {
        		deletePOI();
            }
        });

        // display box
        alertbox.show();
    }
    
    public void deletePOI(){
    	// DbHelper receives the activity, the application object and the index, and reports
    	// success as a boolean. On failure the screen is left as it was so the user can retry.
    	boolean result = DbHelper.deletePOIandMarkerFromDB(PointInfo.this, myApp, _poiIndex);
		
		if (result) {
			Toast.makeText(getApplicationContext(), "POI permanently deleted",
                    Toast.LENGTH_SHORT).show();
			txtName.setText(R.string.deleted);
			txtSnippet.setText(R.string.deleted);
			txtLat.setText("");
			txtLong.setText("");
			// Clearing showMenu and then calling invalidateOptionsMenu rebuilds the menu through
			// onCreateOptionsMenu, without the actions for the deleted POI.
			showMenu = false;
			invalidateOptionsMenu();
		} else {
			Toast.makeText(getApplicationContext(), "ERROR: POI was NOT deleted. Please try again.",
                    Toast.LENGTH_LONG).show();
		}
    }
	
	/**
	 * These lifecycle overrides only log before delegating to the superclass.
	 */
	@Override
	public void onStop() {
		Log.d(TAG, "POI Loader PointInfo onStop() called.");
		super.onStop();
	}
	
	@Override
	public void finish() {
		Log.d(TAG, "POI Loader PointInfo finish() called.");
		super.finish();
	}
	
	@Override
	public void onDestroy() {
		Log.d(TAG, "POI Loader PointInfo Activity onDestroy() called.");
		super.onDestroy();
	}
	
}
