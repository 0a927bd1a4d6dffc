// Stand-in for the Baidu map SDK's OnGetSuggestionResultListener (the SDK is not served by any
// reachable registry): receives SuggestionSearch's answers on the main thread.
package com.baidu.mapapi.search.sug;

public interface OnGetSuggestionResultListener {
    void onGetSuggestionResult(SuggestionResult result);
}
