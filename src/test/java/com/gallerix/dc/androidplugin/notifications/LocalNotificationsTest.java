/*
 * Checks local notifications from start to end. MainProxy schedules an alarm and stores the
 * notification as JSON in default SharedPreferences, and firing that alarm builds and posts it.
 * Boot, cancel and tap handling then act on the same alarms, cache and posted notifications. Each
 * test starts with channel "events" (named "Events") registered and the app in the background, so
 * the foreground rule holds nothing back. A fired alarm takes effect only after the main looper is
 * idled.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.gallerix.dc.androidplugin.MainProxy;
import com.gallerix.dc.androidplugin.R;
import com.gallerix.dc.androidplugin.UnityTestCase;
import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class LocalNotificationsTest extends UnityTestCase {
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;

    @Before
    public void channels() {
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        MainProxy.Localization(new String[]{"events"}, new String[]{"Events"}, "events");
        setAppForeground(false);
    }

    /** Arguments in the order MainProxy hands them on: id, channel, title, message, delay s, vibration,
     *  show in foreground, repeating, repeat s, Base64 picture, "a|r|g|b" colour, wake lock ms. */
    private static void schedule(int id, String title, String picture, String color, boolean showInForeground) {
        MainProxy.ScheduleLocalNotification(id, "events", title, "Come back", 60, true, showInForeground,
                false, 0, picture, color, 1000);
    }

    private String cache() {
        // The cache is a single JSON array string. null means the key was removed, which differs
        // from an empty "[]".
        return PreferenceManager.getDefaultSharedPreferences(activity).getString(LocalNotificationsManager.NOTIFICATION_PREFS_ID, null);
    }

    private void fireNext() {
        // Fires the earliest alarm and takes it off the schedule, so repeated calls go through the
        // alarms in time order; idle() then runs the broadcast that posts the notification.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        idle();
    }

    @Test
    public void scheduledNotificationFires() throws Exception {
        long now = Calendar.getInstance().getTimeInMillis();
        schedule(7, "Energy full", "", "255|34|120|200", false);

        JSONObject cached = new JSONArray(cache()).getJSONObject(0);
        assertEquals(7, cached.getInt(LocalNotificationsManager.ID_KEY));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // A 60 s delay becomes now + 60000 ms, with 2000 ms of slack. Interval 0 marks a one-off
        // alarm.
        assertEquals(now + 60000, alarm.triggerAtTime, 2000);
        assertEquals(0, alarm.interval);

        fireNext();
        Notification notification = shown.getNotification(7);
        assertEquals("Energy full", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("events", notification.getChannelId());
        assertEquals("Events", shown.getNotificationChannels().get(0).getName());
        assertTrue(shown.getNotificationChannels().get(0).shouldVibrate());
        // The channel's sound is the raw resource notification_alarm, with the resource id as its
        // path.
        assertEquals("/" + R.raw.notification_alarm, shown.getNotificationChannels().get(0).getSound().getPath());
        // "255|34|120|200" is read as alpha|red|green|blue.
        assertEquals(Color.argb(255, 34, 120, 200), notification.color);
        // With no picture, the custom layout is used.
        assertEquals(R.layout.dc_notification_layout, notification.contentView.getLayoutId());
        // Once the notification is shown, its entry leaves the cache, leaving an empty array.
        assertEquals("[]", cache());
    }

    @Test
    public void repeatingAlarm() {
        MainProxy.ScheduleLocalNotification(3, "events", "Daily", "Gift", 10, false, false, true, 3600, "", "", 0);
        // The repeat delay is given in seconds, so 3600 s becomes a 3600000 ms interval.
        assertEquals(3600000, alarms.peekNextScheduledAlarm().interval);
    }

    @Test
    public void pictureOrBigTextStyle() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 4x4 PNG in Base64 decodes to a picture. That gives BigPictureStyle with no custom
        // content view, and, since the colour is empty, the default icon colour resource.
        schedule(1, "Picture", Base64.encodeToString(png.toByteArray(), Base64.DEFAULT), "", false);
        fireNext();
        Notification picture = shown.getNotification(1);
        assertEquals(Notification.BigPictureStyle.class.getName(), picture.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNull(picture.contentView);
        assertEquals(activity.getColor(R.color.colorNotificationIcon), picture.color);

        // Text that does not decode falls back to BigTextStyle, with the message as the big text,
        // instead of failing.
        schedule(2, "Bad picture", "%%not base64%%", "", false);
        fireNext();
        Notification text = shown.getNotification(2);
        assertEquals(Notification.BigTextStyle.class.getName(), text.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Come back", text.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void foregroundRule() {
        setAppForeground(true);
        schedule(4, "Hidden", "", "", false);
        schedule(5, "Shown", "", "", true);
        fireNext();
        fireNext();
        // In the foreground, only the notification marked to show there is posted, and both
        // entries are still taken out of the cache.
        assertNull(shown.getNotification(4));
        assertNotNull(shown.getNotification(5));
        assertEquals("[]", cache());
    }

    @Test
    public void badColourTextThrowsBeforePosting() {
        // Two parts instead of four make firing throw before anything is posted.
        schedule(6, "Colour", "", "255|0", false);
        try {
            fireNext();
            fail();
        } catch (RuntimeException expected) {
        }
        assertNull(shown.getNotification(6));
    }

    @Test
    public void summaryOnlyWhenOneIsShown() {
        schedule(1, "First", "", "", false);
        schedule(2, "Second", "", "", false);
        // The group summary appears only once a second notification is shown, and it shares
        // DC_NOTIFICATION_GROUP_NAME with the shown ones.
        fireNext();
        assertNull(shown.getNotification(GCMManager.DC_NOTIFICATION_GROUP_ID));
        fireNext();
        Notification summary = shown.getNotification(GCMManager.DC_NOTIFICATION_GROUP_ID);
        assertEquals(GCMManager.DC_NOTIFICATION_GROUP_NAME, summary.getGroup());
        assertEquals(GCMManager.DC_NOTIFICATION_GROUP_NAME, shown.getNotification(2).getGroup());
    }

    @Test
    public void cancelOneAndAll() throws Exception {
        schedule(1, "One", "", "", false);
        schedule(2, "Two", "", "", false);
        // Cancelling one id removes only its alarm and its cache entry.
        MainProxy.CancelLocalNotification(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        JSONArray left = new JSONArray(cache());
        assertEquals(1, left.length());
        assertEquals(2, left.getJSONObject(0).getInt(LocalNotificationsManager.ID_KEY));

        LocalNotificationService.Notification(activity, 9, "events", 0, "Now", "Shown", "", "", "", false, true);
        // Cancelling all clears the alarms, removes the cache key entirely, and takes down shown
        // notifications, including one posted without an alarm.
        MainProxy.CancelAllLocalNotifications();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(cache());
        assertEquals(0, shown.size());
    }

    @Test
    public void bootReschedulesWithRemainingTime() throws Exception {
        // Cache times are kept in seconds.
        int now = (int) (Calendar.getInstance().getTimeInMillis() / 1000);
        // Entry 1 was due 60 s after a time an hour ago, so it is overdue. Entry 2 was set 100 s
        // ago for 600 s, so 500 s remain.
        JSONArray cached = new JSONArray()
                .put(entry(1, now - 3600, 60))
                .put(entry(2, now - 100, 600));
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(LocalNotificationsManager.NOTIFICATION_PREFS_ID, cached.toString()).commit();

        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(2, alarms.getScheduledAlarms().size());
        // An overdue entry is set about 1 s ahead. getNextScheduledAlarm removes each alarm as it
        // reads it, so the second call sees entry 2. Both entries stay in the cache.
        assertEquals(now + 1, alarms.getNextScheduledAlarm().triggerAtTime / 1000, 2);
        assertEquals(now + 500, alarms.getNextScheduledAlarm().triggerAtTime / 1000, 2);
        assertEquals(2, new JSONArray(cache()).length());
    }

    @Test
    public void bootWithAnUnparsableCacheDropsIt() {
        // On boot, a cache that is not a JSON array is dropped and nothing is scheduled.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString(LocalNotificationsManager.NOTIFICATION_PREFS_ID, "{broken").commit();
        activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertNull(cache());
    }

    @Test
    public void notificationAtOnceOnTheGivenChannel() {
        // Even with no current activity, the notification is built from the context passed in and
        // is posted before the call returns, with no alarm and no idle().
        UnityPlayer.currentActivity = null;
        LocalNotificationService.Notification(activity, 11, "events", 500, "Raid", "Starts now",
                GCMManager.NOTIFICATION_SOUND_NAME, "", "", true, false);
        Notification notification = shown.getNotification(11);
        assertEquals("events", notification.getChannelId());
        assertTrue(shown.getNotificationChannels().get(0).shouldVibrate());
        assertEquals("/" + R.raw.notification_alarm, shown.getNotificationChannels().get(0).getSound().getPath());
        assertEquals("Raid", notification.extras.getString(Notification.EXTRA_TITLE));

        setAppForeground(true);
        // In the foreground this call posts nothing, unlike id 11 just before it.
        LocalNotificationService.Notification(activity, 12, "events", 500, "Raid", "Hidden", "", "", "", true, false);
        assertNull(shown.getNotification(12));
    }

    @Test
    public void tapCancelsAndLaunchesTheGame() {
        ComponentName game = new ComponentName(activity, "com.gallerix.dc.Game");
        // A launcher activity is registered so that the game started on a tap resolves to this
        // component.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(game, launcher);

        schedule(8, "Tap me", "", "", false);
        fireNext();
        LocalNotificationService.Notification(activity, 9, "events", 0, "Tap me too", "", "", "", "", false, true);

        for (int id : Arrays.asList(8, 9)) {
            // Opening NotificationActivity with the tap intent must cancel that notification,
            // start the launcher activity and finish. This holds for the scheduled notification
            // and the direct one alike.
            Intent tapped = shadowOf(shown.getNotification(id).contentIntent).getSavedIntent();
            Activity opened = Robolectric.buildActivity(NotificationActivity.class, tapped).setup().get();
            assertNull(shown.getNotification(id));
            assertEquals(game, shadowOf(opened).getNextStartedActivity().getComponent());
            assertTrue(opened.isFinishing());
        }
        // An intent it does not expect just finishes the activity.
        assertTrue(Robolectric.buildActivity(NotificationActivity.class, new Intent("other")).setup().get().isFinishing());
    }

    @Test
    public void notificationsEnabledSetting() {
        assertTrue(MainProxy.AreNotificationsEnabled());
        shown.setNotificationsEnabled(false);
        assertFalse(MainProxy.AreNotificationsEnabled());
    }

    /**
     * Builds a cache entry with every key the manager stores. scheduledAt is in seconds, and
     * offset is the delay in seconds from that time.
     */
    private static JSONObject entry(int id, int scheduledAt, int offset) throws Exception {
        return new JSONObject()
                .put(LocalNotificationsManager.ID_KEY, id)
                .put(LocalNotificationsManager.CHANNEL_KEY, "events")
                .put(LocalNotificationsManager.TITLE_KEY, "Title")
                .put(LocalNotificationsManager.MESSAGE_KEY, "Message")
                .put(LocalNotificationsManager.SCHEDULE_OFFSET_TIME_S, offset)
                .put(LocalNotificationsManager.SCHEDULE_TIME, scheduledAt)
                .put(LocalNotificationsManager.VIBRATION, false)
                .put(LocalNotificationsManager.SHOW_IF_APP_FOREGROUND, false)
                .put(LocalNotificationsManager.REPEATING_KEY, false)
                .put(LocalNotificationsManager.REPEAT_DELAY_KEY, 0)
                .put(LocalNotificationsManager.BIG_PICTURE, "")
                .put(LocalNotificationsManager.COLOR, "")
                .put(LocalNotificationsManager.WAKE_LOCK_DURATION_MS, 0);
    }
}
