/*
 * Tests the main map's layer list and the state it keeps across restarts. Navigation positions 0
 * to 3 select the hybrid, normal, satellite and terrain map types. Pausing writes the layer,
 * camera, active file and offline switch to preference_progress, and a new activity built by start
 * reads them back. All activities share one application and one set of preferences, so each step
 * depends on what the one before it saved.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.garrafen.poiloaderpro.model.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MapStateTest {

    /**
     * Each call builds a new activity with an ACTION_MAIN intent and runs setup; all of them share
     * the same application instance and preferences.
     */
    private static ActivityController<POILoaderMainMapActivity> start() {
        return Robolectric.buildActivity(POILoaderMainMapActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    // The action-bar layer list sets the map type.
    @Test
    public void navigationItemsSetTheMapType() {
        POILoaderMainMapActivity main = start().get();
        // The entry at index i is the map type expected after selecting navigation position i.
        int[] types = {GoogleMap.MAP_TYPE_HYBRID, GoogleMap.MAP_TYPE_NORMAL, GoogleMap.MAP_TYPE_SATELLITE, GoogleMap.MAP_TYPE_TERRAIN};
        for (int i = 0; i < types.length; i++) {
            assertTrue(main.onNavigationItemSelected(i, i));
            assertEquals(types[i], map(main).getMapType());
        }
    }

    // Pause saves layer, camera, active file and switch; a new start restores them, but not a deleted file.
    @Test
    public void pauseSavesTheMapStateAndANewStartRestoresIt() throws Exception {
        seed(RuntimeEnvironment.getApplication(), "shops", "10,20,A,a");
        ActivityController<POILoaderMainMapActivity> first = start();
        MyApplication app = (MyApplication) first.get().getApplication();
        app.currentFileName = "shops";
        first.get().onNavigationItemSelected(2, 2);
        map(first.get()).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(47.5, -122.25), 9));
        first.pause();
        SharedPreferences prefs = app.getSharedPreferences("preference_progress", 0);
        assertEquals("satellite", prefs.getString("layer_preference", ""));
        // Coordinates are stored as longs in millionths of a degree: 47.5 × 1,000,000 = 47500000,
        // and -122.25 gives -122250000.
        assertEquals(47500000L, prefs.getLong("saved_map_lat", 0));
        assertEquals(-122250000L, prefs.getLong("saved_map_lng", 0));
        assertEquals(9f, prefs.getFloat("saved_map_zoom", 0), 0);
        assertEquals("shops", prefs.getString("previous_file", ""));
        // The default passed is true, so reading false proves that the switch state was saved as
        // off.
        assertFalse(prefs.getBoolean("offline_map_state_preference", true));
        first.stop().destroy();

        // Clearing the name means that the value checked below can only come from the saved
        // previous_file entry.
        app.currentFileName = null;
        ActivityController<POILoaderMainMapActivity> second = start();
        CameraPosition camera = map(second.get()).getCameraPosition();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map(second.get()).getMapType());
        assertEquals(47.5, camera.target.latitude, 1e-6);
        assertEquals(-122.25, camera.target.longitude, 1e-6);
        assertEquals(9f, camera.zoom, 0);
        assertEquals("shops", app.currentFileName);

        // Deletes the file named in previous_file, so the next start finds no such file and leaves
        // the active name null.
        new DbHelper(second.get(), "shops", "test", null).deleteFile(app);
        second.pause().stop().destroy();
        start();
        assertNull(app.currentFileName);
    }
}
