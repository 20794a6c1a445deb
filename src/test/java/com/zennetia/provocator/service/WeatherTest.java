/*
 * Tests WeatherService from location to stored forecast. With a known location it fetches the
 * daily forecast from a local HTTPS server through Host.serverAt, stores each day's icon and
 * temperatures, and starts WidgetUpdateService. Without a location it either posts notification
 * 100 when providers are off or requests updates delivered to LocationBroadcastReceiver, which
 * stores the location and starts the service again. When the server cannot be reached it notifies
 * and schedules a retry.
 */
package com.zennetia.provocator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;

import com.github.kevinsawicki.http.HttpRequest;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zennetia.provocator.Host;
import com.zennetia.provocator.R;
import com.zennetia.provocator.receiver.LocationBroadcastReceiver;
import com.zennetia.provocator.stub.ForecastServer;
import com.zennetia.provocator.util.DataController;
import com.zennetia.provocator.util.DataController.WeatherDayInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * Host.serverAt redirects this address to the local server, so the test's own request gets the
     * body the service received.
     */
    private static final String URL = "https://api.openweathermap.org/data/2.5/forecast/daily";

    private final SharedPreferences prefs = DataController.getPreferences(Host.app());
    private final LocationManager locationManager =
            (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);

    @After
    public void noServer() {
        // Resets HttpRequest's factory after each test so a redirect to a stopped server does not
        // reach later tests.
        HttpRequest.setConnectionFactory(null);
    }

    private static Location location(double lat, double lon) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        return location;
    }

    private void runWeatherService() {
        Host.runService(new Intent(Host.app(), WeatherService.class));
    }

    @Test
    public void storesForecastDaysFromServerAndUpdatesWidgets() throws Exception {
        ForecastServer server = ForecastServer.start();
        Host.serverAt(server.getPort());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(48.2, 16.37));
        // Drops starts queued before the service runs, so only the starts it makes are checked.
        Host.takeStartedServices();
        runWeatherService();
        // The test fetches with the same coordinates and day count the service uses, then compares
        // each stored day against this XML.
        String xml = HttpRequest.get(URL, true, "lat", 48.2, "lon", 16.37, "cnt", 7).header("x-api-key", "k").body();
        server.stop();

        assertEquals("[.service.WidgetUpdateService]", Host.takeStartedServices().toString());
        List<WeatherDayInfo> days = DataController.getWeatherForecastIcons(prefs);
        // Three days are stored from the forecast response.
        assertEquals(3, days.size());
        for (WeatherDayInfo day : days) {
            assertTrue(day.getIcon().startsWith("weather_"));
            // Each stored day must appear as a time element with its date, and its day and night
            // temperatures with two decimals, so the values came from this response unchanged.
            assertTrue(xml.contains(String.format(Locale.US, "<time day=\"%s\">", day.getDay().toString("yyyy-MM-dd"))));
            assertTrue(xml.contains(String.format(Locale.US, "<temperature day=\"%.2f\" night=\"%.2f\"/>",
                    day.getTemperatureDay(), day.getTemperatureNight())));
        }
    }

    @Test
    public void noLocationAndProvidersOffPostsLocationNotification() {
        // With both providers off and no saved location, the service posts notification 100,
        // requests no location updates and schedules no retry alarm.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        runWeatherService();
        NotificationManager notifications =
                (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Host.app().getString(R.string.notification_text_network),
                shadowOf(shadowOf(notifications).getNotification(100)).getContentText());
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
        assertNull(Host.alarm(WeatherService.class.getName()));
    }

    @Test
    public void noLocationRequestsUpdatesThatLocationReceiverTakes() throws Exception {
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        runWeatherService();
        // A single request whose pending intent targets LocationBroadcastReceiver.
        List<PendingIntent> requests = shadowOf(locationManager).getLocationUpdatePendingIntents();
        assertEquals(1, requests.size());
        assertEquals(LocationBroadcastReceiver.class.getName(),
                shadowOf(requests.get(0)).getSavedIntent().getComponent().getClassName());
        Host.takeStartedServices();

        // Sending the pending intent with a location extra plays the system's location update;
        // idling lets the receiver run.
        requests.get(0).send(Host.app(), 0,
                new Intent().putExtra(LocationManager.KEY_LOCATION_CHANGED, location(41.9, 12.5)));
        shadowMainLooper().idle();
        assertEquals(41.9, DataController.getLocation(prefs).getLatitude(), 0.001);
        // The receiver stores the latitude, removes its location request and starts WeatherService
        // again.
        assertTrue(shadowOf(locationManager).getLocationUpdatePendingIntents().isEmpty());
        assertEquals("[.service.WeatherService]", Host.takeStartedServices().toString());
    }

    @Test
    public void noServerAndNoNetworkOnWeatherFaceNotifiesAndRetries() throws Exception {
        // Port 0 picks a free port, and closing the socket leaves nothing listening there, so the
        // service's request is refused.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        Host.serverAt(free.getLocalPort());
        free.close();
        DataController.saveLocation(prefs, location(48.2, 16.37));
        // Turns setOnClock off, the case the test name calls the weather face.
        DataController.setOnClock(prefs, false);
        ConnectivityManager connectivity =
                (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network is reported either.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        runWeatherService();
        NotificationManager notifications =
                (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(100));
        long retry = Host.alarm(WeatherService.class.getName()).getTriggerAtMs() - System.currentTimeMillis();
        // The retry alarm lies 30 minutes ahead, allowed to differ by up to one minute.
        assertEquals(30 * 60 * 1000, retry, 60000);
    }

    @Test
    public void providersChangedStartsWeatherOnlyWithBothOn() {
        // Both providers on: a providers-changed broadcast starts WeatherService; with GPS off the
        // same broadcast starts nothing.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Idling lets any work caused by the provider change run, and its starts are dropped
        // before the broadcast is sent.
        shadowMainLooper().idle();
        Host.takeStartedServices();
        Host.broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertEquals("[.service.WeatherService]", Host.takeStartedServices().toString());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowMainLooper().idle();
        Host.takeStartedServices();
        Host.broadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        assertTrue(Host.takeStartedServices().isEmpty());
    }

    @Test
    public void symbolsMapToIcons() throws Exception {
        StringBuilder xml = new StringBuilder("<weatherdata><forecast>");
        // Seven days, each pairing a symbol number with a var; index i is the forecast for today
        // plus i days and matches icons[i] below, for example number 900 with var 01d gives
        // weather_day10.
        String[][] symbols = { { "900", "01d" }, { "500", "10d" }, { "800", "01n" }, { "600", "13d" },
                { "211", "11d" }, { "500", "10n" }, { "741", "50d" } };
        for (int i = 0; i < symbols.length; ++i) {
            xml.append(String.format("<time day=\"%s\"><symbol number=\"%s\" var=\"%s\"/>"
                    + "<temperature day=\"1\" night=\"0\"/></time>",
                    new DateTime().plusDays(i).toString("yyyy-MM-dd"), symbols[i][0], symbols[i][1]));
        }
        // The response is built once and served for every request, so the service gets all seven
        // days from one fetch.
        final byte[] body = xml.append("</forecast></weatherdata>").toString().getBytes("UTF-8");
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Uses ForecastServer's SSL context, the one Host.serverAt trusts on the client side.
        server.setHttpsConfigurator(new HttpsConfigurator(ForecastServer.sslContext()));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        server.start();
        Host.serverAt(server.getAddress().getPort());
        // A saved location lets the service fetch at once instead of waiting for a location
        // update.
        DataController.saveLocation(prefs, location(0, 0));
        runWeatherService();
        server.stop(0);

        String[] icons = { "weather_day10", "weather_day06", "weather_night01", "weather_day08",
                "weather_day07", "weather_night06", "weather_day09" };
        for (int i = 0; i < icons.length; ++i) {
            // The icon for each day is read straight from its preference key, built from the
            // prefix and that day's date.
            assertEquals(icons[i], prefs.getString("icon_weather_" + new DateTime().plusDays(i).toString("YYYY-MM-dd"), null));
        }
    }
}
