/*
 * Runs the license activation screen. onCreate restores the saved flag, license and name from
 * shared preferences, fills in the EULA text and enables the authenticate button only while the
 * EULA checkbox is ticked. The authorize click handler checks the fields and starts
 * AuthenticationPostAsync, which posts the license, name and device ID over HTTPS on a background
 * thread. Its onPostExecute parses the JSON reply on the UI thread, saves the outcome through
 * setAuthorization and reports it with doAlertDialog. The dialog's Ok button closes the activity
 * once _authenticated is true, so setAuthorization must run before each dialog is shown.
 */
package com.garrafen.poiloaderpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings.Secure;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationActivity extends SherlockFragmentActivity {

	private TextView _eulaTV;
	private String _eula;
	private Spanned _eulaText;
	private EditText _licenseET;
	private EditText _nameET;
	private Button _authenticateButon;
	
	/**
	 * Mirrors the saved flag: read in onCreate, changed only by setAuthorization, and checked by
	 * the dialog's Ok button to decide whether to close the screen.
	 */
	private boolean _authenticated = false;
	private static final String AUTHENTICATED_PREFERENCE = "authenticated";
	/**
	 * Preference file that holds the authenticated flag, license, name and is_less value; onCreate
	 * opens it with mode 0 (private).
	 */
	private String SHARED_PREFERENCES = "preference_progress";
	private SharedPreferences _sharedPreferences;
	private static final String AUTHENTICATION_LICENSE ="authentication_license";
	private String _authenticationLicense ="";
	private static final String AUTHENTICATION_NAME ="authentication_name";
	private String _authenticationName ="";
	private String IS_LESS_PREFERENCE ="is_less";
	/**
	 * When true, onPostExecute stays silent for a request error or for an authorized reply that is
	 * not a new registration, and it resets to false in the second case.
	 */
	private boolean _selfAuthenticationCheck = false;
	//==================================================================================================
	// Debugging
	//=================================================================================================
    private static final String TAG = AuthorizationActivity.class.getSimpleName();
    
	//==================================================================================================
	//Base Overrides
	//=================================================================================================    
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Always call super() when extending a class.
		super.onCreate(savedInstanceState);
		
		//Check if authenticated before.
		_sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, 0);
		// Defaults apply when nothing is saved yet (false and empty strings), so on first launch
		// both fields start blank.
		_authenticated = _sharedPreferences.getBoolean(AUTHENTICATED_PREFERENCE,false);
		_authenticationLicense = _sharedPreferences.getString(AUTHENTICATION_LICENSE, "");
		_authenticationName = _sharedPreferences.getString(AUTHENTICATION_NAME, "");
		
		// Display the authentication window.
		setContentView(R.layout.authentication_activity);
		
		//Setup the Action Bar.
		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.authenication);
		
		//Grab local references to UI elements.
		_licenseET = (EditText)findViewById(R.id.authenticationDiagLicenseEditText);
		_nameET = (EditText)findViewById(R.id.authenticationDiagNameEditText);
		_eulaTV = (TextView)findViewById(R.id.authenticationDiagEULATextView);
		_authenticateButon = (Button)findViewById(R.id.authenticationDiagAuthButton);
		
		CheckBox check = (CheckBox) findViewById(R.id.authenticationDiagEULACheckBox);
		// Keeps the button tied to the checkbox: ticking enables authorization and unticking
		// disables it again.
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(final CompoundButton buttonView,	final boolean isChecked) {
                _authenticateButon.setEnabled(isChecked);
            }   
         });
		
		//Let's Set the EULA
		_eula = getString(R.string.eula).replace("<br />", "<br>");
		Calendar c = Calendar.getInstance();
		String year = String.valueOf(c.get(Calendar.YEAR));
		//Set Copyright
		_eula = _eula.replace("*year*", year);
		//Set Version
		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			// Replaces the version placeholder, so "Version x.x" with versionName "2.1" becomes
			// "Version 2.1"; the HTML is then rendered into styled text.
			_eula = _eula.replace("x.x", info.versionName);
			_eulaText = Html.fromHtml(_eula);
			_eulaTV.setText(_eulaText);
		} catch (PackageManager.NameNotFoundException e3) {
			e3.printStackTrace();
			// Fallback when the package lookup fails: the raw string is shown with its markup
			// visible and the version placeholder left in place.
			_eulaTV.setText(_eula);
		} 
		
		//Fill in the License and Name if set previously.
		if (!_authenticationLicense.equals("")){
			_licenseET.setText(_authenticationLicense);
		}
		if (!_authenticationName.equals("")){
			_nameET.setText(_authenticationName);
		}
		
		// Only warns and does not block; the dialog's Ok handler shows the warning again for as
		// long as the device stays offline.
		if (!isNetworkAvailable()) {										
			doAlertDialog(						
					"Internet Connection Needed!",						 
			"A network connection is needed to authenticate this device.\n\n" +
			"Please connect this device to a data connection and click ok to proceed.");
		}
	}
	
	//==================================================================================================
	//Click Events
	//=================================================================================================  
	public void authorize(View v){
		
		//Validate fields
		String license = _licenseET.getText().toString();
		String name = _nameET.getText().toString();
		
		// Only fully empty fields are rejected; input made only of spaces passes and is sent as
		// typed.
		if (license.equals("") || name.equals("")){
			doToastLong("Please fill in both fields!");
			return;
		}
		
		// An AsyncTask can be executed once only, so each click creates a new task; the array
		// order (license, then name) matches params[0] and params[1].
		AuthenticationPostAsync postAsync = new AuthenticationPostAsync();
		postAsync.execute(new String[] {license, name });
	}

	//==================================================================================================
	//Base Overrides
	//=================================================================================================	
	@Override
	protected void onResume() {
		// Always call super() when extending a class.
		super.onResume();
	}
	
	@Override
	public void onStop(){
		Log.d(TAG,"POI Loader PointInfo onStop() called.");
		super.onStop();
	}
	
	@Override
	public void finish(){
		Log.d(TAG,"POI Loader PointInfo finish() called.");
	
		super.finish();
	}
	
	@Override
	public void onDestroy(){	    
	    Log.d(TAG,"POI Loader PointInfo Activity onDestroy() called.");
	    super.onDestroy();
	}
	
	//==================================================================================================
	//Helpers
	//=================================================================================================
	private void setAuthorization(Boolean authorized, String license, String name, Boolean isLess){
		// Always writes the authenticated flag. License, name and is_less are saved only when
		// authorized, so after a failed check the previously saved license and name stay in
		// preferences.
		SharedPreferences.Editor prefsEditor = _sharedPreferences.edit();
		prefsEditor.putBoolean(AUTHENTICATED_PREFERENCE, authorized);
		_authenticated = authorized;
		
		if (authorized){
			prefsEditor.putString(AUTHENTICATION_LICENSE, license);
			_authenticationLicense = license;
			prefsEditor.putString(AUTHENTICATION_NAME, name);
			_authenticationName = name;
			prefsEditor.putBoolean(IS_LESS_PREFERENCE, isLess);		
		}
		else if (_authenticationLicense.equals("")){
			_authenticationLicense = license;
		}
		else if (_authenticationName.equals("")){
			_authenticationName = name;
		}
		
		// commit writes synchronously on the calling thread, here the UI thread from
		// onPostExecute, before the dialog appears.
		prefsEditor.commit();
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // getActiveNetworkInfo returns null when no network is active, hence the null test before
	    // isConnected.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
	
	private void doToastLong(String message) {
		Toast t1 = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG);
		t1.show();
	}

	private void doAlertDialog(String title, String text) {		
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);		
		alertbox.setIcon(R.drawable.ic_launcher);		
		alertbox.setTitle(title);	
		alertbox.setMessage(text);
	
		alertbox.setNeutralButton("Ok",	new DialogInterface.OnClickListener() {								
			public void onClick(DialogInterface arg0, int arg1) {		
				// While still offline, pressing Ok opens another warning, so the user is prompted
				// again until connected.
				if (!isNetworkAvailable()) {										
					doAlertDialog(						
							"Internet Connection Needed!",						 
					"A network connection is needed to authenticate this device.\n\n" +"Please connect this device to a data connection and click ok to proceed.");
				}																		
				// Closes the screen only after a successful authorization has set the flag;
				// otherwise the user stays here to retry.
				if (_authenticated){
					finish();		
				}
			}			
		});	
		
		alertbox.show();	
	}
	//==================================================================================================
	//AsyncTask to register device and verify license  
	//=================================================================================================    
	private class AuthenticationPostAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {
			 URL url;
			try {
				url = new URL("https://auth-server.example/poiloaderproauth/index.php/auth");
				// The Android ID is sent as device_id along with the license and name.
				String android_id = Secure.getString(getApplicationContext().getContentResolver(),Secure.ANDROID_ID);
		        HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
		      	// Values are in milliseconds: 10 s to read and 15 s to connect; a timeout surfaces
		      	// as an IOException and so as the "Error" result.
		      	conn.setReadTimeout(10000);
		      	conn.setConnectTimeout(15000);
		      	conn.setRequestMethod("POST");
		      	
		      	// Builds a form-encoded body, for example license "AB 12" and name "Jo" give
		      	// "license=AB%2012&name=Jo&device_id=…".
		      	Uri.Builder builder = new Uri.Builder()
		      	      	.appendQueryParameter("license", params[0])
		      	      	.appendQueryParameter("name", params[1])
		      	      	.appendQueryParameter("device_id", android_id);
		      	       	String query = builder.build().getEncodedQuery();
		      	       	
		 			OutputStream os = conn.getOutputStream();
		 			BufferedWriter writer = new BufferedWriter(
		 			        new OutputStreamWriter(os, "UTF-8"));
		 			writer.write(query);
		 			writer.flush();
		 			writer.close();
		 			os.close();
		 		
					// For HTTP error statuses getInputStream throws an IOException, so only a
					// successful response body reaches the parser.
					InputStream responseStream = new BufferedInputStream(conn.getInputStream());
					BufferedReader responseStreamReader = new BufferedReader(new InputStreamReader(responseStream));
					String line = "";
					StringBuilder stringBuilder = new StringBuilder();
					// readLine drops line breaks, so a multi-line JSON body is joined into one
					// string; JSON does not depend on those breaks.
					while ((line = responseStreamReader.readLine()) != null) {
			  			stringBuilder.append(line);
			 		}
			 		responseStreamReader.close();
			 		
			 		String response = stringBuilder.toString();
	
					return response;
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			
			// Sentinel for every failed request; onPostExecute compares against this exact string.
			return "Error";
		}
		
		@Override
	    protected void onPostExecute(String result) {
	      super.onPostExecute(result);
	      
	      // Defaults used when the reply is an error or cannot be parsed; they are saved as an
	      // unauthorized state.
	      Boolean authorized = false;
	      String license="";
	      String name="";
	      Boolean isLess = false;
	      
	      if (!result.equals("Error")){		      
		      try{
		    	  Log.d(TAG, "Authorization response received.");
		    	  // Expects an object whose key "0" holds authorized, license, name, is_less and
		    	  // message; newReg is read only when authorized is true.
		    	  JSONObject jsonObject = new JSONObject(result);
		    	  JSONObject json = jsonObject.getJSONObject("0");
		    	  authorized = json.getBoolean("authorized");
		    	  license = json.getString("license");
		    	  name = json.getString("name");
		    	  isLess = json.getBoolean("is_less");
		    	  
		    	  if (authorized){
	            		// A new registration is always saved and announced. A repeat registration
	            		// is silent only during a self-check and is otherwise saved and announced
	            		// the same way.
	            		Boolean newReg = json.getBoolean("newReg");
	            		if (newReg){
	            			setAuthorization(authorized, license, name, isLess);
	            			doAlertDialog("Authorized", json.getString("message"));
	            		}
	            		else{
	            			if (_selfAuthenticationCheck){
	            				//Do not go through finishing methods as nothing really changed.
	            				_selfAuthenticationCheck = false;
	            				return;
	            			}
	            			else{
	            				setAuthorization(authorized, license, name, isLess);
	            				doAlertDialog("Authorized", json.getString("message"));
	            			}
	            		}
	            	}
	            	else{
	            		// A refusal is still saved, which clears the stored authenticated flag so
	            		// the next launch starts unauthorized.
	            		setAuthorization(authorized, license, name, isLess);
	            		doAlertDialog("Unauthorized", json.getString("message"));
	            	}
		      }
		      catch (JSONException e){
		    	  // Any missing key or malformed body ends here, is saved through setAuthorization
		    	  // and is reported as unauthorized.
		    	  setAuthorization(authorized, license, name, isLess);
		    	  doAlertDialog("Unauthorized", "An error occured parsing the authorization results.");
		          e.printStackTrace();
		      }
	      }
	      else if (result.equals("Error")){
	    	  // A failed request during a self-check leaves the saved state untouched and shows
	    	  // nothing.
	    	  if (_selfAuthenticationCheck)
	    		  return;
	    	  // Saves the default unauthorized state before the error dialog appears, so the
	    	  // dialog's Ok button does not close the screen.
	    	  setAuthorization(authorized, license, name, isLess);
	      	  doAlertDialog("Unauthorized", "An error occured with the authorization request.\n\nMake sure you have a reliable internet connection.");
	      }
	    }
	}     
}
