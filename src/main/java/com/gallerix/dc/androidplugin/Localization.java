/*
 * Reads locale and time zone details for the Unity app. The country and language codes come from
 * the current activity's resource configuration: on Android N and later this is the first
 * configured locale, and before that it is the single legacy locale field. The time zone ID comes
 * from the default Calendar. Each getter returns an empty string instead of null when a lookup
 * step yields nothing.
 */
package com.gallerix.dc.androidplugin;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.unity3d.player.UnityPlayer;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Localization {
	public static String GetCountryISOCode()
	{
		if (null == UnityPlayer.currentActivity) {
			return "";
		}

		Locale locale = _GetCurrentLocale();
		if (null == locale) {
			return "";
		}

		return locale.getCountry();
	}
	public static String GetLanguageISOCode()
	{
		Locale locale = _GetCurrentLocale();
		if (null == locale) {
			return "";
		}

		return locale.getLanguage();
	}

	public static String GetTimeZoneStringID()
	{
		Calendar calendarInstance = Calendar.getInstance();
		if (null != calendarInstance)
		{
			TimeZone timeZone = calendarInstance.getTimeZone();
			if (null != timeZone)
			{
				return timeZone.getID();
			}
		}

		return "";
	}

	/**
	 * Walks activity, resources and configuration in order and returns null at the first missing
	 * link, so both public getters can turn that into an empty string.
	 */
	private static Locale _GetCurrentLocale()
	{
		Activity activity = UnityPlayer.currentActivity;
		if (null == activity)
		{
			return null;
		}

		Resources resources = activity.getResources();
		if (null == resources)
		{
			return null;
		}

		Configuration config = resources.getConfiguration();
		if (null == config)
		{
			return null;
		}

		Locale returnLocale = null;
		if (android.os.Build.VERSION_CODES.N <= android.os.Build.VERSION.SDK_INT)
		{
			android.os.LocaleList localeList = config.getLocales();
			if (null != localeList)
			{
				returnLocale = localeList.get(0);
			}
		}
		else
		{
			returnLocale = config.locale;
		}

		return returnLocale;
	}
}
