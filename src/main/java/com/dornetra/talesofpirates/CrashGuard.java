/*
 * Records uncaught Java exceptions into a small report file in app-private storage and later shows
 * that report once in a dialog. installEarly swaps in a default uncaught-exception handler that
 * overwrites the file and then hands the exception to the handler it replaced.
 * showPendingCrashIfAny reads the same file and compares a fingerprint of it with a value kept in
 * SharedPreferences. It offers Copy and Close buttons, and either button records the fingerprint
 * so the report is not shown again.
 */
package com.dornetra.talesofpirates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.system.Os;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * CrashGuard: early Java crash handler + sticky on-device crash report.
 *
 * - Writes a small report file (no root needed).
 * - Can show it in a dialog, once per report.
 *
 * File name and preference keys come from KopStrCrypt.
 */
public final class CrashGuard {
    private CrashGuard() {}

    /**
     * Makes installEarly run its body only once per process, even though it is public and may be
     * called from several places.
     */
    private static volatile boolean sInstalled = false;

    public static void installEarly(final Context ctx) {
        if (ctx == null) return;
        if (sInstalled) return;
        sInstalled = true;

        try {
            final File dir = ctx.getFilesDir();
            if (dir == null) return;
            if (!dir.exists()) dir.mkdirs();

            // Built from the same KopStrCrypt.d(38) name as in showPendingCrashIfAny, so the
            // dialog reads the exact file this handler writes.
            final File crashFile = new File(dir, KopStrCrypt.d(38));

            // Publish the crash file path through an environment variable
            try {
                // The absolute path goes into the process environment with overwrite enabled.
                // Failures are swallowed so the Java handler is still installed.
                Os.setenv(KopStrCrypt.d(39), crashFile.getAbsolutePath(), true);
            } catch (Throwable ignored) {
            }

            // Captured before the replacement so it can be chained afterwards; it may be null if
            // no default handler was set.
            final Thread.UncaughtExceptionHandler prev = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    try {
                        StringBuilder sb = new StringBuilder();
                        sb.append("DreamKOP Java Crash [w1047-r43]\n");
                        sb.append("abi=").append(Build.CPU_ABI).append("\n");
                        sb.append("thread=").append(t != null ? t.getName() : "?").append("\n");
                        sb.append("error=").append(e != null ? e.toString() : "null").append("\n");
                        if (e != null) {
                            StackTraceElement[] st = e.getStackTrace();
                            // Caps the trace at 12 frames to keep the report short: a 40-frame
                            // trace writes 12 lines, and a null stack array writes none.
                            int n = (st != null) ? Math.min(st.length, 12) : 0;
                            for (int i = 0; i < n; i++) {
                                sb.append("  at ").append(st[i].toString()).append("\n");
                            }
                        }

                        // Opened with append=false, so each crash truncates the file and only the
                        // most recent report survives.
                        FileOutputStream fos = new FileOutputStream(crashFile, false);
                        try {
                            fos.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                        } finally {
                            fos.close();
                        }
                    } catch (Throwable ignored) {
                    }

                    // Called after the file is closed, so whatever the previous handler does (such
                    // as ending the process) happens only after the report is on disk.
                    if (prev != null) {
                        prev.uncaughtException(t, e);
                    }
                }
            });

        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads at most maxBytes from the start of f as UTF-8. Any error yields "", which the caller
     * treats as nothing to show.
     */
    private static String readSmall(File f, int maxBytes) {
        try {
            // Example: a 5000-byte file with maxBytes 2048 allocates and reads 2048 bytes. An
            // empty file gives a zero-length buffer and "".
            int n = (int) Math.min(f.length(), maxBytes);
            byte[] buf = new byte[n];
            FileInputStream fis = new FileInputStream(f);
            try {
                int off = 0;
                while (off < n) {
                    int r = fis.read(buf, off, n - off);
                    // Stops at end of stream, so a file that shrank after length() was taken
                    // returns only the bytes actually read.
                    if (r <= 0) break;
                    off += r;
                }
                return new String(buf, 0, off, StandardCharsets.UTF_8);
            } finally {
                fis.close();
            }
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * One-shot dialog for a pending crash report.
     * A stored watermark prevents showing the same crash repeatedly.
     */
    public static void showPendingCrashIfAny(final Activity act) {
        if (act == null) return;
        try {
            final File dir = act.getFilesDir();
            if (dir == null) return;
            final File crashFile = new File(dir, KopStrCrypt.d(38));
            if (!crashFile.exists() || crashFile.length() <= 0) return;

            // Watermark = lastModified+length
            final String wm = crashFile.lastModified() + ":" + crashFile.length();
            final SharedPreferences sp = act.getSharedPreferences(KopStrCrypt.d(40), Context.MODE_PRIVATE);
            final String key = KopStrCrypt.d(41);
            // The "" default never equals a real watermark, which always contains ':'. So a report
            // that was never acknowledged is shown.
            if (wm.equals(sp.getString(key, ""))) return;

            final String report = readSmall(crashFile, 2048);
            if (report == null || report.length() == 0) return;

            // The caller may not be on the main thread, and dialogs must be built there.
            act.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        // Skips the dialog when the activity is closing; no watermark is stored
                        // then, so the report is offered again later.
                        if (act.isFinishing()) return;
                        AlertDialog.Builder b = new AlertDialog.Builder(act);
                        b.setTitle("DreamKOP Crash Report (w1047-r43)");
                        b.setMessage(report);
                        b.setCancelable(true);

                        b.setPositiveButton("Copy", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // The watermark is stored only from the buttons. Dismissing
                                    // with back or an outside tap (cancelable) stores nothing, so
                                    // the same report reappears on the next call.
                                    sp.edit().putString(key, wm).apply();
                                    ClipboardManager cm = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (cm != null) {
                                        cm.setPrimaryClip(ClipData.newPlainText("DreamKOP Crash", report));
                                    }
                                    Toast.makeText(act, "Crash report copied", Toast.LENGTH_SHORT).show();
                                } catch (Throwable ignored) {}
                            }
                        });

                        b.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                try {
                                    sp.edit().putString(key, wm).apply();
                                } catch (Throwable ignored) {}
                            }
                        });

                        b.show();
                    } catch (Throwable ignored) {
                    }
                }
            });

        } catch (Throwable ignored) {
        }
    }
}
