/*
 * Keeps the widget's state in two private SharedPreferences files. One holds the paid and trial
 * flags, and BackupManager is told after the full flag or the trial expiry is written. The other
 * holds display options, the browsed calendar month, a cached location, per-day weather and the
 * last known battery, wifi and signal readings. Readers supply defaults for absent keys, and the
 * update* writers compare the old value with the new one and start WidgetUpdateService only when
 * it changed. Weather is stored as three keys per calendar day and read back for today and the
 * next two days; earlier days are pruned when today's data is read.
 */
package com.zennetia.provocator.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zennetia.provocator.App;
import com.zennetia.provocator.service.WidgetUpdateService;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DurationFieldType;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public final class DataController {
	
	/**
	 * Name of the license file, public so other code can open the same file; it is kept apart from
	 * the display data in FILE_PREF_DATA.
	 */
	public static final String FILE_PREF_PAID = "paid.xml";
	private static final String FILE_PREF_DATA = "data.xml";
	
	private static final String PREF_IS_ON_LEFT = "on_left";
	private static final String PREF_IS_ON_CLOCK = "on_clock";	
	private static final String PREF_IS_ON_INFO = "on_info";	

	private static final String PREF_DATE = "date";
	
	/**
	 * Format patterns: %s takes the day string from DATE_TIME_FORMATTER, giving three keys per
	 * stored day that the readers and removeOldWeather handle together by day.
	 */
	private static final String PREF_WEATHER_ICON = "icon_weather_%s";
	private static final String PREF_TEMPERATURE_DAY = "temperature_%s_day";
	private static final String PREF_TEMPERATURE_NIGHT = "temperature_%s_night";

	private static final String PREF_LOCALE = "locale";
	private static final String PREF_UNITS_CELSIUM = "units_cs";
	private static final String PREF_SECONDSHAND_ENABLED = "sechand_enabled";
	
	private static final String PREF_LATITUDE = "lat";
	private static final String PREF_LONGITUDE = "lon";
	
	/**
	 * Stored under PREF_BACKGROUND; getBackground falls back to BG_METAL when unset, and BG_NONE
	 * is the value isBackgroundEmpty tests for.
	 */
	private static final String PREF_BACKGROUND = "bg";
	public static final String BG_METAL = "metal";
	public static final String BG_GRILL = "grill";
	public static final String BG_WOOD1 = "wood1";
	public static final String BG_WOOD2 = "wood2";	
	public static final String BG_NONE = "none";

	private static final String PREF_BATTERY_VISIBLE = "battery_vis";
	private static final String PREF_WIFI_VISIBLE = "wifi_vis";
	private static final String PREF_SIGNAL_VISIBLE = "signal_vis";
	
	/**
	 * Device readings cached by the update* methods; a strength of 0 for wifi or battery doubles
	 * as "not yet known" in the Context overloads of getWifiStrength and getBatteryStrength.
	 */
	private static final String PREF_WIFI_ENABLED = "wifi_enabled";
	private static final String PREF_WIFI_STRENGTH = "wifi_strength";
	private static final String PREF_SIGNAL_STRENGTH = "signal_strength";
	private static final String PREF_BATTERY_STRENGTH = "battery_strength";
	private static final String PREF_BATTERY_OK = "battery_ok";
	private static final String PREF_BATTERY_ON_POWER = "battery_on_power";
	

	private static final String PREF_TRIAL = "trial";
	private static final String PREF_FULL = "full_version";
	private static final String PREF_ORIENTATION = "orientation";
	private static final String PREF_IS_ON_ANIMATION = "on_anim";
	private static final String PREF_WAS_FULL_OR_TRIAL = "was_full_trial";
	
	/**
	 * Milliseconds added to the current time by initTrial: 24*3600*1000*6 = 518,400,000, which
	 * still fits in an int (limit 2,147,483,647); the sum in initTrial is done in long because
	 * currentTimeMillis is long.
	 */
	public static final int DELAY_TRIAL = 24*3600*1000*6;//6days
	
	/**
	 * Gives a four-digit year, two-digit month and two-digit day joined by hyphens, in the
	 * DateTime's default zone; this text is the day part of every weather key, so callers of the
	 * setWeather* methods must pass the same form for lookups to match.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormat.forPattern("YYYY-MM-dd");
	
	/**
	 * Opens the display/data file; methods taking SharedPreferences expect this object, and the
	 * update* writers open the same file by name.
	 */
	public static final SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(FILE_PREF_DATA, Context.MODE_PRIVATE);
	}
	
	/**
	 * Airplane mode moved from Settings.System to Settings.Global in API 17, so the branch picks
	 * the table by SDK level; a missing setting reads as 0, which means off.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isAirplaneModeOn(Context context) {
	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        return Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) != 0;
	    } else {
	        return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	    } 
	}
	
	/**
	 * True only when neither license state was written: the full flag is false and the trial time
	 * is absent (read as -1) or negative. A stored trial of 0 makes this false, although
	 * isTrialSetuped treats 0 as not set up.
	 */
	public static boolean isPaidPrefsEmpty(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		return (preferences.getBoolean(PREF_FULL, false)==false && preferences.getLong(PREF_TRIAL, -1)<0);
	}
	
	public static boolean isOnFullVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREF_FULL, false);
	}
	
	public static void initFullVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		// commit writes synchronously, so the flag is on disk before BackupManager is told the
		// data changed.
		preferences.edit().putBoolean(PREF_FULL, true).commit();
		BackupManager bm = new BackupManager(context);				
		bm.dataChanged();
	}

	public static void clearFullVersion(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(PREF_FULL, false).commit();
		BackupManager bm = new BackupManager(context);				
		bm.dataChanged();
	}

	/**
	 * The full flag wins; otherwise access holds while a positive stored expiry lies in the
	 * future. Example: an expiry 1,000 ms ahead gives true, and once currentTimeMillis reaches it
	 * the result turns false with no write needed.
	 */
	public static boolean isOnFullOrTrial(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		if (preferences.getBoolean(PREF_FULL, false)) {
			return true;
		} else {
			long trial = preferences.getLong(PREF_TRIAL, -1);
			if (trial <= 0) {
				return false;
			}
			if (System.currentTimeMillis() < trial) {
				return true;
			};
		}
		return false;
	}	

	public static void setWasFullOrTrial(Context context, boolean wasIt) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		preferences.edit().putBoolean(PREF_WAS_FULL_OR_TRIAL, wasIt).commit();
	}
	
	public static boolean wasFullOrTrial(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		return preferences.getBoolean(PREF_WAS_FULL_OR_TRIAL, false);
	}
	
	/**
	 * Same expiry test as isOnFullOrTrial but ignores the full flag, so a full-version user whose
	 * trial is still running also gets true.
	 */
	public static boolean isOnTrial(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		long trial = preferences.getLong(PREF_TRIAL, -1);
		if (trial>0) {
			if (System.currentTimeMillis() < trial) {
				return true;
			}
		}
		return false;
	}	
	
	/**
	 * Reports only that a positive expiry was ever stored; an expired trial still counts.
	 */
	public static boolean isTrialSetuped(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		long trial = preferences.getLong(PREF_TRIAL, -1);
		return (trial>0);
	}	
	
	
	/**
	 * Each call restarts the window from now, replacing any earlier expiry.
	 */
	public static void  initTrial(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_PAID, Context.MODE_PRIVATE);
		long trial = System.currentTimeMillis()+ DataController.DELAY_TRIAL;
		preferences.edit().putLong(PREF_TRIAL, trial).commit();
		BackupManager bm = new BackupManager(context);				
		bm.dataChanged();

		// notify the update service when the trial period ends
		AlarmManager mgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		// Explicit intent to the service; the action string is what separates this start from the
		// action-less one sent by sendUpdateBroadcast.
		Intent i = new Intent(context, WidgetUpdateService.class);
		i.setAction("com.zennetia.provocator.TRIAL_EXPIRED");
		// Request code 100 plus this intent identify the PendingIntent, so AlarmManager.set on a
		// later initTrial replaces the earlier alarm; FLAG_ONE_SHOT lets it be sent once.
		PendingIntent pi = PendingIntent.getService(context, 100, i, PendingIntent.FLAG_ONE_SHOT);

		// RTC uses wall-clock time, matching the currentTimeMillis-based expiry, and does not wake
		// a sleeping device; the alarm is delivered at the next wake-up after expiry.
		mgr.set(AlarmManager.RTC, trial, pi);
	}	
	
	
	/**
	 * Defaults to portrait when nothing was saved.
	 */
	public static int getOrientation(SharedPreferences preferences) {
		return preferences.getInt(PREF_ORIENTATION, Configuration.ORIENTATION_PORTRAIT);
	}

	public static void saveOrientation(SharedPreferences preferences, int orientation) {
		preferences.edit().putInt(PREF_ORIENTATION, orientation).commit();
	}
	
	
	/**
	 * Float.MIN_VALUE, the smallest positive float, marks a missing coordinate; if either is
	 * missing the result is null. Coordinates pass through float, so only about seven significant
	 * digits survive. The provider name is only a label on the Location.
	 */
	public static Location getLocation(SharedPreferences preferences) {
		float lat = preferences.getFloat(PREF_LATITUDE, Float.MIN_VALUE);
		float lon = preferences.getFloat(PREF_LONGITUDE, Float.MIN_VALUE);
		if (lat!=Float.MIN_VALUE && lon!=Float.MIN_VALUE) {
			Location result = new Location(LocationManager.PASSIVE_PROVIDER);
			result.setLatitude(lat);
			result.setLongitude(lon);
			return result;
		}
		return null;
	}
	
	/**
	 * The location must be non-null; both coordinates are narrowed to float and saved in one
	 * commit.
	 */
	public static void saveLocation(SharedPreferences preferences, Location location) {
		preferences.edit().
		putFloat(PREF_LATITUDE, (float)location.getLatitude()).
		putFloat(PREF_LONGITUDE, (float)location.getLongitude())
		.commit();
	}
	
	
	/**
	 * With no stored month the current instant is returned but not saved.
	 */
	public static DateTime getCalendarDate(SharedPreferences preferences) {
		long date = preferences.getLong(PREF_DATE, new DateTime().getMillis());
		return new DateTime(date);
	}
	
	/**
	 * Resets the browsed month to now and saves it; the returned value equals what was written.
	 */
	public static DateTime clearCalendarDate(SharedPreferences preferences) {
		DateTime dateTime = new DateTime();
		App.log("(updateWidget) clearCalendarDate="+dateTime.monthOfYear().getAsText(Locale.ENGLISH));
		preferences.edit().putLong(PREF_DATE, dateTime.getMillis()).commit();
		return dateTime;
	}	
		
		
	/**
	 * Moves one month back from the stored date, or from now if none, and saves it. Joda clamps
	 * the day of month, so the 31st of a month whose predecessor has 30 days lands on the 30th,
	 * and later moves keep that clamped day.
	 */
	public static DateTime updateCalendarDateToPrevious(SharedPreferences preferences) {
		DateTime dateTime = getCalendarDate(preferences).withFieldAdded(DurationFieldType.months(), -1);
		App.log("(updateWidget) updateCalendarDateToPrevious="+dateTime.monthOfYear().getAsText(Locale.ENGLISH));
		preferences.edit().putLong(PREF_DATE, dateTime.getMillis()).commit();
		return dateTime;
	}
	
	/**
	 * Mirror of the previous method, one month forward, with the same day-of-month clamping.
	 */
	public static DateTime updateCalendarDateToNext(SharedPreferences preferences) {
		DateTime dateTime = getCalendarDate(preferences).withFieldAdded(DurationFieldType.months(), 1);
		App.log("(updateWidget) updateCalendarDateToNext="+dateTime.monthOfYear().getAsText(Locale.ENGLISH));
		preferences.edit().putLong(PREF_DATE, dateTime.getMillis()).commit();
		return dateTime;
	}	
	

	
	/**
	 * Each setter commits on its own, so a day's three keys arrive in separate commits; the
	 * readers and removeOldWeather test the icon key, so a day counts as stored only once its icon
	 * is set.
	 */
	public static void setWeatherIcon(SharedPreferences preferences, String day, String icon) {
		preferences.edit().putString(String.format(PREF_WEATHER_ICON, day), icon).commit();
	}
	
	public static void setWeatherTemperatureNight(SharedPreferences preferences, String day, float temperature) {
		preferences.edit().putFloat(String.format(PREF_TEMPERATURE_NIGHT, day), temperature).commit();
	}
	
	public static void setWeatherTemperatureDay(SharedPreferences preferences, String day, float temperature) {
		preferences.edit().putFloat(String.format(PREF_TEMPERATURE_DAY, day), temperature).commit();
	}
	
	/**
	 * Deletes stored days from yesterday backwards, stopping at the first day without an icon key,
	 * so a gap leaves older days in place. Example: data for yesterday, two days ago and four days
	 * ago removes the first two and leaves the third.
	 */
	private static final void removeOldWeather(SharedPreferences preferences) {
		DateTime dateTime = new DateTime();
		dateTime = dateTime.withFieldAdded(DurationFieldType.days(), -1);
		
		String day = dateTime.toString(DATE_TIME_FORMATTER);
		String icon = String.format(PREF_WEATHER_ICON, day);
		
		// All removals go into one editor; contains() still reads the unmodified file, which works
		// because each loop step checks a different, earlier day.
		SharedPreferences.Editor editor = preferences.edit();
		
		// walk back from yesterday while stored days are found
		while (preferences.contains(icon)) {
			editor.remove(String.format(PREF_TEMPERATURE_DAY, day));
			editor.remove(String.format(PREF_TEMPERATURE_NIGHT, day));
			editor.remove(icon);			
			
			dateTime = dateTime.withFieldAdded(DurationFieldType.days(), -1);
			day = dateTime.toString(DATE_TIME_FORMATTER);
			icon = String.format(PREF_WEATHER_ICON, day);
		}

		// apply writes in the background, unlike the commit used elsewhere, so the removal may
		// reach disk after this method returns.
		editor.apply();
	}
	
	
	/**
	 * Returns null when today's icon is missing, whatever the temperatures; missing temperatures
	 * come back as Float.MIN_VALUE. Pruning runs only when today is found, so old days stay until
	 * then.
	 */
	public static WeatherDayInfo getWeatherToday(SharedPreferences preferences) {
		DateTime dateTime = new DateTime();
		String day = dateTime.toString(DATE_TIME_FORMATTER);
		
		String icon = preferences.getString(String.format(PREF_WEATHER_ICON, day), null);
		if (icon!=null) {
			float temperatureDay = preferences.getFloat(String.format(PREF_TEMPERATURE_DAY, day), Float.MIN_VALUE);
			float temperatureNight = preferences.getFloat(String.format(PREF_TEMPERATURE_NIGHT, day), Float.MIN_VALUE);
			
			removeOldWeather(preferences);
			
			// The constructor takes the night temperature before the day temperature.
			return new WeatherDayInfo(icon, temperatureNight, temperatureDay, dateTime);
		}
		return null;
	}	
	
	/**
	 * The result holds no entries when today has no icon, otherwise exactly three: today, tomorrow
	 * and the day after. Missing days become placeholders with a null icon and Float.MIN_VALUE
	 * temperatures. If tomorrow is missing, the day after is not read and is also a placeholder,
	 * even when stored.
	 */
	public static List<WeatherDayInfo> getWeatherForecastIcons(SharedPreferences preferences) {
		
		List<WeatherDayInfo> result = new LinkedList<WeatherDayInfo>();
		
		DateTime dateTime = new DateTime();
		String day = dateTime.toString(DATE_TIME_FORMATTER);
		
		String icon = preferences.getString(String.format(PREF_WEATHER_ICON, day), null);
		float temperatureDay = preferences.getFloat(String.format(PREF_TEMPERATURE_DAY, day), Float.MIN_VALUE);
		float temperatureNight = preferences.getFloat(String.format(PREF_TEMPERATURE_NIGHT, day), Float.MIN_VALUE);
		

		if (icon!=null) {
			result.add(new WeatherDayInfo(icon, temperatureNight, temperatureDay, dateTime));
		} else {
			return result;
		}
		
		dateTime = dateTime.withFieldAdded(DurationFieldType.days(), 1);
		day = dateTime.toString(DATE_TIME_FORMATTER);
		
		icon = preferences.getString(String.format(PREF_WEATHER_ICON, day), null);
		temperatureDay = preferences.getFloat(String.format(PREF_TEMPERATURE_DAY, day), Float.MIN_VALUE);
		temperatureNight = preferences.getFloat(String.format(PREF_TEMPERATURE_NIGHT, day), Float.MIN_VALUE);
		
		if (icon!=null) {
			result.add(new WeatherDayInfo(icon, temperatureNight, temperatureDay, dateTime));
		} else {
			// The placeholder pair keeps the list at three entries without reading the third day.
			result.add(new WeatherDayInfo(null, Float.MIN_VALUE, Float.MIN_VALUE, dateTime));
			dateTime = dateTime.withFieldAdded(DurationFieldType.days(), 1);
			result.add(new WeatherDayInfo(null, Float.MIN_VALUE, Float.MIN_VALUE, dateTime));
			return result;
		}
		
		dateTime = dateTime.withFieldAdded(DurationFieldType.days(), 1);
		day = dateTime.toString(DATE_TIME_FORMATTER);
		
		icon = preferences.getString(String.format(PREF_WEATHER_ICON, day), null);
		temperatureDay = preferences.getFloat(String.format(PREF_TEMPERATURE_DAY, day), Float.MIN_VALUE);
		temperatureNight = preferences.getFloat(String.format(PREF_TEMPERATURE_NIGHT, day), Float.MIN_VALUE);
		
		if (icon!=null) {
			result.add(new WeatherDayInfo(icon, temperatureNight, temperatureDay, dateTime));
		} else {
			result.add(new WeatherDayInfo(null, Float.MIN_VALUE, Float.MIN_VALUE, dateTime));
		}
		
		return result;
	}
	
	/**
	 * Defaults: on-left, clock, seconds hand, Celsius and the three status indicators start true;
	 * info starts false.
	 */
	public static boolean isOnLeft(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_IS_ON_LEFT, true);
	}

	public static void setOnLeft(SharedPreferences preferences, boolean isOnLeft) {
		preferences.edit().putBoolean(PREF_IS_ON_LEFT, isOnLeft).commit();
	}
	
	public static boolean isOnClock(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_IS_ON_CLOCK, true);
	}

	public static boolean isOnInfo(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_IS_ON_INFO, false);
	}

	public static void setOnInfo(SharedPreferences preferences, boolean isOnInfo) {
		preferences.edit().putBoolean(PREF_IS_ON_INFO, isOnInfo).commit();
	}
	
	public static void setOnClock(SharedPreferences preferences, boolean local) {
		preferences.edit().putBoolean(PREF_IS_ON_CLOCK, local).commit();
	}

	public static boolean isWeatherUnitsOnCelsium(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_UNITS_CELSIUM, true);
	}

	/**
	 * Only the language code is stored; country and variant are dropped.
	 */
	public static void setLocale(SharedPreferences preferences, Locale name) {
		preferences.edit().putString(PREF_LOCALE, name.getLanguage()).commit();
	}

	/**
	 * Returns the first available locale whose language equals the stored code, so the country
	 * picked depends on the platform's list order; with nothing stored it searches for English,
	 * and an unmatched code falls back to ENGLISH.
	 */
	public static Locale getLocale(SharedPreferences preferences) {
		String locale = preferences.getString(PREF_LOCALE, Locale.ENGLISH.getLanguage());
		for (Locale l: Locale.getAvailableLocales()) {
			if (locale.equals(l.getLanguage())) {
				return l;
			}
		}
		return Locale.ENGLISH;
	}
	
	public static void setBackground(SharedPreferences preferences, String name) {
		preferences.edit().putString(PREF_BACKGROUND, name).commit();
	}
	
	/**
	 * True only for the exact BG_NONE string; an unset background reads as BG_METAL and so is not
	 * empty.
	 */
	public static boolean isBackgroundEmpty(SharedPreferences preferences) {
		return BG_NONE.equals(getBackground(preferences));
	}	

	public static String getBackground(SharedPreferences preferences) {
		return preferences.getString(PREF_BACKGROUND, BG_METAL);
	}
	
	
	public static void setWeatherUnitsOnCelsium(SharedPreferences preferences, boolean on) {
		preferences.edit().putBoolean(PREF_UNITS_CELSIUM, on).commit();
	}
	
	public static void setSecondsHandEnabled(SharedPreferences preferences, boolean enabled) {
		preferences.edit().putBoolean(PREF_SECONDSHAND_ENABLED, enabled).commit();
	}
	
	public static boolean isSecondsHandEnabled(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_SECONDSHAND_ENABLED, true);
	}


	public static boolean isWifiVisible(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_WIFI_VISIBLE, true);
	}

	public static boolean isBatteryVisible(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_BATTERY_VISIBLE, true);
	}

	public static boolean isSignalVisible(SharedPreferences preferences) {
		return preferences.getBoolean(PREF_SIGNAL_VISIBLE, true);
	}
	
	public static void setWifiVisible(SharedPreferences preferences, boolean visible) {
		preferences.edit().putBoolean(PREF_WIFI_VISIBLE, visible).commit();
	}

	public static void setBatteryVisible(SharedPreferences preferences, boolean visible) {
		preferences.edit().putBoolean(PREF_BATTERY_VISIBLE, visible).commit();
	}

	/**
	 * Only GSM phones have their SIM state checked: READY means present; UNKNOWN, ABSENT and
	 * NETWORK_LOCKED mean absent; PIN or PUK required and any other state leave the switch and
	 * count as present. PHONE_TYPE_NONE means absent, and other phone types such as CDMA count as
	 * present without a SIM check.
	 */
	public static boolean isSimCardPresent(Context context) {
		TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		int simState = telMgr.getPhoneType();
		if (simState == TelephonyManager.PHONE_TYPE_GSM) {	
			simState = telMgr.getSimState();
			switch (simState) {
			case TelephonyManager.SIM_STATE_READY:
				return true;
			case TelephonyManager.SIM_STATE_UNKNOWN:
				return false;
			case TelephonyManager.SIM_STATE_ABSENT:
				return false;
			case TelephonyManager.SIM_STATE_PIN_REQUIRED:
				break;
			case TelephonyManager.SIM_STATE_PUK_REQUIRED:
				break;
			case TelephonyManager.SIM_STATE_NETWORK_LOCKED:
				return false;
			default:
				break;
			}		
		} else if (simState == TelephonyManager.PHONE_TYPE_NONE) {
			return false;
		}
		return true;
	}

	
	public static void setSignalVisible(SharedPreferences preferences, boolean visible) {
		preferences.edit().putBoolean(PREF_SIGNAL_VISIBLE, visible).commit();
	}

	/**
	 * A nonzero cached value wins. Otherwise, with wifi on, it marks wifi enabled, which may start
	 * the update service, and returns the live connection level when the connected BSSID appears
	 * in the last scan results; that level is not saved. With wifi off, no results or no match,
	 * the cached 0 is returned.
	 */
	public static final int getWifiStrength(Context context) {
		int value = getWifiStrength(getPreferences(context));
		if (value != 0) {
			return value;
		}
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
			DataController.updateWifiEnabled(context, true);
			List<ScanResult> list = wifiManager.getScanResults();
			if (list==null) {
				return value;
			}
			for (ScanResult item : list) {
				if (item.BSSID.equals(wifiManager.getConnectionInfo().getBSSID())) {
					// Scaled into 100 levels, as WifiConnectivityReceiver stores it.
					return WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 100);
				}
			}
		}
		return value;
	}
	
	/**
	 * A nonzero cached percent wins. Otherwise the sticky ACTION_BATTERY_CHANGED intent is read
	 * via registerReceiver with a null receiver, which registers nothing and returns the last
	 * broadcast. Example: level 45 on scale 50 gives 90. If either extra is missing the value
	 * stays 0; either way it is saved, starting the update service if it differs.
	 */
	public static final int getBatteryStrength(Context context) {
		int value = getBatteryStrength(getPreferences(context));
		if (value != 0) {
			return value;
		}
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = context.getApplicationContext().registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if (level != -1 && scale != -1 ) { 
			// Dividing as float before scaling keeps integer division from giving 0; the cast
			// truncates, so 2 of 3 gives 66.
			value = (int) ((level / (float)scale)*100.0f);
		}
		updateBatteryStrength(context, value);
		return value;
	}
	
	public static final int getBatteryStrength(SharedPreferences settings) {
		return settings.getInt(PREF_BATTERY_STRENGTH, 0);
	}
		
	public static final int getWifiStrength(SharedPreferences settings) {
		return settings.getInt(PREF_WIFI_STRENGTH, 0);
	}
	
	/**
	 * Signal defaults to 100, while wifi and battery default to 0.
	 */
	public static final int getSignalStrength(SharedPreferences settings) {
		return settings.getInt(PREF_SIGNAL_STRENGTH, 100);
	}
	
	
	/**
	 * A missing key reads as -1, so the first call with any other value starts the update service,
	 * and later calls start it only on change. The new value is committed synchronously before the
	 * service is started.
	 */
	public static final void updateSignalStrength(Context context, int signalStrength) {
		App.log("updateSignalStrength: "+signalStrength);
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_DATA, Context.MODE_PRIVATE);
		int oldV = preferences.getInt(PREF_SIGNAL_STRENGTH, -1);				
		preferences.edit().putInt(PREF_SIGNAL_STRENGTH, signalStrength).commit();
		if (oldV!=signalStrength)
			sendUpdateBroadcast(context);
	}
	
	public static final void updateWifiStrength(Context context, int signalStrength) {
		App.log("updateWifiStrength: "+signalStrength);
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_DATA, Context.MODE_PRIVATE);
		int oldV = preferences.getInt(PREF_WIFI_STRENGTH, -1);				
		preferences.edit().putInt(PREF_WIFI_STRENGTH, signalStrength).commit();
		if (oldV!=signalStrength)
			sendUpdateBroadcast(context);
	}
	
	/**
	 * A missing key reads as true, so a first call with true stores it without starting the
	 * service; only false, or a later change, starts it.
	 */
	public static final void updateWifiEnabled(Context context, boolean state) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_DATA, Context.MODE_PRIVATE);
		boolean oldV = preferences.getBoolean(PREF_WIFI_ENABLED, true);				
		preferences.edit().putBoolean(PREF_WIFI_ENABLED, state).commit();
		if (oldV != state)
			sendUpdateBroadcast(context);
	}
	
	public static final void updateBatteryStrength(Context context, int batteryStrength) {
		App.log("updateBatteryStrength: "+batteryStrength);
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_DATA, Context.MODE_PRIVATE);
		int oldV = preferences.getInt(PREF_BATTERY_STRENGTH, -1);				
		preferences.edit().putInt(PREF_BATTERY_STRENGTH, batteryStrength).commit();
		if (oldV!=batteryStrength)
			sendUpdateBroadcast(context);
	}
	
	/**
	 * Same pattern as updateWifiEnabled, with a missing key read as true.
	 */
	public static final void updateBatteryIsOk(Context context, boolean isOk) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_DATA, Context.MODE_PRIVATE);
		boolean oldV = preferences.getBoolean(PREF_BATTERY_OK, true);				
		preferences.edit().putBoolean(PREF_BATTERY_OK, isOk).commit();
		if (oldV!=isOk)
			sendUpdateBroadcast(context);
	}
	
	/**
	 * Same rule: a first call with true is stored without starting the service.
	 */
	public static final void updateBatteryIsOnPower(Context context, boolean isOnPower) {
		SharedPreferences preferences = context.getSharedPreferences(FILE_PREF_DATA, Context.MODE_PRIVATE);
		boolean oldV = preferences.getBoolean(PREF_BATTERY_ON_POWER, true);				
		preferences.edit().putBoolean(PREF_BATTERY_ON_POWER, isOnPower).commit();
		if (oldV!=isOnPower)
			sendUpdateBroadcast(context);
	}
	
	/**
	 * Starts WidgetUpdateService directly with an intent that has no action; nothing is broadcast
	 * despite the name.
	 */
	public static final void sendUpdateBroadcast(Context context) {
		context.startService(new Intent(context, WidgetUpdateService.class));
	}

	
	/**
	 * Private constructor: every member is static.
	 */
	private DataController() {		
	}
	
	
	/**
	 * Immutable value for one day's weather; placeholder days carry a null icon and
	 * Float.MIN_VALUE temperatures.
	 */
	public static final class WeatherDayInfo {
		
		private final String icon;
		private final float temperatureNight;
		private final float temperatureDay;	
		private final DateTime day;
		
		public WeatherDayInfo(String icon, float temperatureNight, float temperatureDay, DateTime day) {
			this.icon = icon;
			this.temperatureNight = temperatureNight;
			this.temperatureDay = temperatureDay;
			this.day = day;
		}
		
		public DateTime getDay() {
			return day;
		}

		public float getTemperatureDay() {
			return temperatureDay;
		}

		public float getTemperatureNight() {
			return temperatureNight;
		}

		public String getIcon() {
			return icon;
		}
		
		/**
		 * Equality and hash use only day, so entries with the same DateTime are equal whatever
		 * their icon or temperatures. Joda DateTime equality compares millis and chronology, so
		 * entries built from separate new DateTime() calls normally differ even on the same
		 * calendar day.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
	        if (o == null || getClass() != o.getClass()) return false;

	        WeatherDayInfo that = (WeatherDayInfo) o;

	        if (!day.equals(that.day)) return false;

	        return true;
		}
		
		@Override
		public int hashCode() {
			return day.hashCode();
		}
	}
	
}
