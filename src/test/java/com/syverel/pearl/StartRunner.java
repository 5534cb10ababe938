/*
 * Runs the real app under Robolectric against a MusicServer on a temporary copy of the example
 * data, then registers through the settings activity the way a user would. The Host.serve() calls
 * let queued work and activity changes finish before the next screen is used. The loop then
 * advances in real time, printing new trace lines and a snapshot of main's labels each second, and
 * ends with the server's request counts.
 */
package com.syverel.pearl;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import musicserver.MusicServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start command: runs the app as Android would under Robolectric, beside the music server
 * stand-in with a copy of its example data, registers the device through the settings screen, taps
 * play and prints main's screen each second for -Dstart.seconds of real time.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRunner {
    @Test
    public void start() throws Exception {
        // Run length in seconds, 60 unless the start.seconds system property sets it.
        int seconds = Integer.getInteger("start.seconds", 60);
        // The copy keeps the example data unchanged, and port 0 lets the system pick a free port.
        MusicServer server = MusicServer.start(copy(new File("stubs/musicserver/data")), 0);
        MusicServer.trustInThisJvm();
        System.out.println("Music server stand-in at " + server.host());
        Host.launch();
        main m = Host.activity(main.class);
        // Opening the first menu item is expected to bring up the settings activity fetched below.
        shadowOf(m).clickMenuItem(0);
        Host.serve();
        settings s = Host.activity(settings.class);
        ((EditText) s._edittexthost.getObject()).setText("https://" + server.host() + "/");
        ((EditText) s._edittextdeviceid.getObject()).setText(System.getProperty("start.deviceid", "SHOP-1"));
        ((EditText) s._edittexttoken.getObject()).setText(System.getProperty("start.token", "demo-token"));
        ((View) s._buttonok.getObject()).performClick();
        Host.serve();
        ((View) m._labelcontrol.getObject()).performClick();
        int traced = 0;
        for (int t = 1; t <= seconds; t++) {
            Host.runRealTime(1000);
            java.util.List<?> trace = (java.util.List<?>) starter._rboxplayer._store._get("TraceLogData", new java.util.ArrayList<Object>(), starter._rboxplayer._storepassword);
            // Prints only the lines added since the last second. Math.min handles a log that
            // shrank, for example after a post emptied it.
            for (int i = Math.min(traced, trace.size()); i < trace.size(); i++) {
                System.out.println("      trace: " + trace.get(i));
            }
            traced = trace.size();
            long clock = starter._rboxplayer._clientdatetime;
            System.out.println(String.format("%3ds | client %s %s | %s | %s | %s | msg: %s | title: %s | %s %d%% | [%s]", t,
                    anywheresoftware.b4a.keywords.DateTime.Date(clock), anywheresoftware.b4a.keywords.DateTime.Time(clock),
                    text(m._labelversion), text(m._labelmode), text(m._labelcache), text(m._labelmessage),
                    text(m._labeltitle), text(m._labeltime),
                    ((ProgressBar) m._progressbarposition.getObject()).getProgress(), text(m._labelcontrol)));
        }
        System.out.println("Server received: ack " + server.received("ack").size() + ", history "
                + server.received("histlogging").size() + ", status " + server.received("status").size());
        server.stop();
    }

    static String text(anywheresoftware.b4a.AbsObjectWrapper<?> label) {
        return String.valueOf(((TextView) label.getObject()).getText());
    }

    /**
     * Files.walk visits each directory before its contents, so directories are always created
     * before files are copied into them.
     */
    static File copy(File from) throws Exception {
        Path to = Files.createTempDirectory("musicdata");
        try (Stream<Path> files = Files.walk(from.toPath())) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // The path is relativized and then resolved as a string, which rebuilds the same
                // layout under the temporary root.
                Path q = to.resolve(from.toPath().relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(q);
                } else {
                    Files.copy(p, q);
                }
            }
        }
        return to.toFile();
    }
}
