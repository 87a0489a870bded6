/*
 * Drives two overlays that the app adds to the activity's content view. Power-meter web messages
 * create a pill tagged kop_power_pill, and later messages relabel that same view in the current
 * language. The ground-skill aim banner shows a label and two buttons whose clicks reach the
 * engine log as overlay actions, and it is hidden again when aiming ends.
 */
package com.dornetra.talesofpirates;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HudTest {
    private Activity activity;
    private ViewGroup content;

    @Before
    public void setUp() throws Exception {
        Hosts.servers();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    @Test
    public void powerMeterMessagesAddThePillAndUpdateItInPlace() {
        assertTrue(AuctionAlertHelper.tryHandleWebMsg(activity, "__POWER_METER__|{\"cur\":1234567}"));
        shadowOf(getMainLooper()).idle();
        TextView pill = content.findViewWithTag("kop_power_pill");
        // The default language labels the value in Chinese and groups digits by thousands: 1234567
        // becomes 1,234,567.
        assertEquals("戰力 1,234,567", pill.getText().toString());

        LangSwitchManager.setLang(activity, "en");
        assertTrue(AuctionAlertHelper.tryHandleWebMsg(activity, "__POWER_METER__|{\"cur\":99}"));
        shadowOf(getMainLooper()).idle();
        // After switching to English the same view is reused and only its text changes; the child
        // count shows no second pill was added.
        assertSame(pill, content.findViewWithTag("kop_power_pill"));
        assertEquals("CP 99", pill.getText().toString());
        assertEquals(1, content.getChildCount());
    }

    @Test
    public void aimBannerSendsCastAndCancelToTheEngine() throws Exception {
        AppUpdateChecker.checkOnBoot(activity);
        GroundSkillAimOverlay.onAimStateChanged(true, "Meteor Rain", true);
        shadowOf(getMainLooper()).idle();

        ViewGroup hud = content.findViewWithTag("kop_ground_aim_hud");
        assertEquals(View.VISIBLE, hud.getVisibility());
        assertEquals("[Meteor Rain] Drag circle -> Press Attack", ((TextView) hud.getChildAt(0)).getText().toString());
        // Only log text written after this offset is inspected, so earlier output cannot satisfy
        // the check.
        int logged = Hosts.engineLog().length();
        hud.getChildAt(1).performClick();
        hud.getChildAt(2).performClick();
        // Child 1 logs action 2 and child 2 logs action 1, in click order.
        assertTrue(Hosts.engineLog().substring(logged).contains("overlay action 2\n[engine] overlay action 1\n"));

        // Leaving aim mode hides the banner with GONE rather than removing it from the layout.
        GroundSkillAimOverlay.onAimStateChanged(false, null, true);
        shadowOf(getMainLooper()).idle();
        assertEquals(View.GONE, hud.getVisibility());
    }
}
