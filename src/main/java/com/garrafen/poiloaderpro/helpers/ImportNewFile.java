/*
 * Imports a CSV of points into the database as a new stored file. importFile runs once per
 * instance. First fileRowCount counts newline bytes to size the progress dialog. Then
 * importPOIFile creates the file record through DbHelper, reads rows with CSVReader and inserts
 * them into poi_table inside one transaction, stopping at the _maxRead cap. Results and errors go
 * back as Messages posted on the supplied handler, either toast requests or an IOException flag
 * with the file path. The context must be the MyApplication instance, because it is cast to reach
 * the shared pins that check marker names.
 */
package com.garrafen.poiloaderpro.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import au.com.bytecode.opencsv.CSVReader;

import com.garrafen.poiloaderpro.MyApplication;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.Pins;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ImportNewFile {
	// class vars
	private Context _context;
	private String _filePath;
	private String _fileName;
	/**
	 * Upper bound on inserted rows; the read loop stops once the count reaches it.
	 */
	int _maxRead;
	private ProgressDialog _progressDialog;
	private Handler _myHandler;
	private String _newPOIFileName;
	private String _userDefaultMarker;
	private static final String TAG = ImportNewFile.class.getSimpleName();
	private boolean fileReaderFailed = false;

	// constructor
	public ImportNewFile(Handler myHandler, Context context, int maxRead,
			ProgressDialog progressDialog, String newPOIFileName,
			String filePath, String fileName, String userDefaultMarker) {
		_progressDialog = progressDialog;
		_myHandler = myHandler;
		_maxRead = maxRead;
		_context = context;
		_newPOIFileName = newPOIFileName;
		_filePath = filePath;
		_fileName = fileName;
		_userDefaultMarker = userDefaultMarker;
	}

	boolean _running = false;
	int _count = 0;

	// counts rows, then imports the file
	public void importFile() {
		// Runs at most once per instance. An IOException while counting skips the import entirely
		// and counts as a failed read.
		if (_running != true) {
			try {
				fileRowCount();
			} catch (IOException e) {
				fileReaderFailed = true;
				e.printStackTrace();
			}
			_running = true;
		}
	}

	private void fileRowCount() throws IOException {

		// Counts newline bytes, not CSV records: "a\nb" gives 1, a file using only carriage
		// returns gives 0, and quoted fields spanning lines add extra.
		FileInputStream is = new FileInputStream(_filePath);
		byte[] c = new byte[2048];
		_count = 0;
		int readChars = 0;
		while ((readChars = is.read(c)) > 0) {
			// count newline characters in the file
			for (int i = 0; i < readChars; i++) {
				if (c[i] == '\n') {
					_count++;
				}
			}
		}
		try {
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The import starts only after counting succeeds, and it reuses _count as the progress max
		// before resetting it.
		importPOIFile();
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

	// import file after we have a count
	public void importPOIFile() {
		Message msg;
		Bundle bundle;
		try {
			// _count holds the newline tally only when reached through fileRowCount; on a fresh
			// instance called directly, it is 0.
			_progressDialog.setMax(_count);
			_progressDialog.show();
		} catch (Exception e) {
			doToastLong("Caught exception while dinking with progressDialog");
		}

		DbHelper dbHelper = new DbHelper(_context, _newPOIFileName,
				"ImportNewFile.importPOIFile()", null);
		long tempLong;
		try {
			tempLong = dbHelper.createNewFile();
		} catch (Exception e) {
			doToastLong("There was an error while trying to create table: "
					+ _newPOIFileName + ". Import was canceled, please try again.");
			// Returns before any row is read or written; the failure flag stays false.
			return;
		}
		// The new file's id serves both as files_id on every insert and as the key for its
		// record-count row.
		int returnId = (int) tempLong;

		SQLiteDatabase dbWrite = dbHelper.getWritableDatabase();
		// All inserts share one transaction: they commit together only if setTransactionSuccessful
		// is reached.
		dbWrite.beginTransaction();

		SQLiteStatement insertStmt = dbWrite
				.compileStatement("INSERT INTO poi_table (files_id, poi_name, poi_snippet, poi_lat, poi_long, poi_marker, is_marker) VALUES (?,?,?,?,?,?,?)");
		// get myApp and pins
		MyApplication myApp = (MyApplication) _context;
		Pins pins = myApp.pins;
		CSVReader csvReader = null;
		Log.d(TAG, _filePath);
		try {
			csvReader = new CSVReader(new FileReader(_filePath));
		} catch (FileNotFoundException e2) {
			fileReaderFailed = true;
			e2.printStackTrace();
		}
		String[] nextLine;
		_count = 0;
		try {
			while ((nextLine = csvReader.readNext()) != null) {
				// Rows with fewer than three fields are skipped and not counted.
				if (nextLine.length < 3) {
					continue;
				}

				String lat;
				String lng;
				String markerIconName;
				String name;
				String snippet;
				// if any point in the line throws error set to default
				try {
					lng = nextLine[0];
				} catch (Exception e) {
					lng = "1";
				}
				try {
					lat = nextLine[1];
				} catch (Exception e) {
					lat = "1";
				}
				try {
					name = nextLine[2];
				} catch (Exception e) {
					name = "No Name...";
				}
				try {
					// A three-field row has no index 3, so the out-of-range exception gives the
					// snippet its default.
					snippet = nextLine[3];
				} catch (Exception e) {
					snippet = "No Info...";
				}
				// The fifth field becomes the marker only if the row has exactly five fields and
				// pins accepts the name; a six-field row gets the default.
				if (nextLine.length == 5) {
					if (pins.isDrawable(nextLine[4])) {
						try {
							markerIconName = nextLine[4];
						} catch (Exception e) {
							markerIconName = _userDefaultMarker;
						}
					} else {
						markerIconName = _userDefaultMarker;
					}
				} else {
					markerIconName = _userDefaultMarker;
				}

				// now insert the new line with the default values
				// also check to see if lat and lon are decimal values else throw
				// caught exception
				double dblLat;
				double dblLng;
				try {
					dblLat = Double.parseDouble(lat);
					dblLng = Double.parseDouble(lng);
				} catch (Exception e) {
					doToastShort("Could not parse value as decimal value");
					// A non-numeric coordinate ends the whole import, not just this row; earlier
					// rows still commit because the loop exits normally.
					break;
				}
				try {
					insertStmt.bindLong(1, returnId);
					insertStmt.bindString(2, name);
					insertStmt.bindString(3, snippet);
					// Coordinates are stored as the text of the parsed double, so "12.50" is saved
					// as "12.5"; CSV field 1 fills poi_lat and field 0 fills poi_long.
					insertStmt.bindString(4, String.valueOf(dblLat));
					insertStmt.bindString(5, String.valueOf(dblLng));
					insertStmt.bindString(6, markerIconName);
					// Imported rows always get is_marker 0.
					insertStmt.bindLong(7, 0);
					insertStmt.execute();
				} catch (Exception e) {
					// A failed insert is reported, and the row is not counted.
					doToastLong("Caught exception while putting values");
					continue;
				}

				_count++;

				_progressDialog.setProgress(_count);
				// A _maxRead of 0 or below never matches, since _count is at least 1 here, so no
				// cap applies.
				if (_count == _maxRead) {
					break;
				}
			}
			// With _maxRead 500: 120 rows gives the success toast, 500 rows gives the memory-limit
			// toast, and 0 rows gives the bad-structure toast.
			if (_count > 0 && _count < _maxRead) {
				doToastLong("File: " + _fileName + " successfully imported... \n"
						+ _count + " point(s) were loaded...");
			} else if (_count == _maxRead) {
				doToastLong("File: "
						+ _fileName
						+ " successfully imported... \n Only "
						+ _count
						+ " point(s) were loaded due system memory limits...");
			} else {
				doToastLong("New File or bad file structure" + "\n" + "File: "
						+ _fileName + " imported... \n" + _count + " points.");
			}
			dbWrite.setTransactionSuccessful();
		} catch (IOException e1) {
			// On a read error the handler gets IOException true with the file path instead of a
			// toast, and the transaction is never marked successful.
			msg = new Message();
			bundle = new Bundle();
			bundle.putBoolean("IOException", true);
			bundle.putString("filePath", _filePath);
			msg.setData(bundle);
			_myHandler.sendMessage(msg);
			e1.printStackTrace();
			_count = 0;
		} finally {
			try {
				if (csvReader != null)
					csvReader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		dbWrite.endTransaction();
		// Runs after the transaction ends. After a read error the inserts are rolled back and the
		// count stored is 0; rows whose insert failed are not counted.
		String queryUpdateCount = "UPDATE "
				+ "file_record_count" + " SET "
				+ "record_count" + " = " + _count
				+ " WHERE "
				+ "record_count_table_name" + " = '"
				+ returnId + "'";
		// The id is compared as quoted text, for example '42', against record_count_table_name.
		dbWrite.execSQL(queryUpdateCount);
		dbWrite.close();
		dbHelper.close();
	}

	/**
	 * True when counting threw an IOException or when the CSV file could not be opened for
	 * reading.
	 */
	public boolean fileReaderFailed() {
		return fileReaderFailed;
	}
}
