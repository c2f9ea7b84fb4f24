/*
 * Models a place as an address, coordinates and a distance d, built either from values, where d is
 * measured between two latitudes, or from a JSON object. Parsing from JSON also builds a URL for a
 * static map image centred on a bounding box around the point, but only when the SDK singleton's
 * key passes a length check. toJSONForPref writes back only address, d, lat and lng, so the URL is
 * rebuilt on each load and the latitude bounds are not kept.
 */
package com.mitanix.dimelosdk.Models;

import com.mitanix.dimelosdk.main.Mitanix;
import com.mitanix.dimelosdk.utilities.MapUtil;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.Serializable;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a location along with some metadata
 */
public class Location implements Serializable
{
    private static class JSONField
    {
        private static final String D = "d";
        private static final String LAT = "lat";
        private static final String LNG = "lng";
        private static final String ADDRESS = "address";
    }

    public double northEastLat;
    public double southWestLat;
    public String address;
    /**
     * Either the metre distance between the two bound latitudes or the value read from JSON; it
     * also sizes the map bounding box.
     */
    public float d;
    public double lat;
    public double lng;
    public String staticMapsUrl;
    public byte[] staticMapsBitmapData;

    /**
     * southWestLat and northEastLat must both be assigned before d is computed from them.
     */
    public Location(String address, double lat, double lng, double southWestLat, double northEastLat)
    {
        this.address = address;
        this.lat = lat;
        this.lng = lng;
        this.southWestLat = southWestLat;
        this.northEastLat = northEastLat;
        d = boundsToDistance(lng);
    }

    public Location(double lat, double lng)
    {
        d = boundsToDistance(lng);
        this.lat = lat;
        this.lng = lng;
    }

    public Location(JSONObject jObject)
    {
        update(jObject);
    }

    /**
     * Uses the same longitude for both points, so only the latitude spread counts; latitudes 0 and
     * 1 give about 110.6 km. Android writes the result into element 0.
     */
    private float boundsToDistance(double lng)
    {
        float[] resultFloat = new float[1];
        android.location.Location.distanceBetween(southWestLat, lng, northEastLat, lng, resultFloat);
        return resultFloat[0];
    }

    private void update(JSONObject jObject)
    {
        try
        {
            if (jObject.has(JSONField.ADDRESS))
            {
                address = jObject.getString(JSONField.ADDRESS);
            }
            if (jObject.has(JSONField.D))
            {
                // Reading through getString accepts both JSON numbers and numeric strings. A
                // non-numeric string raises NumberFormatException, which this catch does not
                // handle.
                d = Float.valueOf(jObject.getString(JSONField.D));
            }
            if (jObject.has(JSONField.LAT))
            {
                lat = Double.valueOf(jObject.getString(JSONField.LAT));
            }
            if (jObject.has(JSONField.LNG))
            {
                lng = Double.valueOf(jObject.getString(JSONField.LNG));
            }
            // The key must be non-null and exactly 39 characters long; otherwise staticMapsUrl
            // keeps its current value, null for a new object.
            if (Mitanix.getInstance().getStaticMapsApiKey() != null && Mitanix.getInstance().getStaticMapsApiKey().length() == 39)
            {
                double[] boundingBox = MapUtil.getBoundingBox(lat, lng, d);
                Integer   MAPS_SIZE = 500;
                StringBuilder stringBuff = new StringBuilder();

                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // The four values are read as two corners, (0,1) and (2,3). The map is centred on
                // the middle of those corners, while the marker sits at the point itself.
                builder.include(new LatLng(boundingBox[0], boundingBox[1]));
                builder.include(new LatLng(boundingBox[2], boundingBox[3]));

                double centerLat = builder.build().getCenter().latitude;
                double centerLng = builder.build().getCenter().longitude;

                // Locale.US keeps a dot as the decimal point with six places, so 48.8566 becomes
                // 48.856600. The image is 500 by 500 and its labels follow the device language.
                stringBuff.append(String.format(Locale.US, "https://maps.googleapis.com/maps/api/staticmap?center=%.6f,%.6f&size=%dx%d&markers=color:red|%.6f,%.6f&key=%s&language=%s",
                    centerLat,
                    centerLng,
                    MAPS_SIZE,
                    MAPS_SIZE,
                    lat,
                    lng,
                    Mitanix.getInstance().getStaticMapsApiKey(),
                    Locale.getDefault().getLanguage()));
                staticMapsUrl = stringBuff.toString();
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Writes numbers as JSON numbers, which update reads back through getString, so the round trip
     * holds.
     */
    public JSONObject toJSONForPref()
    {
        JSONObject jObject = new JSONObject();
        try
        {
            jObject.put(JSONField.ADDRESS, address);
            jObject.put(JSONField.D, d);
            jObject.put(JSONField.LAT, lat);
            jObject.put(JSONField.LNG, lng);
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return jObject;
    }

    @Override
    public String toString()
    {
        return address + " (" + lat + ", " + lng + ")";
    }
}
