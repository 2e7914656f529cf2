/*
 * Robolectric tests of the search screen: each test stores a CSV file through the app's importer
 * with seed, makes it the active file by setting currentFileName, then starts SearchView and reads
 * its list adapter and result label. Searches go through type, which first picks the search kind
 * on the action bar's navigation list and then types into the menu's search box. The last test
 * opens the search screen from the main screen's menu. It then hands the row tap's intent back to
 * that main screen with newIntent.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    /**
     * menu builds a new options menu on each call, so tests fetch the box once and keep typing
     * into that same EditText, the one whose text drives the filter.
     */
    private static EditText searchBox(SearchView search) {
        return (EditText) menu(search).findItem(R.id.menu_search).getActionView();
    }

    private static ListView list(SearchView search) {
        return (ListView) search.findViewById(R.id.searchListView);
    }

    /**
     * Each item is cast to POI, so this holds only while the adapter serves POI objects; the first
     * test shows the order follows the file's rows.
     */
    private static List<String> names(SearchView search) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list(search).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((POI) adapter.getItem(i)).name);
        }
        return names;
    }

    private static String label(SearchView search) {
        return ((TextView) search.findViewById(R.id.resultsTextView)).getText().toString();
    }

    /**
     * searchType is the navigation position: 0 searches names, 1 info, 2 both, as the first test
     * shows. The looper is idled after the selection and before the text is set, so the text
     * change comes after any work the selection posted.
     */
    private static void type(SearchView search, EditText box, int searchType, String text) {
        search.getSupportActionBar().setSelectedNavigationItem(searchType);
        idle();
        box.setText(text);
    }

    // The active file's POIs are listed and filtered by name, by info or by either.
    @Test
    public void listsAndFiltersByNameInfoOrEither() throws Exception {
        // Rows are longitude, latitude, name, info; Blue Cafe has cafe only in its name and Book
        // Nook only in its info, which tells the three search kinds apart.
        seed(app, "shops", "1,2,Blue Cafe,coffee", "3,4,Book Nook,cafe inside", "5,6,Tea House,tea");
        app.currentFileName = "shops";
        SearchView search = Robolectric.buildActivity(SearchView.class, new Intent(app, SearchView.class)).setup().get();
        // Before any search the whole file is listed and the label counts its records.
        assertEquals("Record count: 3", label(search));
        assertEquals(Arrays.asList("Blue Cafe", "Book Nook", "Tea House"), names(search));

        EditText box = searchBox(search);
        // Upper-case CAFE still matches Blue Cafe, so name search ignores case; Book Nook stays
        // out because its match is only in the info.
        type(search, box, 0, "CAFE");
        assertEquals(Arrays.asList("Blue Cafe"), names(search));
        type(search, box, 1, "cafe");
        assertEquals(Arrays.asList("Book Nook"), names(search));
        type(search, box, 2, "cafe");
        assertEquals(Arrays.asList("Blue Cafe", "Book Nook"), names(search));
    }

    /**
     * Builds count rows whose last is Joe's Diner, the only row holding joe or an apostrophe; the
     * others are Place i with info Spot i. Opening it must show the too-many warning, and after
     * its neutral button the list starts empty.
     */
    private SearchView openPlaces(String name, int count) throws Exception {
        String[] rows = new String[count];
        for (int i = 0; i < count - 1; i++) {
            // i % 90 keeps the first column, the longitude, between 0 and 89.
            rows[i] = (i % 90) + ",1,Place " + i + ",Spot " + i;
        }
        rows[count - 1] = "5,5,Joe's Diner,Spot last";
        seed(app, name, rows);
        app.currentFileName = name;
        SearchView search = Robolectric.buildActivity(SearchView.class, new Intent(app, SearchView.class)).setup().get();
        AlertDialog warning = dialog("To many records!");
        assertNotNull(warning);
        click(warning, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(0, list(search).getAdapter().getCount());
        return search;
    }

    // From 12000 records a warning shows and searches run as LIKE queries with the full match count.
    @Test
    public void largeFilesWarnAndSearchTheDatabase() throws Exception {
        // 12000 rows already warn; a name search still finds the single match.
        SearchView edge = openPlaces("edge", 12000);
        type(edge, searchBox(edge), 0, "joe");
        assertEquals(Arrays.asList("Joe's Diner"), names(edge));

        SearchView search = openPlaces("big", 12001);
        EditText box = searchBox(search);
        // The apostrophe in JOE'S must get through the query and still match Joe's Diner.
        type(search, box, 0, "JOE'S");
        assertEquals(Arrays.asList("Joe's Diner"), names(search));
        // Every info holds spot (Spot 0 to Spot 11999 and Spot last), so 12001 rows match; the
        // label reports all 12001 while the adapter holds 12000.
        type(search, box, 1, "spot");
        assertEquals("Results count: 12001", label(search));
        assertEquals(12000, list(search).getAdapter().getCount());
        type(search, box, 2, "diner");
        assertEquals(Arrays.asList("Joe's Diner"), names(search));
    }

    // Tapping a row opens the main screen, which maps, centres and circles that POI.
    @Test
    public void tappedRowIsMappedAndCentredOnMain() throws Exception {
        // The main screen starts first and the file is seeded through it, so the search screen is
        // opened as a user would, from its menu.
        var controller = Robolectric.buildActivity(POILoaderMainMapActivity.class).setup();
        POILoaderMainMapActivity main = controller.get();
        seed(main, "shops", "10,20,Blue Cafe,coffee", "30,40,Tea House,tea");
        app.currentFileName = "shops";
        // Clearing started activities makes the next one the intent sent by the menu click.
        shadowOf(main).clearNextStartedActivities();
        clickMenu(main, R.id.menu);
        SearchView search = Robolectric.buildActivity(SearchView.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // Row 1 is Tea House at 30,40; the row view built by the adapter carries the click that
        // starts the map intent, so the test clicks that view directly.
        list(search).getAdapter().getView(1, null, list(search)).performClick();
        Intent tap = shadowOf(search).getNextStartedActivity();
        assertEquals(search.getString(R.string.intentMapPOI), tap.getAction());
        assertEquals("Tea House", tap.getStringExtra(search.getString(R.string.poi_name)));

        // newIntent hands the tap to the running main screen; the CSV puts longitude first, so
        // 30,40 becomes LatLng(40, 30).
        controller.newIntent(tap);
        idle();
        LatLng at = new LatLng(40, 30);
        assertEquals(1, map(main).getMarkers().size());
        assertEquals(at, map(main).getMarkers().get(0).getPosition());
        assertEquals(at, map(main).getCameraPosition().target);
        assertEquals(at, map(main).getCircles().get(0).getCenter());
        // Only the tapped POI is stored as mapped.
        List<POI> stored = DbHelper.getAllPOIs(main, app, "test");
        assertFalse(stored.get(0).isMarker);
        assertTrue(stored.get(1).isMarker);

        // After moving the camera away, a second tap must re-centre without adding a marker, but
        // it adds a second circle.
        map(main).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 3));
        list(search).getAdapter().getView(1, null, list(search)).performClick();
        controller.newIntent(shadowOf(search).getNextStartedActivity());
        idle();
        assertEquals(1, map(main).getMarkers().size());
        assertEquals(at, map(main).getCameraPosition().target);
        assertEquals(2, map(main).getCircles().size());
    }
}
