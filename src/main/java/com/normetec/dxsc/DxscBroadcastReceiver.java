/*
 * Responds to any broadcast it is registered for by logging its action and starting MainService
 * with no action, which only ensures the service is running.
 */
package com.normetec.dxsc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class DxscBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "DxscBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "onReceive: 收到广播~！"+ intent.getAction());
        // 启动后台服务
        context.startService(new Intent(context, MainService.class));
    }
}
