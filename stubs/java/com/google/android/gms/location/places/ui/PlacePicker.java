// Stand-in for the places library's picker screen (com.google.android.gms.location.places.ui.PlacePicker):
// there is no picker screen here. IntentBuilder.build gives an Intent for an activity that does not
// exist in this app; whoever answers it puts the place into the result Intent as the plain extras
// named below (doubles "latitude" and "longitude", strings "name" and "address"), which getPlace reads.
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public class PlacePicker {

    public static final String ACTION_PICK_PLACE = "com.google.android.gms.location.places.ui.PICK_PLACE";
    public static final String EXTRA_LATITUDE = "latitude";
    public static final String EXTRA_LONGITUDE = "longitude";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_ADDRESS = "address";

    public static Place getPlace(Intent data, Context context) {
        final LatLng latLng = new LatLng(data.getDoubleExtra(EXTRA_LATITUDE, 0),
                data.getDoubleExtra(EXTRA_LONGITUDE, 0));
        final String name = data.getStringExtra(EXTRA_NAME);
        final String address = data.getStringExtra(EXTRA_ADDRESS);
        return new Place() {
            @Override
            public LatLng getLatLng() {
                return latLng;
            }

            @Override
            public CharSequence getName() {
                return name;
            }

            @Override
            public CharSequence getAddress() {
                return address;
            }
        };
    }

    public static class IntentBuilder {

        public IntentBuilder() {
        }

        public Intent build(Activity activity) {
            return new Intent(ACTION_PICK_PLACE);
        }
    }
}
