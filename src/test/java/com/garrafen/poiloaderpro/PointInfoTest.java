/*
 * Tests PointInfo, the screen opened from a marker. mapped() loads file spots with two POIs and
 * maps both: one north and west of 0,0, and one just south-west of it with an HTML snippet. The
 * tests check the text and degree-minute coordinates shown and the copy and nav menu actions. They
 * also check that delete removes the POI from the database, the map and the application's memory.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderpro.model.DbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PointInfoTest {

    private static String text(PointInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    /**
     * Fails the test when no marker has the title, rather than returning null.
     */
    private static Marker marker(POILoaderMainMapActivity main, String title) {
        for (Marker marker : map(main).getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    private static POILoaderMainMapActivity mapped() throws Exception {
        // Longitude comes first in each line, so Cafe sits at lat 47.5, lng -122.25.
        POILoaderMainMapActivity main = startWithFile("spots", "-122.25,47.5,Cafe,Open<br>daily",
                "-0.25,-0.5,Reef,<html><b>Bold</b><br>next</html>");
        mapInView(main);
        return main;
    }

    // The info window opens PointInfo with the POI's text and coordinates; copy and nav.
    @Test
    public void showsPoiAndCopiesAndNavigates() throws Exception {
        POILoaderMainMapActivity main = mapped();
        PointInfo info = openPointInfo(main, marker(main, "Cafe"));
        assertEquals("Cafe", text(info, R.id.title));
        assertEquals("Open\ndaily", text(info, R.id.snippet));
        assertEquals("Lat: 47.5", text(info, R.id.latitude));
        assertEquals("Lng: -122.25", text(info, R.id.longitude));
        // 47.5 splits into 47° and 0.5 × 60 = 30.0', with N for a positive value; -122.25 gives W,
        // 122° and 0.25 × 60 = 15.0'.
        assertEquals("Lat (dm): N 47\u00b0 30.0'", text(info, R.id.latdm));
        assertEquals("Lng (dm): W 122\u00b0 15.0'", text(info, R.id.lngdm));

        clickMenu(info, R.id.copy);
        ClipboardManager clipboard = (ClipboardManager) info.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clip holds latitude then longitude, the reverse of the file's column order.
        assertEquals("47.5,-122.25", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        clickMenu(info, R.id.nav);
        Intent nav = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, nav.getAction());
        // The geo URI repeats the point in the query with the name in parentheses and adds zoom
        // 11.
        assertEquals("geo:47.5,-122.25?q=47.5,-122.25(Cafe)&z=11", nav.getData().toString());
    }

    // An HTML snippet is rendered, and a point just south-west of 0,0 reads S and W.
    @Test
    public void rendersHtmlAndSouthernPoint() throws Exception {
        POILoaderMainMapActivity main = mapped();
        PointInfo info = openPointInfo(main, marker(main, "Reef"));
        CharSequence snippet = ((TextView) info.findViewById(R.id.snippet)).getText();
        // The <html> wrapper adds no text, <br> becomes a newline and <b> becomes one StyleSpan.
        assertEquals("Bold\nnext", snippet.toString());
        assertEquals(1, ((Spanned) snippet).getSpans(0, snippet.length(), StyleSpan.class).length);
        // -0.5 reads as S 0° 30.0' and -0.25 as W 0° 15.0', so the hemisphere follows the sign
        // even when there are no whole degrees.
        assertEquals("Lat (dm): S 0\u00b0 30.0'", text(info, R.id.latdm));
        assertEquals("Lng (dm): W 0\u00b0 15.0'", text(info, R.id.lngdm));
    }

    // Delete asks, then removes the row, the marker and the memory entry.
    @Test
    public void deleteRemovesPoiEverywhere() throws Exception {
        POILoaderMainMapActivity main = mapped();
        MyApplication app = (MyApplication) main.getApplication();
        PointInfo info = openPointInfo(main, marker(main, "Cafe"));
        clickMenu(info, R.id.delete);
        // The delete only happens after the positive button of the confirmation dialog is clicked.
        click(dialog(info.getString(R.string.delete_poi_title)), AlertDialog.BUTTON_POSITIVE);

        assertEquals("Reef", DbHelper.getAllPOIs(main, app, "test").get(0).name);
        assertEquals(1, DbHelper.getFileRecordCount(main, app, "test"));
        assertEquals(1, map(main).getMarkers().size());
        assertEquals("Reef", map(main).getMarkers().get(0).getTitle());
        assertEquals(1, app.getPoisSize());
        // PointInfo stays open showing Deleted, and its actions are hidden, as the menu loop
        // checks.
        assertEquals("Deleted", text(info, R.id.title));
        assertEquals(true, ShadowToast.showedToast("POI permanently deleted"));
        RoboMenu menu = menu(info);
        for (int id : new int[] {R.id.nav, R.id.edit, R.id.delete, R.id.copy}) {
            assertFalse(menu.findItem(id).isVisible());
        }
    }
}
