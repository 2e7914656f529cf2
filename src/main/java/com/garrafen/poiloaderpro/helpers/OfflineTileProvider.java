/*
 * Serves Google Maps tiles straight from an MBTiles SQLite file, opened read-only in the
 * constructor. getTile turns the map's top-origin y into the file's bottom-origin row before each
 * lookup. getmBox reads the bounds afresh on every call. close must come after the last call to
 * either.
 */
package com.garrafen.poiloaderpro.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.File;

/**
 * Map tiles from an MBTiles file: an SQLite database whose tiles table counts rows from the south
 * and whose metadata holds the bounds as "left,bottom,right,top".
 */
public class OfflineTileProvider implements TileProvider {
    private static final int TILE_SIZE = 256;
    private SQLiteDatabase _db;

    public OfflineTileProvider(File file) {
        _db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        // Flips y: zoom 2 has 4 rows, so map y 0 (the northmost row) becomes tile_row 4 - 1 - 0 =
        // 3.
        int row = (1 << zoom) - 1 - y;
        Cursor cursor = _db.rawQuery("SELECT tile_data FROM tiles WHERE zoom_level = ? AND tile_column = ? AND tile_row = ?",
                new String[] { String.valueOf(zoom), String.valueOf(x), String.valueOf(row) });
        // An absent row yields NO_TILE, which tells the map there is no tile at this place rather
        // than that it is not ready yet.
        Tile tile = cursor.moveToFirst() ? new Tile(TILE_SIZE, TILE_SIZE, cursor.getBlob(0)) : NO_TILE;
        cursor.close();
        return tile;
    }

    /**
     * The corners of the bounds: north-west, north-east, south-east, south-west.
     */
    public LatLng[] getmBox() {
        Cursor cursor = _db.rawQuery("SELECT value FROM metadata WHERE name = 'bounds'", null);
        // A file without a bounds entry gets the whole Web Mercator world, with latitude limited
        // to ±85.0511.
        String bounds = cursor.moveToFirst() ? cursor.getString(0) : "-180,-85.0511,180,85.0511";
        cursor.close();
        String[] b = bounds.split(",");
        double left = Double.parseDouble(b[0].trim());
        double bottom = Double.parseDouble(b[1].trim());
        double right = Double.parseDouble(b[2].trim());
        double top = Double.parseDouble(b[3].trim());
        // LatLng takes latitude first, so "-10,40,5,50" gives north-west (50,-10) and south-east
        // (40,5).
        return new LatLng[] { new LatLng(top, left), new LatLng(top, right), new LatLng(bottom, right), new LatLng(bottom, left) };
    }

    public void close() {
        _db.close();
    }
}
