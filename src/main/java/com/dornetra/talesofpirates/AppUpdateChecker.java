/*
 * Decides whether the app must or may update by fetching a small JSON feed, parsing it with its
 * own strict parser and comparing its revisions with LOCAL_REV, then shows a matching dialog. Data
 * flows from fetchJson through parseJsonObject and JsonCursor to evaluateJson, which builds a
 * Decision. showDecisionDialog renders that Decision, and startUpdate either hands a patch to
 * DeltaUpdater or opens a browser URL. Every failure path yields a fail-open Decision that never
 * prompts, so a broken network or malformed feed still lets the game start. The static flags
 * sInFlight and sOptionalPrompted are shared with UpdateCheckRunnable.
 */
package com.dornetra.talesofpirates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AppUpdateChecker {

    public static final String BUILD_TAG = "w1212-r45";

    /**
     * Revision of this build; it is compared with the feed's minimum and latest revisions and
     * appended to the User-Agent.
     */
    public static final int LOCAL_REV = 45;

    /**
     * The feed address comes from KopStrCrypt.d(42); if it is not an http(s) URL, fetchJson
     * returns null and the check fails open.
     */
    public static final String VERSION_JSON_URL = KopStrCrypt.d(42);

    /**
     * Used only as the apkUrl of fail-open decisions.
     */
    public static final String DEFAULT_APK_URL = KopStrCrypt.d(43);

    /**
     * Last-resort target for openUrlSafely, and the fallback when the feed's download page URL is
     * missing or not http(s).
     */
    public static final String DEFAULT_DOWNLOAD_PAGE_URL = KopStrCrypt.d(44);

    /**
     * Timeouts in milliseconds; fetchJson blocks for up to these, so it has to run off the UI
     * thread.
     */
    public static final int CONNECT_TIMEOUT_MS = 4000;
    public static final int READ_TIMEOUT_MS = 4000;

    /**
     * Values of Decision.action; ACTION_NONE also covers every fail-open case, so callers test
     * shouldPrompt rather than the action alone.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_OPTIONAL_UPDATE = 1;
    public static final int ACTION_FORCE_UPDATE = 2;

    /**
     * Cap on the response body; a larger body makes fetchJson return null instead of being parsed.
     */
    private static final int MAX_JSON_BYTES = 65536;

    private AppUpdateChecker() {}

    /**
     * Shared with UpdateCheckRunnable, which clears it in its finally block when a check ends,
     * whatever the outcome.
     */
    static final AtomicBoolean sInFlight = new AtomicBoolean(false);

    /**
     * Set on the UI thread once an optional prompt is shown, so later checks in the same process
     * skip optional prompts; forced updates ignore it. It is volatile because the background
     * thread also reads it.
     */
    static volatile boolean sOptionalPrompted = false;

    /**
     * Read and written by showDecisionDialog to avoid showing a second force dialog while one is
     * still up.
     */
    private static AlertDialog sActiveForceDialog = null;

    /**
     * Does not fetch the feed itself; it binds the activity to GroundSkillAimOverlay and then
     * calls DeltaUpdater.cleanupStale.
     */
    public static void checkOnBoot(final Activity activity) {
        GroundSkillAimOverlay.bindActivity(activity);

        DeltaUpdater.cleanupStale(activity);
    }

    /**
     * Returns "en" only for an English setting, matched case-insensitively; null, any other value,
     * or an exception from LangSwitchManager all map to "tc", so evaluateJson always gets one of
     * these two.
     */
    static String safeGetLang(Context ctx) {
        try {
            String l = LangSwitchManager.getLang(ctx);
            if (l != null && "en".equalsIgnoreCase(l)) return "en";
        } catch (Throwable ignored) {}
        return "tc";
    }

    /**
     * Combines fetch and evaluation and never throws or returns null: a failed fetch becomes
     * reason network_or_http_error, and anything thrown later becomes unexpected_error.
     */
    public static Decision fetchAndEvaluate(String url, int localRev,
                                            String lang, int connectTimeoutMs, int readTimeoutMs) {
        try {
            String json = fetchJson(url, connectTimeoutMs, readTimeoutMs);
            if (json == null) {
                return Decision.failOpen(localRev, "network_or_http_error");
            }
            return evaluateJson(json, localRev, lang);
        } catch (Throwable t) {
            return Decision.failOpen(localRev, "unexpected_error");
        }
    }

    /**
     * Returns the body only for a 200 response of at most MAX_JSON_BYTES. A non-http(s) URL, any
     * other status, an oversized body or any exception all yield null, so callers cannot tell
     * those cases apart.
     */
    public static String fetchJson(String url, int connectTimeoutMs, int readTimeoutMs) {
        if (!isValidHttpUrl(url)) return null;
        HttpURLConnection conn = null;
        InputStream input = null;
        try {
            URL target = new URL(url);
            conn = (HttpURLConnection) target.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            // Caching is off and the no-cache headers ask intermediaries for a fresh copy, so a
            // newly published revision is seen at once.
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Cache-Control", "no-cache");
            conn.setRequestProperty("Pragma", "no-cache");
            conn.setRequestProperty("Accept", "application/json");
            // The User-Agent is the KopStrCrypt.d(45) string followed by the revision number, so
            // it ends in 45 for this build.
            conn.setRequestProperty("User-Agent", KopStrCrypt.d(45) + LOCAL_REV);

            // getResponseCode performs the request; any I/O failure here lands in the catch and
            // returns null.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }

            input = conn.getInputStream();
            if (input == null) return null;

            ByteArrayOutputStream bos = new ByteArrayOutputStream(1024);
            byte[] chunk = new byte[4096];
            int total = 0;
            int read;
            while ((read = input.read(chunk)) != -1) {
                if (read <= 0) continue;
                total += read;
                // The size is checked before each write, so with the 65536 cap a body of exactly
                // 65536 bytes is kept and one of 65537 is rejected, even if its last chunk is
                // tiny.
                if (total > MAX_JSON_BYTES) {
                    return null;
                }
                bos.write(chunk, 0, read);
            }

            // Always decoded as UTF-8; any charset in the response headers is not consulted.
            String json = new String(bos.toByteArray(), "UTF-8");

            // strip a leading byte order mark
            if (json.length() > 0 && json.charAt(0) == '\uFEFF') {
                json = json.substring(1);
            }
            return json;
        } catch (Throwable t) {
            return null;
        } finally {
            if (input != null) {
                try { input.close(); } catch (Throwable ignored) {}
            }
            if (conn != null) {
                try { conn.disconnect(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * The result depends only on the JSON text, localRev and lang. It is a forced update when
     * localRev is below the minimum revision, an optional update when it is below the latest
     * revision, and no update otherwise. Example: latest 47, min 46, local 45 gives
     * ACTION_FORCE_UPDATE; with min 40 it gives ACTION_OPTIONAL_UPDATE; with latest 45 it gives
     * ACTION_NONE but keeps the feed's URLs and notes.
     */
    public static Decision evaluateJson(String json, int localRev, String lang) {
        if (json == null) return Decision.failOpen(localRev, "null_json");
        Map<String, Object> root;
        try {
            root = parseJsonObject(json);
        } catch (Throwable t) {
            return Decision.failOpen(localRev, "invalid_json");
        }
        if (root == null) return Decision.failOpen(localRev, "invalid_json");

        // Key names come from KopStrCrypt.d. A missing latest revision defaults to -1 and is
        // rejected below; a missing minimum defaults to 0, which never forces an update.
        int latestRev = optInt(root, KopStrCrypt.d(46), -1);
        int minRev = optInt(root, KopStrCrypt.d(47), 0);
        // A latest revision of 0 or below, or a negative minimum, makes the check fail open
        // instead of prompting with partial data.
        if (latestRev <= 0 || minRev < 0) {
            return Decision.failOpen(localRev, "invalid_rev");
        }

        String latestVersion = optString(root, KopStrCrypt.d(48), "").trim();
        if (latestVersion.length() == 0) {
            // For example, latest 47 with no version string is shown as r47.
            latestVersion = "r" + latestRev;
        }

        String downloadPageUrl = optString(root, KopStrCrypt.d(49), "").trim();
        // The URL fallbacks cascade: the download page falls back to DEFAULT_DOWNLOAD_PAGE_URL,
        // and an invalid APK URL then falls back to that already-resolved page URL.
        if (!isValidHttpUrl(downloadPageUrl)) downloadPageUrl = DEFAULT_DOWNLOAD_PAGE_URL;

        String apkUrl = optString(root, KopStrCrypt.d(50), "").trim();
        if (!isValidHttpUrl(apkUrl)) apkUrl = downloadPageUrl;

        String notesTc = optString(root, "notes_tc", "").trim();
        String notesEn = optString(root, "notes_en", "").trim();
        // Any lang other than "en", including null, selects the traditional Chinese texts.
        boolean isEn = "en".equalsIgnoreCase(lang);
        // prefer the notes in the user's language, fall back to the other one
        String notes = isEn ? (notesEn.length() > 0 ? notesEn : notesTc)
                            : (notesTc.length() > 0 ? notesTc : notesEn);

        // The patch is selected before branching so that forced and optional decisions can both
        // carry it; null sends startUpdate down the browser route.
        DeltaUpdater.PatchInfo patch = DeltaUpdater.selectPatch(root, localRev, latestRev);

        // The minimum is checked first, so a feed whose minimum exceeds its latest revision still
        // forces an update.
        if (localRev < minRev) {
            String title;
            String message;
            String positive;
            String secondary;

            if (isEn) {
                StringBuilder sb = new StringBuilder();
                sb.append("A mandatory update for DreamKOP Online (")
                  .append(latestVersion).append(", current r").append(localRev).append(") is required.\n");
                sb.append("Please download and install the latest APK to enter the game.");
                if (notes.length() > 0) sb.append("\n\n[Update Notes]\n").append(notes);
                title = "Critical Update Required";
                message = sb.toString();

                positive = "Update Now";
                secondary = "Open Download Page";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("《夢之海盜王》已推出必要更新版本（").append(latestVersion).append("，目前版本 r").append(localRev).append("）。\n");
                sb.append("請立即下載並安裝最新 APK 後再進入遊戲。");
                if (notes.length() > 0) sb.append("\n\n【更新內容】\n").append(notes);
                title = "發現重大更新・請下載新版";
                message = sb.toString();

                positive = "立即下載更新";
                secondary = "前往下載頁";
            }

            // The patch size note is appended after the notes, so it is always the last paragraph
            // of the message.
            if (patch != null) message = message + deltaSuffix(patch, isEn);

            // Forced decision: it prompts and is not cancelable, and its secondary button opens
            // the download page instead of closing the dialog.
            Decision out = new Decision(ACTION_FORCE_UPDATE,
                    true, true, false,
                    localRev, minRev, latestRev, latestVersion,
                    apkUrl, downloadPageUrl,
                    title, message, positive, secondary,
                    notesTc, notesEn, "");
            // patch is the only mutable field and is set after construction, because the
            // constructor takes no parameter for it.
            out.patch = patch;
            return out;
        }

        if (localRev < latestRev) {
            String title;
            String message;
            String positive;
            String secondary;

            if (isEn) {
                StringBuilder sb = new StringBuilder();
                sb.append("A new version of DreamKOP Online (")
                  .append(latestVersion).append(", current r").append(localRev).append(") is available.\n");
                sb.append("Update now for the latest features and fixes!");
                if (notes.length() > 0) sb.append("\n\n[Update Notes]\n").append(notes);
                title = "New Update Available";
                message = sb.toString();
                positive = "Update Now";
                secondary = "Later";
            } else {
                StringBuilder sb = new StringBuilder();
                sb.append("《夢之海盜王》已推出最新版本（").append(latestVersion).append("，目前版本 r").append(localRev).append("），建議立即更新以獲得完整體驗。");
                if (notes.length() > 0) sb.append("\n\n【更新內容】\n").append(notes);
                title = "發現新版本更新";
                message = sb.toString();
                positive = "立即更新";
                secondary = "稍後再說";
            }

            if (patch != null) message = message + deltaSuffix(patch, isEn);

            // Optional decision: it is cancelable and its secondary button only dismisses the
            // dialog.
            Decision out = new Decision(ACTION_OPTIONAL_UPDATE,
                    true, false, true,
                    localRev, minRev, latestRev, latestVersion,
                    apkUrl, downloadPageUrl,
                    title, message, positive, secondary,
                    notesTc, notesEn, "");
            out.patch = patch;
            return out;
        }

        // No prompt, but the revisions, URLs and notes are still reported to callers.
        return Decision.noUpdate(localRev, minRev, latestRev, latestVersion,
                apkUrl, downloadPageUrl, notesTc, notesEn);
    }

    /**
     * Builds and shows an AlertDialog, so it runs on the UI thread. Decisions whose shouldPrompt
     * is false are ignored, and any exception while showing is swallowed.
     */
    static void showDecisionDialog(final Activity activity, final Decision d) {
        if (activity == null || d == null || !d.shouldPrompt) return;
        try {
            // Prevents stacking force dialogs when several checks finish; optional dialogs are
            // limited by sOptionalPrompted in the caller instead.
            if (d.forceUpdate && sActiveForceDialog != null && sActiveForceDialog.isShowing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(d.title);
            builder.setMessage(d.message);
            builder.setCancelable(d.cancelable);

            if (d.forceUpdate) {

                // The null listeners only make the buttons exist; getButton returns them once the
                // dialog has been shown.
                builder.setPositiveButton(d.positiveText, null);
                builder.setNegativeButton(d.secondaryText, null);
                // Consuming Back and Search as well stops those keys from closing the dialog.
                builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        return keyCode == KeyEvent.KEYCODE_BACK
                            || keyCode == KeyEvent.KEYCODE_SEARCH;
                    }
                });
                AlertDialog dialog = builder.create();
                // Repeated on the dialog itself, together with blocking outside touches, so
                // neither a tap nor Back can close it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
                sActiveForceDialog = dialog;

                // button listeners are set after show() so a click does not dismiss the dialog
                final Button positiveBtn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                if (positiveBtn != null) {
                    positiveBtn.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            startUpdate(activity, d);
                        }
                    });
                }
                final Button negativeBtn = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (negativeBtn != null) {
                    negativeBtn.setOnClickListener(new View.OnClickListener() {
                        @Override public void onClick(View v) {
                            // Opens the download page directly, skipping any delta patch, and
                            // leaves the dialog up.
                            openUrlSafely(activity, d.downloadPageUrl, DEFAULT_DOWNLOAD_PAGE_URL);
                        }
                    });
                }
            } else {

                builder.setPositiveButton(d.positiveText, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        startUpdate(activity, d);
                    }
                });
                builder.setNegativeButton(d.secondaryText, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        try { dialog.dismiss(); } catch (Throwable ignored) {}
                    }
                });
                AlertDialog dialog = builder.create();
                // Back may close an optional dialog, but a tap outside it may not.
                dialog.setCancelable(true);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The size text is whatever PatchInfo.sizeMb() returns; no rounding happens here.
     */
    private static String deltaSuffix(DeltaUpdater.PatchInfo patch, boolean en) {
        if (en) {
            return "\n\n[Delta Update] Only " + patch.sizeMb()
                    + " MB to download instead of the full APK (your data is kept).";
        }
        return "\n\n【增量更新】只需下載 " + patch.sizeMb() + " MB，無需下載完整 APK（資料保留）。";
    }

    /**
     * A decision with a patch goes to DeltaUpdater. Otherwise the APK URL is opened with the
     * download page as fallback, and openUrlSafely drops to DEFAULT_DOWNLOAD_PAGE_URL if both are
     * invalid.
     */
    private static void startUpdate(Activity activity, Decision d) {
        if (d != null && d.patch != null) {
            DeltaUpdater.start(activity, d);
        } else {
            openUrlSafely(activity, d == null ? null : d.apkUrl,
                    d != null ? d.downloadPageUrl : null);
        }
    }

    /**
     * Opens in a browser the first of url, fallbackUrl and DEFAULT_DOWNLOAD_PAGE_URL that passes
     * isValidHttpUrl. If that launch throws, it retries fallbackUrl once, but only when it is
     * valid and differs from the first target. Example: with an invalid url and a valid fallback,
     * the fallback is opened, and a failure then is not retried because target already equals it.
     */
    public static void openUrlSafely(Activity activity, String url, String fallbackUrl) {
        if (activity == null) return;
        String target = url;
        if (!isValidHttpUrl(target)) target = fallbackUrl;
        if (!isValidHttpUrl(target)) target = DEFAULT_DOWNLOAD_PAGE_URL;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(target));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK lets the browser start in its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } catch (Throwable t) {
            try {
                if (fallbackUrl != null && !fallbackUrl.equals(target) && isValidHttpUrl(fallbackUrl)) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fallbackUrl));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    activity.startActivity(intent);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public static boolean isValidHttpUrl(String url) {
        if (url == null) return false;
        String s = url.trim();
        if (s.length() < 10) return false;
        String lower = s.toLowerCase();
        return lower.startsWith("https://") || lower.startsWith("http://");
    }

    /**
     * Accepts whole numbers within int range and numeric strings. Fractions, NaN, infinities,
     * out-of-range numbers, booleans and null all give def. Example: 4.5e1 parses to Double 45.0,
     * which is whole and returns 45, and "46 " returns 46 after trimming.
     */
    private static int optInt(Map<String, Object> obj, String key, int def) {
        if (obj == null || !obj.containsKey(key)) return def;
        Object v = obj.get(key);
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) return def;

            if (d != Math.floor(d)) return def;
            if (d > Integer.MAX_VALUE || d < Integer.MIN_VALUE) return def;
            return ((Number) v).intValue();
        }
        if (v instanceof String) {
            try {
                return Integer.parseInt(((String) v).trim());
            } catch (NumberFormatException nfe) {
                return def;
            }
        }
        return def;
    }

    /**
     * A missing key or null value gives def. Other values become their String.valueOf form, so a
     * version given as the number 2 arrives as Long 2 and reads as "2".
     */
    private static String optString(Map<String, Object> obj, String key, String def) {
        if (obj == null || !obj.containsKey(key)) return def;
        Object v = obj.get(key);
        if (v == null) return def;
        if (v instanceof String) return (String) v;
        return String.valueOf(v);
    }

    /**
     * Accepts only one top-level object, optionally surrounded by whitespace. Any other start or
     * trailing text returns null, and malformed content throws IllegalArgumentException or
     * NumberFormatException.
     */
    static Map<String, Object> parseJsonObject(String json) {
        if (json == null) return null;
        JsonCursor cur = new JsonCursor(json);
        cur.skipWs();
        if (!cur.hasMore() || cur.peek() != '{') return null;
        Map<String, Object> root = cur.readObject();
        if (root == null) return null;
        cur.skipWs();

        // trailing content after the root object is rejected
        if (cur.hasMore()) return null;
        return root;
    }

    /**
     * Carries both the outcome and all dialog text, so the UI can render it without re-reading the
     * feed; failOpenReason is empty unless the check failed.
     */
    public static final class Decision {

        public DeltaUpdater.PatchInfo patch;
        public final int action;
        public final boolean shouldPrompt;
        public final boolean forceUpdate;
        public final boolean cancelable;
        public final int localRev;
        public final int minRev;
        public final int latestRev;
        public final String latestVersion;
        public final String apkUrl;
        public final String downloadPageUrl;
        public final String title;
        public final String message;
        public final String positiveText;
        public final String secondaryText;
        public final String notesTc;
        public final String notesEn;
        public final String failOpenReason;

        public Decision(int action, boolean shouldPrompt, boolean forceUpdate, boolean cancelable,
                        int localRev, int minRev, int latestRev, String latestVersion,
                        String apkUrl, String downloadPageUrl,
                        String title, String message,
                        String positiveText, String secondaryText,
                        String notesTc, String notesEn, String failOpenReason) {
            this.action = action;
            this.shouldPrompt = shouldPrompt;
            this.forceUpdate = forceUpdate;
            this.cancelable = cancelable;
            this.localRev = localRev;
            this.minRev = minRev;
            this.latestRev = latestRev;
            this.latestVersion = latestVersion;
            this.apkUrl = apkUrl;
            this.downloadPageUrl = downloadPageUrl;
            this.title = title;
            this.message = message;
            this.positiveText = positiveText;
            this.secondaryText = secondaryText;
            this.notesTc = notesTc;
            this.notesEn = notesEn;
            this.failOpenReason = failOpenReason;
        }

        /**
         * Never prompts and sets minRev and latestRev to 0, so those are not feed values here; a
         * null reason becomes fail_open.
         */
        static Decision failOpen(int localRev, String reason) {
            return new Decision(ACTION_NONE, false, false, true,
                    localRev, 0, 0, "",
                    DEFAULT_APK_URL, DEFAULT_DOWNLOAD_PAGE_URL,
                    "", "", "", "", "", "",
                    reason == null ? "fail_open" : reason);
        }

        static Decision noUpdate(int localRev, int minRev, int latestRev, String latestVersion,
                                 String apkUrl, String downloadPageUrl, String notesTc, String notesEn) {
            return new Decision(ACTION_NONE, false, false, true,
                    localRev, minRev, latestRev, latestVersion,
                    apkUrl, downloadPageUrl,
                    "", "", "", "",
                    notesTc, notesEn, "");
        }
    }

    /**
     * A single-pass recursive-descent parser in which pos is the shared read position and depth
     * caps nested objects and arrays at 32 to bound recursion. Objects become LinkedHashMap in key
     * order, arrays become ArrayList, numbers become Long or Double, and literals become Boolean
     * or null. Each error throws IllegalArgumentException with a short reason.
     */
    private static final class JsonCursor {
        private final String json;
        private int pos;
        private final int len;
        private int depth;

        JsonCursor(String json) {
            this.json = json;
            this.len = json.length();
            this.pos = 0;
            this.depth = 0;
        }

        boolean hasMore() {
            return pos < len;
        }

        /**
         * peek and next do no bounds checks, so callers test hasMore or have just peeked the
         * expected character.
         */
        char peek() {
            return json.charAt(pos);
        }

        char next() {
            return json.charAt(pos++);
        }

        /**
         * Only the four JSON whitespace characters are skipped.
         */
        void skipWs() {
            while (pos < len) {
                char c = json.charAt(pos);
                if (c == ' ' || c == '\t' || c == '\r' || c == '\n') pos++;
                else break;
            }
        }

        Map<String, Object> readObject() {
            depth++;
            // depth is incremented before the check, so the 33rd nested level throws.
            if (depth > 32) throw new IllegalArgumentException("max_depth");
            if (next() != '{') throw new IllegalArgumentException("expected_{");
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            skipWs();
            if (hasMore() && peek() == '}') {
                pos++;
                depth--;
                return map;
            }
            while (true) {
                skipWs();
                if (!hasMore() || peek() != '"') throw new IllegalArgumentException("expected_key");
                String key = readString();
                skipWs();
                if (!hasMore() || next() != ':') throw new IllegalArgumentException("expected_colon");
                skipWs();
                Object value = readValue();
                // Duplicate keys keep the last value, because put overwrites.
                map.put(key, value);
                skipWs();
                if (!hasMore()) throw new IllegalArgumentException("unterminated_obj");
                char c = next();
                if (c == '}') {
                    depth--;
                    return map;
                }
                if (c != ',') throw new IllegalArgumentException("expected_comma_or_}");
            }
        }

        List<Object> readArray() {
            depth++;
            if (depth > 32) throw new IllegalArgumentException("max_depth");
            if (next() != '[') throw new IllegalArgumentException("expected_[");
            List<Object> list = new ArrayList<Object>();
            skipWs();
            if (hasMore() && peek() == ']') {
                pos++;
                depth--;
                return list;
            }
            while (true) {
                skipWs();
                Object value = readValue();
                list.add(value);
                skipWs();
                if (!hasMore()) throw new IllegalArgumentException("unterminated_arr");
                char c = next();
                if (c == ']') {
                    depth--;
                    return list;
                }
                if (c != ',') throw new IllegalArgumentException("expected_comma_or_]");
            }
        }

        Object readValue() {
            skipWs();
            if (!hasMore()) throw new IllegalArgumentException("eof");
            char c = peek();
            if (c == '"') return readString();
            if (c == '{') return readObject();
            if (c == '[') return readArray();
            if (c == 't') {
                expectLiteral("true");
                return Boolean.TRUE;
            }
            if (c == 'f') {
                expectLiteral("false");
                return Boolean.FALSE;
            }
            if (c == 'n') {
                expectLiteral("null");
                // JSON null is stored as a Java null, which optInt and optString treat as a
                // missing value.
                return null;
            }
            if (c == '-' || (c >= '0' && c <= '9')) return readNumber();
            throw new IllegalArgumentException("bad_token");
        }

        void expectLiteral(String lit) {
            int n = lit.length();
            // regionMatches is guarded by the length check, so a truncated literal such as "tru"
            // at the end throws bad_literal.
            if (pos + n > len || !json.regionMatches(pos, lit, 0, n)) {
                throw new IllegalArgumentException("bad_literal");
            }
            pos += n;
        }

        String readString() {
            if (next() != '"') throw new IllegalArgumentException("expected_quote");
            StringBuilder sb = new StringBuilder();
            while (pos < len) {
                char c = next();
                if (c == '"') return sb.toString();
                if (c < 0x20) throw new IllegalArgumentException("ctrl_char");
                if (c == '\\') {
                    if (pos >= len) throw new IllegalArgumentException("bad_escape");
                    char e = next();
                    switch (e) {
                        case '"': sb.append('"'); break;
                        case '\\': sb.append('\\'); break;
                        case '/': sb.append('/'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'n': sb.append('\n'); break;
                        case 'r': sb.append('\r'); break;
                        case 't': sb.append('\t'); break;
                        case 'u':
                            if (pos + 4 > len) throw new IllegalArgumentException("bad_unicode");
                            String hex = json.substring(pos, pos + 4);
                            // Non-hex characters make parseInt throw NumberFormatException, which
                            // callers treat like any other parse error.
                            int code = Integer.parseInt(hex, 16);
                            pos += 4;
                            sb.append((char) code);
                            break;
                        default: throw new IllegalArgumentException("unknown_escape");
                    }
                } else {
                    sb.append(c);
                }
            }
            throw new IllegalArgumentException("unterminated_str");
        }

        /**
         * Follows the JSON number grammar: an optional minus, then either a single 0 or digits
         * without a leading zero, then an optional fraction and exponent. Integers become Long and
         * anything with '.' or 'e' becomes Double; for example, 45 yields Long 45 and 4.5e1 yields
         * Double 45.0.
         */
        Number readNumber() {
            int start = pos;
            boolean isFloat = false;
            if (peek() == '-') pos++;
            if (pos >= len) throw new IllegalArgumentException("bad_num");
            if (peek() == '0') {
                pos++;
                if (pos < len && json.charAt(pos) >= '0' && json.charAt(pos) <= '9')
                    throw new IllegalArgumentException("leading_zero");
            } else if (peek() >= '1' && peek() <= '9') {
                while (pos < len && json.charAt(pos) >= '0' && json.charAt(pos) <= '9') pos++;
            } else {
                throw new IllegalArgumentException("bad_num");
            }
            if (pos < len && json.charAt(pos) == '.') {
                isFloat = true;
                pos++;
                if (pos >= len || json.charAt(pos) < '0' || json.charAt(pos) > '9')
                    throw new IllegalArgumentException("bad_frac");
                while (pos < len && json.charAt(pos) >= '0' && json.charAt(pos) <= '9') pos++;
            }
            if (pos < len && (json.charAt(pos) == 'e' || json.charAt(pos) == 'E')) {
                isFloat = true;
                pos++;
                if (pos < len && (json.charAt(pos) == '+' || json.charAt(pos) == '-')) pos++;
                if (pos >= len || json.charAt(pos) < '0' || json.charAt(pos) > '9')
                    throw new IllegalArgumentException("bad_exp");
                while (pos < len && json.charAt(pos) >= '0' && json.charAt(pos) <= '9') pos++;
            }
            String s = json.substring(start, pos);
            if (isFloat) return Double.parseDouble(s);
            // An integer beyond long range throws NumberFormatException and fails the whole parse.
            return Long.parseLong(s);
        }
    }
}
