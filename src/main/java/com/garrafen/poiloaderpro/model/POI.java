/*
 * Plain data holder for one map point, with an id, a name and snippet text, latitude and
 * longitude, an icon string and a marker flag, all public and mutable.
 */
package com.garrafen.poiloaderpro.model;

/*
'POI' - Point Of Interest.
 */

public class POI {
    public long id;
    public String name;
    public String snippet;
    public double lat;
    public double lng;
    public String icon;
    public boolean isMarker;


    public POI(long id, String poiName, String poiSnippet, double lat, double lng, String icon, boolean isMarker) {
        this.id = id;
        this.name = poiName;
        this.snippet = poiSnippet;
        this.lat = lat;
        this.lng = lng;
        this.icon = icon;
        this.isMarker = isMarker;
    }
}
