package de.DORMETRO.erfasstterminal.util;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

/**
 * Which app is in the foreground, for the kiosk mode. From Android 5 on this needs usage access
 * (Settings, "Zugriff auf Nutzungsdaten").
 */
public class TopAppManager {

    /**
     * Package name of the foreground app; "" when it cannot be told (no usage access or no
     * usage data), never null.
     */
    public static String GetTopApp(Context context) {
        String topApp = "";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
                topApp = tasks.get(0).topActivity.getPackageName();
            }
            return topApp;
        }

        // The app used last is the one in the foreground. The daily buckets hold every app used
        // today, so the last day is queried.
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, now - 24 * 60 * 60 * 1000, now);
        long lastTimeUsed = 0;
        if (stats != null) {
            for (UsageStats usageStats : stats) {
                if (usageStats.getLastTimeUsed() > lastTimeUsed) {
                    lastTimeUsed = usageStats.getLastTimeUsed();
                    topApp = usageStats.getPackageName();
                }
            }
        }
        return topApp;
    }

    /**
     * Whether usage access is granted to this app. Before Android 5 none is needed.
     */
    public static boolean PermissionGranted(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
