// Stand-in for the Baidu map SDK's GeoCodeResult (the SDK is not served by any reachable
// registry): only the type of OnGetGeoCoderResultListener.onGetGeoCodeResult's argument. The app
// never asks for a forward geocode and reads nothing from it, so GeoCoder never produces one.
package com.baidu.mapapi.search.geocode;

public class GeoCodeResult {
    GeoCodeResult() {
    }
}
