// Stand-in for Google Maps' Marker (Play services cannot be had here): a marker on a map's list; equals is identity.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * Position is fixed at creation in this stub, while Google Maps' Marker also has setPosition,
 * setIcon and further setters.
 */
public final class Marker {
    private final List<Marker> onMap;
    private final LatLng position;
    private String title;
    private String snippet;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, List<Marker> onMap) {
        this.onMap = onMap;
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.snippet = options.getSnippet();
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSnippet() { return snippet; }
    public void setSnippet(String snippet) { this.snippet = snippet; }

    public void showInfoWindow() {
        for (Marker m : onMap) {
            m.infoWindowShown = false;
        }
        infoWindowShown = true;
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }

    public void remove() {
        infoWindowShown = false;
        onMap.remove(this);
    }
}
