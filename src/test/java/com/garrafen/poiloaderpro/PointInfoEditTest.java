/*
 * Tests the POI editor. openEdit starts the main map with file spots holding one POI and maps it.
 * It then opens PointInfo from that POI's marker and builds PointInfoEdit from the intent started
 * by the edit menu item. The snippet keeps <br> in storage and shows newlines in the edit field.
 * The checks read the database through DbHelper, the marker on the map and the application's POI
 * in memory.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PointInfoEditTest {
    /**
     * Set by openEdit so that the tests can inspect the map and the application after the editor
     * closes.
     */
    private POILoaderMainMapActivity main;
    private MyApplication app;

    private PointInfoEdit openEdit() throws Exception {
        // The fifth column sets the pin to Pin Blue, which the spinner must show when the editor
        // opens.
        main = startWithFile("spots", "-122.25,47.5,Cafe,Open<br>daily,Pin Blue");
        app = (MyApplication) main.getApplication();
        mapInView(main);
        PointInfo info = openPointInfo(main, map(main).getMarkers().get(0));
        clickMenu(info, R.id.edit);
        // The editor is built from the intent that PointInfo started, so any extras that PointInfo
        // put on it reach the editor.
        return Robolectric.buildActivity(PointInfoEdit.class, shadowOf(info).getNextStartedActivity()).setup().get();
    }

    private static EditText field(PointInfoEdit edit, int id) {
        return (EditText) edit.findViewById(id);
    }

    // The editor shows the POI and saving stores name, info and pin everywhere.
    @Test
    public void savesEditedPoi() throws Exception {
        PointInfoEdit edit = openEdit();
        assertEquals("Cafe", field(edit, R.id.editTextName).getText().toString());
        // The stored Open<br>daily is shown in the field as two lines.
        assertEquals("Open\ndaily", field(edit, R.id.editTextInfo).getText().toString());
        assertEquals("Pin Blue", edit._pinSpinner.getSelectedItem());

        field(edit, R.id.editTextName).setText("Bakery");
        field(edit, R.id.editTextInfo).setText("Fresh\nbread");
        // The position comes from app.pins.shownNames, so the spinner index matches the pin name
        // being selected.
        edit._pinSpinner.setSelection(app.pins.shownNames.indexOf("Pin Green"));
        clickMenu(edit, R.id.save);

        POI stored = DbHelper.getAllPOIs(main, app, "test").get(0);
        assertEquals("Bakery", stored.name);
        // On save the newline in the info text is written back as <br>.
        assertEquals("Fresh<br>bread", stored.snippet);
        assertEquals("Pin Green", stored.icon);
        Marker marker = map(main).getMarkers().get(0);
        assertEquals("Bakery", marker.getTitle());
        POI inMemory = app.getPOI(marker);
        assertEquals("Bakery", inMemory.name);
        assertEquals("Fresh<br>bread", inMemory.snippet);
        assertEquals("Pin Green", inMemory.icon);
        assertTrue(edit.isFinishing());
    }

    // Leaving with unsaved changes asks first; No closes without storing.
    @Test
    public void backWithChangesAsksAndNoDiscards() throws Exception {
        PointInfoEdit edit = openEdit();
        field(edit, R.id.editTextName).setText("Bakery");
        // A changed name makes Back show a dialog instead of finishing the editor.
        edit.onBackPressed();
        assertFalse(edit.isFinishing());

        // In this dialog the neutral button is the choice that discards the changes.
        click(dialog("Save changes?"), AlertDialog.BUTTON_NEUTRAL);
        assertTrue(edit.isFinishing());
        assertEquals("Cafe", DbHelper.getAllPOIs(main, app, "test").get(0).name);
        // Index 0 is the only POI, and it keeps its old name in memory as well as in the database.
        assertEquals("Cafe", app.getPOI(0).name);
    }

    // Started without a POI index, the editor shows the error text and Back closes it.
    @Test
    public void withoutPoiIndexShowsErrorAndBackCloses() {
        // Built with no extras, so there is no POI index to load.
        PointInfoEdit edit = Robolectric.buildActivity(PointInfoEdit.class).setup().get();
        assertEquals("Error getting point data", field(edit, R.id.editTextName).getText().toString());
        edit.onBackPressed();
        assertTrue(edit.isFinishing());
    }
}
