/*
 * Checks the module and MainService from the outside, by JS method name, through HostExample's
 * shared app, service controller, player and vibrator helpers. Each test calls start() first, then
 * drives module calls and advances the main looper clock. This lets the scheduled vibration and
 * playback be observed at fixed times.
 */
package com.normetec.dxsc;

import static com.normetec.dxsc.HostExample.app;
import static com.normetec.dxsc.HostExample.call;
import static com.normetec.dxsc.HostExample.player;
import static com.normetec.dxsc.HostExample.start;
import static com.normetec.dxsc.HostExample.vibrator;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DxscTest {

    /**
     * Advances the main looper clock by whole seconds and runs every task that falls due in that
     * span.
     */
    private static void idleSeconds(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void appStartKeepsApplicationAndStartsServiceWithoutPlaying() throws Exception {
        start();
        assertSame(app, HookProxy.getApplication());
        // player() reads from the service controller, so this passing also shows start() created
        // MainService.
        assertNull(player());
    }

    @Test
    public void vibrateVibratesOnce() throws Exception {
        assertTrue(call(start(), "vibrate"));
        assertArrayEquals(new long[] {300, 200, 300, 200}, shadowOf(vibrator()).getPattern());
        // A repeat index of -1 tells Vibrator to play the pattern once without looping.
        assertEquals(-1, shadowOf(vibrator()).getRepeat());
    }

    @Test
    public void playLoopsOnRingStreamVibratingEverySecondAndIgnoresSecondPlay() throws Exception {
        Object module = start();
        call(module, "playRingMusic");
        idleSeconds(1);
        MediaPlayer player = player();
        assertTrue(player.isPlaying() && player.isLooping());
        assertEquals(AudioManager.STREAM_RING, shadowOf(player).getTheAudioStreamType());
        File file = new File(app.getFilesDir(), "notice.mp3");
        // The module plays a copy of the raw resource from the files directory, so the copy must
        // match the source size byte for byte.
        assertEquals(Files.size(Paths.get("src/main/res/raw/notice.mp3")), file.length());
        // Cancelling first means a vibration seen one second later must be a new one from the
        // repeating schedule.
        vibrator().cancel();
        idleSeconds(1);
        assertArrayEquals(new long[] {400, 200, 200, 200}, shadowOf(vibrator()).getPattern());
        assertTrue(shadowOf(vibrator()).isVibrating());

        call(module, "playRingMusic");
        // A second play while one is running keeps the same MediaPlayer instead of making another.
        assertSame(player, player());

        // The copy is made once; a later play reuses the file.
        call(module, "stopRingMusic");
        // Shrinking the copy to one byte makes any recopy visible as a length change.
        Files.write(file.toPath(), new byte[] {1});
        call(module, "playRingMusic");
        assertEquals(1, file.length());
    }

    @Test
    public void stopReleasesPlayerAndVibrationStopsAsDoesDestroy() throws Exception {
        Object module = start();
        call(module, "stopRingMusic");
        assertNull(player());

        call(module, "playRingMusic");
        idleSeconds(1);
        MediaPlayer player = player();
        call(module, "stopRingMusic");
        // END is the released state, so stop both releases the player and clears the field.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(player());
        idleSeconds(1);
        vibrator().cancel();
        idleSeconds(2);
        // No vibration after two more seconds shows the repeating schedule ended with the stop.
        assertFalse(shadowOf(vibrator()).isVibrating());

        // A play half a second after a stop leaves one vibration loop, not the old one too.
        call(module, "playRingMusic");
        call(module, "stopRingMusic");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        call(module, "playRingMusic");
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        // This check lands at the one-second mark after the first play, when that play's tick
        // would fire, so a loop left over from it would show as vibrating.
        assertFalse(shadowOf(vibrator()).isVibrating());
        player = player();
        HostExample.service.destroy();
        // Destroying the service releases the player just as stop does.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void failedMediaShowsToastAndLeavesNoPlayerSoLaterPlayRetries() throws Exception {
        Object module = start();
        String path = new File(app.getFilesDir(), "notice.mp3").getAbsolutePath();
        // Makes setting the copied file as data source throw IOException, so the play fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException());
        call(module, "playRingMusic");
        assertEquals("音乐播放失败！", ShadowToast.getTextOfLatestToast());
        assertNull(player());

        // The reset clears both the injected exception and the media info provider, so device()
        // must register the provider again before the retry.
        ShadowMediaPlayer.resetStaticState();
        HostExample.device();
        call(module, "playRingMusic");
        idleSeconds(1);
        assertTrue(player().isPlaying());
    }

    @Test
    public void bootBroadcastStartsService() throws Exception {
        start();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling runs the boot receiver, which puts a start request for MainService in the queue
        // that getNextStartedService reads.
        ShadowLooper.idleMainLooper();
        assertEquals(MainService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
