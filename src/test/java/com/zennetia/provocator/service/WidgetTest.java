/*
 * Robolectric tests that drive the home-screen widget end to end through Host. Each test writes
 * settings and forecast days into the preferences via DataController, then places one or more
 * widgets. It then sends broadcasts or fires the alarms the app scheduled, and reads the redrawn
 * views back by resource id. Preferences stored before placeWidget decide the first drawing, and a
 * trial from initTrial is needed for any face but the clock. Expected days and months are computed
 * from Joda's current time, which some tests fix and the @After method restores.
 */
package com.zennetia.provocator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.zennetia.provocator.Host;
import com.zennetia.provocator.R;
import com.zennetia.provocator.util.DataController;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    /**
     * Alarms are looked up by key, and the per-second update is keyed by its action string.
     */
    private static final String UPDATE_SECOND = WidgetUpdateService.ACTION_UPDATE_SECOND;
    /**
     * The weather alarm is looked up under the service's class name rather than an action.
     */
    private static final String WEATHER = WeatherService.class.getName();

    /**
     * Settings and forecast days are written here before a widget is placed, so the first drawing
     * already uses them.
     */
    private final SharedPreferences prefs = DataController.getPreferences(Host.app());

    @After
    public void systemClock() {
        // Tests that call setCurrentMillisFixed would otherwise leave Joda's clock frozen for
        // every later test.
        DateTimeUtils.setCurrentMillisSystem();
    }

    static void storeWeather(SharedPreferences prefs, int fromToday, String icon, float day, float night) {
        // The key is the day fromToday days after Joda's current time, so it follows a fixed clock
        // too; 0 is today, 1 tomorrow.
        String date = new DateTime().plusDays(fromToday).toString("YYYY-MM-dd");
        DataController.setWeatherIcon(prefs, date, icon);
        DataController.setWeatherTemperatureDay(prefs, date, day);
        DataController.setWeatherTemperatureNight(prefs, date, night);
    }

    /** The month grid drawable of a month: calendar_(first weekday, Sunday 1)_(days). */
    private static String grid(DateTime month) {
        // Joda numbers Monday 1 to Sunday 7, so %7+1 turns Sunday into 1 and Monday into 2. A
        // 30-day month starting on a Wednesday (3) gives calendar_4_30.
        return "calendar_" + (month.withDayOfMonth(1).getDayOfWeek() % 7 + 1) + "_"
                + month.dayOfMonth().getMaximumValue();
    }

    private static String title(DateTime month) {
        // The year, a space and the English month name in capitals, e.g. the year followed by
        // MARCH.
        return month.getYear() + " " + month.monthOfYear().getAsText(Locale.ENGLISH).toUpperCase(Locale.ENGLISH);
    }

    @Test
    public void placingDrawsClockFaceAndSchedulesAlarms() {
        View widget = Host.widget(Host.placeWidget());
        DateTime now = new DateTime();
        // Child 0 of the left flipper is the clock face; ACTION_NEXT moves it to 1.
        assertEquals(0, Host.child(widget, R.id.flipper_left));
        assertEquals(String.valueOf(now.getDayOfMonth()), Host.text(widget, R.id.flipper_left_day));
        // Only the prefix is pinned by the month; the drawable name goes on after it.
        assertTrue(Host.drawable(widget, R.id.flipper_left_month).startsWith(
                "month_arc_" + now.monthOfYear().getAsText(Locale.ENGLISH).toLowerCase()));
        // The seconds hand is on unless disabled, so the per-second alarm repeats every 1000 ms.
        assertEquals(1000, Host.alarm(UPDATE_SECOND).getIntervalMs());
        assertNotNull(Host.alarm(WEATHER));
        assertNotNull(Host.alarm(TelephonyService.class.getName()));
    }

    @Test
    public void placingWithSecondsHandOffSchedulesNoSecondsAlarm() {
        // This has to be stored before placing, because placing reads it when scheduling alarms
        // and drawing.
        DataController.setSecondsHandEnabled(prefs, false);
        View widget = Host.widget(Host.placeWidget());
        assertNull(Host.alarm(UPDATE_SECOND));
        assertFalse(Host.visible(widget, R.id.flipper_left_clock_sec));
    }

    @Test
    public void removingLastWidgetCancelsWeatherAndSecondsAlarms() {
        Host.placeWidget();
        // Android sends APPWIDGET_DISABLED when the last instance of a provider goes; setClass
        // addresses it to WidgetProvider explicitly.
        Host.broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(Host.app(), WidgetProvider.class));
        assertNull(Host.alarm(UPDATE_SECOND));
        assertNull(Host.alarm(WEATHER));
    }

    @Test
    public void nextAndPrevFlipFacesAndBlinkStops() throws Exception {
        // Without a trial the widget is kept on the clock face (see
        // freeModeForcesClockFaceAndMetalSkin), so NEXT would not flip.
        DataController.initTrial(Host.app());
        // Day and night are both 20 so the hour does not matter. 20 °C gives red_arrow_60, three
        // steps a degree; 5 °C gives 15 in nightShowsNightTemperature.
        storeWeather(prefs, 0, "weather_day03", 20, 20);
        int id = Host.placeWidget();
        // NEXT moves both flippers to child 1 and stores the face as off the clock.
        Host.broadcast(new Intent(WidgetProvider.ACTION_NEXT));
        View widget = Host.widget(id);
        assertEquals(1, Host.child(widget, R.id.flipper_left));
        assertEquals(1, Host.child(widget, R.id.flipper_right));
        assertFalse(DataController.isOnClock(prefs));
        assertFalse(Host.visible(widget, R.id.img_blink));
        // the per-second update draws the face now shown
        Host.fire(UPDATE_SECOND);
        widget = Host.widget(id);
        assertEquals("weather_day03", Host.drawable(widget, R.id.flipper_left_weather_icon));
        assertEquals("red_arrow_60", Host.drawable(widget, R.id.flipper_left_weather_sec));
        // The flip leaves a STOP_BLINK alarm; firing it makes img_blink visible.
        Host.fire(WidgetProvider.ACTION_STOP_BLINK);
        assertTrue(Host.visible(Host.widget(id), R.id.img_blink));

        // PREVIOUS returns both flippers to child 0 and stores the clock face as shown.
        Host.broadcast(new Intent(WidgetProvider.ACTION_PREVIOUS));
        widget = Host.widget(id);
        assertEquals(0, Host.child(widget, R.id.flipper_left));
        assertEquals(0, Host.child(widget, R.id.flipper_right));
        assertTrue(DataController.isOnClock(prefs));
    }

    @Test
    public void infoPanelOpensWithCalendarOrForecastAndCloses() throws Exception {
        DataController.initTrial(Host.app());
        // 20.5 °C shows as 20° and -9.5 °C as -9°, so the fraction is dropped toward zero rather
        // than rounded.
        storeWeather(prefs, 0, "weather_day03", 20.5f, 11);
        storeWeather(prefs, 1, "weather_day10", 21, 12);
        storeWeather(prefs, 2, "weather_night01", -3, -9.5f);
        int id = Host.placeWidget();
        // Opening takes two steps: the PRESHOW broadcast, then the INFO_SHOW alarm it schedules,
        // fired here by hand.
        Host.broadcast(new Intent(WidgetProvider.ACTION_INFO_PRESHOW));
        Host.fire(WidgetProvider.ACTION_INFO_SHOW);
        View widget = Host.widget(id);
        DateTime now = new DateTime();
        // Child 1 is the open panel, and it opens on the calendar for the current month.
        assertEquals(1, Host.child(widget, R.id.layout_info_show));
        assertTrue(Host.visible(widget, R.id.layout_info_show_calendar));
        assertFalse(Host.visible(widget, R.id.layout_info_show_weather));
        assertEquals(grid(now), Host.drawable(widget, R.id.img_month_show));
        assertEquals(title(now), Host.text(widget, R.id.txt_info_show_yearmonth));

        // With the panel open, NEXT switches it from the calendar to the three-day forecast.
        Host.broadcast(new Intent(WidgetProvider.ACTION_NEXT));
        widget = Host.widget(id);
        assertTrue(Host.visible(widget, R.id.layout_info_show_weather));
        assertFalse(Host.visible(widget, R.id.layout_info_show_calendar));
        // Day 2 is tomorrow (fromToday 1), so it shows weather_day10.
        assertEquals("weather_day10", Host.drawable(widget, R.id.info_show_weather_day2_img));
        assertEquals("20\u00B0", Host.text(widget, R.id.info_show_weather_day1_day));
        assertEquals("12\u00B0", Host.text(widget, R.id.info_show_weather_day2_night));
        assertEquals("-9\u00B0", Host.text(widget, R.id.info_show_weather_day3_night));

        // Closing mirrors opening: the HIDE broadcast, then the POSTHIDE alarm, after which both
        // panel layouts are back on child 0.
        Host.broadcast(new Intent(WidgetProvider.ACTION_INFO_HIDE));
        Host.fire(WidgetProvider.ACTION_INFO_POSTHIDE);
        widget = Host.widget(id);
        assertEquals(0, Host.child(widget, R.id.layout_info_show));
        assertEquals(0, Host.child(widget, R.id.layout_info_small_show));
        assertFalse(DataController.isOnInfo(prefs));
    }

    @Test
    public void monthButtonsMoveTheCalendar() throws Exception {
        DataController.initTrial(Host.app());
        // Two widgets check that the month buttons redraw every placed widget, not only one.
        int[] ids = { Host.placeWidget(), Host.placeWidget() };
        Host.broadcast(new Intent(WidgetProvider.ACTION_INFO_PRESHOW));
        Host.fire(WidgetProvider.ACTION_INFO_SHOW);
        Host.broadcast(new Intent(WidgetProvider.ACTION_MONTH_NEXT));
        DateTime next = new DateTime().plusMonths(1);
        for (int id : ids) {
            assertEquals(title(next), Host.text(Host.widget(id), R.id.txt_info_show_yearmonth));
            assertEquals(grid(next), Host.drawable(Host.widget(id), R.id.img_month_show));
        }
        // Two steps back from next month land on last month; the result is read from the _hide
        // views rather than the _show ones.
        Host.broadcast(new Intent(WidgetProvider.ACTION_MONTH_PREV));
        Host.broadcast(new Intent(WidgetProvider.ACTION_MONTH_PREV));
        DateTime previous = new DateTime().minusMonths(1);
        for (int id : ids) {
            assertEquals(title(previous), Host.text(Host.widget(id), R.id.txt_info_hide_yearmonth));
            assertEquals(grid(previous), Host.drawable(Host.widget(id), R.id.img_month_hide));
        }
    }

    @Test
    public void bootSchedulesUpdatesForPlacedWidget() {
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With no widget placed, booting schedules nothing at all.
        assertTrue(Host.shadowAlarms().isEmpty());

        Host.placeWidget();
        // Clearing the alarms that placing made leaves only what the boot broadcast schedules.
        Host.clearAlarms();
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1000, Host.alarm(UPDATE_SECOND).getIntervalMs());
        // The weather refresh repeats every 4 h, i.e. 14,400,000 ms.
        assertEquals(4 * 3600 * 1000, Host.alarm(WEATHER).getIntervalMs());

        DataController.setSecondsHandEnabled(prefs, false);
        Host.clearAlarms();
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // With the seconds hand off, boot still registers UPDATE_SECOND but with a 0 ms interval,
        // whereas placing registers none (placingWithSecondsHandOffSchedulesNoSecondsAlarm).
        assertEquals(0, Host.alarm(UPDATE_SECOND).getIntervalMs());
    }

    @Test
    public void dateChangeAndSecondUpdateRefreshTheWidget() throws Exception {
        int id = Host.placeWidget();
        DateTime tomorrow = new DateTime().plusDays(1).withTime(12, 0, 7, 0);
        // Joda is frozen at 12:00:07 tomorrow; DATE_CHANGED starts a service, and
        // runStartedServices runs it so the day text is redrawn.
        DateTimeUtils.setCurrentMillisFixed(tomorrow.getMillis());
        Host.broadcast(new Intent(Intent.ACTION_DATE_CHANGED));
        Host.runStartedServices();
        assertEquals(String.valueOf(tomorrow.getDayOfMonth()), Host.text(Host.widget(id), R.id.flipper_left_day));

        DateTimeUtils.setCurrentMillisFixed(tomorrow.plusSeconds(3).getMillis());
        Host.fire(UPDATE_SECOND);
        // At 12:00:10 the hand is at 10 s × 6° = 60, hence red_arrow_60.
        assertEquals("red_arrow_60", Host.drawable(Host.widget(id), R.id.flipper_left_clock_sec));
    }

    @Test
    public void fahrenheitScaleTurnsArrowAndForecast() {
        DataController.initTrial(Host.app());
        // Stored as off the clock with the info panel on, so one placement draws both the weather
        // arrow and the forecast texts.
        DataController.setOnClock(prefs, false);
        DataController.setOnInfo(prefs, true);
        DataController.setWeatherUnitsOnCelsium(prefs, false);
        storeWeather(prefs, 0, "weather_day01", 10, 10);
        // 21.7 °C is 71.06 °F, shown as 71°.
        storeWeather(prefs, 1, "weather_day01", 21.7f, 20);
        View widget = Host.widget(Host.placeWidget());
        assertEquals("bg_weather_farenheit", Host.drawable(widget, R.id.flipper_left_weather));
        // 10 °C is 50 °F, 1.5 arrow degrees a °F from 30 °F
        assertEquals("red_arrow_30", Host.drawable(widget, R.id.flipper_left_weather_sec));
        assertEquals("71\u00B0", Host.text(widget, R.id.info_show_weather_day2_day));
        // Today's night of 10 °C is 50 °F.
        assertEquals("50\u00B0", Host.text(widget, R.id.info_show_weather_day1_night));
    }

    @Test
    public void nightShowsNightTemperature() {
        // Fixing the time at 23:00 makes the arrow follow the night value: 5 °C gives
        // red_arrow_15.
        DateTimeUtils.setCurrentMillisFixed(new DateTime().withTime(23, 0, 0, 0).getMillis());
        DataController.initTrial(Host.app());
        DataController.setOnClock(prefs, false);
        storeWeather(prefs, 0, "weather_night01", 20, 5);
        assertEquals("red_arrow_15", Host.drawable(Host.widget(Host.placeWidget()), R.id.flipper_left_weather_sec));
    }

    @Test
    public void freeModeForcesClockFaceAndMetalSkin() {
        // There is no initTrial here, so these stored choices of a weather face and wood
        // background are overridden on placing, and isOnClock is written back as true.
        DataController.setOnClock(prefs, false);
        DataController.setBackground(prefs, DataController.BG_WOOD1);
        View widget = Host.widget(Host.placeWidget());
        assertEquals(0, Host.child(widget, R.id.flipper_left));
        assertTrue(DataController.isOnClock(prefs));
        assertFalse(Host.visible(widget, R.id.btn_prev));
        assertFalse(Host.visible(widget, R.id.btn_next));
        assertEquals("skin_metall", Host.drawable(widget, R.id.img_skin));
    }
}
