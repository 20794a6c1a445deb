/*
 * Keeps a started service alive that reports signal strength and battery events. onStartCommand
 * fetches the TelephonyManager on first use, attaches the stateListener when a SIM is not absent,
 * and registers batteryStateReceiver once, guarded by isReceiverRegistered. onDestroy detaches
 * both and clears the flag. Each signal callback converts the platform reading to a 0 to 100 scale
 * and hands it to DataController.updateSignalStrength, while a missing SIM is reported as -1.
 */
package com.zennetia.provocator.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.zennetia.provocator.receiver.BatteryStateReceiver;
import com.zennetia.provocator.util.DataController;

public final class TelephonyService extends Service {
    
    private TelephonyManager telephonyManager;
    /**
     * Guards registerReceiver because onStartCommand runs for every start request, not just the
     * first, and onDestroy resets it after unregistering.
     */
    private boolean isReceiverRegistered = false;
    
    private final PhoneStateListener stateListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength prmSignalStrength) {
            super.onSignalStrengthsChanged(prmSignalStrength);            
            int signalStrength;
            // GSM readings fall into fixed steps of 0, 10, 30, 55 or 80, so the GSM path never
            // reports 100; for example asu 10 matches the >= 8 branch and gives 55.
            if (prmSignalStrength.isGsm()) {
                int asu = prmSignalStrength.getGsmSignalStrength();
                // 99 is the platform's value for an unknown GSM reading and is treated like no
                // signal.
                if(asu <= 2 || asu == 99) {
                    signalStrength = 0;
                } else if(asu >= 12) {
                    signalStrength = 80;
                } else if(asu >= 8) {
                    signalStrength = 55;
                } else if(asu >= 5) {
                    signalStrength = 30;
                } else {
                    signalStrength = 10;
                }                
            } else {
                int dbm = prmSignalStrength.getCdmaDbm();
                if (dbm <= -113){
                    signalStrength = 0;
                } else if (dbm >= -51) {
                    signalStrength = 100;
                } else {
                    // Linear between -113 and -51 dBm, a 62 dB span; for example -82 dBm gives (31
                    // / 62) * 100 = 50, and the int cast truncates any fraction.
                    signalStrength = (int) ((dbm + 113) / 62F * 100F);
                }
            }
            DataController.updateSignalStrength(TelephonyService.this.getApplicationContext(), signalStrength);
        }
    };
    
    private final BatteryStateReceiver batteryStateReceiver = new BatteryStateReceiver();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service runs only through startService, as
        // WidgetUpdateService does.
        return null;
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(telephonyManager == null) {
            telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        }
        // The listener is attached only when the SIM state is not ABSENT; separately, -1 is
        // written when DataController finds no SIM, a value outside the 0 to 100 range the
        // listener produces.
        if(telephonyManager.getSimState() != TelephonyManager.SIM_STATE_ABSENT) {
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }
        if(!DataController.isSimCardPresent(this)) {
            DataController.updateSignalStrength(this, -1);
        }
        if(!isReceiverRegistered) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(Intent.ACTION_BATTERY_LOW);
            intentFilter.addAction(Intent.ACTION_BATTERY_OKAY);
            intentFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            intentFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            registerReceiver(batteryStateReceiver, intentFilter);
            isReceiverRegistered = true;
        }
        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // instance starts with fresh fields, so the listener and receiver are registered again.
        return START_STICKY;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        unregisterReceiver(batteryStateReceiver);
        isReceiverRegistered = false;
    }
}
