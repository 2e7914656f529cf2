/*
 * Covers importing a CSV from an intent in three ways: a file opened with ACTION_VIEW, a second
 * file delivered to a running main screen, and shared content sent with ACTION_SEND. Each import
 * walks the same dialogs in order: the file name, the default icon, then whether to activate the
 * file. The checks read the stored POIs back through DbHelper, whose POI calls use
 * MyApplication.currentFileName, so the active name must be set before reading.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportTest {

    private POILoaderMainMapActivity open(File file) {
        // A file URI typed text/csv is what starts the import here.
        return startMain(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/csv"));
    }

    private void nameAndImport(String name) throws InterruptedException {
        // The name dialog is waited for, while the icon dialog is taken as already showing once
        // the name is accepted.
        AlertDialog nameDialog = waitForDialog("Import file Name");
        ((EditText) nameDialog.findViewById(R.id.new_file_name)).setText(name);
        click(nameDialog, AlertDialog.BUTTON_POSITIVE);
        click(dialog("Default Icon"), AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void openedCsvIsImportedAndActivated() throws Exception {
        // Columns read as longitude, latitude, name, snippet and an optional icon, as the asserts
        // on the first row show.
        File file = csv("cafes.csv", "-122.3,47.6,Cafe One,Good coffee", "-122.4,47.7,Cafe Two,Tea too,Pin Blue");
        POILoaderMainMapActivity main = open(file);
        nameAndImport("cafes");
        click(waitForDialog("Activate imported file?"), AlertDialog.BUTTON_POSITIVE);

        MyApplication app = (MyApplication) main.getApplication();
        // Confirming the activate prompt makes the imported file the active one.
        assertEquals("cafes", app.currentFileName);
        ArrayList<POI> pois = DbHelper.getAllPOIs(main, app, "test");
        assertEquals(2, pois.size());
        assertEquals("Cafe One", pois.get(0).name);
        assertEquals(47.6, pois.get(0).lat, 1e-9);
        assertEquals(-122.3, pois.get(0).lng, 1e-9);
        // A row without the fifth column gets Pin Red; a row naming an icon keeps that icon.
        assertEquals("Pin Red", pois.get(0).icon);
        assertEquals("Pin Blue", pois.get(1).icon);
        assertEquals(2, DbHelper.getFileRecordCount(main, app, "test"));
    }

    @Test
    public void takenNameAsksAgainAndBadNumberEndsTheImport() throws Exception {
        POILoaderMainMapActivity main = open(csv("a.csv", "1,2,A,a"));
        nameAndImport("shops");
        // Neutral leaves the activate prompt without making shops active, which is why the test
        // later sets the active name itself.
        click(waitForDialog("Activate imported file?"), AlertDialog.BUTTON_NEUTRAL);

        // onNewIntent delivers a second CSV to the main screen that is already running.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(
                Uri.fromFile(csv("b.csv", "1,2,A,a", "x,3,B,b", "4,5,C,c")), "text/csv"));
        AlertDialog nameDialog = waitForDialog("Import file Name");
        ((EditText) nameDialog.findViewById(R.id.new_file_name)).setText("shops");
        click(nameDialog, AlertDialog.BUTTON_POSITIVE);
        AlertDialog again = waitForDialog("Import file Name");
        // Reusing a stored name reopens the name dialog with an already-exists notice.
        assertTrue(((TextView) again.findViewById(R.id.newFileDialgTextView)).getText().toString().contains("already exists"));

        ((EditText) again.findViewById(R.id.new_file_name)).setText("shops2");
        click(again, AlertDialog.BUTTON_POSITIVE);
        click(dialog("Default Icon"), AlertDialog.BUTTON_POSITIVE);
        waitForDialog("Activate imported file?");
        MyApplication app = (MyApplication) main.getApplication();
        app.currentFileName = "shops2";
        // Only the row before x,3,B,b is stored: the bad number shows a toast and the rows after
        // it are not imported.
        assertEquals(1, DbHelper.getAllPOIs(main, app, "test").size());
        assertTrue(ShadowToast.showedToast("Could not parse value as decimal value"));
    }

    @Test
    public void sharedContentIsCopiedThenImported() throws Exception {
        Uri uri = Uri.parse("content://com.example.files/document/42");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The shadow cursor returns parks.csv for any column, so the display name the import reads
        // is parks.csv.
        shadowOf(resolver).setCursor(uri, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public int getColumnIndex(String column) { return 0; }
            @Override public String getString(int column) { return "parks.csv"; }
            @Override public void close() { }
        });
        // The content at this URI is this one-row CSV stream.
        shadowOf(resolver).registerInputStream(uri, new ByteArrayInputStream("-1.5,50.5,Park,Green\n".getBytes()));
        POILoaderMainMapActivity main = startMain(new Intent(Intent.ACTION_SEND).setDataAndType(uri, "text/csv"));
        // The name field is prefilled from the display name, without its .csv suffix.
        assertEquals("parks", ((EditText) waitForDialog("Import file Name").findViewById(R.id.new_file_name)).getText().toString());
        nameAndImport("parks");
        waitForDialog("Activate imported file?");
        // Shared content is copied into the app's external files folder under its display name,
        // and the file is then stored in the database.
        assertTrue(new File(main.getExternalFilesDir(null), "parks.csv").exists());
        assertTrue(DbHelper.isFileExists(main, "parks"));
    }
}
