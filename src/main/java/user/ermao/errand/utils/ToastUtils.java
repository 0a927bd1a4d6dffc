/*
 * Shows a short Toast; a null context or a null message makes it do nothing instead of failing.
 */
package user.ermao.errand.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast 工具
 */
public class ToastUtils {

    /**
     * 显示短时 Toast（须在主线程调用）
     */
    public static void showShortToast(Context context, String msg) {
        if (context == null || msg == null) {
            return;
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
