/*
 * Static entry points that store notification settings in the default shared preferences and fetch
 * a push token. Each one takes its context from UnityPlayer.currentActivity, so that activity must
 * be set before any call. InitPushNotifications and Localization write the keys that
 * DCGCMListenerService and LocalNotificationReceiver later read, and the constants are the shared
 * key names, sound resource name and group identifiers.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.unity3d.player.UnityPlayer;

public class GCMManager
{
    //Google Cloud Messaging 관련 정의
    public static final String NOTIFICATION_SOUND_NAME          = "notification_alarm";      // Option 1 : 경보음 연동을 위한, 사운드 파일 정의
    public static final String VIBRATION                              = "VIBRATION";
    public static final String SHOW_WHEN_APP_FOREGROUND           = "SHOW_WHEN_APP_FOREGROUND";
    public static final String REPLACE_OLD_WITH_NEW           = "REPLACE_OLD_WITH_NEW";
    public static final String DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID        = "DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID";
    public static final String DC_NOTIFICATION_CHANNEL_GROUP_ID           = "DC_NOTIFICATION_CHANNEL_GROUP_ID";
    public static final String DC_NOTIFICATION_CHANNEL_GROUP_NAME         = "DC_NOTIFICATION_CHANNEL_GROUP_NAME";

    public static final String DC_NOTIFICATION_CHANNEL_ID                 = "DC_NOTIFICATION_CHANNEL_ID";
    public static final String DC_NOTIFICATION_CHANNEL_NAME           = "DC_NOTIFICATION_CHANNEL_NAME";
    /**
     * This group key is shared by the push and local paths so their notifications collect under
     * one summary.
     */
    public static final String DC_NOTIFICATION_GROUP_NAME           = "DC_NOTIFICATION_GROUP_NAME";

    public static final String GCM_DATA_PREFS_ID = "GCM_DATA";  //예정된 노티피케이션을 다시 예약하기 위해, 데이터를 저장하기 위한 id

    /**
     * This is the summary's notification id. Reposting under a fixed id replaces the summary
     * instead of adding another.
     */
    public static final int  DC_NOTIFICATION_GROUP_ID =82700800;

    public static void InitPushNotifications(boolean vibration, boolean showWhenAppForeground,boolean replaceOldWithNew) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(VIBRATION, vibration);
        editor.putBoolean(SHOW_WHEN_APP_FOREGROUND, showWhenAppForeground);
        editor.putBoolean(REPLACE_OLD_WITH_NEW, replaceOldWithNew);

        // The GCM_DATA entry is dropped on every initialisation; the contains check only avoids
        // removing an absent key.
        if (prefs.contains(GCM_DATA_PREFS_ID)) {
            editor.remove(GCM_DATA_PREFS_ID);
        }

        editor.apply();
    }

    public static void Localization(String[] channelIDs_,String[] channelNames_, String defaultPushChannelID)
    {
        Log.d("DC_NOTIFICATION", "GCMManager::Localization");

        // Null arrays return before anything is written, including the default channel id.
        if (channelIDs_ == null || channelNames_ == null) {
            Log.d("DC_NOTIFICATION", "GCMManager Localization channelIDs_ , channelNames_ is null");
            return;
        }

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity.getApplicationContext());
        final SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GCMManager.DC_DEFAULT_PUSH_CHANNEL_NOTIFICATION_ID,defaultPushChannelID);

        // Each name is stored under its channel id, which is how both notification paths turn a
        // channel id into a name. channelNames_ needs at least as many entries as channelIDs_. If
        // it has fewer, the loop throws before apply, and none of these edits are saved.
        for (int i = 0; i < channelIDs_.length; i++) {
            Log.d("DC_NOTIFICATION", String.format("GCMManager Localization channelIDs_ :%s  channelNames_ :%s", channelIDs_[i],channelNames_[i]));
            editor.putString(channelIDs_[i], channelNames_[i]);
        }
        editor.apply();

    }

    public static String RegisterDeviceID(String senderID) {
        Log.d("DC_NOTIFICATION",String.format("GCMManager RegisterDeviceID senderID :%s",senderID));
        String gcmDeviceID="";
        // An empty return value means no token: either Google Play services are unavailable or
        // getToken threw.
        int status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(UnityPlayer.currentActivity);
        if (status == ConnectionResult.SUCCESS) {
            InstanceID instanceID  = InstanceID.getInstance(UnityPlayer.currentActivity.getApplicationContext());
            try {
                gcmDeviceID = instanceID.getToken(senderID, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            } catch (Exception e) {
                Log.w("DC_NOTIFICATION",String.format("GCMManager RegisterDevice Fail getToken :%s",e.toString()));
            }
        } else {
            Log.w("DC_NOTIFICATION", String.format("GCMManager RegisterDevice Fail isGooglePlayServicesAvailable result :%d", status));
        }

        return gcmDeviceID;
    }
}
