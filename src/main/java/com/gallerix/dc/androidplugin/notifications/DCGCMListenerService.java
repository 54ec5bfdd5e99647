/*
 * Turns an incoming Google Cloud Messaging push into a status bar notification. onMessageReceived
 * first reads three values from the default shared preferences that GCMManager writes: the
 * vibration flag, the default channel id and that channel's display name. It then reads the title,
 * message, style string and picture address from the push bundle. One NotificationCompat.Builder
 * is set up in steps: tap and delete intents, a channel on API 26+, a group on API 24+, then
 * colour, sound and vibration. With a picture address the builder goes to PictureLoadingTask;
 * otherwise the method posts a custom-layout notification itself under an id taken from the clock.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.gcm.GcmListenerService;
import com.gallerix.dc.androidplugin.MainProxy;
import com.gallerix.dc.androidplugin.R;
import com.gallerix.dc.androidplugin.Utility;

public class DCGCMListenerService extends GcmListenerService
{
    /**
     * These are the push bundle keys. The first four are read in onMessageReceived, where an
     * absent key becomes an empty string.
     */
    public static final String FTT_GCM_TITLE = "fttbar";
    public static final String FTT_GCM_MESSAGE = "alert";
    public static final String FTT_GCM_BIG_PICTURE_URI = "fttimagesrc";
    public static final String FTT_STYLE = "fttstyle";
    public static final String FTT_SOUND = "sound";
    @Override
    public void onMessageReceived(String from, Bundle data) {

        Log.d("DC_NOTIFICATION",String.format("DCGCMListenerService onMessageReceived FROM:%s ",from));
        try {
            Context context = getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if(prefs == null){
                Log.d("DC_NOTIFICATION", "DCGCMListenerService prefs is null");
            }

            // GCMManager.InitPushNotifications writes VIBRATION; until it has run, this reads as
            // false.
            Boolean vibration = prefs.getBoolean(GCMManager.VIBRATION, false);
            // GCMManager.Localization stores each channel name under its channel id as the key, so
            // the id read here is also the key for the name on the next line. Both read as empty
            // strings until Localization has run.
            String channelID = prefs.getString(GCMManager.DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID,"");
            String channelName = prefs.getString(channelID, "");
            // This is the notification id for the layout path, and it is also handed to the
            // picture listener. The cast keeps only the low 32 bits of the millisecond clock, so
            // pushes a few milliseconds apart get different ids and stack instead of replacing one
            // another.
            int requestCode = (int) System.currentTimeMillis();
            NotificationCompat.Builder builder;
            String title = data.getString(FTT_GCM_TITLE);
            String message = data.getString(FTT_GCM_MESSAGE);
            String fttStyle = data.getString(FTT_STYLE);
            String bigPictureURI = data.getString(FTT_GCM_BIG_PICTURE_URI);

            // Missing values become empty strings so the equals checks and String.format calls
            // below never see null.
            if(title == null){
                title = "";
            }

            if(message == null){
                message = "";
            }

            if(fttStyle == null){
                fttStyle = "";
            }

            if(bigPictureURI == null){
                bigPictureURI = "";
            }

            Log.d("DC_NOTIFICATION",String.format("DCGCMListenerService title:%s message:%s fttStyle:%s bigPictureURI:%s ",title,message,fttStyle,bigPictureURI));
            String bkColor = "";
            String textColor = "";

            // The style string holds comma-separated key:value pairs, where "bc" sets bkColor and
            // "tc" sets textColor. For "bc:X,tc:Y" the loop yields bkColor "X" and textColor "Y".
            // An entry without a colon is skipped, unknown keys are ignored, and a repeated key
            // keeps its last value. From "bc:X:Z" only "X" is kept.
            if(fttStyle != null && !fttStyle.equals("")){
                String[] parsedStyle =  fttStyle.split(",");
                if(parsedStyle != null && parsedStyle.length >0)
                {
                    for(int i=0; i<parsedStyle.length; i++){
                        String splitstyle[] = parsedStyle[i].split(":");
                        if(splitstyle != null && 2 <= splitstyle.length)
                        {
                            if(splitstyle[0].equals("bc")){
                                bkColor = splitstyle[1];
                            }
                            else if(splitstyle[0].equals("tc")){
                                textColor = splitstyle[1];
                            }
                        }
                    }
                }
            }

            Log.d("DC_NOTIFICATION",String.format("DCGCMListenerService title:%s message:%s titleColor:%s messageColor:%s bigPictureURI:%s",title,message,bkColor,textColor,bigPictureURI));
            Resources res = getResources();
            //Notification Manager 선언 -  알림
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Push Message를 통해 받은 데이터를 Notification 쪽에 표신하여 주기 위한 구성
            Intent intent = new Intent(context, NotificationActivity.class);    // Activity System을 활용하여, 이를 연결시키는 작업
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            intent.setAction(LocalNotificationsManager.NOTIFICATION_OPEN_ACTION);
            // Request code 0 with the same component and action makes every push share one
            // PendingIntent, and the intent carries no extras, so a tap opens NotificationActivity
            // the same way whichever push it came from.
            PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);

            Intent deleteIntent = new Intent(context, LocalNotificationDeleteReceiver.class);
            deleteIntent.setAction(LocalNotificationsManager.NOTIFICATION_DELETE_ACTION);
            // This delete intent is also shared across pushes. FLAG_UPDATE_CURRENT keeps the one
            // instance, so an older notification's delete intent stays valid.
            PendingIntent deletePIntent = PendingIntent.getBroadcast(context, 0, deleteIntent,PendingIntent.FLAG_UPDATE_CURRENT);


            //OREO 버전 이상에서는 NotificationChannel을 정의해야한다.
            builder = new NotificationCompat.Builder(context, channelID);
            builder.setContentIntent(pIntent);
            builder.setDeleteIntent(deletePIntent);
            builder.setSmallIcon(R.drawable.ic_stat_dcu);
            if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.LOLLIPOP){    // API 시작 레벨 21 이상의 경우만 visibility 설정이 가능
                builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);    // VISIBLITY_PUBIC : 모든 정보 노출.  VISIBLITY_PRIVATE : 아이콘/앱이름 노출.  VISIBLITY_SECRET : 아이콘 만 노출
            }

            int defaultColor = ContextCompat.getColor(context, R.color.colorNotificationIcon);
            int miuiCode = MainProxy.GetMIUICode();
            Log.d("DC_NOTIFICATION", String.format("DCGCMListenerService miuiCode:%d", miuiCode));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                // The channel is created before any notify call on each push, because on API 26+ a
                // notification posted to a channel that does not exist is not shown.
                NotificationChannel channel = new NotificationChannel(channelID, channelName, importance);
                channel.enableLights(true);
                // From API 26 the channel, not the builder, decides vibration and sound.
                channel.enableVibration(vibration);
                // getIdentifier returns 0 when no raw resource has this name; the channel then
                // keeps its default sound.
                int soundID = res.getIdentifier(GCMManager.NOTIFICATION_SOUND_NAME, "raw", context.getPackageName());
                if (soundID != 0) {
                    channel.setSound(Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + soundID), Notification.AUDIO_ATTRIBUTES_DEFAULT);
                }
                notificationManager.createNotificationChannel(channel);
            }

            //API 레벨 24부터 그루핑 사용이 가능
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // MIUI versions below 9 don't get grouped notifications
                if(miuiCode >= 0 && miuiCode <9) {
                    Log.d("DC_NOTIFICATION", String.format("DCGCMListenerService Can Not Create Group miuiCode:%d", miuiCode));
                }
                else
                {
                    // This branch runs when miuiCode is negative or 9 and above. A summary is
                    // posted only if this app already has a notification showing, so the first
                    // push carries the group key with no summary yet, and the summary appears from
                    // the second one on.
                    StatusBarNotification[] statusBarNotifications = notificationManager.getActiveNotifications();
                    if (statusBarNotifications != null && statusBarNotifications.length > 0) { //그룹을 생성하려면 한개 이상의 노티피케이션이 있어야 한다.
                        Notification summaryNotification = new NotificationCompat.Builder(context, channelID)
                                .setSmallIcon(R.drawable.ic_stat_dcu)
                                .setGroupSummary(true)
                                .setGroup(GCMManager.DC_NOTIFICATION_GROUP_NAME)
                                .setColor(defaultColor)
                                .build();
                        // The fixed DC_NOTIFICATION_GROUP_ID makes each repost replace the single
                        // summary. LocalNotificationReceiver uses the same id and group, so push
                        // and local notifications share one group.
                        notificationManager.notify(GCMManager.DC_NOTIFICATION_GROUP_ID, summaryNotification);
                        Log.d("DC_NOTIFICATION", String.format("DCGCMListenerService Success Create Group miuiCode:%d", miuiCode));
                    }
                    // This is set even when no summary was posted, so the first push already
                    // belongs to the group that a later summary will head.
                    builder.setGroup(GCMManager.DC_NOTIFICATION_GROUP_NAME);
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                builder.setColor(defaultColor);
            }

            builder.setContentTitle(title);
            builder.setContentText(message);


            if(bkColor != null && !bkColor.equals(""))
            {
                // The "bc" value goes through Utility.ColorStringToInt on every API level and
                // replaces the default colour set above.
                builder.setColor(Utility.ColorStringToInt(bkColor));
            }


            // NOTIFICATION_SOUND_NAME is a non-empty constant, so the else branch is the one that
            // runs.
            if(GCMManager.NOTIFICATION_SOUND_NAME == null || GCMManager.NOTIFICATION_SOUND_NAME.equals("")){
                builder.setDefaults(Notification.DEFAULT_LIGHTS);
            }
            else
            {
                int resourceID = res.getIdentifier(GCMManager.NOTIFICATION_SOUND_NAME, "raw", context.getPackageName());
                Log.d("DC_NOTIFICATION",String.format("DCGCMListenerService soundName:%s resourceID:%d",GCMManager.NOTIFICATION_SOUND_NAME,resourceID));
                // A raw resource that is found replaces the default sound while the default lights
                // stay. A missing one falls back to the system default sound plus lights.
                if(resourceID != 0)
                {
                    Uri raw_path = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + resourceID);
                    builder.setDefaults( Notification.DEFAULT_LIGHTS);
                    builder.setSound(raw_path);
                }
                else
                {
                    builder.setDefaults( Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS );
                }
            }

            if(vibration) {
                // The values alternate wait and vibrate times in milliseconds: wait 500, vibrate
                // 500, pause 500, vibrate 500.
                long[] vibrationLevel = {500, 500, 500, 500};
                builder.setVibrate(vibrationLevel);
            }else {
                long[] vibrationLevel = {};
                builder.setVibrate(vibrationLevel);
            }

            //해당 사진이 있는 경우에는, URL 을 가져와 로딩을 시킨다.
            if(!bigPictureURI.equals("")) {
                builder.setContentText(message);
                // This path does not call notify here. The builder, manager, tap intent, texts,
                // channel data and requestCode go to PictureLoadingListener, and
                // PictureLoadingTask runs with the picture address.
                PictureLoadingListener pictureLoadingListener = new PictureLoadingListener(requestCode,builder,notificationManager,pIntent,title,message,channelID,channelName);
                PictureLoadingTask task = new PictureLoadingTask(pictureLoadingListener);
                task.execute(bigPictureURI);
                Log.d("DC_NOTIFICATION","DCGCMListenerService bigPictureURI");
            }else{
                Log.d("DC_NOTIFICATION","DCGCMListenerService Not bigPictureURI");
                RemoteViews remoteViews;
                // Title and message go into the text views of dc_notification_layout, and the app
                // icon is decoded to a bitmap for its icon view.
                remoteViews = new RemoteViews(context.getPackageName(),R.layout.dc_notification_layout);
                remoteViews.setTextViewText(R.id.noti_title_text,title); //Title Text
                remoteViews.setTextViewText(R.id.noti_message_text,message); //Contents
                Bitmap iconBitmap = BitmapFactory.decodeResource(res, R.drawable.dcu_icon);
                remoteViews.setImageViewBitmap(R.id.noti_game_Icon, iconBitmap);//동적으로 이미지를 변경하기 위해, Bitmap 형태로 추출

                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inScaled = false; // prevent for auto scaling by drawable-nodpi
                Bitmap bgBitmap = BitmapFactory.decodeResource(res, R.drawable.notif_background, opts);
                if(bgBitmap == null)
                {
                    Log.d("DC_NOTIFICATION","DCGCMListenerService bgBitmap null");
                }
                else
                    Log.d("DC_NOTIFICATION","DCGCMListenerService bgBitmap Width : " + bgBitmap.getWidth()+ " Height : "+bgBitmap.getHeight());

                remoteViews.setImageViewBitmap(R.id.noti_background_image, bgBitmap);//동적으로 이미지를 변경하기 위해, Bitmap 형태로 추출
                builder.setContent(remoteViews);

                // Posting under requestCode keeps earlier pushes, which got different ids, on
                // screen.
                notificationManager.notify(requestCode,builder.build());
            }
        } catch (Exception e) {

            // Any exception is only logged, which drops this push. A group summary already posted
            // earlier in this call stays visible.
            Log.d("DC_NOTIFICATION", e.toString());
        }
    }
}
