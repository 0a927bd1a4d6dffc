// Stand-in data for the Baidu map/location SDKs (not served by any reachable registry): the small
// place table that LocationClient, GeoCoder and SuggestionSearch work on instead of Baidu's
// servers. The places are made up (plausible names and street numbers in real districts).
// The device position comes from the system property "errand.location" ("lat,lng").
package com.baidu.mapapi.search.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class PlaceTable {

    /** System property holding the device position as "lat,lng" (decimal degrees). */
    public static final String LOCATION_PROPERTY = "errand.location";

    public static final class Place {
        public final String name;
        public final String address;
        public final String city;
        public final String district;
        public final double lat;
        public final double lng;

        Place(String name, String address, String city, String district, double lat, double lng) {
            this.name = name;
            this.address = address;
            this.city = city;
            this.district = district;
            this.lat = lat;
            this.lng = lng;
        }

        /** City, district and street address joined, e.g. 北京市海淀区海淀中街12号. */
        public String fullAddress() {
            return city + district + address;
        }
    }

    private static final List<Place> PLACES = Collections.unmodifiableList(Arrays.asList(
            new Place("中关村科技大厦", "海淀中街12号", "北京市", "海淀区", 39.98390, 116.31820),
            new Place("中关村图书城", "海淀西大街36号", "北京市", "海淀区", 39.98120, 116.31250),
            new Place("五道口购物中心", "成府路28号", "北京市", "海淀区", 39.99870, 116.34210),
            new Place("燕园东门书店", "颐和园路5号", "北京市", "海淀区", 39.99560, 116.31900),
            new Place("西单文化广场", "西单北大街120号", "北京市", "西城区", 39.91360, 116.38070),
            new Place("金融街购物中心", "金城坊街2号", "北京市", "西城区", 39.92180, 116.36480),
            new Place("王府井百货商场", "王府井大街255号", "北京市", "东城区", 39.91680, 116.41790),
            new Place("东直门交通枢纽", "东直门外大街48号", "北京市", "东城区", 39.94650, 116.44100),
            new Place("国贸商城", "建国门外大街1号", "北京市", "朝阳区", 39.91530, 116.46730),
            new Place("三里屯生活广场", "三里屯路19号", "北京市", "朝阳区", 39.93830, 116.46130),
            new Place("望京创意园", "望京街10号", "北京市", "朝阳区", 40.00290, 116.48670),
            new Place("朝阳公园南门", "朝阳公园南路1号", "北京市", "朝阳区", 39.94010, 116.48320),
            new Place("北京南站", "车站路12号", "北京市", "丰台区", 39.87110, 116.38550),
            new Place("丰台科技园", "汉威路6号", "北京市", "丰台区", 39.83210, 116.29560),
            new Place("人民广场商厦", "南京东路88号", "上海市", "黄浦区", 31.23780, 121.48200),
            new Place("陆家嘴金融中心", "世纪大道100号", "上海市", "浦东新区", 31.24150, 121.51180),
            new Place("徐家汇购物中心", "虹桥路1号", "上海市", "徐汇区", 31.20040, 121.44350),
            new Place("静安寺广场", "南京西路1699号", "上海市", "静安区", 31.22980, 121.45250)));

    /** Position reported when "errand.location" is unset or unreadable: 中关村科技大厦. */
    public static final double DEFAULT_LAT = 39.98390;
    public static final double DEFAULT_LNG = 116.31820;

    private PlaceTable() {
    }

    /** The device position: "errand.location" as {lat, lng}, or the default point. */
    public static double[] devicePosition() {
        String value = System.getProperty(LOCATION_PROPERTY);
        if (value != null) {
            String[] parts = value.split(",");
            if (parts.length == 2) {
                try {
                    double lat = Double.parseDouble(parts[0].trim());
                    double lng = Double.parseDouble(parts[1].trim());
                    if (Math.abs(lat) <= 90 && Math.abs(lng) <= 180) {
                        return new double[]{lat, lng};
                    }
                } catch (NumberFormatException ignored) {
                    // fall through to the default
                }
            }
        }
        return new double[]{DEFAULT_LAT, DEFAULT_LNG};
    }

    /** The place closest to the point (great-circle distance). */
    public static Place nearest(double lat, double lng) {
        Place best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Place p : PLACES) {
            double d = distanceMetres(lat, lng, p.lat, p.lng);
            if (d < bestDistance) {
                bestDistance = d;
                best = p;
            }
        }
        return best;
    }

    /**
     * Places of the city (any city when city is empty) whose name or street address holds the
     * keyword, or whose name or full address the keyword holds (so a reverse-geocoded address
     * finds its place). A blank keyword matches nothing.
     */
    public static List<Place> search(String keyword, String city) {
        List<Place> found = new ArrayList<>();
        String key = keyword == null ? "" : keyword.trim();
        if (key.isEmpty()) return found;
        String wantedCity = cityKey(city);
        for (Place p : PLACES) {
            if (!wantedCity.isEmpty() && !wantedCity.equals(cityKey(p.city))) continue;
            if (p.name.contains(key) || p.address.contains(key)
                    || key.contains(p.name) || key.contains(p.fullAddress())) {
                found.add(p);
            }
        }
        return found;
    }

    /** The first place of each district of the city (any when empty) whose name holds the keyword. */
    public static List<Place> districts(String keyword, String city) {
        List<Place> found = new ArrayList<>();
        String key = keyword == null ? "" : keyword.trim();
        String wantedCity = cityKey(city);
        List<String> seen = new ArrayList<>();
        for (Place p : PLACES) {
            if (key.isEmpty() || !p.district.contains(key) || seen.contains(p.city + p.district)) continue;
            if (!wantedCity.isEmpty() && !wantedCity.equals(cityKey(p.city))) continue;
            seen.add(p.city + p.district);
            found.add(p);
        }
        return found;
    }

    /** "北京市" and "北京" name the same city. */
    private static String cityKey(String city) {
        String c = city == null ? "" : city.trim();
        return c.endsWith("市") ? c.substring(0, c.length() - 1) : c;
    }

    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2)
                + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371000.0 * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }
}
