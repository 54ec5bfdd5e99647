// Stand-in for the Unity engine's player class, which the game that loads this plug-in provides.
// It holds the activity that Unity runs in and writes each message sent to a game object as one
// log line under the tag "Unity", so that runs and tests can read what Unity was sent.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
