package com.gallerix.dc.androidplugin;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Color;
import android.os.Environment;
import android.os.StatFs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * Device helpers behind MainProxy and the notification code.
 */
public class Utility {
	/**
	 * Returned by GetCPUTemperature when the thermal zone cannot be read.
	 */
	public static final long CPU_TEMPERATURE_FAILED = -1;

	/**
	 * The thermal zone of the CPU. Its value is the temperature as the device reports it, on most
	 * devices in thousandths of a degree Celsius.
	 */
	static String CPU_TEMPERATURE_PATH = "/sys/class/thermal/thermal_zone0/temp";

	/**
	 * Bytes that this app may still write on the volume that holds path.
	 */
	public static long GetAvailableDiskSpaceByPath(String path)
	{
		StatFs stat = new StatFs(path);
		return (long) stat.getBlockSize() * stat.getAvailableBlocks();
	}

	public static long GetTotalDiskSpaceByPath(String path)
	{
		StatFs stat = new StatFs(path);
		return (long) stat.getBlockSize() * stat.getBlockCount();
	}

	/**
	 * Total less available, so that the three sizes of one path add up.
	 */
	public static long GetUsedDiskSpaceByPath(String path)
	{
		StatFs stat = new StatFs(path);
		return (long) stat.getBlockSize() * (stat.getBlockCount() - stat.getAvailableBlocks());
	}

	public static long GetCPUTemperature()
	{
		try (BufferedReader reader = new BufferedReader(new FileReader(CPU_TEMPERATURE_PATH))) {
			String line = reader.readLine();
			return (null == line) ? CPU_TEMPERATURE_FAILED : Long.parseLong(line.trim());
		} catch (IOException | NumberFormatException e) {
			return CPU_TEMPERATURE_FAILED;
		}
	}

	/**
	 * The root of the inner (data) storage, or of the outer (shared) storage.
	 */
	public static String GetFileSystemRootPath(boolean is_using_inner_storage)
	{
		return (is_using_inner_storage ? Environment.getDataDirectory() : Environment.getExternalStorageDirectory()).getAbsolutePath();
	}

	/**
	 * True when this app's process is the one the user sees.
	 */
	public static boolean isForegroundRunning(Context context)
	{
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (null == processes) {
			return false;
		}

		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (context.getPackageName().equals(process.processName)) {
				return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/**
	 * A push style colour, "RRGGBB" or "AARRGGBB" with or without a leading '#'. Other text throws
	 * IllegalArgumentException.
	 */
	public static int ColorStringToInt(String color)
	{
		return Color.parseColor(color.startsWith("#") ? color : "#" + color);
	}
}
