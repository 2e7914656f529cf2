/*
 * Holds the app-wide state that activities share for the life of the process: the loaded POIs, the
 * map Markers drawn for them, lookups between the two, a buffer of changed markers, the pin icon
 * set and the mbtiles files found on storage. A POI's index in pois and its marker's index in
 * markers are tracked separately, and two HashMaps link each Marker to its POI in both directions.
 * putMappedPOI fills both maps, and the removal methods empty both together. onCreate scans for
 * mbtiles files, reads the stored is_less preference and builds Pins with its drawables; regenPins
 * repeats the Pins step with a new flag.
 */
package com.garrafen.poiloaderpro;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.garrafen.poiloaderpro.helpers.MBTileFileWalker;
import com.garrafen.poiloaderpro.model.DbHelper;
import com.garrafen.poiloaderpro.model.POI;
import com.garrafen.poiloaderpro.model.Pins;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class MyApplication extends Application {
    public static final String OUTPUT_PATH = "/storage/extSdCard/Android/data/com.garrafen.poiloader/files/";

    /**
     * The tag is taken from DbHelper, so this class's log lines appear under that class's name.
     */
    private static final String TAG = DbHelper.class
            .getSimpleName();

    /**
     * Its order defines the indices used by getPOI(int), getPOIIndex and
     * deletePOIandMarkerFromMemory, and it is independent of the order in markers.
     */
    private ArrayList<POI> pois = new ArrayList<POI>();
    private ArrayList<Marker> markers = new ArrayList<Marker>();
    /**
     * markerToPoi and poiToMarker are filled together only in putMappedPOI, and emptied together.
     */
    private HashMap<Marker, POI> markerToPoi = new HashMap<Marker, POI>();
    private HashMap<POI, Marker> poiToMarker = new HashMap<POI, Marker>();
    public POI myPOI;
    public String currentFileName = null;
    /**
     * Public and edited directly by callers; its entries are dropped when their marker is deleted
     * through deletePOIandMarkerFromMemory, and all at once in clearPoisFromMemory.
     */
    public ArrayList<Marker> changedBuffer = new ArrayList<Marker>();

    /**
     * Replaced whole by onCreate and regenPins; ListViewAdapter reads shownNameToID from it to
     * pick row icons.
     */
    public Pins pins;

    public ArrayList<String> mbTileNames = new ArrayList<String>();
    public ArrayList<File> mbTileFiles = new ArrayList<File>();

    private SharedPreferences _sharedPreferences;
    private String SHARED_PREFERENCES = "preference_progress";
    private String IS_LESS_PREFERENCE = "is_less";
    /**
     * Mirrors the is_less preference read in onCreate, or the last flag given to regenPins, which
     * does not write it back to the preferences.
     */
    private boolean _isLess = false;

    public void addPOI(POI poi) {
        pois.add(poi);
    }

    /**
     * Linear scan by id, so the cost grows with the number of loaded POIs.
     */
    public boolean containsPOI(long id) {

        boolean result = false;

        for (int pi = 0; pi < pois.size(); pi++) {
            if (pois.get(pi).id == id) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Keeps the three structures in step: the POI is appended to pois, linked both ways to its
     * marker, and the marker appended to markers.
     */
    public void addNewPoiToMemory(POI poi, Marker marker) {
        pois.add(poi);
        putMappedPOI(marker, poi);
        addMarker(marker);
    }

    public POI getPOI(int index) {
        return pois.get(index);
    }

    /**
     * Returns a list of at most one POI because the scan stops at the first id match, and an empty
     * list when nothing matches.
     */
    public ArrayList<POI> getPOI(long id) {

        ArrayList<POI> poisArray = new ArrayList<POI>();

        for (int pi = 0; pi < pois.size(); pi++) {
            if (pois.get(pi).id == id) {
                poisArray.add(pois.get(pi));
                break;
            }
        }
        return poisArray;
    }

    /**
     * Same scan as getPOI(long), but it returns the first match itself, or null when no POI has
     * that id.
     */
    public POI getSinglePOI(long id) {

        POI tempPOI = null;

        for (int pi = 0; pi < pois.size(); pi++) {
            if (pois.get(pi).id == id) {
                tempPOI = pois.get(pi);
                break;
            }
        }
        return tempPOI;
    }

    public int getPOIIndex(POI tempPOI) {

        return pois.indexOf(tempPOI);
    }

    public int getPOIIndex(Marker marker) {
        // An unmapped marker gives null here, and indexOf(null) then yields -1 as long as pois
        // holds no null entry.
        POI tempPOI = markerToPoi.get(marker);
        return pois.indexOf(tempPOI);
    }

    public int getPoisSize() {
        return pois.size();
    }

    /**
     * Returns the live list, so changes made by a caller alter this application's state directly.
     */
    public ArrayList<POI> getPOIs() {
        return pois;
    }



    public boolean poisIsEmpty() {
        return pois.isEmpty();
    }

    /**
     * Builds the POI from the marker's title, snippet, position and the given icon, but stores it
     * nowhere; a caller must pass it to addNewPoiToMemory or addPOI to keep it.
     */
    public POI createNewPOIFromMarker(Marker marker, String icon) {
        POI tempPOI = new POI(-1L, marker.getTitle(),
                marker.getSnippet(), marker.getPosition().latitude,
                marker.getPosition().longitude, icon, true);
        return tempPOI;
    }

    public void addMarker(Marker marker) {
        markers.add(marker);
    }


    /**
     * Takes two indices because pois and markers are ordered independently. The marker is read at
     * markerIndex for changedBuffer and the maps before markers.remove shifts later elements down.
     * The Marker returned by that removal then has its own remove() called, which takes it off the
     * map.
     */
    public void deletePOIandMarkerFromMemory(int poiIndex, int markerIndex) {

        if (changedBuffer.contains(getMarker(markerIndex))) {
            changedBuffer.remove(getMarker(markerIndex));
        }
        // markerToPoi.remove returns the POI linked to this marker, and that POI is the key
        // removed from poiToMarker, so one lookup clears both directions.
        poiToMarker.remove(markerToPoi.remove(markers.get(markerIndex)));
        pois.remove(poiIndex);
        markers.remove(markerIndex).remove();
    }


    /**
     * Unlike deletePOIandMarkerFromMemory, this leaves the POI in pois and leaves changedBuffer
     * untouched; only the two links, the list entry and the drawn marker go.
     */
    public void removeMarker(Marker tempMarker) {

        poiToMarker.remove(markerToPoi.remove(tempMarker));
        markers.remove(tempMarker);
        tempMarker.remove();

    }

    public Marker getMarker(int index) {
        return markers.get(index);
    }

    public Marker getMarker(POI tempPoi) {
        return poiToMarker.get(tempPoi);
    }

    public int getMarkerCount() {
        return markers.size();
    }

    /**
     * Equality scan giving the first matching index, or -1 when the marker is absent.
     */
    public int getMarkerIndex(Marker tempMarker) {

        int markerIndex = -1;

        for (int i = 0; i < getMarkerCount(); i++) {
            if (tempMarker.equals(markers.get(i))) {
                markerIndex = i;
                break;
            }
        }
        return markerIndex;
    }

    public int getMarkerIndex(POI tempPOI) {
        // Yields -1 when the POI has no linked marker, since get returns null and markers is then
        // searched for null.
        Marker tempMarker = poiToMarker.get(tempPOI);
        return markers.indexOf(tempMarker);
    }

    public ArrayList<Marker> getAllMarkers() {
        return markers;
    }

    public void putMappedPOI(Marker marker, POI poi) {
        // Mapping a marker that already has a POI replaces its entry in markerToPoi, but the
        // earlier POI's entry in poiToMarker stays and still points at this marker.
        markerToPoi.put(marker, poi);
        poiToMarker.put(poi, marker);
    }

    public POI getPOI(Marker marker) {
        return markerToPoi.get(marker);
    }

    public void setMappedPOIName(Marker marker, String name) {
        // Edits the POI object in place, so the change also shows through pois, which holds the
        // same object; the marker must already be mapped, or get returns null and this line
        // throws.
        markerToPoi.get(marker).name = name;
    }

    public void setMappedPOISnippet(Marker marker, String snippet) {
        markerToPoi.get(marker).snippet = snippet;
    }

    public void clearPoisFromMemory() {

        Log.d(TAG, "markers: " + markers.size());
        Log.d(TAG, "mappedPOIs: " + markerToPoi.size());
        Log.d(TAG, "pois: " + pois.size());
        Log.d(TAG, "poiToMarker: " + poiToMarker.size());

        // Only forgets the objects: Marker.remove is not called here, so drawn markers are not
        // taken off the map by this method.
        markers.clear();
        markerToPoi.clear();
        pois.clear();
        poiToMarker.clear();
        changedBuffer.clear();

        Log.d(TAG, "markers: " + markers.size());
        Log.d(TAG, "mappedPOIs: " + markerToPoi.size());
        Log.d(TAG, "pois: " + pois.size());
        Log.d(TAG, "poiToMarker: " + poiToMarker.size());
    }

    /**
     * Extracts each file entry of zipFile under outputPath, 1024 bytes at a time, overwriting
     * files already there. It returns true on success and false after any IOException, with the
     * zip stream closed on both paths.
     */
    private boolean unpackZip(File zipFile, File outputPath) {
        InputStream is;
        ZipInputStream zis = null;
        try {
            String filename;
            is = new FileInputStream(zipFile.getCanonicalPath());
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;
            // The trailing separator keeps a sibling such as /data/out2 from passing the prefix
            // test for /data/out, and an entry named ../x resolves to /data/x and is skipped.
            String outputRoot = outputPath.getCanonicalPath() + File.separator;

            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();
                File outFile = new File(outputPath, filename);

                // Skip entries that would land outside the output directory
                if (!outFile.getCanonicalPath().startsWith(outputRoot)) {
                    zis.closeEntry();
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }

                // An entry may name a folder that has no entry of its own.
                outFile.getParentFile().mkdirs();
                FileOutputStream fout = new FileOutputStream(outFile);

                try {
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                } finally {
                    // Closes the output file even when a read or write fails, before the
                    // IOException reaches the outer handler.
                    fout.close();
                }
                zis.closeEntry();
            }

            // Closing the ZipInputStream also closes the FileInputStream it wraps.
            zis.close();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (zis != null)
                    zis.close();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            return false;
        }

        return true;
    }


    /**
     * Each external files directory is mapped to an "mbtiles" folder on the same volume. For
     * example, "/storage/emulated/0/Android/data/com.garrafen.poiloaderpro/files" becomes
     * "/storage/emulated/0/mbtiles".
     */
    public void refreshMBTilesList() {
        // Clears the list objects currently referenced, and the walker's lists replace them at the
        // end, so a caller still holding the old objects sees them empty.
        mbTileNames.clear();
        mbTileFiles.clear();
        // Returns one entry per storage volume the app can use, with the primary volume first.
        File[] fileList = this.getExternalFilesDirs(null);

        ArrayList<File> mbTilesDirs = new ArrayList<File>();
        String updatedFile;

        for (File fi : fileList) {
            // Unavailable storage volumes are reported as null
            if (fi == null) {
                continue;
            }
            // A path lacking this exact package segment is kept unchanged, and that files
            // directory itself is then walked.
            updatedFile = fi.getAbsolutePath().replace("Android/data/com.garrafen.poiloaderpro/files", "mbtiles");
            mbTilesDirs.add(new File(updatedFile));
        }


        // A single walker is shared by every existing directory, and its names and files are read
        // only after all of them are walked.
        MBTileFileWalker fw = new MBTileFileWalker();

        for (File dir : mbTilesDirs) {
            if (dir.exists()) {
                fw.walk(dir);
            }
        }

        mbTileNames = fw.getFileNames();
        mbTileFiles = fw.getFiles();

    }

    /**
     * Only the field changes, so the stored is_less preference keeps its old value and onCreate
     * will read that value on the next start.
     */
    public void regenPins(Boolean isLess) {
        _isLess = isLess;
        pins = new Pins(this.getApplicationContext(), _isLess);

        // Use the shownNames to get the integer identifiers
        // of all the mapPin graphics from the hashmap.
        for (int i = 0; i < pins.shownNames.size(); i++) {
            String shownName = pins.shownNames.get(i);
            // Each shown name needs an entry in shownNameToID; a missing one gives null, which
            // fails when unboxed to int.
            int id = pins.shownNameToID.get(shownName);
            @SuppressWarnings("deprecation")
            Drawable thumb = getResources().getDrawable(id);
            try {
                // Keys are positions in shownNames, so drawable i belongs to shownNames.get(i).
                pins.shownNameIndextoDrawable.put(i, thumb);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // Called when the device configuration changes while the application
        // is running.
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        Log.d(TAG, "shownNameToID.size(): " + pins.shownNameToID.size());
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The mbtiles lists are filled first, then the is_less flag is read (false when never
        // stored) and Pins built from it, so pins exists before any activity, such as one using
        // ListViewAdapter.getView, reads it.
        refreshMBTilesList();

        _sharedPreferences = getSharedPreferences(SHARED_PREFERENCES, MODE_PRIVATE);
        _isLess = _sharedPreferences.getBoolean(IS_LESS_PREFERENCE, false);
        // Create the Pins
        pins = new Pins(this.getApplicationContext(), _isLess);
        // Use the shownNames to get the integer identifiers
        // of all the mapPin graphics from the hashmap.

        for (int i = 0; i < pins.shownNames.size(); i++) {
            String shownName = pins.shownNames.get(i);
            int id = pins.shownNameToID.get(shownName);
            @SuppressWarnings("deprecation")
            Drawable thumb = this.getResources().getDrawable(id);
            try {
                pins.shownNameIndextoDrawable.put(i, thumb);
            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }

        Log.d(TAG, "onCreate");
        Log.d(TAG, "shownNameToID.size(): " + pins.shownNameToID.size());
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "POI Loader MyApplication onLowMemory() called.");
        Log.d(TAG, "shownNameToID.size(): " + pins.shownNameToID.size());
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        Log.d(TAG, "POI Loader MyApplication onTerminate() called.");
        Log.d(TAG, "shownNameToID.size(): " + pins.shownNameToID.size());
        super.onTerminate();
    }
}
