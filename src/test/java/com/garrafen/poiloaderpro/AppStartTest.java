/*
 * Starts the main map the way the launcher does and checks the first-run state. The action bar has
 * four navigation items, Pin Red is among the pins, the change log dialog is showing and the
 * licence screen is the next activity. The test then waits for the database file to appear on disk
 * and requires the offline map name list to be set.
 */
package com.garrafen.poiloaderpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app from its launcher intent, as a device would, and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherStartShowsMapChangeLogAndLicenceScreen() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.garrafen.poiloaderpro", POILoaderMainMapActivity.class.getName());
        // setup() runs the activity through create, start and resume before anything is read.
        POILoaderMainMapActivity main = Robolectric.buildActivity(POILoaderMainMapActivity.class, launcher).setup().get();
        MyApplication app = (MyApplication) main.getApplication();
        // Read straight after setup, so the latest dialog is the one opened during startup, which
        // must still be showing.
        Dialog changeLog = ShadowDialog.getLatestDialog();
        // Startup launches another activity, and the next started intent shows which one.
        Intent next = shadowOf(main).getNextStartedActivity();

        System.out.println("Main screen: map " + TestSupport.map(main).getClass().getSimpleName()
                + ", layers " + main.getSupportActionBar().getNavigationItemCount()
                + ", offline switch " + (main.findViewById(R.id.offlineSwitch).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + ", title " + main.getSupportActionBar().getTitle());
        System.out.println("Pins: " + app.pins.shownNames + "; change log shown: " + changeLog.isShowing());
        System.out.println("Next screen: " + next.getComponent().getShortClassName());

        assertEquals(4, main.getSupportActionBar().getNavigationItemCount());
        assertTrue(app.pins.shownNames.contains("Pin Red"));
        assertTrue(changeLog.isShowing());
        assertEquals(AuthorizationActivity.class.getName(), next.getComponent().getClassName());
        // The database file can appear after setup returns, so the test polls for it instead of
        // checking once.
        TestSupport.waitFor(() -> main.getDatabasePath("poiloader.db").exists());
        assertNotNull(app.mbTileNames);
    }
}
