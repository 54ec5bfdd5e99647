/*
 * Handles two kinds of broadcast: boot completion, which goes to
 * LocalNotificationService.BootCompleted, and a scheduled local notification described by the
 * intent extras. For a local notification it first removes that id's cached entry. It posts only
 * when showIfForeground is set or the app is not in front. Setup follows the push path (channel on
 * API 26+, group summary on API 24+, colour, sound, vibration) and then holds a wake lock for a
 * set time. Tap and delete intents are keyed by the notification id. The notification shows either
 * a Base64 big picture or the custom layout, and it is posted under its own id.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.RemoteViews;

import com.gallerix.dc.androidplugin.MainProxy;
import com.gallerix.dc.androidplugin.R;
import com.gallerix.dc.androidplugin.Utility;

import java.util.StringTokenizer;

public class LocalNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d("DC_NOTIFICATION",String.format("LocalNotificationReceiver::onReceive ActionName :%s ",intent.getAction()));

        // The action is checked for null first. A boot broadcast returns here without reading any
        // extras.
        if (intent.getAction()!= null && intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            LocalNotificationService.BootCompleted(context);
            return;
        }

        // Any other broadcast is expected to carry extras. Absent ints read as 0 and absent
        // booleans as false, so a missing ID_KEY posts under id 0 and a missing
        // SHOW_IF_APP_FOREGROUND hides the notification while the app is in front.
        Bundle extras = intent.getExtras();

        String title 		= extras.getString(LocalNotificationsManager.TITLE_KEY);
        String message 		= extras.getString(LocalNotificationsManager.MESSAGE_KEY);
        int idNumber 		= extras.getInt(LocalNotificationsManager.ID_KEY);
        String channelId = extras.getString(LocalNotificationsManager.CHANNEL_KEY);
        boolean vibration 	= extras.getBoolean(LocalNotificationsManager.VIBRATION);
        boolean showIfForeground = extras.getBoolean(LocalNotificationsManager.SHOW_IF_APP_FOREGROUND);
        String bigPicture = extras.getString(LocalNotificationsManager.BIG_PICTURE);
        String color		= extras.getString(LocalNotificationsManager.COLOR);
        int timeoutMS		= extras.getInt(LocalNotificationsManager.WAKE_LOCK_DURATION_MS);

        Log.d("DC_NOTIFICATION",String.format("LocalNotificationReceiver title:%s message:%s",title,message));
        // The cache entry is removed before the foreground check, so it is cleared even when the
        // notification is then suppressed.
        LocalNotificationService.RemoveCacheJsonObject(context, idNumber);

        Log.d("DC_NOTIFICATION", "LocalNotificationReceiver::Notification");
        if (showIfForeground || !Utility.isForegroundRunning(context)) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs != null){
                    Log.d("DC_NOTIFICATION","LocalNotificationReceiver prefs is not null}");
            }
            else
            {
                Log.d("DC_NOTIFICATION","LocalNotificationReceiver prefs is null}");
            }

            //Get channelName
            String channelName = prefs.getString(channelId, "");
            // channelName comes from the id-to-name entries that GCMManager.Localization stores.
            // It is empty for an id that was never stored.
            Log.d("DC_NOTIFICATION",String.format("LocalNotificationReceiver channelName : %s channelID : %s",channelName,channelId));

            int defaultColor = ContextCompat.getColor(context, R.color.colorNotificationIcon);
            int miuiCode = MainProxy.GetMIUICode();


            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                Log.d("DC_NOTIFICATION", "LocalNotificationReceiver notificationManager is null}");
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // This is the same channel setup as the push path, except the id comes from the
                // extras, so each local notification can target its own channel.
                NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
                channel.enableLights(true);
                // From API 26 the channel, not the builder, decides vibration and sound.
                channel.enableVibration(vibration);
                int soundID = context.getResources().getIdentifier(GCMManager.NOTIFICATION_SOUND_NAME, "raw", context.getPackageName());
                if (soundID != 0) {
                    channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundID), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }
                notificationManager.createNotificationChannel(channel);
            }

            NotificationCompat.Builder builder;
            builder = new NotificationCompat.Builder(context,channelId);

            //API 레벨 24부터 그루핑 사용이 가능
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // MIUI versions below 9 don't get grouped notifications
                if(miuiCode >= 0 && miuiCode <9) {
                    Log.d("DC_NOTIFICATION", String.format("LocalNotificationReceiver Can Not Create Group miuiCode:%d", miuiCode));
                }
                else {
                    // The same grouping rule as the push path applies. Grouping is skipped for
                    // miuiCode 0 through 8, and a summary is posted only when something is already
                    // showing. The group key is set either way.
                    StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
                    if (statusBarNotifications != null && statusBarNotifications.length > 0) { //그룹을 생성하려면 한개 이상의 노티피케이션이 있어야 한다.
                        Notification summaryNotification = new NotificationCompat.Builder(context, channelId)
                                .setSmallIcon(R.drawable.ic_stat_dcu)
                                .setGroupSummary(true)
                                .setGroup(GCMManager.DC_NOTIFICATION_GROUP_NAME)
                                .setColor(defaultColor)
                                .build();
                        notificationManager.notify(GCMManager.DC_NOTIFICATION_GROUP_ID, summaryNotification);
                        Log.d("DC_NOTIFICATION", String.format("LocalNotificationReceiver Success Create Group miuiCode:%d", miuiCode));

                    }
                    builder.setGroup(GCMManager.DC_NOTIFICATION_GROUP_NAME);
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                builder.setColor(defaultColor);
            }

            builder.setContentTitle(title);
            builder.setContentText(message);

            // Color is given as "a|r|g|b"
            if(color != null && !color.equals(""))
            {
                // For "255|0|128|255" this gives Color.argb(255, 0, 128, 255), an opaque colour
                // that replaces the default. Fewer than four tokens throw NoSuchElementException
                // and a non-number throws NumberFormatException; neither is caught in this method.
                StringTokenizer st = new StringTokenizer(color, "|");
                builder.setColor(Color.argb(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
                        Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken())));
            }


            Resources res = context.getResources();
            // Unlike the push path, a missing raw resource leaves both defaults and sound unset
            // here. The default sound is used only when the name constant is empty.
            if(GCMManager.NOTIFICATION_SOUND_NAME == null || GCMManager.NOTIFICATION_SOUND_NAME.equals("")){
                    builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS);
            }
            else
            {
                int resourceID = res.getIdentifier(GCMManager.NOTIFICATION_SOUND_NAME, "raw", context.getPackageName());
                Log.d("DC_NOTIFICATION",String.format("LocalNotificationReceiver soundName:%s resourceID:%d",GCMManager.NOTIFICATION_SOUND_NAME,resourceID));
                if(resourceID != 0)
                {
                    Uri raw_path = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceID);
                    builder.setDefaults( Notification.DEFAULT_LIGHTS);
                    builder.setSound(raw_path);
                }
            }

            if(vibration) {
                // Wait 250 ms, vibrate 500, pause 250, vibrate 500.
                long[] vibrationLevel = {250,500,250,500};
                builder.setVibrate(vibrationLevel);
            }else {
                long[] vibrationLevel = {};
                builder.setVibrate(vibrationLevel);
            }

            // The wake lock is held for timeoutMS milliseconds from the extras. Only that timeout
            // ends it, because this method never calls release.
            int flags = PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.PARTIAL_WAKE_LOCK;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(flags, context.getClass().getName());
            wakeLock.acquire(timeoutMS);
            Intent toLaunch = new Intent(context, NotificationActivity.class);
            toLaunch.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            toLaunch.setAction(LocalNotificationsManager.NOTIFICATION_OPEN_ACTION);
            // The id travels inside a nested Intent stored under
            // NotificationActivity.INTENT_EXTRA_NAME, so the launched activity receives which
            // notification was tapped.
            toLaunch.putExtra(NotificationActivity.INTENT_EXTRA_NAME, new Intent().putExtra(LocalNotificationsManager.ID_KEY, idNumber));
            // Request code idNumber gives each id its own PendingIntent, unlike the push path's
            // shared 0. FLAG_UPDATE_CURRENT refreshes its extras when the same id fires again.
            PendingIntent launch = PendingIntent.getActivity(context, idNumber, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT);

            Intent deleteIntent = new Intent(context, LocalNotificationDeleteReceiver.class);
            deleteIntent.setAction(LocalNotificationsManager.NOTIFICATION_DELETE_ACTION);
            // FLAG_CANCEL_CURRENT cancels any earlier delete PendingIntent for this id and creates
            // a new one. An older notification still holding the cancelled one no longer delivers
            // its delete broadcast.
            PendingIntent deletePIntent = PendingIntent.getBroadcast(context, idNumber, deleteIntent,PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setDeleteIntent(deletePIntent);

            builder.setContentIntent(launch);
            builder.setSmallIcon(R.drawable.ic_stat_dcu);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            }

            // The big picture is passed as a Base64-encoded image
            if (bigPicture != null &&!bigPicture.equals("") ) {
                try {
                    // If Base64.decode throws on malformed input, the catch switches to a
                    // BigTextStyle with the message. Bytes that decode but are not an image give a
                    // null bitmap without throwing.
                    byte[] decodedBytes = Base64.decode(bigPicture, Base64.DEFAULT);
                    Bitmap decodedBitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                            .bigPicture(decodedBitmap)
                            .setBigContentTitle(title)
                            .setSummaryText(message));
                } catch (Exception e) {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
                }
            }
            else
            {
                RemoteViews remoteViews;
                // This is the same layout as the push path, except the icon is set by resource id
                // instead of a decoded bitmap.
                remoteViews = new RemoteViews(context.getPackageName(),R.layout.dc_notification_layout);
                remoteViews.setTextViewText(R.id.noti_message_text,message); //Contents

                remoteViews.setTextViewText(R.id.noti_title_text,title); //Title Text

                remoteViews.setImageViewResource(R.id.noti_game_Icon, R.drawable.dcu_icon);
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = false; // prevent for auto scaling by drawable-nodpi
                Bitmap bgBitmap =BitmapFactory.decodeResource(res, R.drawable.notif_background,opts);

                if(bgBitmap == null)
                {
                    Log.d("DC_NOTIFICATION","LocalNotificationReceiver bgBitmap null");
                }
                else
                {
                    Log.d("DC_NOTIFICATION","LocalNotificationReceiver bgBitmap Width : " + bgBitmap.getWidth()+ " Height : "+bgBitmap.getHeight());
                }

                remoteViews.setImageViewBitmap(R.id.noti_background_image, bgBitmap);//동적으로 이미지를 변경하기 위해, Bitmap 형태로 추출
                builder.setContent(remoteViews);
            }

            // Posting under idNumber means a later notification with the same id replaces this
            // one, while different ids stack.
            notificationManager.notify(idNumber, builder.build());
        }
        else
        {
            Log.d("DC_NOTIFICATION", "LocalNotificationReceiver forground is running}");
        }
    }
}
