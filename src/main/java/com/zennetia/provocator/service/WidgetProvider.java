/*
 * Builds and refreshes a home-screen clock/weather widget through RemoteViews, and schedules the
 * alarms that drive background services. onUpdate redraws every widget id it is given, then arms a
 * per-second updater (only if the seconds hand is enabled), a weather refresh every four hours and
 * a one-shot telephony start; onDisabled cancels the weather and seconds alarms. updateWidget
 * reads every setting through DataController, chooses the layout, fills the status icons, the
 * clock or weather face and the optional info panels, then binds click intents and pushes the
 * result. Many drawables are found by building a name and resolving it with getIdentifier. Set and
 * cancel calls must use the same alarm request codes: 101 for seconds, 102 for weather and 103 for
 * telephony.
 */
package com.zennetia.provocator.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.zennetia.provocator.App;
import com.zennetia.provocator.R;
import com.zennetia.provocator.activity.SettingsActivity;
import com.zennetia.provocator.util.DataController;
import com.zennetia.provocator.util.DataController.WeatherDayInfo;

import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeConstants;

/**
 * All helpers are static, so services and activities can redraw parts of the widget without a
 * provider instance; their only shared state is the preferences reached through DataController.
 */
public final class WidgetProvider extends AppWidgetProvider {
    /**
     * prepareRemoteViews binds PREVIOUS, NEXT, INFO_PRESHOW, INFO_HIDE, MONTH_NEXT and MONTH_PREV
     * to buttons as broadcasts; EXTRA_IS_ON_LEFT carries the current flipper side on the previous
     * and next intents.
     */
    public static final String ACTION_PREVIOUS = "com.zennetia.provocator.PREV",
	ACTION_NEXT = "com.zennetia.provocator.NEXT",
	ACTION_INFO_PRESHOW = "com.zennetia.provocator.INFO_PRESHOW",
	ACTION_INFO_SHOW = "com.zennetia.provocator.INFO_SHOW",
	ACTION_INFO_HIDE = "com.zennetia.provocator.INFO_HIDE",
	ACTION_INFO_POSTHIDE = "com.zennetia.provocator.INFO_POSTHIDE",
	ACTION_MONTH_NEXT = "com.zennetia.provocator.MONTH_NEXT",
	ACTION_MONTH_PREV = "com.zennetia.provocator.MONTH_PREV",
	ACTION_START_BLINK = "com.zennetia.provocator.ANIMATION_BLINK",
	ACTION_STOP_BLINK = "com.zennetia.provocator.STOP_BLINK",

	EXTRA_IS_ON_LEFT = "isLeft",
	EXTRA_IS_ON_CLOCK = "isOnClock";

    @Override
    public void onDisabled(Context context) {
	// The framework calls this once the last instance of this widget has been removed, so the
	// alarms that keep redrawing it are cancelled here.
	super.onDisabled(context);
	App.log("WidgetProvider.onDisabled");
	// stop weather and seconds updates
	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	// Request code 102 and a plain WeatherService intent are the same pair used when onUpdate
	// scheduled the weather alarm.
	PendingIntent pi = PendingIntent.getService(context, 102, new Intent(context, WeatherService.class), PendingIntent.FLAG_CANCEL_CURRENT);
	am.cancel(pi);

	// The action ACTION_UPDATE_SECOND and request code 101 must be identical to those in
	// startRepeatingUpdate, otherwise the intent would not match the scheduled alarm.
	final Intent msIntent = new Intent(context, WidgetUpdateService.class);
	msIntent.setAction(WidgetUpdateService.ACTION_UPDATE_SECOND);
	pi = PendingIntent.getService(context, 101, msIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	am.cancel(pi);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
	// Redraws every id with a full refresh through the three-argument updateWidget, which resets
	// flippers and info panels to the saved settings.
	App.log("WidgetProvider.onUpdate");
	// update widgets
	for (int appWidgetId : appWidgetIds) {
	    updateWidget(appWidgetManager, context, appWidgetId);
	}

	// setup repeating for WeatherService & TelephonyService
	final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	// The per-second alarm is armed only when the seconds hand is enabled in preferences;
	// stopRepeatingUpdate is the matching way to turn it off.
	if(DataController.isSecondsHandEnabled(DataController.getPreferences(context))) {
	    startRepeatingUpdate(context, am);
	}
	// weather
	Intent weatherIntent = new Intent(context, WeatherService.class);
	// FLAG_UPDATE_CURRENT keeps a single PendingIntent for code 102, and AlarmManager replaces any
	// alarm already set with an equal PendingIntent, so repeated onUpdate calls reschedule weather
	// rather than stacking alarms. The first run comes 100 ms from now.
	PendingIntent pi = PendingIntent.getService(context, 102, weatherIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	// update once every 4 hours
	am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, 4 * DateTimeConstants.MILLIS_PER_HOUR, pi);
	// telephony
	Intent telephonyIntent = new Intent(context, TelephonyService.class);
	pi = PendingIntent.getService(context, 103, telephonyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	// The telephony service is started once, 100 ms from now, not on a repeating schedule; each
	// onUpdate starts it again.
	am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 100, pi);
    }

    /**
     * Cancels only the per-second alarm; weather and telephony alarms are left running.
     */
    public static void stopRepeatingUpdate(final Context context) {
	final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	// cancel seconds updater service
	final Intent msIntent = new Intent(context, WidgetUpdateService.class);
	msIntent.setAction(WidgetUpdateService.ACTION_UPDATE_SECOND);
	final PendingIntent pi = PendingIntent.getService(context, 101, msIntent, PendingIntent.FLAG_CANCEL_CURRENT);
	am.cancel(pi);
    }

    public static void startRepeatingUpdate(final Context context, final AlarmManager am) {
	// repeating alarm for seconds animation
	final Intent msIntent = new Intent(context, WidgetUpdateService.class);
	msIntent.setAction(WidgetUpdateService.ACTION_UPDATE_SECOND);
	final PendingIntent pi = PendingIntent.getService(context, 101, msIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	// update each second on realtime seconds
	am.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + DateTimeConstants.MILLIS_PER_SECOND - new DateTime().millisOfSecond().get(), DateTimeConstants.MILLIS_PER_SECOND, pi);
    }

    /**
     * Attaches click PendingIntents to every button of the given RemoteViews; the caller must
     * apply the views afterwards with updateAppWidget.
     */
    public static void prepareRemoteViews(final Context context, final RemoteViews remoteViews, final int appWidgetId, boolean isOnLeft) {
	// The broadcasts' request codes are fixed rather than per widget id, so all instances share these
	// PendingIntents. FLAG_UPDATE_CURRENT makes the isLeft extra the one from the latest update.
	Intent intent = new Intent(ACTION_PREVIOUS);
	intent.putExtra(EXTRA_IS_ON_LEFT, isOnLeft);
	remoteViews.setOnClickPendingIntent(R.id.btn_prev, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

	intent = new Intent(ACTION_NEXT);
	intent.putExtra(EXTRA_IS_ON_LEFT, isOnLeft);
	remoteViews.setOnClickPendingIntent(R.id.btn_next, PendingIntent.getBroadcast(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));

	// Each button of a pair sends the same action but gets its own request code (2 and 21, 3 and
	// 31, 40 and 41, 50 and 51), so each view has a separate PendingIntent.
	intent = new Intent(ACTION_INFO_PRESHOW);
	remoteViews.setOnClickPendingIntent(R.id.btn_info_show, PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	remoteViews.setOnClickPendingIntent(R.id.btn_info_show2, PendingIntent.getBroadcast(context, 21, intent, PendingIntent.FLAG_UPDATE_CURRENT));

	intent = new Intent(ACTION_INFO_HIDE);
	remoteViews.setOnClickPendingIntent(R.id.btn_info_hide, PendingIntent.getBroadcast(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	remoteViews.setOnClickPendingIntent(R.id.btn_info_hide2, PendingIntent.getBroadcast(context, 31, intent, PendingIntent.FLAG_UPDATE_CURRENT));

	intent = new Intent(ACTION_MONTH_NEXT);
	remoteViews.setOnClickPendingIntent(R.id.btn_month_next, PendingIntent.getBroadcast(context, 40, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	remoteViews.setOnClickPendingIntent(R.id.btn_month_next_hide, PendingIntent.getBroadcast(context, 41, intent, PendingIntent.FLAG_UPDATE_CURRENT));

	intent = new Intent(ACTION_MONTH_PREV);
	remoteViews.setOnClickPendingIntent(R.id.btn_month_prev, PendingIntent.getBroadcast(context, 50, intent, PendingIntent.FLAG_UPDATE_CURRENT));
	remoteViews.setOnClickPendingIntent(R.id.btn_month_prev_hide, PendingIntent.getBroadcast(context, 51, intent, PendingIntent.FLAG_UPDATE_CURRENT));

	intent = new Intent(context, SettingsActivity.class);
	intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
	intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
	intent.setAction(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
	// Using appWidgetId as the request code gives each widget instance its own configure
	// PendingIntent, so each one opens SettingsActivity with its own id in EXTRA_APPWIDGET_ID.
	remoteViews.setOnClickPendingIntent(R.id.btn_options, PendingIntent.getActivity(context, appWidgetId, intent, 0));
    }

    public static void updateWidget(final AppWidgetManager appWidgetManager, final Context context, final int appWidgetId) {
	// Always passes true, so callers of this overload get a full refresh of flipper and info panel
	// positions.
	updateWidget(appWidgetManager, context, appWidgetId, true);
    }

    /**
     * Fills the weather face of both flippers: the icon, or progress spinners while no data is
     * stored, plus the temperature arrow.
     */
    public static void updateWidgetWeather(final Context context, final RemoteViews rv, final SharedPreferences prefs) {
	WeatherDayInfo weatherInfo = DataController.getWeatherToday(prefs);
	int temperatureCelcium = 0;
	final boolean isOnCelsium = DataController.isWeatherUnitsOnCelsium(prefs);

	// load weather icon
	if (weatherInfo == null || TextUtils.isEmpty(weatherInfo.getIcon())) {
	    rv.setViewVisibility(R.id.flipper_left_weather_icon, View.GONE);
	    rv.setViewVisibility(R.id.flipper_right_weather_icon, View.GONE);
	    rv.setViewVisibility(R.id.flipper_left_weather_progress, View.VISIBLE);
	    rv.setViewVisibility(R.id.flipper_right_weather_progress, View.VISIBLE);
	    WeatherService.checkAndShowWeatherNotification(context);
	    // The placeholder arrow uses 0 in Celsius mode and -18 in Fahrenheit mode. Traced through
	    // updateWidgetWeatherArrow, -18 becomes 0 °F, then 3*(0-30)/2 = -45, then 315, so the
	    // arrow sits at 0 °F instead of 0 °C.
	    updateWidgetWeatherArrow(context, rv, isOnCelsium ? 0 : -18, isOnCelsium);
	} else {
	    final String iconName = weatherInfo.getIcon();
	    rv.setViewVisibility(R.id.flipper_left_weather_icon, View.VISIBLE);
	    rv.setViewVisibility(R.id.flipper_right_weather_icon, View.VISIBLE);
	    rv.setViewVisibility(R.id.flipper_left_weather_progress, View.GONE);
	    rv.setViewVisibility(R.id.flipper_right_weather_progress, View.GONE);
	    final int weatherIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
	    rv.setImageViewResource(R.id.flipper_left_weather_icon, weatherIcon);
	    rv.setImageViewResource(R.id.flipper_right_weather_icon, weatherIcon);

	    final int hour = weatherInfo.getDay().getHourOfDay();
	    // The hour of the stored day record picks which temperature to show: hours 0 to 9 and 22
	    // to 23 use the night value, hours 10 to 21 use the day value.
	    final boolean isNightTime = hour < 10 || hour > 21;
	    // The float temperature is truncated toward zero, so 21.8 becomes 21 and -3.7 becomes -3.
	    temperatureCelcium = (int) (isNightTime ? weatherInfo.getTemperatureNight() : weatherInfo.getTemperatureDay());
	    updateWidgetWeatherArrow(context, rv, temperatureCelcium, isOnCelsium);
	}
    }

    /**
     * Maps a Celsius temperature to a red_arrow_N drawable name, with N a multiple of 3 in the
     * range 0 to 357. In Celsius mode N is 3 per degree. In Fahrenheit mode the value is first
     * converted with integer math, then scaled to 3 per 2 °F counted from 30 °F.
     */
    private static void updateWidgetWeatherArrow(final Context context, final RemoteViews rv, int temperatureCelcium, final boolean isOnCelsium) {
	if (isOnCelsium) {
	    temperatureCelcium *= 3;
	} else {
	    // Integer division truncates toward zero: 21 °C gives 189/5 = 37, plus 32 = 69 °F, and
	    // 3*(69-30)/2 = 58.
	    final int temperatureFHR = 9*temperatureCelcium/5 + 32;
	    temperatureCelcium = 3*(temperatureFHR-30)/2;
	}
	// Rounds to a multiple of 3 toward zero: 58 becomes 57. For negatives, Java's remainder keeps
	// the sign, so -4 - (-1) = -3.
	temperatureCelcium = temperatureCelcium - (temperatureCelcium % 3);
	// Negative values wrap into the positive range: -5 °C in Celsius mode gives -15, and -15 + 360
	// = 345.
	if(temperatureCelcium < 0) {
	    temperatureCelcium += 360;
	}
	final String temperatureResourceName = String.format("red_arrow_%s", temperatureCelcium);
	final Resources resourcesFromPackage = context.getResources();
	final int tempAngleImgResId = resourcesFromPackage.getIdentifier(temperatureResourceName, "drawable", context.getPackageName());
	rv.setImageViewResource(R.id.flipper_left_weather_sec, tempAngleImgResId);
	rv.setImageViewResource(R.id.flipper_right_weather_sec, tempAngleImgResId);
    }

    public static void updateWidgetClockSecond(final Context context, final RemoteViews rv) {
	final DateTime now = new DateTime();
	// Six steps per second, so the seconds arrow uses red_arrow_0 through red_arrow_354; 15
	// seconds gives red_arrow_90. It draws from the same red_arrow_ family as the temperature
	// arrow.
	final int secondForArrow = 6 * now.secondOfMinute().get();
	final String secArrowRes = "red_arrow_" + secondForArrow;
	final int secArrowId = context.getResources().getIdentifier(secArrowRes, "drawable", context.getPackageName());
	rv.setImageViewResource(R.id.flipper_left_clock_sec, secArrowId);
	rv.setImageViewResource(R.id.flipper_right_clock_sec, secArrowId);
    }

    /**
     * Fills the three-day forecast in both the shown and the hidden info layouts, which are always
     * written in pairs so either one displays the same data.
     */
    public static void updateWidgetWeatherForecast(final Context context, final RemoteViews rv, final SharedPreferences prefs) {
	final List<WeatherDayInfo> weather = DataController.getWeatherForecastIcons(prefs);
	int resourceId;
	rv.setTextViewText(R.id.txt_info_show_weather, context.getString(R.string.info_weather));
	rv.setTextViewText(R.id.txt_info_hide_weather, context.getString(R.string.info_weather));
	rv.setTextViewText(R.id.txt_info_show_forecast, context.getString(R.string.info_forecast));
	rv.setTextViewText(R.id.txt_info_hide_forecast, context.getString(R.string.info_forecast));

	if (weather.size() != 3) { // something wrong with data, either don't have today and 2 day forecast, or something
				   // else - show progress images etc.
	    rv.setViewVisibility(R.id.info_show_weather_day1_img, View.GONE);
	    rv.setViewVisibility(R.id.info_hide_weather_day1_img, View.GONE);
	    rv.setViewVisibility(R.id.info_show_weather_day1_progress, View.VISIBLE);
	    rv.setViewVisibility(R.id.info_hide_weather_day1_progress, View.VISIBLE);
	    rv.setTextViewText(R.id.info_show_weather_day1_day, "");
	    rv.setTextViewText(R.id.info_hide_weather_day1_day, "");
	    rv.setTextViewText(R.id.info_show_weather_day1_night, "");
	    rv.setTextViewText(R.id.info_hide_weather_day1_night, "");

	    rv.setViewVisibility(R.id.info_show_weather_day2_img, View.GONE);
	    rv.setViewVisibility(R.id.info_hide_weather_day2_img, View.GONE);
	    rv.setViewVisibility(R.id.info_show_weather_day2_progress, View.VISIBLE);
	    rv.setViewVisibility(R.id.info_hide_weather_day2_progress, View.VISIBLE);
	    rv.setTextViewText(R.id.info_show_weather_day2_day, "");
	    rv.setTextViewText(R.id.info_hide_weather_day2_day, "");
	    rv.setTextViewText(R.id.info_show_weather_day2_night, "");
	    rv.setTextViewText(R.id.info_hide_weather_day2_night, "");

	    rv.setViewVisibility(R.id.info_show_weather_day3_img, View.GONE);
	    rv.setViewVisibility(R.id.info_hide_weather_day3_img, View.GONE);
	    rv.setViewVisibility(R.id.info_show_weather_day3_progress, View.VISIBLE);
	    rv.setViewVisibility(R.id.info_hide_weather_day3_progress, View.VISIBLE);
	    rv.setTextViewText(R.id.info_show_weather_day3_day, "");
	    rv.setTextViewText(R.id.info_hide_weather_day3_day, "");
	    rv.setTextViewText(R.id.info_show_weather_day3_night, "");
	    rv.setTextViewText(R.id.info_hide_weather_day3_night, "");
	} else {
	    // The locale affects only the short weekday titles; temperatures are plain numbers
	    // followed by a degree sign.
	    Locale locale = DataController.getLocale(prefs);
	    rv.setViewVisibility(R.id.info_show_weather_day1_img, View.VISIBLE);
	    rv.setViewVisibility(R.id.info_hide_weather_day1_img, View.VISIBLE);
	    rv.setViewVisibility(R.id.info_show_weather_day1_progress, View.GONE);
	    rv.setViewVisibility(R.id.info_hide_weather_day1_progress, View.GONE);

	    rv.setViewVisibility(R.id.info_show_weather_day2_img, View.VISIBLE);
	    rv.setViewVisibility(R.id.info_hide_weather_day2_img, View.VISIBLE);
	    rv.setViewVisibility(R.id.info_show_weather_day2_progress, View.GONE);
	    rv.setViewVisibility(R.id.info_hide_weather_day2_progress, View.GONE);

	    rv.setViewVisibility(R.id.info_show_weather_day3_img, View.VISIBLE);
	    rv.setViewVisibility(R.id.info_hide_weather_day3_img, View.VISIBLE);
	    rv.setViewVisibility(R.id.info_show_weather_day3_progress, View.GONE);
	    rv.setViewVisibility(R.id.info_hide_weather_day3_progress, View.GONE);

	    boolean isOnCelsium = DataController.isWeatherUnitsOnCelsium(prefs);
	    String temperatureDay = null;
	    String temperatureNight = null;
	    String iconName = null;
	    String dayTitle = null;
	    // Entries are taken from the front of the list with remove(0), so the list is emptied in
	    // the process. The first entry goes to slot day1, the second to day2 and the third to
	    // day3.
	    WeatherDayInfo weatherInfo = weather.remove(0);
	    iconName = weatherInfo.getIcon();
	    dayTitle = weatherInfo.getDay().dayOfWeek().getAsShortText(locale);
	    rv.setTextViewText(R.id.info_show_weather_day1_title, dayTitle.toUpperCase());
	    rv.setTextViewText(R.id.info_hide_weather_day1_title, dayTitle.toUpperCase());
	    // An entry without an icon shows the default weather_day01 image and "-" for both
	    // temperatures instead of numbers.
	    if (TextUtils.isEmpty(iconName)) {
		rv.setImageViewResource(R.id.info_show_weather_day1_img, R.drawable.weather_day01);
		rv.setImageViewResource(R.id.info_hide_weather_day1_img, R.drawable.weather_day01);
		temperatureDay = "-";
		temperatureNight = "-";
		rv.setTextViewText(R.id.info_show_weather_day1_day, temperatureDay);
		rv.setTextViewText(R.id.info_hide_weather_day1_day, temperatureDay);
		rv.setTextViewText(R.id.info_show_weather_day1_night, temperatureNight);
		rv.setTextViewText(R.id.info_hide_weather_day1_night, temperatureNight);
	    } else {
		resourceId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		rv.setImageViewResource(R.id.info_show_weather_day1_img, resourceId);
		rv.setImageViewResource(R.id.info_hide_weather_day1_img, resourceId);
		// The Fahrenheit conversion happens in float and the int cast then truncates: 21.5 °C
		// gives 70.7, shown as "70°"; -2.5 °C in Celsius mode shows as "-2°".
		float dayTemp = weatherInfo.getTemperatureDay();
		if(!isOnCelsium) {
		    dayTemp = 9*dayTemp/5+32;
		}
		temperatureDay = String.valueOf((int) dayTemp) + "\u00B0";
		dayTemp = weatherInfo.getTemperatureNight();
		if(!isOnCelsium) {
		    dayTemp = 9*dayTemp/5+32;
		}
		temperatureNight = String.valueOf((int) dayTemp) + "\u00B0";
		rv.setTextViewText(R.id.info_show_weather_day1_day, temperatureDay);
		rv.setTextViewText(R.id.info_hide_weather_day1_day, temperatureDay);
		rv.setTextViewText(R.id.info_show_weather_day1_night, temperatureNight);
		rv.setTextViewText(R.id.info_hide_weather_day1_night, temperatureNight);
	    }

	    // The second entry fills day2 in the same way, with the same empty-icon fallback and unit
	    // conversion.
	    weatherInfo = weather.remove(0);
	    dayTitle = weatherInfo.getDay().dayOfWeek().getAsShortText(locale);
	    rv.setTextViewText(R.id.info_show_weather_day2_title, dayTitle.toUpperCase());
	    rv.setTextViewText(R.id.info_hide_weather_day2_title, dayTitle.toUpperCase());
	    iconName = weatherInfo.getIcon();
	    if (TextUtils.isEmpty(iconName)) {
		rv.setImageViewResource(R.id.info_show_weather_day2_img, R.drawable.weather_day01);
		rv.setImageViewResource(R.id.info_hide_weather_day2_img, R.drawable.weather_day01);
		temperatureDay = "-";
		temperatureNight = "-";
		rv.setTextViewText(R.id.info_show_weather_day2_day, temperatureDay);
		rv.setTextViewText(R.id.info_hide_weather_day2_day, temperatureDay);
		rv.setTextViewText(R.id.info_show_weather_day2_night, temperatureNight);
		rv.setTextViewText(R.id.info_hide_weather_day2_night, temperatureNight);
	    } else {
		resourceId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		rv.setImageViewResource(R.id.info_show_weather_day2_img, resourceId);
		rv.setImageViewResource(R.id.info_hide_weather_day2_img, resourceId);
		float dayTemp = weatherInfo.getTemperatureDay();
		if(!isOnCelsium) {
		    dayTemp = 9*dayTemp/5+32;
		}
		temperatureDay = String.valueOf((int) dayTemp) + "\u00B0";
		dayTemp = weatherInfo.getTemperatureNight();
		if(!isOnCelsium) {
		    dayTemp = 9*dayTemp/5+32;
		}
		temperatureNight = String.valueOf((int) dayTemp) + "\u00B0";
		rv.setTextViewText(R.id.info_show_weather_day2_day, temperatureDay);
		rv.setTextViewText(R.id.info_hide_weather_day2_day, temperatureDay);
		rv.setTextViewText(R.id.info_show_weather_day2_night, temperatureNight);
		rv.setTextViewText(R.id.info_hide_weather_day2_night, temperatureNight);
	    }

	    // The third entry fills day3; after this the list taken from DataController is empty.
	    weatherInfo = weather.remove(0);
	    iconName = weatherInfo.getIcon();
	    dayTitle = weatherInfo.getDay().dayOfWeek().getAsShortText(locale);
	    rv.setTextViewText(R.id.info_show_weather_day3_title, dayTitle.toUpperCase());
	    rv.setTextViewText(R.id.info_hide_weather_day3_title, dayTitle.toUpperCase());
	    if (TextUtils.isEmpty(iconName)) {
		rv.setImageViewResource(R.id.info_show_weather_day3_img, R.drawable.weather_day01);
		rv.setImageViewResource(R.id.info_hide_weather_day3_img, R.drawable.weather_day01);
		temperatureDay = "-";
		temperatureNight = "-";
		rv.setTextViewText(R.id.info_show_weather_day3_day, temperatureDay);
		rv.setTextViewText(R.id.info_hide_weather_day3_day, temperatureDay);
		rv.setTextViewText(R.id.info_show_weather_day3_night, temperatureNight);
		rv.setTextViewText(R.id.info_hide_weather_day3_night, temperatureNight);
	    } else {
		resourceId = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
		rv.setImageViewResource(R.id.info_show_weather_day3_img, resourceId);
		rv.setImageViewResource(R.id.info_hide_weather_day3_img, resourceId);
		float dayTemp = weatherInfo.getTemperatureDay();
		if(!isOnCelsium) {
		    dayTemp = 9*dayTemp/5+32;
		}
		temperatureDay = String.valueOf((int) dayTemp) + "\u00B0";
		dayTemp = weatherInfo.getTemperatureNight();
		if(!isOnCelsium) {
		    dayTemp = 9*dayTemp/5+32;
		}
		temperatureNight = String.valueOf((int) dayTemp) + "\u00B0";
		rv.setTextViewText(R.id.info_show_weather_day3_day, temperatureDay);
		rv.setTextViewText(R.id.info_hide_weather_day3_day, temperatureDay);
		rv.setTextViewText(R.id.info_show_weather_day3_night, temperatureNight);
		rv.setTextViewText(R.id.info_hide_weather_day3_night, temperatureNight);
	    }
	}
    }

    /**
     * Picks a pre-drawn month grid named after the weekday the month starts on and the month's
     * length, then sets the year and month caption and the weekday header image.
     */
    public static void updateWidgetCalendar(final Context context, final RemoteViews rv, final SharedPreferences prefs) {
	final DateTime calendarDate = DataController.getCalendarDate(prefs);
	DateTime.Property propertyDayOfMonth = calendarDate.dayOfMonth();
	final int firstDayOfMonth = propertyDayOfMonth.withMinimumValue().getDayOfWeek();
	// Joda numbers weekdays Monday=1 through Sunday=7; this shifts them to Sunday=1 through
	// Saturday=7. A 31-day month starting on Wednesday (3) gives calendar_4_31; one starting on
	// Sunday gives calendar_1_N.
	final int calFirstDay = firstDayOfMonth < 7 ? firstDayOfMonth + 1 : 1;
	final int lastDayOfMonth = propertyDayOfMonth.withMaximumValue().getDayOfMonth();
	final String calendarResName = String.format("calendar_%s_%s", calFirstDay, lastDayOfMonth);
	final Locale locale = DataController.getLocale(prefs);
	Resources resourcesFromPackage = context.getResources();
	int resourceId = resourcesFromPackage.getIdentifier(calendarResName, "drawable", context.getPackageName());
	rv.setImageViewResource(R.id.img_month_show, resourceId);
	rv.setImageViewResource(R.id.img_month_hide, resourceId);

	// The year is formatted with the default locale, while the month name uses the app locale and
	// is upper-cased with that same locale.
	final String calendarYear = calendarDate.year().getAsText();
	final String txtMonth = String.format("%s %s", calendarYear, calendarDate.monthOfYear().getAsText(locale).toUpperCase(locale));
	rv.setTextViewText(R.id.txt_info_show_yearmonth, txtMonth);
	rv.setTextViewText(R.id.txt_info_hide_yearmonth, txtMonth);

	resourceId = R.drawable.calendar_days;
	// Only a locale equal to Locale.ENGLISH uses the plain calendar_days image. Any other locale,
	// including en_US, looks up calendar_days_ plus its language code, for example
	// calendar_days_de.
	if (!Locale.ENGLISH.equals(locale)) {
	    final String calendarDaysKey = String.format("calendar_days_%s", locale.getLanguage());
	    resourceId = resourcesFromPackage.getIdentifier(calendarDaysKey, "drawable", context.getPackageName());
	}
	rv.setImageViewResource(R.id.img_week_show, resourceId);
	rv.setImageViewResource(R.id.img_week_hide, resourceId);
    }

    /**
     * Rebuilds the whole widget from preferences and pushes it. When updateFlippers is false, the
     * flipper and info-panel positions are reset only if the screen orientation changed since the
     * last saved value, or if full/trial mode has just been entered.
     */
    public static void updateWidget(final AppWidgetManager appWidgetManager, final Context context, final int appWidgetId, final boolean updateFlippers) {
	final SharedPreferences prefs = DataController.getPreferences(context);
	boolean hasChangedOrientation = updateFlippers;
	// The current orientation is saved as soon as a change is seen, so only the first update after
	// a rotation counts as a full refresh.
	if (hasChangedOrientation == false) {
	    final int appOrientation = context.getResources().getConfiguration().orientation;
	    if (DataController.getOrientation(prefs) != appOrientation) {
		hasChangedOrientation = true;
		DataController.saveOrientation(prefs, appOrientation);
	    }
	}
	final boolean isFullOrTriameMode = DataController.isOnFullOrTrial(context);
	final int batteryLevel = DataController.getBatteryStrength(context);
	final int wifiStrength = DataController.getWifiStrength(context);
	final int cellStrength = DataController.getSignalStrength(prefs);
	final boolean showOnLeft = DataController.isOnLeft(prefs);
	boolean showOnClock = DataController.isOnClock(prefs);
	final boolean showOnInfo = DataController.isOnInfo(prefs);

	// Outside full/trial mode only the "none" and "metal" backgrounds are allowed; any other saved
	// choice falls back to "metal" for this draw, without being written back.
	String background = DataController.getBackground(prefs);
	if (!isFullOrTriameMode && !"none".equals(background) && !"metal".equals(background)) {
	    background = "metal";
	}
	final boolean isBackgroundEmpty = DataController.BG_NONE.equals(background);
	final Locale locale = DataController.getLocale(prefs);
	final Resources resourcesFromPackage = context.getResources();
	final DateTime appTime = new DateTime();
	// The transparent layout is used only when the background equals BG_NONE; every other
	// background uses the standard layout with the img_skin view.
	final RemoteViews rv = new RemoteViews(context.getPackageName(),
	    isBackgroundEmpty ? R.layout.widget_layout_transparent : R.layout.widget_layout);

	if (isFullOrTriameMode) {
	    rv.setViewVisibility(R.id.btn_prev, View.VISIBLE);
	    rv.setViewVisibility(R.id.btn_next, View.VISIBLE);
	    // Moving from the restricted mode into full/trial forces a full refresh, so panels hidden
	    // by the restricted branch become visible again.
	    if (!DataController.wasFullOrTrial(context)) {
		// update state and setup this call as full widget refresh
		hasChangedOrientation = true;
	    }
	    DataController.setWasFullOrTrial(context, true);
	} else {
	    // always override showOnClock for non premium modes
	    showOnClock = true;
	    // The clock face is also saved to preferences, so later reads of isOnClock return true as
	    // well.
	    DataController.setOnClock(prefs, true);
	    rv.setViewVisibility(R.id.btn_prev, View.GONE);
	    rv.setViewVisibility(R.id.btn_next, View.GONE);
	    rv.setViewVisibility(R.id.layout_info_hide, View.INVISIBLE);
	    rv.setViewVisibility(R.id.layout_info_show, View.INVISIBLE);
	    rv.setViewVisibility(R.id.layout_info_small_hide, View.INVISIBLE);
	    rv.setViewVisibility(R.id.layout_info_small_show, View.INVISIBLE);
	    DataController.setWasFullOrTrial(context, false);
	}

	if(isBackgroundEmpty) {
	    rv.setViewVisibility(R.id.img_skin, View.GONE);
	} else if (DataController.BG_WOOD1.equals(background)) {
	    rv.setViewVisibility(R.id.img_skin, View.VISIBLE);
	    rv.setImageViewResource(R.id.img_skin, R.drawable.skin_wood1);
	} else if (DataController.BG_WOOD2.equals(background)) {
	    rv.setViewVisibility(R.id.img_skin, View.VISIBLE);
	    rv.setImageViewResource(R.id.img_skin, R.drawable.skin_wood2);
	} else if (DataController.BG_GRILL.equals(background)) {
	    rv.setViewVisibility(R.id.img_skin, View.VISIBLE);
	    rv.setImageViewResource(R.id.img_skin, R.drawable.skin_grill);
	} else { // any other and metall use the same resource
	    rv.setViewVisibility(R.id.img_skin, View.VISIBLE);
	    rv.setImageViewResource(R.id.img_skin, R.drawable.skin_metall);
	}

	// phone signal indicator
	final boolean airPlaneModeOn = DataController.isAirplaneModeOn(context);
	if (DataController.isSignalVisible(prefs) && isFullOrTriameMode) {
	    rv.setViewVisibility(R.id.status_phone, View.VISIBLE);
	    if (airPlaneModeOn) {
		rv.setImageViewResource(R.id.status_phone, R.drawable.phone_signal_absent);
	    } else {
		// Thresholds are checked from the top down: 76 to 100 gives level 4, 51 to 75 level 3, 26
		// to 50 level 2 and 6 to 25 level 1. A negative value, or 0 with no SIM, gives absent; 1
		// to 5, or 0 with a SIM, stays at level 0.
		int cellResourceId = R.drawable.phone_signal_0;
		if (cellStrength > 75) {
		    cellResourceId = R.drawable.phone_signal_4;
		} else if (cellStrength > 50) {
		    cellResourceId = R.drawable.phone_signal_3;
		} else if (cellStrength > 25) {
		    cellResourceId = R.drawable.phone_signal_2;
		} else if (cellStrength > 5) {
		    cellResourceId = R.drawable.phone_signal_1;
		} else if (cellStrength < 0) {
		    cellResourceId = R.drawable.phone_signal_absent;
		} else if (cellStrength == 0 && !DataController.isSimCardPresent(context)) {
		    cellResourceId = R.drawable.phone_signal_absent;
		}
		rv.setImageViewResource(R.id.status_phone, cellResourceId);
	    }
	} else {
	    rv.setViewVisibility(R.id.status_phone, View.INVISIBLE);
	}

	// wifi signal indicator
	if (DataController.isWifiVisible(prefs) && isFullOrTriameMode) {
	    rv.setViewVisibility(R.id.status_wifi, View.VISIBLE);
	    int wifiIconResId = R.drawable.wifi_signal_0;
	    if(airPlaneModeOn) {
		rv.setImageViewResource(R.id.status_wifi, wifiIconResId);
	    } else {
		if (wifiStrength > 75) {
		    wifiIconResId = R.drawable.wifi_signal_4;
		} else if (wifiStrength > 50) {
		    wifiIconResId = R.drawable.wifi_signal_3;
		} else if (wifiStrength > 25) {
		    wifiIconResId = R.drawable.wifi_signal_2;
		} else if (wifiStrength > 5) {
		    wifiIconResId = R.drawable.wifi_signal_1;
		}
		rv.setImageViewResource(R.id.status_wifi, wifiIconResId);
	    }
	} else {
	    rv.setViewVisibility(R.id.status_wifi, View.INVISIBLE);
	}

	// battery indicator
	if (DataController.isBatteryVisible(prefs)) {
	    rv.setViewVisibility(R.id.progress_battery, View.VISIBLE);
	    // Exactly 100 and values 0 or below have their own images; 1 to 9 shows battery_05; 10 to
	    // 99 are rounded to a battery_N name.
	    if (batteryLevel == 100) {
		rv.setImageViewResource(R.id.progress_battery, R.drawable.battery_100);
	    } else if (batteryLevel >= 10) {
		// Remainders 0 to 3 round down to a multiple of 5, while remainder 4 adds 1 and so rounds
		// up: 47 and 48 give battery_45, and 49 gives battery_50.
		final int remainder = batteryLevel % 5;
		int batLevel = batteryLevel;
		if (remainder <= 3) {
		    batLevel = batLevel - remainder;
		} else {
		    batLevel = batLevel + 1;
		}
		final String batteryFilename = String.format("battery_%s", batLevel);
		final int batteryId = resourcesFromPackage.getIdentifier(batteryFilename, "drawable", context.getPackageName());
		rv.setImageViewResource(R.id.progress_battery, batteryId);
	    } else if (batteryLevel > 0) {
		rv.setImageViewResource(R.id.progress_battery, R.drawable.battery_05);
	    } else {
		rv.setImageViewResource(R.id.progress_battery, R.drawable.battery_empty);
	    }
	} else {
	    rv.setViewVisibility(R.id.progress_battery, View.INVISIBLE);
	}

	// The clock face shows a month-arc image and the day number; otherwise updateWidgetWeather
	// fills the weather face.
	if (showOnClock) {
	    // The resource name always starts from the English month name, with the language code
	    // added for other locales: March in German gives month_arc_march_de, and in Locale.ENGLISH
	    // gives month_arc_march.
	    String monthName = appTime.monthOfYear().getAsText(Locale.ENGLISH).toLowerCase();
	    if (!Locale.ENGLISH.equals(locale)) {
		monthName = String.format("month_arc_%s_%s", monthName, locale.getLanguage());
	    } else {
		monthName = String.format("month_arc_%s", monthName);
	    }
	    final int resourceMonthId = resourcesFromPackage.getIdentifier(monthName, "drawable", context.getPackageName());
	    rv.setImageViewResource(R.id.flipper_left_month, resourceMonthId);
	    rv.setImageViewResource(R.id.flipper_right_month, resourceMonthId);
	    String dayOfMonth = appTime.dayOfMonth().getAsText(Locale.ENGLISH);
	    rv.setTextViewText(R.id.flipper_left_day, dayOfMonth);
	    rv.setTextViewText(R.id.flipper_right_day, dayOfMonth);
	    
	    // The seconds hand is drawn here only for the clock face. On per-second ticks,
	    // updateWidgetClockSecond can be called again on its own to move just the arrow.
	    if (DataController.isSecondsHandEnabled(prefs)) {
		updateWidgetClockSecond(context, rv);
	    }
	} else { // otherwise load weather
	    updateWidgetWeather(context, rv, prefs);
	}

	// temperature scale
	if (DataController.isWeatherUnitsOnCelsium(prefs)) {
	    rv.setImageViewResource(R.id.flipper_left_weather, R.drawable.bg_weather_celcium);
	    rv.setImageViewResource(R.id.flipper_right_weather, R.drawable.bg_weather_celcium);
	} else {
	    rv.setImageViewResource(R.id.flipper_left_weather, R.drawable.bg_weather_farenheit);
	    rv.setImageViewResource(R.id.flipper_right_weather, R.drawable.bg_weather_farenheit);
	}

	if (DataController.isSecondsHandEnabled(prefs)) {
	    rv.setViewVisibility(R.id.flipper_right_clock_sec, View.VISIBLE);
	    rv.setViewVisibility(R.id.flipper_left_clock_sec, View.VISIBLE);
	} else {
	    rv.setViewVisibility(R.id.flipper_right_clock_sec, View.GONE);
	    rv.setViewVisibility(R.id.flipper_left_clock_sec, View.GONE);
	}
	// Only one flipper is visible at a time; the other is INVISIBLE, not GONE, so it keeps its
	// place in the layout.
	if (showOnLeft) {
	    rv.setViewVisibility(R.id.flipper_left, View.VISIBLE);
	    rv.setViewVisibility(R.id.flipper_right, View.INVISIBLE);
	} else {
	    rv.setViewVisibility(R.id.flipper_right, View.VISIBLE);
	    rv.setViewVisibility(R.id.flipper_left, View.INVISIBLE);
	}

	// The calendar and forecast are both filled whichever panel is shown; only their visibility
	// follows the clock or weather choice. This block runs only in full/trial mode with the info
	// setting on.
	if (isFullOrTriameMode && showOnInfo) {
	    updateWidgetCalendar(context, rv, prefs);
	    updateWidgetWeatherForecast(context, rv, prefs);
	    if (showOnClock) {
		rv.setViewVisibility(R.id.layout_info_show_calendar, View.VISIBLE);
		rv.setViewVisibility(R.id.layout_info_hide_calendar, View.VISIBLE);
		rv.setViewVisibility(R.id.layout_info_show_weather, View.INVISIBLE);
		rv.setViewVisibility(R.id.layout_info_hide_weather, View.INVISIBLE);
	    } else {
		rv.setViewVisibility(R.id.layout_info_show_weather, View.VISIBLE);
		rv.setViewVisibility(R.id.layout_info_hide_weather, View.VISIBLE);
		rv.setViewVisibility(R.id.layout_info_show_calendar, View.INVISIBLE);
		rv.setViewVisibility(R.id.layout_info_hide_calendar, View.INVISIBLE);
	    }
	}

	/** full refresh requested, then reset flippers and info panels to current settings */
	if (hasChangedOrientation) {
	    // Flipper child 0 is the clock face and child 1 is the weather face. When this block is
	    // skipped, no displayed child is set, so routine redraws leave the positions the user last
	    // chose.
	    if (showOnClock) {
		setDisplayedChild(rv, R.id.flipper_left, 0);
		setDisplayedChild(rv, R.id.flipper_right, 0);
	    } else {
		setDisplayedChild(rv, R.id.flipper_left, 1);
		setDisplayedChild(rv, R.id.flipper_right, 1);
	    }
	    if (isFullOrTriameMode) {
		// With info on, the large shown panel is visible on child 1 and all small panels are
		// hidden. With info off, the hide panels are visible on child 0. All four panels are
		// always set so they stay in step.
		if (showOnInfo) {
		    rv.setViewVisibility(R.id.layout_info_show, View.VISIBLE);
		    rv.setViewVisibility(R.id.layout_info_hide, View.INVISIBLE);
		    rv.setViewVisibility(R.id.layout_info_small_hide, View.INVISIBLE);
		    rv.setViewVisibility(R.id.layout_info_small_show, View.INVISIBLE);
		    setDisplayedChild(rv, R.id.layout_info_show, 1);
		    setDisplayedChild(rv, R.id.layout_info_hide, 1);
		    setDisplayedChild(rv, R.id.layout_info_small_show, 1);
		    setDisplayedChild(rv, R.id.layout_info_small_hide, 1);
		} else {
		    rv.setViewVisibility(R.id.layout_info_hide, View.VISIBLE);
		    rv.setViewVisibility(R.id.layout_info_show, View.INVISIBLE);
		    rv.setViewVisibility(R.id.layout_info_small_hide, View.VISIBLE);
		    rv.setViewVisibility(R.id.layout_info_small_show, View.INVISIBLE);
		    setDisplayedChild(rv, R.id.layout_info_show, 0);
		    setDisplayedChild(rv, R.id.layout_info_hide, 0);
		    setDisplayedChild(rv, R.id.layout_info_small_show, 0);
		    setDisplayedChild(rv, R.id.layout_info_small_hide, 0);
		}
	    }
	}

	// Click intents are bound last and then the views are pushed, so the isOnLeft extra matches
	// the flipper side drawn in this update.
	prepareRemoteViews(context, rv, appWidgetId, showOnLeft);
	appWidgetManager.updateAppWidget(appWidgetId, rv);
    }

    /**
     * From API 12 the typed RemoteViews.setDisplayedChild is used; older versions call the view's
     * setDisplayedChild method by name through setInt, with the same effect.
     */
    public static void setDisplayedChild(RemoteViews rv, int viewId, int whichChild) { 
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
	    rv.setDisplayedChild(viewId, whichChild); 
	} else {
	    rv.setInt(viewId, "setDisplayedChild", whichChild); 
	}
    }
}
