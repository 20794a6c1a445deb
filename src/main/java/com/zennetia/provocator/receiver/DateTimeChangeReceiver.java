/*
 * Logs the received action and starts WidgetUpdateService without an action, so every broadcast
 * delivered here triggers the same widget refresh, whichever date or time change it reports.
 */
package com.zennetia.provocator.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zennetia.provocator.App;
import com.zennetia.provocator.service.WidgetUpdateService;

/**
 * This class handles date and time change broadcasts from android system.
 */
public final class DateTimeChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        App.log("(DateTimeChangeReceiver:onReceive) " + intent.getAction());
        context.startService(new Intent(context, WidgetUpdateService.class));
    }
}
