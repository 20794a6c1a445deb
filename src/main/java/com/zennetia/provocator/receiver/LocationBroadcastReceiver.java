/*
 * Reacts to location broadcasts. A provider change starts WeatherService only when both GPS and
 * network providers are enabled. A delivered fix is saved to preferences, further updates for this
 * receiver's PendingIntent are removed, and WeatherService is started.
 */
package com.zennetia.provocator.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.zennetia.provocator.service.WeatherService;
import com.zennetia.provocator.util.DataController;

public final class LocationBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();
		if (action != null && action.matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
			final LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// If only one of the two providers is on, no weather fetch starts.
			if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
					&& lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {		
				context.startService(new Intent(context, WeatherService.class));
			}
		} else if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
			final Location location = intent
					.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
			if (null != location) {
				final SharedPreferences prefs = DataController.getPreferences(context);
				DataController.saveLocation(prefs, location);
			}
			final LocationManager lm = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);
			// removeUpdates only cancels updates registered with an equal PendingIntent, so
			// request code -100 and this explicit intent for this class must match the
			// registration for the cancel to work.
			final PendingIntent pi = PendingIntent.getBroadcast(context,
					-100, new Intent(context, getClass()),
					PendingIntent.FLAG_UPDATE_CURRENT);
			lm.removeUpdates(pi);
			// WeatherService starts even when the extra held no location, using whatever was
			// stored before.
			context.startService(new Intent(context, WeatherService.class));
		}
	}
}
