/*
 * Receives the delete broadcast that both notification paths attach to their notifications, and
 * takes no action on it.
 */
package com.gallerix.dc.androidplugin.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LocalNotificationDeleteReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(final Context context, Intent intent)
    {
    }
}
