/*
 * Shows every stored file as a row with its record count and created date. The rows come from the
 * parallel lists DbHelper.getAllFiles returns, indexed by list position. Tapping a row sets
 * MyApplication.currentFileName and returns to the main map. A row's buttons either export that
 * file to CSV on a worker thread, or delete it and rebuild the list. loadFiles runs on create and
 * after each delete, and leaves for the no-files screen once the file count is zero.
 */
package com.garrafen.poiloaderpro;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.garrafen.poiloaderpro.helpers.ExportFile;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.ResultsReturnedFiles;

/**
 * Lists the stored files with their record counts and created dates. Picking one makes it the
 * active file; each row can also be exported to CSV or deleted.
 */
public class ListOfFiles extends SherlockFragmentActivity {

	private MyApplication _myApp;
	private ListView _filesListView;
	/**
	 * Parallel name, count and date lists from the last loadFiles. A row's position indexes all
	 * three, so this must be replaced whenever the adapter is.
	 */
	private ResultsReturnedFiles _files;
	private ProgressDialog _exportProgressDialog;
	/**
	 * Built in onCreate on the UI thread, so the no-argument Handler binds to that thread's looper
	 * and its toasts run there even when the export thread sends the messages.
	 */
	private Handler _myHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		_myApp = (MyApplication) getApplicationContext();

		// Checked before setContentView. On the redirect the activity finishes with no layout, and
		// the return keeps the rest of onCreate from touching views that were never inflated.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			startActivity(new Intent(this, NoSDcard.class));
			finish();
			return;
		}
		setContentView(R.layout.list_of_files);

		//Setup ActionBar Apperance and Navigation
		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.app_name);

		// ExportFile reports through this Handler; its messages are shown as toasts.
		_myHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Bundle bundle = msg.getData();
				if (bundle.containsKey("message")) {
					// A message without a "length" key gets getInt's default of 0, which is
					// Toast.LENGTH_SHORT.
					Toast.makeText(ListOfFiles.this, bundle.getString("message"), bundle.getInt("length")).show();
				}
			}
		};

		_filesListView = (ListView) findViewById(R.id.filesListView);
		_filesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name at the tapped position becomes the active file that the static DbHelper
				// POI calls work on.
				_myApp.currentFileName = _files.getFileNames().get(position);
				Intent main = new Intent(ListOfFiles.this, POILoaderMainMapActivity.class);
				main.setAction(getString(R.string.intentNewFile));
				// CLEAR_TOP closes whatever sits above an existing main map in the task, so
				// picking a file goes back to it rather than stacking a second one.
				main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(main);
				finish();
			}
		});
		loadFiles();
	}

	private void loadFiles() {
		// Deleting the last file also ends up here through deleteStoredFile, so the list is never
		// shown empty; NoFiles is shown instead.
		if (DbHelper.getFileCount(this) == 0) {
			startActivity(new Intent(this, NoFiles.class));
			finish();
			return;
		}
		_files = DbHelper.getAllFiles(this);
		_filesListView.setAdapter(new ArrayAdapter<String>(this, R.layout.list_of_files_row, R.id.fileName, _files.getFileNames()) {
			@Override
			public View getView(final int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// Rows are recycled through convertView, so the name is read for this position and
				// both listeners are set again on every call; a listener kept from an earlier use
				// would act on another row's file.
				final String fileName = _files.getFileNames().get(position);
				((TextView) row.findViewById(R.id.fileDetails)).setText("Records: " + _files.getRecordCounts().get(position)
						+ "\nCreated: " + _files.getCreatedDates().get(position));
				row.findViewById(R.id.exportFileButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						exportFile(fileName);
					}
				});
				row.findViewById(R.id.deleteFileButton).setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						deleteStoredFile(fileName);
					}
				});
				return row;
			}
		});
	}

	private void deleteStoredFile(String fileName) {
		DbHelper dbHelper = new DbHelper(this, fileName, "ListOfFiles.deleteFile", null);
		// deleteFile also clears the active file name when the file it removes is the active one.
		boolean deleted = dbHelper.deleteFile(_myApp);
		dbHelper.close();
		Toast.makeText(this, deleted ? fileName + " deleted." : "ERROR: " + fileName + " was NOT deleted.",
				Toast.LENGTH_SHORT).show();
		// Reloading rebuilds the adapter from the database, so counts and order match what is now
		// stored.
		loadFiles();
	}

	private void exportFile(final String fileName) {
		_exportProgressDialog = new ProgressDialog(this);
		// Not cancelable, so it stays up until the worker thread posts its dismiss.
		_exportProgressDialog.setCancelable(false);
		_exportProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		_exportProgressDialog.setIcon(R.drawable.ic_launcher);
		_exportProgressDialog.setTitle("Exporting File");
		_exportProgressDialog.setMessage("Exporting " + fileName + " to POILoaderExport/" + fileName + ".csv\n\nPLEASE WAIT...");
		_exportProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
				ExportFile exportFile = new ExportFile(_myHandler, getApplicationContext(), _exportProgressDialog, fileName, fileName);
				exportFile.exportFile();
				// The text is chosen from fileWriterFailed only after exportFile has returned on
				// this thread.
				final String message = exportFile.fileWriterFailed() ? "There was an error writing file: " + fileName
						+ "\n Please make sure your sd-card is mount or you have sufficient memory" : fileName + " Successfully exported!";
				// Dismissing the dialog and showing a toast are UI work, so both are posted back
				// to the main thread rather than run on the export thread.
				runOnUiThread(new Runnable() {
					public void run() {
						_exportProgressDialog.dismiss();
						Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			Intent parentActivityIntent = new Intent(this, POILoaderMainMapActivity.class);
			// Up returns to the main map, clearing screens above an existing instance, and this
			// screen finishes.
			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(parentActivityIntent);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
