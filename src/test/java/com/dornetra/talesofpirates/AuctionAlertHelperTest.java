/*
 * Drives AuctionAlertHelper against the alert feed reached through Hosts. A token message or a
 * configure call stores the credentials. pollOnce turns new alerts into notifications and records
 * since_id. Direct alert messages notify at once. Notification ids are 833000 plus the alert id,
 * as 833002, 833007 and 833009 show.
 */
package com.dornetra.talesofpirates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServers;

@RunWith(RobolectricTestRunner.class)
public class AuctionAlertHelperTest {
    private Activity activity;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        Hosts.servers();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    @After
    public void stopPoller() {
        // A poller left in sExec would keep running into the next test, so it is shut down; the
        // null check covers tests that never start one.
        ScheduledExecutorService exec = ReflectionHelpers.getStaticField(AuctionAlertHelper.class, "sExec");
        if (exec != null) exec.shutdownNow();
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences(AuctionAlertHelper.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void tokenPollingAndDirectAlertsBecomeNotificationsOnce() {
        AuctionAlertHelper.init(activity);
        assertNotNull(manager.getNotificationChannel(AuctionAlertHelper.CHANNEL_ID));
        // The message is the tag, a bar, then JSON. Returning true means it was handled, and the
        // token and api are stored in prefs.
        assertTrue(AuctionAlertHelper.tryHandleWebMsg(activity,
                "__ALERT_TOKEN__|{\"token\":\"" + StandInServers.ALERT_TOKEN + "\",\"act\":\"captain\"}"));
        assertEquals(StandInServers.ALERT_TOKEN, prefs().getString("token", ""));
        assertEquals(KopStrCrypt.d(120), prefs().getString("api", ""));

        AuctionAlertHelper.pollOnce(activity);
        // The second poll adds nothing because since_id already stands at 2.
        AuctionAlertHelper.pollOnce(activity);
        // Alert 1 is older than an hour at the first start, so only alert 2 notifies.
        assertEquals(1, notifications.getAllNotifications().size());
        Notification n = notifications.getNotification(833002);
        // No language is stored yet, so the title is in Traditional Chinese.
        assertEquals("拍賣通知", title(n));
        assertEquals(activity.getApplicationInfo().icon, n.getSmallIcon().getResId());
        assertEquals(2L, prefs().getLong("since_id", 0));

        // After the switch to en, the direct alert takes its title from title_en.
        LangSwitchManager.setLang(activity, "en");
        assertTrue(AuctionAlertHelper.tryHandleWebMsg(activity,
                "__AUCTION_ALERT__|{\"id\":7,\"title_en\":\"Auction won\",\"body_en\":\"The Sea Dragon Blade is yours.\"}"));
        assertEquals("Auction won", title(notifications.getNotification(833007)));
        assertEquals(2, notifications.getAllNotifications().size());
    }

    @Test
    public void anAddedAlertNotifiesAndAnotherTokenIsRefused() throws Exception {
        AuctionAlertHelper.configure(activity, "{\"token\":\"" + StandInServers.ALERT_TOKEN + "\"}");
        AuctionAlertHelper.pollOnce(activity);
        int before = notifications.getAllNotifications().size();

        // created_at is the current time in seconds, so this alert passes the one-hour age limit
        // that kept alert 1 quiet.
        Files.write(Hosts.ALERTS.toPath(), ("{\"id\":9,\"created_at\":" + System.currentTimeMillis() / 1000
                + ",\"title_zh\":\"拍賣結束\",\"body_zh\":\"已得標。\"}\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.APPEND);
        AuctionAlertHelper.pollOnce(activity);
        assertEquals(before + 1, notifications.getAllNotifications().size());
        assertEquals("拍賣結束", title(notifications.getNotification(833009)));

        // With a different token, the next poll resets since_id to 0 and notifies nothing.
        AuctionAlertHelper.configure(activity, "{\"token\":\"someone-else\",\"act\":\"other\"}");
        AuctionAlertHelper.pollOnce(activity);
        assertEquals(0L, prefs().getLong("since_id", -1));
        assertEquals(before + 1, notifications.getAllNotifications().size());
    }
}
