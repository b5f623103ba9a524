package com.quanovia.lib;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

import org.cocos2dx.cpp.DLog;

public final class MemoryUtil
{
  private static String TAG = "o";
  
  /**
   * Binary units, each 1024 times the previous, with two decimals: 1536 gives "1.50 KB", 1023
   * gives "1023.00 byte". Negative sizes take the byte branch.
   */
  public static String formatSize(long size)
  {
    if (size < 1024L) {
      return formatValue(size) + " byte";
    }
    if ((size >= 1024L) && (size < 1048576L))
    {
      double value = size;
      double unit = 1024L;
      return formatValue(value / unit) + " KB";
    }
    if ((size >= 1048576L) && (size < 1073741824L))
    {
      double value = size;
      double unit = 1048576L;
      return formatValue(value / unit) + " MB";
    }
    if ((size >= 1073741824L) && (size < 1099511627776L))
    {
      double value = size;
      double unit = 1073741824L;
      return formatValue(value / unit) + " GB";
    }
    if ((size >= 1099511627776L) && (size < 1125899906842624L))
    {
      double value = size;
      double unit = 1099511627776L;
      return formatValue(value / unit) + " TB";
    }
    if ((size >= 1125899906842624L) && (size < 1152921504606846976L))
    {
      double value = size;
      double unit = 1125899906842624L;
      return formatValue(value / unit) + " Pb";
    }
    if (size >= 1152921504606846976L)
    {
      double value = size;
      double unit = 1152921504606846976L;
      return formatValue(value / unit) + " Eb";
    }
    return "0";
  }
  
  private static String formatValue(double value)
  {
    // Locale.US keeps a dot as decimal separator whatever the device locale.
    return String.format(Locale.US, "%.2f", new Object[] { Double.valueOf(value) });
  }
  
  /**
   * Low-end means total RAM below 4294967296 bytes (4 GiB); 4 GiB or more is not low-end.
   * "activity" is the ActivityManager service name. A totalMem of 0 would throw
   * ArithmeticException in the percentage division.
   */
  public static boolean isLowEndDevice(Context context)
  {
    ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    long totalMem = memoryInfo.totalMem;
    long availPercent = memoryInfo.availMem * 100L / totalMem;
    DLog.e(TAG, "3G:4294967296");
    boolean lowEnd;
    if (memoryInfo.totalMem < 4294967296L) {
      lowEnd = true;
    } else {
      lowEnd = false;
    }
    StringBuilder builder = new StringBuilder();
    builder.append("isLowEnd:");
    builder.append(lowEnd);
    DLog.e(TAG, builder.toString());
    return lowEnd;
  }
  
  /**
   * Logs total, available and used RAM, plus the available share in percent.
   */
  public static void logMemoryInfo(Context context)
  {
    ActivityManager activityManager = (ActivityManager)context.getSystemService("activity");
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    long totalMem = memoryInfo.totalMem;
    long availMem = memoryInfo.availMem;
    // The long division happens before conversion to float, so the percentage is truncated: 3 GiB
    // free of 8 GiB logs 37.0, not 37.5.
    float percent = 100L * availMem / totalMem;
    StringBuilder builder = new StringBuilder();
    builder.append("totalMemory:");
    builder.append(formatSize(totalMem));
    DLog.e(TAG, builder.toString());
    builder = new StringBuilder();
    builder.append("availMemory:");
    builder.append(formatSize(availMem));
    DLog.e(TAG, builder.toString());
    builder = new StringBuilder();
    builder.append("usedMemory:");
    builder.append(formatSize(totalMem - availMem));
    DLog.e(TAG, builder.toString());
    builder = new StringBuilder();
    builder.append("precentlong:");
    builder.append(percent);
    DLog.e(TAG, builder.toString());
  }
}
