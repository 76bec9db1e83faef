/*
 * Reacts to package install and removal broadcasts, but only for one fixed package name, and tells
 * the widget about it through WidgetProvider.sendAction broadcasts. On install it reports an event
 * and broadcasts the install action so the widget rebinds its buttons. If AppStateUtils then
 * confirms the install, it opens that package's launcher activity and starts the periodic weather
 * refresh. On removal it reports an event and broadcasts the removal action so the widget switches
 * back to its logo button.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventReporter;
import com.brinedor.weather.widget.util.AppStateUtils;

/**
 * Reacts to the main weather app being installed or removed.
 */
public class InstallationReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getData() != null) {
            String action = intent.getAction();
            // Package broadcasts carry a "package:<name>" data URI, so the scheme-specific part is
            // the bare package name compared below.
            String packageName = intent.getData().getSchemeSpecificPart();
            switch (action) {
                case Intent.ACTION_PACKAGE_ADDED:
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        // 安装主Apps
                        EventReporter.report("激活天气主app");
                        // WidgetProvider.onReceive handles this action by binding the settings
                        // button and the whole-widget click to the service.
                        WidgetProvider.sendAction(context, "com.weather.widget.boat.INSTALLED_MAINAPP");
                        // 安装主app后，开启主app
                        if (AppStateUtils.isMainAppInstalled(context)) {
                            PackageManager packageManager = context.getPackageManager();
                            // If there is no launch intent, launchIntent is null and the resulting
                            // exception is swallowed. The periodic refresh below still starts.
                            try {
                                final Intent launchIntent = packageManager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                                // NEW_TASK is required because a receiver context has no activity
                                // task; CLEAR_TOP with SINGLE_TOP brings back a running instance
                                // instead of stacking another.
                                launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(launchIntent);
                            } catch (Exception e) {
                            }
                            // 启动重复alarm
                            PeriodicRefreshReceiver.startPeriodicRefresh(context);
                        }
                    }
                    break;
                case Intent.ACTION_PACKAGE_REMOVED:
                    if ("com.brinedor.temperature.weather".equals(packageName)) {
                        // 删除主Apps
                        EventReporter.report("移除主天气app");
                        // WidgetProvider.onReceive handles this action by restoring the logo
                        // button and the guarded whole-widget click binding.
                        WidgetProvider.sendAction(context, "com.weather.widget.boat.REMOVE_MAINAPP");
                    }
                    break;
            }
        }
    }

}
