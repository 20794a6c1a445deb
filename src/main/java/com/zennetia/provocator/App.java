/*
 * Application subclass whose onCreate runs once per process start, before any activity: it
 * initializes the Crittercism client, starts the telephony and weather services, and applies the
 * locale saved in preferences to the app's resources.
 */
package com.zennetia.provocator;

import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.crittercism.app.Crittercism;
import com.zennetia.provocator.service.TelephonyService;
import com.zennetia.provocator.service.WeatherService;
import com.zennetia.provocator.util.DataController;

public final class App extends Application
{
    // IDs
    public static final int ID_ALARM_BLINK = 11;
    public static final int ID_NOTIFICATION_GPS_OFF = 100;
    public static final int ID_NOTIFICATION_NETWORK_OFF = 101;

    /**
     * BackupAgent holds this lock for the whole of each backup and restore pass, so those passes
     * run one at a time.
     */
    protected static final Object DATA_LOCK = new Object();

    public static void log(String formattedMsg)
    {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID");

        // Start required services
        startService(new Intent(getApplicationContext(), TelephonyService.class));
        startService(new Intent(getApplicationContext(), WeatherService.class));
        
        Resources resources = getResources();
        Configuration config = resources.getConfiguration();
        // Overwrites the shared resource configuration, so strings loaded from now on use the
        // saved language instead of the device default.
        config.locale = DataController.getLocale(DataController.getPreferences(this));
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
