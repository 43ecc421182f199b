/*
 * Does the host's part of the app. It reads the plugin config from package.json, runs the hook
 * class's onCreate, and builds the plugin module by reflection. It then delivers every
 * started-service intent to one MainService controller kept in the static service field. start()
 * must run before call, player or vibrator, since they read the app and service it sets. run()
 * replays the module calls and boot events named in the events system property and prints the ring
 * and vibration state each second.
 */
package com.normetec.dxsc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.weex.AppHookProxy;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Example that does the uni-app host's part under Robolectric, Android's stand-in here:
 * mvn test -Dtest=HostExample -Devents=vibrate,playRingMusic,stopRingMusic,boot
 * Its media info for the data source stands in for the device's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    static Application app;
    static ServiceController<MainService> service;

    /** App start: reads package.json, calls the hooks class, creates the module. */
    static Object start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Cleared so the next delivered intent builds a fresh MainService, rather than reusing a
        // controller from an earlier start.
        service = null;
        device();
        JSONObject android = new JSONObject(new String(Files.readAllBytes(Paths.get("package.json"))))
                .getJSONObject("_dp_nativeplugin").getJSONObject("android");
        ((AppHookProxy) Class.forName(android.getString("hooksClass")).newInstance()).onCreate(app);
        // The hook may start MainService during onCreate, and this hands that intent over before
        // the module exists.
        deliver();
        // Only the first plugins entry is built, through its no-argument constructor.
        return Class.forName(android.getJSONArray("plugins").getJSONObject(0).getString("class")).newInstance();
    }

    /** The device's decoder: media info for any data source. */
    static void device() {
        // Every data source gets 2000 ms duration and zero preparation delay, so prepare succeeds
        // at once whatever the path.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /** A JS call: runs the @UniJSMethod method of that name; false where there is none. */
    static boolean call(Object module, String name) throws Exception {
        // getMethods lists public methods only, and the first one with a matching name and the
        // annotation is invoked with no arguments.
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(UniJSMethod.class)) {
                method.invoke(module);
                // Delivering after each call passes on any service start the method asked for.
                deliver();
                return true;
            }
        }
        return false;
    }

    /** Hands each started-service intent to the one MainService, as Android would. */
    static void deliver() {
        // Drains the queue, so several intents all reach the same controller, which is created
        // only for the first.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            System.out.println("MainService started, action " + intent.getAction());
            if (service == null) service = Robolectric.buildService(MainService.class).create();
            // Zero is passed for both the flags and the start id.
            service.withIntent(intent).startCommand(0, 0);
        }
    }

    static MediaPlayer player() throws Exception {
        // Reads MainService's private mediaPlayer field, which throws NullPointerException if no
        // service was delivered yet.
        Field field = MainService.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(service.get());
    }

    static Vibrator vibrator() {
        return app.getSystemService(Vibrator.class);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        Object module = start();
        // An empty or missing property splits into one empty name, which matches no method, so it
        // prints the no-method line and moves on.
        for (String event : System.getProperty("events", "").split(",")) {
            System.out.println("== " + event);
            if (event.equals("boot")) {
                app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
                ShadowLooper.idleMainLooper();
                // The broadcast's receiver only queues a service start, so it must be delivered
                // here like a module call's.
                deliver();
            } else if (!call(module, event)) {
                System.out.println("no JS method " + event + ", nothing called");
                continue;
            }
            // Samples the state three times, one second apart, so repeating vibrations and
            // playback show up over time.
            for (int second = 1; second <= 3; second++) {
                ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
                MediaPlayer player = player();
                String ring = player == null ? "no ring" : "ring player @" + System.identityHashCode(player)
                        + " playing " + player.isPlaying() + ", looping " + player.isLooping() + ", ring stream "
                        + (shadowOf(player).getTheAudioStreamType() == AudioManager.STREAM_RING);
                System.out.println("+" + second + "s vibration " + Arrays.toString(shadowOf(vibrator()).getPattern())
                        + (shadowOf(vibrator()).isVibrating() ? " on, " : " off, ") + ring);
            }
            // File.length reports 0 until the module has copied notice.mp3, and the latest toast
            // text is null when none was shown.
            System.out.println("notice.mp3 " + new File(app.getFilesDir(), "notice.mp3").length() + " bytes, "
                    + ShadowToast.shownToastCount() + " toasts, last: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
