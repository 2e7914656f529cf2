/*
 * Owns the single SQLite database poiloader.db and its three tables. files holds the file names.
 * poi_table rows point at a file through files_id. file_record_count is keyed by a file's id as
 * text. Each static call opens its own helper and closes it before returning, while instance
 * methods leave closing to the caller. Static POI calls first resolve the active file's id from
 * MyApplication.currentFileName. saveNewPoiToDb and deletePOIandMarkerFromDB also move that file's
 * count by one and then update MyApplication's in-memory lists and markers.
 */
package com.garrafen.poiloaderpro.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderpro.MyApplication;
import com.garrafen.poiloaderpro.helpers.CreateUpgradeDatabase;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The one database behind the app: the imported files, their POIs and a record count per file.
 * An instance works on the file named in its constructor; the static calls work on the active
 * file, MyApplication.currentFileName.
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String TAG = DbHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "poiloader.db";
	private static final int DATABASE_VERSION = 1;

	/**
	 * Name of the file this instance works on; getFileCount and getAllFiles pass null because they
	 * touch no single file.
	 */
	private String _fileName;

	public DbHelper(Context context, String fileName, String caller, CreateUpgradeDatabase task) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		_fileName = fileName;
		// caller only labels this debug log line.
		Log.d(TAG, "DbHelper for " + fileName + " from " + caller);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// file_name is UNIQUE, so createNewFile throws on a name already stored; created_date
		// fills itself with local time on insert.
		db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, file_name TEXT UNIQUE NOT NULL, created_date TEXT DEFAULT (datetime('now', 'localtime')))");
		// Column order matters: findPoisInBounds reads the rows by index.
		db.execSQL("CREATE TABLE poi_table (_id INTEGER PRIMARY KEY AUTOINCREMENT, files_id INTEGER, poi_name TEXT, poi_snippet TEXT, poi_lat REAL, poi_long REAL, poi_marker TEXT, is_marker INTEGER DEFAULT 0)");
		// Keyed by the file's _id as text, for example "7", and not by the file's name.
		db.execSQL("CREATE TABLE file_record_count (record_count_table_name TEXT PRIMARY KEY, record_count INTEGER DEFAULT 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public long createNewFile() {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("file_name", _fileName);
		long id = db.insertOrThrow("files", null, values);
		values = new ContentValues();
		// The count row starts at 0 under the new id as text, the same key changeRecordCount and
		// deleteFile match on.
		values.put("record_count_table_name", String.valueOf(id));
		values.put("record_count", 0);
		db.insertOrThrow("file_record_count", null, values);
		return id;
	}

	public String getFileIdForFileName() {
		Cursor cursor = getReadableDatabase().rawQuery("SELECT _id FROM files WHERE file_name = ?",
				new String[] { String.valueOf(_fileName) });
		// The id comes back as text, ready to bind as a query argument; null means no file has
		// this name.
		String id = cursor.moveToFirst() ? cursor.getString(0) : null;
		cursor.close();
		return id;
	}

	public static String getFileIdForFileName(String fileName, Context context) {
		// Opens and closes its own helper, for callers that hold no instance.
		DbHelper dbHelper = new DbHelper(context, fileName, "DbHelper.getFileIdForFileName()", null);
		String id = dbHelper.getFileIdForFileName();
		dbHelper.close();
		return id;
	}

	public boolean isFileExists() {
		return getFileIdForFileName() != null;
	}

	public static boolean isFileExists(Context context, String fileName) {
		return getFileIdForFileName(fileName, context) != null;
	}

	/**
	 * Removes the file, its POIs and its count. Deleting the active file leaves no active file.
	 */
	public boolean deleteFile(MyApplication myApp) {
		String id = getFileIdForFileName();
		if (id == null) {
			return false;
		}
		SQLiteDatabase db = getWritableDatabase();
		// The three deletes commit together as one transaction: POIs first, then the count row,
		// then the file row.
		db.beginTransaction();
		db.delete("poi_table", "files_id = ?", new String[] { id });
		db.delete("file_record_count", "record_count_table_name = ?", new String[] { id });
		// Success is judged by the files row alone, so a file with no POIs still counts as
		// deleted.
		boolean deleted = db.delete("files", "_id = ?", new String[] { id }) > 0;
		db.setTransactionSuccessful();
		db.endTransaction();
		// Runs only after a real delete, so a failed delete keeps the active file as it was.
		if (deleted && _fileName.equals(myApp.currentFileName)) {
			myApp.currentFileName = null;
		}
		return deleted;
	}

	public static int getFileCount(Context context) {
		DbHelper dbHelper = new DbHelper(context, null, "DbHelper.getFileCount()", null);
		// queryNumEntries counts the rows of files, so 0 means nothing has been imported.
		int count = (int) DatabaseUtils.queryNumEntries(dbHelper.getReadableDatabase(), "files");
		dbHelper.close();
		return count;
	}

	public static ResultsReturnedFiles getAllFiles(Context context) {
		ArrayList<String> fileNames = new ArrayList<String>();
		ArrayList<Integer> recordCounts = new ArrayList<Integer>();
		ArrayList<String> createdDates = new ArrayList<String>();
		DbHelper dbHelper = new DbHelper(context, null, "DbHelper.getAllFiles()", null);
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(
				"SELECT file_name, record_count, created_date FROM files LEFT JOIN file_record_count ON record_count_table_name = CAST(files._id AS TEXT) ORDER BY file_name", null);
		while (cursor.moveToNext()) {
			fileNames.add(cursor.getString(0));
			recordCounts.add(cursor.getInt(1));
			createdDates.add(cursor.getString(2));
		}
		cursor.close();
		dbHelper.close();
		return new ResultsReturnedFiles(fileNames, recordCounts, createdDates);
	}

	public static int getFileRecordCount(Context context, MyApplication myApp, String caller) {
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, caller, null);
		String id = dbHelper.getFileIdForFileName();
		// COALESCE turns an absent count row into 0. With no active file id, String.valueOf gives
		// "null", which matches no numeric key, so the result is also 0.
		int count = (int) DatabaseUtils.longForQuery(dbHelper.getReadableDatabase(),
				"SELECT COALESCE((SELECT record_count FROM file_record_count WHERE record_count_table_name = ?), 0)",
				new String[] { String.valueOf(id) });
		dbHelper.close();
		return count;
	}

	public static ArrayList<POI> getAllPOIs(Context context, MyApplication myApp, String caller) {
		// An empty condition adds nothing to the WHERE clause, and SQLite treats the negative
		// LIMIT as no limit.
		return findPOIs(context, myApp, caller, "", new String[0], -1).getPoiList();
	}

	/**
	 * text comes with its single quotes doubled for an SQL literal; the values here are bound as
	 * parameters, so the doubling is undone first.
	 */
	public static ResultsReturnedSearch getPOIsNameLike(Context context, MyApplication myApp, String text, String caller, int max) {
		// For example, O''Brien becomes %O'Brien%, which matches any name containing O'Brien.
		String like = "%" + text.replace("''", "'") + "%";
		return findPOIs(context, myApp, caller, " AND poi_name LIKE ?", new String[] { like }, max);
	}

	public static ResultsReturnedSearch getPOIsSnippetLike(Context context, MyApplication myApp, String text, String caller, int max) {
		String like = "%" + text.replace("''", "'") + "%";
		return findPOIs(context, myApp, caller, " AND poi_snippet LIKE ?", new String[] { like }, max);
	}

	public static ResultsReturnedSearch getPOIsNameOrSnippetLike(Context context, MyApplication myApp, String text, String caller, int max) {
		String like = "%" + text.replace("''", "'") + "%";
		// The same pattern is bound twice, once for each placeholder.
		return findPOIs(context, myApp, caller, " AND (poi_name LIKE ? OR poi_snippet LIKE ?)", new String[] { like, like }, max);
	}

	/**
	 * At most max POIs of the active file that match the condition (all of them when max is -1),
	 * with the count of all matches.
	 */
	private static ResultsReturnedSearch findPOIs(Context context, MyApplication myApp, String caller, String condition, String[] likes, int max) {
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, caller, null);
		// The args hold the file id, then one value per LIKE placeholder, then max for LIMIT; with
		// two patterns that makes four values.
		String[] args = new String[likes.length + 2];
		args[0] = String.valueOf(dbHelper.getFileIdForFileName());
		System.arraycopy(likes, 0, args, 1, likes.length);
		args[likes.length + 1] = String.valueOf(max);
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String where = " FROM poi_table WHERE files_id = ?" + condition;
		// The count query has no LIMIT placeholder, so it binds all but the last argument and
		// counts every match, not just the first max.
		int count = (int) DatabaseUtils.longForQuery(db, "SELECT COUNT(*)" + where, Arrays.copyOf(args, likes.length + 1));
		Cursor cursor = db.rawQuery("SELECT *" + where + " LIMIT ?", args);
		ArrayList<POI> pois = new ArrayList<POI>();
		while (cursor.moveToNext()) {
			// Column indexes follow the table order in onCreate: index 1, files_id, is skipped,
			// and an is_marker of 1 becomes true.
			pois.add(new POI(cursor.getLong(0), cursor.getString(2), cursor.getString(3), cursor.getDouble(4),
					cursor.getDouble(5), cursor.getString(6), cursor.getInt(7) == 1));
		}
		cursor.close();
		dbHelper.close();
		return new ResultsReturnedSearch(pois, count);
	}

	/**
	 * Stores a new POI in the active file as mapped, gives it its new id, puts it and its marker in
	 * memory and counts it.
	 */
	public static void saveNewPoiToDb(Context context, MyApplication myApp, POI poi, Marker marker) {
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, "DbHelper.saveNewPoiToDb()", null);
		String fileId = dbHelper.getFileIdForFileName();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("files_id", fileId);
		values.put("poi_name", poi.name);
		values.put("poi_snippet", poi.snippet);
		values.put("poi_lat", poi.lat);
		values.put("poi_long", poi.lng);
		values.put("poi_marker", poi.icon);
		values.put("is_marker", 1);
		// insert returns the new row id, or -1 when the insert fails, and that value becomes
		// poi.id.
		poi.id = db.insert("poi_table", null, values);
		poi.isMarker = true;
		// Runs on the same open database before close; the count moves only where this file has a
		// count row.
		changeRecordCount(db, fileId, 1);
		dbHelper.close();
		// Memory is updated only after the insert, so the POI carries its database id.
		myApp.addNewPoiToMemory(poi, marker);
	}

	public static void updatePOI(Context context, MyApplication myApp, Marker marker, long id, String name, String snippet, String icon) {
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, "DbHelper.updatePOI()", null);
		ContentValues values = new ContentValues();
		values.put("poi_name", name);
		values.put("poi_snippet", snippet);
		values.put("poi_marker", icon);
		// Only the name, snippet and icon change; the position and the mapped flag stay as stored.
		dbHelper.getWritableDatabase().update("poi_table", values, "_id = ?", new String[] { String.valueOf(id) });
		dbHelper.close();
		myApp.setMappedPOIName(marker, name);
		myApp.setMappedPOISnippet(marker, snippet);
	}

	public static boolean deletePOIandMarkerFromDB(Context context, MyApplication myApp, int poiIndex) {
		// The index points into MyApplication's in-memory list; the POI's database id picks the
		// row to delete.
		POI poi = myApp.getPOI(poiIndex);
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, "DbHelper.deletePOIandMarkerFromDB()", null);
		String fileId = dbHelper.getFileIdForFileName();
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		boolean deleted = db.delete("poi_table", "_id = ?", new String[] { String.valueOf(poi.id) }) > 0;
		// When no row matched, the count and memory are left as they were.
		if (deleted) {
			changeRecordCount(db, fileId, -1);
			// The marker index is looked up while the POI is still in memory.
			myApp.deletePOIandMarkerFromMemory(poiIndex, myApp.getMarkerIndex(poi));
		}
		dbHelper.close();
		return deleted;
	}

	public static void markPOIAsMapped(Context context, MyApplication myApp, long id) {
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, "DbHelper.markPOIAsMapped()", null);
		// Sets only the flag; the count and the in-memory lists stay as they are.
		dbHelper.getWritableDatabase().execSQL("UPDATE poi_table SET is_marker = 1 WHERE _id = ?", new Object[] { id });
		dbHelper.close();
	}

	/**
	 * Sets the active file's POIs back to not mapped, so mapping in view finds them again, then
	 * empties the in-memory lists.
	 */
	public static void clearAllPoisFromMemory(Context context, MyApplication myApp) {
		DbHelper dbHelper = new DbHelper(context, myApp.currentFileName, "DbHelper.clearAllPoisFromMemory()", null);
		String fileId = dbHelper.getFileIdForFileName();
		dbHelper.getWritableDatabase().execSQL("UPDATE poi_table SET is_marker = 0 WHERE files_id = ?", new Object[] { fileId });
		dbHelper.close();
		myApp.clearPoisFromMemory();
	}

	private static void changeRecordCount(SQLiteDatabase db, String fileId, int change) {
		// Callers pass +1 or -1 along with their own open database. When the file has no count
		// row, the update matches nothing and no count changes.
		db.execSQL("UPDATE file_record_count SET record_count = record_count + ? WHERE record_count_table_name = ?",
				new Object[] { change, fileId });
	}
}
