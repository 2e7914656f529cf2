package com.garrafen.poiloaderpro;

/**
 * Holds the custom permission name as a constant. Its value uses the com.garrafen.poiloader prefix,
 * not this package.
 */
public final class Manifest {
    public static final class permission {
        public static final java.lang.String MAPS_RECEIVE="com.garrafen.poiloader.permission.MAPS_RECEIVE";
    }
}
