package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CheckBox;

import com.garrafen.poiloaderpro.helpers.IntentUriHandler;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UriCallsTest {
    /**
     * Titles used to find the confirm and error dialogs through TestSupport.dialog.
     */
    private static final String CONFIRM = "Map POI's in Radius.";
    private static final String ERROR = "Error in the function call made by another application!";

    private static Intent call(String query) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("poiloader://?" + query));
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            titles.add(m.getTitle());
        }
        return titles;
    }

    /** Names of the POIs of a stored file, with "*" after those marked as mapped. */
    private static List<String> stored(POILoaderMainMapActivity main, String file) {
        MyApplication app = (MyApplication) main.getApplication();
        // getAllPOIs reads the active file, so the name is swapped in and the previous active
        // file, null included, is put back; otherwise later checks on currentFileName would see
        // the file read last.
        String active = app.currentFileName;
        app.currentFileName = file;
        List<String> names = new ArrayList<>();
        for (POI poi : DbHelper.getAllPOIs(main, app, "test")) {
            names.add(poi.name + (poi.isMarker ? "*" : ""));
        }
        app.currentFileName = active;
        return names;
    }

    // display asks, moves the camera, activates the file and maps it; the tick skips the next dialog.
    @Test
    public void displayMapsFileAndTickSkipsTheDialog() throws Exception {
        // CSV rows put longitude first while ll is latitude,longitude: Near sits at the call's
        // centre and Far at 40,-100, outside a zoom 12 view.
        seed(getApplication(), "pois", "-122.3,47.6,Near,n", "-100.0,40.0,Far,f");
        POILoaderMainMapActivity main = startMain(call("func=display&file=pois&ll=47.6,-122.3&zoom=12"));
        GoogleMap map = map(main);
        AlertDialog confirm = dialog(CONFIRM);
        ((CheckBox) confirm.findViewById(R.id.do_not_show_again_check_box)).setChecked(true);
        click(confirm, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> stored(main, "pois").contains("Near*"));
        // Lets markers posted to the main thread appear before the titles are read.
        idle();

        assertEquals("pois", ((MyApplication) main.getApplication()).currentFileName);
        assertEquals(47.6, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(-122.3, map.getCameraPosition().target.longitude, 1e-9);
        assertEquals(12f, map.getCameraPosition().zoom, 0f);
        assertEquals(List.of("Near"), titles(map));
        assertTrue(main.getSharedPreferences("preference_progress", Context.MODE_PRIVATE)
                .getBoolean("bypass_map_pois_in_radius_diag", false));

        // With the box ticked no dialog shows; Near loses its mapped mark and only Far is marked
        // and shown, so mapping again replaces the earlier markers.
        main.onNewIntent(call("func=display&file=pois&ll=40.0,-100.0&zoom=10"));
        assertNull(dialog(CONFIRM));
        waitFor(() -> stored(main, "pois").equals(List.of("Near", "Far*")));
        idle();
        assertEquals(List.of("Far"), titles(map));
        assertEquals(10f, map.getCameraPosition().zoom, 0f);
    }

    // inradius maps only the POIs within the radius, draws the circle and exports them to Downloads.
    @Test
    public void inRadiusMapsCircleAndExports() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        assertTrue(downloads.isDirectory());
        // radius=1 gives a 1609.344 m circle, one mile. In is 0.005° north of the centre, about
        // 556 m; Out is 0.012° north and 0.018° east, about 1334 m and 1349 m at latitude 47.6, so
        // about 1.9 km away and outside.
        seed(getApplication(), "pois", "-122.3,47.605,In,i", "-122.282,47.612,Out,o");
        POILoaderMainMapActivity main = startMain(call("func=inradius&file=pois&ll=47.6,-122.3&radius=1"));
        click(dialog(CONFIRM), AlertDialog.BUTTON_POSITIVE);
        // Export and marking both finish off the main thread, so the two are polled together.
        waitFor(() -> ShadowToast.showedToast("pois Successfully exported!")
                && stored(main, "pois").equals(List.of("In*", "Out")));

        GoogleMap map = map(main);
        assertEquals(List.of("In"), titles(map));
        Circle circle = map.getCircles().get(0);
        assertEquals(1, map.getCircles().size());
        assertEquals(1609.344, circle.getRadius(), 1e-6);
        assertEquals(47.6, circle.getCenter().latitude, 1e-9);
        assertEquals(-122.3, circle.getCenter().longitude, 1e-9);
        // A fresh handler for the same call is asked for its derived region, whose left and right
        // edges must lie either side of the centre longitude.
        VisibleRegion region = new IntentUriHandler((MyApplication) main.getApplication(),
                call("func=inradius&file=pois&ll=47.6,-122.3&radius=1")).getVisibleRegion();
        assertEquals(47.6, region.farLeft.latitude, 1e-9);
        assertTrue(region.farLeft.longitude < -122.3 && region.farRight.longitude > -122.3);
        List<String> lines = Files.readAllLines(new File(downloads, "pois.csv").toPath());
        // The export holds only the POI inside the radius, every field quoted, with the Pin Red
        // icon that seed gives.
        assertEquals(List.of("\"-122.3\",\"47.605\",\"In\",\"i\",\"Pin Red\""), lines);
    }

    // importfiles imports each CSV by name, skips a stored name unless overwrite=true.
    @Test
    public void importFilesSkipsOrOverwritesStoredNames() throws Exception {
        seed(getApplication(), "a", "1,2,Old,o", "3,4,Old2,o");
        // Replaces the a.csv that seed wrote, so a stored file a exists while the CSV on disk now
        // holds New.
        csv("a.csv", "5,6,New,n");
        csv("b.csv", "7,8,B,b");
        String dir = Environment.getExternalStorageDirectory().getPath();
        POILoaderMainMapActivity main = startMain(call("func=importfiles&path=" + dir + "&files=a.csv,b.csv&overwrite=false"));
        // Also waits for the Importing File dialog to close before checking the skip.
        waitFor(() -> stored(main, "b").equals(List.of("B")) && dialog("Importing File") == null);
        assertTrue(ShadowToast.showedToast("File name already exists."));
        assertEquals(List.of("Old", "Old2"), stored(main, "a"));

        main.onNewIntent(call("func=importfiles&path=" + dir + "&files=a.csv&overwrite=true"));
        waitFor(() -> stored(main, "a").equals(List.of("New")) && dialog("Importing File") == null);
        // Importing makes no file active.
        assertNull(((MyApplication) main.getApplication()).currentFileName);
    }

    // Malformed calls and an unknown file show the error dialog and change nothing.
    @Test
    public void badCallsShowErrorsAndChangeNothing() throws Exception {
        seed(getApplication(), "pois", "-122.3,47.6,Near,n");
        csv("b.csv", "7,8,B,b");
        String dir = Environment.getExternalStorageDirectory().getPath();
        POILoaderMainMapActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        GoogleMap map = map(main);
        CameraPosition camera = map.getCameraPosition();
        // Each case pairs a call with text its error message must contain; one message can list
        // several faults, such as the bad longitude and zoom, or notes.txt and the missing
        // gone.csv.
        String[][] cases = {
                {"func=bogus", "The func parameter is invalid: bogus"},
                {"file=pois", "The func parameter is null."},
                {"func=display&file=pois&zoom=3", "The ll parameter is null."},
                {"func=display&file=pois&ll=47.6,x&zoom=z", "Error parsing the longitude: x\nError parsing the zoom parameter."},
                {"func=inradius&file=pois&ll=47.6,-122.3&radius=far", "Error parsing the radius: far."},
                {"func=importfiles&path=" + dir + "&files=b.csv,notes.txt,gone.csv",
                        "notes.txt - is not a csv file type.\n" + new File(dir, "gone.csv") + " - does not exist."},
                {"func=display&file=nofile&ll=47.6,-122.3&zoom=3", "The file name given could not be found."},
        };
        for (String[] c : cases) {
            main.onNewIntent(call(c[0]));
            AlertDialog error = dialog(ERROR);
            // The call is the assertion message, so a failure names its case.
            assertTrue(c[0], String.valueOf(shadowOf(error).getMessage()).contains(c[1]));
            click(error, AlertDialog.BUTTON_POSITIVE);
        }
        assertNull(((MyApplication) main.getApplication()).currentFileName);
        assertTrue(map.getMarkers().isEmpty() && map.getCircles().isEmpty());
        // assertSame holds only if the camera never moved, since moveCamera replaces the stored
        // CameraPosition with the update's.
        assertSame(camera, map.getCameraPosition());
        // b.csv itself is valid, yet nothing is stored when the same call also names bad files.
        assertFalse(DbHelper.isFileExists(main, "b"));
    }
}
