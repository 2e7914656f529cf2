/*
 * Exports to a CSV every poi_table row whose files_id matches the id DbHelper returns for
 * _fileName, writing it to a POILoaderExport folder at the root of external storage. exportFile
 * runs exportPOIFile at most once per instance. exportPOIFile looks up the id, queries the rows,
 * sizes and advances the supplied progress dialog, and writes one CSV line per row. Errors are not
 * thrown to the caller; they are recorded in a flag that fileWriterFailed reports after the run.
 */
package com.garrafen.poiloaderpro.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.garrafen.poiloaderpro.model.DbHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class ExportFile {
	// private vars
	int _maxRead;
	private String _fileName;
	private String _exportFileName;
	private Context _context;
	private ProgressDialog _progressDialog;

	private Handler _myHandler;
	private static final String TAG = ExportFile.class.getSimpleName();
	/**
	 * Built once when the class loads; the trailing slash lets a file name be appended directly.
	 */
	private static final String EXPORT_FILE_PATH = Environment
			.getExternalStorageDirectory().toString()
			+ "/POILoaderExport/";
	boolean _running = false;
	int _count = 0;
	private boolean fileWriterFailed = false;

	// constructor
	public ExportFile(Handler myHandler, Context context,
			ProgressDialog progressDialog, String exportFileName,
			String fileName) {
		_progressDialog = progressDialog;
		_myHandler = myHandler;
		_context = context;
		_fileName = fileName;
		_exportFileName = exportFileName;
	}

	public void exportFile() {
		if (_running != true) {
			try {
				exportPOIFile();
			} catch (Exception e) {
				fileWriterFailed = true;
				e.printStackTrace();
			}
			// Set after the attempt whatever its outcome, so a second call does nothing and a
			// retry needs a new instance.
			_running = true;
		}
	}

	private void doToastShort(String message) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IOException", false);
		bundle.putString("message", message);
		bundle.putInt("length", Toast.LENGTH_SHORT);
		msg.setData(bundle);
		_myHandler.sendMessage(msg);
	}

	private void doToastLong(String message) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putBoolean("IOException", false);
		bundle.putString("message", message);
		bundle.putInt("length", Toast.LENGTH_LONG);
		msg.setData(bundle);
		_myHandler.sendMessage(msg);
	}

	private void exportPOIFile() {
		// create databasehelper, get list of points for view made from
		// _fileName
		DbHelper dbHelper = new DbHelper(_context, _fileName,
				"ExportFile.exportPOIFile()", null);
		String fileId = dbHelper.getFileIdForFileName();
		SQLiteDatabase dbRead = dbHelper.getReadableDatabase();

		// format path
		String filePath = EXPORT_FILE_PATH;
		String fullFileName = _exportFileName + ".csv";
		Log.d(TAG, "File Name: " + fullFileName);
		Log.d(TAG, "File ID: " + fileId);
		// The select order fixes the CSV columns as longitude, latitude, name, snippet and marker,
		// read back below by index 0 to 4.
		String selectQuery = "SELECT poi_long, poi_lat, poi_name, poi_snippet, poi_marker FROM poi_table WHERE files_id = ?";
		Cursor cursor = dbRead.rawQuery(selectQuery,
				new String[] { String.valueOf(fileId) });
		try {
			// Errors from the dialog are ignored, so the export still proceeds.
			_progressDialog.setMax(cursor.getCount());
			_progressDialog.show();
		} catch (Exception e) {

		}
		try {
			File dirTest = new File(filePath);
			// mkdir creates only the last path level; if it fails, the problem shows up as an
			// IOException from FileWriter below.
			if (!dirTest.isDirectory() && !dirTest.exists()) {
				dirTest.mkdir();
			}
		} catch (Exception e) {

		}
		String myFilePath = EXPORT_FILE_PATH + fullFileName;
		try {
			// FileWriter replaces any existing file with the same name.
			CSVWriter csvWriter = new CSVWriter(new FileWriter(myFilePath));

			try {
				if (cursor.moveToFirst()) {
					do {
						String valueLat;
						String valueLong;
						double doubleLat;
						double doubleLong;
						doubleLong = cursor.getDouble(0);
						doubleLat = cursor.getDouble(1);
						String icon;
						valueLong = String.valueOf(doubleLong);
						valueLat = String.valueOf(doubleLat);

						icon = cursor.getString(4);
						String[] entries = { valueLong, valueLat,
								cursor.getString(2), cursor.getString(3), icon };
						csvWriter.writeNext(entries);
						// getPosition is zero-based, so adding 1 gives the rows written so far,
						// ending at the max set from getCount.
						_progressDialog.setProgress(cursor.getPosition() + 1);
					} while (cursor.moveToNext());
				}
				cursor.close();
				dbRead.close();
				// Closing the writer flushes the buffered CSV text to the file.
				csvWriter.close();
			} catch (Exception e) {
				// file writer failed
				cursor.close();
				dbRead.close();
				// Any failure mid-loop marks the export failed; rows already written may remain in
				// the file.
				fileWriterFailed = true;
				try {
					csvWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			// Reached when the file cannot be opened; the cursor and database still need closing
			// here.
			e.printStackTrace();
			cursor.close();
			dbRead.close();
			fileWriterFailed = true;
		}
	}

	/**
	 * This is only meaningful after exportFile has run. It is true when the export threw, the file
	 * could not be opened or a row failed to write.
	 */
	public boolean fileWriterFailed() {
		Log.d(TAG, "File Writer Failed: " + fileWriterFailed);
		return fileWriterFailed;
	}

}
