package com.garrafen.poiloaderpro.model;

import java.util.ArrayList;

/* Holds the POIs returned by a search and the result count. */

public class ResultsReturnedSearch {
    private ArrayList<POI> poiList;
    private int resultCount;

    /**
     * resultCount is not checked against poiList.size(), and the list is kept by reference.
     */
    public ResultsReturnedSearch(ArrayList<POI> poiList, int resultCount) {
        this.poiList = poiList;
        this.resultCount = resultCount;
    }

    public ArrayList<POI> getPoiList() {
        return this.poiList;
    }
    public int getResultCount() {
        return this.resultCount;
    }
}
