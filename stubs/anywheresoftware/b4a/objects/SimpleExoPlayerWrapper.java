// Plain stand-in for the sound device (not a real player), written from this project's callers:
// a source that can be read "plays" for a length worked out from its bytes on the main looper's clock.
package anywheresoftware.b4a.objects;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import anywheresoftware.b4a.BA;

import java.io.File;
import java.nio.file.Files;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class SimpleExoPlayerWrapper {
    /** 128 kbit/s: 16 bytes make one millisecond. */
    private static final double BYTES_PER_MS = 16;
    private static OkHttpClient http;

    private final Handler main = new Handler(Looper.getMainLooper());
    private BA ba;
    private String eventName;
    private volatile int generation;
    private double duration;        // ms, 0 until the source has been read
    private double position;        // ms played before the current run of the clock
    private long startedAt;         // uptime when Play started the clock
    private boolean playing;
    private boolean loaded;           // the source has been read and its length is known
    private final Runnable end = new Runnable() {
        public void run() {
            playing = false;
            position = duration;
            ba.raiseEvent(SimpleExoPlayerWrapper.this, eventName + "_complete");
        }
    };

    /** What CreateFileSource / CreateUriSource give: a file or a URL to read. */
    public static class Source {
        final File file;
        final String url;

        Source(File file, String url) {
            this.file = file;
            this.url = url;
        }

        byte[] read() throws Exception {
            if (file != null)
                return Files.readAllBytes(file.toPath());
            synchronized (SimpleExoPlayerWrapper.class) {
                if (http == null)
                    http = new OkHttpClient();
            }
            try (Response r = http.newCall(new Request.Builder().url(url).build()).execute()) {
                if (!r.isSuccessful())
                    throw new java.io.IOException("HTTP " + r.code() + " for " + url);
                return r.body().bytes();
            }
        }

        public String toString() {
            return file != null ? file.getPath() : url;
        }
    }

    public void Initialize(BA ba, String eventName) {
        this.ba = ba;
        this.eventName = eventName.toLowerCase();
    }

    public Object CreateFileSource(String dir, String fileName) {
        return new Source(new File(dir, fileName), null);
    }

    public Object CreateUriSource(String uri) {
        if (uri.startsWith("file://"))
            return new Source(new File(android.net.Uri.parse(uri).getPath()), null);
        return new Source(null, uri);
    }

    /** Reads the source on a background thread; Error is raised on the main looper when it cannot be read. */
    public void Prepare(Object source) {
        final Source src = (Source) source;
        final int gen = ++generation;
        main.removeCallbacks(end);
        playing = false;
        loaded = false;
        position = 0;
        duration = 0;
        new Thread(new Runnable() {
            public void run() {
                try {
                    final byte[] data = src.read();
                    main.post(new Runnable() {
                        public void run() {
                            if (gen != generation)
                                return;
                            duration = Math.floor(data.length / BYTES_PER_MS);
                            // No Ready event is raised once the source is read, unlike the
                            // ExoPlayer library.
                            loaded = true;
                            if (playing)
                                scheduleEnd();
                        }
                    });
                } catch (final Exception e) {
                    main.post(new Runnable() {
                        public void run() {
                            if (gen != generation)
                                return;
                            playing = false;
                            ba.raiseEvent(SimpleExoPlayerWrapper.this, eventName + "_error",
                                    "Source error: " + src + ": " + e);
                        }
                    });
                }
            }
        }, "player-source").start();
    }

    public void Play() {
        if (playing)
            return;
        playing = true;
        startedAt = SystemClock.uptimeMillis();
        if (loaded)
            scheduleEnd();
    }

    private void scheduleEnd() {
        main.removeCallbacks(end);
        main.postAtTime(end, startedAt + (long) Math.max(0, duration - position));
    }

    public void Pause() {
        if (playing) {
            position = getPosition();
            playing = false;
        }
        main.removeCallbacks(end);
    }

    public double getPosition() {
        if (!playing)
            return position;
        double p = position + (SystemClock.uptimeMillis() - startedAt);
        return loaded ? Math.min(p, duration) : p;
    }

    public double getDuration() {
        return duration;
    }

    /** The stand-in makes no sound, so the volume is not kept. */
    public void setVolume(float volume) {
    }

}
