/*
 * On each broadcast it receives, it discards the stored server time offset and then reschedules
 * the server time sync, in that order.
 */
package com.brideto.cashbox.model.general;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppLog;

import app.devices.printing.ServerTimeSync;

public class SystemClockBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debugTagged("Speedy", "SystemClockBroadcastReceiver has been called");
        ServerTimeSync.resetTimeOffset();
        ServerTimeSync.rescheduleSync();
    }
}
