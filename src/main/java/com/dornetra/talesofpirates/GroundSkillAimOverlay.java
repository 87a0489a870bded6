/*
 * Shows and hides a top-center banner with a title and two buttons over the Activity's content
 * view while a ground-targeted skill is being aimed, and sends button taps to native code. Callers
 * on any thread go through onAimStateChanged, which posts to the main looper. updateUiOnMain then
 * finds a live Activity, either the one stored by bindActivity or the SDL singleton read by
 * reflection, and builds the views once through buildHudViews. The views are cached in static
 * fields and reused until their Activity is destroyed, and hiding only sets them to GONE without
 * removing them.
 */
package com.dornetra.talesofpirates;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;

/**
 * GroundSkillAimOverlay — Java-side native-View overlay showing a "Cast"
 * (confirm + cancel) HUD banner during ground-targeted skill aiming.
 * The banner is a real android.view added to the Activity's content view.
 *
 * The Confirm button reports nativeOnOverlayAction(ACTION_CONFIRM_CAST),
 * the Cancel button nativeOnOverlayAction(ACTION_CANCEL).
 */
public final class GroundSkillAimOverlay {

    /**
     * Action codes passed to nativeOnOverlayAction; the native side has to read the same values, 1
     * for cancel and 2 for confirm.
     */
    public static final int ACTION_CANCEL = 1;
    public static final int ACTION_CONFIRM_CAST = 2;

    /**
     * Tag set on the banner root so that a banner already in a content view can be found with
     * findViewWithTag, even when the static references point to a different view.
     */
    private static final String TAG_HUD = "kop_ground_aim_hud";

    /**
     * All view work is posted here, so the cached fields and views are only read and written on
     * the main thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Volatile because bindActivity may run on another thread while resolveActivity reads it on
     * the main thread; weak so the overlay never keeps a finished Activity alive.
     */
    private static volatile WeakReference<Activity> sActivityRef = null;

    // Cached views, created lazily on the main thread and reused across show/hide.
    private static LinearLayout sHudRoot = null;
    /**
     * These three are assigned together with sHudRoot in buildHudViews, so they are non-null
     * whenever sHudRoot is.
     */
    private static TextView sTitleTv = null;
    private static TextView sConfirmBtn = null;
    private static TextView sCancelBtn = null;

    private GroundSkillAimOverlay() {}

    /**
     * Stores a weak ref to the live activity so we can find the content view
     * on the UI thread.
     */
    public static void bindActivity(Activity activity) {
        // A null argument keeps the previous reference instead of clearing it.
        if (activity != null) {
            sActivityRef = new WeakReference<Activity>(activity);
        }
    }

    /**
     * Drops the cached views when they belong to the given Activity, which is being destroyed, so
     * they do not keep it alive. The next show builds them again.
     */
    static void releaseViews(Activity activity) {
        if (sHudRoot != null && sHudRoot.getContext() == activity) {
            sHudRoot = null;
            sTitleTv = null;
            sConfirmBtn = null;
            sCancelBtn = null;
        }
    }

    /**
     * Returns the bound Activity if it is still reachable and not finishing. Otherwise it tries
     * the SDL singleton and rebinds to it on success, and returns null when neither works.
     */
    private static Activity resolveActivity() {
        WeakReference<Activity> ref = sActivityRef;
        Activity activity = (ref != null) ? ref.get() : null;
        if (activity != null && !activity.isFinishing()) {
            return activity;
        }
        // Fallback: SDLActivity.mSingleton.
        try {
            Class<?> sdl = Class.forName("org.libsdl.app.SDLActivity");
            Field f = sdl.getDeclaredField("mSingleton");
            // setAccessible lets the field be read whatever its declared visibility, and get(null)
            // reads it as a static field.
            f.setAccessible(true);
            Object obj = f.get(null);
            if (obj instanceof Activity) {
                Activity act = (Activity) obj;
                if (!act.isFinishing()) {
                    sActivityRef = new WeakReference<Activity>(act);
                    return act;
                }
            }
        } catch (Throwable ignore) {
        }
        // Any reflection failure, such as a missing class or field, also ends here with null.
        return null;
    }

    /**
     * Converts density-independent pixels to rounded pixels; for example, 12 dp at a density of
     * 2.0 gives 24 px.
     */
    private static int dp(Context ctx, float value) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, ctx.getResources().getDisplayMetrics()));
    }

    /**
     * Builds a rounded-rectangle background; a stroke width of 0 or less leaves it without a
     * border.
     */
    private static GradientDrawable pillBg(int fillColor, int strokeColor, int radiusPx, int strokePx) {
        GradientDrawable bg = new GradientDrawable();
        bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(radiusPx);
        bg.setColor(fillColor);
        if (strokePx > 0) {
            bg.setStroke(strokePx, strokeColor);
        }
        return bg;
    }

    /**
     * Called when the aim state changes. Toggles the HUD banner on the UI thread.
     */
    public static void onAimStateChanged(final boolean active, final String skillName, final boolean isEn) {
        // Every update is posted, so calls apply in order on the main thread. Exceptions are
        // swallowed so that a UI failure never reaches the caller.
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateUiOnMain(active, skillName, isEn);
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Hiding needs no views to exist. Showing rebuilds the views when none are cached, or when the
     * cached ones belong to a different content view, as after the Activity is recreated.
     */
    private static void updateUiOnMain(boolean active, String skillName, boolean isEn) {
        Activity activity = resolveActivity();
        if (activity == null) return;

        View contentView = activity.findViewById(android.R.id.content);
        if (!(contentView instanceof ViewGroup)) return;
        ViewGroup parent = (ViewGroup) contentView;

        if (!active) {
            // Both the tagged view and the cached root are hidden because they can be different
            // objects when the parent has changed.
            View existing = parent.findViewWithTag(TAG_HUD);
            if (existing != null) {
                existing.setVisibility(View.GONE);
            }
            if (sHudRoot != null) {
                sHudRoot.setVisibility(View.GONE);
            }
            return;
        }

        // active == true — build views if needed.
        if (sHudRoot == null || sHudRoot.getParent() != parent) {
            // Remove stale tagged view if any.
            View stale = parent.findViewWithTag(TAG_HUD);
            // Removing the old tagged banner leaves at most one in this parent before the new one
            // is added.
            if (stale != null) parent.removeView(stale);
            buildHudViews(activity, parent);
        }

        // A null or empty name falls back to a generic label in the chosen language.
        String displayName = (skillName != null && skillName.length() > 0)
                ? skillName
                : (isEn ? "Ground Skill" : "地面技能");

        if (isEn) {
            sTitleTv.setText("[" + displayName + "] Drag circle -> Press Attack");
            sConfirmBtn.setText("Cast");
            sCancelBtn.setText("✕ Cancel");
        } else {
            sTitleTv.setText("【" + displayName + "】拖曳選位 → 按攻擊鍵施放");
            sConfirmBtn.setText("確認施放");
            sCancelBtn.setText("✕ 取消");
        }

        sHudRoot.setVisibility(View.VISIBLE);
        // bringToFront puts the banner above content views that were added after it.
        sHudRoot.bringToFront();
    }

    private static void buildHudViews(Context ctx, ViewGroup parent) {
        // Outer pill — anchored to top-center of the content view.
        LinearLayout root = new LinearLayout(ctx);
        root.setTag(TAG_HUD);
        root.setOrientation(LinearLayout.HORIZONTAL);
        root.setGravity(Gravity.CENTER_VERTICAL);

        int padH = dp(ctx, 12f);
        int padV = dp(ctx, 6f);
        root.setPadding(padH, padV, padH, padV);
        root.setBackground(pillBg(
                Color.argb(218, 15, 23, 38),
                Color.argb(210, 234, 188, 92),
                dp(ctx, 20f),
                dp(ctx, 1.2f)));

        // Absorb touches so they don't fall through to the views below.
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A parent's touch listener only sees events that its children did not handle, so
                // the buttons still get their clicks and only taps on the banner's background are
                // absorbed here.
                return true; // consume
            }
        });

        // Title label.
        TextView title = new TextView(ctx);
        title.setTextColor(Color.rgb(252, 236, 190));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        // Keeps the title on one row, so the banner stays one line tall.
        title.setSingleLine(true);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleLp.rightMargin = dp(ctx, 8f);
        root.addView(title, titleLp);

        // Confirm button.
        TextView confirm = new TextView(ctx);
        confirm.setTextColor(Color.rgb(18, 28, 22));
        confirm.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        confirm.setTypeface(Typeface.DEFAULT_BOLD);
        confirm.setGravity(Gravity.CENTER);
        confirm.setPadding(dp(ctx, 10f), dp(ctx, 4f), dp(ctx, 10f), dp(ctx, 4f));
        confirm.setBackground(pillBg(
                Color.rgb(86, 224, 156),
                Color.rgb(168, 255, 210),
                dp(ctx, 14f),
                dp(ctx, 1f)));
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any Throwable from the native call, including an unbound native method, is
                // swallowed so that a tap never crashes the main thread.
                try { nativeOnOverlayAction(ACTION_CONFIRM_CAST); } catch (Throwable ignored) {}
            }
        });
        LinearLayout.LayoutParams confirmLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        confirmLp.rightMargin = dp(ctx, 6f);
        root.addView(confirm, confirmLp);

        // Cancel button.
        TextView cancel = new TextView(ctx);
        cancel.setTextColor(Color.rgb(255, 236, 236));
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        cancel.setTypeface(Typeface.DEFAULT_BOLD);
        cancel.setGravity(Gravity.CENTER);
        cancel.setPadding(dp(ctx, 10f), dp(ctx, 4f), dp(ctx, 10f), dp(ctx, 4f));
        cancel.setBackground(pillBg(
                Color.argb(225, 178, 48, 56),
                Color.argb(230, 255, 130, 138),
                dp(ctx, 14f),
                dp(ctx, 1f)));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try { nativeOnOverlayAction(ACTION_CANCEL); } catch (Throwable ignored) {}
            }
        });
        root.addView(cancel, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        // Anchor the HUD pill near the top-center.
        FrameLayout.LayoutParams rootLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // With the TOP and CENTER_HORIZONTAL gravity above, this places the banner 14 dp below the
        // top edge of the content view.
        rootLp.topMargin = dp(ctx, 14f);
        parent.addView(root, rootLp);

        // The fields are set only after the banner is attached, so on the next show the getParent
        // check in updateUiOnMain compares against this parent.
        sHudRoot = root;
        sTitleTv = title;
        sConfirmBtn = confirm;
        sCancelBtn = cancel;
    }

    /**
     * Implemented in native code; the button click listeners are its only callers here, and they
     * run on the main thread.
     */
    private static native void nativeOnOverlayAction(int action);
}
