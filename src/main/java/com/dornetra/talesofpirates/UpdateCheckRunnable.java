/*
 * Runs one update check on a background thread. It fetches the feed, evaluates whether a prompt is
 * needed and, if so, posts to the UI thread to show the dialog. It returns quietly on any failure
 * or when nothing needs prompting, and it always clears AppUpdateChecker.sInFlight at the end.
 */
package com.dornetra.talesofpirates;

import android.app.Activity;

class UpdateCheckRunnable implements Runnable {
    final Activity activity;

    UpdateCheckRunnable(Activity a) {
        this.activity = a;
    }

    public void run() {
        try {
            final String raw = AppUpdateChecker.fetchJson(
                    AppUpdateChecker.VERSION_JSON_URL,
                    AppUpdateChecker.CONNECT_TIMEOUT_MS,
                    AppUpdateChecker.READ_TIMEOUT_MS);
            if (raw == null || raw.length() == 0) return;
            AppUpdateChecker.Decision probe = AppUpdateChecker.evaluateJson(
                    raw, AppUpdateChecker.LOCAL_REV, AppUpdateChecker.safeGetLang(activity));
            if (probe == null || !probe.shouldPrompt) return;

            // An early skip for optional prompts already shown; the flag is checked again on the
            // UI thread, because only that thread sets it.
            if (!probe.forceUpdate && AppUpdateChecker.sOptionalPrompted) return;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        // The activity may have finished while the fetch ran, and showing a dialog
                        // on it then would fail.
                        if (activity.isFinishing()) return;
                        if (activity.isDestroyed()) return;

                        // re-evaluate on the UI thread so the dialog uses the current language
                        AppUpdateChecker.Decision d = AppUpdateChecker.evaluateJson(
                                raw, AppUpdateChecker.LOCAL_REV,
                                AppUpdateChecker.safeGetLang(activity));
                        if (d == null || !d.shouldPrompt) return;
                        if (!d.forceUpdate) {
                            if (AppUpdateChecker.sOptionalPrompted) return;
                            // The flag is set before showing, so a second queued check sees it
                            // even if the dialog fails to appear.
                            AppUpdateChecker.sOptionalPrompted = true;
                        }
                        AppUpdateChecker.showDecisionDialog(activity, d);
                    } catch (Throwable t) {
                    }
                }
            });
        } catch (Throwable t) {
        } finally {
            // Cleared in finally so that a later check can start even after a failure or early
            // return.
            AppUpdateChecker.sInFlight.set(false);
        }
    }
}
