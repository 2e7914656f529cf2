/*
 * Runs the main map screen: it restores saved settings and camera, shows a Google map with an
 * optional offline tile overlay, and turns POI rows from the active file's SQLite data into
 * markers. The active file name, loaded POIs and markers live in the shared application object,
 * which most methods read or change. Database, file and network work runs on worker threads or an
 * AsyncTask, and most map and dialog changes are posted back with runOnUiThread. onNewIntent
 * routes incoming intents to the import, radius, display, CSV and shared-text handlers. onPause
 * and onStop save the preferences that onCreate and onResume read back.
 */
package com.garrafen.poiloaderpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.garrafen.poiloaderpro.helpers.BundleKeys;
import com.garrafen.poiloaderpro.helpers.CreateUpgradeDatabase;
import com.garrafen.poiloaderpro.helpers.ExportPOIs;
import com.garrafen.poiloaderpro.helpers.ImportNewFile;
import com.garrafen.poiloaderpro.helpers.IntentUriHandler;
import com.garrafen.poiloaderpro.helpers.OfflineTileProvider;
import com.garrafen.poiloaderpro.helpers.PoisInView;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;
import com.garrafen.poiloaderpro.model.Pins;

import de.cketti.library.changelog.ChangeLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for four sources: the action bar layer list, map clicks, info window clicks
 * and spinner item selection. The ActionBarSherlock base class provides the support action bar,
 * fragment manager and menu inflater used throughout.
 */
public class POILoaderMainMapActivity extends SherlockFragmentActivity implements
		ActionBar.OnNavigationListener, GoogleMap.OnMapClickListener,
		GoogleMap.OnInfoWindowClickListener, AdapterView.OnItemSelectedListener {

	private static final String TAG = POILoaderMainMapActivity.class
			.getSimpleName();
	/**
	 * Application-wide state shared with the other activities: the active file name, the in-memory
	 * POI list, marker-to-POI links, the pin set and a buffer of changed markers. Most methods
	 * here go through it instead of holding their own copies.
	 */
	private MyApplication _myApp;
	private GoogleMap _googleMap;
	private UiSettings _mUiSettings;
	private ActionBar _actionBar;
	private SharedPreferences _sharedPreferences;
	private ProgressDialog _progressDialog;
	/**
	 * Layer names loaded from the same array resource as the action bar list adapter, so a list
	 * position from onNavigationItemSelected can index this array directly.
	 */
	private String[] _layersArr;
	private ArrayAdapter<CharSequence> _list;
	/**
	 * Overlay drawn from the offline tile provider; it stays null until setupOfflineMap builds
	 * one, and the switch listener uses that null to mean no offline map is loaded.
	 */
	private TileOverlay _tileOverlay;
	/**
	 * Red outline of the area covered by the offline tiles file, drawn above the tile overlay.
	 */
	private Polygon _polygonBox;
	/**
	 * Owns the opened tiles file; it is closed before a new provider replaces it in
	 * setupOfflineMap and again in onDestroy.
	 */
	private OfflineTileProvider _tileProvider;
	private String _mbtilesFile = "";
	private TextView _openStreeMapContributionTextView;
	/**
	 * Path of the tiles file chosen in Settings; it is read together with its list index, where
	 * index 0 means no offline map is selected.
	 */
	private String _selectedOfflineMap;
	private int _selectedOfflineMapIndex;

	/**
	 * Name of the private preferences file that holds every key declared below.
	 */
	private static final String SHARED_PREFERENCES = "preference_progress";
	private static final String _MAP_LAYER_PREFERENCE = "layer_preference";
	private static final String OFFLINE_MAP_STATE_PREFERENCE = "offline_map_state_preference";
	private static final String _PREVIOUS_FILE = "previous_file";
	private static final String _On_Screen_Key_PROGRESS = "on_screen_key_progress";
	private static final String _Returned_Key_PROGRESS = "returned_key_progress";
	private static final String _TRAFFIC_PREFERENCE = "traffic_preference";
	/**
	 * Camera latitude and longitude are stored as long microdegrees (degrees times 1E6), and zoom
	 * as a float.
	 */
	private static final String _SAVED_MAP_LAT = "saved_map_lat";
	private static final String _SAVED_MAP_LNG = "saved_map_lng";
	private static final String _SAVED_MAP_ZOOM = "saved_map_zoom";
	private static final String AUTHENTICATED_PREFERENCE = "authenticated";
	private static final String AUTHENTICATION_LICENSE = "authentication_license";
	private static final String AUTHENTICATION_NAME = "authentication_name";
	/**
	 * Sentinel stored under _PREVIOUS_FILE until a file has been active; code compares against it
	 * with equals to decide whether a previous file can be restored.
	 */
	private static final String NO_FILE_PREVIOUSLY_SELECTED = "No previously file was selected. This may be a new install!";
	/**
	 * Public key for the "do not show again" choice that lets radius and display function calls
	 * from other apps skip their confirmation dialog.
	 */
	public static final String BYPASS_DIALOG_FROM_FUNC_CALLS = "bypass_map_pois_in_radius_diag";

	private String _newPOIFileName;
	private String _previousFile;
	/**
	 * Upper limits read from preferences with defaults of 5000 markers on screen and 2000 rows
	 * returned per query; mapEm and findPoisInBounds enforce them.
	 */
	private int _maxPOIOnScreen;
	private int _maxPOIReturned;
	private boolean _trafficChecked;
	private String _mapLayer;
	boolean _locationServiceSet = false;
	/**
	 * Markers added by mapEm since the last clearMap; mapEm stops adding once it reaches
	 * _maxPOIOnScreen.
	 */
	private int _mappedPoiCounter = 0;
	private ImageView addNewPoiIcon;
	private ImageView addNewPoiOverlay;
	/**
	 * Passed unchanged to ImportNewFile as its read limit.
	 */
	private final int _maxRead = 2000000;
	/**
	 * True while the user is in add-POI mode; onCreateOptionsMenu and setUpMapIfNeeded read it to
	 * switch menu items and the map click listener.
	 */
	private boolean _addPOI = false;

	private Switch _offlineMapSwitch;
	/**
	 * Static so the helper import and export classes can post to it; it is recreated in onCreate
	 * by setupHandlers.
	 */
	private static Handler _myHandler;
	public ProgressDialog _onUpgradeProgressDialog;
	private ProgressDialog _importProgressDialog;
	private ProgressDialog _exportProgressDialog;
	private ProgressDialog _mapPOIProgressDialog;

	private boolean _onCreateCalled = false;
	/**
	 * Lazily built cache from pin display name to map icon, filled once by
	 * createMarkersFromBitMapDesciptor.
	 */
	private HashMap<String, BitmapDescriptor> _markNameToBitMapDescriptor;
	private String DEFAULT_MARKER_PREFERENCE = "default_marker_preference";
	private String IS_LESS_PREFERENCE = "is_less";
	private String _userDefaultMarker;
	private Pins _pins;

	/**
	 * Restored camera target in microdegrees; both default to 0, which with zoom 1 shows the whole
	 * world at latitude and longitude 0 on a first run.
	 */
	private long _saved_lat = 0;
	private long _saved_lng = 0;
	private float _saved_zoom = 1;
	private boolean _authenticated = false;
	private String _authenticationLicense = "";
	private String _authenticationName = "";
	/**
	 * True only while the startup background license check is running; onPostExecute uses it to
	 * stay silent on success or on a network error.
	 */
	private boolean _selfAuthenticationCheck = false;

    private boolean _clearMapForNewFile = false;
	private Locale locale;

	/*************************************************************************************************
	 * 
	 * Set up shared preference, restore user preferences, and get the license.
	 * 
	 *************************************************************************************************/

	public POILoaderMainMapActivity() {
		// Builds a Locale from the display names of the default language and country; it is only
		// used to lowercase layer names before they are stored or matched.
		locale = new Locale(Locale.getDefault().getDisplayLanguage(), Locale
				.getDefault().getDisplayCountry());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "POILoaderMainMap onCreate called.");
		// Handler creation comes first, ahead of super.onCreate, so _myHandler already exists
		// before anything in this method can start an import or export that posts to it.
		_onCreateCalled = true;
		setupHandlers();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The application object must be a MyApplication; the cast fails with ClassCastException
		// otherwise.
		_myApp = ((MyApplication) getApplicationContext());
		_pins = _myApp.pins;
		_sharedPreferences = getSharedPreferences(SHARED_PREFERENCES,
				MODE_PRIVATE);
		_maxPOIOnScreen = _sharedPreferences.getInt(_On_Screen_Key_PROGRESS,
				5000);
		_maxPOIReturned = _sharedPreferences.getInt(_Returned_Key_PROGRESS,
				2000);
		// Layer names are stored lowercased, for example "normal", because
		// setMapLayerSpinnerFromPreferences passes them to _Layers.valueOf, which needs the exact
		// enum constant name.
		_mapLayer = _sharedPreferences.getString(_MAP_LAYER_PREFERENCE,
				getString(R.string.normal).toLowerCase(locale));
		_trafficChecked = _sharedPreferences
				.getBoolean(_TRAFFIC_PREFERENCE, false);
		_userDefaultMarker = _sharedPreferences.getString(
				DEFAULT_MARKER_PREFERENCE, Pins.DEFAULT_MARKER);
		_previousFile = _sharedPreferences.getString(_PREVIOUS_FILE,
				NO_FILE_PREVIOUSLY_SELECTED);
		// Microdegree longs are divided by 1E6 below; a stored 40712800 becomes latitude 40.7128.
		_saved_lat = _sharedPreferences.getLong(_SAVED_MAP_LAT, 0);
		_saved_lng = _sharedPreferences.getLong(_SAVED_MAP_LNG, 0);
		_saved_zoom = _sharedPreferences.getFloat(_SAVED_MAP_ZOOM, 1);
		_authenticated = _sharedPreferences.getBoolean(AUTHENTICATED_PREFERENCE,
				false);
		_authenticationLicense = _sharedPreferences.getString(
				AUTHENTICATION_LICENSE, "");
		_authenticationName = _sharedPreferences.getString(AUTHENTICATION_NAME,
				"");

		// Offline map path and its list index come from keys owned by Settings, so changes made
		// there are picked up here and again in onResume.
		_selectedOfflineMap = _sharedPreferences.getString(
				Settings.MAP_PREFERENCE, "");
		_selectedOfflineMapIndex = _sharedPreferences.getInt(
				Settings.MAP_PREFERENCE_INDEX, 0);

		Boolean offlineMapOn = _sharedPreferences.getBoolean(
				OFFLINE_MAP_STATE_PREFERENCE, false);

		_openStreeMapContributionTextView = (TextView) findViewById(R.id.textViewOpenStreetContributors);
		// The OpenStreetMap attribution text is shown only while the offline map is on.
		if (offlineMapOn) {
			_openStreeMapContributionTextView.setVisibility(View.VISIBLE);
		} else {
			_openStreeMapContributionTextView.setVisibility(View.GONE);
		}

		_offlineMapSwitch = (Switch) findViewById(R.id.offlineSwitch);
		// The saved state is applied before the listener is attached, so restoring a checked
		// switch at startup does not run setupOfflineMap yet.
		_offlineMapSwitch.setChecked(offlineMapOn);
		_offlineMapSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// With no overlay loaded, turning the switch on cannot show anything, so
						// the switch is forced back off and the user is told to pick a tiles file;
						// with an overlay, on rebuilds it from the current selection and off just
						// hides it.
						if (_tileOverlay != null) {
							if (isChecked) {
								setupOfflineMap();
							} else {
								if (_tileOverlay != null)
									_tileOverlay.setVisible(false);
								if (_polygonBox != null)
									_polygonBox.setVisible(false);
								_openStreeMapContributionTextView
										.setVisibility(View.GONE);
							}
						} else {
							if (_tileOverlay != null)
								_tileOverlay.setVisible(false);
							if (_polygonBox != null)
								_polygonBox.setVisible(false);
							_offlineMapSwitch.setChecked(false);
							_openStreeMapContributionTextView
									.setVisibility(View.GONE);
							doToastLong("No Offline Map Tiles files selected in settings!");
						}
					}
				});

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.ab_bg_gray));
		// Layer names for onNavigationItemSelected; the adapter below is built from the same
		// resource, keeping positions aligned.
		_layersArr = getResources().getStringArray(R.array.layers_array);
		_actionBar = getSupportActionBar();

		// Set up Spinner for layer selection
		Context context = _actionBar.getThemedContext();
		_list = ArrayAdapter.createFromResource(context,
				R.array.layers_array, R.layout.sherlock_spinner_item);
		_list.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		_actionBar.setListNavigationCallbacks(_list, this);
		_actionBar.setDisplayShowTitleEnabled(false);
		// Must run after setListNavigationCallbacks, because it selects an entry in that list by
		// position.
		setMapLayerSpinnerFromPreferences(_mapLayer);
		addNewPoiIcon = (ImageView) findViewById(R.id.add_new_poi_icon);
		addNewPoiOverlay = (ImageView) findViewById(R.id.add_new_poi_icon_overlay);

		// Without Play services the map is never set up and _googleMap stays null, so the map,
		// database and intent setup below is skipped entirely.
		boolean playServicesAvailable = checkGooglePlayServicesAvailability();
		Log.d("Google Play Services Check Return: ", Boolean
				.valueOf(playServicesAvailable).toString());

		if (playServicesAvailable) {
			setUpMapIfNeeded();
			_googleMap.setTrafficEnabled(_trafficChecked);
			// Converts the stored microdegrees back to degrees before moving the camera, for
			// example -74006000 becomes longitude -74.006.
			double lat = _saved_lat / 1E6;
			double lng = _saved_lng / 1E6;
			LatLng latLng = new LatLng(lat, lng);
			_googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,
					_saved_zoom));
			_googleMap.getUiSettings().setZoomControlsEnabled(true);
			_googleMap.getUiSettings().setCompassEnabled(true);
			try {
				// Database creation or upgrade failures are only logged, so the screen still
				// opens.
				createUpgradeDB();
			} catch (Exception e) {
				Log.d(TAG, " Exception calling createUpgradeDB: "
						+ e.toString());
				e.printStackTrace();
			}
			// Redraws markers whose POIs were edited elsewhere while this activity was away.
			handleChangedBuffer();

			try {
				// Creates the POILoader folder on external storage if it does not exist; any
				// failure here is shown as a mounting problem instead of stopping startup.
				String directory = Environment.getExternalStorageDirectory()
						+ "/POILoader/";
				File file = new File(directory);
				if (!file.isDirectory() && !file.exists()) {
					file.mkdir();
				}
			} catch (Exception e) {
				this.doToastLong("Error writting to the SDCard. Please make sure it is mounted.");
			}
			// setFile restores the previously active file before the launch intent is handled, so
			// an intent that needs an active file sees it.
			setFile();
			onNewIntent(getIntent());
		}
		// Check for authorization.
		if (_authenticated && isNetworkAvailable()) {
			_selfAuthenticationCheck = true;
			AuthenticationPostAsync postAsync = new AuthenticationPostAsync();
		    postAsync.execute(_authenticationLicense, _authenticationName);
		} else if (!_authenticated) {
			Intent auth = new Intent(this, AuthorizationActivity.class);
			startActivity(auth);
		}

        // Shows the change log dialog only on the first run after an install or update.
        ChangeLog cl = new ChangeLog(this);
        if (cl.isFirstRun()) {
            cl.getLogDialog().show();
        }
    }

    private boolean isNetworkAvailable() {
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // unavailable.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

	/**
	 * Tears down the offline layer and unchecks the switch. _tileOverlay is nulled first, so the
	 * switch listener triggered by setChecked(false) sees no overlay.
	 */
	private void turnOffOfflineMapControls() {
		if (_tileOverlay != null) {
			_tileOverlay.remove();
			_tileOverlay = null;
		}
		if (_polygonBox != null)
			_polygonBox.remove();
		_openStreeMapContributionTextView.setVisibility(View.GONE);
		_offlineMapSwitch.setChecked(false);
	}

	/**
	 * Rebuilds the offline layer from the current selection. Index 0 means none chosen and removes
	 * everything; a chosen file that no longer exists resets the index to 0 (saved in onPause),
	 * warns and removes the layer; otherwise the old overlay, outline and provider are replaced by
	 * new ones.
	 */
	private void setupOfflineMap() {
		if (_selectedOfflineMapIndex == 0) {
			turnOffOfflineMapControls();
		} else {
			// Check to make sure the users file didn't get removed.
			File f = new File(_selectedOfflineMap);
			if (!f.exists()) {
				_selectedOfflineMapIndex = 0;
				 doAlertDialog("Offline Map File",
		                    "The chosen mbtiles file no longer exists:\n\n." + f.getAbsolutePath());
				if (_tileOverlay != null)
					_tileOverlay.remove();
				if (_polygonBox != null)
					_polygonBox.remove();
				_openStreeMapContributionTextView.setVisibility(View.GONE);
				_tileOverlay = null;
				_offlineMapSwitch.setChecked(false);
			} else {
				if (_tileOverlay != null) {
					_tileOverlay.remove();
				}
				if (_polygonBox != null) {
					_polygonBox.remove();
				}
				if (_googleMap != null) {
					if (_tileProvider != null)
						_tileProvider.close();
					// The previous provider is closed before a new one opens the same or another
					// tiles file.
					_tileProvider = new OfflineTileProvider(f);
					_tileOverlay = _googleMap
							.addTileOverlay(new TileOverlayOptions()
									.tileProvider(_tileProvider));
					// Z-index 2 puts the tiles above the base map, and the outline at 3 sits above
					// the tiles; both follow the switch for visibility, so a rebuild while the
					// switch is off keeps them hidden.
					_tileOverlay.setZIndex(2);
					_tileOverlay.setVisible(_offlineMapSwitch.isChecked());
					LatLng[] box = _tileProvider.getmBox();
					// The four corners from the provider are joined and box[0] is repeated at the
					// end to close the outline.
					_polygonBox = _googleMap.addPolygon(new PolygonOptions()
							.add(box[0], box[1], box[2], box[3], box[0])
							.strokeColor(Color.RED));
					_polygonBox.setZIndex(3);
					_polygonBox.setVisible(_offlineMapSwitch.isChecked());
					if (_offlineMapSwitch.isChecked()) {
						_openStreeMapContributionTextView
								.setVisibility(View.VISIBLE);
					} else {
						_openStreeMapContributionTextView
								.setVisibility(View.GONE);
					}
				} else {
					doToastShort("Google map is null.");
				}
			}
		}
	}

	/**
	 * Net effect: only when no file is active and a previous file name was saved, that name is
	 * checked in the database; it becomes the active file if it still exists, otherwise the map
	 * and in-memory POIs are cleared.
	 */
	private void setFile() {
		if ((_myApp.currentFileName != null)
				|| !_previousFile
						.equals(NO_FILE_PREVIOUSLY_SELECTED)) {
			// If currentFileName is null then check the db for the last used
			// file.
			if ((_myApp.currentFileName == null)
					&& !_previousFile
							.equals(NO_FILE_PREVIOUSLY_SELECTED)) {

				DbHelper dbHelper = new DbHelper(this,
						_previousFile, "Main.onCreaplte()", null);

				if (dbHelper.isFileExists()) {
					Log.d(TAG,
							"isFileExists: " + dbHelper.isFileExists());
					_myApp.currentFileName = _previousFile;
				} else {
					Log.d(TAG,
							"isFileExists: " + dbHelper.isFileExists());
					clearMap();
				}
				dbHelper.close();
			}
		}
	}

	/**
	 * Starts the database create or upgrade helper; an exception thrown while starting it is
	 * logged and swallowed.
	 */
	private void createUpgradeDB() {
		CreateUpgradeDatabase createUpgradeDatabase = new CreateUpgradeDatabase(
				this);
		try {
			createUpgradeDatabase.execute(null, null, null);
		} catch (Exception ex) {
			Log.d(TAG, "createUpgradeDatabase.execute exception");
			ex.printStackTrace();
		}
	}

	/*************************************************************************************************
	 * 
	 * Options Menu choices and navigation list.
	 * 
	 *************************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu has three states: no active file hides every file-dependent item and shows the
		// no-file title; add-POI mode shows the add-here and done items; normal mode hides them.
		// invalidateOptionsMenu calls this again whenever the state changes.
		getSupportMenuInflater().inflate(R.layout.main_options_menu, menu);

		if (_myApp.currentFileName == null) {
			_actionBar.setDisplayShowTitleEnabled(true);
			menu.findItem(R.id.files).setVisible(false);
			menu.findItem(R.id.settings).setVisible(false);
			menu.findItem(R.id.add_poi).setVisible(false);
			menu.findItem(R.id.add_poi_gps).setVisible(false);
			menu.findItem(R.id.clear_map).setVisible(false);
			menu.findItem(R.id.findPOI).setVisible(false);
			menu.findItem(R.id.menu).setVisible(false);
			menu.findItem(R.id.addNewPoiHere).setVisible(false);
			menu.findItem(R.id.doneAddingPois).setVisible(false);
			_actionBar
					.setTitle(R.string.no_file_loaded);
		} else if (_addPOI) {
			_actionBar.setDisplayShowTitleEnabled(true);
			menu.findItem(R.id.filesnull).setVisible(false);
			menu.findItem(R.id.settingsNoFIle).setVisible(false);
			menu.findItem(R.id.findPOI).setVisible(false);
			menu.findItem(R.id.menu).setVisible(false);
			menu.findItem(R.id.addNewPoiHere).setVisible(true);
			menu.findItem(R.id.doneAddingPois).setVisible(true);
			_actionBar.setTitle(_myApp.currentFileName);
		} else {
			_actionBar.setDisplayShowTitleEnabled(true);
			menu.findItem(R.id.filesnull).setVisible(false);
			menu.findItem(R.id.settingsNoFIle).setVisible(false);
			menu.findItem(R.id.addNewPoiHere).setVisible(false);
			menu.findItem(R.id.doneAddingPois).setVisible(false);
			_actionBar.setTitle(_myApp.currentFileName);
		}
		return true;
	}

	/**
	 * Builds the handler that helper threads post results to. A bundle with IOException set to
	 * true shows an error naming filePath, one with "message" shows a toast with the given length,
	 * and the database upgrade keys are accepted and ignored.
	 */
	private void setupHandlers() { // NOTE: Import and export handled by their
									// respective progress dialogs
		_myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				Log.d(TAG, "Message sent to Handler.");
				Bundle bundle = msg.getData();

				Boolean ioExecption = false;
				if (bundle.containsKey("IOException")) {
					ioExecption = bundle.getBoolean("IOException");
				}

				if (ioExecption) {
					String filePath = bundle
							.getString("filePath");
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							getApplicationContext());
					alertbox.setMessage("There was an error reading file: " + filePath
							+ "\n Please check the file format and try again.");

					alertbox.setNeutralButton("Ok",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface arg0, int arg1) {
								}// do nothing
							});
					alertbox.show();

				}

				else {
					Log.d(TAG, "Handler else.");
					Log.d(TAG, "bundle.containsKey(BundleKeys.ON_DB_UPGRADE): "
							+ bundle.containsKey(BundleKeys.ON_DB_UPGRADE));

					if (bundle.containsKey("message")) {
						String message = bundle.getString("message");
						int length = bundle.getInt("length");
						Toast.makeText(POILoaderMainMapActivity.this, message,
								length).show();
					} else if (bundle.containsKey(BundleKeys.ON_DB_UPGRADE)
							|| bundle.containsKey(BundleKeys.DB_UPGRADE_MESSAGE)) {
					} else if (bundle
							.containsKey(BundleKeys.DB_UPGRADE_FINISHED)) {
					}
				}
			}
		};
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item is reported as handled here without doing any work.
		return true;
	}

	/**
	 * Enters add-POI mode: shows the centre crosshair icon and its overlay and rebuilds the menu
	 * so the add-here and done items appear.
	 */
	public void setAddPoiTrue(MenuItem item) {
		_addPOI = true;
		addNewPoiIcon.setVisibility(View.VISIBLE);
		addNewPoiOverlay.setVisibility(View.VISIBLE);
		invalidateOptionsMenu();
	}

	/**
	 * Leaves add-POI mode by hiding the icons and rebuilding the menu.
	 */
	public void setAddPoiFalse(MenuItem item) {
		_addPOI = false;
		addNewPoiIcon.setVisibility(View.GONE);
		addNewPoiOverlay.setVisibility(View.GONE);
		invalidateOptionsMenu();
	}

	/**
	 * Places and saves a new POI at the current location, then zooms to 15 and opens its info
	 * window. getMyLocation returns null when there is no fix yet; the resulting exception is
	 * caught and shown as the location provider dialog.
	 */
	public void addPOIFromGPS(MenuItem item) {
		_addPOI = true;
		try {
			LatLng latlng = new LatLng(_googleMap.getMyLocation().getLatitude(),
					_googleMap.getMyLocation().getLongitude());
			Marker marker = _googleMap
					.addMarker(new MarkerOptions()
							.position(latlng)
							.title(getString(R.string.new_poi_title))
							.snippet(getString(R.string.new_poi_snippet))
							.icon(getMarkerIcon(_userDefaultMarker)));
			DbHelper.saveNewPoiToDb(this, _myApp,
					_myApp.createNewPOIFromMarker(marker, _userDefaultMarker), marker);
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(marker.getPosition()).zoom(15).build();
			_googleMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));
			marker.showInfoWindow();
		} catch (Exception e) {
			noLocationProviderDialog();
		}
	}

	/**
	 * Offers to open the system location source settings, since a missing fix usually means no
	 * provider is enabled.
	 */
	public void noLocationProviderDialog() {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setTitle("Your location could not be found");

		alertbox.setMessage("If this continues to occur please make sure that you have at least one location provider turned on in settings, i.e., GPS enabled, cellular location services, or WiFi location.");

		alertbox.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Intent launch_settings = new Intent(
								"android.settings.LOCATION_SOURCE_SETTINGS");
						startActivityForResult(launch_settings, 0);
					}
				});
		alertbox.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		alertbox.show();
	}

	/*************************************************************************************************
	 * 
	 * Map settings menu queries.
	 * 
	 *************************************************************************************************/

	private void createMarkersFromBitMapDesciptor() {
		// Builds the cache once from the pin set's name-to-drawable-resource map, so each icon is
		// created only one time per activity instance.
		if (_markNameToBitMapDescriptor == null) {
			_markNameToBitMapDescriptor = new HashMap<String, BitmapDescriptor>();
			Iterator<Map.Entry<String, Integer>> it = _myApp.pins.shownNameToID
					.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, Integer> pairs = it.next();
				int id = pairs.getValue();
				BitmapDescriptor bitMapDesc = BitmapDescriptorFactory
						.fromResource(id);
				_markNameToBitMapDescriptor.put(pairs.getKey(), bitMapDesc);
			}
		}
	}

	/**
	 * Returns the cached icon for a pin name; an unknown name falls back to the user's default
	 * marker, and if that is also absent from the cache the result is null.
	 */
	public BitmapDescriptor getMarkerIcon(String mapIconName) {
		Log.d(TAG, "MAP Icon: " + mapIconName);
		if (_markNameToBitMapDescriptor == null) {
			createMarkersFromBitMapDesciptor();
		}
		Log.d(TAG, "_markNameToBitMapDescriptor.size(): "
				+ _markNameToBitMapDescriptor.size());
		if (_markNameToBitMapDescriptor.containsKey(mapIconName)) {
			return _markNameToBitMapDescriptor.get(mapIconName);
		} else {
			// If the icon for the given mapIconName is not found return the
			// user default icon.
			return _markNameToBitMapDescriptor.get(_userDefaultMarker);
		}
	}

	/**
	 * Selects the list entry for a stored layer; the list's navigation callback then applies the
	 * map type. Positions assume the layers array order hybrid, normal, satellite, terrain.
	 * valueOf throws IllegalArgumentException for any string that is not exactly one of the
	 * lowercase enum names, such as "Normal".
	 */
	public void setMapLayerSpinnerFromPreferences(String layer) {
		Log.d(TAG, "PREFERENCES LAYER: " + layer);
		switch (_Layers.valueOf(layer)) {
		case hybrid:
			_actionBar.setSelectedNavigationItem(0);
			break;
		case normal:
			_actionBar.setSelectedNavigationItem(1);
			break;
		case satellite:
			_actionBar.setSelectedNavigationItem(2);
			break;
		case terrain:
			_actionBar.setSelectedNavigationItem(3);
			break;
		default:
			_actionBar.setSelectedNavigationItem(0);
		}
	}

	/**
	 * Spinner callback; the layer is applied only once the map exists.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		if (checkReady()) {
			Log.i("LDA",
					"item selected at position " + position + " with string "
							+ parent.getItemAtPosition(position));
			setLayer((String) parent.getItemAtPosition(position));
		}
	}

	/**
	 * Matches the chosen name against the localized layer strings, sets the map type and keeps the
	 * lowercase name in _mapLayer for onPause and onStop to save; any other name is only logged.
	 */
	private void setLayer(String layerName) {
		if (layerName.equals(getString(R.string.normal))) {
			_googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			_mapLayer = getString(R.string.normal).toLowerCase(locale);
		} else if (layerName.equals(getString(R.string.hybrid))) {
			_googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
			_mapLayer = getString(R.string.hybrid).toLowerCase(locale);
		} else if (layerName.equals(getString(R.string.satellite))) {
			_googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
			_mapLayer = getString(R.string.satellite).toLowerCase(locale);
		} else if (layerName.equals(getString(R.string.terrain))) {
			_googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
			_mapLayer = getString(R.string.terrain).toLowerCase(locale);
		} else {
			Log.i("LDA", "Error setting layer with name " + layerName);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Returns true only for SUCCESS; otherwise shows the non-cancelable Play services error dialog
	 * with request code 69. It runs in onCreate, onResume, onPause and onStop, so an unavailable
	 * device sees the dialog on each of those calls.
	 */
	public boolean checkGooglePlayServicesAvailability() {
		// Make sure that the Google Play Services is setup properly.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		boolean returnPlayServicesAvailable = false;
		if (resultCode != ConnectionResult.SUCCESS) {
			Dialog dialog = GooglePlayServicesUtil.getErrorDialog(resultCode,
					this, 69);
			dialog.setCancelable(false);
			dialog.show();
			Log.d("GooglePlayServicesUtil Check", "Result is: " + resultCode);
		} else {
			Log.d("GooglePlayServicesUtil Check", "Result is: " + resultCode);
			returnPlayServicesAvailable = true;
		}
		return returnPlayServicesAvailable;
	}

	/**
	 * Obtains the map only once per activity. When it is first obtained and a file is active,
	 * in-memory POIs are cleared so the new map starts empty. Any exception while getting the
	 * fragment's map leaves _googleMap null and leads to the install prompt.
	 */
	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (_googleMap != null && _addPOI) {
			_googleMap.setOnMapClickListener(this);
		}
		Log.d(TAG, Integer.toString(GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this)));
		if (_googleMap == null) {
			try {
				Log.d(TAG, "POILoaderMainMap setting up mapFragment.");
				_googleMap = ((SupportMapFragment) getSupportFragmentManager()
						.findFragmentById(R.id.map)).getMap();
				if (_myApp.currentFileName != null) {
					DbHelper.clearAllPoisFromMemory(this, _myApp);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// isGoogleMapsInstalled always returns true, so the install prompt appears only when
			// the map could not be obtained.
			if (isGoogleMapsInstalled() && _googleMap != null) {
				setUpMap();
			} else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setMessage(getString(R.string.installGoogleMaps));
				dialog.setCancelable(true);
				dialog.setPositiveButton(
						getString(R.string.get_google_maps),
						getGoogleMapsListener());
				dialog.show();
			}
		}
	}

	public boolean isGoogleMapsInstalled() {
		return true;
	}

	/**
	 * Opens the Maps store page and finishes this activity, since it cannot work without a map.
	 */
	public DialogInterface.OnClickListener getGoogleMapsListener() {
		return new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						.parse("market://details?id=com.google.android.apps.maps"));
				startActivity(intent);
				finish();
			}
		};
	}

	/**
	 * Enables the my-location layer and keeps the UiSettings for the setter methods below, then
	 * registers this activity for map and info window clicks.
	 */
	private void setUpMap() {
		_googleMap.setMyLocationEnabled(true);
		_mUiSettings = _googleMap.getUiSettings();
		_googleMap.setOnMapClickListener(this);
		_googleMap.setOnInfoWindowClickListener(this);
	}

	@Override
	public void onMapClick(LatLng latlng) {
	}

	/**
	 * Creates a POI at the camera target, which is the centre of the screen where the add icon is
	 * drawn, saves it to the active file and opens its info window.
	 */
	public void addNewPoiFromMapViewCenter(MenuItem menuItem) {
		LatLng latlng = _googleMap.getCameraPosition().target;
		Marker marker = _googleMap
				.addMarker(new MarkerOptions()
						.position(latlng)
						.title(getString(R.string.new_poi_title))
						.snippet(getString(R.string.new_poi_snippet))
						.icon(getMarkerIcon(_userDefaultMarker)));
		DbHelper.saveNewPoiToDb(this,
				_myApp, _myApp.createNewPOIFromMarker(marker, _userDefaultMarker), marker);
		marker.showInfoWindow();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		startPointInfoActivity(marker);
	}

	/**
	 * Opens PointInfo for the POI behind the clicked marker, passing its index in the
	 * application's POI list under the poiIndex key.
	 */
	private void startPointInfoActivity(Marker marker) {
		Intent pointinfo = new Intent(this, PointInfo.class);
		int poiIndex = _myApp.getPOIIndex(marker);
		Log.d(TAG, "POI INDEX: " + poiIndex);
		pointinfo.putExtra(this.getString(R.string.poiIndex), poiIndex);
		startActivity(pointinfo);
	}

	/*************************************************************************************************
	 * 
	 * Button clicks support methods.
	 * 
	 *************************************************************************************************/

	public void searchView(MenuItem m) {
		Intent searchView = new Intent(this, SearchView.class);
		startActivity(searchView);
	}

	/**
	 * Guard used before any map access from UI callbacks; it shows a toast and returns false while
	 * the map is null.
	 */
	private boolean checkReady() {
		if (_googleMap == null) {
			doToastShort("The Map in not ready yet.");
			return false;
		} else {
			return true;
		}
	}

	public void clearMapButton(MenuItem mi) {
		clearMap();
	}

	/**
	 * Method to clear the map from all POIs
	 */
	public void clearMap() {
		if (_googleMap != null) {
			_googleMap.clear();
			_mappedPoiCounter = 0;
			setupOfflineMap();
		}
		DbHelper.clearAllPoisFromMemory(this, _myApp);
	}

	/**
	 * Imports one CSV file into the database on a worker thread behind a non-cancelable progress
	 * dialog. A single import passes null files, index -1 and null overwrite; a chained import
	 * passes the list and position so the next file starts afterwards.
	 */
	public void importNewFileToDB(String filePath,
			String fileName, String newPOIFileName, String icon,
			Boolean bypassActivateDialog, ArrayList<File> files, int index,
			Boolean overwrite) {

		DbHelper.getFileCount(this);
		_importProgressDialog = new ProgressDialog(this);
		_importProgressDialog.setCancelable(false);
		_importProgressDialog.setCanceledOnTouchOutside(false);
		_importProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_importProgressDialog.setIcon(R.drawable.ic_launcher);
		_importProgressDialog.setTitle("Importing File");
		_importProgressDialog.setMessage("Importing:\n" + newPOIFileName + "\n\n"
				+ "From file:\n" + fileName + "\n\n"
				+ "PLEASE WAIT...");
		_importProgressDialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					Log.d(TAG, newPOIFileName);
					ImportNewFile importNewFile = new ImportNewFile(_myHandler,
							getApplicationContext(), _maxRead, _importProgressDialog,
                            newPOIFileName, filePath, fileName, icon);
					importNewFile.importFile();
					if (importNewFile.fileReaderFailed()) {
						doToastLongOnUiThread("There was an error reading file: "
								+ fileName + "\n Please check the file format and try again.");
					}

					else {
						Boolean multiFile = false;
						// The activation prompt is skipped when the caller asks for it or when
						// more than one file is being imported, for example a chain of 3 files
						// with index 0.
						if (index != -1 && files != null && files.size() > 1) {
							multiFile = true;
						}
						if (bypassActivateDialog || multiFile) {
						} else {
							runOnUiThread(new Runnable() {
								public void run() {
									AlertDialog.Builder alertbox = new AlertDialog.Builder(
											POILoaderMainMapActivity.this);
									alertbox.setTitle("Activate imported file?");
									alertbox.setMessage("Would you like to active "
											+ newPOIFileName
											+ " that you just imported?");
									alertbox.setPositiveButton(
											"Yes",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
													// Accepting makes the new file active, rebuilds the
													// menu for the file-loaded state and clears the map
													// of the previous file's markers.
													_myApp.currentFileName = newPOIFileName;
													invalidateOptionsMenu();
													clearMap();
												}
											});
									alertbox.setNeutralButton(
											"No",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface arg0,
														int arg1) {
												}
											});
									alertbox.show();
								}
							});
						}
					}
				} catch (Exception e) {
					POILoaderMainMapActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							Log.d(TAG, e.toString());
							e.printStackTrace();
							doToastShortOnUiThread("Exception, invaild file format...");
							_importProgressDialog.dismiss();
						}
					});
				}
				_importProgressDialog.dismiss();

				POILoaderMainMapActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						// Only chained imports continue: after file 0 of 3, the call below starts
						// index 1, then 2, and index 3 stops because it is past the end of the
						// list.
						if (files != null && index != -1 && overwrite != null) {
							_importProgressDialog.dismiss();
							importFileHandlerUriIntent(files, index + 1,
									overwrite);
						}
					}
				});
			}
		});
		thread.start();
	}

	/**
	 * Method to attempt to map all POIs within view.
	 * 
	 * @param mi
	 */
	public void attemptputPOIOnMap(MenuItem mi) {
		attemptPutPOIOnMap(
				_googleMap.getProjection().getVisibleRegion(),
				_googleMap.getProjection().getVisibleRegion()
						.latLngBounds.getCenter(), 0.0, false);
	}

	/**
	 * Shows a non-cancelable progress dialog and runs findPoisInBounds on a worker thread; when
	 * haversine is true, radius is in metres and rows outside that circle around center are
	 * skipped.
	 */
	public void attemptPutPOIOnMap(
			final VisibleRegion visibleRegion, final LatLng center,
			final double radius, final boolean haversine) {
		try {
			_mapPOIProgressDialog = new ProgressDialog(this);
			_mapPOIProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			_mapPOIProgressDialog.setCancelable(false);
			_mapPOIProgressDialog.setCanceledOnTouchOutside(false);
			_mapPOIProgressDialog.setIcon(R.drawable.ic_launcher);
			_mapPOIProgressDialog.setTitle(_myApp.currentFileName);
			_mapPOIProgressDialog.setMessage("Finding POI's in view from file "
					+ _myApp.currentFileName);
			_mapPOIProgressDialog.show();

			Thread thread = new Thread(new Runnable() {
				public void run() {
					findPoisInBounds(visibleRegion, center, radius, haversine);
					_mapPOIProgressDialog.dismiss();
				}
			});
			thread.start();
		}

		catch (Exception e2) {
			this.doToastShort("Exception, Find POI Failed");
			_mapPOIProgressDialog.dismiss();
		}
	}

	/*********************************************************************************************************************
	 * 
	 * Helper methods
	 * 
	 ********************************************************************************************************************/

	private void findPoisInBounds(VisibleRegion vRegion, LatLng center,
			double radius, boolean isHaversine) {
		// Without an active file nothing is queried; the user is offered the file list instead.
		if (_myApp.currentFileName == null) {
			runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							POILoaderMainMapActivity.this);
					alertbox.setMessage("No file loaded...");
					alertbox.setPositiveButton("Get File",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									listOfFiles();
								}
							});
					alertbox.setNeutralButton("Cancel",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							});
					alertbox.show();
				}
			});
		} else {
			int count = 0;
			// PoisInView builds the SQL for rows inside the visible region from the active file.
			PoisInView pinv = new PoisInView(vRegion, _myApp);
			String getNewPOIsInBoundsSQL = pinv.getNewPOIsInBoundsSQL();
			Cursor cursor = null;
			DbHelper dbHelper = new DbHelper(this, _myApp.currentFileName,
					"Main.findPoisInBounds()", null);
			String activeFileId = dbHelper.getFileIdForFileName();
			SQLiteDatabase dbRead = dbHelper.getReadableDatabase();
			// A readable handle that is neither open nor read-only is closed and fetched again
			// before querying.
			if (!dbRead.isOpen() && !dbRead.isReadOnly()) {
				dbRead.close();
				dbRead = dbHelper.getReadableDatabase();
			}
			try {
				Log.d(TAG, getNewPOIsInBoundsSQL);
				cursor = dbRead.rawQuery(getNewPOIsInBoundsSQL, null);
				Log.d(TAG, String.valueOf(cursor.getCount()));
			} catch (Exception e) {
				Log.d(TAG, "getNewPOIsInBoundsSQL exception: " + e.toString());
				doToastShortOnUiThread("Exception, Find POI Failed");
				dbHelper.close();
				return;
			}
			Log.d(TAG, "Cursor count: " + cursor.getCount());

			_mapPOIProgressDialog.setMax(cursor.getCount());
			_mapPOIProgressDialog.setProgress(count);

			// Tell the user to zoom in if too many POIs are returned; radius
			// searches are limited to 10,000.
			if ((cursor.getCount() >= _maxPOIReturned)
					|| (isHaversine && (cursor.getCount() > 10000))) {
				if (isHaversine) {
					doToastShortOnUiThread("To many POI's in radius to map (limit is 10,000).");
				} else {
					doToastShortOnUiThread("To many POI's. Please zoom in...");
				}
				cursor.close();
				dbRead.close();
				dbHelper.close();
				return;
			} else if (cursor.getCount() == 0) {
				doToastShortOnUiThread("0 new POI's in view...");
				cursor.close();
				dbRead.close();
				dbHelper.close();
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "DISMISS");
						_mapPOIProgressDialog.dismiss();
						drawCircleAndWritePOIFile(isHaversine, vRegion, radius);
					}
				});
				return;
			} else {
				ArrayList<Long> rowsInBounds = new ArrayList<Long>();
				try {
					if (cursor.moveToFirst()) {
						do {
							if (cursor.getInt(7) == 0) { // column 7 == 0 means
															// not yet mapped
								Boolean isMarker = false;
								// Columns are read as 0 id, 2 name, 3 snippet, 4 latitude, 5
								// longitude and 6 icon; only rows whose column 7 is 0 become POIs.
								POI poi = new POI(cursor.getInt(0),
										(cursor.getString(2)),
										(cursor.getString(3)),
										(cursor.getDouble(4)),
										(cursor.getDouble(5)),
										(cursor.getString(6)), isMarker);
								if (isHaversine) {
									double haversineDistance = haversineKm(
											center, poi.lat, poi.lng);
									// radius arrives in metres and haversineKm returns kilometres,
									// so 1500 m becomes 1.5 km before comparing.
									double radiusKM = radius / 1000;
									if (haversineDistance <= radiusKM
											&& haversineDistance >= 0) {
										_myApp.addPOI(poi);
									}
								} else {
									_myApp.addPOI(poi);
								}
							}
							count++;
							if (count == _maxPOIReturned) {
								doToastShortOnUiThread("To many POI's. Please zoom in...");
								cursor.close();
								dbRead.close();
								dbHelper.close();
								return;
							}
							_mapPOIProgressDialog.setProgress(cursor
									.getPosition() + 1);
						} while (cursor.moveToNext());
					}
					dbRead.close();
				} catch (Exception e) {
					dbRead.close();
				}
				cursor.close();
				// mapEm adds the id of each POI it maps to rowsInBounds on this thread before it
				// returns, so the update loop below marks exactly those rows.
				mapEm(rowsInBounds, vRegion, radius, isHaversine);
				SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
				if (!dbWrite.isOpen() && !dbWrite.isDbLockedByCurrentThread()) {
					dbWrite.close();
					dbWrite = dbHelper.getWritableDatabase();
				}
				// All is_marker updates run in one transaction; it is marked successful even after
				// a failure inside the loop, so rows updated before the failure are kept.
				dbWrite.beginTransaction();
				String updateSQL = "UPDATE poi_table SET is_marker = '1' WHERE files_id = '"
						+ activeFileId + "'" + " AND _id = ?";
				try {
					for (int i = 0; i < rowsInBounds.size(); i++) {
						Object bindArgs[] = { String.valueOf(rowsInBounds
								.get(i)) };
						dbWrite.execSQL(updateSQL, bindArgs);
					}
				} catch (Exception e) {
					Log.d(TAG, "updateSQL Exception: " + e.toString());
					doToastShortOnUiThread("Error setting is_marker to 1");
				}
				dbWrite.setTransactionSuccessful();
				dbWrite.endTransaction();
				dbWrite.close();
				dbHelper.close();
			}
		}
		_mapPOIProgressDialog.dismiss();
	}

	/**
	 * Runs on a worker thread. It replaces the progress dialog with a spinner, builds marker
	 * options for every POI in the application list, then adds markers only for those not yet
	 * marked, posting each addMarker to the UI thread. Ids of mapped POIs are appended to
	 * newMapPOIKeys for findPoisInBounds.
	 */
	public void mapEm(final ArrayList<Long> newMapPOIKeys,
			final VisibleRegion vr, final double radius,
			final boolean isHaversine) {
		runOnUiThread(new Runnable() {
			public void run() {
				_mapPOIProgressDialog.dismiss();
				_mapPOIProgressDialog = new ProgressDialog(
						POILoaderMainMapActivity.this);
				_mapPOIProgressDialog
						.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				_mapPOIProgressDialog.setCancelable(false);
				_mapPOIProgressDialog.setCanceledOnTouchOutside(false);
				_mapPOIProgressDialog.setIcon(R.drawable.ic_launcher);
				_mapPOIProgressDialog.setTitle(_myApp.currentFileName);
				_mapPOIProgressDialog
						.setMessage("Mapping POI's found in view...\n\n"
								+ "Please wait as this may take some time if thousands of POI's are being mapped.");
				_mapPOIProgressDialog.show();
			}
		});

		// Options are built for all loaded POIs, not just new ones, and looked up by POI when each
		// marker is created.
		final HashMap<POI, MarkerOptions> poiToMarkerOptions = new HashMap<POI, MarkerOptions>();
		for (int i = 0; i < _myApp.getPoisSize(); i++) {
			LatLng latlng = new LatLng(_myApp.getPOI(i).lat,
					_myApp.getPOI(i).lng);
			MarkerOptions markerOptions = new MarkerOptions();
			markerOptions
					.position(latlng)
					.title(_myApp.getPOI(i).name)
					.snippet(
							_myApp.getPOI(i).snippet.replace("<br>", " | "))
					.icon(getMarkerIcon(_myApp.getPOI(i).icon));
			poiToMarkerOptions.put(_myApp.getPOI(i), markerOptions);
		}
		int count = 0;
		for (int i = 0; i < _myApp.getPoisSize(); i++) {
			// The on-screen limit is checked before every POI. With a limit of 5000, a counter at
			// 4990 and 30 new POIs, 10 are mapped and the dialog then reports 5000 on screen and
			// only 10 returned.
			if (_mappedPoiCounter >= _maxPOIOnScreen) {
				runOnUiThread(new Runnable() {
					public void run() {
						Log.d(TAG, "DISMISS");
						_mapPOIProgressDialog.dismiss();
					}
				});
				maxOnScreenPOIsDialog(count);
				break;

			}
			if (_myApp.getPOI(i).isMarker == false) {
				final int index = i;
				try {
					runOnUiThread(new Runnable() {
						public void run() {
							Marker marker = _googleMap
									.addMarker(poiToMarkerOptions
											.get(_myApp.getPOI(index)));
							Log.d(TAG, _myApp.getPOI(index).icon);
							_myApp.putMappedPOI(marker,
									_myApp.getPOI(index));
							_myApp.addMarker(marker);
						}
					});
					newMapPOIKeys.add(_myApp.getPOI(index).id);
					count++;
					_mappedPoiCounter++;
					// isMarker is set here on the worker thread, before the posted addMarker runs,
					// so a repeated call does not queue the same POI twice.
					_myApp.getPOI(i).isMarker = true;
				} catch (Exception e) {
					doToastShortOnUiThread("Failed adding point "
							+ _myApp.getPOI(i).name);
				}
			}
		}

		runOnUiThread(new Runnable() {
			public void run() {
				Log.d(TAG, "DISMISS");
				_mapPOIProgressDialog.dismiss();
				drawCircleAndWritePOIFile(isHaversine, vr, radius);
			}
		});
		doToastShortOnUiThread(Integer.toString(count) + " new POI's in view...");
	}

	/**
	 * Only radius calls reach the body: it draws the search circle in metres around the region
	 * centre, fits the camera to the region with 5 pixels of padding and exports the in-memory
	 * POIs to a CSV file.
	 */
	private void drawCircleAndWritePOIFile(boolean isHaversine,
			VisibleRegion vr, double radius) {
		if (isHaversine) {
			LatLng center = vr.latLngBounds.getCenter();
			_googleMap.addCircle(
					new CircleOptions().center(center).radius(radius)
							.strokeColor(Color.RED)
							.fillColor(0x150000FF)).setZIndex(3);
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			builder.include(vr.latLngBounds.northeast);
			builder.include(vr.latLngBounds.southwest);
			LatLngBounds bounds = builder.build();
			int padding = 5;
			CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
					padding);
			_googleMap.animateCamera(cu);
			exportPOIsToFile();
		}
	}

	/**
	 * Method to get the great-circle distance between two points using haversine
	 * formula.
	 */
	public double haversineKm(LatLng center, double lat, double lng) {
		// Equatorial Earth Radius in KM
		final double eQuatorialEarthRadius = 6370.5D;
		// Factor that turns degrees into radians.
		final double d2r = Math.PI / 180D;
		double dlong = (lng - center.longitude) * d2r;
		double dlat = (lat - center.latitude) * d2r;
		// a is the haversine of the central angle; its longitude term is scaled by the cosines of
		// both latitudes because meridians converge toward the poles.
		double a = Math.pow(Math.sin(dlat / 2D), 2D)
				+ Math.cos(center.latitude * d2r)
				* Math.cos(lat * d2r) * Math.pow(Math.sin(dlong / 2D), 2D);
		// atan2 of the square roots gives half the central angle, and c is the full angle in
		// radians.
		double c = 2D * Math.atan2(Math.sqrt(a), Math.sqrt(1D - a));
		double d = eQuatorialEarthRadius * c;
		return d;
	}

	/**
	 * Posted to the UI thread because mapEm calls it from its worker loop.
	 */
	private void maxOnScreenPOIsDialog(final int count) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(
						POILoaderMainMapActivity.this);
				alertbox.setMessage("Max number of POI's on screen reached, "
						+ _mappedPoiCounter
						+ ". Only "
						+ count
						+ " POI(s) returned.\nClear the screen or increase the maximum number of allowed POI's on screen in Settings.");
				alertbox.setPositiveButton("Settings",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
								settings();
							}
						});
				alertbox.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
				alertbox.show();
			}
		});
	}

	/**
	 * Each marker in the buffer is replaced by a fresh marker drawn from its POI; an open info
	 * window is reopened on the new marker. The buffer is emptied after the loop so the same
	 * marker is not redrawn twice.
	 */
	public void handleChangedBuffer() {
		Log.d(TAG, Integer.toString(_myApp.changedBuffer.size()));
		if (!_myApp.changedBuffer.isEmpty()) {
			for (Marker m : _myApp.changedBuffer) {
				POI poi = _myApp.getPOI(m);
				if (m.isInfoWindowShown()) {
					_myApp.removeMarker(m);
					mapPOI(poi).showInfoWindow();
				} else {
					_myApp.removeMarker(m);
					mapPOI(poi);
				}
			}
			_myApp.changedBuffer.clear();
		}
	}

	/**
	 * Adds one marker for a POI and registers it in both application maps. Snippet line breaks
	 * written as <br> are shown as " | ", so "Open 9-5<br>Closed Sun" reads "Open 9-5 | Closed
	 * Sun".
	 */
	public Marker mapPOI(POI poi) {
		Log.d(TAG, "Lat: " + poi.lat + "\nLong: " + poi.lng);
		LatLng latlng = new LatLng(poi.lat, poi.lng);
		Marker marker = _googleMap
				.addMarker(new MarkerOptions().position(latlng)
						.title(poi.name)
						.snippet(poi.snippet.replace("<br>", " | "))
						.icon(getMarkerIcon(poi.icon)));
		Log.d(TAG, poi.icon);
		_myApp.putMappedPOI(marker, poi);
		_myApp.addMarker(marker);
		return marker;
	}

	/**
	 * Animates to the marker at the given zoom and opens its info window.
	 */
	public void centerOnPOI(Marker marker, int zoom) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(marker.getPosition()).zoom(zoom).build();
		_googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
		marker.showInfoWindow();
	}

	/**
	 * Same marker creation and registration as mapPOI, then the camera animates to the marker at
	 * zoom 15 and its info window opens.
	 */
	public Marker mapAndCenterOnPOI(POI poi, int zoom) {
		Log.d(TAG, "Lat: " + poi.lat + "\nLong: " + poi.lng);
		LatLng latlng = new LatLng(poi.lat, poi.lng);
		Marker marker = _googleMap
				.addMarker(new MarkerOptions().position(latlng)
						.title(poi.name)
						.snippet(poi.snippet.replace("<br>", " | "))
						.icon(getMarkerIcon(poi.icon)));
		Log.d(TAG, poi.icon);
		_myApp.putMappedPOI(marker, poi);
		_myApp.addMarker(marker);
		CameraPosition cameraPosition = new CameraPosition.Builder()
				.target(marker.getPosition()).zoom(15).build();
		_googleMap.animateCamera(CameraUpdateFactory
				.newCameraPosition(cameraPosition));
		marker.showInfoWindow();
		return marker;
	}

	/**
	 * Each of the setters below first checks checkReady, then turns one map control on; they rely
	 * on _mUiSettings from setUpMap.
	 */
	public void setZoomButtonsEnabled() {
		if (checkReady()) {
			_mUiSettings.setZoomControlsEnabled(true);
		}
	}

	public void setCompassEnabled() {
		if (checkReady()) {
			_mUiSettings.setCompassEnabled(true);
		}
	}

	public void setMyLocationButtonEnabled() {
		if (checkReady()) {
			_mUiSettings.setMyLocationButtonEnabled(true);
		}
	}

	public void setMyLocationLayerEnabled() {
		if (checkReady()) {
			_googleMap.setMyLocationEnabled(true);
		}
	}

	public void setScrollGesturesEnabled() {
		if (checkReady()) {
			_mUiSettings.setScrollGesturesEnabled(true);
		}
	}

	public void setZoomGesturesEnabled() {
		if (checkReady()) {
			_mUiSettings.setZoomGesturesEnabled(true);
		}
	}

	public void setTiltGesturesEnabled() {
		if (checkReady()) {
			_mUiSettings.setTiltGesturesEnabled(true);
		}
	}

	public void setRotateGesturesEnabled() {
		if (checkReady()) {
			_mUiSettings.setRotateGesturesEnabled(true);
		}
	}

	public void settingsButton(MenuItem mi) {
		settings();
	}

	/**
	 * Opens the Settings screen; offline map, limits, layer and marker choices made there are
	 * reread in onResume.
	 */
	public void settings() {
		Intent launchsettings = new Intent(this, Settings.class);
		startActivity(launchsettings);
	}

	public void listOfFilesButton(MenuItem mi) {
		listOfFiles();
	}

	public void listOfFiles() {
		Intent listOfFiles = new Intent(this, ListOfFiles.class);
		// With FLAG_ACTIVITY_CLEAR_TOP, an existing ListOfFiles in the task is brought forward and
		// the activities above it are closed.
		listOfFiles
				.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(listOfFiles);
	}

	/**
	 * Asks for the name to import a file under. show does not block, so the method returns the
	 * prefilled name at once; the name actually chosen lands in _newPOIFileName when OK is
	 * pressed. A name already in use reopens this dialog with a warning, and a free name moves on
	 * to the icon dialog.
	 */
	public String getNewFileNameAlertDialog(
			final String filePath, final String fileName,
			final String fileNameNoExtension, String bodyText) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Import file Name");
		builder.setIcon(R.drawable.ic_launcher);
		View view = LayoutInflater.from(this).inflate(
				R.layout.new_file_dialog, null);
		final EditText textBox = (EditText) view
				.findViewById(R.id.new_file_name);
		TextView bodyTextView = (TextView) view
				.findViewById(R.id.newFileDialgTextView);
		// "default" keeps the layout's own text; any other body text is a warning shown with the
		// warning icon.
		if (!bodyText.equals("default")) {
			bodyTextView.setText(bodyText);
			builder.setIcon(R.drawable.ic_warning);
		}
		textBox.setText(fileNameNoExtension);
		final String newTableName = textBox.getText().toString();
		builder.setView(view)
				.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								_newPOIFileName = textBox.getText().toString();
								Log.d(TAG, "this._newTableName: "
										+ _newPOIFileName
										+ " Table Name");
								if (DbHelper.isFileExists(
										POILoaderMainMapActivity.this, textBox
												.getText().toString())) {
									String bodyText = "A file with the name "
											+ fileNameNoExtension
											+ " already exists please select a new name:";
									Log.d(TAG,
											"Table Name Exists: "
													+ Boolean.toString(DbHelper.isFileExists(
															POILoaderMainMapActivity.this,
															_newPOIFileName)));
									_newPOIFileName = getNewFileNameAlertDialog(
											filePath, fileName, fileNameNoExtension,
											bodyText);
									dialog.cancel();
								} else {
									setDefaultImportIconDialog(filePath,
											fileName);
								}
							}
						})
				.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
		builder.show();
		return newTableName;
	}

	/**
	 * Lets the user pick the default pin for the rows of the file being imported, starting at the
	 * user's default marker, then starts a single, non-chained import with the activation prompt.
	 */
	public void setDefaultImportIconDialog(
			final String filePath, final String fileName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Default Icon");
		builder.setIcon(R.drawable.ic_launcher);
		View view = LayoutInflater.from(this).inflate(
				R.layout.default_import_icon_dialog, null);
		final Spinner spinner = (Spinner) view
				.findViewById(R.id.defaultImportIconSpinner);
		spinner.setAdapter(new MyCustomAdapter(this, R.layout.spinner_pin_row_layout,
				_pins.pinNamesArray));
		spinner.setSelection(_pins.shownNames.indexOf(_userDefaultMarker));
		builder.setView(view).setPositiveButton("Import File",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						String icon = spinner.getSelectedItem()
								.toString();
						try {
							importNewFileToDB(filePath, fileName,
									_newPOIFileName, icon, false, null, -1,
									null);
						} catch (Exception e) {
							// A failure here is reported with the external storage state when the
							// storage is not mounted, since that is a common reason the import
							// cannot start.
							String sdcard = Environment
									.getExternalStorageState();
							if (!Environment.MEDIA_MOUNTED.equals(sdcard)) {
								doToastLong("File " + fileName
										+ " NOT was successfully imported.\n\nsdcard status: "
										+ sdcard);
							} else
								doToastLong("File " + fileName
										+ " NOT was successfully imported.");
						}
					}
				});
		builder.show();
	}

	/*************************************************************************************************
	 * 
	 * Activity loading methods called from onCreate, onPause, onResume, onStop.
	 * 
	 *************************************************************************************************/

	@Override
	protected void onPause() {
		super.onPause();
		// Saves the camera as microdegrees; the cast truncates toward zero, so a latitude of
		// 40.71280009 is stored as 40712800. The offline map index is saved too, since
		// setupOfflineMap may have reset it to 0.
		if (checkGooglePlayServicesAvailability()) {
			SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();
			prefsEditor.putString(_MAP_LAYER_PREFERENCE, _mapLayer);
			prefsEditor.putLong(_SAVED_MAP_LAT, (long) (_googleMap.getCameraPosition().target.latitude * 1E6));
			prefsEditor.putLong(_SAVED_MAP_LNG, (long) (_googleMap.getCameraPosition().target.longitude * 1E6));
			prefsEditor.putFloat(_SAVED_MAP_ZOOM, _googleMap.getCameraPosition().zoom);
			prefsEditor.putInt(Settings.MAP_PREFERENCE_INDEX, _selectedOfflineMapIndex);
			if (_myApp.currentFileName != null) {
				prefsEditor.putString(_PREVIOUS_FILE, _myApp.currentFileName);
				Log.d(TAG, _myApp.currentFileName);
			}
			prefsEditor.putBoolean(OFFLINE_MAP_STATE_PREFERENCE, this._offlineMapSwitch.isChecked());
			prefsEditor.commit();
		}
	}

	@Override
	protected void onResume() {
		Log.d(TAG, "POILoaderMainMap onResume called.");
		super.onResume();
		// The tiles list is refreshed first so a file added or removed while away is reflected
		// before the offline layer is rebuilt.
		_myApp.refreshMBTilesList();
		_onCreateCalled = false;
		// All preference-backed fields are reread here because Settings and AuthorizationActivity
		// can change them while this activity is paused.
		if (checkGooglePlayServicesAvailability()) {
			_sharedPreferences = getSharedPreferences(SHARED_PREFERENCES,
					MODE_PRIVATE);
			_maxPOIOnScreen = _sharedPreferences.getInt(
					_On_Screen_Key_PROGRESS, 5000);
			_maxPOIReturned = _sharedPreferences.getInt(
					_Returned_Key_PROGRESS, 2000);
			_mapLayer = _sharedPreferences
					.getString(_MAP_LAYER_PREFERENCE,
							getString(R.string.normal).toLowerCase(locale));
            setMapLayerSpinnerFromPreferences(_mapLayer);
			_trafficChecked = _sharedPreferences.getBoolean(
					_TRAFFIC_PREFERENCE, false);
			_userDefaultMarker = _sharedPreferences.getString(DEFAULT_MARKER_PREFERENCE, Pins.DEFAULT_MARKER);
			_googleMap.setTrafficEnabled(_trafficChecked);
			_selectedOfflineMap = _sharedPreferences.getString(
					Settings.MAP_PREFERENCE, "");
			_selectedOfflineMapIndex = _sharedPreferences.getInt(
					Settings.MAP_PREFERENCE_INDEX, 0);
			_authenticated = _sharedPreferences.getBoolean(
					AUTHENTICATED_PREFERENCE, false);
			_authenticationLicense = _sharedPreferences.getString(
					AUTHENTICATION_LICENSE, "");
			_authenticationName = _sharedPreferences.getString(
				AUTHENTICATION_NAME, "");

			if (_myApp == null) {
				_myApp = ((MyApplication) getApplicationContext());
			}
			// setUpMapIfNeeded runs before the offline layer is rebuilt from the possibly changed
			// selection.
			setUpMapIfNeeded();
			if (_clearMapForNewFile) {
				clearMap();
			} else {
				setupOfflineMap();
			}
			// Same restore rule as setFile, except that the map is cleared in both cases, so a
			// restored file starts with an empty map.
			if ((_myApp.currentFileName != null)
					|| !_previousFile
							.equals(NO_FILE_PREVIOUSLY_SELECTED)) {
				// If currentFileName is null then check the db for the last
				// used file.
				if ((_myApp.currentFileName == null)
						&& !_previousFile
								.equals(NO_FILE_PREVIOUSLY_SELECTED)) {

					DbHelper dbHelper = new DbHelper(this,
							_previousFile, "Main.onCreate()", null);

					if (dbHelper.isFileExists()) {
						_myApp.currentFileName = _previousFile;
						clearMap();
					} else {
						clearMap();
					}
					dbHelper.close();
				}
			}

			// Check for authorization.
			if (!_authenticated) {
				Intent auth = new Intent(this, AuthorizationActivity.class);
				startActivity(auth);
			}
		}

		// The menu is rebuilt for the current file and mode, and changed markers are redrawn, even
		// when Play services were unavailable.
		invalidateOptionsMenu();
		handleChangedBuffer();
	}

	@Override
	public void onNewIntent(Intent intent) {
		Log.d(TAG, "POILoaderMainMap onNewIntent called.");
		super.onNewIntent(intent);
		// setIntent makes getIntent return this intent, so the handlers below that clear its
		// action clear this one; onCreate also passes its launch intent through here.
		setIntent(intent);
		Bundle extras = getIntent().getExtras();
		if(extras != null){
			boolean callreadPOIFile  = extras.getBoolean("callreadPOIFile");
			if (callreadPOIFile){
				extras.getString("tableName");
			}
		}
		String action = intent.getAction();
		// A null action becomes the string "null" so the equals calls on action further down
		// cannot throw.
		if (action == null){
			action = "null";
		}
		String type = intent.getType();

		String mapPoiIntent = getString(R.string.intentMapPOI);
		String newFileIntent = getString(R.string.intentNewFile);

		Log.d(TAG, "Intent action: " + action);
		Log.d(TAG, "Intent.ACTION_VIEW: " + Intent.ACTION_VIEW);

		if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_VIEW.equals(action)) {
			IntentUriHandler iuh = new IntentUriHandler(_myApp, intent);
			// IntentUriHandler decides whether the intent is a function call; a known function
			// runs only when no parameter errors were found, and errors are listed in an alert.
			if (iuh.isFunctionCall()){
				if (IntentUriHandler.IN_RADIUS.equals(iuh.getFunction()) && !iuh.isFuncError()) {
					inRadiusHandlerUriIntent(iuh);
				} else if(IntentUriHandler.DISPLAY.equals(iuh.getFunction()) && !iuh.isFuncError()) {
					displayHandlerUriIntent(iuh);
				} else if (IntentUriHandler.IMPORT_FILES.equals(iuh.getFunction()) && !iuh.isFuncError()){
					importFileHandlerUriIntent(iuh.getFilesList(), 0, iuh.isOverwriteExistingFile());
				} else if (iuh.isFuncError()){
					handlerIntentUriError(iuh.getErrors());
				}
			} else {
				// Takes the extension from the data URI, or an empty string when there is no data.
				String mimeType = intent.getData() == null ? "" : MimeTypeMap.getFileExtensionFromUrl(intent.getData().toString());
				if ("text/csv".equals(type) || "text/comma-separated-values".equals(type)) {
					handleSendCSV(intent);
				} else if ("text/plain".equals(type) && Intent.ACTION_SEND.equals(action)) {
					handlePlainText(intent);
				} else if (mimeType.equals("zico")){
					doAlertDialog("ZICO File", "Import Icons");
				} else {
					doAlertDialog("Error.", "Most likely wrong file format. The only file format accepted it csv.");
					// The action is cleared so this intent is not processed again if it is handled
					// a second time.
					getIntent().setAction("");
				}
			}
		} else if(action.equals(mapPoiIntent)) {
			long id = intent.getLongExtra(getString(R.string.poi_id), -1);
			String poiName = intent.getStringExtra(getString(R.string.poi_name));
			String poiSnippet = intent.getStringExtra(getString(R.string.poi_info));
			double lat = intent.getDoubleExtra(getString(R.string.poi_lat), 0);
			double lng = intent.getDoubleExtra(getString(R.string.poi_lng), 0);
			String icon = intent.getStringExtra(getString(R.string.poi_marker_name));
			boolean isMarker = intent.getBooleanExtra(getString(R.string.poi_is_marker), false);
			Log.d(TAG, "Latitude: " + lat);
			Log.d(TAG, "Longitude: " + lng);
			POI poi = new POI(id, poiName, poiSnippet, lat, lng, icon, isMarker);
			Log.d(TAG, "POI ID: " + id);
			// A POI that is already mapped is only centred when exactly one entry matches its id:
			// the camera zooms to 15, the info window opens and a 75 m red circle marks it.
			if (_myApp.containsPOI(id)) { // POI is mapped
				ArrayList<POI> arrayList = _myApp.getPOI(id);
				Log.d(TAG, "ArrayList Size: " + arrayList.size());
				if (!arrayList.isEmpty() && arrayList.size() < 2) {
					   poi = arrayList.get(0);
					        final CameraPosition cameraPosition = new CameraPosition.Builder()
					                .target(_myApp.getMarker(poi).getPosition()).zoom(15).build();
					        _googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					        _myApp.getMarker(poi).showInfoWindow();
					        Circle circle = _googleMap.addCircle(new CircleOptions()
				               .center(_myApp.getMarker(poi).getPosition())
				               .radius(75)
				               .strokeColor(Color.RED)
				               .strokeWidth(3f)
				               .fillColor(0x7F0000FF)
				               );
						    circle.setZIndex(3);
				}
			} else { // POI is not mapped
				// An id of -1 means the sender gave no id; otherwise the POI is added, mapped,
				// centred, marked as mapped in the database and circled like the mapped case.
				if (poi.id != -1) {
					_myApp.addPOI(poi);
					int index = _myApp.getPOIIndex(poi);
					LatLng latlng = new LatLng(_myApp.getPOI(index).lat, _myApp.getPOI(index).lng);
					Marker marker = _googleMap
							.addMarker(new MarkerOptions()
									.position(latlng)
									.title(_myApp.getPOI(index).name)
									.snippet(_myApp.getPOI(index).snippet.replace("<br>", " | "))
									.icon(getMarkerIcon(_myApp.getPOI(index).icon)));
					Log.d(TAG, _myApp.getPOI(index).icon);
					_myApp.putMappedPOI(marker, _myApp.getPOI(index));
					_myApp.addMarker(marker);
					final CameraPosition cameraPosition = new CameraPosition.Builder().target(_myApp.getMarker(poi)
									.getPosition()).zoom(15).build();
					_googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
					marker.showInfoWindow();
					DbHelper.markPOIAsMapped(this, _myApp, poi.id);
					poi.isMarker = true;
					getIntent().setAction("");
					Circle circle = _googleMap.addCircle(new CircleOptions()
				               .center(_myApp.getMarker(poi).getPosition())
				               .radius(75)
				               .strokeColor(Color.RED)
				               .strokeWidth(3f)
				               .fillColor(0x7F0000FF)
				               );
						    circle.setZIndex(3);
				} else {
					this.doToastLong("Error get poi info.");
					getIntent().setAction("");
				}
			}
		} else if(action.equals(newFileIntent)) {
			Log.d(TAG, "Got new file intent.");
			// A new active file was chosen elsewhere, so the old markers are removed.
			getIntent().setAction("");
			clearMap();
		}
	}

	/**
	 * Handles the display function call for a file name that must exist in the database. It moves
	 * the camera to the requested point and zoom, and only when that animation finishes does it
	 * switch the active file, clear the map and map the visible POIs. If the animation is
	 * cancelled, onCancel does nothing and the file is not switched.
	 */
	private void displayHandlerUriIntent(final IntentUriHandler iuh) {
		try {
			String fileID = DbHelper.getFileIdForFileName(iuh.getFileName(),
					POILoaderMainMapActivity.this);
			if (fileID == null) {
				handlerIntentUriError(String
						.format("The file name given could not be found.\n\n%s",
								iuh.getFileName()));
			} else {
				Boolean bypassDialog = _sharedPreferences.getBoolean(
						BYPASS_DIALOG_FROM_FUNC_CALLS, false);
				// A saved "do not show again" choice skips the confirmation; otherwise YES runs
				// the same steps and stores the checkbox state.
				if (bypassDialog) {
					CameraPosition cameraPosition = new CameraPosition.Builder()
							.target(iuh.getLatLng()).zoom(iuh.getZoom())
							.build();
					GoogleMap.CancelableCallback cc = new GoogleMap.CancelableCallback() {
						@Override
						public void onCancel() {
						}
						@Override
						public void onFinish() {
							_myApp.currentFileName = iuh.getFileName();
							invalidateOptionsMenu();
							clearMap();
							final VisibleRegion vr = _googleMap.getProjection().getVisibleRegion();
							attemptPutPOIOnMap(vr,
									vr.latLngBounds.getCenter(), 0.0, false);
						}
					};
					_googleMap.animateCamera(CameraUpdateFactory
							.newCameraPosition(cameraPosition), cc);
				} else {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							POILoaderMainMapActivity.this);
					alertbox.setTitle("Default Icon");
					alertbox.setIcon(R.drawable.ic_launcher);
					View view = LayoutInflater.from(
							POILoaderMainMapActivity.this).inflate(
							R.layout.map_poi_radius_dialog, null);
					TextView messageTextView = (TextView) view
							.findViewById(R.id.message);
					final CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.do_not_show_again_check_box);
					alertbox.setTitle("Map POI's in Radius.");
					alertbox.setView(view);

					messageTextView
							.setText(String
									.format("A call to display POI's in file %s has been made.\n%s\n\nThis will clear the map and change the active file to %s.",
											iuh.getFileName(),
											"Select YES to allow or NO to cancel.",
											iuh.getFileName()));
					alertbox.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									CameraPosition cameraPosition = new CameraPosition.Builder()
											.target(iuh.getLatLng())
											.zoom(iuh.getZoom()).build();
									GoogleMap.CancelableCallback cc = new GoogleMap.CancelableCallback() {
										@Override
										public void onCancel() {
										}
										@Override
										public void onFinish() {
											_myApp.currentFileName = iuh.getFileName();
											invalidateOptionsMenu();
											clearMap();
											final VisibleRegion vr = _googleMap.getProjection().getVisibleRegion();
											attemptPutPOIOnMap(vr,
													vr.latLngBounds.getCenter(), 0.0, false);
										}
									};
									_googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), cc);

									SharedPreferences.Editor prefsEditor = _sharedPreferences
											.edit();
									prefsEditor.putBoolean(
											BYPASS_DIALOG_FROM_FUNC_CALLS,
											checkBox.isChecked());
									prefsEditor.commit();
								}
							});
					alertbox.setNeutralButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							});

					alertbox.show();
				}
			}
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
			// The error text is built in its own try because reading the call's parameters can
			// fail again; then a generic message is shown instead.
			try {

				StringBuilder sb = new StringBuilder();

				sb.append("Error displaying POI's using the following parameters:\n");
				sb.append(String.format("func:%s\n", iuh.getFunction()));
				sb.append(String.format("file:%s\n", iuh.getFileName())); 
				sb.append(String.format("zoom:%s\n", iuh.getZoom()));
				sb.append("Make sure the values are valid and formatted correctly.");

				handlerIntentUriError(sb.toString());

			} catch (Exception exc) {
				handlerIntentUriError("Error while trying to processes display function call.");
				Log.d(TAG, exc.toString());
			}
		}
	}

	/**
	 * Handles the in-radius function call. After the file is checked, it switches the active file,
	 * clears the map and maps POIs in the call's region, keeping only those within the radius in
	 * metres of its centre. The confirmation text shows the radius in miles, and the same bypass
	 * preference applies as for display.
	 */
	private void inRadiusHandlerUriIntent(final IntentUriHandler iuh) {
		try {
			String fileID = DbHelper.getFileIdForFileName(iuh.getFileName(),
					POILoaderMainMapActivity.this);
			if (fileID == null) {
				handlerIntentUriError(String
						.format("The file name given could not be found.\n\n%s",
								iuh.getFileName()));
			} else {
				Boolean bypassDialog = _sharedPreferences.getBoolean(
						BYPASS_DIALOG_FROM_FUNC_CALLS, false);
				if (bypassDialog) {
					_myApp.currentFileName = iuh.getFileName();
					invalidateOptionsMenu();
					clearMap();
					final VisibleRegion vr = iuh.getVisibleRegion();
					final LatLng center = vr.latLngBounds.getCenter();
					attemptPutPOIOnMap(vr, center, iuh.getRadiusMeters(),
							true);
				} else {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							POILoaderMainMapActivity.this);
					alertbox.setTitle("Default Icon");
					alertbox.setIcon(R.drawable.ic_launcher);
					View view = LayoutInflater.from(
							POILoaderMainMapActivity.this).inflate(
							R.layout.map_poi_radius_dialog, null);
					TextView messageTextView = (TextView) view
							.findViewById(R.id.message);
					final CheckBox checkBox = (CheckBox) view
							.findViewById(R.id.do_not_show_again_check_box);
					alertbox.setTitle("Map POI's in Radius.");
					alertbox.setView(view);

					messageTextView
							.setText(String
									.format("A call to map all of the POI's in file %s within a radius of %s miles has been made.\n%s\n\nThis will clear the map and change the active file to %s.",
											iuh.getFileName(), iuh
													.getRadiusMiles(),
											"Select YES to allow or NO to cancel.",
											iuh.getFileName()));
					alertbox.setPositiveButton("YES",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
									Log.d("file name: ", iuh.getFileName());
									_myApp.currentFileName = iuh.getFileName();
									invalidateOptionsMenu();
									clearMap();
									final VisibleRegion vr = iuh.getVisibleRegion();
									final LatLng center = vr.latLngBounds
											.getCenter();
									attemptPutPOIOnMap(vr, center,
											iuh.getRadiusMeters(), true);
									SharedPreferences.Editor prefsEditor = _sharedPreferences
											.edit();
									prefsEditor.putBoolean(
											BYPASS_DIALOG_FROM_FUNC_CALLS,
											checkBox.isChecked());
									prefsEditor.commit();
								}
							});
					alertbox.setNeutralButton("NO",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface arg0,
										int arg1) {
								}
							});
					alertbox.show();
				}
			}
		} catch (Exception ex) {
			Log.d(TAG, ex.toString());
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("Error getting POI's in radius using the following parameters:\n");
				sb.append(String.format("func:%s\n", iuh.getFunction()));
				sb.append(String.format("file:%s\n", iuh.getFileName()));
				sb.append(String.format("ll:%s,%s\n", iuh.getLatLng().latitude, iuh.getLatLng().longitude));
				sb.append(String.format("zoom:%s\n", iuh.getRadiusMiles()));
				sb.append("Make sure the values are valid and formatted correctly.");
				handlerIntentUriError(sb.toString());
			} catch (Exception exc) {
				handlerIntentUriError("Error while trying to processes inradius function call.");
				Log.d(TAG, exc.toString());
			}
		}
	}

	/**
	 * Imports files[index] and chains to the next through importNewFileToDB; the chain ends once
	 * index reaches the list size. The stored name is the file name with ".csv" removed, so
	 * "stores.csv" imports as "stores".
	 */
	private void importFileHandlerUriIntent(final ArrayList<File> files,
			int index, Boolean overwrite) {
		// Import the file at index; the next one is started once this import finishes.
		if (files.size() > index) {
			File file = files.get(index);
			String filePath = file.getAbsolutePath();
			String fileName = file.getName().replace(".csv", "");
			if (DbHelper.isFileExists(
					POILoaderMainMapActivity.this, fileName)) {
				// With overwrite, the old data is deleted first, and the name is set active again
				// if it was active before the delete. A failed delete stops the chain.
				if (overwrite) {
					Boolean fileIsActive = false;
					if (_myApp.currentFileName != null){
						fileIsActive = _myApp.currentFileName.equals(fileName);
					}
					
					Boolean deleted = deleteFile(fileName);
					if (deleted) {
						importNewFileToDB(filePath, fileName, fileName,
								_userDefaultMarker, true, files, index,
								overwrite);
						if (fileIsActive) {_myApp.currentFileName = fileName;}
					} else {
						doToastLong("Error deleting the old data before importing the new file.");
						doToastLong("File import failed!!!");
					}
				} else {
					doToastLong("File name already exists.");
					doToastLong("Import file canceled.");
					// Without overwrite an existing name is skipped and the next file is tried
					// right away.
					importFileHandlerUriIntent(files, index + 1, overwrite);
				}
			} else {
				importNewFileToDB(filePath, fileName, fileName,
						_userDefaultMarker, true, files, index, overwrite);
			}
		}
	}

	/**
	 * Overrides Context.deleteFile, so any call to deleteFile on this activity removes a POI
	 * file's data through DbHelper instead of a private app file. Any exception yields false.
	 */
	@Override
	public boolean deleteFile(String fileName) {
		boolean deleted = false;
		try {
			DbHelper dbHelper = new DbHelper(
					this, fileName, "POILoaderMainMapActivity.deleteFile", null);
			deleted = dbHelper.deleteFile(_myApp);
		} catch (Exception e) {
		}
		return deleted;
	}

	/**
	 * Writes the in-memory POIs of the active file to a CSV on a worker thread behind a progress
	 * dialog; results are shown as toasts posted to the UI thread.
	 */
	private void exportPOIsToFile() {
		final String fileName = _myApp.currentFileName;
		_exportProgressDialog = new ProgressDialog(this);
		_exportProgressDialog.setCancelable(false);
		_exportProgressDialog.setCanceledOnTouchOutside(false);
		_exportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_exportProgressDialog.setIcon(R.drawable.ic_launcher);
		_exportProgressDialog.setTitle("Exporting File");
		_exportProgressDialog.setMessage("Exporting POI's to file:\n\n"
				+ fileName + ".csv to the downloads folder.\n\n"
				+ "PLEASE WAIT...");
		_exportProgressDialog.show();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				try {
					ExportPOIs exportPOIs = new ExportPOIs(_myHandler,
							POILoaderMainMapActivity.this,
							_exportProgressDialog, fileName,
							_myApp.getPOIs());
					exportPOIs.exportFile();
					if (exportPOIs.fileWriterFailed()) {
						runOnUiThread(new Runnable() {
							public void run() {
								Toast.makeText(
										getApplicationContext(),
										"There was an error the writing file: "
												+ fileName
												+ "\n Please make sure your sd-card is mount or you have sufficient memory",
										Toast.LENGTH_LONG).show();
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {

								Toast.makeText(getApplicationContext(),
										fileName + " Successfully exported!",
										Toast.LENGTH_LONG).show();
							}
						});
					}
				} catch (Exception e) {
					runOnUiThread(new Runnable() {
						public void run() {
							Log.d(TAG, e.toString());
							Toast.makeText(
									getApplicationContext(),
									"There was an error writing file: "
											+ fileName
											+ "\n Please make sure your sd-card is mount or you have sufficient memory",
									Toast.LENGTH_LONG).show();
							_exportProgressDialog.dismiss();
						}
					});
				}
				_exportProgressDialog.dismiss();
			}
		});
		thread.start();
	}

	/**
	 * Shows the errors from a function call sent by another app in one alert.
	 */
	private void handlerIntentUriError(String errors) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(
				POILoaderMainMapActivity.this);
		alertbox.setTitle("Error in the function call made by another application!");
		alertbox.setMessage(String
				.format("The following errors occured with the function call:\n\n%s",
						errors));
		alertbox.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		alertbox.show();
	}

	/**
	 * Turns text shared from a maps app into a saved POI. It needs an active file, splits the text
	 * at the first newline (the part before it becomes the title), sends the whole text to the
	 * coordinate web service on a worker thread and, on a parsable answer, places, saves and
	 * centres a marker.
	 */
	private void handlePlainText(final Intent intent) {
		// Handle text
		try {
			if (_myApp.currentFileName == null) {
				doAlertDialog("No File.", 
						"No file selected/active to save the shared POI. Please select a file in the files list and then try again.");
				getIntent().setAction("");
				return;
			}
		} catch (Exception e2) {
			e2.printStackTrace();
			getIntent().setAction("");
		}
		if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
			Thread thread = new Thread(new Runnable() {
				public void run() {
					// Get web service response
					final String sharedText = intent
							.getStringExtra(Intent.EXTRA_TEXT);
					int index = sharedText.indexOf("\n");

					if (index < 0) {
						doAlertDialogOnUiThread("Message Received.", sharedText);
						doAlertDialogOnUiThread(
								"Parsing Error.",
								"Error parsing message received.\nExpecting this format from Google Maps App:\n\nTitle\n\nurl\n\nClick Ok to see message received.");
						getIntent().setAction("");
					} else {
						Log.d(TAG, "Index: " + index);
						final String title = sharedText.substring(0, index);
						HttpParams httpParameters = new BasicHttpParams();
						// Connection times out after 5 seconds and reading after 7 seconds.
						int timeoutConnection = 5000;
						HttpConnectionParams.setConnectionTimeout(
								httpParameters, timeoutConnection);
						int timeoutSocket = 7000;
						HttpConnectionParams.setSoTimeout(httpParameters,
								timeoutSocket);
						DefaultHttpClient http = new DefaultHttpClient(
								httpParameters);
						HttpGet httpMethod = new HttpGet();
						String url = "http://poi-share.example/gmapslatlongservice/index.php?text=";
						String sharedTextTemp = sharedText.replace("http://",
								"http:");
						Log.d(TAG, "shared text: " + sharedTextTemp);
						sharedTextTemp = sharedTextTemp.replace("\n", " ")
								.replace("\r", "");
						sharedTextTemp = Uri.encode(sharedTextTemp);
						Log.d(TAG, "shared text: " + sharedTextTemp);
						url = url + sharedTextTemp;
						Log.d(TAG, "URL: " + url);
						try {
							httpMethod.setURI(new URI(url));
							HttpResponse response = http.execute(httpMethod);
							int responseCode = response.getStatusLine()
									.getStatusCode();
							Log.d(TAG, "Response: " + responseCode);

							// Only status 200 is handled; any other code leaves nothing but the
							// finally block, which shuts the client down and clears the intent
							// action.
							switch (responseCode) {

							case 200:
								HttpEntity entity = response.getEntity();
								if (entity != null) {
									String responseBody = EntityUtils
											.toString(entity);
									Log.d(TAG, "Web Service Response: "
											+ responseBody);
									// Expects a body like latlng:{lat:40.7,lng:-74.0}; splitting
									// on the comma and stripping the prefixes leaves "40.7" and
									// "-74.0". Any other number of comma parts is a parsing error.
									String[] split = responseBody.split(",");
									if (split.length == 2) {
										String lattitude = split[0];
										String longitude = split[1];
										lattitude = lattitude.replace(
												"latlng:{lat:", "");
										longitude = longitude.replace("}", "");
										longitude = longitude.replace("lng:",
												"");
										Log.d(TAG, "lat: " + lattitude);
										Log.d(TAG, "lat: " + longitude);
										// create marker
										final double lat = Double
												.parseDouble(lattitude);
										final double lng = Double
												.parseDouble(longitude);
										runOnUiThread(new Runnable() {
											public void run() {
												LatLng latlng = new LatLng(lat,
														lng);
												Marker marker = _googleMap
														.addMarker(new MarkerOptions()
																.position(latlng)
																.title(title)
																.snippet(
																		getString(R.string.share_from_gmaps))
																.icon(POILoaderMainMapActivity.this
																		.getMarkerIcon(POILoaderMainMapActivity.this._userDefaultMarker)));
												DbHelper
														.saveNewPoiToDb(
																POILoaderMainMapActivity.this,
																_myApp,
																_myApp.createNewPOIFromMarker(marker, POILoaderMainMapActivity.this._userDefaultMarker),
																marker);
												final CameraPosition cameraPosition = new CameraPosition.Builder()
														.target(marker
																.getPosition())
														.zoom(15).build();
												_googleMap
														.animateCamera(CameraUpdateFactory
																.newCameraPosition(cameraPosition));
												marker.showInfoWindow();
											}
										});
									} else {
										doAlertDialogOnUiThread(
												"Parsing Error.",
												"Error parsing message received...");
										getIntent().setAction("");
									}
								} else {
									doAlertDialogOnUiThread("Parsing Error.",
											"Error parsing message received...");
									getIntent().setAction("");
								}
								break;
							}
						} catch (ClientProtocolException e) {
							Log.e(TAG, "HTTP Error", e);
							doAlertDialogOnUiThread("Network Error.",
									"Error getting results from gmaps POI share web service.\nPlease try again.");
							getIntent().setAction("");
						} catch (IOException e) {
							Log.e(TAG, "Connection Error", e);
							doAlertDialogOnUiThread("Network Connection Error.",
									"Error using POI share web service.\nDo you have a network connection?");
							getIntent().setAction("");
						} catch (URISyntaxException e1) {
							e1.printStackTrace();
							getIntent().setAction("");
						} finally {
							http.getConnectionManager().shutdown();
							getIntent().setAction("");
						}
					}
				}
			});
			thread.start();
		}
	}

	/**
	 * Reads the display name column for a content URI; it returns null when the provider has no
	 * such column.
	 */
	public String getContentName(ContentResolver resolver, Uri uri){
	    Cursor cursor = resolver.query(uri, null, null, null, null);
	    try {
	        cursor.moveToFirst();
	        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
	        if (nameIndex >= 0) {
	            return cursor.getString(nameIndex);
	        } else {
	            return null;
	        }
	    } finally {
	        cursor.close();
	    }
	}

	/**
	 * For content URIs only, copies the shared data into the app's external files directory under
	 * fileName and returns that directory's path, not the file's; callers append the separator and
	 * name. A name that resolves outside the directory, such as "../x.csv", returns null without
	 * writing. Other schemes and failures return null.
	 */
	private String getFileAndReturnPath(Intent intent, ContentResolver resolver, Uri uri, String fileName){
		String path = null;
		if (intent.getScheme().compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
			try {
			    InputStream attachment = getContentResolver().openInputStream(getIntent().getData());
			    if (attachment != null) {
			    	String tempPath = getExternalFilesDir(null).getAbsolutePath();
			        String newFile = tempPath + File.separator + fileName;
			        String basePath = new File(tempPath).getCanonicalPath() + File.separator;
			        if (!new File(newFile).getCanonicalPath().startsWith(basePath)) {
			        	attachment.close();
			        	return null;
			        }
			        FileOutputStream tmp = new FileOutputStream(newFile);
			        try {
			            byte[] buffer = new byte[4*1024];
			            int count;
			            // Copies in 4 KB chunks until read returns -1 (or 0).
			            while (0 < (count = attachment.read(buffer))) {
			                tmp.write(buffer, 0, count);
			            }
			        } finally {
			            tmp.close();
			            attachment.close();
			        }
			        File file = new File(newFile);
			        if(file.exists()){
			        	path = tempPath;
			        } else {
			        	path = null;
			        }
			    } else {
			        Log.e("onCreate","Cannot access mail attachment");
			    }
			} catch (FileNotFoundException e) {
				path = null;
			    e.printStackTrace();
			} catch (IOException e) {
				path = null;
				e.printStackTrace();
			}
		}
		return path;
	}

	/**
	 * Imports a shared CSV. A data URI whose last segment ends in .csv is used as a file path
	 * directly; otherwise the content is copied into app storage under its display name. The last
	 * four characters are dropped to get the suggested name, so "stores.csv" suggests "stores".
	 */
	private void handleSendCSV(final Intent intent) {
		// The action is cleared up front so this share is not imported again if the intent is
		// handled a second time.
		getIntent().setAction("");
		try {
			String fileName = intent.getData().getLastPathSegment();
			String sourceFilePath = intent.getData().getPath();
			Log.d(TAG, "fileName: " + fileName);
			Log.d(TAG, "sourceFilePath: " + sourceFilePath);
			if ((fileName == null) || !fileName.endsWith(".csv")) { // Copy the shared content to app storage and use its display name.
				Uri uri = getIntent().getData();
				fileName = getContentName(getContentResolver(), uri);
				sourceFilePath = getFileAndReturnPath(intent,
						getContentResolver(), uri, fileName);
				if (sourceFilePath != null) {
					Log.d(TAG, "not gmail fileName: " + fileName);
					Log.d(TAG, "not gmail sourceFilePath: " + sourceFilePath);
					doToastLong(fileName);
					final String fileNameNoExtension = fileName.substring(0,
							fileName.length() - 4);
					String bodyText = "default";
					final String mSourceFilePath = sourceFilePath +
							File.separator + fileName;

					_newPOIFileName = getNewFileNameAlertDialog(
							mSourceFilePath, fileName, fileNameNoExtension,
							bodyText);
				} else {
					String message = "Could not get access mail attachment.";
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(
							this);
					alertDialog.setMessage(message);
					alertDialog.setIcon(R.drawable.ic_launcher);
					alertDialog.setTitle("Error opening file...");
					alertDialog.setNeutralButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									return;
								}
							});
					alertDialog.show();
				}
			} else {
				doToastLong(fileName);
				doToastLong(sourceFilePath);
				final String fileNameNoExtension = fileName.substring(0,
						fileName.length() - 4);
				String bodyText = "default";

				_newPOIFileName = getNewFileNameAlertDialog(sourceFilePath,
						fileName, fileNameNoExtension, bodyText);
			}
		} catch (Exception e2) {
			// The help text depends on whether the sender attached any data at all or only gave a
			// path that could not be read.
			String message = "";
			if (intent.getData() == null) {
				message = "No data was sent from the application that sent the intent.";
				message = message
						+ "\n\nIf you are trying to open a file and import it into POI Loader the best method is to "
						+ "open the file from the internal or external SD card using a file manager."
						+ "\n\nIf you are opening a file from DropBox do not use the export function. Simply tap the file to open it.";
			} else {
				message = "There was an error parsing the file path shared from the application that sent the intent.";
				message = message
						+ "\n\nIf you are trying to open a file and import it into POI Loader the best methods are to "
						+ "open file from the internal or external SD card using a file manager like \"ES File Explorer File Manger\" "
						+ ", send the file to your Gmail address and open it from the Gmail app, "
						+ "or store the file in Google Drive and open it from the Google Drive app."
						+ "\n\nPlease email me at support@poiloader.example with step by step instructions on how you are trying to open "
						+ "files that cause this error message so that I can attempt to fix the issue in a future version.";
			}
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(
					this);
			alertDialog.setMessage(message);
			alertDialog.setIcon(R.drawable.ic_launcher);
			alertDialog.setTitle("Error opening file...");
			alertDialog.setNeutralButton("OK",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							return;
						}
					});
			alertDialog.show();
		}
	}

	/*************************************************************************************************
	 * 
	 * onListener
	 * 
	 *************************************************************************************************/

	public void onProviderDisabled(String provider) {

	}

	public void onProviderEnabled(String provider) {

	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

    /**
     * Variant chosen by case number: 1 reports a failed setup and 2 or any other value reports no
     * enabled provider; its Settings button opens the security settings screen.
     */
    public void noLocationProviderDialog(int dialogCase) {
        AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		switch (dialogCase) {
		case 1:
			alertbox.setMessage("Location Provider Setup failed. Make sure there is atleast one location provider turned on in settings.");
			break;
		case 2:
			alertbox.setMessage("There is no location provider enabled. Please go to settings and enable a location provider.");
			break;
		default:
			alertbox.setMessage("There is no location provider enabled. Please go to settings and enable a location provider.");
		}
		alertbox.setPositiveButton("Settings",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						Intent launch_settings = new Intent("android.settings.SECURITY_SETTINGS");
						startActivityForResult(launch_settings, 0);
					}
				});
		alertbox.setNeutralButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
					}
				});
		alertbox.show();
    }


	/**
	 * Position indexes _layersArr, which comes from the same resource as the list adapter;
	 * returning false while the map is not ready leaves the selection unhandled.
	 */
	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		if (checkReady()) {
			setLayer(_layersArr[itemPosition]);
			return true;
		} else {
			return false;
		}
	}

	public void saveToCurrentFileButton(MenuItem mi) {
	}

	/**
	 * Must be called on the UI thread; worker threads use the OnUiThread variants below.
	 */
	private void doToastShort(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT)
				.show();
	}

	private void doToastLong(String message) {
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG)
				.show();
	}

	private void doToastShortOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void doToastLongOnUiThread(final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), message,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * The title doubles as a signal: an "Unauthorized" dialog sends the user to
	 * AuthorizationActivity when Ok is pressed.
	 */
	private void doAlertDialog(final String title, String message) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(
				POILoaderMainMapActivity.this);
		alertbox.setIcon(R.drawable.ic_launcher);
		alertbox.setTitle(title);
		alertbox.setMessage(message);
		alertbox.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
                        if (title.equals("Unauthorized")) {
                            Intent auth = new Intent(POILoaderMainMapActivity.this, AuthorizationActivity.class);
                            startActivity(auth);
                        }
					}
				});
		alertbox.show();
	}

	/**
	 * Wraps an alert so worker threads such as the shared-text lookup can show it.
	 */
	private void doAlertDialogOnUiThread(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				AlertDialog.Builder alertbox = new AlertDialog.Builder(
						POILoaderMainMapActivity.this);
				alertbox.setIcon(R.drawable.ic_launcher);
				alertbox.setTitle(title);
				alertbox.setMessage(message);
				alertbox.setNeutralButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface arg0, int arg1) {
							}
						});
				alertbox.show();
			}
		});
	}

	@Override
	public void finish() {
		Log.d(TAG, "POI Loader Main Activity finish() called.");
		super.finish();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "POI Loader Main Activity onStop() called.");
		if (checkGooglePlayServicesAvailability()) {
			SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();
			prefsEditor.putString(_MAP_LAYER_PREFERENCE, _mapLayer);
			prefsEditor
					.putLong(_SAVED_MAP_LAT, (long) (_googleMap.getCameraPosition().target.latitude * 1E6));
			prefsEditor
					.putLong(_SAVED_MAP_LNG, (long) (_googleMap.getCameraPosition().target.longitude * 1E6));
			prefsEditor.putFloat(_SAVED_MAP_ZOOM, _googleMap.getCameraPosition().zoom);
			if (_myApp.currentFileName != null) {
				prefsEditor.putString(_PREVIOUS_FILE, _myApp.currentFileName);
				Log.d(TAG, _myApp.currentFileName);
			}
			prefsEditor.putBoolean(OFFLINE_MAP_STATE_PREFERENCE, this._offlineMapSwitch.isChecked());
			prefsEditor.commit();
		}
		super.onStop();
	}

	@Override
	public void onDestroy() {
		if (_tileProvider != null) {
			_tileProvider.close();
		}
		if (_myApp.currentFileName != null) {
			DbHelper.clearAllPoisFromMemory(getApplicationContext(), _myApp);
		}
		Log.d(TAG, "POI Loader Main Activity onDestroy() called.");
		super.onDestroy();
	}

	/**
	 * Posts the license, name and the device's ANDROID_ID as form fields to the authorization
	 * service and returns the response body, or "Error" on a URL or I/O failure; reads time out
	 * after 10 seconds and connects after 15.
	 */
	private class AuthenticationPostAsync extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... params) {
			try {
				URL url = new URL("https://auth-service.example/poiloaderproauth/index.php/auth");
				String android_id = android.provider.Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				conn.setReadTimeout(10000 /* milliseconds */);
				conn.setConnectTimeout(15000 /* milliseconds */);
				conn.setRequestMethod("POST");
				Uri.Builder builder = new Uri.Builder()
						.appendQueryParameter("license", params[0])
						.appendQueryParameter("name", params[1])
						.appendQueryParameter("device_id", android_id);
				String query = builder.build().getEncodedQuery();
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(query);
				writer.flush();
				writer.close();
				os.close();
				InputStream in = new BufferedInputStream(conn.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in));
				StringBuilder result = new StringBuilder();
				String line;
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
				reader.close();
				return result.toString();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "Error";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Boolean authorized = false;
			String license = "";
			String name = "";
			Boolean is_less = false;
			if (!result.equals("Error")) {
				try {
					JSONObject json = new JSONObject(result).getJSONObject("0");
					authorized = json.getBoolean("authorized");
					license = json.getString("license");
					name = json.getString("name");
					is_less = json.getBoolean("is_less");
					if (authorized) {
						if (json.getBoolean("newReg")) {
							setAuthorization(authorized, license, name, is_less);
							doAlertDialog("Authorized", json.getString("message"));
						} else if(_selfAuthenticationCheck) {
							_selfAuthenticationCheck = false;
							setAuthorization(authorized, license, name, is_less);
							_myApp.regenPins(is_less);
						} else {
							setAuthorization(authorized, license, name, is_less);
							doAlertDialog("Authorized", json.getString("message"));
						}
					} else {
						setAuthorization(authorized, license, name, is_less);
						doAlertDialog("Unauthorized", json.getString("message"));
					}
				} catch (JSONException e) {
					setAuthorization(authorized, license, name, is_less);
					doAlertDialog("Unauthorized", "An error occured parsing the authorization results.");
					e.printStackTrace();
				}
			} else if (result.equals("Error") && !_selfAuthenticationCheck){
				setAuthorization(authorized, license, name, is_less);
				doAlertDialog("Unauthorized", "An error occured with the authorization request.\n\nMake sure you have a reliable internet connection.");
			}
        }
	}

    /**
     * Persists the authorized flag. When authorized, it also stores license, name and the is_less
     * flag and rebuilds the pin set. When not, only one empty in-memory field is filled per call:
     * license first, else name, so with both empty only the license is set.
     */
    private void setAuthorization(Boolean authorized, String license, String name, Boolean isLess) {
		SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();
		prefsEditor.putBoolean(AUTHENTICATED_PREFERENCE, authorized);
		_authenticated = authorized;
		if (authorized) {
			prefsEditor.putString(AUTHENTICATION_LICENSE, license);
			_authenticationLicense = license;
			prefsEditor.putString(AUTHENTICATION_NAME, name);
			_authenticationName = name;
			prefsEditor.putBoolean(IS_LESS_PREFERENCE, isLess);
			_myApp.regenPins(isLess);
		} else if (_authenticationLicense.equals("")) {
            _authenticationLicense = license;
        } else if (_authenticationName.equals("")) {
            _authenticationName = name;
        }
		prefsEditor.commit();
	}

	/**
	 * Spinner adapter that shows each pin with its icon. Rows are built from the pin set's shown
	 * names and drawables by position, not from the array given to the constructor, so both must
	 * list pins in the same order.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId,	String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getDropDownView(int position, View convertView,	ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		/**
		 * A new row is inflated on every call, and the result of super.getView is not used.
		 */
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			super.getView(position, convertView, parent);
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(R.layout.spinner_pin_row_layout, parent, false);
			TextView label = (TextView) row.findViewById(R.id.pin_name);
			if (label != null) {
				label.setText(_pins.shownNames.get(position));
				Log.d(TAG, _pins.shownNames.get(position));
			}
			label.setCompoundDrawablesWithIntrinsicBounds(
					_pins.shownNameIndextoDrawable.get(position), null,
					null, null);
			return row;
		}
	}

	/**
	 * Constant names are lowercase to match the stored layer preference read by valueOf.
	 */
	private enum _Layers {
		hybrid, normal, satellite, terrain
	} // Used for layer spinner.

}
