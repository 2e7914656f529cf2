/*
 * Writes an in-memory list of POIs to a CSV named after _fileName in the public Downloads
 * directory, one line per POI as longitude, latitude, name, snippet and icon. exportFile runs
 * exportPOIFile at most once per instance. The progress dialog is sized to the list and advanced
 * after each line. An empty list still yields a file holding a single "0" field, plus a toast
 * request sent through the handler. Write failures set a flag that is read back with
 * fileWriterFailed.
 */
package com.garrafen.poiloaderpro.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVWriter;

import com.garrafen.poiloaderpro.model.POI;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

public class ExportPOIs {
	// private vars
	int _maxRead;
	private String _fileName;
	private ArrayList<POI> _pois;

	private Context _context;
	private ProgressDialog _progressDialog;

	private Handler _myHandler;
	private static final String TAG = ExportPOIs.class.getSimpleName();
	private static final String DOWNLOAD_FILE_PATH = Environment
			.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
			.getPath() + "/";
	boolean _running = false;
	int _count = 0;
	private boolean fileWriterFailed = false;

	// constructor
	public ExportPOIs(Handler myHandler, Context context,
			ProgressDialog progressDialog, String fileName,
			ArrayList<POI> pois) {
		_progressDialog = progressDialog;
		_myHandler = myHandler;
		_context = context;
		_fileName = fileName;
		_pois = pois;
	}

	public void exportFile() {
		if (_running != true) {
			try {
				exportPOIFile();
			} catch (Exception e) {
				// Exceptions escaping exportPOIFile are only printed here; the failure flag is set
				// only inside exportPOIFile.
				e.printStackTrace();
			}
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
		// Toast requests travel as a Message whose Bundle holds IOException false, the text under
		// message and the Toast length under length.
		bundle.putBoolean("IOException", false);
		bundle.putString("message", message);
		bundle.putInt("length", Toast.LENGTH_LONG);
		msg.setData(bundle);
		_myHandler.sendMessage(msg);
	}

	private void exportPOIFile() {

		// format path
		String fullFileName = _fileName + ".csv";
		try {
			if (_pois != null && _pois.size() > 0) {
				_progressDialog.setMax(_pois.size());
				_progressDialog.show();
			} else {
				_progressDialog.setMax(_pois.size());
				_progressDialog.show();
				doToastLong("0 POI's to export to external application.");
			}
		} catch (Exception e) {

		}
		// Create directory
		try {
			File dirTest = new File(DOWNLOAD_FILE_PATH);
			if (!dirTest.isDirectory() && !dirTest.exists()) {
				dirTest.mkdir();
			}
		} catch (Exception e) {

		} // write file
		String myFilePath = DOWNLOAD_FILE_PATH + fullFileName;
		try {
			// FileWriter replaces any existing file of the same name.
			CSVWriter csvWriter = new CSVWriter(new FileWriter(myFilePath));

			try {
				// With a null list, size throws here, so the catch below marks the export failed
				// after the file has already been created empty.
				if (_pois.size() > 0) {
					for (int i = 0; i < _pois.size(); i++) {
						String[] entries = {
								String.valueOf(_pois.get(i).lng),
								String.valueOf(_pois.get(i).lat),
								_pois.get(i).name, _pois.get(i).snippet,
								_pois.get(i).icon };
						csvWriter.writeNext(entries);
						// i + 1 counts the lines written, so the dialog reaches the list size
						// after the last POI.
						_progressDialog.setProgress(i + 1);
					}
				} else {
					// An empty list still gets one line holding just "0".
					String[] entries = { "0" };
					csvWriter.writeNext(entries);
					doToastLong("0 POI's were exported to the external application.");
				}
				csvWriter.close();
			} catch (Exception e) {
				// file writer failed
				fileWriterFailed = true;
				try {
					csvWriter.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			fileWriterFailed = true;
		}
	}

	public boolean fileWriterFailed() {
		Log.d(TAG, "File Writer Failed: " + fileWriterFailed);
		return fileWriterFailed;
	}

}
