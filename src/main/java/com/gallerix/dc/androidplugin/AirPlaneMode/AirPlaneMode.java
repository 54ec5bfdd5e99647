/*
 * Reads the device's airplane-mode setting and passes airplane-mode changes on to a Unity object.
 * Initialize stores the game object and method names that OnChangeAirPlaneMode later hands to
 * UnitySendMessage. Until Initialize runs, both names are empty strings.
 */
package com.gallerix.dc.androidplugin.AirPlaneMode;

import android.provider.Settings;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class AirPlaneMode {
    private String _callbackUnityGameObjectName = "";
    private String _callbackUnityMethodName = "";

    public boolean GetAirPlaneMode()
    {
        // AIRPLANE_MODE_ON is read through the current Unity activity's content resolver. A
        // missing setting defaults to 0, so only a stored 1 gives true.
        return (Settings.Global.getInt(
                UnityPlayer.currentActivity.getApplicationContext().getContentResolver(),
                Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
    }

    public boolean Initialize(String callbackUnityGameObjectName, String callbackUnityMethodName)
    {
        _callbackUnityGameObjectName = callbackUnityGameObjectName;
        _callbackUnityMethodName = callbackUnityMethodName;

        Log.d("DC_AIR_PLANE_MODE",
                String.format("AirPlaneMode _callbackUnityGameObjectName : %s _callbackUnityMethodName : %s",
                        _callbackUnityGameObjectName, _callbackUnityMethodName));
        // The names are stored even when this returns false, which happens if either name is
        // empty.
        return !(_callbackUnityGameObjectName.isEmpty() || _callbackUnityMethodName.isEmpty());
    }

    public void OnChangeAirPlaneMode(Boolean airPlaneMode_)
    {
        Log.d("DC_AIR_PLANE_MODE",
                String.format("AirPlaneMode _callbackUnityGameObjectName : %s _callbackUnityMethodName : %s airPlaneMode_ : %s",
                        _callbackUnityGameObjectName, _callbackUnityMethodName, airPlaneMode_.toString()));
        // Unity receives the flag as the text "true" or "false".
        UnityPlayer.UnitySendMessage(_callbackUnityGameObjectName, _callbackUnityMethodName, airPlaneMode_.toString());
    }
}
