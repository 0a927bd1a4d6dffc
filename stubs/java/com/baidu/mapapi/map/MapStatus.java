// Stand-in for the Baidu map SDK's MapStatus (the SDK is not served by any reachable registry):
// the map's state as the app reads it: the centre (target) and the zoom level.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;

    MapStatus(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    boolean sameAs(MapStatus other) {
        return other != null && target.equals(other.target) && Float.compare(zoom, other.zoom) == 0;
    }

    @Override
    public String toString() {
        return "MapStatus{target=" + target + ", zoom=" + zoom + "}";
    }
}
