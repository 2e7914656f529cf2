/*
 * Shows a static screen of four TextViews whose web addresses Linkify turns into tappable links,
 * and sends Up back to Settings.
 */
package com.garrafen.poiloaderpro;

import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

public class Resources extends SherlockFragmentActivity {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.resource);

		//Setup ActionBar Apperance and Navigation
		getSupportActionBar().setBackgroundDrawable(getResources().
				getDrawable(R.drawable.ab_bg_gray));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.resources);

		TextView poi_loader_link = (TextView) findViewById(R.id.poi_loader_link);
		TextView poi_factory_link = (TextView) findViewById(R.id.poi_factory_link);
		TextView gps_data_team_link = (TextView) findViewById(R.id.gps_data_team_link);
		TextView poi_directory_link = (TextView) findViewById(R.id.poi_directory_link);
		
        // Linkify.WEB_URLS turns only web addresses already in each view's text into clickable
        // spans; all other text stays plain.
        Linkify.addLinks(poi_loader_link, Linkify.WEB_URLS);
        Linkify.addLinks(poi_factory_link, Linkify.WEB_URLS);
        Linkify.addLinks(gps_data_team_link, Linkify.WEB_URLS);
        Linkify.addLinks(poi_directory_link, Linkify.WEB_URLS);

		
	}
	
	@Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
            	// Up opens Settings with CLEAR_TOP and NEW_TASK, which removes activities above an
            	// existing Settings instance, and then finishes this screen.
            	Intent parentActivityIntent = new Intent(this, Settings.class);
    			parentActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
    			        Intent.FLAG_ACTIVITY_NEW_TASK);
    			startActivity(parentActivityIntent);
    			finish();
    			break;
            default:
            	result = super.onOptionsItemSelected(item);
        }
        return result;
    }

}
