/*
 * Checks AntiAutoClickerGuard through the game view that SDLActivity.onCreate adds first to
 * mLayout. Its touch listener returns shouldDropTouch, so dispatchTouchEvent answers true for a
 * dropped touch and false for one that passes. Every event comes from one builder that varies only
 * the device id, tool type, pressure, size and flags. Toasts are read after the main looper runs,
 * since the notice is shown there.
 */
package com.dornetra.talesofpirates;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AntiAutoClickerGuardTest {
    private static final String NOTICE = "Auto-clicker / synthetic touch blocked. Please disable auto-clicker apps.";
    private View gameView;

    @Before
    public void setUp() throws Exception {
        Hosts.servers();
        // These static timestamps outlive a test within one process, so both are zeroed before
        // each activity is built.
        ReflectionHelpers.setStaticField(AntiAutoClickerGuard.class, "sLastToastMs", 0L);
        ReflectionHelpers.setStaticField(AntiAutoClickerGuard.class, "sLastA11yCheckMs", 0L);
        // A device has been up for a while; the clock moves before the activity posts anything.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(40));
        // setup() runs onCreate through onResume; index 0 is the plain game view because onCreate
        // adds it before any other child.
        Robolectric.buildActivity(SDLActivity.class).setup();
        gameView = SDLActivity.mLayout.getChildAt(0);
    }

    /**
     * Builds a single pointer at (50, 60) from a touchscreen source, with the down time and event
     * time both set to the current uptime.
     */
    private static MotionEvent touch(int action, int deviceId, int toolType, float pressure, float size, int flags) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = 0;
        p.toolType = toolType;
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = 50;
        c.y = 60;
        c.pressure = pressure;
        c.size = size;
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, 1, new MotionEvent.PointerProperties[] { p },
                new MotionEvent.PointerCoords[] { c }, 0, 0, 1f, 1f, deviceId, 0, InputDevice.SOURCE_TOUCHSCREEN, flags);
    }

    @Test
    public void theGameViewDropsASyntheticTouchWithANoticeAndPassesARealOne() {
        // Device 4, a finger and pressure 0.6: the touch passes, so no toast appears.
        assertFalse(gameView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 4, MotionEvent.TOOL_TYPE_FINGER, 0.6f, 0.1f, 0)));
        shadowOf(getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        int blocked = AntiAutoClickerGuard.getBlockedCount();
        // Device -1, an unknown tool, and full pressure and size: the touch is dropped, counted
        // once and followed by the notice.
        assertTrue(gameView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, -1, MotionEvent.TOOL_TYPE_UNKNOWN, 1f, 1f, 0)));
        shadowOf(getMainLooper()).idle();
        assertEquals(blocked + 1, AntiAutoClickerGuard.getBlockedCount());
        assertEquals(NOTICE, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void zeroPressureDropsOnlyDownsAndTheNoticeWaitsOutItsCooldown() {
        // Same device and zero pressure: the down is dropped, the move is not.
        assertTrue(AntiAutoClickerGuard.shouldDropTouch(gameView, touch(MotionEvent.ACTION_DOWN, 0, MotionEvent.TOOL_TYPE_FINGER, 0f, 0f, 0)));
        assertFalse(AntiAutoClickerGuard.shouldDropTouch(gameView, touch(MotionEvent.ACTION_MOVE, 0, MotionEvent.TOOL_TYPE_FINGER, 0f, 0f, 0)));
        // An obscured window alone, from a real device and without an auto-clicker service, passes.
        assertFalse(AntiAutoClickerGuard.shouldDropTouch(gameView, touch(MotionEvent.ACTION_DOWN, 4, MotionEvent.TOOL_TYPE_FINGER, 0.5f, 0.1f,
                MotionEvent.FLAG_WINDOW_IS_OBSCURED)));
        // Differs from the obscured down above only in device id 0, and is dropped.
        assertTrue(AntiAutoClickerGuard.shouldDropTouch(gameView, touch(MotionEvent.ACTION_DOWN, 0, MotionEvent.TOOL_TYPE_FINGER, 0.5f, 0.1f,
                MotionEvent.FLAG_WINDOW_IS_OBSCURED)));
        shadowOf(getMainLooper()).idle();
        // Two drops but one toast: the second notice falls inside the cooldown that began with the
        // first.
        assertEquals(1, ShadowToast.shownToastCount());
    }
}
