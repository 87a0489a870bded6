/*
 * Receives auction alert settings and alerts from web messages, polls an alert API in the
 * background, and turns each new alert into a system notification. tryHandleWebMsg routes token
 * messages to configure, which saves the token, API base, language and act in SharedPreferences
 * and starts a single daemon poller. It sends alert messages straight to handleBridgeAlert and
 * hands everything else to PowerMeterHelper. The poller calls pollOnce every 15 seconds, asking
 * for alerts newer than the stored since_id cursor. Both the polling path and the bridge path go
 * through dispatchAlertObject, where markSeen drops ids already handled before showNotification
 * posts.
 */
package com.dornetra.talesofpirates;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拍賣通知：儲存通知 token + API URL，Java 端直接排程輪詢 alert API，
 * 取得通知後立即彈出 Android Notification。
 *
 * 訊息格式:
 *  1. __ALERT_TOKEN__|{json} → configure() 儲存 prefs，並排程每 15 秒輪詢
 *  2. __AUCTION_ALERT__|{json} → 直接通知
 */
public class AuctionAlertHelper {

    /**
     * Shared by ensureChannel and the Android 8+ builder; because channel settings cannot be
     * changed once created, using new settings requires a new id.
     */
    public static final String CHANNEL_ID   = "kop_auction";
    public static final String CHANNEL_NAME = "夢之海盜王・拍賣通知 / Auction Alerts";

    /**
     * Holds the keys token, api, lang, act, since_id and seen_ids.
     */
    public static final String PREFS_NAME = "dreamkop_auction_alerts";

    private static final String PREFIX_TOKEN = "__ALERT_TOKEN__|";
    private static final String PREFIX_ALERT = "__AUCTION_ALERT__|";

    /**
     * Guards sAppCtx, sExec and sPermRequested.
     */
    private static final Object LOCK = new Object();

    /**
     * Latest application context, replaced by init, configure and each poller start; the poller
     * task reads it on every run.
     */
    private static WeakReference<Context> sAppCtx = null;
    private static ScheduledExecutorService sExec = null;
    private static boolean sPermRequested = false;
    /**
     * Request code attached to the notification permission request.
     */
    private static final int REQ_NOTIF_PERM = 83301;

    // ── Public API ────────────────────────────────────────────────────

    /** Activity.onCreate() 呼叫：建立通知通道、申請 Android 13+ 通知權限、啟動輪詢 */
    public static void init(Activity a) {
        // The channel is created before the permission prompt, and polling resumes only if a token
        // was saved earlier.
        if (a == null) return;
        Context appCtx = a.getApplicationContext();
        synchronized (LOCK) {
            sAppCtx = new WeakReference<>(appCtx);
        }
        ensureChannel(appCtx);
        requestNotifPermissionIfNeeded(a);
        startPollerIfConfigured(appCtx);
    }

    /** 建立 Android Notification Channel（Android 8+ 必要） */
    public static void ensureChannel(Context ctx) {
        // Channels exist only on Android 8+, and an existing channel returns early, so the
        // settings below apply only on first creation.
        if (ctx == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        try {
            NotificationManager mgr =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) return;
            if (mgr.getNotificationChannel(CHANNEL_ID) != null) return;
            NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            ch.setDescription("拍賣被超價、自動延長與退費即時通知");
            ch.enableLights(true);
            ch.enableVibration(true);
            ch.setShowBadge(true);
            mgr.createNotificationChannel(ch);
        } catch (Throwable ignored) {}
    }

    /** 申請 Android 13+ 通知執行時期權限 */
    public static void requestNotifPermissionIfNeeded(Activity a) {
        // The flag is set before the permission check, so the prompt is attempted at most once per
        // process, even after a denial or a failure.
        if (a == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return;
        synchronized (LOCK) {
            if (sPermRequested) return;
            sPermRequested = true;
        }
        try {
            if (a.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                a.requestPermissions(new String[]{ Manifest.permission.POST_NOTIFICATIONS }, REQ_NOTIF_PERM);
            }
        } catch (Throwable ignored) {}
    }

    /** 處理網頁端傳來的訊息 */
    public static boolean tryHandleWebMsg(Activity a, String m) {
        // Returns true when the message was consumed here; prefix matching is exact and
        // case-sensitive, and unmatched messages return PowerMeterHelper's result.
        if (m == null) return false;
        // __ALERT_TOKEN__|{json} → 儲存 token
        if (m.startsWith(PREFIX_TOKEN)) {
            configure(a, m.substring(PREFIX_TOKEN.length()));
            return true;
        }
        // JS 直接注入模式：__AUCTION_ALERT__|{json} → 立即通知
        if (m.startsWith(PREFIX_ALERT)) {
            handleBridgeAlert(a, m.substring(PREFIX_ALERT.length()));
            return true;
        }
        return PowerMeterHelper.tryHandle(a, m);
    }

    /**
     * 儲存通知 token + API URL 並啟動輪詢。
     */
    public static void configure(Context ctx, String json) {
        if (ctx == null || json == null || json.length() == 0) return;
        Context appCtx = ctx.getApplicationContext();
        synchronized (LOCK) {
            sAppCtx = new WeakReference<>(appCtx);
        }
        ensureChannel(appCtx);
        try {
            JSONObject jo = new JSONObject(json);
            String token = jo.optString("token", "");
            // A missing api key uses the built-in default, and the put below also replaces an
            // empty value with that default.
            String api   = jo.optString("api", KopStrCrypt.d(120));
            String lang  = jo.optString("lang", "");
            String act   = jo.optString("act", "");
            // An empty token abandons the call without writing preferences or starting the poller.
            if (token.length() == 0) return;
            SharedPreferences prefs =
                appCtx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String previousAct = prefs.getString("act", "");
            SharedPreferences.Editor editor = prefs.edit()
                .putString("token", token)
                .putString("api",   api.length() > 0 ? api : KopStrCrypt.d(120))
                .putString("act",   act);
            if (lang.length() > 0) editor.putString("lang", lang);
            // A different act, compared ignoring case, resets the cursor to 0, so the next poll
            // runs in first-run mode; an unchanged act keeps it.
            if (!act.equalsIgnoreCase(previousAct)) {
                editor.putLong("since_id", 0L);
            }
            editor.apply();
            // If the poller is already running, this only refreshes the stored context.
            startPollerLocked(appCtx);
        } catch (Throwable ignored) {}
    }

    /**
     * JS 直接注入模式：解析 {"id":X,"title_zh":"...","body_zh":"...","title_en":"...","body_en":"..."}
     */
    public static void handleBridgeAlert(Context ctx, String json) {
        if (ctx == null || json == null || json.length() == 0) return;
        Context appCtx = ctx.getApplicationContext();
        ensureChannel(appCtx);
        // Parse failures are swallowed; valid alerts are still deduplicated by id inside
        // dispatchAlertObject.
        try { dispatchAlertObject(appCtx, new JSONObject(json)); } catch (Throwable ignored) {}
    }

    // ── Background Poller ─────────────────────────────────────────────

    /** App 啟動時從 SharedPreferences 恢復輪詢（token 已儲存時） */
    private static void startPollerIfConfigured(Context ctx) {
        if (ctx == null) return;
        try {
            SharedPreferences prefs =
                ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString("token", "");
            if (token != null && token.length() > 0) startPollerLocked(ctx);
        } catch (Throwable ignored) {}
    }

    /**
     * Takes LOCK itself and is idempotent: a live executor is kept and only the context is
     * replaced. The daemon thread does not keep the process alive.
     */
    private static void startPollerLocked(final Context ctx) {
        synchronized (LOCK) {
            sAppCtx = new WeakReference<>(ctx);
            if (sExec != null && !sExec.isShutdown()) return;
            sExec = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "KopAuctionAlertPoller");
                t.setDaemon(true);
                return t;
            });
            // With a fixed delay, each run starts 15 seconds after the previous one ends, so slow
            // requests never overlap. The catch inside run matters because an escaping exception
            // would cancel all later runs.
            sExec.scheduleWithFixedDelay(new Runnable() {
                @Override public void run() {
                    try {
                        Context c = sAppCtx != null ? sAppCtx.get() : ctx;
                        if (c != null) pollOnce(c);
                    } catch (Throwable ignored) {}
                }
            }, 4, 15, TimeUnit.SECONDS);
        }
    }

    /**
     * Performs blocking network I/O on the calling thread, so it must not run on the main thread.
     */
    public static void pollOnce(Context ctx) {
        if (ctx == null) return;
        SharedPreferences prefs =
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token   = prefs.getString("token", "");
        if (token == null || token.length() == 0) return;
        String apiBase = prefs.getString("api", KopStrCrypt.d(120));
        if (apiBase == null || apiBase.length() == 0) apiBase = KopStrCrypt.d(120);
        long   sinceId = prefs.getLong("since_id", 0L);

        HttpURLConnection con = null;
        try {
            // Example: a base already containing "?a=1" gets "&since_id=5&mtoken=..."; otherwise
            // "?" starts the query. The token also goes in the Bearer header.
            String urlStr = apiBase
                + (apiBase.contains("?") ? "&" : "?")
                + "since_id=" + sinceId
                + "&mtoken=" + URLEncoder.encode(token, "UTF-8");
            con = (HttpURLConnection) new URL(urlStr).openConnection();
            con.setRequestMethod("GET");
            con.setConnectTimeout(6000);
            con.setReadTimeout(8000);
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Authorization", "Bearer " + token);
            int code = con.getResponseCode();
            // A non-200 status leaves the cursor untouched, so the next run retries the same
            // range.
            if (code != 200) {
                return;
            }

            InputStream is = con.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) baos.write(buf, 0, n);
            is.close();

            JSONObject resp = new JSONObject(new String(baos.toByteArray(), "UTF-8"));
            if (!resp.optBoolean("ok", false)) return;

            // The cursor becomes the larger of latest_id (or the old cursor when it is absent) and
            // every alert id seen.
            long latestId = resp.optLong("latest_id", sinceId);
            JSONArray alerts = resp.optJSONArray("alerts");
            long nowSec = System.currentTimeMillis() / 1000L;
            if (alerts != null) {
                for (int i = 0; i < alerts.length(); i++) {
                    JSONObject a = alerts.optJSONObject(i);
                    if (a == null) continue;
                    long id = a.optLong("id", 0L);
                    if (id > latestId) latestId = id;

                    // 首次啟動只復原游標；避免把安裝前已存在的歷史提醒一次灌成通知。
                    long alertTs = a.optLong("created_at", nowSec);
                    // On a first run, alerts older than an hour are only marked seen. Example:
                    // created_at 7200 seconds ago is skipped and 1800 seconds ago is shown; a
                    // missing created_at counts as now and is shown.
                    if (sinceId == 0L && (nowSec - alertTs) > 3600L) {
                        markSeen(prefs, id);
                        continue;
                    }

                    dispatchAlertObject(ctx, a);
                }
            }
            // The cursor only moves forward; markSeen may already have raised it.
            if (latestId > sinceId) {
                prefs.edit().putLong("since_id", latestId).apply();
            }
        } catch (Throwable ignored) {
        } finally {
            if (con != null) try { con.disconnect(); } catch (Throwable ignored) {}
        }
    }

    // ── 去重（記錄已處理 id）──────────────────────────────────────────

    private static synchronized boolean markSeen(SharedPreferences prefs, long alertId) {
        // Returns true when the alert is new and may be shown. Ids of zero or less cannot be
        // tracked and always count as new. Synchronized so the poller and bridge threads do not
        // interleave read-modify-write of seen_ids.
        if (alertId <= 0L) return true;
        String seen = prefs.getString("seen_ids", "");
        String idStr = String.valueOf(alertId);
        Set<String> set = new HashSet<>();
        String[] parts = (seen.length() > 0) ? seen.split(",") : new String[0];
        for (String p : parts) {
            if (p.length() > 0) set.add(p);
        }
        if (set.contains(idStr)) return false;
        // 保留最近 40 筆（避免字串無限增長）
        StringBuilder sb = new StringBuilder();
        // Keeps the last 39 stored entries plus the new one, 40 in all. Example: with 45 entries,
        // indexes 6 to 44 survive.
        int start = Math.max(0, parts.length - 39);
        for (int i = start; i < parts.length; i++) {
            if (parts[i].length() > 0) {
                if (sb.length() > 0) sb.append(',');
                sb.append(parts[i]);
            }
        }
        if (sb.length() > 0) sb.append(',');
        sb.append(idStr);
        long since = prefs.getLong("since_id", 0L);
        SharedPreferences.Editor editor = prefs.edit().putString("seen_ids", sb.toString());
        // Also advances since_id, so an alert shown through the bridge moves the poll cursor too.
        if (alertId > since) {
            editor.putLong("since_id", alertId);
        }
        editor.apply();
        return true;
    }

    private static void dispatchAlertObject(Context ctx, JSONObject alert) {
        if (ctx == null || alert == null) return;
        SharedPreferences prefs =
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        long id = alert.optLong("id", 0L);
        if (!markSeen(prefs, id)) return; // 已通知過

        boolean isEn;
        try {
            // Anything other than "en", including a failed lookup, selects the Chinese texts.
            isEn = "en".equals(LangSwitchManager.getLang(ctx));
        } catch (Throwable ignored) {
            isEn = false;
        }

        String title = isEn
            ? alert.optString("title_en", "DreamKOP Auction Alert")
            : alert.optString("title_zh", "夢之海盜王・拍賣通知");
        // The body falls back to the other language's body, then to a fixed default.
        String body = isEn
            ? alert.optString("body_en", alert.optString("body_zh", "Your auction bid was outbid!"))
            : alert.optString("body_zh", alert.optString("body_en", "你的拍賣品已被超價！"));

        // notif_id：用 alert id 避免重複通知洗版
        int notifId = (int)(id > 0 ? id : (System.currentTimeMillis() & 0xFFFFL));
        showNotification(ctx, notifId, title, body);
    }

    // ── Android Notification ──────────────────────────────────────────

    /** 發出 Android 系統通知 */
    public static void showNotification(Context ctx, int notifId, String title, String body) {
        if (ctx == null) return;
        try {
            ensureChannel(ctx);
            NotificationManager nm =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm == null) return;

            // PendingIntent → 點通知回 App
            Intent openIntent;
            try {
                openIntent = ctx.getPackageManager()
                    .getLaunchIntentForPackage(ctx.getPackageName());
            } catch (Throwable ignored) { openIntent = null; }
            // Falls back to SDLActivity when the package has no launch intent.
            if (openIntent == null) openIntent = new Intent(ctx, SDLActivity.class);
            openIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                              | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every notification uses request code 8330, so they all share one PendingIntent,
            // which UPDATE_CURRENT refreshes. The immutability flag is added from Android 6, and
            // Android 12+ requires a mutability flag.
            PendingIntent pi = PendingIntent.getActivity(ctx, 8330, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));

            Notification.Builder nb;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nb = new Notification.Builder(ctx, CHANNEL_ID);
            } else {
                // Before Android 8, priority and default sound, vibration and lights are set per
                // notification because no channel exists.
                nb = new Notification.Builder(ctx);
                nb.setPriority(Notification.PRIORITY_HIGH);
                nb.setDefaults(Notification.DEFAULT_ALL);
            }
            // 使用 App icon 作為小圖示
            int appIcon = ctx.getApplicationInfo().icon;
            if (appIcon != 0) nb.setSmallIcon(appIcon);
            nb.setContentTitle(title)
              .setContentText(body)
              .setStyle(new Notification.BigTextStyle().bigText(body))
              .setAutoCancel(true)
              .setContentIntent(pi);

            // Only the low 16 bits of the id are used. Example: id 70000 gives 4464, so the slot
            // is 837464, and it would replace an alert with id 4464.
            nm.notify(833000 + (notifId & 0xFFFF), nb.build());
        } catch (Throwable ignored) {}
    }
}
