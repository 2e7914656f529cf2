/*
 * Tests of text shared to the main screen with ACTION_SEND: a title line, then a map link with
 * q=latitude,longitude. The first test needs an active file, given through the previous_file
 * preference, and runs while ShareService listens on port 80. The second checks the error dialogs
 * for a missing file and for text without a title line.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shareservice.ShareService;

@RunWith(RobolectricTestRunner.class)
public class ShareTextTest {

    private static Intent share(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    // A place shared from Google Maps is stored in the active file and shown on the map.
    @Test
    public void sharedPlaceIsStoredAndMapped() throws Exception {
        // Stopped in finally, so a failed assertion does not leave port 80 bound.
        HttpServer server = ShareService.start(80);
        try {
            Context app = RuntimeEnvironment.getApplication();
            seed(app, "places", "1,2,A,a");
            app.getSharedPreferences("preference_progress", Context.MODE_PRIVATE).edit()
                    .putString("previous_file", "places").commit();
            POILoaderMainMapActivity main = startMain(share("Title\nhttp://maps.google.com/?q=47.6,-122.3"));
            GoogleMap map = map(main);
            // The marker appears asynchronously, so the main looper is polled until one exists.
            waitFor(() -> !map.getMarkers().isEmpty());

            Marker marker = map.getMarkers().get(0);
            assertEquals("Title", marker.getTitle());
            assertEquals(47.6, map.getCameraPosition().target.latitude, 1e-9);
            assertEquals(-122.3, map.getCameraPosition().target.longitude, 1e-9);
            List<POI> pois = DbHelper.getAllPOIs(main, (MyApplication) main.getApplication(), "test");
            // The shared POI is added after the seeded row, giving 2 rows with it last.
            POI stored = pois.get(pois.size() - 1);
            assertEquals(2, pois.size());
            assertEquals("Title", stored.name);
            assertEquals(47.6, stored.lat, 1e-9);
            assertEquals(-122.3, stored.lng, 1e-9);
        } finally {
            server.stop(0);
        }
    }

    // No active file, or text without the title line, ends in an error dialog.
    @Test
    public void noActiveFileOrUnparsableTextShowsError() throws Exception {
        POILoaderMainMapActivity main = startMain(share("Title\nhttp://maps.google.com/?q=47.6,-122.3"));
        // Without previous_file no file is active, so the shared text is refused.
        assertNotNull(dialog("No File."));

        seed(main, "places", "1,2,A,a");
        ((MyApplication) main.getApplication()).currentFileName = "places";
        // Only the link is left, with no title line, so parsing fails; the dialog arrives
        // asynchronously and no marker is added.
        main.onNewIntent(share("http://maps.google.com/?q=47.6,-122.3"));
        waitForDialog("Parsing Error.");
        assertEquals(0, map(main).getMarkers().size());
    }
}
