/*
 * Runs the app end to end once with the local forecast server answering and a last known network
 * location set. It places one widget, presses OK on its settings screen, runs every service start
 * that produced, then prints the stored weather for today and the visible contents of the widget.
 * Nothing is asserted; the output is read by a person.
 */
package com.zennetia.provocator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.zennetia.provocator.stub.ForecastServer;
import com.zennetia.provocator.util.DataController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app as a device would, Robolectric being the host: App from the manifest, one widget
 * placed, its settings screen's OK, the services the app asked for; then prints the widget.
 * Run: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ForecastServer server = ForecastServer.start();
        Host.serverAt(server.getPort());
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(48.2);
        location.setLongitude(16.37);
        LocationManager locationManager = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        // WeatherService can find this location without a location update having to arrive.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);

        int widgetId = Host.placeWidget();
        // OK on the configure screen is what queues the service starts run on the next line.
        Host.openSettings(widgetId).findViewById(R.id.btn_ok).performClick();
        System.out.println("Services run: " + Host.runStartedServices());
        // The server is stopped only after the services have run, since WeatherService fetches
        // during runStartedServices.
        server.stop();
        // Read back from preferences; null means no forecast day was stored for today and prints
        // "none".
        DataController.WeatherDayInfo today = DataController.getWeatherToday(DataController.getPreferences(Host.app()));
        System.out.println("Weather stored for today: " + (today == null ? "none"
                : today.getIcon() + ", " + today.getTemperatureDay() + " / " + today.getTemperatureNight() + " \u00B0C"));

        StringBuilder shown = new StringBuilder("Widget " + widgetId + ":\n");
        Host.describe(Host.widget(widgetId), shown);
        System.out.print(shown);
    }
}
