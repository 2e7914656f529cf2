/*
 * Runs database creation or upgrade on a background thread while a modal spinner dialog covers the
 * screen. onPreExecute builds and shows the dialog on the UI thread. doInBackground opens a
 * writable database through a DbHelper that is handed this task, and onPostExecute dismisses the
 * dialog. onProgressUpdate takes string arrays of one or three elements, which move the progress
 * and can also change the max and the message.
 */
package com.garrafen.poiloaderpro.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.garrafen.poiloaderpro.R;
import com.garrafen.poiloaderpro.model.DbHelper;

public class CreateUpgradeDatabase extends AsyncTask<Void, String, Void>
{

	// class variables
	private static final String TAG = CreateUpgradeDatabase.class.getSimpleName();
	private Context _context;
	private ProgressDialog _onUpgradeProgressDialog;

	// constructor
	public CreateUpgradeDatabase(Context context)
	{
		this._context = context;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		_onUpgradeProgressDialog = new ProgressDialog(_context);
		_onUpgradeProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		_onUpgradeProgressDialog.setTitle("Upgading Database");
		_onUpgradeProgressDialog.setMessage("Please wait.");
		_onUpgradeProgressDialog.setIcon(R.drawable.ic_launcher);
		// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
		_onUpgradeProgressDialog.setCancelable(false);
		_onUpgradeProgressDialog.show();
		Log.d(TAG, "Dialog Shown");

	}

	@Override
	protected Void doInBackground(Void... params)
	{
		// create DbHelper for upgrade
		Log.d(TAG, "Fist DBHelper");

		DbHelper dbHelper = new DbHelper(_context, "1", "CreateUpgradeDatabase.doInBackground()", this);

		// opening the writable database triggers create/upgrade
		Log.d(TAG, "Before Try");
		try
		{
			Log.d(TAG, "After Try");
			dbHelper.getWritableDatabase();
			Log.d(TAG, "After getWritableDatabase()");
			// The helper is closed on both paths and the exception is swallowed, so onPostExecute
			// still runs and removes the dialog.
			dbHelper.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "createUpgradeDB getWritableDatabase exception: " + e.toString());
			Log.e(TAG, e.toString());
			e.printStackTrace();
			dbHelper.close();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(String... param)
	{
		// param[0] must parse as an integer or this throws; {"5","20","Copying"} sets progress 5,
		// max 20 and message Copying, while {"5"} only sets progress.
		_onUpgradeProgressDialog.setProgress(Integer.parseInt(param[0]));
		if (param.length == 3)
		{
			_onUpgradeProgressDialog.setMax(Integer.parseInt(param[1]));
			_onUpgradeProgressDialog.setMessage(param[2]);
		}
	}

	@Override
	protected void onPostExecute(Void result)
	{
		_onUpgradeProgressDialog.dismiss();
	}
}
