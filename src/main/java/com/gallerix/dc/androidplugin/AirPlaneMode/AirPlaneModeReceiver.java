/*
 * Receives a broadcast, reads its "state" boolean extra and forwards it to
 * MainProxy.OnChangeAirPlaneMode.
 */
package com.gallerix.dc.androidplugin.AirPlaneMode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gallerix.dc.androidplugin.MainProxy;

public class AirPlaneModeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Bundle.getBoolean gives false when "state" is absent.
        Boolean airPlaneMode = intent.getExtras().getBoolean("state");

        Log.d("DC_AIR_PLANE_MODE", String.format("AirPlaneModeReceiver airPlaneMode : %s", airPlaneMode.toString()));
        MainProxy.OnChangeAirPlaneMode(airPlaneMode);
    }
}
