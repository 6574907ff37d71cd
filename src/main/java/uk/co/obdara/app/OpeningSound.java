/*
 * Plays one preloaded clip through a single-stream SoundPool. The constructor starts an
 * asynchronous load, and ready becomes true only when the callback reports status 0 for this pool
 * and sound id. play does nothing before that, after release, in silent or vibrate ringer modes,
 * or when music volume is 0. release is permanent, and a setup exception also triggers it.
 */
package uk.co.obdara.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;

public final class OpeningSound {
    private final AudioManager audio;
    private SoundPool pool;
    private int soundId;
    private int streamId;
    private boolean ready;
    private boolean closed;

    public OpeningSound(Context context) {
        Context app = context.getApplicationContext();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            pool = new SoundPool.Builder()
                    .setMaxStreams(1)
                    .setAudioAttributes(attributes)
                    .build();
            pool.setOnLoadCompleteListener((soundPool, id, status) -> {
                // Ignores late callbacks that arrive after release or refer to a different sound.
                if (!closed && soundPool == pool && id == soundId) ready = status == 0;
            });
            soundId = pool.load(app, R.raw.pack_open, 1);
        } catch (RuntimeException ignored) {
            release();
        }
    }

    public void play() {
        if (closed || pool == null || !ready || audio == null) return;
        try {
            if (audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL
                    || audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) return;
            // Stops the previous stream so a replay restarts the sound instead of competing for
            // the single stream.
            stop();
            streamId = pool.play(soundId, 0.72f, 0.72f, 1, 0, 1f);
        } catch (RuntimeException ignored) {
            // Playback failures are ignored.
        }
    }

    public void stop() {
        if (pool != null && streamId != 0) {
            try { pool.stop(streamId); } catch (RuntimeException ignored) { }
        }
        // Zero means no stream is playing.
        streamId = 0;
    }

    public void release() {
        closed = true;
        ready = false;
        stop();
        if (pool != null) {
            try { pool.release(); } catch (RuntimeException ignored) { }
            pool = null;
        }
    }
}
