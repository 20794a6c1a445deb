/*
 * Handles the widget's click and alarm broadcasts. It reads preferences once and applies any month
 * change, then for every placed widget builds a fresh RemoteViews, alters it for the action and
 * pushes it with updateAppWidget. NEXT and PREVIOUS flip between faces and toggle the stored
 * on-clock flag. INFO_PRESHOW and INFO_HIDE animate the info panel and schedule INFO_SHOW or
 * INFO_POSTHIDE as delayed follow-ups. NEXT, PREVIOUS, INFO_PRESHOW and START_BLINK show a
 * progress indicator and schedule STOP_BLINK after the blink animation time.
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
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import com.zennetia.provocator.App;
import com.zennetia.provocator.R;
import com.zennetia.provocator.service.WidgetProvider;
import com.zennetia.provocator.util.DataController;

/** 
 * This broadcast receiver handles user interaction clicks on widget, 
 * and some automatic updates based on calculations from widget logic.
 */
public final class WidgetUpdateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		// Defaults to true when the extra is absent, as on the alarm-sent actions; START_BLINK and
		// STOP_BLINK read the stored side instead.
		final boolean isOnLeft = intent.getBooleanExtra(WidgetProvider.EXTRA_IS_ON_LEFT, true);
		final SharedPreferences pref = DataController.getPreferences(context);
		// An empty background selects the transparent layout and shortens the info-panel delays to
		// 10 ms.
		final boolean isBackgroundNoWeather = DataController.isBackgroundEmpty(pref);
		// Read once before the loop, so every widget sees the pre-toggle value and setOnClock
		// writes the same toggled value on each pass.
		final boolean isOnClock = DataController.isOnClock(pref);
		final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		final AlarmManager alarmManager = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		final ComponentName thisWidget = new ComponentName(context, WidgetProvider.class);
		App.log("onReceive: action=" + action);
		// The stored month moves once, before the loop, whatever the number of widgets.
		if (WidgetProvider.ACTION_MONTH_PREV.equals(action)) {
			DataController.updateCalendarDateToPrevious(pref);
		} else if (WidgetProvider.ACTION_MONTH_NEXT.equals(action)) {
			DataController.updateCalendarDateToNext(pref);
		}
		// With no widgets the loop does nothing, but a month change above is already stored.
		for (final int widgetId : appWidgetManager.getAppWidgetIds(thisWidget)) {
			// updateAppWidget sends this whole RemoteViews, so it carries the layout plus only the
			// changes made in this pass.
			final RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
					isBackgroundNoWeather ? R.layout.widget_layout_transparent : R.layout.widget_layout);
			if (WidgetProvider.ACTION_NEXT.equals(action)) {
				// When the click came from the right, the left flipper is shown and the right
				// hidden before flipping.
				if (!isOnLeft) {
					remoteViews.setViewVisibility(R.id.flipper_left, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.flipper_right, View.INVISIBLE);
				}
				// The branch below tests isOnClock from before this toggle, not the value just
				// stored.
				DataController.setOnClock(pref, !isOnClock);
				DataController.setOnLeft(pref, true);
				if (isOnClock) {	
					DataController.clearCalendarDate(pref);
					WidgetProvider.updateWidgetClockSecond(context, remoteViews);
					if (DataController.isSecondsHandEnabled(pref)) {
						WidgetProvider.startRepeatingUpdate(context, alarmManager);
					}
				} else {
					WidgetProvider.updateWidgetWeather(context, remoteViews, pref);
				}
				// Only while the info panel is open: coming from the clock face shows the weather
				// parts and hides the calendar parts, and the reverse otherwise.
				if (DataController.isOnInfo(pref)) {
					if (isOnClock) {
						remoteViews.setViewVisibility(R.id.layout_info_show_weather, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_hide_weather, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_show_calendar, View.INVISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_hide_calendar, View.INVISIBLE);
					} else {
						remoteViews.setViewVisibility(R.id.layout_info_show_calendar, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_hide_calendar, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_show_weather, View.INVISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_hide_weather, View.INVISIBLE);
					}
				}
				// Passes true here and false in PREVIOUS, matching the side just stored by
				// setOnLeft.
				WidgetProvider.prepareRemoteViews(context, remoteViews, widgetId, true);
				// Both flippers advance together so they stay on the same child; the visibility
				// set above decides which one is seen.
				remoteViews.showNext(R.id.flipper_right);
				remoteViews.showNext(R.id.flipper_left);
				remoteViews.setViewVisibility(R.id.img_blink, View.GONE);
				remoteViews.setViewVisibility(R.id.progress_blink, View.VISIBLE);
				// Each widget sets an alarm with an equal PendingIntent, and an equal
				// PendingIntent replaces the earlier alarm, so one STOP_BLINK arrives and then
				// refreshes every widget.
				PendingIntent pi = PendingIntent.getBroadcast(context,
						104, new Intent(
								WidgetProvider.ACTION_STOP_BLINK), 0);
				// If blink_animation_time were 500, STOP_BLINK would fire about half a second from
				// now.
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ context.getResources().getInteger(R.integer.blink_animation_time), pi);	
			} else if (WidgetProvider.ACTION_PREVIOUS.equals(action)) {
				// Mirror of NEXT: a click from the left shows the right flipper and hides the
				// left.
				if (isOnLeft) {
					remoteViews.setViewVisibility(R.id.flipper_right, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.flipper_left, View.INVISIBLE);
				}
				// Same face toggle as NEXT, but the stored side becomes right.
				DataController.setOnClock(pref, !isOnClock);
				DataController.setOnLeft(pref, false);
				if (isOnClock) {
					DataController.clearCalendarDate(pref);
					WidgetProvider.updateWidgetClockSecond(context, remoteViews);
					if (DataController.isSecondsHandEnabled(pref)) {
						WidgetProvider.startRepeatingUpdate(context, alarmManager);
					}
				} else {
					WidgetProvider.updateWidgetWeather(context, remoteViews, pref);
				}
				if (DataController.isOnInfo(pref)) {
					if (isOnClock) {
						remoteViews.setViewVisibility(R.id.layout_info_show_weather, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_hide_weather, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_show_calendar, View.INVISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_hide_calendar, View.INVISIBLE);
					} else {
						remoteViews.setViewVisibility(R.id.layout_info_show_calendar, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_hide_calendar, View.VISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_show_weather, View.INVISIBLE);
						remoteViews.setViewVisibility(R.id.layout_info_hide_weather, View.INVISIBLE);
					}
				}
				WidgetProvider.prepareRemoteViews(context, remoteViews, widgetId, false);
				// Flippers step backward here, where NEXT steps them forward.
				remoteViews.showPrevious(R.id.flipper_right);
				remoteViews.showPrevious(R.id.flipper_left);
				remoteViews.setViewVisibility(R.id.img_blink, View.GONE);
				remoteViews.setViewVisibility(R.id.progress_blink, View.VISIBLE);
				PendingIntent pi = PendingIntent.getBroadcast(context,
						104, new Intent(
								WidgetProvider.ACTION_STOP_BLINK), 0);
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ context.getResources().getInteger(R.integer.blink_animation_time), pi);		
			} else if (WidgetProvider.ACTION_INFO_SHOW.equals(action)) {
				// Arrives as the delayed follow-up to INFO_PRESHOW; opens the large panel and sets
				// the on-info flag.
				remoteViews.setViewVisibility(R.id.layout_info_show, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.layout_info_hide, View.INVISIBLE);
				DataController.setOnInfo(pref, true);
				// Runs before updateWidgetCalendar so the calendar is drawn after the stored date
				// is cleared.
				DataController.clearCalendarDate(pref);
				WidgetProvider.updateWidgetCalendar(context, remoteViews, pref);
				WidgetProvider.updateWidgetWeatherForecast(context, remoteViews, pref);
				// Re-reads the flag from preferences: on the clock face the calendar parts show,
				// otherwise the weather parts.
				if (DataController.isOnClock(pref)) {
					remoteViews.setViewVisibility(R.id.layout_info_show_calendar, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_hide_calendar, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_show_weather, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_hide_weather, View.INVISIBLE);
				} else {
					remoteViews.setViewVisibility(R.id.layout_info_show_weather, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_hide_weather, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_show_calendar, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_hide_calendar, View.INVISIBLE);
				}
				remoteViews.showNext(R.id.layout_info_show);
				remoteViews.showNext(R.id.layout_info_hide);
			} else if (WidgetProvider.ACTION_INFO_HIDE.equals(action)) {
				// The on-info flag stays true until INFO_POSTHIDE arrives.
				remoteViews.setViewVisibility(R.id.layout_info_hide, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.layout_info_show, View.INVISIBLE);
				remoteViews.showPrevious(R.id.layout_info_show);
				remoteViews.showPrevious(R.id.layout_info_hide);
				final Intent hide = new Intent(WidgetProvider.ACTION_INFO_POSTHIDE);
				// Delay is 10 ms with an empty background, otherwise the platform's long animation
				// time in milliseconds, measured on elapsed time so wall-clock changes do not
				// shift it.
				final long interval = SystemClock.elapsedRealtime()
						+ (isBackgroundNoWeather ? 10 : context.getResources().getInteger(
								android.R.integer.config_longAnimTime));
				// INFO_SHOW also uses request code -1, but the different actions keep the two
				// PendingIntents separate.
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, interval, PendingIntent
						.getBroadcast(context, -1, hide,
								PendingIntent.FLAG_ONE_SHOT));
			} else if (WidgetProvider.ACTION_MONTH_PREV.equals(action)) {
				// The month was already moved before the loop; each widget only redraws the
				// calendar with its clicked side.
				WidgetProvider.updateWidgetCalendar(context, remoteViews, pref);
				WidgetProvider.prepareRemoteViews(context, remoteViews, widgetId, isOnLeft);
			} else if (WidgetProvider.ACTION_MONTH_NEXT.equals(action)) {
				WidgetProvider.updateWidgetCalendar(context, remoteViews, pref);
				WidgetProvider.prepareRemoteViews(context, remoteViews, widgetId, isOnLeft);
			} else if (WidgetProvider.ACTION_INFO_POSTHIDE.equals(action)) {
				// Clears the on-info flag, then flips the small panel back.
				DataController.setOnInfo(pref, false);
				remoteViews.setViewVisibility(R.id.layout_info_small_show, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.layout_info_small_hide, View.INVISIBLE);
				remoteViews.showPrevious(R.id.layout_info_small_show);
				remoteViews.showPrevious(R.id.layout_info_small_hide);
			} else if (WidgetProvider.ACTION_INFO_PRESHOW.equals(action)) {
				// Opens the small panel, starts the blink and schedules INFO_SHOW after the same
				// delay INFO_HIDE uses.
				remoteViews.setViewVisibility(R.id.layout_info_small_hide, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.layout_info_small_show, View.INVISIBLE);
				remoteViews.showNext(R.id.layout_info_small_show);
				remoteViews.showNext(R.id.layout_info_small_hide);
				if (DataController.isOnClock(pref)) {
					remoteViews.setViewVisibility(R.id.layout_info_show_calendar, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_hide_calendar, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_show_weather, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_hide_weather, View.INVISIBLE);
				} else {
					remoteViews.setViewVisibility(R.id.layout_info_show_weather, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_hide_weather, View.VISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_show_calendar, View.INVISIBLE);
					remoteViews.setViewVisibility(R.id.layout_info_hide_calendar, View.INVISIBLE);
				}
				remoteViews.setViewVisibility(R.id.img_blink, View.GONE);
				remoteViews.setViewVisibility(R.id.progress_blink, View.VISIBLE);
				PendingIntent pi = PendingIntent.getBroadcast(context,
						104, new Intent(
								WidgetProvider.ACTION_STOP_BLINK), PendingIntent.FLAG_ONE_SHOT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ context.getResources().getInteger(R.integer.blink_animation_time), pi);
				final Intent show = new Intent(WidgetProvider.ACTION_INFO_SHOW);
				final long interval = SystemClock.elapsedRealtime()
						+ (isBackgroundNoWeather ? 10 : context.getResources().getInteger(
								android.R.integer.config_longAnimTime));
				alarmManager.set(AlarmManager.ELAPSED_REALTIME, interval, PendingIntent
						.getBroadcast(context, -1, show,
								PendingIntent.FLAG_ONE_SHOT));
			} else if (WidgetProvider.ACTION_START_BLINK.equals(action)) {
				// Uses the stored side rather than the intent extra.
				WidgetProvider.prepareRemoteViews(context, remoteViews, widgetId, DataController.isOnLeft(pref));
				remoteViews.setViewVisibility(R.id.img_blink, View.GONE);
				remoteViews.setViewVisibility(R.id.progress_blink, View.VISIBLE);
				PendingIntent pi = PendingIntent.getBroadcast(context,
						104, new Intent(
								WidgetProvider.ACTION_STOP_BLINK), PendingIntent.FLAG_ONE_SHOT);
				alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
						+ context.getResources().getInteger(R.integer.blink_animation_time), pi);
			} else if (WidgetProvider.ACTION_STOP_BLINK.equals(action)) {
				// Ends the blink by hiding the progress indicator and restoring the image.
				WidgetProvider.prepareRemoteViews(context, remoteViews, widgetId, DataController.isOnLeft(pref));
				remoteViews.setViewVisibility(R.id.img_blink, View.VISIBLE);
				remoteViews.setViewVisibility(R.id.progress_blink, View.GONE);
			}
			// Runs for every action, so an action no branch handles still pushes an unaltered
			// layout.
			appWidgetManager.updateAppWidget(widgetId, remoteViews);
		} 
	}
}
