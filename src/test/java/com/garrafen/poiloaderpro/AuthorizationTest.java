/*
 * Drives the licence screen reached from a plain main-screen start. It checks that the EULA text
 * has its placeholders filled in and that the accept box alone enables or disables the button. An
 * empty field is refused with a toast, and a server that can't be reached ends in an Unauthorized
 * dialog with the saved flag set to false.
 */
package com.garrafen.poiloaderpro;

import static com.garrafen.poiloaderpro.TestSupport.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AuthorizationTest {

    // The licence screen shows the filled-in EULA, gates the button and ends unauthorized when the server can't be reached.
    @Test
    public void licenceScreenFromMainScreen() throws Exception {
        POILoaderMainMapActivity main = startMain(new Intent(Intent.ACTION_MAIN));
        // The main screen starts the licence activity at launch, and that intent is reused to
        // build the activity here.
        Intent next = shadowOf(main).getNextStartedActivity();
        AuthorizationActivity auth = Robolectric.buildActivity(AuthorizationActivity.class, next).setup().get();

        String eula = ((TextView) auth.findViewById(R.id.authenticationDiagEULATextView)).getText().toString();
        // The EULA must carry version 1.0 and the current year, with none of its *year* or x.x
        // placeholders left.
        assertTrue(eula, eula.contains("version 1.0") && eula.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        assertFalse(eula, eula.contains("*year*") || eula.contains("x.x"));

        Button button = (Button) auth.findViewById(R.id.authenticationDiagAuthButton);
        CheckBox accept = (CheckBox) auth.findViewById(R.id.authenticationDiagEULACheckBox);
        // The button follows the checkbox both ways, on and off.
        assertFalse(button.isEnabled());
        accept.setChecked(true);
        assertTrue(button.isEnabled());
        accept.setChecked(false);
        assertFalse(button.isEnabled());
        accept.setChecked(true);

        ((EditText) auth.findViewById(R.id.authenticationDiagLicenseEditText)).setText("ABC-123");
        button.performClick();
        // A licence key alone, without a name, is refused with a toast.
        assertTrue(ShadowToast.showedToast("Please fill in both fields!"));

        ((EditText) auth.findViewById(R.id.authenticationDiagNameEditText)).setText("Jo");
        button.performClick();
        waitForDialog("Unauthorized");
        // getBoolean's default is true here, so false proves the flag was written as false and not
        // just left unset.
        assertFalse(auth.getSharedPreferences("preference_progress", Context.MODE_PRIVATE).getBoolean("authenticated", true));
    }
}
