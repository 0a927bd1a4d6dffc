// Stand-in for the Baidu map SDK's ReverseGeoCodeResult (the SDK is not served by any reachable
// registry): the looked-up point and the full address of the nearest place in PlaceTable.
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.model.LatLng;

public class ReverseGeoCodeResult {
    private final LatLng location;
    private final String address;

    ReverseGeoCodeResult(LatLng location, String address) {
        this.location = location;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public LatLng getLocation() {
        return location;
    }
}
