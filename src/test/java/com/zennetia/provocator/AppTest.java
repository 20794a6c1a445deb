/*
 * Checks that the application asks for TelephonyService and then WeatherService when it is
 * created, and that a language saved in DataController becomes the resources' locale once onCreate
 * runs again.
 */
package com.zennetia.provocator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.zennetia.provocator.service.TelephonyService;
import com.zennetia.provocator.service.WeatherService;
import com.zennetia.provocator.util.DataController;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void startsServicesAndAppliesSavedLanguage() {
        // Robolectric creates the application before the test body runs, so these starts are
        // already recorded, and the order matters: telephony first, then weather.
        assertEquals(TelephonyService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        assertEquals(WeatherService.class.getName(),
                shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());

        // The language is saved before onCreate is run again by hand, so the configuration can
        // only take "de" from what was stored.
        DataController.setLocale(DataController.getPreferences(Host.app()), new Locale("de"));
        Host.app().onCreate();
        assertEquals("de", Host.app().getResources().getConfiguration().locale.getLanguage());
    }
}
