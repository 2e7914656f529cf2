/*
 * Robolectric tests for the file list screen, reached from the main map's files menu item or built
 * directly. Each test seeds named files of POI lines, opens ListOfFiles and reads its rows through
 * the list adapter. It then clicks a row or a row button and checks the application's current file
 * name, the database, started intents, toasts or the exported CSV. The shared MyApplication
 * instance is state that the tests both set and read.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garrafen.poiloaderpro.helpers.ExportFile;
import com.garrafen.poiloaderpro.model.DbHelper;

import au.com.bytecode.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListOfFilesTest {
    /**
     * The Robolectric application cast to MyApplication, so the tests can set and read its
     * currentFileName field directly.
     */
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Before
    public void mountStorage() {
        // Runs before each test, because without a mounted state the list starts NoSDcard instead,
        // as the last test shows; that test overrides this value.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Builds the list with the same CLEAR_TOP flag that the picked-file intent carries, and runs
     * it through setup (create, start, resume) before handing back the activity.
     */
    private ListOfFiles openList() {
        return Robolectric.buildActivity(ListOfFiles.class,
                new Intent(app, ListOfFiles.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)).setup().get();
    }

    /**
     * Asks the adapter for a view at the position instead of reading the ListView's children, so
     * rows exist even though the list was never laid out; the null convertView makes a new view on
     * each call.
     */
    private static View row(ListOfFiles list, int position) {
        ListView view = (ListView) list.findViewById(R.id.filesListView);
        return view.getAdapter().getView(position, null, view);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    // List with counts and dates; picking a file activates it, titles the map and maps its POIs.
    @Test
    public void pickedFileIsActivatedTitledAndMapped() throws Exception {
        var controller = Robolectric.buildActivity(POILoaderMainMapActivity.class).setup();
        POILoaderMainMapActivity main = controller.get();
        seed(main, "alpha", "10,20,A1,first", "11,21,A2,second");
        seed(main, "beta", "30,40,B1,only");
        // Clears earlier launches so that the getNextStartedActivity call below returns the intent
        // started by the files menu item.
        shadowOf(main).clearNextStartedActivities();
        clickMenu(main, R.id.files);
        ListOfFiles list = Robolectric.buildActivity(ListOfFiles.class, shadowOf(main).getNextStartedActivity()).setup().get();

        // The pattern requires a newline, then a yyyy-MM-dd HH:mm:ss timestamp after the record
        // count; the backslashes are doubled for the Java string.
        String created = "\nCreated: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d";
        assertEquals("alpha", text(row(list, 0), R.id.fileName));
        // alpha was seeded with two lines, so its row reads Records: 2, and beta's single line
        // gives Records: 1.
        assertTrue(text(row(list, 0), R.id.fileDetails).matches("Records: 2" + created));
        assertTrue(text(row(list, 1), R.id.fileDetails).matches("Records: 1" + created));

        ((ListView) list.findViewById(R.id.filesListView)).performItemClick(row(list, 0), 0, 0);
        Intent picked = shadowOf(list).getNextStartedActivity();
        assertEquals("alpha", app.currentFileName);
        assertEquals(list.getString(R.string.intentNewFile), picked.getAction());
        assertEquals(POILoaderMainMapActivity.class.getName(), picked.getComponent().getClassName());
        assertTrue((picked.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // Delivers the picked intent to the existing main activity, which is what CLEAR_TOP leads
        // to, then rebuilds the menu and idles the looper so the title and markers are current
        // before the checks.
        controller.newIntent(picked);
        main.invalidateOptionsMenu();
        idle();
        assertEquals("alpha", String.valueOf(main.getSupportActionBar().getTitle()));
        mapInView(main);
        assertEquals(2, map(main).getMarkers().size());
        assertEquals("A1", map(main).getMarkers().get(0).getTitle());
    }

    // Export writes POILoaderExport/NAME.csv as long, lat, name, snippet, icon.
    @Test
    public void exportWritesCsvRows() throws Exception {
        seed(app, "alpha", "10,20,A1,first", "11.5,21.5,A2,second,Pin Blue");
        ListOfFiles list = openList();
        // Reflection reads the private static EXPORT_FILE_PATH so that the test opens the same
        // folder the export writes into.
        Field path = ExportFile.class.getDeclaredField("EXPORT_FILE_PATH");
        path.setAccessible(true);
        File exported = new File((String) path.get(null), "alpha.csv");
        // Creates the directory two levels above the CSV file, which is the one that contains the
        // export folder.
        exported.getParentFile().getParentFile().mkdirs();

        row(list, 0).findViewById(R.id.exportFileButton).performClick();
        // waitFor polls until the success toast appears, and only then is the file opened for
        // reading.
        waitFor(() -> ShadowToast.showedToast("alpha Successfully exported!"));
        try (CSVReader reader = new CSVReader(new FileReader(exported))) {
            List<String[]> rows = reader.readAll();
            assertEquals(2, rows.size());
            // The first seed line has no icon column, so the exported row carries Pin Red; the
            // whole-number coordinates come back written as 10.0 and 20.0.
            assertEquals(Arrays.asList("10.0", "20.0", "A1", "first", "Pin Red"), Arrays.asList(rows.get(0)));
            assertEquals(Arrays.asList("11.5", "21.5", "A2", "second", "Pin Blue"), Arrays.asList(rows.get(1)));
        }
    }

    // Delete drops the file and its POIs, clears the active file; the last delete opens NoFiles.
    @Test
    public void deleteRemovesFileAndLastDeleteOpensNoFiles() throws Exception {
        seed(app, "alpha", "10,20,A1,first");
        seed(app, "beta", "30,40,B1,only");
        // Making alpha the active file lets the delete below check that the active name is
        // cleared.
        app.currentFileName = "alpha";
        ListOfFiles list = openList();

        row(list, 0).findViewById(R.id.deleteFileButton).performClick();
        assertTrue(ShadowToast.showedToast("alpha deleted."));
        assertNull(app.currentFileName);
        assertEquals("beta", text(row(list, 0), R.id.fileName));
        assertEquals(1, ((ListView) list.findViewById(R.id.filesListView)).getAdapter().getCount());
        assertFalse(DbHelper.isFileExists(app, "alpha"));
        // queryNumEntries counts every row of poi_table, so after deleting alpha exactly one POI
        // is left, beta's.
        assertEquals(1, DatabaseUtils.queryNumEntries(new DbHelper(app, null, "test", null).getReadableDatabase(), "poi_table"));

        // Deleting the only remaining file leaves the list empty, and the list then starts
        // NoFiles.
        row(list, 0).findViewById(R.id.deleteFileButton).performClick();
        assertEquals(NoFiles.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    // Without mounted external storage the list opens NoSDcard.
    @Test
    public void unmountedStorageOpensNoSDcard() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        ListOfFiles list = openList();
        assertEquals(NoSDcard.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        // Besides starting NoSDcard, the list finishes itself, so it does not stay open behind
        // that screen.
        assertTrue(list.isFinishing());
    }
}
