/*
 * Tests the find-POI menu action of the main map. The active file parks holds two POIs near
 * longitude 10, latitude 20 and one POI far away. Each search puts the camera on that spot at zoom
 * 6 and waits for the toast that reports the count. The max-returned and max-on-screen limits are
 * written to shared preferences that the activity reads, and result dialogs are looked up by the
 * start of their message.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapInViewTest {
    private MyApplication app;

    @Before
    public void seedActiveFile() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        // Each line is longitude, latitude, name, snippet; the first two lie near the camera
        // target set in findInView, while 50,60 falls outside a zoom-6 view of that spot.
        seed(app, "parks", "10.1,20.1,In A,a", "10.2,20.2,In B,b", "50,60,Out,c");
        app.currentFileName = "parks";
    }

    /**
     * commit writes synchronously, so both limits are stored before the activity next reads them.
     */
    private static void limits(int returned, int onScreen) {
        RuntimeEnvironment.getApplication().getSharedPreferences("preference_progress", Context.MODE_PRIVATE).edit()
                .putInt("returned_key_progress", returned).putInt("on_screen_key_progress", onScreen).commit();
    }

    private static GoogleMap findInView(POILoaderMainMapActivity main, String toast) throws InterruptedException {
        GoogleMap map = map(main);
        // Every search uses the same camera, so the result depends only on the data, the markers
        // already placed and the limits.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(20, 10), 6));
        // The reset lets showedToast match only this search's toast, not an identical toast from
        // an earlier search.
        ShadowToast.reset();
        clickMenu(main, R.id.findPOI);
        waitFor(() -> ShadowToast.showedToast(toast));
        return map;
    }

    private static Set<String> titles(GoogleMap map) {
        Set<String> titles = new HashSet<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * Returns the first AlertDialog that is showing and whose message starts with start, or null;
     * String.valueOf turns a null message into the text null instead of throwing.
     */
    private static Dialog dialogWithMessage(String start) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && String.valueOf(shadowOf((AlertDialog) d).getMessage()).startsWith(start)) {
                return d;
            }
        }
        return null;
    }

    // Only the POIs inside the view are mapped, once; clear_map lets them be mapped again.
    @Test
    public void findPoiMapsNewPoisInViewOnly() throws Exception {
        POILoaderMainMapActivity main = startMain(new Intent());
        GoogleMap map = findInView(main, "2 new POI's in view...");
        assertEquals(Set.of("In A", "In B"), titles(map));
        assertEquals(2, map.getMarkers().size());

        // Both POIs in view already have markers, so a second search reports 0 new and adds
        // nothing.
        findInView(main, "0 new POI's in view...");
        assertEquals(2, map.getMarkers().size());

        // clear_map removes the markers and also allows the same POIs to be reported as new again.
        clickMenu(main, R.id.clear_map);
        assertTrue(map.getMarkers().isEmpty());
        findInView(main, "2 new POI's in view...");
        assertEquals(2, map.getMarkers().size());
    }

    // The max-returned and max-on-screen settings stop mapping.
    @Test
    public void limitsStopMapping() throws Exception {
        // A returned limit of 2 already gives the too-many toast with the two POIs in view, and no
        // marker is added.
        limits(2, 5000);
        ActivityController<POILoaderMainMapActivity> controller =
                Robolectric.buildActivity(POILoaderMainMapActivity.class, new Intent()).setup();
        POILoaderMainMapActivity main = controller.get();
        GoogleMap map = findInView(main, "To many POI's. Please zoom in...");
        assertTrue(map.getMarkers().isEmpty());

        limits(3, 1);
        // The pause and resume cycle makes the activity take up the new limits before the next
        // search.
        controller.pause().resume();
        findInView(main, "1 new POI's in view...");
        assertEquals(1, map.getMarkers().size());
        // The on-screen limit of 1 caps the search at one marker, and the dialog states both the
        // limit and the count returned.
        assertNotNull(dialogWithMessage("Max number of POI's on screen reached, 1. Only 1 POI(s) returned."));
    }

    // With no active file the user is told to load one.
    @Test
    public void noActiveFileAsksForOne() throws Exception {
        // Clears the active file set in the @Before method, so the search has no file to query.
        app.currentFileName = null;
        POILoaderMainMapActivity main = startMain(new Intent());
        clickMenu(main, R.id.findPOI);
        // The dialog is polled for rather than checked at once, matching the way the other
        // searches wait for their results.
        waitFor(() -> dialogWithMessage("No file loaded...") != null);
        assertTrue(map(main).getMarkers().isEmpty());
    }
}
