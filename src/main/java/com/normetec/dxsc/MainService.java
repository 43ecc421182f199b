/*
 * Plays a looping ringtone copied from a raw resource and vibrates each second while it plays.
 * onStartCommand dispatches on the intent action. PLAY_MUSIC copies the file if needed and
 * prepares a MediaPlayer; once it is prepared, it starts playback and schedules the vibration
 * runnable. STOP_MUSIC cancels the runnable and releases the player. The mediaPlayer field is the
 * shared state: non-null means a player exists, and both the runnable and repeated PLAY_MUSIC
 * calls check it.
 */
package com.normetec.dxsc;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.widget.Toast;

import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainService extends Service {
    public static final String PLAY_MUSIC = "dxsc.intent.PLAY_MUSIC";
    public static final String STOP_MUSIC = "dxsc.intent.STOP_MUSIC";
    private static final String TAG = "Service";
    private MediaPlayer mediaPlayer;
    /**
     * Main-looper handler, so the vibration runs on the main thread, where the service callbacks
     * also run.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Vibrates every second while a player exists; STOP_MUSIC removes the pending run, and once
     * onDestroy clears mediaPlayer, the next run stops reposting itself.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer!=null){
                // 震动
                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                // Wait 400, vibrate 200, wait 200, vibrate 200: 1000 ms in total, matching the
                // repost delay below.
                long[] pattern = {400, 200, 200, 200};
                vibrator.vibrate(pattern, -1);
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        UniLogUtils.i("服务启动了！");
    }

    private synchronized File getAndCheckFile(){
        // The player is given this internal-storage copy rather than the raw resource.
        File newFile = new File(getFilesDir(), "notice.mp3");
        // The copy is made once; later calls reuse the existing file.
        if (newFile.exists()) return newFile;
        InputStream inputStream = getResources().openRawResource(R.raw.notice);
        try(FileOutputStream outputStream = new FileOutputStream(newFile)) {
            // Copies in 1 MiB chunks until read returns -1.
            byte[] bytes = new byte[1024*1024];
            int count;
            while ((count=inputStream.read(bytes))>-1) outputStream.write(bytes, 0, count);
            outputStream.flush();
        } catch (IOException e) {
            // Deletes the partial file so the exists check above won't reuse it; null tells the
            // caller the copy failed.
            newFile.delete();
            newFile = null;
        }
        try {
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return newFile;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        Log.d(TAG, "onStartCommand: "+action);
        if (action != null) {
            if (action.equals(PLAY_MUSIC)) {
                // Only one player at a time; a repeated PLAY_MUSIC is ignored.
                if (mediaPlayer==null){
                    File file = getAndCheckFile();
                    if (file!=null) {
                        try {
                            mediaPlayer = new MediaPlayer();
                            // Ring stream, so playback follows the ringer volume.
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                            mediaPlayer.setDataSource(file.getAbsolutePath());
                            mediaPlayer.setLooping(true);
                            // Playback and vibration begin only when this listener fires.
                            mediaPlayer.setOnPreparedListener(player -> {
                                mediaPlayer.start();
                                handler.postDelayed(runnable, 1000);
                            });
                            mediaPlayer.prepare();
                        } catch (IOException e) {
                            e.printStackTrace();
                            // Frees a half-built player and clears the field so a later PLAY_MUSIC
                            // can retry.
                            if (mediaPlayer!=null) mediaPlayer.release();
                            mediaPlayer = null;
                            Toast.makeText(this, "音乐播放失败！", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, "音乐播放拷贝失败，请检查是否将文件放入规定的目录下！", Toast.LENGTH_LONG).show();
                    }

                }
            } else if (action.equals(STOP_MUSIC)) {
                // Cancels any queued vibration first; this is harmless when none is pending.
                handler.removeCallbacks(runnable);
                if (mediaPlayer!=null){
                    // stop() is called only while playing; release() frees the player either way,
                    // and null lets PLAY_MUSIC build a new one.
                    if (mediaPlayer.isPlaying()) mediaPlayer.stop();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        }
        // The default result keeps the service sticky; a restart delivers a null intent, which is
        // handled above.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player if the service is destroyed while one exists.
        if (mediaPlayer!=null){
            if (mediaPlayer.isPlaying()) mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

}
