/*
 * Drives the Robolectric application the way Android would on a device, as shared helpers for the
 * app's tests. It sends the sticky battery intent, places widgets through the shadow
 * AppWidgetManager, opens the configure activity, sends broadcasts and runs the service starts the
 * app recorded, idling the main looper after each step so queued work lands before assertions.
 * Started services that are not IntentServices stay in a static map keyed by class name, so later
 * starts reach the same instance until stopService. serverAt replaces HttpRequest's connection
 * factory so requests reach a local port, and the alarm helpers find scheduled alarms by action or
 * target class and fire them.
 */
package com.zennetia.provocator;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.github.kevinsawicki.http.HttpRequest;
import com.zennetia.provocator.activity.SettingsActivity;
import com.zennetia.provocator.service.WidgetProvider;
import com.zennetia.provocator.stub.ForecastServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The host's part, played as Android plays it on a device: battery, widget, services. */
public final class Host {

    /**
     * Live non-IntentService controllers keyed by full class name, so a second start reaches the
     * same instance the way the system reuses a running service.
     */
    private static final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * The application the map belongs to; each test gets a fresh application, and comparing
     * against it lets runService drop controllers left from an earlier test.
     */
    private static Application runningFor;

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The sticky battery intent that a device always holds. */
    public static void battery(int level, int scale) {
        // Sticky, so receivers registered later still get the last battery state; level 45 with
        // scale 50 is read as 90 percent in IndicatorsTest.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
        // Idling runs the receivers queued on the main looper before the caller checks stored
        // values.
        shadowMainLooper().idle();
    }

    /** The setting that points the app's requests at a port of this machine and trusts the stand-in's key. */
    public static void serverAt(final int port) throws Exception {
        // Built once per call from ForecastServer's SSL context and reused for every connection
        // the factory opens.
        final SSLSocketFactory tls = ForecastServer.sslContext().getSocketFactory();
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() {
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                // Keeps the protocol and path with query from the app's URL but swaps host and
                // port, so any HTTPS or HTTP request reaches the local server.
                URLConnection connection = new URL(url.getProtocol(), "127.0.0.1", port, url.getFile()).openConnection();
                // Only HTTPS connections get the socket factory; a plain HTTP connection goes out
                // as opened.
                if (connection instanceof HttpsURLConnection) {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(tls);
                }
                return (HttpURLConnection) connection;
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                // The proxy is ignored, so proxied requests take the same local route.
                return create(url);
            }
        });
    }

    /** Places a widget of WidgetProvider as a home screen does, which runs its onUpdate. */
    public static int placeWidget() {
        // A battery intent is posted first, so the widget's first update has a level to show: 80
        // of 100.
        battery(80, 100);
        // The shadow calls the provider's onUpdate and returns the new widget id, which widget(id)
        // and openSettings take.
        return shadowOf(AppWidgetManager.getInstance(app())).createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    /** Opens the settings screen for a widget, as a launcher opens the configure activity. */
    public static SettingsActivity openSettings(int widgetId) {
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(app(), SettingsActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // setup runs create, start and resume, so the screen has bound its views before the
        // returned activity is used.
        return Robolectric.buildActivity(SettingsActivity.class, configure).setup().get();
    }

    public static View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(id);
    }

    /** Sends a broadcast through the manifest's receivers. */
    public static void broadcast(Intent intent) {
        app().sendBroadcast(intent);
        shadowMainLooper().idle();
    }

    /** Runs the services that the app asked to start, as the system would; returns their names. */
    public static List<String> runStartedServices() {
        List<String> ran = new ArrayList<String>();
        Intent intent;
        // Stops after 40 runs even if starts remain, so services that keep starting each other
        // cannot loop forever; each run may record new starts, which the loop then picks up.
        while (ran.size() < 40 && (intent = shadowOf(app()).getNextStartedService()) != null) {
            runService(intent);
            ran.add(intent.getComponent().getShortClassName());
        }
        return ran;
    }

    /** Takes the recorded requests to start a service without running them; returns their names. */
    public static List<String> takeStartedServices() {
        List<String> started = new ArrayList<String>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            started.add(intent.getComponent().getShortClassName());
        }
        return started;
    }

    /** Runs a service as the system does: a started Service keeps running, an IntentService ends. */
    @SuppressWarnings("unchecked")
    public static void runService(Intent intent) {
        // Identity comparison: a new application object means a new test, so stale controllers are
        // cleared before any lookup.
        if (runningFor != app()) {
            running.clear();
            runningFor = app();
        }
        // Looked up by the full class name, the same key used by put and by stopService.
        ServiceController<? extends Service> service = running.get(intent.getComponent().getClassName());
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // An IntentService is built, handles the intent once and is not kept, matching how it
            // stops after its work.
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<IntentService>) type, intent).create().handleIntent();
            } else if (service == null) {
                // First start of a plain Service: create, then onStartCommand with flags 0 and
                // start id 1; the controller is kept for later starts.
                service = Robolectric.buildService((Class<Service>) type, intent).create().startCommand(0, 1);
                running.put(type.getName(), service);
            } else {
                // Later starts deliver the new intent to the existing instance without another
                // create.
                service.withIntent(intent).startCommand(0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // Idling lets work the service posted to the main looper finish before the caller asserts.
        shadowMainLooper().idle();
    }

    public static void stopService(Class<? extends Service> type) {
        // Takes the controller out of the map and destroys it, so a later runService creates a new
        // instance.
        running.remove(type.getName()).destroy();
    }

    public static AlarmManager alarmManager() {
        return (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The scheduled alarm whose pending intent has this action or targets this class, or null. */
    public static ScheduledAlarm alarm(String actionOrClass) {
        for (ScheduledAlarm alarm : shadowOf(alarmManager()).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // An alarm matches when its saved intent's action equals the argument, or when it has
            // a component whose class name does; the first match in the shadow's list is returned.
            if (actionOrClass.equals(intent.getAction())
                    || intent.getComponent() != null && actionOrClass.equals(intent.getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires an alarm as the system does: sends its pending intent and runs what that starts. */
    public static void fire(String actionOrClass) throws PendingIntent.CanceledException {
        // Throws NullPointerException when no alarm matches, since alarm returns null.
        alarm(actionOrClass).operation.send();
        shadowMainLooper().idle();
        // Services started by the pending intent, or by receivers it reached, are run as well, so
        // one call covers the whole chain.
        runStartedServices();
    }

    public static List<ScheduledAlarm> shadowAlarms() {
        return shadowOf(alarmManager()).getScheduledAlarms();
    }

    public static void clearAlarms() {
        for (ScheduledAlarm alarm : shadowAlarms()) {
            // Cancelling by the pending intent takes the alarm off the shadow's list.
            alarmManager().cancel(alarm.operation);
        }
    }

    /** The name of the drawable that an ImageView shows, or null. */
    public static String drawable(View root, int id) {
        Drawable drawable = ((ImageView) root.findViewById(id)).getDrawable();
        // A drawable set by resource keeps its creating id in the shadow; no drawable gives 0, and
        // both lead to null below.
        int res = drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
        // Resource entry names such as "toggle_on" let tests compare drawables as strings.
        return res <= 0 ? null : app().getResources().getResourceEntryName(res);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static int child(View root, int id) {
        return ((ViewFlipper) root.findViewById(id)).getDisplayedChild();
    }

    public static boolean visible(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** What a person sees: each shown view with an id, its text or drawable. */
    public static void describe(View view, StringBuilder out) {
        // Hidden or gone views and their whole subtree are left out, as a person would not see
        // them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without an id are not printed but are still walked for children below.
        if (view.getId() != View.NO_ID) {
            String name = app().getResources().getResourceEntryName(view.getId());
            if (view instanceof ViewFlipper) {
                out.append(name).append(": child ").append(((ViewFlipper) view).getDisplayedChild()).append('\n');
            } else if (view instanceof ImageView) {
                out.append(name).append(": ").append(drawable(view, view.getId())).append('\n');
            } else if (view instanceof TextView) {
                out.append(name).append(": \"").append(((TextView) view).getText()).append("\"\n");
            }
        }
        // A flipper shows only its current child, so only that child is described; other groups
        // are walked in child order.
        if (view instanceof ViewFlipper) {
            describe(((ViewFlipper) view).getCurrentView(), out);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private Host() {
    }
}
