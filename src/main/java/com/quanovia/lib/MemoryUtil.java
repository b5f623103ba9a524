/*
 * Static helpers that read device memory figures from ActivityManager, either to classify the
 * device as low-end by total RAM or to log total, available and used memory as readable sizes
 * built by formatSize.
 */
package com.quanovia.lib;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Locale;

import org.cocos2dx.cpp.DLog;

public final class MemoryUtil
{
  private static String TAG = "o";
  
  /**
   * Picks the largest binary unit not above the value and divides in double so the fraction
   * survives. For example, 1536 gives 1536/1024 = 1.5, printed as "1.50 KB". Negative sizes fall
   * into the first branch and print as bytes.
   */
  public static String formatSize(long size)
  {
    if (size < 1024L) {
      return formatValue(size) + " byte";
    }
    if ((size >= 1024L) && (size < 1048576L))
    {
      return formatValue((double) size / 1024L) + " KB";
    }
    if ((size >= 1048576L) && (size < 1073741824L))
    {
      return formatValue((double) size / 1048576L) + " MB";
    }
    if ((size >= 1073741824L) && (size < 1099511627776L))
    {
      return formatValue((double) size / 1073741824L) + " GB";
    }
    if ((size >= 1099511627776L) && (size < 1125899906842624L))
    {
      return formatValue((double) size / 1099511627776L) + " TB";
    }
    if ((size >= 1125899906842624L) && (size < 1152921504606846976L))
    {
      return formatValue((double) size / 1125899906842624L) + " Pb";
    }
    if (size >= 1152921504606846976L)
    {
      return formatValue((double) size / 1152921504606846976L) + " Eb";
    }
    return "0";
  }
  
  /**
   * Locale.US keeps '.' as the decimal point whatever the device locale, and the value is rounded
   * to two places.
   */
  private static String formatValue(double value)
  {
    return String.format(Locale.US, "%.2f", value);
  }
  
  /**
   * Low-end means total RAM below 4294967296 bytes (4 GiB); 4 GiB or more is not low-end.
   * A totalMem of 0 would throw
   * ArithmeticException in the percentage division.
   */
  public static boolean isLowEndDevice(Context context)
  {
    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    // getMemoryInfo fills memoryInfo in place rather than returning a value.
    activityManager.getMemoryInfo(memoryInfo);
    long totalMem = memoryInfo.totalMem;
    long availPercent = memoryInfo.availMem * 100L / totalMem;
    DLog.e(TAG, "3G:4294967296");
    boolean lowEnd = memoryInfo.totalMem < 4294967296L;
    DLog.e(TAG, "isLowEnd:" + lowEnd);
    return lowEnd;
  }
  
  public static void logMemoryInfo(Context context)
  {
    ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
    activityManager.getMemoryInfo(memoryInfo);
    long totalMem = memoryInfo.totalMem;
    long availMem = memoryInfo.availMem;
    // The division runs in long before widening to float, so the fraction is lost: availMem 1500
    // of totalMem 4000 gives 150000/4000 = 37, logged as 37.0. A totalMem of 0 throws
    // ArithmeticException here as well.
    float percent = 100L * availMem / totalMem;
    DLog.e(TAG, "totalMemory:" + formatSize(totalMem));
    DLog.e(TAG, "availMemory:" + formatSize(availMem));
    DLog.e(TAG, "usedMemory:" + formatSize(totalMem - availMem));
    DLog.e(TAG, "precentlong:" + percent);
  }
}
