/*
 * Input connection that routes keyboard and IME traffic both to SDLActivity's native key handlers
 * and to KopImeHelper. Key events on key down become committed text or a backspace notice and are
 * also sent as native key codes. Commit, composing and backward-delete calls notify KopImeHelper
 * before the BaseInputConnection editable applies them, while a composing-region change is applied
 * first and then read back from the editable so the helper receives the marked text.
 */
package com.dornetra.talesofpirates;

import android.text.Editable;
import android.text.Selection;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;

class SDLInputConnection extends BaseInputConnection {
    public SDLInputConnection(View targetView, boolean fullEditor) {
        super(targetView, fullEditor);
    }

    @Override
    public boolean sendKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // On key down, printing keys and space are committed as text through commitText, which
        // also notifies KopImeHelper, and the key code is still sent to the native key-down
        // handler; backspace only notifies the helper before that same native call.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (event.isPrintingKey() || keyCode == KeyEvent.KEYCODE_SPACE) {
                commitText(String.valueOf((char) event.getUnicodeChar()), 1);
            } else if (keyCode == KeyEvent.KEYCODE_DEL) {
                KopImeHelper.onHardwareBackspaceDown();
            }
            SDLActivity.onNativeKeyDown(keyCode);
            return true;
        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            SDLActivity.onNativeKeyUp(keyCode);
            return true;
        }

        // Down and up events are always consumed, so only other actions reach the base class,
        // whose result is returned.
        return super.sendKeyEvent(event);
    }

    @Override
    public boolean commitText(CharSequence text, int newCursorPosition) {
        // The helper sees the text before the base class writes it into the editable.
        KopImeHelper.onCommitText(this, text, newCursorPosition);
        return super.commitText(text, newCursorPosition);
    }

    @Override
    public boolean setComposingText(CharSequence text, int newCursorPosition) {
        KopImeHelper.onSetComposingText(this, text, newCursorPosition);
        return super.setComposingText(text, newCursorPosition);
    }

    @Override
    public boolean finishComposingText() {
        KopImeHelper.onFinishComposingText();
        return super.finishComposingText();
    }

    @Override
    public boolean setComposingRegion(int start, int end) {
        // The base call runs first so the composing span the IME just marked can be read back from
        // the editable.
        boolean ok = super.setComposingRegion(start, end);
        // Hand the composing span the IME marked on existing text (or none) to the IME helper.
        try {
            Editable ed = getEditable();
            if (ed != null) {
                int cs = BaseInputConnection.getComposingSpanStart(ed);
                int ce = BaseInputConnection.getComposingSpanEnd(ed);
                // The span is used only when it is non-empty and lies inside the text; otherwise
                // an empty string tells the helper there is no composing text, e.g. start 2 and
                // end 2 pass "".
                if (cs >= 0 && ce > cs && ce <= ed.length()) {
                    KopImeHelper.adoptExistingComposing(ed.subSequence(cs, ce).toString());
                } else {
                    KopImeHelper.adoptExistingComposing("");
                }
            }
        } catch (Throwable ignored) {}
        return ok;
    }

    @Override
    public boolean deleteSurroundingText(int beforeLength, int afterLength) {
        // Backward-only deletes are reported to the IME helper before being applied.
        if (beforeLength > 0 && afterLength == 0) {
            // The helper counts code points, so each surrogate pair in the deleted text before
            // the cursor counts once.
            Editable ed = getEditable();
            int end = (ed != null) ? Selection.getSelectionStart(ed) : -1;
            int from = Math.max(0, end - beforeLength);
            int cps = (end > 0)
                    ? beforeLength - (end - from) + Character.codePointCount(ed, from, end) : beforeLength;
            KopImeHelper.onDeleteSurroundingText(this, cps, afterLength);
            super.deleteSurroundingText(beforeLength, afterLength);
            // Backward deletes report success whatever the base class returns; deletes that
            // include text after the cursor go straight to the base class without notifying the
            // helper.
            return true;
        }
        return super.deleteSurroundingText(beforeLength, afterLength);
    }

    @Override
    public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
        // Same rule as deleteSurroundingText, with lengths counted in code points rather than
        // chars.
        if (beforeLength > 0 && afterLength == 0) {
            KopImeHelper.onDeleteSurroundingText(this, beforeLength, afterLength);
            super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
            return true;
        }
        return super.deleteSurroundingTextInCodePoints(beforeLength, afterLength);
    }

    public native void nativeCommitText(String text, int newCursorPosition);

    public native void nativeSetComposingText(String text, int newCursorPosition);
}
