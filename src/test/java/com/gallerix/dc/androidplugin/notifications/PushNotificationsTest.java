/*
 * Exercises the push-notification path under Robolectric. Setup saves the options and channel
 * names through MainProxy. Each test then fakes a message by starting DCGCMListenerService with a
 * message intent, and reads the result back from the shadow NotificationManager. The stub
 * GcmListenerService hands that intent's extras to the service as message fields. Tests cover
 * saved options, device tokens, style parsing, background picture loading, dropped messages and
 * group summaries.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.gallerix.dc.androidplugin.MainProxy;
import com.gallerix.dc.androidplugin.R;
import com.gallerix.dc.androidplugin.UnityTestCase;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

public class PushNotificationsTest extends UnityTestCase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Captured when the test object is built, so that restore can put back the root that
     * oldMiuiGetsNoGroup redirects.
     */
    private final File systemRoot = Environment.getRootDirectory();
    private ShadowNotificationManager shown;

    @Before
    public void pushSetUp() {
        shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        // Per setUpIsSaved, the three flags set the vibration, show-in-foreground and replace-old
        // preferences, so every test here runs with vibration on.
        MainProxy.InitPushNotifications(true, false, true);
        // Names channel "push" as "News" and "events" as "Events", and makes "push" the default
        // channel, as pushIsShownOnTheDefaultChannel asserts.
        MainProxy.Localization(new String[]{"push", "events"}, new String[]{"News", "Events"}, "push");
    }

    @After
    public void restore() {
        // Environment's root is a static field; resetting it keeps the temporary build.prop folder
        // from outliving oldMiuiGetsNoGroup.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", systemRoot);
    }

    /**
     * Arguments are key and value pairs; an odd count makes the last key read past the array end
     * and throw.
     */
    private void push(String... keysAndValues) {
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("from", "1234");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        }
        Robolectric.buildService(DCGCMListenerService.class, message).create().startCommand(0, 1);
    }

    private List<Notification> messages() {
        List<Notification> messages = new ArrayList<>();
        for (Notification notification : shown.getAllNotifications()) {
            // Skipping group summaries leaves only message notifications, in the order the shadow
            // returns them.
            if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) == 0) {
                messages.add(notification);
            }
        }
        return messages;
    }

    @Test
    public void setUpIsSaved() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString(GCMManager.GCM_DATA_PREFS_ID, "old").commit();
        MainProxy.InitPushNotifications(false, true, false);
        // Null keys must not overwrite what pushSetUp saved: the default stays "push" and "events"
        // still maps to "Events".
        MainProxy.Localization(null, new String[]{"x"}, "events");

        assertFalse(prefs.getBoolean(GCMManager.VIBRATION, true));
        assertTrue(prefs.getBoolean(GCMManager.SHOW_WHEN_APP_FOREGROUND, false));
        assertFalse(prefs.getBoolean(GCMManager.REPLACE_OLD_WITH_NEW, true));
        assertFalse(prefs.contains(GCMManager.GCM_DATA_PREFS_ID));
        assertEquals("push", prefs.getString(GCMManager.DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID, ""));
        assertEquals("Events", prefs.getString("events", ""));
    }

    @Test
    public void deviceIdNeedsPlayServices() {
        assertEquals("", MainProxy.RegisterDeviceID("1234"));

        GoogleApiAvailability available = mock(GoogleApiAvailability.class);
        when(available.isGooglePlayServicesAvailable(any(Context.class))).thenReturn(ConnectionResult.SUCCESS);
        // The static mock lives only for this block; closing it restores the real getInstance for
        // other tests.
        try (MockedStatic<GoogleApiAvailability> playServices = mockStatic(GoogleApiAvailability.class)) {
            playServices.when(GoogleApiAvailability::getInstance).thenReturn(available);
            String token = MainProxy.RegisterDeviceID("1234");
            assertFalse(token.isEmpty());
            // The stub InstanceID keeps one install id and digests the sender into the token, so
            // the same sender gives the same token and a new sender gives a different one.
            assertEquals(token, MainProxy.RegisterDeviceID("1234"));
            assertNotEquals(token, MainProxy.RegisterDeviceID("5678"));
            // For an empty sender the stub's getToken throws IOException, and registration turns
            // that into an empty string.
            assertEquals("", MainProxy.RegisterDeviceID(""));
        }
    }

    @Test
    public void pushIsShownOnTheDefaultChannel() {
        // The message is still shown despite the "junk" entry, and its colour is 0xFF336699: bc's
        // 336699 gains opaque alpha, and the trailing ":x" has no effect.
        push("fttbar", "Guild war", "alert", "Starts in 5 minutes", "fttstyle", "tc:00FF00,junk,bc:336699:x");

        Notification notification = messages().get(0);
        assertEquals("push", notification.getChannelId());
        assertEquals("News", shown.getNotificationChannels().get(0).getName());
        assertTrue(shown.getNotificationChannels().get(0).shouldVibrate());
        // The sound URI's path is "/" followed by the raw resource id of notification_alarm.
        assertEquals("/" + R.raw.notification_alarm, shown.getNotificationChannels().get(0).getSound().getPath());
        assertEquals("Guild war", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Starts in 5 minutes", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0xFF336699, notification.color);
        assertEquals(R.layout.dc_notification_layout, notification.contentView.getLayoutId());
    }

    @Test
    public void pushWithAPictureIsShownOnceItLoads() throws Exception {
        File picture = folder.newFile("banner.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        push("fttbar", "Sale", "alert", "Today only", "fttimagesrc", picture.toURI().toString());

        // The picture loads in the background, so this polls up to 100 times, 50 ms apart (about 5
        // s), idling the looper each time.
        for (int i = 0; i < 100 && messages().isEmpty(); i++) {
            Thread.sleep(50);
            idle();
        }
        Notification notification = messages().get(0);
        // Once loaded, the picture gives a BigPictureStyle notification whose summary line is the
        // alert text.
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Today only", notification.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals("push", notification.getChannelId());
    }

    @Test
    public void malformedPushesAreDropped() throws Exception {
        push("fttbar", "Bad colour", "fttstyle", "bc:purple-ish");
        push("fttbar", "No picture", "fttimagesrc", new File(folder.getRoot(), "missing.png").toURI().toString());
        // The wait and idle let the failed picture load finish; size 0 counts summaries too, so
        // nothing at all was posted.
        Thread.sleep(300);
        idle();
        assertEquals(0, shown.size());
    }

    @Test
    public void summaryOnlyWhenOneIsShown() {
        push("fttbar", "First");
        // A single message gets no group summary; the second one adds a summary under the fixed
        // group id.
        assertNull(shown.getNotification(GCMManager.DC_NOTIFICATION_GROUP_ID));
        push("fttbar", "Second");
        Notification summary = shown.getNotification(GCMManager.DC_NOTIFICATION_GROUP_ID);
        assertEquals(GCMManager.DC_NOTIFICATION_GROUP_NAME, summary.getGroup());
        assertEquals(GCMManager.DC_NOTIFICATION_GROUP_NAME, messages().get(0).getGroup());
    }

    @Test
    public void oldMiuiGetsNoGroup() throws Exception {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_ROOT", folder.getRoot());
        ShadowBuild.setManufacturer("Xiaomi");
        try (FileOutputStream out = new FileOutputStream(folder.newFile("build.prop"))) {
            // The Xiaomi manufacturer plus this version code in the redirected build.prop make
            // both messages post with no summary and no group.
            out.write("ro.miui.ui.version.code=8\n".getBytes("UTF-8"));
        }
        push("fttbar", "First");
        push("fttbar", "Second");
        assertNull(shown.getNotification(GCMManager.DC_NOTIFICATION_GROUP_ID));
        assertNull(messages().get(0).getGroup());
    }
}
