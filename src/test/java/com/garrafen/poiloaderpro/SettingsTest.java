/*
 * One Robolectric test goes from the main screen to Settings and on to Resources, checking what
 * Settings writes to the preference_progress preferences. It then checks that the main screen acts
 * on those values once it resumes. The controllers are paused, stopped and resumed in the order
 * Android uses when Settings covers the main screen and then closes.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * setProgress alone does not save; the value is written when the bar's listener gets
     * onStopTrackingTouch, as a finger release would send.
     */
    private static void release(Settings settings, int id, int progress) {
        SeekBar bar = (SeekBar) settings.findViewById(id);
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    // Settings saves seek bars on release and choices on pause, Resources links, main reads them back.
    @Test
    public void settingsAreSavedAndReadBackByTheMainScreen() throws Exception {
        seed(RuntimeEnvironment.getApplication(), "shops", "10,20,A,a");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("preference_progress", 0);
        // Set before the screens start, so Settings can show it in its authentication name label.
        prefs.edit().putString("authentication_name", "Ann Lee").commit();
        ActivityController<POILoaderMainMapActivity> mainC =
                Robolectric.buildActivity(POILoaderMainMapActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        POILoaderMainMapActivity main = mainC.get();
        MyApplication app = (MyApplication) main.getApplication();
        app.currentFileName = "shops";
        shadowOf(main).clearNextStartedActivities();
        clickMenu(main, R.id.settings);
        // Pausing main mirrors it going behind Settings; the test expects it to pick up the new
        // settings when resumed below.
        mainC.pause();
        ActivityController<Settings> settingsC =
                Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup();
        Settings settings = settingsC.get();

        release(settings, R.id.seekBarMaxOnScreen, 1234);
        release(settings, R.id.SeekBarMaxReturn, 1);
        assertEquals(1234, prefs.getInt("on_screen_key_progress", 0));
        assertEquals(1, prefs.getInt("returned_key_progress", 0));
        TextView name = (TextView) settings.findViewById(R.id.textViewAuthenticationName);
        assertEquals("Authentication Name: Ann Lee", name.getText().toString());

        settings.findViewById(R.id.checkBoxTraffic).performClick();
        settings.findViewById(R.id.checkBoxBypassDialog).performClick();
        ((Spinner) settings.findViewById(R.id.pin_spinner_settings)).setSelection(app.pins.shownNames.indexOf("Pin Blue"));
        ViewGroup form = (ViewGroup) name.getParent();
        // The form's last child opens Resources; that started intent is used to build Resources
        // below.
        form.getChildAt(form.getChildCount() - 1).performClick();
        // The ticks and pin choice are checked only after pause, which is when Settings writes
        // them.
        settingsC.pause();
        assertTrue(prefs.getBoolean("traffic_preference", false));
        assertTrue(prefs.getBoolean(Settings.BYPASS_DIALOG_FROM_FUNC_CALLS, false));
        assertEquals("Pin Blue", prefs.getString("default_marker_preference", ""));

        Resources resources = Robolectric.buildActivity(Resources.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        for (int id : new int[] {R.id.poi_loader_link, R.id.poi_factory_link, R.id.gps_data_team_link, R.id.poi_directory_link}) {
            Spanned text = (Spanned) ((TextView) resources.findViewById(id)).getText();
            // Each link text must carry exactly one URLSpan.
            assertEquals(1, text.getSpans(0, text.length(), URLSpan.class).length);
        }

        settingsC.stop();
        mainC.resume();
        assertTrue(map(main).isTrafficEnabled());
        // A POI added here takes the pin chosen in Settings; it is row 1, after the seeded row.
        clickMenu(main, R.id.add_poi);
        clickMenu(main, R.id.addNewPoiHere);
        ArrayList<POI> pois = DbHelper.getAllPOIs(main, app, "test");
        assertEquals(2, pois.size());
        assertEquals("Pin Blue", pois.get(1).icon);
        clickMenu(main, R.id.findPOI);
        // waitFor polls because the toast comes from work the app hands to another thread.
        waitFor(() -> ShadowToast.showedToast("To many POI's. Please zoom in..."));
    }
}
