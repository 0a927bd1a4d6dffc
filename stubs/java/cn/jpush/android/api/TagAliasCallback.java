// Stand-in for JPush's TagAliasCallback (the push SDK is not served by any reachable registry):
// receives the answer to JPushInterface.setAliasAndTags (code 0 = success).
package cn.jpush.android.api;

import java.util.Set;

public interface TagAliasCallback {
    void gotResult(int code, String alias, Set<String> tags);
}
