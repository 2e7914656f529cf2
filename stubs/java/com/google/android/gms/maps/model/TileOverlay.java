// Stand-in for Google Maps' TileOverlay (Play services cannot be had here): a tile layer on a map's list.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<TileOverlay> onMap;
    private final TileProvider tileProvider;
    private float zIndex;
    private boolean visible = true;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> onMap) {
        this.onMap = onMap;
        this.tileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() { return tileProvider; }
    public void setZIndex(float zIndex) { this.zIndex = zIndex; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
    public void remove() { onMap.remove(this); }
}
