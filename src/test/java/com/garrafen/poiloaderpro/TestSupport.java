package com.garrafen.poiloaderpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderpro.helpers.ImportNewFile;
import com.garrafen.poiloaderpro.model.DbHelper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Shared steps of the tests. */
final class TestSupport {
    private TestSupport() {
    }

    static POILoaderMainMapActivity startMain(Intent intent) {
        return Robolectric.buildActivity(POILoaderMainMapActivity.class, intent).setup().get();
    }

    static GoogleMap map(POILoaderMainMapActivity main) {
        return ((SupportMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that the app hands to threads. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            idle();
            Thread.sleep(20);
        }
    }

    /** The newest shown alert dialog with this title, or null. */
    static AlertDialog dialog(String title) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof AlertDialog && shown.get(i).isShowing()
                    && title.equals(String.valueOf(shadowOf((AlertDialog) shown.get(i)).getTitle()))) {
                return (AlertDialog) shown.get(i);
            }
        }
        return null;
    }

    static AlertDialog waitForDialog(String title) throws InterruptedException {
        waitFor(() -> dialog(title) != null);
        return dialog(title);
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle();
    }

    /** Clicks an options menu item as a user would, which runs its android:onClick method. */
    static void clickMenu(Activity activity, int id) {
        ((RoboMenuItem) menu(activity).findItem(id)).click();
        idle();
    }

    static File csv(String name, String... rows) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileWriter writer = new FileWriter(file)) {
            for (String row : rows) {
                writer.write(row + "\n");
            }
        }
        return file;
    }

    /** Stores a CSV file under a name through the app's own importer. */
    static void seed(Context context, String name, String... rows) throws IOException {
        File file = csv(name + ".csv", rows);
        new ImportNewFile(new Handler(Looper.getMainLooper()), context.getApplicationContext(), 2000000,
                new ProgressDialog(context), name, file.getPath(), file.getName(), "Pin Red").importFile();
    }

    /** Stores a CSV file under a name, makes it the active file and starts the main screen. */
    static POILoaderMainMapActivity startWithFile(String name, String... rows) throws IOException {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        seed(app, name, rows);
        app.currentFileName = name;
        return startMain(new Intent());
    }

    /** The options menu as the activity builds it now. */
    static RoboMenu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
        return menu;
    }

    /** Maps the active file's POIs in view with the findPOI menu item and waits until all are stored as mapped and shown. */
    static void mapInView(POILoaderMainMapActivity main) throws InterruptedException {
        MyApplication app = (MyApplication) main.getApplication();
        clickMenu(main, R.id.findPOI);
        waitFor(() -> DbHelper.getAllPOIs(main, app, "test").stream().allMatch(poi -> poi.isMarker));
        idle(); // the markers were posted to the main thread before the rows were marked
    }

    /** Taps a marker's info window, as the map does, and starts the screen the main screen asks for. */
    static PointInfo openPointInfo(POILoaderMainMapActivity main, Marker marker) {
        shadowOf(main).clearNextStartedActivities();
        map(main).getOnInfoWindowClickListener().onInfoWindowClick(marker);
        Intent intent = shadowOf(main).getNextStartedActivity();
        org.junit.Assert.assertEquals(PointInfo.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(PointInfo.class, intent).setup().get();
    }
}
