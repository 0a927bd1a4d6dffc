// Stand-in for the Baidu map SDK's MapStatusUpdate (the SDK is not served by any reachable
// registry): a change to apply to a MapStatus (a new centre and/or a new zoom level).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class MapStatusUpdate {
    private final LatLng target; // null: keep the centre
    private final Float zoom;    // null: keep the zoom

    MapStatusUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    MapStatus applyTo(MapStatus status) {
        return new MapStatus(target != null ? target : status.target,
                zoom != null ? zoom : status.zoom);
    }
}
