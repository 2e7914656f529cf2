/*
 * Parses the data URI of an incoming Intent into one of three commands, chosen by the "func" query
 * parameter: a radius search, a CSV file import or a map display. The constructor runs the whole
 * parse and dispatches to one private handler. Each handler stores its results in fields and never
 * stops on bad input: it sets the shared error flag and appends a line of text to one shared error
 * buffer. Callers then read the outcome through the getters, starting with isFunctionCall and
 * isFuncError, and getErrors gives every collected message at once.
 */
package com.garrafen.poiloaderpro.helpers;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;
import com.garrafen.poiloaderpro.MyApplication;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class IntentUriHandler {
    /**
     * Accepted values of the func query parameter; the constructor compares with equals, so
     * "InRadius" or "DISPLAY" count as unknown.
     */
    public static String IN_RADIUS = "inradius";
    public static String IMPORT_FILES = "importfiles";
    public static String DISPLAY = "display";

    private MyApplication _myApp;
    /**
     * Set by any missing, unknown or unparsable parameter in any handler; the reasons accumulate
     * in _errorSB.
     */
    private boolean _funcError = false;
    private boolean _isFuncCall = true;
    private Intent _intent;
    private StringBuilder _errorSB;
    private LatLng _latLng;
    private String _fileName;
    /**
     * Held in miles: getVisibleRegion treats the radius as miles and getRadiusMeters converts it
     * from miles.
     */
    private double _radius;
    private VisibleRegion _visibleRegion;
    private String _function;
    /**
     * Stays 0 when the func is not display or when the zoom parameter fails to parse.
     */
    private int _zoom;
    private boolean _overwriteExistingFile = false;
    private ArrayList<File> _filesList;

    public IntentUriHandler(MyApplication myApp, Intent intent) {
        this._myApp = myApp;
        this._intent = intent;
        this._errorSB = new StringBuilder();

        Uri uri = this._intent.getData();
        // With no data URI nothing else is parsed, so the getters return null or 0 and
        // getFilesList returns null.
        if (uri == null) {
            this._isFuncCall = false;
            return;
        }
        String func = uri.getQueryParameter("func");
        Log.d(IntentUriHandler.class.getSimpleName(),"func: "+(func == null? "null":func));

        // A known func is recorded before its handler runs, so getFunction reports it even when
        // that handler then records errors.
        if(func != null) {
            if(func.equals(IN_RADIUS)) {
                this._function = IN_RADIUS;
                inRadius(uri);
            } else if(func.equals(IMPORT_FILES)) {
                this._function = IMPORT_FILES;
                importFiles(uri);
            } else if(func.equals(DISPLAY)) {
                this._function = DISPLAY;
                display(uri);
            } else {
                this._funcError = true;
                this._function = func;
                _errorSB.append("The func parameter is invalid: ").append(func).append("\n");
                if(!uri.toString().startsWith("poiloader://"))
                    this._isFuncCall = false;
            }
        } else {
            this._funcError = true;
            _errorSB.append("The func parameter is null.\n");
            if(!uri.toString().startsWith("poiloader://"))
                this._isFuncCall = false;
        }
    }

    /**
     * Reads a directory in "path", a comma-separated list in "files" and an "overwrite" flag that
     * is on only for exactly "true". Each listed name ending in ".csv" (any case) is resolved
     * against the directory and kept only if it exists; every other name adds an error. For
     * example, files "a.csv,b.txt" keeps a.csv if present and reports b.txt. A missing "files"
     * parameter makes split throw, which the catch turns into an error.
     */
    private void importFiles(Uri uri) {
        this._filesList = new ArrayList<File>();
        String importFilePath = uri.getQueryParameter("path");
        String files = uri.getQueryParameter("files");
        String overwrite = uri.getQueryParameter("overwrite");
        this._overwriteExistingFile =  (overwrite != null && overwrite.equals("true"));
        try {
            String[] filesArr = files.split(",");
            // String.split drops trailing empty strings, so a value such as "," yields an empty
            // array and reaches this else branch.
            if(filesArr.length > 0) {
                for(int i = 0; i<filesArr.length; i++) {
                    String name = filesArr[i];
                    if(name.toLowerCase(Locale.getDefault()).endsWith(".csv")) {
                        // A null path gives a File built from the name alone.
                        File file = new File(importFilePath, filesArr[i]);
                        if(file.exists())
                            this._filesList.add(file);
                        else {
                            this._funcError = true;
                            this._errorSB.append(String.format("%s - does not exist.\n", file.toString()));
                        }
                    } else {
                        this._funcError = true;
                        this._errorSB.append(String.format("%s - is not a csv file type.\n", name));
                    }
                }
            } else {
                this._funcError = true;
                this._errorSB.append("No file names were given.\n");
            }
        } catch(Exception e) {
            this._funcError = true;
            this._errorSB.append("%An error occured while parsing the list of file names:\n");
            this._errorSB.append(files);
        }
    }

    /**
     * Needs "file", "ll" (as "lat,lng") and "zoom". A missing parameter adds one message per
     * absent value and skips all parsing.
     */
    private void display(Uri uri) {
        String file = uri.getQueryParameter("file");
        String ll = uri.getQueryParameter("ll");
        String zoom = uri.getQueryParameter("zoom");

        Log.d(IntentUriHandler.class.getSimpleName(),"file: "+(file == null? "null":file));
        Log.d(IntentUriHandler.class.getSimpleName(),"ll: "+(ll == null? "null":ll));
        Log.d(IntentUriHandler.class.getSimpleName(),"zoom: "+(zoom == null? "null":zoom));

        boolean llError = false;
        boolean fileNameError = false;
        boolean zoomError = false;

        double lat = 0.0;
        double lng = 0.0;

        if(ll == null)
            llError = true;

        if(file == null)
            fileNameError = true;

        if(zoom == null)
            zoomError = true;

        // Stored before validation, so getFileName returns the file even when ll or zoom is
        // missing.
        this._fileName = file;

        if(!llError && !fileNameError && !zoomError) {
            String[] ll_arr = ll.split(",");
            // "12.5,-3.2" splits into two parts; "12.5" gives one part and is rejected, and "1,2,"
            // still gives two because split drops the trailing empty string.
            if(ll_arr.length == 2) {
                try {
                    // A failed parse leaves 0.0, and the LatLng is still built from it; only the
                    // error flag shows the value is not real.
                    lat = Double.parseDouble(ll_arr[0]);
                } catch(Exception e) {
                    this._funcError = true;
                    this._errorSB.append(String.format("Error parsing the latitude: %s\n",ll_arr[0]));
                }

                try {
                    lng = Double.parseDouble(ll_arr[1]);
                } catch(Exception e) {
                    this._funcError = true;
                    this._errorSB.append(String.format("Error parsing the longitude: %s\n",ll_arr[1]));
                }

                this._fileName = file;

                int myZoom = 0;
                try {
                    // Must be an integer: "12.5" fails here, so the zoom falls back to 0.
                    myZoom = Integer.parseInt(zoom);
                } catch(Exception e) {
                    this._funcError = true;
                    this._errorSB.append("Error parsing the zoom parameter.\n");
                }

                this._zoom = myZoom;

                this._latLng = new LatLng(lat, lng);
            } else {
                this._funcError = true;
                this._errorSB.append("Error parsing the latitude and longitude.\n");
            }
        } else {
            this._funcError = true;
            if(llError)
                _errorSB.append("The ll parameter is null.\n");
            if(fileNameError)
                _errorSB.append("The file parameter is null.\n");
            if(zoomError)
                _errorSB.append("The zoom parameter is null.\n");
        }
    }

    /**
     * Needs "ll", "file" and "radius" (in miles). It stores the centre, the radius and a box
     * around the centre built by getVisibleRegion.
     */
    private void inRadius(Uri uri) {
        String ll = uri.getQueryParameter("ll");
        String file = uri.getQueryParameter("file");
        String radius = uri.getQueryParameter("radius");

        Log.d(IntentUriHandler.class.getSimpleName(),"ll: "+(ll == null? "null":ll));
        Log.d(IntentUriHandler.class.getSimpleName(),"file: "+(file == null? "null":file));
        Log.d(IntentUriHandler.class.getSimpleName(),"radius: "+(radius == null? "null":radius));

        boolean llError = false;
        boolean fileNameError = false;
        boolean radiusError = false;

        double lat = 0.0;
        double lng = 0.0;
        double rad = 0.0;


        if(ll == null)
            llError = true;

        if(file == null)
            fileNameError = true;

        if(radius == null)
            radiusError = true;


        if(!llError && !fileNameError && !radiusError) {
            String[] ll_arr = ll.split(",");
            if(ll_arr.length == 2) {
                try {
                    lat = Double.parseDouble(ll_arr[0]);
                } catch(Exception e) {
                    this._funcError = true;
                    this._errorSB.append(String.format("Error parsing the latitude: %s\n",ll_arr[0]));
                }

                try {
                    lng = Double.parseDouble(ll_arr[1]);
                } catch(Exception e) {
                    this._funcError = true;
                    this._errorSB.append(String.format("Error parsing the longitude: %s\n",ll_arr[1]));
                }

                // Unlike display, the file name is stored only when all three parameters are
                // present and ll has two parts.
                this._fileName = file;

                try {
                    rad = Double.parseDouble(radius);
                } catch(Exception e) {
                    this._funcError = true;
                    this._errorSB.append(String.format("Error parsing the radius: %s.\n", radius));
                }

                this._radius = rad;

                this._latLng = new LatLng(lat, lng);
                // The box is built even if a coordinate or the radius failed to parse, using 0.0
                // for each failed value.
                this._visibleRegion = getVisibleRegion(this._latLng, rad);
            } else {
            this._funcError = true;
            this._errorSB.append("Error parsing the latitude and longitude.\n");
        }
        } else {
            this._funcError = true;
            if(llError)
                _errorSB.append("The ll parameter is null.\n");
            if(fileNameError)
                _errorSB.append("The file parameter is null.\n");
            if(radiusError)
                _errorSB.append("The radius parameter is null.\n");
        }
    }

    /**
     * Approximates a square box of half-width "radius" miles around the centre. The series give
     * metres per degree of latitude and longitude at this latitude; multiplying by 0.000621371
     * converts them to miles, and the 2% cut enlarges the box slightly. At latitude 0, one degree
     * is about 67.33 miles of latitude and 67.79 miles of longitude, so a 10-mile radius gives
     * latDiff ≈ 0.1485° and lngDiff ≈ 0.1475°.
     */
    private VisibleRegion getVisibleRegion(LatLng latlng, double radius) {
        //Latitude
        double latitude = latlng.latitude;
        // metres per degree of latitude
        double metersPerDegreeLat = (111132.92 - 559.82 * Math.cos(2 * latlng.latitude * Math.PI / 180) + 1.175 * Math.cos(4 * latlng.latitude * Math.PI / 180) - 0.0023 * Math.cos(6 * latlng.latitude * Math.PI / 180));

        // miles per degree, reduced by 2%
        double latLen = (metersPerDegreeLat * 0.000621371) * 0.98;

        // This length shrinks with cos(latitude), so lngDiff grows toward the poles and becomes
        // very large near ±90°.
        double lngLen = ((111412.84 * Math.cos(latlng.latitude * Math.PI/180) - 93.5 * Math.cos(3 * latlng.latitude * Math.PI/180) + 0.118 * Math.cos(5 * latlng.latitude * Math.PI/180)) * 0.000621371) * 0.98; //result in miles


        double latDiff = radius/latLen;
        double topLat = latitude + latDiff;
        double bottomLat = latitude - latDiff;

        //Longitude
        double longitude = latlng.longitude;

        double lngDiff = radius/lngLen;
        double farLeftLng = longitude - lngDiff;
        // Wraps each edge back into -180..180. With centre -179.9 and lngDiff 0.2, farLeft becomes
        // -180.1 and then 179.9, leaving left greater than right; PoisInView reads that as a box
        // crossing the antimeridian.
        if(farLeftLng < -180.0)
            farLeftLng = farLeftLng+ 360.0;
        if(farLeftLng > 180.0)
            farLeftLng = farLeftLng-360;
        double farRightLng = longitude + lngDiff;
        if(farRightLng < -180.0)
            farRightLng = farRightLng+ 360.0;
        if(farRightLng > 180.0)
            farRightLng = farRightLng-360;

        LatLng southwest = new LatLng(bottomLat, farLeftLng);
        LatLng northeast = new LatLng(topLat, farRightLng);
        LatLngBounds llBounds = new LatLngBounds(southwest, northeast);
        LatLng far_left = new LatLng(latlng.latitude, farLeftLng);
        LatLng far_right = new LatLng(latlng.latitude, farRightLng);

        // The near and far corners are given the same two points on the centre latitude, so the
        // box itself is carried only by llBounds.
        return new VisibleRegion(far_left, far_right, far_left, far_right, llBounds);
    }

    public String getFileName() {
        return this._fileName;
    }

    public double getRadiusMiles() {
        return this._radius;
    }

    /**
     * Converts miles to metres (5280 ft × 0.3048 m); 1 mile gives 1609.344.
     */
    public double getRadiusMeters() {
        return this._radius*5280*.3048;
    }

    public VisibleRegion getVisibleRegion() {
        return this._visibleRegion;
    }

    public boolean isFuncError() {
        return this._funcError;
    }

    public boolean isFunctionCall() {
        return this._isFuncCall;
    }

    public String getFunction() {
        return this._function;
    }

    public String getErrors() {
        return this._errorSB.toString();
    }

    public boolean isOverwriteExistingFile() {
        return this._overwriteExistingFile;
    }

    public int getZoom() {
        return this._zoom;
    }

    public LatLng getLatLng() {
        return this._latLng;
    }

    /**
     * Null unless func was importfiles; it holds only existing .csv files.
     */
    public ArrayList<File> getFilesList() {
        return this._filesList;
    }
}
