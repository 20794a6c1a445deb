/*
 * Fetches a seven-day forecast for the device's location and stores it per day through
 * DataController. onHandleIntent picks a location from last known fixes or the stored one. Without
 * any, it either shows a notification pointing to location settings or requests updates delivered
 * to LocationBroadcastReceiver, then stops. With a location it downloads XML from the forecast
 * service, turns each time element into day and night temperatures plus an icon name, saves them
 * and broadcasts an update. When nothing gets stored, the service schedules itself again half an
 * hour later with an alarm.
 */
package com.zennetia.provocator.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.github.kevinsawicki.http.HttpRequest;
import com.zennetia.provocator.App;
import com.zennetia.provocator.R;
import com.zennetia.provocator.receiver.LocationBroadcastReceiver;
import com.zennetia.provocator.util.DataController;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class WeatherService extends IntentService {

    /**
     * Entry point for callers outside the service; the boolean result of the helper is dropped
     * here.
     */
    public static void checkAndShowWeatherNotification(Context context) {
        LocationManager locManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        checkAndShowWeatherNotification(locManager, context);
    }
    
    /**
     * Returns true when both the GPS and the network provider are disabled, which tells
     * onHandleIntent not to request updates. The notification is shown only if no forecast for
     * today is stored, so a cached forecast suppresses it; tapping it opens the location source
     * settings.
     */
    private static boolean checkAndShowWeatherNotification(LocationManager locManager, Context context) {
        if(!(locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) 
                || locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
            SharedPreferences preferences = DataController.getPreferences(context);            
            DataController.WeatherDayInfo today = DataController.getWeatherToday(preferences);
            if(today == null) {
                Intent resultIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);                    
                stackBuilder.addNextIntent(resultIntent);
                // Request code 100 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot,
                // replacing the extras of an earlier one with the same code and intent.
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(100, PendingIntent.FLAG_UPDATE_CURRENT);
                Notification notification = new NotificationCompat.Builder(context)
                                                                  .setContentTitle(context.getString(R.string.app_name))
                                                                  .setContentText(context.getString(R.string.notification_text_network))
                                                                  .setSmallIcon(R.drawable.ic_launcher)
                                                                  .setAutoCancel(true)
                                                                  .setContentIntent(resultPendingIntent)
                                                                  .build();
                NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
                notificationManager.notify(App.ID_NOTIFICATION_GPS_OFF, notification);
            }
            return true;
        }
        return false;
    }
    
    /**
     * Returns false when an active network is connected or connecting. Otherwise it returns true
     * and, unless DataController.isOnClock is set, posts a notification under id 100 that leads to
     * the wireless settings.
     */
    private static boolean checkAndShowNetworkNotification(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager.getActiveNetworkInfo() != null 
                && connectivityManager.getActiveNetworkInfo().isConnectedOrConnecting()) {
            return false;
        }
        SharedPreferences preferences = DataController.getPreferences(context);
        if(!DataController.isOnClock(preferences)) {
            Intent resultIntent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);                    
            stackBuilder.addNextIntent(resultIntent);
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(100, PendingIntent.FLAG_UPDATE_CURRENT);
            Notification notification = new NotificationCompat.Builder(context)
                                                              .setContentTitle(context.getString(R.string.app_name))
                                                              .setContentText(context.getString(R.string.notification_text_network))
                                                              .setSmallIcon(R.drawable.ic_launcher)
                                                              .setAutoCancel(true)
                                                              .setContentIntent(resultPendingIntent)
                                                              .build();
            NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
            notificationManager.notify(100, notification);
        }
        return true;
    }
    
    public WeatherService() {
        super("WeatherService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Tries cached fixes in order: passive, network, GPS, then the location saved in
        // preferences; no new fix is requested on this path.
        Location location = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        if(location == null) {
            location = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        if(location == null) {
            location = locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if(location == null) {
            location = DataController.getLocation(DataController.getPreferences(this));
        }
        App.log("WeatherService: location=" + location);
        if(location == null) {
            // Updates are requested only when at least one provider is enabled, since the helper
            // returning true means both are off.
            if(!checkAndShowWeatherNotification(locManager, this)) {
                List<String> providers = locManager.getAllProviders();
                App.log("WeatherService: providers=" + Arrays.toString(providers.toArray()));
                if(!providers.isEmpty()) {
                    Intent locationIntent = new Intent(this, LocationBroadcastReceiver.class);
                    PendingIntent sender = PendingIntent.getBroadcast(this, -100, locationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    String provider;
                    // Network is preferred over GPS, and passive is the last resort.
                    if(providers.contains(LocationManager.NETWORK_PROVIDER)) {
                        provider = LocationManager.NETWORK_PROVIDER;
                    } else if(providers.contains(LocationManager.GPS_PROVIDER)) {
                        provider = LocationManager.GPS_PROVIDER;
                    } else {
                        provider = LocationManager.PASSIVE_PROVIDER;
                    }
                    // Fires LocationBroadcastReceiver at most every 5000 ms and after 500 m of
                    // movement, through the broadcast PendingIntent with request code -100; the
                    // return below means no retry alarm is set on this path.
                    locManager.requestLocationUpdates(provider, 5000, 500, sender);
                }
            }
            return;
        }
        // stays set unless at least one forecast day gets stored
        boolean rescheduleAlarm = true;
        Document doc = null;
        try {
            // The true argument makes HttpRequest URL-encode the alternating name and value pairs
            // into the query string, and the API key travels in a header; cnt 7 asks for seven
            // days in metric units as an XML body.
            HttpRequest req = HttpRequest.get("https://api.openweathermap.org/data/2.5/forecast/daily", true
                    ,"lat", location.getLatitude()
                    ,"lon", location.getLongitude()
                    ,"units", "metric"
                    ,"cnt", 7
                    ,"mode", "xml"
                    ).header("x-api-key", getString(R.string.app_weather_api_id));
            // ok() is true only for HTTP 200; any other status is logged and doc stays null.
            if (req.ok()) {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references stay as nodes instead of being replaced by their text.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();       
                doc = db.parse(req.stream());
            } else {
                App.log("WeatherService: failed " + req.code() + " " + req.message() + " url=" + req.url());
            }
        } catch (HttpRequest.HttpRequestException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The label lets a malformed document leave the block early; leaving this way skips the
        // update broadcast and keeps rescheduleAlarm true, so the alarm is set.
        forecastDocument: if(doc != null) {
            App.log("WeatherService: document=" + doc.toString());
            NodeList times = doc.getElementsByTagName("forecast");
            // Exactly one forecast element is required; zero or several abort parsing.
            if(times == null || times.getLength() != 1) {
                break forecastDocument;
            }
            Node forecast = times.item(0);
            NodeList days = forecast.getChildNodes();            
            final int dayCount = days.getLength();
            SharedPreferences preferences = DataController.getPreferences(getApplicationContext());
            for(int i = 0; i < dayCount; ++i) {
                Node day = days.item(i);
                // Text nodes and any other children are skipped; only time elements count as days.
                if(!"time".equals(day.getNodeName())) {
                    continue;
                }
                App.log("WeatherService: day=" + day.toString());
                // The day attribute is the key under which DataController stores the three values
                // below.
                String date = day.getAttributes().getNamedItem("day").getNodeValue();
                String icon = null;
                // These defaults are stored when a day has no temperature element, and icon stays
                // null when it has no symbol element.
                float temperatureDay = 0;
                float temperatureNight = 0;
                NodeList dayForecast = day.getChildNodes();
                int factCount = dayForecast.getLength();
                for(int j = 0; j < factCount; ++j) {
                    Node fact = dayForecast.item(j);
                    String name = fact.getNodeName();
                    if("symbol".equals(name)) {
                        NamedNodeMap attrs = fact.getAttributes();
                        int idUpper = -1;
                        // A non-numeric number attribute leaves idUpper at -1, so the var
                        // attribute decides the icon.
                        try {
                            idUpper = Integer.parseInt(attrs.getNamedItem("number").getNodeValue());
                        } catch (NumberFormatException nfe) {
                        }
                        if(idUpper != -1) {
                            // The listed ids all map to weather_day10; any other number leaves
                            // icon null, and the var attribute is used instead.
                            switch (idUpper) {
                                case 762: icon = "weather_day10"; break;
                                case 771: icon = "weather_day10"; break;
                                case 781: icon = "weather_day10"; break;
                                case 900: icon = "weather_day10"; break;
                                case 901: icon = "weather_day10"; break;
                                case 902: icon = "weather_day10"; break;
                                case 960: icon = "weather_day10"; break;
                                case 961: icon = "weather_day10"; break;
                                case 962: icon = "weather_day10"; break;
                            }
                        }                       
                        if(icon == null) {
                            String iconId = attrs.getNamedItem("var").getNodeValue();
                            if(!TextUtils.isEmpty(iconId)) {
                                // the service's codes 01, 02, 03, 04, 09, 10, 11, 13 and 50 are the icons 01 to 09
                                iconId = "0" + (Arrays.asList("01", "02", "03", "04", "09", "10", "11", "13", "50")
                                        .indexOf(iconId.substring(0, 2)) + 1) + iconId.substring(2);
                                // For var "10d", "10" sits at index 5, so iconId becomes "06d" and
                                // the icon weather_day06, while "10n" gives "06n" and
                                // weather_night06. A code not in the list gives index -1, hence
                                // "00..." and the weather_day09 fallback, the same icon "50"
                                // reaches through "09".
                                if(iconId.charAt(1) == '0') {
                                    icon = "weather_day09";
                                } else {
                                    // Only codes 01, 02 and 06 have night variants; every other
                                    // night code uses the day icon.
                                    if("01n".equals(iconId) || "02n".equals(iconId) || "06n".equals(iconId)) {
                                        icon = "weather_night0" + iconId.charAt(1);
                                    } else {
                                        icon = "weather_day0" + iconId.charAt(1);
                                    }
                                }
                            }
                        }
                    } else if("temperature".equals(name)) {
                        NamedNodeMap attrs = fact.getAttributes();
                        // Only the day and night attributes of the temperature element are read.
                        temperatureDay =  Float.parseFloat(attrs.getNamedItem("day").getNodeValue());
                        temperatureNight =  Float.parseFloat(attrs.getNamedItem("night").getNodeValue());                                
                    }   
                }
                DataController.setWeatherTemperatureDay(preferences, date, temperatureDay);
                DataController.setWeatherTemperatureNight(preferences, date, temperatureNight);
                DataController.setWeatherIcon(preferences, date, icon);                            
                // One stored day is enough to cancel the retry alarm.
                rescheduleAlarm = false;
            }
            // Sent even when the forecast element held no time elements.
            DataController.sendUpdateBroadcast(getApplicationContext());
        } else {
            // Reached only when doc is null, meaning the request failed or threw; the helper also
            // posts the wireless settings notification when the device is offline.
            if(checkAndShowNetworkNotification(this)) {
                rescheduleAlarm = true;
            }            
        }
        if(rescheduleAlarm) {
            AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
            // Wakes the device half an hour from now to start this service again; request code -2
            // with FLAG_ONE_SHOT lets the PendingIntent be used only once.
            am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, 
                    PendingIntent.getService(this, -2, new Intent(this, getClass()), PendingIntent.FLAG_ONE_SHOT));
        }
    }
}
