/*
 * Checks how battery, phone signal and wifi readings get into DataController and then onto the
 * widget. Battery changes reach the app only while TelephonyService runs; a changed value stores a
 * strength and starts a widget update, which shows runs before it reads the drawable. Signal comes
 * from the shadow TelephonyManager's signal strength, wifi from the shadow WifiManager, and stored
 * strengths map to bar drawables by fixed thresholds.
 */
package com.zennetia.provocator.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.TelephonyManager;

import com.zennetia.provocator.Host;
import com.zennetia.provocator.R;
import com.zennetia.provocator.service.TelephonyService;
import com.zennetia.provocator.util.DataController;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.SignalStrengthBuilder;

@RunWith(RobolectricTestRunner.class)
public class IndicatorsTest {

    /**
     * The preferences where receivers and services store battery, signal and wifi values.
     */
    private final SharedPreferences prefs = DataController.getPreferences(Host.app());
    /**
     * The shadow of this manager supplies SIM state and signal strength to TelephonyService.
     */
    private final TelephonyManager telephony =
            (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);

    private static void startTelephony() {
        Host.runService(new Intent(Host.app(), TelephonyService.class));
    }

    /** The widget after the update that a changed value asked for. */
    private static String shows(int widgetId, int viewId) {
        // Runs the update services a changed value started, so the widget is redrawn before the
        // drawable is read.
        Host.runStartedServices();
        return Host.drawable(Host.widget(widgetId), viewId);
    }

    private void signal(CellSignalStrength cell) {
        // A signal strength holding only this one cell, so the stored value comes from it alone.
        shadowOf(telephony).setSignalStrength(
                SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(cell)).build());
    }

    @Test
    public void batteryReceiverFollowsBatteryWhileTelephonyServiceRuns() {
        int id = Host.placeWidget();
        startTelephony();
        // Starts already queued by placing the widget and starting telephony are dropped, so the
        // next checks see only what the battery change causes.
        Host.takeStartedServices();
        Host.battery(45, 50);
        // Level 45 of scale 50 is stored as 45 * 100 / 50 = 90 percent.
        assertEquals(90, DataController.getBatteryStrength(prefs));
        assertEquals("battery_90", shows(id, R.id.progress_battery));
        Host.battery(45, 50);
        // Posting the same level again starts no update service, so repeats do not redraw the
        // widget.
        assertTrue("same value, no update", Host.takeStartedServices().isEmpty());

        Host.broadcast(new Intent(Intent.ACTION_BATTERY_LOW));
        assertFalse(prefs.getBoolean("battery_ok", true));
        Host.broadcast(new Intent(Intent.ACTION_BATTERY_OKAY));
        assertTrue(prefs.getBoolean("battery_ok", false));
        Host.broadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        assertFalse(prefs.getBoolean("battery_on_power", true));
        Host.broadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        assertTrue(prefs.getBoolean("battery_on_power", false));
        // A battery intent without level and scale extras stores 0.
        Host.broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(0, DataController.getBatteryStrength(prefs));

        // Once TelephonyService is destroyed, battery changes are no longer stored and the value
        // stays 0 instead of 30.
        Host.stopService(TelephonyService.class);
        Host.battery(30, 100);
        assertEquals(0, DataController.getBatteryStrength(prefs));
    }

    @Test
    public void phoneSignalFollowsSignalStrength() {
        DataController.initTrial(Host.app());
        int id = Host.placeWidget();
        startTelephony();
        // A GSM cell at -93 is stored as 55 and drawn with three bars.
        signal(new CellSignalStrengthGsm(-93, 0, 0));
        assertEquals(55, DataController.getSignalStrength(prefs));
        assertEquals("phone_signal_3", shows(id, R.id.status_phone));
        // A GSM cell with default values stores 0.
        signal(new CellSignalStrengthGsm());
        assertEquals(0, DataController.getSignalStrength(prefs));
        // A CDMA cell built from these readings stores 50.
        signal(new CellSignalStrengthCdma(-82, -20, -120, -160, -1));
        assertEquals(50, DataController.getSignalStrength(prefs));
    }

    @Test
    public void noSimOrAirplaneModeShowsSignalAbsent() {
        DataController.initTrial(Host.app());
        int id = Host.placeWidget();
        shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        startTelephony();
        // An absent SIM stores -1, which the widget shows as signal absent.
        assertEquals(-1, DataController.getSignalStrength(prefs));
        assertEquals("phone_signal_absent", shows(id, R.id.status_phone));

        // Real strengths are stored first, so the airplane mode setting alone must turn phone
        // signal to absent and wifi to zero bars.
        DataController.updateSignalStrength(Host.app(), 80);
        DataController.updateWifiStrength(Host.app(), 80);
        Settings.Global.putInt(Host.app().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 1);
        assertEquals("phone_signal_absent", shows(id, R.id.status_phone));
        assertEquals("wifi_signal_0", Host.drawable(Host.widget(id), R.id.status_wifi));
    }

    @Test
    public void wifiReceiverStoresConnectionStrength() {
        DataController.initTrial(Host.app());
        WifiManager wifi = (WifiManager) Host.app().getSystemService(Context.WIFI_SERVICE);
        WifiInfo connection = ShadowWifiInfo.newInstance();
        shadowOf(connection).setBSSID("00:11:22:33:44:55");
        shadowOf(connection).setRssi(-40);
        shadowOf(wifi).setConnectionInfo(connection);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("other", "66:77:88:99:aa:bb", "", -80, 2412),
                ShadowScanResult.newInstance("home", "00:11:22:33:44:55", "", -40, 2412)));
        wifi.setWifiEnabled(true);
        // Fixes the level the shadow returns, so strength and expected bars are computed here from
        // the same call the app makes.
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        int strength = WifiManager.calculateSignalLevel(-40, 100);
        // Expected bars from the strength: above 75 gives four, above 50 three, otherwise two.
        String bars = strength > 75 ? "wifi_signal_4" : strength > 50 ? "wifi_signal_3" : "wifi_signal_2";
        int id = Host.placeWidget();
        // Before any broadcast no wifi strength is stored, and the widget still shows bars read
        // from the device.
        assertEquals("read from the device while none is stored", bars, Host.drawable(Host.widget(id), R.id.status_wifi));
        // The broadcast makes the receiver store the connection's strength and start a widget
        // update.
        Host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        assertEquals(strength, DataController.getWifiStrength(prefs));
        assertEquals(bars, shows(id, R.id.status_wifi));

        wifi.setWifiEnabled(false);
        Host.broadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION));
        // Turning wifi off and broadcasting again stores wifi_enabled as false.
        assertFalse(prefs.getBoolean("wifi_enabled", true));
    }

    @Test
    public void batteryRoundsToItsDrawables() {
        int id = Host.placeWidget();
        startTelephony();
        // Levels out of 100 and the drawable each one should pick: 43 gives battery_40, 44 gives
        // battery_45, 99 gives battery_100 and 5 gives battery_05.
        int[] levels = { 43, 44, 99, 5 };
        String[] drawables = { "battery_40", "battery_45", "battery_100", "battery_05" };
        for (int i = 0; i < levels.length; ++i) {
            Host.battery(levels[i], 100);
            assertEquals(drawables[i], shows(id, R.id.progress_battery));
        }
    }

    @Test
    public void signalAndWifiBarsFollowThresholds() {
        DataController.initTrial(Host.app());
        int id = Host.placeWidget();
        // Values at and around the bar limits, paired by index: 76 gives four bars, 75 three, 50
        // two, 25 one and 5 none, for phone and wifi alike.
        int[] values = { 76, 75, 50, 25, 5 };
        int[] bars = { 4, 3, 2, 1, 0 };
        for (int i = 0; i < values.length; ++i) {
            DataController.updateSignalStrength(Host.app(), values[i]);
            DataController.updateWifiStrength(Host.app(), values[i]);
            assertEquals("phone_signal_" + bars[i], shows(id, R.id.status_phone));
            assertEquals("wifi_signal_" + bars[i], Host.drawable(Host.widget(id), R.id.status_wifi));
        }
    }
}
