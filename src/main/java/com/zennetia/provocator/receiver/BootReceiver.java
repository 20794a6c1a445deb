/*
 * Schedules clock and weather alarms through AlarmManager, but only when at least one
 * WidgetProvider widget is placed. With the seconds hand enabled, WidgetProvider starts its own
 * repeating update; otherwise a single ACTION_UPDATE_SECOND service call runs about two seconds
 * later. A repeating WeatherService alarm first fires about 100 ms after the call and then every
 * four hours.
 */
package com.zennetia.provocator.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zennetia.provocator.service.WeatherService;
import com.zennetia.provocator.service.WidgetProvider;
import com.zennetia.provocator.service.WidgetUpdateService;
import com.zennetia.provocator.util.DataController;

/** 
 * This broadcast receiver schedules the widget update and the repeating weather update.
 */
public final class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final int[] widgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		// With no placed widgets nothing is scheduled, not even weather.
		if (widgetIds != null && widgetIds.length != 0) {
			final AlarmManager alarmManager = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			final SharedPreferences pref = DataController.getPreferences(context);
			if (DataController.isSecondsHandEnabled(pref)) {
				WidgetProvider.startRepeatingUpdate(context, alarmManager);
			} else {
				final Intent i = new Intent(context, WidgetUpdateService.class);
				i.setAction(WidgetUpdateService.ACTION_UPDATE_SECOND);
				// Request codes 101 and 102 keep the two service PendingIntents distinct;
				// FLAG_UPDATE_CURRENT reuses a matching one instead of adding another.
				final PendingIntent pi = PendingIntent.getService(context, 101, i,
						PendingIntent.FLAG_UPDATE_CURRENT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 2000, pi);
			}
			final PendingIntent pi = PendingIntent.getService(context, 102,
					new Intent(context, WeatherService.class),
					PendingIntent.FLAG_UPDATE_CURRENT);
			// Setting an alarm with an equal PendingIntent replaces the earlier one, so repeated
			// broadcasts keep a single weather schedule; RTC_WAKEUP wakes the device to run it.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100,
					AlarmManager.INTERVAL_HOUR * 4, pi);
		} 
	}
}
