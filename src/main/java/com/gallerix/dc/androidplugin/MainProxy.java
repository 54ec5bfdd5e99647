/*
 * Gives Unity a flat set of static entry points, each of which forwards to a helper. They cover
 * storage and temperature queries, push and local notifications, sign-in wrappers, locale and time
 * zone lookups, a toast, and build checks that read the system build.prop file. Two helpers, the
 * Xigncode wrapper and the AirPlaneMode watcher, are created lazily and held in static fields.
 * Until their initialize calls run, the lifecycle, cookie, user info and airplane mode calls do
 * nothing, return an empty string or return false.
 */
package com.gallerix.dc.androidplugin;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.widget.Toast;

import com.gallerix.dc.androidplugin.AirPlaneMode.AirPlaneMode;
import com.gallerix.dc.androidplugin.GPGS.GPGSTokenFragment;
import com.gallerix.dc.androidplugin.notifications.GCMManager;
import com.gallerix.dc.androidplugin.notifications.LocalNotificationsManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MainProxy {
	/**
	 * Returned in place of a cookie while the Xigncode wrapper has not been created.
	 */
	public static final String EMPTY = "";

	/**
	 * Created by the first InitializeXigncode call and kept for the life of the process; the
	 * lifecycle forwarders below do nothing while it is null.
	 */
	private static Xigncode _xigncode = null;

	private static AirPlaneMode _airPlaneMode = null;

	public static void HandleOnPause()
	{
		if (null != _xigncode) {
			_xigncode.HandleOnPause();
		}
	}

	public static void HandleOnResume()
	{
		if (null != _xigncode) {
			_xigncode.HandleOnResume();
		}
	}

	public static void HandleOnDestroy()
	{
		if (null != _xigncode) {
			_xigncode.HandleOnDestroy();
		}
	}

	/**
	 * Forwards the new state only after InitializeAirPlaneMode has created the watcher; calls made
	 * earlier are dropped.
	 */
	public static void OnChangeAirPlaneMode(Boolean is_airplaneMode) {
		if (null != _airPlaneMode)
		{
			_airPlaneMode.OnChangeAirPlaneMode(is_airplaneMode);
		}
	}

	public static String GetCookie2FromXigncode(String key)
	{
		return (null != _xigncode) ? _xigncode.GetCookie2(key) : EMPTY;
	}

	public static String GetCookie3FromXigncode(String key)
	{
		return (null != _xigncode) ? _xigncode.GetCookie3(key) : EMPTY;
	}

	public static void SetUserInfoToXigncode(String user_info)
	{
		if (null != _xigncode)
		{
			_xigncode.SetUserInfo(user_info);
		}
	}

	public static boolean GetAirPlaneMode()
	{
		return (null != _airPlaneMode) ? _airPlaneMode.GetAirPlaneMode() : false;
	}

	/**
	 * A second call reuses the existing wrapper but runs its Initialize again, so the newest
	 * callback names replace the earlier ones; the result is whatever that Initialize reports.
	 */
	public static boolean InitializeXigncode(String app_key, String callback_go_name, String callback_method){
		if (null == _xigncode)
			_xigncode = new Xigncode();
		return _xigncode.Initialize(app_key, callback_go_name, callback_method);
	}

	/**
	 * Same lazy pattern as Xigncode: the watcher is built once and initialized again on every
	 * call.
	 */
	public static boolean InitializeAirPlaneMode(String callback_go_name, String callback_method){
		if (null == _airPlaneMode)
		{
			_airPlaneMode = new AirPlaneMode();
		}

		return _airPlaneMode.Initialize(callback_go_name, callback_method);
	}

	//UNITY Push Notification
	public static void InitPushNotifications(boolean vibration, boolean showWhenAppForeground, boolean replaceOldWithNew)
	{
		GCMManager.InitPushNotifications(vibration, showWhenAppForeground, replaceOldWithNew);
	}

	public static String RegisterDeviceID(String senderId){
		return GCMManager.RegisterDeviceID(senderId);
	}

	public static long GetAvailableDiskSpaceByPath(String path)
	{
		return Utility.GetAvailableDiskSpaceByPath(path);
	}

	public static long GetTotalDiskSpaceByPath(String path)
	{
		return Utility.GetTotalDiskSpaceByPath(path);
	}

	public static long GetUsedDiskSpaceByPath(String path)
	{
		return Utility.GetUsedDiskSpaceByPath(path);
	}

	public static long GetCPUTemperature()
	{
		return Utility.GetCPUTemperature();
	}

	public static String GetFileSystemRootPath(boolean is_using_inner_storage)
	{
		return Utility.GetFileSystemRootPath(is_using_inner_storage);
	}

	/**
	 * Asks the support library whether the user allows notifications for this app, using the
	 * application context of the current Unity activity.
	 */
	public static boolean AreNotificationsEnabled(){
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(UnityPlayer.currentActivity.getApplicationContext());
		return notificationManager.areNotificationsEnabled();
	}

	public static void Localization(String[] channelIDs, String[] channelNames, String defaultPushChannelID)
	{
		GCMManager.Localization(channelIDs, channelNames, defaultPushChannelID);
	}

	public static void ScheduleLocalNotification(int id, String channelKey, String title, String message,
												 int offsetTimeS, boolean vibration, boolean showIfAppForeground,
												 boolean repeating, int repeatDelay,
												 String bigPicture, String color,
												 int wakeLockDurationMs){
		LocalNotificationsManager.GetInstance().ScheduleNotification(
				id, channelKey, title, message, offsetTimeS, vibration, showIfAppForeground, repeating, repeatDelay, bigPicture, color, wakeLockDurationMs);


	}

	public static void CancelLocalNotification(int id){
		LocalNotificationsManager.GetInstance().CancelNotification(id);
	}

	/**
	 * Clears in two steps: the local manager first drops what it has scheduled, then the system
	 * notification service removes every notification this app has already posted, so both pending
	 * and shown ones go away.
	 */
	public static void CancelAllLocalNotifications(){

		LocalNotificationsManager.GetInstance().CancelAllNotification();

		NotificationManager notificationManager =
				(NotificationManager)UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		if (notificationManager != null)
		{
			notificationManager.cancelAll();
		}
		else{
			Log.d("DC_NOTIFICATION","CancelAllLocalNotifications NotificationManager is null");
		}
	}

	/*
	* GPGS WRAPPER
	* */
	public static void AuthGPGS(){
		GPGSTokenFragment.Auth();
	}
	public static void SignOutGPGS(){
		GPGSTokenFragment.SignOut();
	}

	public static void InitGPGS(String server_client_id, String gpgs_callback_obj_name ){
		GPGSTokenFragment.Init(server_client_id,gpgs_callback_obj_name);
	}

	public static void CustomResumeGPGS(){
		GPGSTokenFragment.CustomResume();
	}



	public static String GetCountryISOCode()
	{
		return Localization.GetCountryISOCode();
	}

	public static String GetLanguageISOCode()
	{
		return Localization.GetLanguageISOCode();
	}

	/**
	 * Uses the raw offset, which leaves out daylight saving. For example, a raw offset of
	 * 32,400,000 ms becomes 32,400 s, and -18,000,000 ms becomes -18,000 s.
	 */
	public static long GetTimeOffset()
	{
		// Get device's time zone.
		TimeZone timeZone = TimeZone.getDefault();

		int offset = timeZone.getRawOffset();

		// Return the offset in seconds.
		return TimeUnit.SECONDS.convert(offset, TimeUnit.MILLISECONDS);
	}

	public static String GetTimeZoneStringID()
	{
		return Localization.GetTimeZoneStringID();
	}

	/**
	 * Shows a short toast on the application context of the current Unity activity.
	 */
	public static void ShowToast(String text)
	{
		Toast.makeText(UnityPlayer.currentActivity.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Returns true only when the manufacturer string matches and build.prop holds at least one of
	 * the three listed keys; a failed read is printed and leaves the result false.
	 */
	public static boolean isMIUI()
	{
		boolean isMiui = false;
		// 현재 Device의 브랜드가 Xiaomi 일 경우에만...
		if (Build.MANUFACTURER.equals("Xiaomi"))
		{
			try
			{
				// MIUI 버젼 정보를 가져오기 위해서...
				Properties prop = new Properties();
				FileInputStream buildProp = new FileInputStream( new File(Environment.getRootDirectory(), "build.prop"));
				prop.load(buildProp);
				buildProp.close();

				// 크게 ro.miui.ui.version.code, ro.miui.ui.version.name, ro.miui.internal.storage 3개 키값을 사용하면 됨.
				if (( null != prop.getProperty("ro.miui.ui.version.code", null) )
						|| (null != prop.getProperty("ro.miui.ui.version.name", null)) || ( null != prop.getProperty("ro.miui.internal.storage", null) ))
				{
					isMiui = true;
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return isMiui;
	}

	/**
	 * Returns -1 unless the manufacturer matches and build.prop carries a non-empty version code
	 * key. That value is then parsed as a decimal integer, so a stored 13 gives 13.
	 */
	public static int GetMIUICode()
	{
		int versionCode = -1;

		if (Build.MANUFACTURER.equals("Xiaomi"))
		{
			try
			{
				// MIUI 버젼 정보를 가져오기 위해서...
				Properties prop = new Properties();
				FileInputStream buildProp = new FileInputStream( new File(Environment.getRootDirectory(), "build.prop"));
				prop.load(buildProp);
				buildProp.close();

				String miuiversionCode = prop.getProperty("ro.miui.ui.version.code", null) ;
				Log.d("DC_NOTIFICATION", String.format("GetMIUICode versionCode:%s", miuiversionCode));

				if( miuiversionCode != null && !miuiversionCode.isEmpty())
				{
					versionCode = Integer.parseInt(miuiversionCode);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return versionCode;
	}
}
