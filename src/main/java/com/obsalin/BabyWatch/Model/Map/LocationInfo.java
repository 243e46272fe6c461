/*
 * Holds one track point parsed from the server's JSON, formats its timestamp for display and
 * yields map coordinates, converting GPS points to AMap's system; a screen may attach the marker
 * it drew for the point.
 */
package com.obsalin.BabyWatch.Model.Map;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One track point. Type 1 is GPS, 2 LBS; time is Unix seconds.
 */
public class LocationInfo {

    private double lat;
    private double lon;
    private int type;
    private long time;
    private Marker marker;

    public LocationInfo(JSONObject jsonObj) {
        // getDoubleValue and the other typed getters give 0 for a missing key, so a point with
        // absent coordinates lands at 0,0.
        lat = jsonObj.getDoubleValue("lat");
        lon = jsonObj.getDoubleValue("lon");
        type = jsonObj.getIntValue("type");
        time = jsonObj.getLongValue("time");
    }

    public int getType() {
        return type;
    }

    /**
     * The point's local time, e.g. "08:05:30".
     */
    public String getCalcTime() {
        // time is multiplied by 1000 to get milliseconds and is shown in the device's time zone.
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(time * 1000L));
    }

    /**
     * GPS points are converted to AMap coordinates; other points already are.
     */
    public LatLng getConverterLatLon(Context context) {
        LatLng latLng = new LatLng(lat, lon);
        if (type == 1) {
            // Only type 1 is converted, and a new converter is built on each call.
            return new CoordinateConverter(context).from(CoordinateConverter.CoordType.GPS).coord(latLng).convert();
        }
        return latLng;
    }

    public Marker getMarker() {
        return marker;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }
}
