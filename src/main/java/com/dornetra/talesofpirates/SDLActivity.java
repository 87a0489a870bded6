/*
 * The game's activity and the start of every job. onCreate installs the crash guard, loads the
 * engine library, lays out the game view in an AbsoluteLayout and runs the integrity check; only
 * when it passed does it start the relay tunnel, the auction alerts, the pending crash report and
 * the resource bootstrap, and only then does onResume run the app-update check, one at a time.
 * noUpdate starts the engine once the resources are verified. The engine shows and hides the text
 * box through showTextInput and hideTextInput.
 */
package com.dornetra.talesofpirates;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;

public class SDLActivity extends Activity {

    /** The content view, holding the game view, the text box and the resource overlay. */
    static ViewGroup mLayout;
    /** Cleared by ResourceBootstrapper before its download, set by noUpdate. */
    static boolean mCanRunNow;
    static SDLActivity mSingleton;

    private static boolean sEngineStarted;
    private static View sTextEdit;
    private boolean mIntegrityPassed;

    static native void onNativeKeyDown(int keyCode);
    static native void onNativeKeyUp(int keyCode);
    private static native void nativeStartEngine();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashGuard.installEarly(this);
        try {
            System.loadLibrary(KopStrCrypt.d(66));
        } catch (UnsatisfiedLinkError ignored) {
        }
        mSingleton = this;

        View gameView = new View(this);
        gameView.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) {
                return AntiAutoClickerGuard.shouldDropTouch(v, event);
            }
        });
        mLayout = new AbsoluteLayout(this);
        mLayout.addView(gameView, new AbsoluteLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
        setContentView(mLayout);

        mIntegrityPassed = IntegrityGuard.verifyOrFail(this);
        if (!mIntegrityPassed) return;
        HkRelayTunnel.syncOnBoot(this);
        AuctionAlertHelper.init(this);
        CrashGuard.showPendingCrashIfAny(this);
        ResourceBootstrapper.ensureReadyAndBoot(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mIntegrityPassed && AppUpdateChecker.sInFlight.compareAndSet(false, true)) {
            new Thread(new UpdateCheckRunnable(this), "KopUpdateCheck").start();
        }
    }

    @Override
    protected void onDestroy() {
        HkRelayTunnel.stopTunnel();
        GroundSkillAimOverlay.releaseViews(this);
        if (mSingleton == this) mSingleton = null;
        super.onDestroy();
    }

    /** Resources are verified: the engine may run. It is started once per process. */
    void noUpdate() {
        mCanRunNow = true;
        if (sEngineStarted) return;
        sEngineStarted = true;
        nativeStartEngine();
    }

    /** Called by the engine to show the text box at x, y with size w, h. */
    static void showTextInput(int x, int y, int w, int h) {
        SDLActivity act = mSingleton;
        if (act == null || mLayout == null) return;
        AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(w, h, x, y);
        if (sTextEdit == null || sTextEdit.getParent() != mLayout) {
            sTextEdit = new TextEdit(act);
            mLayout.addView(sTextEdit, lp);
        } else {
            sTextEdit.setLayoutParams(lp);
        }
        sTextEdit.setVisibility(View.VISIBLE);
        sTextEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) act.getSystemService(Context.INPUT_METHOD_SERVICE);
        KopImeHelper.onBeforeShowSoftInput(sTextEdit, imm);
        if (imm != null) imm.showSoftInput(sTextEdit, 0);
    }

    /** Called by the engine to hide the text box. */
    static void hideTextInput() {
        if (sTextEdit != null) {
            InputMethodManager imm = (InputMethodManager)
                    sTextEdit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(sTextEdit.getWindowToken(), 0);
            sTextEdit.setVisibility(View.GONE);
        }
        KopImeHelper.resetSession();
    }

    /** The text box: a focusable view whose input connection feeds the engine's text field. */
    static class TextEdit extends View {
        TextEdit(Context context) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            KopImeHelper.configureEditorInfo(outAttrs);
            return new SDLInputConnection(this, true);
        }
    }
}
