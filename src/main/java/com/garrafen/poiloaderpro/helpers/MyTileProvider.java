package com.garrafen.poiloaderpro.helpers;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.util.Log;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang3.StringUtils;

public class MyTileProvider extends UrlTileProvider {
    private static final String OWM_TILE_URL = "http://tile.openweathermap.org/map/%s/%d/%d/%d.png";
    private static final String TILES_FILE_PATH = Environment.getExternalStorageDirectory().toString()+"/osm/area1";
    private static final String TILES_FILE_PATH_HOME = Environment.getExternalStorageDirectory().toString()+"/osm/home/home";

    public MyTileProvider(int width, int height) {
        super(width, height);
    }

    @SuppressLint("DefaultLocale")
    @Override
    public URL getTileUrl(int x, int y, int z) {
        StringBuilder path = new StringBuilder(256);

        // flip the y axis (TMS tile numbering)
        int finalY = ((int)Math.pow(2, z) - y -1);

        // Tiles per upper folder, from integer halving of the zoom: z=3 gives 2<<1=4 and z=17
        // gives 2<<8=512. The pad width is the digit count above 10 (512 gives 3) and 1 otherwise.
        final long maxTileAmount = (2 << (z/2));
        final int digitsAmount = ( maxTileAmount > 10 ?  (int)Math.log10(maxTileAmount) +1 : 1 );
        // Upper folder index is the tile index divided by the folder size; for x=3 and finalY=5 at
        // z=3 this gives folder 0_1.
        final long mercatorFolderX = x / maxTileAmount;
        final long mercatorFolderY = finalY / maxTileAmount;

        String fileExt = "jpeg";

        path.append(TILES_FILE_PATH_HOME);
        String homePath = String.format("/%d/%d/%d.jpg", z, x, finalY);
        path.append(homePath);
        File myTile = new File(path.toString());

        // The home-tree tile acts as a gate: without it no area1 path is built at all.
        if(!checkTileExists(x, finalY, z))
            return null;
        else if(!myTile.exists()) {
            Log.d("MyTileProvider","tile "+path.toString()+"does not exist");
            return null;
        }


        path.setLength(0);
        path.append(TILES_FILE_PATH);
        path.append(File.separatorChar);

        path.append("EPSG_900913_");
        path.append(StringUtils.leftPad(String.valueOf(z), 2, "0")); //zoom level
        path.append(File.separatorChar);
        path.append(StringUtils.leftPad(String.valueOf(mercatorFolderX), digitsAmount, "0")); //upper folder
        path.append('_');
        path.append(StringUtils.leftPad(String.valueOf(mercatorFolderY), digitsAmount, "0")); //upper folder
        path.append(File.separatorChar);
        // File names are padded to twice the folder width; for z=3, x=3, finalY=5 the path ends in
        // EPSG_900913_03/0_1/03_05.jpeg.
        path.append(StringUtils.leftPad(String.valueOf(x), digitsAmount*2, "0")); //file name prefix
        path.append('_');
        path.append(StringUtils.leftPad(String.valueOf(finalY), digitsAmount*2, "0")); //file name prefix
        path.append('.');
        path.append(fileExt);

	    String s = String.format("file://%s", path.toString());
        File file = new File(path.toString());
        Log.d("TileProvider",path.toString());

        if(!checkTileExists(x, finalY, z))
            return null;
        else if(!file.exists()) {
            Log.d("MyTileProvider","tile "+path.toString()+"does not exist");
            return null;
        }

        try {
            return new URL(s);
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }


    /**
     * Only the zoom range 0–17 is checked; x and y do not affect the result.
     */
    private boolean checkTileExists(int x, int y, int zoom) {
        int minZoom = 0;
        int maxZoom = 17;

        if ((zoom < minZoom || zoom > maxZoom)) {
            return false;
        }

        return true;
    }

}
