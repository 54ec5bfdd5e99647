/*
 * Handles taps on a local notification. On start it keeps the launching intent in a static field
 * and finishes at once unless the action is NOTIFICATION_OPEN_ACTION. Otherwise it cancels the
 * tapped notification by the id nested in its extras, starts the package's launch activity and
 * finishes.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

/**
 * NotificationActivity
 *
 * Opened when a local notification is tapped; brings the app's launch activity to the front.
 *
 */
public class NotificationActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Extra name under which LocalNotificationService stores a nested Intent holding ID_KEY.
     */
    public static final String INTENT_EXTRA_NAME = "bundle";

    /**
     * Last intent seen by onStart, shared across instances through getStartIntent; null until the
     * activity has started once.
     */
    private static Intent _startIntent = null;

    public static Intent getStartIntent() { return  _startIntent; }

    @Override
    protected void onStart() { //this fires when the notification is opened

        Log.d("DC_NOTIFICATION","NotificationActivity onStart");
        super.onStart();

        _startIntent = getIntent();
        if (_startIntent == null) {
            return;
        } else {
            Log.d("DC_NOTIFICATION","NotificationActivity startIntent not null");
        }

        String intentAction = _startIntent.getAction();

        if (intentAction != null) {
            if (intentAction.equals(LocalNotificationsManager.NOTIFICATION_OPEN_ACTION)) {
                Log.d("DC_NOTIFICATION","NotificationActivity action : LocalNotificationsManager.NOTIFICATION_OPEN_ACTION");
            }
            else {
                super.finish();
                return;
            }
        }
        else {
            super.finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            Log.d("DC_NOTIFICATION","NotificationActivity extras not null");
            // The id sits inside a nested Intent rather than directly in the extras. Without that
            // intent, notificationId stays 0 and cancel targets id 0.
            Intent notiIntent = extras.getParcelable(INTENT_EXTRA_NAME);
            int notificationId = 0;
            if(notiIntent != null){
                Bundle bn = notiIntent.getExtras();
                notificationId  = bn.getInt(LocalNotificationsManager.ID_KEY);
            }
            NotificationManager manager = (NotificationManager) this.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancel(notificationId);
        }

        //this will start the app's launch activity
        Intent launchIntent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
        if (launchIntent != null) {
            Log.d("DC_NOTIFICATION","NotificationActivity launchIntent not null");
            super.startActivity(launchIntent);
        }

        //close this activity
        super.finish();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
