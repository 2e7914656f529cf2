// Stand-in for Google Maps' Polygon (Play services cannot be had here): a polygon on a map's list.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final List<Polygon> onMap;
    private final List<LatLng> points;
    private float zIndex;
    private boolean visible = true;

    public Polygon(PolygonOptions options, List<Polygon> onMap) {
        this.onMap = onMap;
        this.points = new ArrayList<LatLng>(options.getPoints());
    }

    public List<LatLng> getPoints() { return new ArrayList<LatLng>(points); }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public void remove() { onMap.remove(this); }
}
