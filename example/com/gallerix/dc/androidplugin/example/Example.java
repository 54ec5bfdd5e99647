/*
 * Runs MainProxy once from start to end on a Robolectric host and prints each result, as a
 * demonstration rather than a check. It makes an activity, puts it in UnityPlayer.currentActivity,
 * and then calls the device queries, the Xigncode calls, airplane-mode tracking and one local
 * notification. Broadcasts and alarms take effect only when the main looper is idled. The messages
 * sent to Unity are read back at the end from the log tag "Unity".
 */
package com.gallerix.dc.androidplugin.example;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.gallerix.dc.androidplugin.MainProxy;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does Unity's part: an activity stands where Unity's player activity would, and MainProxy is called
 * the way a game calls it. Robolectric is the Android host. Not a test: `mvn -q test -Dtest=Example`
 * runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // MainProxy finds its activity through this static field, so it must be set before the
        // first call.
        UnityPlayer.currentActivity = activity;

        print("GetCountryISOCode", MainProxy.GetCountryISOCode());
        print("GetLanguageISOCode", MainProxy.GetLanguageISOCode());
        print("GetTimeOffset", MainProxy.GetTimeOffset());
        print("GetTimeZoneStringID", MainProxy.GetTimeZoneStringID());
        print("GetFileSystemRootPath(true)", MainProxy.GetFileSystemRootPath(true));
        print("GetCPUTemperature", MainProxy.GetCPUTemperature());

        print("InitializeXigncode(\"demo-key\")", MainProxy.InitializeXigncode("demo-key", "AntiCheat", "OnHackDetected"));
        MainProxy.SetUserInfoToXigncode("player-42");
        print("GetCookie2FromXigncode", MainProxy.GetCookie2FromXigncode("login"));
        // An empty key fails, so the failure report sent to AntiCheat.OnHackDetected shows up
        // among the Unity messages printed at the end.
        print("InitializeXigncode(\"\")", MainProxy.InitializeXigncode("", "AntiCheat", "OnHackDetected"));

        print("InitializeAirPlaneMode", MainProxy.InitializeAirPlaneMode("Network", "OnAirPlaneMode"));
        print("GetAirPlaneMode", MainProxy.GetAirPlaneMode());
        activity.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
        // The receiver that InitializeAirPlaneMode registers runs only when the main looper is
        // idled, and that run turns the broadcast into a Unity message.
        shadowOf(Looper.getMainLooper()).idle();

        MainProxy.InitPushNotifications(true, true, false);
        MainProxy.Localization(new String[]{"events"}, new String[]{"Events"}, "events");
        print("RegisterDeviceID", "\"" + MainProxy.RegisterDeviceID("1234567890") + "\"");
        print("AreNotificationsEnabled", MainProxy.AreNotificationsEnabled());

        // Id 7 on channel "events", due in 60 s, with no picture; the colour text is
        // alpha|red|green|blue, and 1000 is the wake lock in ms.
        MainProxy.ScheduleLocalNotification(7, "events", "Energy full", "Come back and play", 60, true, true,
                false, 0, "", "255|34|120|200", 1000);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Alarm times are in milliseconds, so the gap to now is divided by 1000 and rounded,
        // giving about 60.
        print("ScheduleLocalNotification", "alarm in " + Math.round((alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0) + " s");
        alarms.fireAlarm(alarm);
        // Idling lets the fired alarm's broadcast build and post notification 7.
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
        // %08X prints the ARGB int in hex, so 255|34|120|200 shows as FF2278C8.
        print("alarm fired, notification 7", shown.extras.getString(Notification.EXTRA_TITLE) + " / "
                + shown.extras.getString(Notification.EXTRA_TEXT) + " on channel " + shown.getChannelId()
                + String.format(" colour #%08X", shown.color));

        System.out.println();
        System.out.println("UnitySendMessage received:");
        // Each message sent to Unity is logged under the tag "Unity", oldest first.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  " + item.msg);
        }
    }

    private static void print(String call, Object result) {
        System.out.println(call + " -> " + result);
    }
}
