package com.mitanix.dimelosdk.utilities;

public class MapUtil {
    private static final double EARTH_RADIUS = 6371000;

    /**
     * Returns {south lat, west lng, north lat, east lng} of a box d metres high centred on the point.
     */
    public static double[] getBoundingBox(double lat, double lng, float d) {
        double dLat = Math.toDegrees(d / 2 / EARTH_RADIUS);
        double dLng = dLat / Math.cos(Math.toRadians(lat));
        return new double[]{lat - dLat, lng - dLng, lat + dLat, lng + dLng};
    }
}
