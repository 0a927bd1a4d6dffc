package user.ermao.errand;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import org.xutils.x;

import java.util.ArrayList;
import java.util.Stack;

/**
 * 应用入口：保存全局 Context，管理已打开的 Activity，初始化 xUtils
 */
public class SDApplication extends Application {

    //全局 Context（Application 本身），onCreate 中赋值
    public static Context context;

    //已创建的 Activity，BaseActivity.onCreate 中入栈
    public static Stack<Activity> activityStack = new Stack<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        //初始化 xUtils（图片加载）
        x.Ext.init(this);
    }

    /**
     * 获取全局 Context
     */
    public static Context getAppContext() {
        return context;
    }

    /**
     * 关闭所有 Activity 并清空栈（退出应用）
     */
    public static void finishAllActivity() {
        //遍历副本，避免 finish 过程中栈被修改
        for (Activity activity : new ArrayList<Activity>(activityStack)) {
            if (activity != null && !activity.isFinishing()) {
                activity.finish();
            }
        }
        activityStack.clear();
    }
}
