/*
 * Turns IME composing and commit events into incremental edits for a native text field that only
 * accepts inserted text and backspace key events. sSyncedComposing mirrors what has already been
 * sent. Each update sends one backspace per code point after the common prefix, then commits the
 * remaining code points. The core methods take a NativeSink, and the public on* wrappers bind that
 * sink to SDLInputConnection and SDLActivity. All state is static and guarded by the class lock
 * through synchronized methods.
 */
package com.dornetra.talesofpirates;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

/**
 * 输入法组合文本与 native textField 的同步辅助类。
 * sSyncedComposing 为"已同步到 native textField"的累积串。
 */
public final class KopImeHelper {

    public static final int INPUT_TYPE_NO_SUGGEST = InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

    public static final int IME_OPTIONS_GAME = EditorInfo.IME_ACTION_DONE
        | EditorInfo.IME_FLAG_NO_EXTRACT_UI
        | EditorInfo.IME_FLAG_NO_FULLSCREEN;

    public static final int KEYCODE_BACKSPACE = KeyEvent.KEYCODE_DEL;

    private static String sSyncedComposing = "";
    /**
     * Integer.MIN_VALUE in both coordinates means no box position has been recorded yet.
     */
    private static int sLastBoxX = Integer.MIN_VALUE;
    private static int sLastBoxY = Integer.MIN_VALUE;

    private KopImeHelper() {}

    public static synchronized void resetSession() {
        sSyncedComposing = "";
    }

    public static synchronized void resetAllForTest() {
        sSyncedComposing = "";
        sLastBoxX = Integer.MIN_VALUE;
        sLastBoxY = Integer.MIN_VALUE;
    }

    public static synchronized String getSyncedComposing() {
        return sSyncedComposing;
    }

    /**
     * Clears the mirror, so the first composing update of a new editor session is sent entirely as
     * new text.
     */
    public static synchronized void configureEditorInfo(EditorInfo outAttrs) {
        sSyncedComposing = "";
        if (outAttrs != null) {
            outAttrs.inputType  = INPUT_TYPE_NO_SUGGEST;
            outAttrs.imeOptions = IME_OPTIONS_GAME;
        }
    }

    /**
     * Seeds the mirror with text already present, so the next composing update is diffed against
     * it instead of being resent.
     */
    public static synchronized void adoptExistingComposing(String pendingSnapshot) {
        sSyncedComposing = (pendingSnapshot != null) ? pendingSnapshot : "";
    }

    /**
     * Diffs by code point. With synced "abc" and new "abxy", the common prefix is 2, so 1
     * backspace is sent, then "xy" is committed, and the mirror becomes "abxy". A surrogate-pair
     * character counts as one code point, so it costs one backspace.
     */
    public static synchronized void applyComposingCore(NativeSink sink, CharSequence text, int newCursorPosition) {
        String newComp = (text == null) ? "" : text.toString();
        int[] oldCps = sSyncedComposing.codePoints().toArray();
        int[] newCps = newComp.codePoints().toArray();
        int common = 0;
        int maxCommon = Math.min(oldCps.length, newCps.length);
        while (common < maxCommon && oldCps[common] == newCps[common]) common++;
        int toDelete = oldCps.length - common;
        for (int i = 0; i < toDelete; i++) sink.sendBackspace();
        if (newCps.length > common) {
            String add = new String(newCps, common, newCps.length - common);
            sink.commitText(add, newCursorPosition);
        }
        sSyncedComposing = newComp;
    }

    /**
     * Runs the same diff as a composing update, but clears the mirror afterward. Committed text is
     * therefore treated as final, and a later composing update never backspaces over it.
     */
    public static synchronized void applyCommitCore(NativeSink sink, CharSequence text, int newCursorPosition) {
        String newComp = (text == null) ? "" : text.toString();
        int[] oldCps = sSyncedComposing.codePoints().toArray();
        int[] newCps = newComp.codePoints().toArray();
        int common = 0;
        int maxCommon = Math.min(oldCps.length, newCps.length);
        while (common < maxCommon && oldCps[common] == newCps[common]) common++;
        int toDelete = oldCps.length - common;
        for (int i = 0; i < toDelete; i++) sink.sendBackspace();
        if (newCps.length > common) {
            String add = new String(newCps, common, newCps.length - common);
            sink.commitText(add, newCursorPosition);
        }
        sSyncedComposing = "";
    }

    public static synchronized void applyFinishComposingCore() {
        sSyncedComposing = "";
    }

    /**
     * Sends at most 64 backspaces, so a beforeLength of 100 sends 64. The mirror is shortened by
     * the same count in code points, or emptied. afterLength is never forwarded here.
     */
    public static synchronized void applyDeleteSurroundingCore(NativeSink sink, int beforeLength) {
        if (beforeLength <= 0) return;
        final int MAX_BACKSPACE = 64;
        int toDel = Math.min(beforeLength, MAX_BACKSPACE);
        if (sSyncedComposing.length() > 0) {
            int[] oldCps = sSyncedComposing.codePoints().toArray();
            int newLen = Math.max(0, oldCps.length - toDel);
            sSyncedComposing = (newLen > 0) ? new String(oldCps, 0, newLen) : "";
        }
        for (int i = 0; i < toDel; i++) sink.sendBackspace();
    }

    /**
     * Only shortens the mirror by one code point. It sends no key event itself.
     */
    public static synchronized void onHardwareBackspaceDown() {
        if (sSyncedComposing.length() > 0) {
            int[] cps = sSyncedComposing.codePoints().toArray();
            int newLen = (cps.length > 1) ? (cps.length - 1) : 0;
            sSyncedComposing = (newLen > 0) ? new String(cps, 0, newLen) : "";
        }
    }

    /**
     * Commits are skipped when ic is null or the string is empty. Backspaces go through static
     * SDLActivity calls as a down then up pair, even when ic is null.
     */
    private static NativeSink makeSdlSink(final SDLInputConnection ic) {
        return new NativeSink() {
            @Override public void commitText(String s, int newCursorPosition) {
                if (ic != null && s != null && s.length() > 0) {
                    ic.nativeCommitText(s, newCursorPosition);
                }
            }
            @Override public void sendBackspace() {
                SDLActivity.onNativeKeyDown(KEYCODE_BACKSPACE);
                SDLActivity.onNativeKeyUp(KEYCODE_BACKSPACE);
            }
        };
    }

    public static void onSetComposingText(SDLInputConnection ic, CharSequence text, int newCursorPosition) {
        applyComposingCore(makeSdlSink(ic), text, newCursorPosition);
    }

    public static void onCommitText(SDLInputConnection ic, CharSequence text, int newCursorPosition) {
        applyCommitCore(makeSdlSink(ic), text, newCursorPosition);
    }

    public static void onFinishComposingText() { applyFinishComposingCore(); }

    public static void onDeleteSurroundingText(SDLInputConnection ic, int beforeLength, int afterLength) {
        applyDeleteSurroundingCore(makeSdlSink(ic), beforeLength);
    }

    /**
     * Returns true only when the position changed and an earlier one existed. The first call with
     * (0,0) differs from MIN_VALUE, so it records the position and clears the mirror but returns
     * false. A repeat of the same position returns false and changes nothing.
     */
    public static synchronized boolean checkBoxMovedCore(int x, int y) {
        // 首次记录位置时不算移动
        boolean hadPrevious = (sLastBoxX != Integer.MIN_VALUE || sLastBoxY != Integer.MIN_VALUE);
        boolean moved = (x != sLastBoxX || y != sLastBoxY);
        if (!moved) return false;
        sLastBoxX = x;
        sLastBoxY = y;
        sSyncedComposing = "";
        return hadPrevious;
    }

    /**
     * Only AbsoluteLayout params supply a position, and any other layout is treated as (0,0).
     * restartInput runs only for a real move, so the IME starts a fresh session at the new box.
     */
    public static void onBeforeShowSoftInput(View editbox, InputMethodManager imm) {
        if (editbox == null) return;
        try {
            int x = 0, y = 0;
            ViewGroup.LayoutParams lp = editbox.getLayoutParams();
            if (lp instanceof AbsoluteLayout.LayoutParams) {
                AbsoluteLayout.LayoutParams ap = (AbsoluteLayout.LayoutParams) lp;
                x = ap.x;
                y = ap.y;
            }
            if (checkBoxMovedCore(x, y) && imm != null) imm.restartInput(editbox);
        } catch (Throwable ignored) {}
    }

    /**
     * The output side of the diff logic: inserted text and single backspaces. This lets the core
     * methods run against a fake sink.
     */
    public interface NativeSink {
        void commitText(String s, int newCursorPosition);
        void sendBackspace();
    }
}
