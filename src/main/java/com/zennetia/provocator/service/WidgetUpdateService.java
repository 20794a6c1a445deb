/*
 * Redraws every placed instance of WidgetProvider's widget and makes sure TelephonyService is
 * running. Each intent is handled on the IntentService worker thread: the action decides whether
 * widgets are drawn in their trial-expired state, and afterwards the telephony service is started
 * if the ActivityManager does not list it.
 */
package com.zennetia.provocator.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public final class WidgetUpdateService extends IntentService {
    
    public static final String ACTION_UPDATE_SECOND = "com.zennetia.provocator.UPDATE_SECOND";
    public static final String ACTION_UPDATE_ON_TRIAL_EXPIRED = "com.zennetia.provocator.TRIAL_EXPIRED";

	public WidgetUpdateService() {
		super("WidgetUpdateService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	    // Any action other than TRIAL_EXPIRED, including ACTION_UPDATE_SECOND or a null action,
	    // draws the normal state.
	    boolean isTrialExpired = ACTION_UPDATE_ON_TRIAL_EXPIRED.equals(intent.getAction());
        ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);            
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        for (int appWidgetId : appWidgetIds) {
            WidgetProvider.updateWidget(appWidgetManager, getApplicationContext(), appWidgetId, isTrialExpired);
        }
        // Brings TelephonyService back if it was stopped; while it runs, startService is skipped.
        if(!isServiceRunning(this, TelephonyService.class.getName())) {
            startService(new Intent(this, TelephonyService.class));
        }
	}
	
	/**
	 * Integer.MAX_VALUE asks for the whole list, and only the class name of each service's
	 * ComponentName is compared, not its package.
	 */
	public static boolean isServiceRunning(Context context, final String className) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> runningServices = am.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo runningServiceInfo : runningServices) {
            if(runningServiceInfo.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
	 }	
}
