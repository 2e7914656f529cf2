/*
 * Bundles three lists, meant to be read index by index, into one return value; nothing checks that
 * they are non-null or equal in length.
 */
package com.garrafen.poiloaderpro.model;

import java.util.ArrayList;

/* Holds file names with their record counts and created dates. */

public class ResultsReturnedFiles {
    private ArrayList<String> fileNames;
    private ArrayList<Integer> recordCounts;
    private ArrayList<String> createdDates;

    /**
     * Stores the caller's lists by reference, so later changes by the caller show through the
     * getters.
     */
    public ResultsReturnedFiles(ArrayList<String> fileNames, ArrayList<Integer> recordCounts, ArrayList<String> createdDates) {
        this.fileNames = fileNames;
        this.recordCounts = recordCounts;
        this.createdDates = createdDates;
    }

    public ArrayList<String> getFileNames() {
        return this.fileNames;
    }
    public ArrayList<Integer> getRecordCounts() {
        return this.recordCounts;
    }
    public ArrayList<String> getCreatedDates() {
        return this.createdDates;
    }
}
