/*
 * Exercises the widget configure screen through Host. Each test places a widget, opens
 * SettingsActivity for it, clicks buttons and checks three places: the stored preference in
 * DataController, the toggle drawable on the screen, and the widget view or scheduled alarms.
 * Trial, purchase and backup cases use the paid preference file, IabHelper's bought flag and
 * Robolectric's log records to see what the activity did.
 */
package com.zennetia.provocator.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Activity;
import android.app.backup.BackupDataOutput;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.zennetia.provocator.BackupAgent;
import com.zennetia.provocator.Host;
import com.zennetia.provocator.R;
import com.zennetia.provocator.service.WidgetUpdateService;
import com.zennetia.provocator.util.DataController;
import com.zennetia.provocator.util.IabHelper;

import java.io.File;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The same preferences the activity and widget read, so assertions see what clicks stored.
     */
    private final SharedPreferences prefs = DataController.getPreferences(Host.app());

    /**
     * Idles after the click so the widget updates and redraws the click posted finish, then
     * returns the content view for drawable checks.
     */
    private static View click(Activity screen, int id) {
        View button = screen.findViewById(id);
        button.performClick();
        shadowMainLooper().idle();
        return screen.findViewById(android.R.id.content);
    }

    /**
     * True when any log line under the tag contains the part; used where the only trace of a call
     * is what Robolectric logs for it.
     */
    private static boolean logged(String tag, String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** A trial whose end has passed. */
    private static void expireTrial() {
        // One millisecond in the past, so the trial counts as used and ended rather than never
        // started.
        Host.app().getSharedPreferences(DataController.FILE_PREF_PAID, Context.MODE_PRIVATE).edit()
                .putLong("trial", System.currentTimeMillis() - 1).commit();
    }

    @Test
    public void togglesFlipSettingImageAndWidget() {
        int id = Host.placeWidget();
        SettingsActivity screen = Host.openSettings(id);
        // The content view keeps showing the live toggle drawables after each click, so it is
        // fetched once and read again later.
        View content = click(screen, R.id.btn_battery);
        assertFalse(DataController.isBatteryVisible(prefs));
        assertEquals("toggle_off", Host.drawable(content, R.id.btn_battery));
        assertFalse(Host.visible(Host.widget(id), R.id.progress_battery));

        click(screen, R.id.btn_units);
        assertFalse(DataController.isWeatherUnitsOnCelsium(prefs));
        assertEquals("toggle_off", Host.drawable(content, R.id.btn_units));
        assertEquals("bg_weather_farenheit", Host.drawable(Host.widget(id), R.id.flipper_left_weather));

        click(screen, R.id.btn_secondshand);
        assertFalse(DataController.isSecondsHandEnabled(prefs));
        // Turning the seconds hand off removes the per-second alarm, and turning it back on
        // schedules it again.
        assertNull(Host.alarm(WidgetUpdateService.ACTION_UPDATE_SECOND));
        click(screen, R.id.btn_secondshand);
        assertEquals("toggle_on", Host.drawable(content, R.id.btn_secondshand));
        assertNotNull(Host.alarm(WidgetUpdateService.ACTION_UPDATE_SECOND));

        click(screen, R.id.btn_background);
        assertTrue(DataController.isBackgroundEmpty(prefs));
        assertEquals("toggle_off", Host.drawable(content, R.id.btn_background));
        assertFalse(Host.visible(Host.widget(id), R.id.img_skin));
    }

    @Test
    public void okReturnsWidgetIdAndFinishes() {
        int id = Host.placeWidget();
        SettingsActivity screen = Host.openSettings(id);
        click(screen, R.id.btn_ok);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());

        // A configure intent with no valid widget id makes the screen finish at once.
        assertTrue(Host.openSettings(AppWidgetManager.INVALID_APPWIDGET_ID).isFinishing());
    }

    @Test
    public void languageButtonStoresLanguageAndRelaysScreen() {
        int id = Host.placeWidget();
        SettingsActivity screen = Host.openSettings(id);
        View content = click(screen, R.id.btn_lang_de);
        assertEquals("de", DataController.getLocale(prefs).getLanguage());
        assertEquals("toggle_on", Host.drawable(content, R.id.btn_lang_de));
        content = click(screen, R.id.btn_lang_fr);
        assertEquals("toggle_off", Host.drawable(content, R.id.btn_lang_de));
        assertEquals("toggle_on", Host.drawable(content, R.id.btn_lang_fr));
        // The widget's month drawable is named from the current month in English, lower case, with
        // the chosen language as suffix; for example in March with French: "month_arc_march_fr".
        assertEquals("month_arc_" + new DateTime().monthOfYear().getAsText(Locale.ENGLISH).toLowerCase() + "_fr",
                Host.drawable(Host.widget(id), R.id.flipper_left_month));
    }

    @Test
    public void trialStartsAndItsExpiryRefreshesWidgetInFreeMode() throws Exception {
        int id = Host.placeWidget();
        SettingsActivity screen = Host.openSettings(id);
        assertFalse(Host.visible(Host.widget(id), R.id.btn_next));
        // After starting the trial the full settings appear, which is why the wifi button can be
        // found.
        click(screen, R.id.btn_trial);
        assertNotNull(screen.findViewById(R.id.btn_wifi));
        assertTrue(DataController.isOnTrial(Host.app()));
        long end = Host.alarm(WidgetUpdateService.ACTION_UPDATE_ON_TRIAL_EXPIRED).getTriggerAtMs();
        // The expiry alarm lies DELAY_TRIAL from now, allowed to differ by up to one minute.
        assertEquals(DataController.DELAY_TRIAL, end - System.currentTimeMillis(), 60000);
        assertTrue(Host.visible(Host.widget(id), R.id.btn_next));

        // The stored end is moved into the past before firing, because the alarm's update reads
        // the stored trial to choose free mode.
        expireTrial();
        Host.fire(WidgetUpdateService.ACTION_UPDATE_ON_TRIAL_EXPIRED);
        assertFalse(Host.visible(Host.widget(id), R.id.btn_next));
    }

    @Test
    public void usedTrialShowsExpiredDialog() {
        expireTrial();
        SettingsActivity screen = Host.openSettings(Host.placeWidget());
        click(screen, R.id.btn_trial);
        // A used trial brings up the fragment tagged "trial_dialog" and leaves the screen on its
        // trial button.
        assertNotNull(screen.getSupportFragmentManager().findFragmentByTag("trial_dialog"));
        assertNotNull(screen.findViewById(R.id.btn_trial));
        assertFalse(DataController.isOnFullOrTrial(Host.app()));
    }

    @Test
    public void buyFailsUnpaidAndBoughtProductGivesFullVersion() {
        int id = Host.placeWidget();
        SettingsActivity screen = Host.openSettings(id);
        click(screen, R.id.btn_buy);
        // With nothing bought the purchase reports failure in a toast, and the screen stays on its
        // buy button.
        assertEquals("Purchase failed", ShadowToast.getTextOfLatestToast());
        assertNotNull(screen.findViewById(R.id.btn_buy));
        assertFalse(DataController.isOnFullVersion(Host.app()));

        String sku = Host.app().getString(R.string.app_paytoken_full);
        // The flag is set only while the screen opens and is reset in finally, so later tests
        // start unbought even if opening throws.
        IabHelper.setBought(sku, true);
        try {
            screen = Host.openSettings(id);
        } finally {
            IabHelper.setBought(sku, false);
        }
        assertNotNull(screen.findViewById(R.id.btn_wifi));
        assertTrue(DataController.isOnFullVersion(Host.app()));
    }

    @Test
    public void skinButtonsChooseSkinOrNone() {
        // A started trial makes the skin buttons usable in this test.
        DataController.initTrial(Host.app());
        int id = Host.placeWidget();
        SettingsActivity screen = Host.openSettings(id);
        View content = click(screen, R.id.btn_bg_wood1);
        assertEquals(DataController.BG_WOOD1, DataController.getBackground(prefs));
        assertEquals("toggle_off", Host.drawable(content, R.id.btn_bg_metal));
        assertEquals("toggle_on", Host.drawable(content, R.id.btn_bg_wood1));
        assertEquals("skin_wood1", Host.drawable(Host.widget(id), R.id.img_skin));
        // A second click on the chosen skin sets BG_NONE and hides the widget's skin image.
        click(screen, R.id.btn_bg_wood1);
        assertEquals(DataController.BG_NONE, DataController.getBackground(prefs));
        assertFalse(Host.visible(Host.widget(id), R.id.img_skin));
    }

    @Test
    public void backupAgentBacksUpPaidPrefsAndEmptyPrefsAskForRestore() throws Exception {
        DataController.initTrial(Host.app());
        BackupDataOutput data = BackupDataOutputFactory.newInstance();
        ParcelFileDescriptor newState = ParcelFileDescriptor.open(File.createTempFile("backup", "state"),
                ParcelFileDescriptor.MODE_READ_WRITE);
        // No old state is given, so a full backup is written; the dispatcher's log shows the paid
        // file was included.
        Robolectric.setupBackupAgent(BackupAgent.class).onBackup(null, data, newState);
        assertTrue(logged("BackupHelperDispatcher", "'paid.xml'"));

        Host.openSettings(Host.placeWidget());
        // While paid preferences exist, opening settings does not ask for a restore.
        assertFalse(logged("BackupManager", "requestRestore"));
        // Clearing the paid file makes the next opening ask BackupManager for a restore, checked
        // through its log line.
        Host.app().getSharedPreferences(DataController.FILE_PREF_PAID, Context.MODE_PRIVATE).edit().clear().commit();
        Host.openSettings(Host.placeWidget());
        assertTrue(logged("BackupManager", "requestRestore"));
    }
}
