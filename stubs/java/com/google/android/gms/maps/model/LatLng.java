// Stand-in for the maps library's coordinate pair (com.google.android.gms.maps.model.LatLng),
// which the place picker hands back in a Place.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
