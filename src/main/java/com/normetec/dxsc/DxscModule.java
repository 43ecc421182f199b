/*
 * Exposes three methods to the uni-app JavaScript side. One vibrates directly, and two send
 * PLAY_MUSIC or STOP_MUSIC intents to MainService, which owns the looping ringtone. All of them
 * use the Application that HookProxy stored at startup.
 */
package com.normetec.dxsc;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class DxscModule extends UniModule {

    private static final String TAG = "DxscModule";

    @UniJSMethod(uiThread = true)
    public void vibrate() {
        Application application = HookProxy.getApplication();
        Vibrator vibrator = (Vibrator) application.getSystemService(Context.VIBRATOR_SERVICE);
        // Durations in milliseconds, alternating off and on: wait 300, vibrate 200, wait 300,
        // vibrate 200; repeat index -1 plays it once.
        long[] pattern = {300, 200, 300, 200};
        vibrator.vibrate(pattern, -1);
    }

    @UniJSMethod(uiThread = true)
    public void playRingMusic() {
        Application application = HookProxy.getApplication();
        Intent intent = new Intent(application, MainService.class);
        intent.setAction(MainService.PLAY_MUSIC);
        // startService delivers the action to MainService.onStartCommand; a PLAY_MUSIC sent while
        // a player exists is ignored there.
        application.startService(intent);
    }

    @UniJSMethod(uiThread = true)
    public void stopRingMusic() {
        Application application = HookProxy.getApplication();
        Intent intent = new Intent(application, MainService.class);
        intent.setAction(MainService.STOP_MUSIC);
        application.startService(intent);
    }
}
