/*
 * Records which app the user picked from a system chooser by saving the chosen component's package
 * name in the "kb" preferences.
 */
package com.bramenia.mub;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Stores the package of the app the user picked in the UPI chooser.
 * */
public class UpiChosenReceiver extends BroadcastReceiver {

    static final String K_UPI_APP = "pending_upi_app";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        ComponentName chosen = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        // A broadcast without the chosen component leaves any earlier stored package unchanged.
        if (chosen == null) return;
        ctx.getSharedPreferences("kb", Context.MODE_PRIVATE)
           .edit().putString(K_UPI_APP, chosen.getPackageName()).apply();
    }
}
