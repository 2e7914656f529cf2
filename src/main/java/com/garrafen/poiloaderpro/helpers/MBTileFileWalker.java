package com.garrafen.poiloaderpro.helpers;

import java.io.File;
import java.util.ArrayList;

/**
 * Finds the .mbtiles files under the folders it walks. The name and file lists are parallel, and
 * index 0 of both stands for no offline map.
 */
public class MBTileFileWalker {
    private ArrayList<String> fileNames = new ArrayList<String>();
    private ArrayList<File> files = new ArrayList<File>();

    public MBTileFileWalker() {
        fileNames.add("None");
        files.add(new File(""));
    }

    public void walk(File dir) {
        File[] list = dir.listFiles();
        if (list == null) {
            return;
        }
        for (File f : list) {
            if (f.isDirectory()) {
                walk(f);
            } else if (f.getName().toLowerCase().endsWith(".mbtiles")) {
                fileNames.add(f.getName());
                files.add(f);
            }
        }
    }

    public ArrayList<String> getFileNames() {
        return fileNames;
    }

    public ArrayList<File> getFiles() {
        return files;
    }
}
