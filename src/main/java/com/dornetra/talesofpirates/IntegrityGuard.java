/*
 * Blocks app start-up on a chain of self-checks, and when any check fails it shows a dialog that
 * cannot be cancelled, then ends the process. verifyOrFail runs the checks in a fixed order:
 * package name and signing certificate, debugger and debuggable flag plus a memory-map scan,
 * native library digests inside the APK and in nativeLibraryDir, one asset digest, then the
 * override files under getFilesDir. Every digest comes from sha256Stream or bytesToHex as
 * lowercase hex and is compared, ignoring case, with a constant produced by KopStrCrypt.d. Once
 * everything passes, a single daemon thread repeats the runtime checks every 15 seconds.
 * sWatchdogStarted keeps that thread from starting twice, and sTerminating stops it.
 */
package com.dornetra.talesofpirates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class IntegrityGuard {

    /**
     * Every expected value is filled from KopStrCrypt.d(index) when the class initializes. All
     * comparisons use equalsIgnoreCase, so the letter case of the stored hex does not matter.
     */
    public static final String EXPECTED_CERT_SHA256 =
            KopStrCrypt.d(0);
    public static final String EXPECTED_DATA_SHA256 =
            KopStrCrypt.d(1);
    public static final String EXPECTED_PATCH_EN_SHA256 =
            KopStrCrypt.d(2);
    public static final String EXPECTED_PATCH_SHA256 =
            KopStrCrypt.d(3);
    public static final String EXPECTED_RV_SHA256 =
            KopStrCrypt.d(4);

    // 远程版本号 URL
    public static final String REMOTE_VERSION_URL =
            KopStrCrypt.d(5);

    /**
     * Threshold for the early-accept branch in checkLocalOverrides. Only a version strictly
     * greater passes: 10395 takes the branch and 10394 does not.
     */
    public static final int EXPECTED_BASE_VER = 10394;

    /** 内置 SO 校验（多 ABI） */
    public static final String EXPECTED_KOPLANG_ARM64_SHA256 =
            KopStrCrypt.d(6);
    public static final String EXPECTED_KOPLANG_ARMV7_SHA256 =
            KopStrCrypt.d(7);
    public static final String EXPECTED_KOPLANG_X86_SHA256 =
            KopStrCrypt.d(8);

    /**
     * Set by the first startBackgroundGuard call through compareAndSet and never reset, so the
     * process runs at most one watchdog thread.
     */
    private static final AtomicBoolean sWatchdogStarted = new AtomicBoolean(false);
    /**
     * Set by showFailAndFinish. The watchdog loop reads it at the top of each iteration and exits
     * when it is true.
     */
    private static final AtomicBoolean sTerminating = new AtomicBoolean(false);

    /**
     * Masks each byte to 0..255 and pads it to two characters. For example, byte -1 becomes 255
     * and then "ff", and 0x0a becomes "a", padded to "0a". The output is always 2 * bytes.length
     * characters.
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            if (v < 0x10) sb.append('0');
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }

    /**
     * Reads the stream to its end and closes it in every case. It returns null for a null stream
     * or for any exception, including an algorithm name from d(9) that MessageDigest does not
     * know, so callers must treat null as a failure.
     */
    public static String sha256Stream(InputStream in) {
        if (in == null) {
            return null;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(KopStrCrypt.d(9));
            byte[] buffer = new byte[65536];
            int read;
            while ((read = in.read(buffer)) != -1) {
                // read may legally return 0, so only positive counts are fed to the digest.
                if (read > 0) { md.update(buffer, 0, read); }
            }
            return bytesToHex(md.digest());
        } catch (Exception e) {
            return null;
        } finally {
            try { in.close(); } catch (Exception e) { }
        }
    }

    /**
     * True means the file is now either absent or matching. A missing file passes, and a matching
     * file is kept. An unreadable or mismatching file is deleted, and the result of the delete is
     * returned. Only a failure to open the file returns false without a delete.
     */
    public static boolean checkLocalOverrideFile(File f, String expectedSha256) {
        if (!f.exists()) {
            return true;
        }
        try {
            FileInputStream fis = new FileInputStream(f);
            String got = sha256Stream(fis);
            if (got == null) {
                return f.delete();
            }
            if (expectedSha256.equalsIgnoreCase(got)) {
                return true;
            }
            return f.delete();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * flagFile is used as a directory holding the file named d(10). Only a single read of up to
     * 2048 bytes is parsed, so anything after that first chunk is ignored. The text between key
     * d(11) and endKey d(12) is trimmed and parsed as an int, and every failure path returns -1.
     */
    public static int readLocalVersion(File flagFile) {
        File f = new File(flagFile, KopStrCrypt.d(10));
        if (!f.exists()) {
            return -1;
        }
        byte[] buffer = new byte[2048];
        int len = 0;
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            len = in.read(buffer);
        } catch (Exception e) {
            return -1;
        } finally {
            if (in != null) { try { in.close(); } catch (Exception e) { } }
        }
        if (len <= 0) {
            return -1;
        }
        try {
            String content = new String(buffer, 0, len, StandardCharsets.UTF_8);
            String key = KopStrCrypt.d(11);
            String endKey = KopStrCrypt.d(12);
            int idx = content.indexOf(key);
            if (idx < 0) {
                return -1;
            }
            idx += key.length();
            int end = content.indexOf(endKey, idx);
            // Covers both a missing endKey (end is -1) and an empty value where endKey directly
            // follows the key.
            if (end <= idx) {
                return -1;
            }
            String verStr = content.substring(idx, end).trim();
            return Integer.parseInt(verStr);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The version check runs first. When localVer is above EXPECTED_BASE_VER and the CN patch
     * exists and is larger than 1024 bytes, the method returns true without any digest check.
     * Otherwise a missing or too-small CN patch causes both patch files to be deleted before the
     * digest checks, which accept missing files. localFlag is the same file readLocalVersion
     * reads, so deleting it at the end makes the next call see -1.
     */
    public static boolean checkLocalOverrides(Context ctx) {
        File filesDir = ctx.getFilesDir();
        File localPatchCn = new File(filesDir, KopStrCrypt.d(13));
        File localPatchEn = new File(filesDir, KopStrCrypt.d(14));
        File localFlag = new File(filesDir, KopStrCrypt.d(10));

        int localVer = readLocalVersion(filesDir);
        if (localVer > EXPECTED_BASE_VER) {
            boolean patchExistsAndSane = localPatchCn.exists() && localPatchCn.length() > 1024;
            if (!patchExistsAndSane) {
                if (localPatchCn.exists()) localPatchCn.delete();
                if (localPatchEn.exists()) localPatchEn.delete();
            } else {
                return true;
            }
        }
        // A false result here returns at once, so the EN file and the flag file are left
        // untouched.
        if (!LangSwitchManager.checkLocalPatchOverride(ctx, localPatchCn, EXPECTED_PATCH_SHA256, EXPECTED_PATCH_EN_SHA256)) {
            return false;
        }
        if (!checkLocalOverrideFile(localPatchEn, EXPECTED_RV_SHA256)) {
            return false;
        }
        if (localFlag.exists()) localFlag.delete();
        return true;
    }

    /**
     * A missing asset makes open throw, which yields false. The stream is closed by sha256Stream.
     */
    public static boolean verifyAsset(AssetManager am, String assetPath, String expectedSha256) {
        try {
            InputStream in = am.open(assetPath);
            String got = sha256Stream(in);
            return got != null && expectedSha256.equalsIgnoreCase(got);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Hashes the whole encoded certificate from toByteArray with the algorithm named by d(9), then
     * compares the result with EXPECTED_CERT_SHA256.
     */
    private static boolean matchesExpectedCert(Signature sig) {
        if (sig == null) {
            return false;
        }
        try {
            MessageDigest md = MessageDigest.getInstance(KopStrCrypt.d(9));
            String got = bytesToHex(md.digest(sig.toByteArray()));
            return EXPECTED_CERT_SHA256.equalsIgnoreCase(got);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Fails at once if the package name differs from d(15). On API 28 and above, more than one
     * signer is rejected and every APK contents signer must match. A null signingInfo or an empty
     * signer list falls through to the GET_SIGNATURES path, where every entry must match. Having
     * no signatures at all, or any exception, returns false.
     */
    public static boolean verifySignature(Context ctx) {
        if (ctx == null) {
            return false;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            String pkg = ctx.getPackageName();
            if (!KopStrCrypt.d(15).equals(pkg)) {
                return false;
            }
            // Android 9+：只接受“单签 + APK 内容签名者 = 期望证书”
            if (Build.VERSION.SDK_INT >= 28) {
                PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo si = null;
                if (pi != null) si = pi.signingInfo;
                if (si != null) {
                    // 拒绝多签名者
                    if (si.hasMultipleSigners()) {
                        return false;
                    }
                    // apkContentsSigners 为空数组时走 legacy signatures 校验兜底。
                    Signature[] sigs = si.getApkContentsSigners();
                    if (sigs != null && sigs.length > 0) {
                        for (Signature s : sigs) {
                            if (!matchesExpectedCert(s)) {
                                return false;
                            }
                        }
                        return true;
                    }
                }
                // si==null 或 sigs==null/空：走兼容路径（PackageInfo.signatures）
            }

            // 兼容校验（PackageInfo.signatures）
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES);
            if (pi != null && pi.signatures != null && pi.signatures.length > 0) {
                // 要求所有 signatures 对应的证书均匹配
                for (Signature s : pi.signatures) {
                    if (!matchesExpectedCert(s)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public static boolean verifyNativeLibs(Context ctx) {
        if (ctx == null) {
            return false;
        }
        ZipFile apk = null;
        try {
            ApplicationInfo app = ctx.getApplicationInfo();
            if (app == null || app.sourceDir == null) {
                return false;
            }
            apk = new ZipFile(app.sourceDir);

            // abiPaths and expected are parallel arrays: index i of one pairs with index i of the
            // other.
            String[] abiPaths = new String[] {
                KopStrCrypt.d(16),
                KopStrCrypt.d(17),
                KopStrCrypt.d(18)
            };
            String[] expected = new String[] {
                EXPECTED_KOPLANG_ARM64_SHA256,
                EXPECTED_KOPLANG_ARMV7_SHA256,
                EXPECTED_KOPLANG_X86_SHA256
            };
            // All three entries must exist in the installed APK and each must match its own
            // digest. A missing entry fails even if the device never loads that ABI.
            for (int i = 0; i < abiPaths.length; i++) {
                ZipEntry entry = apk.getEntry(abiPaths[i]);
                if (entry == null) {
                    return false;
                }
                String got = sha256Stream(apk.getInputStream(entry));
                if (got == null || !expected[i].equalsIgnoreCase(got)) {
                    return false;
                }
            }

            // 额外防护：nativeLibraryDir 内若存在该动态库，也必须是官方文件。
            if (app.nativeLibraryDir == null) {
                return true;
            }
            // The extracted library is optional: if it is absent, the check passes. If present, it
            // may match any of the three digests, since only one ABI variant is extracted onto the
            // device.
            File lib = new File(app.nativeLibraryDir, KopStrCrypt.d(19));
            if (!lib.exists() || !lib.isFile()) {
                return true;
            }
            // The FileInputStream is closed inside sha256Stream.
            String libSha = sha256Stream(new FileInputStream(lib));
            if (libSha == null) {
                return false;
            }
            boolean okLib =
                EXPECTED_KOPLANG_ARM64_SHA256.equalsIgnoreCase(libSha) ||
                EXPECTED_KOPLANG_ARMV7_SHA256.equalsIgnoreCase(libSha) ||
                EXPECTED_KOPLANG_X86_SHA256.equalsIgnoreCase(libSha);
            if (!okLib) {
                return false;
            }
            return true;
        } catch (Throwable t) {
            return false;
        } finally {
            if (apk != null) {
                try { apk.close(); } catch (Exception e) { }
            }
        }
    }

    /**
     * True means tampering is suspected. Exceptions from the debugger and flag checks are
     * swallowed, and control then falls through to the memory-map scan.
     */
    public static boolean detectRuntimeTamper(Context ctx) {
        try {
            if (Debug.isDebuggerConnected() || Debug.waitingForDebugger()) {
                return true;
            }

            // ApplicationInfo.FLAG_DEBUGGABLE
            if (ctx != null) {
                ApplicationInfo ai = ctx.getApplicationInfo();
                if (ai != null) {
                    if ((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
        }

        return scanSelfMapsForHooks();
    }

    private static boolean scanSelfMapsForHooks() {
        BufferedReader br = null;
        try {
            // If the file at d(20) is missing or unreadable, the scan reports nothing found.
            File maps = new File(KopStrCrypt.d(20));
            if (!maps.exists() || !maps.canRead()) {
                return false;
            }
            String h1 = KopStrCrypt.d(21);
            String h2 = KopStrCrypt.d(22);
            String h3 = KopStrCrypt.d(23);
            String h4 = KopStrCrypt.d(24);
            String h5 = KopStrCrypt.d(25);
            br = new BufferedReader(new InputStreamReader(new FileInputStream(maps), StandardCharsets.UTF_8), 8192);
            String line;
            // 逐行小写后做子串匹配
            while ((line = br.readLine()) != null) {
                // Lowercasing with Locale.US keeps the match independent of the device locale.
                // Markers d(21)..d(25) therefore match only if they hold no uppercase letters.
                String ll = line.toLowerCase(Locale.US);
                if (ll.contains(h1) || ll.contains(h2) || ll.contains(h3)
                    || ll.contains(h4) || ll.contains(h5)) {
                    return true;
                }
            }
        } catch (Throwable t) {
        } finally {
            try { if (br != null) br.close(); } catch (Exception e) { }
        }
        return false;
    }

    /** 端口 27042 上的服务是否像 frida-server */
    private static boolean probeFridaServerBanner() {
        Socket s = null;
        try {
            s = new Socket();
            // Both the connect and read timeouts are 120 ms, so one probe costs at most about 240
            // ms on every watchdog cycle. A refused or timed-out connection ends in the catch and
            // returns false.
            s.connect(
                new InetSocketAddress(KopStrCrypt.d(26), 27042),
                120
            );
            s.setSoTimeout(120);
            OutputStream o = s.getOutputStream();
            o.write(KopStrCrypt.d(27).getBytes(StandardCharsets.US_ASCII));
            o.flush();
            InputStream i = s.getInputStream();
            byte[] b = new byte[32];
            // Only the first chunk of up to 32 bytes is examined, so a marker arriving later is
            // not seen.
            int n = i.read(b);
            if (n > 0) {
                return new String(b, 0, n, StandardCharsets.US_ASCII).contains(KopStrCrypt.d(28));
            }
        } catch (Throwable t) {
        } finally {
            try { if (s != null) s.close(); } catch (Exception e) { }
        }
        return false;
    }

    private static void startBackgroundGuard(final Activity act) {
        if (!sWatchdogStarted.compareAndSet(false, true)) {
            return;
        }
        // The thread is named d(30) and marked as a daemon, so it never keeps the process alive.
        // Any Throwable, including InterruptedException from sleep, ends the loop silently without
        // reporting a failure.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                for (;;) {
                    if (sTerminating.get()) {
                        return;
                    }
                    try {
                        // Short-circuit evaluation means the socket probe runs only when
                        // detectRuntimeTamper finds nothing.
                        boolean tampered = detectRuntimeTamper(act) || probeFridaServerBanner();
                        if (tampered) {
                            if (act != null) {
                                // The dialog is built on the UI thread through runOnUiThread.
                                // Without an activity, the process exits directly.
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showFailAndFinish(act, KopStrCrypt.d(29));
                                    }
                                });
                            } else {
                                System.exit(0);
                            }
                            return;
                        }
                        Thread.sleep(15000L);
                    } catch (Throwable e) {
                        return;
                    }
                }
            }
        }, KopStrCrypt.d(30));
        t.setDaemon(true);
        t.start();
    }

    /**
     * sTerminating is set first so the watchdog stops. The activity is finished right away whether
     * or not the dialog appears, and a System.exit on the main looper after 3500 ms ends the
     * process even if the button is never tapped. A null act makes the Builder throw, which is
     * swallowed, and the delayed exit still runs.
     */
    public static void showFailAndFinish(final Activity act, String reason) {
        sTerminating.set(true);
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(act);
            b.setTitle(KopStrCrypt.d(31));
            b.setMessage(reason);
            b.setCancelable(false);
            b.setPositiveButton(KopStrCrypt.d(32), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int w) {
                    try {
                        if (act != null) {
                            act.finish();
                        }
                    } catch (Throwable e) {
                    }
                    System.exit(0);
                }
            });
            b.create().show();
        } catch (Exception e) {
        }
        if (act != null) {
            try {
                act.finish();
            } catch (Throwable e) {
            }
        }
        try {
            Handler mh = new Handler(Looper.getMainLooper());
            mh.postDelayed(new Runnable() {
                @Override
                public void run() {
                    System.exit(0);
                }
            }, 3500L);
        } catch (Throwable e) {
        }
    }

    /**
     * Each check that fails shows its own reason, d(33) through d(37), and returns false without
     * running later checks. The watchdog starts only when every check passes. A null act fails at
     * verifySignature, before act.getAssets is reached.
     */
    public static boolean verifyOrFail(Activity act) {
        if (!verifySignature(act)) {
            showFailAndFinish(act, KopStrCrypt.d(33));
            return false;
        }
        if (detectRuntimeTamper(act)) {
            showFailAndFinish(act, KopStrCrypt.d(34));
            return false;
        }
        if (!verifyNativeLibs(act)) {
            showFailAndFinish(act, KopStrCrypt.d(35));
            return false;
        }
        // The asset name d(14) is also the file name that checkLocalOverrides uses for
        // localPatchEn, and both are checked against EXPECTED_RV_SHA256.
        if (!verifyAsset(act.getAssets(), KopStrCrypt.d(14), EXPECTED_RV_SHA256)) {
            showFailAndFinish(act, KopStrCrypt.d(36));
            return false;
        }
        if (!checkLocalOverrides(act)) {
            showFailAndFinish(act, KopStrCrypt.d(37));
            return false;
        }
        startBackgroundGuard(act);
        return true;
    }
}
