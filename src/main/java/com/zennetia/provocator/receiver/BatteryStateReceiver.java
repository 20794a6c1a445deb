/*
 * Turns battery broadcasts into stored values through DataController. A battery change stores a
 * charge percentage, okay and low set an ok flag, and power connect and disconnect set an on-power
 * flag. Any other action is ignored.
 */
package com.zennetia.provocator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import com.zennetia.provocator.util.DataController;

/**
 * This class is responsible for receiving and handling state change broadcasts from android system,
 * according to battery state. */
public final class BatteryStateReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
			final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
			// Percent stays 0 when either extra is missing, so such a broadcast is stored as an
			// empty battery.
			int percent = 0;
			if (level != -1 && scale != -1) {
				// The float division keeps the fraction before scaling; level 45 on scale 50 gives
				// 0.9 * 100 = 90, and the cast truncates any remainder.
				percent = (int) ((level / (float) scale) * 100.0f);
			}
			DataController.updateBatteryStrength(context, percent);
		} else if (Intent.ACTION_BATTERY_OKAY.equals(action)) {
			DataController.updateBatteryIsOk(context, true);
		} else if (Intent.ACTION_BATTERY_LOW.equals(action)) {
			DataController.updateBatteryIsOk(context, false);
		} else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
			DataController.updateBatteryIsOnPower(context, true);
		} else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
			DataController.updateBatteryIsOnPower(context, false);
		}
	}
}
