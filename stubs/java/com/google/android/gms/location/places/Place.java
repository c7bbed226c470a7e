// Stand-in for the places library's picked place (com.google.android.gms.location.places.Place):
// the coordinates, name and address the chat screen sends as a location message.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {

    LatLng getLatLng();

    CharSequence getName();

    CharSequence getAddress();
}
