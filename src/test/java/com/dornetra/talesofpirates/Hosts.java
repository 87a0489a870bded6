package com.dornetra.talesofpirates;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import standin.StandInServers;

/** What the tests share: the stand-in servers, the engine stand-in, waiting on the main looper. */
final class Hosts {
    /** A fresh copy of the stand-in's alerts file for each test, which tests may add alerts to. */
    static final File ALERTS = new File("target/test-alerts.jsonl");
    private static boolean sStarted;

    private Hosts() {}

    static synchronized void servers() throws Exception {
        System.loadLibrary(KopStrCrypt.d(66));
        Files.copy(new File("stubs/data/alerts.jsonl").toPath(), ALERTS.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (sStarted) return;
        System.setProperty("standin.alerts", ALERTS.getPath());
        try {
            StandInServers.start();
        } catch (BindException alreadyUp) {
            // another sandbox of this JVM started them
        }
        sStarted = true;
    }

    static String engineLog() throws Exception {
        File f = new File(System.getenv("KOP_ENGINE_LOG"));
        return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The text field of the engine stand-in, as its last log line that shows it. */
    static String engineText() throws Exception {
        String log = engineLog();
        int i = log.lastIndexOf(" text=");
        return i < 0 ? "" : log.substring(i + 6, log.indexOf('\n', i));
    }

    static void waitFor(String what, BooleanSupplier cond) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!cond.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(getMainLooper()).idle();
        assertTrue("timed out waiting for " + what, cond.getAsBoolean());
    }

    static TextView findText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findText(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        f.delete();
    }
}
