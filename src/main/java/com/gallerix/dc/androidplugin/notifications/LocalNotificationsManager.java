/*
 * Holds the keys shared by the notification code, plus a singleton that cancels scheduled
 * notifications and forwards scheduling to LocalNotificationService. The same key strings name the
 * intent extras of scheduled alarms and the fields of each entry in the JSON array stored in
 * default SharedPreferences under NOTIFICATION_PREFS_ID. Cancelling works by rebuilding a
 * broadcast PendingIntent for LocalNotificationReceiver with the notification id as request code.
 * PendingIntent matching ignores extras, so this plain intent matches the one set when scheduling.
 * Every method takes its Context from UnityPlayer.currentActivity, which must be set.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationsManager {

    /**
     * Actions set on the open and delete intents that LocalNotificationService attaches to each
     * posted notification.
     */
    public static final String NOTIFICATION_OPEN_ACTION         = "com.gallerix.dc.androidplugin.notifications.intent.OPEN";
    public static final String NOTIFICATION_DELETE_ACTION  = "com.gallerix.dc.androidplugin.notifications.intent.DELETE";
    public static final String NOTIFICATION_SOUND_NAME       = "notification_alarm";
    /**
     * Preferences key of the JSON array that caches every scheduled notification.
     */
    public static final String NOTIFICATION_PREFS_ID      = "LOCAL_NOTIFICATION_CACH";

    public static final String MESSAGE_KEY               = "MESSAGE_KEY";
    public static final String TITLE_KEY               = "TITLE_KEY";
    public static final String ID_KEY                    = "ID_KEY";
    public static final String VIBRATION                 = "VIBRATION";
    public static final String SHOW_IF_APP_FOREGROUND    = "SHOW_IF_APP_FOREGROUND";
    public static final String REPEATING_KEY             = "REPEATING_KEY";
    public static final String REPEAT_DELAY_KEY          = "REPEAT_DELAY_KEY";
    public static final String BIG_PICTURE               = "BIG_PICTURE";
    public static final String COLOR                     = "COLOR";
    public static final String WAKE_LOCK_DURATION_MS     = "WAKE_LOCK_DURATION_MS";
    public static final String CHANNEL_KEY               = "CHANNEL_KEY";

    /**
     * Fields kept only in the cache: the offset in seconds as requested and the epoch second when
     * it was cached, which BootCompleted sums to get the due time.
     */
    public static final String SCHEDULE_OFFSET_TIME_S    = "SCHEDULE_OFFSET_TIME_S";
    public static final String SCHEDULE_TIME             = "SCHEDULE_TIME";


    private static LocalNotificationsManager _instance   = null;

    /**
     * Creates the instance lazily on the first call and returns the same one afterwards.
     */
    public static LocalNotificationsManager GetInstance(){
        if(_instance == null) {
            _instance = new LocalNotificationsManager();
        }
        return _instance;
    }

    /**
     * Cancels the pending alarm of every cached notification, then clears the cache. Notifications
     * already shown are not removed. If the stored string fails to parse, no alarm is cancelled
     * and the cache stays as it was.
     */
    @SuppressLint("NewApi")
    public void CancelAllNotification() {
        Log.d("DC_NOTIFICATION","LocalNotificationsManager CancelAllNotification");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        if (prefs == null) {
            Log.d("DC_NOTIFICATION","LocalNotificationsManager CancelAllNotification prefs is null");
            return;
        }
        String cachedJsonString = prefs.getString(NOTIFICATION_PREFS_ID, "");

        JSONArray jsonArray = null;

        if (!cachedJsonString.isEmpty()) {
            Log.d("DC_NOTIFICATION",String.format("CancelAllNotification cachedJsonString not null"));
            try {
                jsonArray = new JSONArray(cachedJsonString);
            } catch (JSONException e) {
                Log.w("DC_NOTIFICATION", e.getMessage());
            }
        } else {
            jsonArray = new JSONArray();
        }

        // Cancel the alarm of every cached notification
        if (jsonArray != null) {
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int notiObjectID = jsonObject.getInt(ID_KEY);
                    Log.d("DC_NOTIFICATION",String.format("CancelAllNotification ID : %d",notiObjectID));
                    Intent intent  = new Intent(UnityPlayer.currentActivity.getApplicationContext(), LocalNotificationReceiver.class);
                    AlarmManager alarmManager = (AlarmManager)UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), notiObjectID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    alarmManager.cancel(pendingIntent);
                } catch (JSONException e) {
                    Log.w("DC_NOTIFICATION", e.getMessage());
                }
            }
            // Notification prefs data store
            SharedPreferences.Editor editor = prefs.edit();
            // Putting null is the same as removing the key, so later reads get the default empty
            // string.
            editor.putString(NOTIFICATION_PREFS_ID, null);
            editor.apply();
        }
    }

    /**
     * Removes every cache entry with this id and cancels its alarm. The alarm is cancelled even
     * when the cache is empty or cannot be parsed.
     */
    @SuppressLint("NewApi")
    public void CancelNotification(int id) {
        Log.d("DC_NOTIFICATION",String.format("LocalNotificationsManager CancelNotification ID:%d",id));

        //check if a notification has been scheduled and remove the existing one
        SharedPreferences prefs  = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        String cachedJsonString = prefs.getString(NOTIFICATION_PREFS_ID, "");

        JSONArray jsonArray = null;

        if (!cachedJsonString.isEmpty()) {
            try {
                jsonArray = new JSONArray(cachedJsonString);
            } catch (JSONException e) {
                Log.w("DC_NOTIFICATION",e.getMessage());
            }
        } else {
            jsonArray = new JSONArray();
        }

        // Find index in jsonArray
        if (jsonArray != null) {
            // Walking from the end keeps indices valid while remove shifts later entries down. For
            // example, ids [7, 7, 2] cancelled with 7 keep index 2, then remove index 1 and index
            // 0, leaving [2].
            for (int i = jsonArray.length() - 1; i >= 0; i--) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    int notiObjectID = jsonObject.getInt(ID_KEY);
                    if (notiObjectID == id) {
                        jsonArray.remove(i);
                    }
                } catch (JSONException e) {
                    Log.w("DC_NOTIFICATION",e.getMessage());
                }
            }

            // Resave removed array
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFICATION_PREFS_ID, jsonArray.toString());
            editor.apply();
        }


        Intent notifyIntent = new Intent(UnityPlayer.currentActivity.getApplicationContext(), LocalNotificationReceiver.class);

        AlarmManager alarmManager = (AlarmManager) UnityPlayer.currentActivity.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(UnityPlayer.currentActivity.getApplicationContext(), id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        alarmManager.cancel(pendingIntent);
    }

    /**
     * Forwards to the Context-free LocalNotificationService overload, which caches the entry and
     * sets the alarm.
     */
    @SuppressLint("NewApi")
    public void ScheduleNotification(int id, String channelKey, String title, String message, int offsetTimeS, boolean vibration, boolean showIfAppForeground,  boolean repeating, int repeatDelay,String bigPicture,String color,int wakeLockDurationMs) {
        LocalNotificationService.ScheduleNotification(id,channelKey,title,message,offsetTimeS,vibration,showIfAppForeground,repeating,repeatDelay,bigPicture,color,wakeLockDurationMs);
    }

}
