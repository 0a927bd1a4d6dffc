// Stand-in for the Baidu map SDK's SuggestionResult (the SDK is not served by any reachable
// registry): the matching places, each as city, district, key (the place's name) and pt, and
// areas, whose key is the area's name and whose pt is null.
package com.baidu.mapapi.search.sug;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class SuggestionResult {

    public static class SuggestionInfo {
        public String key;
        public String city;
        public String district;
        public LatLng pt;
    }

    private final List<SuggestionInfo> suggestions;

    SuggestionResult(List<SuggestionInfo> suggestions) {
        this.suggestions = suggestions;
    }

    /** The matches in place-table order; empty when nothing matched. */
    public List<SuggestionInfo> getAllSuggestions() {
        return suggestions;
    }
}
