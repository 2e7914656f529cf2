/*
 * Turns a map VisibleRegion into an SQL query that selects the current file's non-marker points of
 * interest inside the region's bounds. The constructor only stores the region and application and
 * logs the bounds. getNewPOIsInBoundsSQL looks up the file id for the application's current file
 * name, then builds the query as text for the caller to run. When the west edge is numerically
 * greater than the east edge, the longitude test is inverted so that a box crossing the
 * antimeridian still matches.
 */
package com.garrafen.poiloaderpro.helpers;

import android.util.Log;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.garrafen.poiloaderpro.MyApplication;
import com.garrafen.poiloaderpro.model.DbHelper;

public class PoisInView {
    private final static String TAG = PoisInView.class.getSimpleName();
    private VisibleRegion _vRegion;
    private MyApplication _myApp;

    public PoisInView(VisibleRegion vRegion, MyApplication myApp) {
        this._vRegion = vRegion;
        this._myApp = myApp;
        LatLngBounds bounds = this._vRegion.latLngBounds;
        Log.d(TAG, "NE LAT: "+ bounds.northeast.latitude);
        Log.d(TAG,"NE LNG: "+ bounds.northeast.longitude);
        Log.d(TAG,"SW LAT: "+ bounds.southwest.latitude);
        Log.d(TAG,"SW LNG: "+ bounds.southwest.longitude);
    }

    public String getNewPOIsInBoundsSQL() {
        String fileId = null;
        // The file id comes from the database record for _myApp.currentFileName, so that name must
        // be set before this call.
        DbHelper dbHelper = new DbHelper(_myApp.getApplicationContext(), this._myApp.currentFileName, "Main.findPoisInBounds()", null);

        fileId = dbHelper.getFileIdForFileName();
        LatLngBounds bounds = this._vRegion.latLngBounds;


        // These four values are only logged; the query uses the bounds read below.
        double mapLeft = this._vRegion.farLeft.longitude;
        Log.d(TAG, "mapLeft 2: "+mapLeft);
        double mapRight = bounds.northeast.longitude;
        Log.d(TAG, "mapRight 2: "+mapRight);
        double mapTop = bounds.northeast.latitude;
        Log.d(TAG, "mapTop2: "+mapTop );
        double mapBottom = bounds.southwest.latitude;
        Log.d(TAG,"mapBottom2: "+mapBottom);


        double bottomLat = bounds.southwest.latitude;
        double topLat = bounds.northeast.latitude;
        double leftLng = bounds.southwest.longitude;
        double rightLng = bounds.northeast.longitude;

        String sql = "";
        // bounds crossing the antimeridian
        if(leftLng > rightLng) {
            sql = "SELECT * FROM poi_table WHERE files_id = '"+fileId+"' ";
            // The SQL min and max make each range work whatever order the two edges arrive in.
            sql = sql + "AND poi_lat BETWEEN min(" + bottomLat + ", " + topLat + ") AND max(" + bottomLat + ", " + topLat + ") ";
            sql = sql + "AND poi_long NOT BETWEEN min(" + leftLng + ", " + rightLng + ") AND max(" + leftLng + ", " + rightLng + ") ";
            // Only rows whose is_marker is '0' are selected.
            sql = sql + "AND is_marker = '0'";
        } else {
            sql = "SELECT * FROM poi_table WHERE files_id = '"+fileId+"' ";
            sql = sql + "AND poi_lat BETWEEN min(" + bottomLat + ", " + topLat + ") AND max(" + bottomLat + ", " + topLat + ") ";
            sql = sql + "AND poi_long BETWEEN min(" + leftLng + ", " + rightLng + ") AND max(" + leftLng + ", " + rightLng + ") ";
            sql = sql + "AND is_marker = '0'";
        }

        return sql;
    }
}
