/*
 * Decides whether a touch event carries strong signs of automated input, so the caller can discard
 * it, and counts each event it rejects. shouldDropTouch reads the event's action, flags, device
 * id, source and tool type, combines them with a cached verdict about enabled accessibility
 * services, and applies three rules in order. The accessibility scan reruns at most once per 15
 * seconds and keeps its answer in static volatile fields that every caller shares. A rejected
 * press can post a short localized toast on the main thread, at most one every 30 seconds.
 */
package com.dornetra.talesofpirates;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/**
 * 輕量的「自動點擊器 / 自動化觸控」防護。
 *
 * 注意：這不是 root 等級的反作弊；命中條件是「只攔高把握訊號」。例如：
 * 1) 特殊 deviceId + (已知自動化輔助服務 / 觸控螢幕來源但工具類型未知 / 事件被視窗遮擋) → 攔
 * 2) 事件被視窗遮擋 + 已知輔助服務 → 攔
 * 3) 特殊 deviceId + 按下事件的壓力與接觸面積皆為 0 → 攔
 *
 * 誤殺成本被壓到最低：未明示「壞人訊號」時一律放行。
 */
public final class AntiAutoClickerGuard {
    /**
     * Window in which isSuspiciousClickerEnabled returns the stored verdict without querying
     * AccessibilityManager again.
     */
    private static final long A11Y_CACHE_MS = 15_000L;
    private static final long TOAST_COOLDOWN_MS = 30_000L;
    /**
     * Uptime of the last scan attempt, the cached verdict, the last toast time and the running
     * drop total, all shared across threads.
     */
    private static volatile long sLastA11yCheckMs = 0L;
    private static volatile boolean sSuspiciousClickerActive = false;
    private static volatile long sLastToastMs = 0L;
    private static volatile int sBlockedCount = 0;

    private AntiAutoClickerGuard() {}

    // 輔助服務 package / service 名稱關鍵字（小寫）。
    // 只收錄「專門拿來自動點擊 / 自動化觸控」的服務；盲人服務等均不在此列。
    private static final String[] CLICKER_TOKENS = new String[] {
        "autoclick", "auto_click", "auto.click",
        "clicker", "clickassistant", "clickmate",
        "automatictap", "opautoclicker", "repetitouch",
        "hiromacro", "macrodroid", "macro",
        "tapping", "freps", "ankulua",
        "touchmacro", "smartclicker",
        "gc.auto",
        "anjian",
        "qmacro",
        "touchelper", "autojs", "hamibot"
    };

    // 已知無害服務白名單（避免被誤判）
    private static final String[] SAFE_A11Y_TOKENS = new String[] {
        "talkback", "marvin", "selecttospeak", "switchaccess",
        "voiceaccess", "braille", "android.accessibility",
        "samsung.accessibility", "miui.accessibility"
    };

    /**
     * Returns true when the event should be discarded. Null events and any action other than down,
     * pointer down, up or move always pass. The first rule that matches decides, and each event
     * adds at most one to the drop count.
     */
    public static boolean shouldDropTouch(View view, MotionEvent event) {
        if (event == null) return false;

        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_DOWN &&
            action != MotionEvent.ACTION_POINTER_DOWN &&
            action != MotionEvent.ACTION_UP &&
            action != MotionEvent.ACTION_MOVE) {
            return false;
        }
        boolean isDownLike = (action == MotionEvent.ACTION_DOWN
                           || action == MotionEvent.ACTION_POINTER_DOWN);

        int flags = event.getFlags();

        // The partial-obscured flag is consulted only on Android 10 (Q) and later.
        boolean windowObscured =
            (flags & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0 ||
            (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
             (flags & MotionEvent.FLAG_WINDOW_IS_PARTIALLY_OBSCURED) != 0);
        int deviceId     = event.getDeviceId();
        int source       = event.getSource();
        // An event with no pointers yields 0, which is TOOL_TYPE_UNKNOWN, so it also counts as an
        // unknown tool.
        int toolType     = (event.getPointerCount() > 0) ? event.getToolType(0) : 0;
        // Example: deviceId -1 with a touchscreen source and an unknown tool type matches rule 1
        // even when no accessibility service is flagged.
        boolean specialDevice = deviceId <= 0;
        // All bits of SOURCE_TOUCHSCREEN must be set, not just some of them.
        boolean touchLikeDev = (source & InputDevice.SOURCE_TOUCHSCREEN)
                                  == InputDevice.SOURCE_TOUCHSCREEN;
        // 某些 auto-clicker 會塞 SOURCE_TOUCHSCREEN 但 toolType 是 UNKNOWN
        boolean unknownTool = (toolType == MotionEvent.TOOL_TYPE_UNKNOWN);

        Context ctx = (view != null) ? view.getContext() : null;
        // Called for every filtered event but cheap inside the cache window; a null view passes a
        // null context, which returns the cached verdict.
        boolean suspiciousClickerOn = isSuspiciousClickerEnabled(ctx);
        boolean touchHeuristic = touchLikeDev && unknownTool;

        boolean drop = false;

        // 規則 1：特殊 deviceId + (auto-clicker 已知 / 觸控來源但工具類型未知 / 事件被遮擋)
        if (specialDevice && (suspiciousClickerOn || touchHeuristic || windowObscured)) {
            drop = true;
        }
        // 規則 2：事件被遮擋 + 知名自動點擊器
        else if (windowObscured && suspiciousClickerOn) {
            drop = true;
        }
        // 規則 3：特殊 deviceId 的按下事件，壓力與接觸面積皆為 0
        else if (specialDevice && isDownLike &&
                 (event.getPressure() == 0.0f) &&
                 (event.getSize() == 0.0f)) {
            drop = true;
        }

        if (drop) {
            sBlockedCount++;
            // Only press events and a usable context can trigger a notice.
            if (isDownLike && ctx != null) maybeShowNotice(ctx);
        }
        return drop;
    }

    public static int getBlockedCount() { return sBlockedCount; }

    /**
     * The timestamp is updated before scanning, so a null context or a failed scan still waits a
     * full 15-second window and keeps the previous verdict.
     */
    private static boolean isSuspiciousClickerEnabled(Context ctx) {
        long now = SystemClock.uptimeMillis();
        if (now - sLastA11yCheckMs < A11Y_CACHE_MS) return sSuspiciousClickerActive;
        sLastA11yCheckMs = now;
        if (ctx == null) return sSuspiciousClickerActive;

        boolean active = false;
        try {
            AccessibilityManager am = (AccessibilityManager)
                ctx.getSystemService(Context.ACCESSIBILITY_SERVICE);
            if (am == null || !am.isEnabled()) {
                sSuspiciousClickerActive = false;
                return false;
            }
            List<AccessibilityServiceInfo> services =
                am.getEnabledAccessibilityServiceList(
                    AccessibilityServiceInfo.FEEDBACK_ALL_MASK);
            if (services == null) {
                sSuspiciousClickerActive = false;
                return false;
            }
            for (int i = 0; i < services.size(); i++) {
                AccessibilityServiceInfo info = services.get(i);
                if (info == null) continue;
                String id = info.getId(); // "pkg/service"
                // Locale.US keeps lowercasing independent of the device locale, so token matching
                // stays stable.
                String lower = (id != null) ? id.toLowerCase(Locale.US) : "";
                boolean isSafe = false;
                for (int s = 0; s < SAFE_A11Y_TOKENS.length; s++) {
                    if (lower.contains(SAFE_A11Y_TOKENS[s])) { isSafe = true; break; }
                }
                // The whitelist is checked first, so an id containing both "talkback" and "macro"
                // is skipped.
                if (isSafe) continue;
                for (int k = 0; k < CLICKER_TOKENS.length; k++) {
                    if (lower.contains(CLICKER_TOKENS[k])) {
                        active = true;
                        break;
                    }
                }
                if (active) break;
                // 不在白名單但能執行手勢的服務，一律視為可疑
                int flags = info.getCapabilities();
                // A service outside the whitelist that can perform gestures is flagged even when
                // none of the clicker tokens match.
                if ((flags & AccessibilityServiceInfo.CAPABILITY_CAN_PERFORM_GESTURES) != 0) {
                    active = true;
                    break;
                }
            }
        } catch (Throwable ignored) {
            // ignore
        }
        // After an exception, the cached verdict is whatever the scan had found before the
        // failure.
        sSuspiciousClickerActive = active;
        return active;
    }

    /**
     * The cooldown stamp is written before posting, so even a toast that fails suppresses further
     * attempts for 30 seconds.
     */
    private static void maybeShowNotice(final Context ctx) {
        long now = SystemClock.uptimeMillis();
        if (now - sLastToastMs < TOAST_COOLDOWN_MS) return;
        sLastToastMs = now;
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try {
                        String lang = Locale.getDefault().getLanguage();
                        // Any "zh" language gets the Chinese message; every other language gets
                        // English.
                        String msg = "zh".equalsIgnoreCase(lang)
                            ? "偵測到自動點擊器/模擬觸控，已攔截（請關閉連點器後正常遊玩）"
                            : "Auto-clicker / synthetic touch blocked. Please disable auto-clicker apps.";
                        // Uses the application context rather than the view's context.
                        Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }
}
