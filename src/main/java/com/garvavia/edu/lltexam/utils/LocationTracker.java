/*
 * Keeps one shared tracker that holds a latitude and longitude pair. start reads the last known
 * fix into these fields, network first and GPS second, and onLocationChanged overwrites them with
 * any fix delivered to it. Until either succeeds, the getters return the fixed initial
 * coordinates.
 */
package com.garvavia.edu.lltexam.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class LocationTracker implements LocationListener {
    /**
     * Returned by the getters until a fix is read.
     */
    private double latitude = 39.904214;
    private double longitude = 116.40741300000002;

    private Context context;
    private Location lastLocation;
    private LocationManager locationManager;

    private static LocationTracker instance;

    /**
     * Creates the instance lazily on the first call and returns the same object afterwards.
     */
    public static LocationTracker getInstance() {
        if (instance == null) {
            instance = new LocationTracker();
        }
        return instance;
    }

    private LocationTracker() {

    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Reads the last known network location, or the GPS one when there is none. A
     * RuntimeException, such as a SecurityException when permission is missing, leaves the
     * previous values in place.
     */
    public void start(Context context) {
        this.context = context;
        this.locationManager
                = (LocationManager) context.getSystemService("location");

        try {
            lastLocation = locationManager.
                    getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (lastLocation == null) {
                lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            }
            if (lastLocation != null) {
                latitude = lastLocation.getLatitude();
                longitude = lastLocation.getLongitude();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (lastLocation != null) {
            locationManager.removeUpdates(this);
            latitude = lastLocation.getLatitude();
            longitude = lastLocation.getLongitude();
        }
    }

    /**
     * The provider and status callbacks are required by LocationListener and do nothing here.
     */
    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
}
