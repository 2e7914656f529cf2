// Stand-in for Google Maps' GoogleMap (Play services cannot be had here): keeps its markers, circles, polygons, tile overlays and camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    private final Context context;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<Marker>();
    private final List<Circle> circles = new ArrayList<Circle>();
    private final List<Polygon> polygons = new ArrayList<Polygon>();
    private final List<TileOverlay> tileOverlays = new ArrayList<TileOverlay>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean trafficEnabled;
    private boolean myLocationEnabled;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    public GoogleMap(Context context) { this.context = context; }
    public void setMapType(int type) { mapType = type; }
    public int getMapType() { return mapType; }
    public void setTrafficEnabled(boolean enabled) { trafficEnabled = enabled; }
    public boolean isTrafficEnabled() { return trafficEnabled; }
    public void moveCamera(CameraUpdate update) { camera = update.position; }
    public void animateCamera(CameraUpdate update) { animateCamera(update, null); }

    /**
     * Google Maps animates over time and calls onFinish when the move ends; this stub moves at
     * once and calls onFinish before returning.
     */
    public void animateCamera(CameraUpdate update, CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            callback.onFinish();
        }
    }

    public CameraPosition getCameraPosition() { return camera; }
    public UiSettings getUiSettings() { return uiSettings; }
    public Projection getProjection() { return new Projection(camera); }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public Location getMyLocation() {
        if (!myLocationEnabled || context == null) {
            return null;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return null;
        }
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                Location location = lm.getLastKnownLocation(provider);
                if (location != null) {
                    return location;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission or no such provider: try the next one
            }
        }
        return null;
    }

    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }
    public OnInfoWindowClickListener getOnInfoWindowClickListener() { return onInfoWindowClickListener; }
    public Marker addMarker(MarkerOptions options) { return add(markers, new Marker(options, markers)); }
    public Circle addCircle(CircleOptions options) { return add(circles, new Circle(options, circles)); }
    public Polygon addPolygon(PolygonOptions options) { return add(polygons, new Polygon(options, polygons)); }
    public TileOverlay addTileOverlay(TileOverlayOptions options) { return add(tileOverlays, new TileOverlay(options, tileOverlays)); }

    private static <T> T add(List<T> list, T item) {
        list.add(item);
        return item;
    }

    public void clear() {
        markers.clear();
        circles.clear();
        polygons.clear();
        tileOverlays.clear();
    }

    /**
     * The real GoogleMap has no getters for its markers, circles, polygons or tile overlays; these
     * return copies of the stub's lists for tests.
     */
    public List<Marker> getMarkers() { return new ArrayList<Marker>(markers); }
    public List<Circle> getCircles() { return new ArrayList<Circle>(circles); }
    public List<Polygon> getPolygons() { return new ArrayList<Polygon>(polygons); }
    public List<TileOverlay> getTileOverlays() { return new ArrayList<TileOverlay>(tileOverlays); }
}
