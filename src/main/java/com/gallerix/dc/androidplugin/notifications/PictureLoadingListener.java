/*
 * Turns a loaded bitmap into a posted big-picture notification. The caller passes in a prepared
 * builder, manager, tap intent, texts and channel details, then calls onPictureLoaded once the
 * image is ready. That method registers the channel on API 26+, may post a group summary, styles
 * the builder and posts it under the request id.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.gallerix.dc.androidplugin.MainProxy;
import com.gallerix.dc.androidplugin.R;

public class PictureLoadingListener implements PictureLoadingTaskListener {
    /**
     * Passed to notify as the notification id, so posting again with the same id replaces the
     * earlier notification.
     */
    private int _requestId = 0;
    /**
     * onPictureLoaded changes this builder in place; its mContext also supplies the color lookup
     * and the summary's context.
     */
    private NotificationCompat.Builder _builder = null;
    private NotificationManager _manager = null;
    private PendingIntent _intent = null;
    private String _title = "";
    private String _message = "";
    private String _channelID = "";
    private String _channelName = "";

    /**
     * Being private, this form leaves the full constructor as the only way to create instances
     * from outside.
     */
    private PictureLoadingListener(){

    }

    public PictureLoadingListener(int requestId, NotificationCompat.Builder builder, NotificationManager manager, PendingIntent pendingIntent
            ,String title, String message, String channelID, String channelName)
    {
        this._requestId = requestId;
        this._builder = builder;
        this._manager = manager;
        this._intent = pendingIntent;
        this._title = title;
        this._message = message;
        this._channelID = channelID;
        this._channelName = channelName;
    }

    @Override
    public void onPictureLoaded(Bitmap picture) {
        // Resolved once and shared by the group summary and, on API 21+, this notification.
        final int notificationColor = ContextCompat.getColor(this._builder.mContext, R.color.colorNotificationIcon);
        final int miuiCode = MainProxy.GetMIUICode();
        Log.d("DC_NOTIFICATION", String.format("PictureLoadingListener miuiCode:%d", miuiCode));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //8.0以上添加ChannelID
            NotificationChannel channel = new NotificationChannel(this._channelID
                    ,this._channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.enableLights(true); //是否显示LED通知
            this._manager.createNotificationChannel(channel);//创建通知渠道
            this._builder.setChannelId(this._channelID); //指定通道
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // A miuiCode from 0 through 8 skips the summary; for example, 8 skips it, while 9 and
            // -1 post it.
            if((miuiCode >= 0 && miuiCode < 9))
            {
                Log.d("DC_NOTIFICATION", String.format("PictureLoadingListener Can Not Create Group miuiCode:%d", miuiCode));
            }
            else
            {
                StatusBarNotification[] activeNotifications = this._manager.getActiveNotifications();
                // This app must already show a notification, so the first one appears alone and
                // the summary arrives with the second.
                if(activeNotifications != null && activeNotifications.length > 0)
                {
                    final Notification summaryNotification = new NotificationCompat.Builder(this._builder.mContext, this._channelID)
                            .setSmallIcon(R.drawable.ic_stat_dcu)
                            .setGroupSummary(true)
                            .setGroup(GCMManager.DC_NOTIFICATION_GROUP_NAME).setColor(notificationColor).build();
                    // Because the summary id is fixed, later posts replace one summary instead of
                    // stacking new ones.
                    this._manager.notify(GCMManager.DC_NOTIFICATION_GROUP_ID, summaryNotification);
                    Log.d("DC_NOTIFICATION", String.format("PictureLoadingListener Success Create Group miuiCode:%d", miuiCode));
                }
            }
            this._builder.setGroup(GCMManager.DC_NOTIFICATION_GROUP_NAME);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //5.0(API 21)
            this._builder.setColor(notificationColor);
        }
        // Title and message only fill the expanded big-picture view.
        this._builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setBigContentTitle(this._title)
                .setSummaryText(this._message));
        this._builder.setContentIntent(this._intent).setAutoCancel(true);
        this._builder.setGroup(GCMManager.DC_NOTIFICATION_GROUP_NAME);
        this._manager.notify(this._requestId, this._builder.build());
    }
}
