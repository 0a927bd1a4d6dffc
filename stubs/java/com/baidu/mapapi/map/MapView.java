// Stand-in for the Baidu map SDK's MapView (a renderer, not rebuilt; the SDK is not served by any
// reachable registry): a plain view, constructible from XML with android:layout_* attributes
// only, that draws no tiles, owns one BaiduMap (getMap()) and passes touches to it.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final BaiduMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        map = new BaiduMap(context.getResources().getDisplayMetrics().density);
        setBackgroundColor(Color.rgb(0xEE, 0xEB, 0xE3));
        setClickable(true);
    }

    public BaiduMap getMap() {
        return map;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        map.onViewTouch(event);
        return true;
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.destroy();
    }
}
