/*
 * Robolectric tests for the two ways of adding a POI to the active file. The crosshair way stores
 * the camera target. The GPS way stores the last known location. Each test starts from a file
 * holding one stored row, adds one POI and checks it in three places: the database rows, the
 * file's record count and the map's markers.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class AddPoiTest {

    /**
     * Two stored POIs but only one marker: the starting row is stored without being mapped, and
     * the new POI comes second and is the only marker on the map.
     */
    private static void assertStoredAndMapped(POILoaderMainMapActivity main, double lat, double lng) {
        MyApplication app = (MyApplication) main.getApplication();
        List<POI> pois = DbHelper.getAllPOIs(main, app, "test");
        assertEquals(2, pois.size());
        assertEquals(2, DbHelper.getFileRecordCount(main, app, "test"));
        POI added = pois.get(1);
        assertEquals("New POI", added.name);
        // Coordinates are compared with a 1e-9 tolerance because they pass through REAL columns as
        // doubles.
        assertEquals(lat, added.lat, 1e-9);
        assertEquals(lng, added.lng, 1e-9);
        List<Marker> markers = map(main).getMarkers();
        assertEquals(1, markers.size());
        assertEquals(new LatLng(lat, lng), markers.get(0).getPosition());
    }

    // The crosshair mode adds a POI at the camera target and stores it in the active file.
    @Test
    public void addPoiAtCrosshair() throws Exception {
        POILoaderMainMapActivity main = startWithFile("trail", "1,2,Start,s");
        View crosshair = main.findViewById(R.id.add_new_poi_icon);
        // Entering add mode shows the crosshair and swaps the menu: add-here and done appear, and
        // find is hidden.
        clickMenu(main, R.id.add_poi);
        assertEquals(View.VISIBLE, crosshair.getVisibility());
        RoboMenu menu = menu(main);
        assertTrue(menu.findItem(R.id.addNewPoiHere).isVisible());
        assertTrue(menu.findItem(R.id.doneAddingPois).isVisible());
        assertFalse(menu.findItem(R.id.findPOI).isVisible());

        // addNewPoiHere stores the camera target, so the target is set first.
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.5, -3.25), 10));
        clickMenu(main, R.id.addNewPoiHere);
        assertStoredAndMapped(main, 12.5, -3.25);

        // Done hides the crosshair and the add-here item again.
        clickMenu(main, R.id.doneAddingPois);
        assertEquals(View.GONE, crosshair.getVisibility());
        assertFalse(menu(main).findItem(R.id.addNewPoiHere).isVisible());
    }

    // add_poi_gps uses the last known GPS location, or says it has none.
    @Test
    public void addPoiAtGpsLocation() throws Exception {
        POILoaderMainMapActivity main = startWithFile("trail", "1,2,Start,s");
        clickMenu(main, R.id.add_poi_gps);
        // Without a last known location a dialog says so and no marker appears.
        assertNotNull(dialog("Your location could not be found"));
        assertTrue(map(main).getMarkers().isEmpty());

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-33.5);
        here.setLongitude(151.25);
        // The shadow LocationManager hands back this location as the GPS provider's last known
        // one.
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        clickMenu(main, R.id.add_poi_gps);
        assertStoredAndMapped(main, -33.5, 151.25);
        // Adding at the GPS location also centres the camera on it.
        assertEquals(new LatLng(-33.5, 151.25), map(main).getCameraPosition().target);
    }
}
