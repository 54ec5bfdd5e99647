/*
 * Base for the plugin's tests on a Robolectric host. Before each test it sets up a fresh activity
 * and stores it in UnityPlayer.currentActivity. It also gives subclasses the messages sent to
 * Unity, a way to run posted main-thread work, and control over whether the app counts as in the
 * foreground.
 */
package com.gallerix.dc.androidplugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts an activity in the place of Unity's player activity, as the game does before it calls
 * MainProxy, and reads what was sent to Unity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestCase {
    protected Activity activity;

    @Before
    public void startUnity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Messages sent to Unity are logged under the tag "Unity" in the form object.method(argument),
     * oldest first.
     */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    protected static void idle() {
        // Broadcasts, fragment transactions and task callbacks wait on the paused main looper
        // until this runs them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void setAppForeground(boolean foreground) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = activity.getPackageName();
        // Utility.isForegroundRunning looks up the process named after the package, so this single
        // entry decides its answer: IMPORTANCE_FOREGROUND for true, IMPORTANCE_CACHED otherwise.
        process.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }
}
