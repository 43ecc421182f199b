/*
 * Runs when the app is created: stores the Application in a static field for DxscModule, then
 * starts MainService with no action.
 */
package com.normetec.dxsc;

import android.app.Application;
import android.content.Intent;

import io.dcloud.feature.uniapp.utils.UniLogUtils;
import io.dcloud.weex.AppHookProxy;

public class HookProxy implements AppHookProxy {

    /**
     * Null until onCreate runs, so getApplication callers depend on that order.
     */
    private static Application application;

    private static final String TAG = "HookProxy";

    public static Application getApplication() {
        return application;
    }

    @Override
    public void onCreate(Application app) {
        application = app;
        UniLogUtils.d(TAG, "onCreate: 应用启动了！！！");
        app.startService(new Intent(app, MainService.class));
    }
}
