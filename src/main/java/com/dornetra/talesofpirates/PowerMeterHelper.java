/*
 * Shows one non-interactive text pill at the top-start of the activity's content view, holding a
 * power value taken from messages that begin with the power prefix. tryHandle claims matching
 * messages and posts render to the UI thread. render parses the JSON "cur" field, picks a label
 * from the LangSwitchManager language, and either creates the pill or finds the one it tagged
 * earlier, so repeated messages update a single view. Sizes scale with the content height, and
 * every failure is swallowed so the overlay cannot disrupt the game.
 */
package com.dornetra.talesofpirates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Paints a small power-meter pill over the game view, driven by
 * "__POWER_METER__|{json}" messages.
 */
public class PowerMeterHelper {
    /**
     * Messages must start with exactly this text; everything after it is handed to render as JSON.
     */
    private static final String PREFIX_POWER = "__POWER_METER__|";
    /**
     * View tag used to find the pill again in the content view, so it is added once and then
     * updated in place.
     */
    private static final String TAG_PILL = "kop_power_pill";

    private static final int COL_TEXT_BLUE = 0xFF0B4EA2;
    private static final int COL_BORDER_BLUE = 0xFF90B1DA;
    private static final int COL_BG_WHITE = 0xF5F4F8FF;

    /**
     * Returns true for any message with the prefix, even if posting to the UI thread throws, so
     * the caller treats it as consumed; the JSON is not checked here, and bad JSON only fails
     * quietly inside render.
     */
    public static boolean tryHandle(final Activity activity, String msg) {
        if (activity == null || msg == null || !msg.startsWith(PREFIX_POWER)) return false;
        final String json = msg.substring(PREFIX_POWER.length());
        try {
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    render(activity, json);
                }
            });
        } catch (Throwable t) {
        }
        return true;
    }

    private static int dp(Context ctx, float value) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                ctx.getResources().getDisplayMetrics());
    }

    private static ViewGroup content(Activity activity) {
        try {
            View contentView = activity.findViewById(android.R.id.content);
            return contentView instanceof ViewGroup ? (ViewGroup) contentView : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static void render(Activity activity, String json) {
        try {
            ViewGroup root = content(activity);
            if (root == null) return;
            // A missing or non-numeric "cur" gives 0; malformed JSON throws, and the outer catch
            // leaves the pill unchanged.
            long cur = new JSONObject(json).optLong("cur", 0L);
            boolean en = false;
            try { en = "en".equals(LangSwitchManager.getLang(activity)); } catch (Throwable ignored) {}

            int rootH = root.getHeight();
            // Height is 0 before the first layout pass, so the screen height is used in its place.
            if (rootH <= 0) rootH = activity.getResources().getDisplayMetrics().heightPixels;
            // Scale relative to a 720px-high layout, never below 0.75.
            float scale = Math.max(0.75f, rootH / 720f);

            // The tag lookup lets each message reuse the existing pill; the cast assumes whatever
            // view carries the tag is a TextView.
            TextView pill = (TextView) root.findViewWithTag(TAG_PILL);
            if (pill == null) {
                pill = new TextView(activity);
                pill.setTag(TAG_PILL);
                // Clicks and focus are disabled so the overlay never takes touches or keyboard
                // focus from the game view underneath.
                pill.setClickable(false);
                pill.setLongClickable(false);
                pill.setFocusable(false);
                pill.setFocusableInTouchMode(false);
                pill.setSingleLine(true);
                pill.setTextColor(COL_TEXT_BLUE);
                pill.setTypeface(Typeface.DEFAULT_BOLD);

                GradientDrawable bg = new GradientDrawable();
                bg.setColor(COL_BG_WHITE);
                // Border width and corner radius are set only when the pill is created, so later
                // scale changes affect margins, text size and padding but not the background.
                bg.setStroke(Math.max(1, Math.round(scale)), COL_BORDER_BLUE);
                bg.setCornerRadius(Math.max(dp(activity, 3), 4f * scale));
                pill.setBackground(bg);

                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.WRAP_CONTENT,
                        FrameLayout.LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.TOP | Gravity.START;
                // With rootH 1080 the scale is 1.5, giving a 198 px left margin and a 6 px top
                // margin; with rootH 480 the ratio 0.67 is raised to 0.75, giving 99 px and 3 px.
                lp.leftMargin = Math.round(132f * scale);
                lp.topMargin = Math.round(4f * scale);
                root.addView(pill, lp);
            } else {
                ViewGroup.LayoutParams oldLp = pill.getLayoutParams();
                // Margins are recomputed on every update; params that are not FrameLayout params
                // are left as they are.
                if (oldLp instanceof FrameLayout.LayoutParams) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) oldLp;
                    lp.leftMargin = Math.round(132f * scale);
                    lp.topMargin = Math.round(4f * scale);
                    pill.setLayoutParams(lp);
                }
            }
            // Text size is in pixels, the larger of 8.5 dp and 11.5 px per unit of scale, e.g.
            // 17.25 px at scale 1.5.
            float textPx = Math.max(dp(activity, 8.5f), 11.5f * scale);
            pill.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPx);
            int padX = Math.max(dp(activity, 4), Math.round(5f * scale));
            int padY = Math.max(1, Math.round(1.5f * scale));
            pill.setPadding(padX, padY, padX, padY);
            // Groups digits US-style, e.g. cur 1234567 is shown as 1,234,567 after the label.
            pill.setText((en ? "CP " : "\u6230\u529b ") + String.format(Locale.US, "%,d", cur));
            // Visibility is set on every render, so a hidden pill is shown again by the next
            // message.
            pill.setVisibility(View.VISIBLE);
        } catch (Throwable t) {
            // Never let HUD rendering crash the game.
        }
    }
}
