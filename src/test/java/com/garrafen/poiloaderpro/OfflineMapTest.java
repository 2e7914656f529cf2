/*
 * Tests offline maps from MBTiles files. A helper builds a small SQLite MBTiles file with two
 * tiles and a bounds entry. chooseMap selects the file in Settings through its spinner. When the
 * offline switch is on, the main map shows the file as a tile overlay, a bounds polygon and a
 * credit line. chooseMap pauses the main activity and later pauses Settings, so the choice is
 * stored before the caller resumes main.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OfflineMapTest {

    private static File mbtiles() {
        String files = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0].getPath();
        // Builds a sibling mbtiles/maps/city folder from the app's external files path by
        // replacing the package-specific part of that path.
        File dir = new File(files.replace("Android/data/com.garrafen.poiloaderpro/files", "mbtiles"), "maps/city");
        dir.mkdirs();
        File file = new File(dir, "town.mbtiles");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The tables follow the MBTiles layout: tiles keyed by zoom level, column and row, and a
        // name/value metadata table.
        db.execSQL("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
        db.execSQL("CREATE TABLE metadata (name, value)");
        db.execSQL("INSERT INTO tiles VALUES (1, 0, 0, ?)", new Object[] {new byte[] {1, 2, 3}});
        db.execSQL("INSERT INTO tiles VALUES (1, 1, 1, ?)", new Object[] {new byte[] {4, 5}});
        // bounds is west,south,east,north, so -10,-5,20,15 gives the corners lat 15 lng -10, lat
        // 15 lng 20, lat -5 lng 20 and lat -5 lng -10 that are checked later.
        db.execSQL("INSERT INTO metadata VALUES ('bounds', '-10,-5,20,15')");
        db.close();
        return file;
    }

    /**
     * Returns the Settings spinner after the choice at position has been made and Settings has
     * been stopped.
     */
    private static Spinner chooseMap(ActivityController<POILoaderMainMapActivity> mainC, int position) {
        shadowOf(mainC.get()).clearNextStartedActivities();
        clickMenu(mainC.get(), R.id.settingsNoFIle);
        // Main is paused as it would be while Settings covers it; the caller has to resume it.
        mainC.pause();
        ActivityController<Settings> settings =
                Robolectric.buildActivity(Settings.class, shadowOf(mainC.get()).getNextStartedActivity()).setup();
        Spinner maps = (Spinner) settings.get().findViewById(R.id.map_spinner_settings);
        maps.setSelection(position);
        // Pausing Settings is what stores the choice, as the checks on MAP_PREFERENCE and
        // MAP_PREFERENCE_INDEX show.
        settings.pause().stop();
        return maps;
    }

    private static ActivityController<POILoaderMainMapActivity> start() {
        return Robolectric.buildActivity(POILoaderMainMapActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    // A chosen MBTiles file is shown as tile overlay, bounds box and credit when the switch is on.
    @Test
    public void chosenMbtilesFileIsShownWhenTheSwitchIsOn() {
        File file = mbtiles();
        ActivityController<POILoaderMainMapActivity> mainC = start();
        Spinner maps = chooseMap(mainC, 1);
        // Position 0 holds the None entry, so a single file gives a count of 2.
        assertEquals(2, maps.getCount());
        assertEquals("None", maps.getItemAtPosition(0));
        assertEquals("town.mbtiles", maps.getItemAtPosition(1));
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preference_progress", 0);
        assertEquals(file.getAbsolutePath(), prefs.getString(Settings.MAP_PREFERENCE, ""));
        assertEquals(1, prefs.getInt(Settings.MAP_PREFERENCE_INDEX, 0));

        mainC.resume();
        POILoaderMainMapActivity main = mainC.get();
        ((Switch) main.findViewById(R.id.offlineSwitch)).performClick();
        TileOverlay overlay = map(main).getTileOverlays().get(0);
        Polygon box = map(main).getPolygons().get(0);
        assertTrue(overlay.isVisible() && box.isVisible());
        assertTrue(box.getPoints().containsAll(Arrays.asList(
                new LatLng(15, -10), new LatLng(15, 20), new LatLng(-5, 20), new LatLng(-5, -10))));
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewOpenStreetContributors).getVisibility());

        TileProvider provider = overlay.getTileProvider();
        // getTile takes x, y and zoom, and the row is flipped against tile_row: at zoom 1 there
        // are 2 rows, so y 1 reads row 0 of column 0, giving 1,2,3, and x 1, y 0 reads row 1 of
        // column 1, giving 4,5.
        assertArrayEquals(new byte[] {1, 2, 3}, provider.getTile(0, 1, 1).data);
        assertArrayEquals(new byte[] {4, 5}, provider.getTile(1, 0, 1).data);
        // Column 0, row 1 has no stored tile, so the provider returns the NO_TILE constant itself.
        assertSame(TileProvider.NO_TILE, provider.getTile(0, 0, 1));
        mainC.pause();
        // The pause saves the switch as on.
        assertTrue(prefs.getBoolean("offline_map_state_preference", false));
    }

    // With no file chosen the switch goes off with a toast; a deleted file gives a dialog.
    @Test
    public void noFileOrADeletedFileTurnsTheOfflineMapOff() {
        File file = mbtiles();
        ActivityController<POILoaderMainMapActivity> mainC = start();
        Switch offline = (Switch) mainC.get().findViewById(R.id.offlineSwitch);
        // With no map chosen, turning the switch on shows the toast and leaves it unchecked.
        offline.performClick();
        assertTrue(ShadowToast.showedToast("No Offline Map Tiles files selected in settings!"));
        assertFalse(offline.isChecked());

        chooseMap(mainC, 1);
        // The file is removed after it was chosen, so on resume main finds the saved path missing.
        assertTrue(file.delete());
        mainC.resume();
        assertNotNull(dialog("Offline Map File"));
        assertTrue(map(mainC.get()).getTileOverlays().isEmpty());
    }

    // Settings finds the saved map by its path after the list has moved it to another place.
    @Test
    public void settingsFindsTheSavedMapAfterTheListMovedIt() throws Exception {
        File town = mbtiles();
        // A second, empty file in the same folder gives the list two entries whose order can
        // differ from the saved index.
        assertTrue(new File(town.getParentFile(), "village.mbtiles").createNewFile());
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        app.refreshMBTilesList();
        // Stores town's path together with village's index, so the spinner can only select town by
        // matching the path.
        app.getSharedPreferences("preference_progress", 0).edit().putString(Settings.MAP_PREFERENCE, town.getAbsolutePath())
                .putInt(Settings.MAP_PREFERENCE_INDEX, app.mbTileNames.indexOf("village.mbtiles")).commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        assertEquals("town.mbtiles", ((Spinner) settings.findViewById(R.id.map_spinner_settings)).getSelectedItem());
    }
}
