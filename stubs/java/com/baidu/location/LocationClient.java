// Stand-in for the Baidu location SDK's LocationClient (the device; the SDK is not served by any
// reachable registry): start() reports a BDLocation to the registered listeners on the main
// thread, then again every scan span while the option's span is 1000 ms or more, as the SDK does.
// The position is the system property "errand.location" ("lat,lng"), read at start(), or the
// place table's default point; the city is that of the nearest place in the table.
// stop() drops the reports not yet delivered; isStarted() tells whether the client runs.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.PlaceTable;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;
    private int generation; // a report is delivered only for the start() that made it

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) this.option = option;
    }

    public void start() {
        if (started) return;
        started = true;
        final int myGeneration = ++generation;
        double[] position = PlaceTable.devicePosition();
        PlaceTable.Place place = PlaceTable.nearest(position[0], position[1]);
        final BDLocation location = new BDLocation(position[0], position[1], place.city);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started || myGeneration != generation) return;
                for (BDAbstractLocationListener l : new ArrayList<>(listeners)) {
                    l.onReceiveLocation(location);
                }
                if (started && option.scanSpan >= 1000) mainHandler.postDelayed(this, option.scanSpan);
            }
        });
    }

    public void stop() {
        started = false;
    }

    public boolean isStarted() {
        return started;
    }
}
