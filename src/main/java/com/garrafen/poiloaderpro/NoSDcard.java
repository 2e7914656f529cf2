/*
 * Shows the no_scard layout when created; the activity has no other logic.
 */
package com.garrafen.poiloaderpro;

import android.app.Activity;
import android.os.Bundle;

public class NoSDcard extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.no_scard);
    }
}
