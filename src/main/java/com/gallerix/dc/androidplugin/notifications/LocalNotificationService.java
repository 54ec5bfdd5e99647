/*
 * Schedules, caches, restores and posts local notifications. ScheduleNotification first appends
 * the request's fields and the current epoch second to a JSON array in default SharedPreferences
 * under NOTIFICATION_PREFS_ID. It then sets an RTC_WAKEUP alarm whose broadcast PendingIntent
 * targets LocalNotificationReceiver, with the notification id as request code. After a reboot,
 * BootCompleted reads that array, clears it and schedules each entry again with its remaining
 * delay. Notification builds and posts the notification itself, with a channel on API 26 and up,
 * an optional group summary, a timed wake lock and open and delete PendingIntents, while
 * RemoveCacheJsonObject drops one id from the array.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.gallerix.dc.androidplugin.MainProxy;
import com.gallerix.dc.androidplugin.R;
import com.gallerix.dc.androidplugin.Utility;
import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.gallerix.dc.androidplugin.notifications.LocalNotificationsManager.*;

public class LocalNotificationService extends Service {

    /**
     * Restores the cached schedule after a reboot. The cache is removed before the loop because
     * each ScheduleNotification call appends its entry again through CacheNotification; without
     * the clear, every reboot would double the array. If the stored string fails to parse, the
     * cache is already gone and nothing is rescheduled. An entry missing any key throws inside the
     * loop, and only that entry is skipped and lost.
     */
    public static void BootCompleted(Context context) {
        Log.d("DC_NOTIFICATION", "LocalNotificationService::BootCompleted");

        // Re-schedule cached notifications on reboot
        Log.d("DC_NOTIFICATION", "No Start Service");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String cachedJsonString = prefs.getString(NOTIFICATION_PREFS_ID, "");

        // Clear the notification json cache
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(NOTIFICATION_PREFS_ID);
        editor.apply();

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

        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    int offsetTimeS      = jsonObject.getInt(SCHEDULE_OFFSET_TIME_S);
                    int scheduleTime     = jsonObject.getInt(SCHEDULE_TIME);
                    // Seconds since the epoch, truncated to int, in the same unit as the
                    // SCHEDULE_TIME written by CacheNotification.
                    int currentTime      = (int) (Calendar.getInstance().getTimeInMillis()/1000);

                    // Run almost immediately if late
                    if (offsetTimeS + scheduleTime < currentTime)
                        offsetTimeS = 1;
                    else
                        offsetTimeS = offsetTimeS + scheduleTime - currentTime;

                    // The delay passed on is what remains of the original one. Offset 3600 cached
                    // at time 1000 and restored at time 2000 gives 3600 + 1000 - 2000 = 2600
                    // seconds. Restored at 5000, the due time 4600 has passed, so the delay
                    // becomes 1. At exactly the due time the remaining delay is 0. This call
                    // caches a fresh entry holding the remaining offset and the current time.
                    ScheduleNotification(
                            context,
                            jsonObject.getInt(ID_KEY),
                            jsonObject.getString(CHANNEL_KEY),
                            jsonObject.getString(TITLE_KEY),
                            jsonObject.getString(MESSAGE_KEY),
                            offsetTimeS, //now reschedule
                            jsonObject.getBoolean(VIBRATION),
                            jsonObject.getBoolean(SHOW_IF_APP_FOREGROUND),
                            jsonObject.getBoolean(REPEATING_KEY),
                            jsonObject.getInt(REPEAT_DELAY_KEY),
                            jsonObject.getString(BIG_PICTURE),
                            jsonObject.getString(COLOR),
                            jsonObject.getInt(WAKE_LOCK_DURATION_MS));
                } catch (JSONException e) {
                    Log.w("DC_NOTIFICATION",e.getMessage());
                }
            }
        }
    }

    /**
     * Appends one entry for a scheduled notification to the JSON array in preferences and writes
     * the whole array back. The entry keeps the offset as given together with SCHEDULE_TIME, the
     * current epoch second, so BootCompleted can work out the due time as their sum. Entries are
     * only appended, so an entry already stored for the same id stays and the array can hold
     * several entries for one id.
     */
    private static void CacheNotification(Context context, String title, String message, int scheduleOffsetTimeS, int id , String channelKey, boolean vibration, boolean showIfAppForeground, boolean repeating, int repeatDelay, String bigPicture, String color, int wakeLockDurationMs) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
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

        // A stored string that fails to parse leaves jsonArray null, so the new entry is not
        // cached and the stored string is left as it was.
        if (jsonArray != null) {
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put(TITLE_KEY,title);
                jsonObject.put(MESSAGE_KEY, message);
                jsonObject.put(SCHEDULE_OFFSET_TIME_S, scheduleOffsetTimeS);
                jsonObject.put(ID_KEY, id);
                jsonObject.put(VIBRATION, vibration);
                jsonObject.put(SHOW_IF_APP_FOREGROUND, showIfAppForeground);
                jsonObject.put(REPEATING_KEY, repeating);
                jsonObject.put(REPEAT_DELAY_KEY, repeatDelay);
                jsonObject.put(BIG_PICTURE,bigPicture);
                jsonObject.put(COLOR,color);
                jsonObject.put(WAKE_LOCK_DURATION_MS,wakeLockDurationMs);
                jsonObject.put(CHANNEL_KEY,channelKey);

                jsonObject.put(SCHEDULE_TIME, (int) (Calendar.getInstance().getTimeInMillis()/1000));

                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Notification prefs data store
            SharedPreferences.Editor editor = prefs.edit();
            // apply updates the in-memory preferences at once and writes to disk asynchronously,
            // so the next read in this process already sees the new array.
            editor.putString(NOTIFICATION_PREFS_ID, jsonArray.toString());
            editor.apply();

        }
    }

    /**
     * Builds and posts the notification unless it should be hidden while the app is in the
     * foreground. The id is also the NotificationManager id, so posting again with the same id
     * replaces the shown notification. On API 26 and up the channel is created before anything is
     * posted, because a notification bound to an unknown channel id is not shown.
     */
    public static void Notification(final Context context,
                                    final int id,
                                    final String channelKey,
                                    final int wakeLockDurationMs,
                                    final String title,
                                    final String message,
                                    String soundName,
                                    final String bigPicture,
                                    final String color,
                                    final boolean vibration,
                                    final boolean showIfAppForeground) {

        Log.d("DC_NOTIFICATION","LocalNotificationService::Notification");

        // With showIfAppForeground false and the app in the foreground, the method returns before
        // any channel, wake lock or notification is created.
        if (!showIfAppForeground && Utility.isForegroundRunning(context)) {
            Log.d("DC_NOTIFICATION","LocalNotificationService forground is running}");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            Log.d("DC_NOTIFICATION","LocalNotificationService prefs is not null}");
        } else {
            Log.d("DC_NOTIFICATION","LocalNotificationService prefs is null}");
        }
        // The string stored in prefs under channelKey is the channel's visible name.
        String channelName = prefs.getString(channelKey, "");

        // Default accent colour; a non-empty color argument overrides it further down.
        int colorBack = ContextCompat.getColor(context, R.color.colorNotificationIcon);

        // The returned code is used only by the group-summary branch: values 0 to 8 skip the
        // summary, and any other value, negative included, allows it.
        int miuiCode = MainProxy.GetMIUICode();

        final Resources resources = context.getResources();


        // Build notification
        NotificationManager notificationManager = (NotificationManager)context.getSystemService(NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            // Creating a channel whose id already exists updates only its name and description.
            // The lights, vibration and sound set on the first call for a channel key therefore
            // stay in effect on later calls.
            NotificationChannel channel = new NotificationChannel(channelKey,channelName,importance);
            channel.enableLights(true);
            // From API 26 the channel, not the builder, decides vibration and sound.
            channel.enableVibration(vibration);
            // A null soundName maps to 0 and skips setSound. A name with no matching raw resource
            // also yields 0, and in both cases the channel keeps the system default sound.
            int soundID = soundName == null ? 0 : resources.getIdentifier(soundName, "raw", context.getPackageName());
            if (soundID != 0) {
                channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/" + soundID), Notification.AUDIO_ATTRIBUTES_DEFAULT);
            }
            notificationManager.createNotificationChannel(channel);
        }

        // On API 24 and up a group summary is posted under GCMManager.DC_NOTIFICATION_GROUP_ID
        // when at least one of this app's notifications is already showing; with none active, no
        // summary is posted. Each call reposts the summary under the same id, replacing the
        // earlier one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if(miuiCode >= 0 && miuiCode < 9) {
                Log.d("DC_NOTIFICATION",String.format("LocalNotificationService Can Not Create Group miuiCode:%d",miuiCode));
            } else {
                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                // If other notifications are active, create the group summary
                if (notifications != null) {
                    if (notifications.length > 0) {
                        notificationManager.notify(GCMManager.DC_NOTIFICATION_GROUP_ID,
                                new NotificationCompat.Builder(context, channelKey)
                                        .setSmallIcon(R.drawable.ic_stat_dcu)
                                        .setGroupSummary(true)
                                        .setGroup(GCMManager.DC_NOTIFICATION_GROUP_NAME)
                                        .setColor(colorBack)
                                        .build());
                        Log.d("DC_NOTIFICATION",String.format("LocalNotificationService Success Create Group miuiCode:%d",miuiCode));
                    }
                }
            }
        }

        // Prepare the default system notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelKey);
        final Intent intent;
        PendingIntent contentIntent;
        PendingIntent deleteIntent;

        // The default accent colour is applied only from API 21, but a parsed color argument below
        // is set on every API level.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            builder.setColor(colorBack);
        }
        builder.setContentTitle(title);
        builder.setContentText(message);

        // color holds four integers separated by '|', in the order alpha, red, green, blue, as
        // Color.argb takes them. For example "255|0|128|255" gives an opaque colour with red 0,
        // green 128 and blue 255. Fewer than four tokens throw NoSuchElementException and a
        // non-number throws NumberFormatException. Neither is caught here, so the notification is
        // then not posted.
        if(color != null && !color.equals("")){
            StringTokenizer rgba = new StringTokenizer(color, "|");
            builder.setColor(
                    Color.argb(
                            Integer.parseInt(rgba.nextToken()),
                            Integer.parseInt(rgba.nextToken()),
                            Integer.parseInt(rgba.nextToken()),
                            Integer.parseInt(rgba.nextToken())));
        }

        // Set sound or use default
        if(soundName != null && !soundName.equals("")) {
            // Sets the sound for devices below API 26, where the builder still controls it. When
            // soundName has no matching raw resource, resourceID is 0 and the builder gets neither
            // defaults nor a sound.
            int resourceID = resources.getIdentifier(soundName, "raw", context.getPackageName());
            Log.d("DC_NOTIFICATION",String.format("LocalNotificationService soundName:%s resourceID:%d",soundName,resourceID));
            if(resourceID != 0) {
                Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceID);
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
                builder.setSound(uri);
            }
        } else {
            builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND);
        }
        // Set vibration whether or not notification is played as sound or default
        if (vibration) {
            // Pattern in milliseconds: wait 250, vibrate 500, pause 250, vibrate 500. An empty
            // array sets no vibration on the builder; on API 26 and up the channel's setting
            // applies instead.
            builder.setVibrate(new long[] { 250, 500, 250, 500 });
        } else {
            builder.setVibrate(new long[0]);
        }

        PowerManager pm = (PowerManager) context.getSystemService(POWER_SERVICE);
        // Acquiring with a timeout releases the lock by itself after wakeLockDurationMs
        // milliseconds, which is why no release call follows.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, context.getClass().getName());
        wakeLock.acquire(wakeLockDurationMs);

        //System tray action
        intent = new Intent(context, NotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction(NOTIFICATION_OPEN_ACTION);
        // The id travels as an extra of a nested Intent stored under INTENT_EXTRA_NAME, and
        // NotificationActivity reads it back from there to cancel the tapped notification.
        intent.putExtra(NotificationActivity.INTENT_EXTRA_NAME, new Intent().putExtra(ID_KEY, id));
        // id is used as the request code for both PendingIntents and as the notification
        // id. Each id gets its own intents, and reusing an id replaces the earlier ones.
        contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        //System tray delete
        Intent deleteNotification = new Intent(context, LocalNotificationDeleteReceiver.class);
        deleteNotification.setAction(NOTIFICATION_DELETE_ACTION);
        // FLAG_CANCEL_CURRENT discards any delete PendingIntent already held for this id before a
        // new one is made, while the content intent above is updated in place.
        deleteIntent = PendingIntent.getBroadcast(context, id, deleteNotification, PendingIntent.FLAG_CANCEL_CURRENT);

        builder.setDeleteIntent(deleteIntent);
        builder.setContentIntent(contentIntent);

        // A non-empty bigPicture is Base64 image data, shown in the expanded BigPictureStyle with
        // the title and message. Any exception while decoding, such as invalid Base64, falls back
        // to BigTextStyle with the message. Without a picture the notification uses the custom
        // dc_notification_layout instead.
        if(bigPicture != null && !bigPicture.equals("")) {

            try {
                byte[] decodedBytes = Base64.decode(bigPicture, Base64.DEFAULT);
                Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                NotificationCompat.BigPictureStyle bigPicStyle = new NotificationCompat.BigPictureStyle();
                builder.setStyle(bigPicStyle.bigPicture(decodedBitmap).setBigContentTitle(title).setSummaryText(message));
            }

            catch (Exception e) {
                // On error, immediately display original text
                NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
                builder.setStyle(bigText.bigText(message));
            }
        }
        else {
            RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.dc_notification_layout);
            contentView.setTextViewText(R.id.noti_message_text, message);

            contentView.setTextViewText(R.id.noti_title_text, title);
            contentView.setImageViewResource(R.id.noti_game_Icon, R.drawable.dcu_icon);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false decodes the background at its stored pixel size instead of scaling it
            // to the screen density.
            options.inScaled = false;
            Bitmap bgBitmap = BitmapFactory.decodeResource(resources,R.drawable.notif_background, options);
            if (bgBitmap == null) {
                Log.d("DC_NOTIFICATION","LocalNotificationService bgBitmap null");
            } else {
                Log.d("DC_NOTIFICATION","LocalNotificationService bgBitmap Width : " + bgBitmap.getWidth() + " Height : " + bgBitmap.getHeight());
            }

            // A null bitmap is still passed on; the branch above only logs which case occurred.
            contentView.setImageViewBitmap(R.id.noti_background_image, bgBitmap);

            builder.setContent(contentView);
        }

        Notification notification = builder.build();
        notificationManager.notify(id, notification);
    }

    /**
     * Removes every cached entry whose id equals notiID by copying the others into a new array and
     * saving it. An empty stored string leaves jsonArray null and nothing is written, and a string
     * that fails to parse returns before writing. Entries that throw while being read are left out
     * of the new array as well. For example, cached ids [3, 5, 3] with notiID 3 are saved as [5].
     */
    public static void RemoveCacheJsonObject(Context context,int notiID) {
        Log.d("DC_NOTIFICATION","LocalNotificationService::RemoveCacheJsonObject");
        if (context == null) {
            Log.d("DC_NOTIFICATION","LocalNotificationService::RemoveCacheJsonObject context is null");
            return;
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs == null) {
            Log.d("DC_NOTIFICATION","LocalNotificationService::RemoveCacheJsonObject prefs is null");
            return;
        }

        String cachedJsonString = prefs.getString(NOTIFICATION_PREFS_ID, "");

        JSONArray jsonArray = null;

        if (!cachedJsonString.isEmpty()) {
            try {
                jsonArray = new JSONArray(cachedJsonString);
            } catch (JSONException e) {
                Log.w("DC_NOTIFICATION",e.getMessage());
                return;
            }
        }


        // Keep every cached entry except the removed ID
        if (jsonArray != null) {
            JSONArray removeJsonArray = new JSONArray();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    if (jsonObject != null) {
                        int notiObjectID = jsonObject.getInt(ID_KEY);
                        if (notiObjectID != notiID) {
                            removeJsonArray.put(jsonObject);
                        }
                    }
                } catch (JSONException e) {
                    Log.w("DC_NOTIFICATION",e.getMessage());
                }
            }
            Log.d("DC_NOTIFICATION",String.format("LocalNotificationService RemoveBefore : %s  RemoveAfter : %s Remove ID : %d",jsonArray.toString(),removeJsonArray.toString(),notiID));
            // Notification prefs data store
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(NOTIFICATION_PREFS_ID, removeJsonArray.toString());
            editor.apply();
        }
    }

    /**
     * Entry point without a Context. It takes the application context of
     * UnityPlayer.currentActivity, so a current Unity activity must exist when it is called.
     */
    public static void ScheduleNotification(int id, String channelKey, String title, String message, int offsetTimeS, boolean vibration, boolean showIfAppForeground,  boolean repeating, int repeatDelay, String bigPicture,String color, int wakeLockDurationMs) {
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        ScheduleNotification(context,id,channelKey,title,message,offsetTimeS,vibration,showIfAppForeground,repeating,repeatDelay,bigPicture,color,wakeLockDurationMs);
    }

    /**
     * Caches the request first, then sets the alarm. The broadcast PendingIntent uses id as
     * request code with FLAG_UPDATE_CURRENT, so scheduling an id again refreshes the extras.
     * Because AlarmManager replaces an alarm set with an equal PendingIntent, the existing alarm
     * is moved rather than a second one added. The extras carry the same fields as the cache
     * entry, except the offset and schedule time.
     */
    public static void ScheduleNotification(Context context, int id, String channelKey, String title, String message, int offsetTimeS, boolean vibration, boolean showIfAppForeground,  boolean repeating, int repeatDelay, String bigPicture,String color, int wakeLockDurationMs) {
        Log.d("DC_NOTIFICATION", String.format("LocalNotificationService ScheduleLocalNotification ID:%d",id));

        // Cache the Notification data
        CacheNotification(context,title,message,offsetTimeS,id,channelKey,vibration,showIfAppForeground,repeating,repeatDelay,bigPicture,color,wakeLockDurationMs);

        Intent notifyIntent = new Intent(context, LocalNotificationReceiver.class);

        notifyIntent.putExtra(TITLE_KEY, title);
        notifyIntent.putExtra(MESSAGE_KEY,message);
        notifyIntent.putExtra(ID_KEY,id);
        notifyIntent.putExtra(VIBRATION,vibration);
        notifyIntent.putExtra(SHOW_IF_APP_FOREGROUND,showIfAppForeground);
        notifyIntent.putExtra(REPEATING_KEY,repeating);
        notifyIntent.putExtra(REPEAT_DELAY_KEY,repeatDelay);
        notifyIntent.putExtra(BIG_PICTURE,bigPicture);
        notifyIntent.putExtra(COLOR,color);
        notifyIntent.putExtra(WAKE_LOCK_DURATION_MS,wakeLockDurationMs);
        notifyIntent.putExtra(CHANNEL_KEY,channelKey);

        // Convert offset time seconds to a Calendar dateTime
        Calendar calendar = Calendar.getInstance();
        // offsetTimeS is added to the current time in seconds: 60 gives an alarm one minute from
        // now, and 0 or a negative value gives a time that is already due.
        calendar.add(Calendar.SECOND, offsetTimeS);

        PendingIntent notifyPendingIntent = PendingIntent.getBroadcast
                (context, id, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);

        if(repeating){
            // RTC_WAKEUP wakes the device at the wall-clock time. repeatDelay is in seconds and
            // becomes the millisecond interval. From API 19, both set and setRepeating may deliver
            // inexactly.
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), repeatDelay * 1000, notifyPendingIntent);
        }else{
            alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), notifyPendingIntent);
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; returning null rejects bind requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Keeps the default restart behaviour of Service; the work of this class runs through its
        // static methods.
        return super.onStartCommand(intent, flags, startId);
    }

}
