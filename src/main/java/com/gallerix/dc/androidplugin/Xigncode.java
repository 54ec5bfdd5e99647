/*
 * Wraps the Xigncode client singleton for the Unity side. Initialize stores the Unity object and
 * method names that receive callbacks, then starts the client with the current activity, passing
 * this object as its callback. The lifecycle, cookie and user info calls forward straight to the
 * client singleton. Detection reports and a failed initialization both reach Unity as JSON text
 * holding Code and Info.
 */
package com.gallerix.dc.androidplugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

import org.json.JSONException;
import org.json.JSONObject;

public class Xigncode implements  XigncodeClientSystem.Callback {
    private String _callbackUnityGameObjectName = "";
    private String _callbackUnityMethodName = "";

    public Boolean Initialize(String appKey, String callbackGameObjectName, String callbackMethodName)
    {
        _callbackUnityGameObjectName = callbackGameObjectName;
        _callbackUnityMethodName = callbackMethodName;

        // The callback names are stored first because a non-zero result is reported through
        // OnHackDetected, which sends to them. Unity then receives that code with the info
        // "Initialize failed", and the method returns false.
        int error_code = XigncodeClient.getInstance().initialize(UnityPlayer.currentActivity, appKey, "", this);
        if(0 != error_code){
            OnHackDetected(error_code, "Initialize failed");
            return false;
        }

        return true;
    }

    public void HandleOnResume(){
        XigncodeClient.getInstance().onResume();
    }

    public void HandleOnPause(){
        XigncodeClient.getInstance().onPause();
    }

    public void HandleOnDestroy(){
        XigncodeClient.getInstance().cleanup();
    }

    @Override
    public int SendPacket(byte[] buffer){
        return 0;
    }

    @Override
    public void OnLog(String stringLog){

    }

    @Override
    public void OnHackDetected( int _errorCode, String _errorInfo) {
        Log.d("DC_PLUGIN", String.format("Xigncode OnHackDetected Code : %d Info : %s", _errorCode, _errorInfo));

        try {
            JSONObject buffer_json = new JSONObject();
            buffer_json.put("Code", _errorCode);
            buffer_json.put("Info", _errorInfo);

            UnityPlayer.UnitySendMessage(_callbackUnityGameObjectName, _callbackUnityMethodName, buffer_json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String GetCookie2(String key){
        return XigncodeClient.getInstance().getCookie2(key);
    }

    public String GetCookie3(String key){
        return XigncodeClient.getInstance().getCookie3(key);
    }

    public void SetUserInfo(String user_info){
        XigncodeClient.getInstance().setUserInfo(user_info);
    }
}
