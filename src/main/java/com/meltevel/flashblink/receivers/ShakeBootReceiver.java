/*
 * Starts ShakeService after boot and on screen on or off, passing a screenOff extra that tells the
 * service whether to release or register its shake sensor. ShakeService also registers this class
 * at runtime to receive the screen broadcasts.
 */
package com.meltevel.flashblink.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltevel.flashblink.services.ShakeService;

public class ShakeBootReceiver extends BroadcastReceiver {

    private String logTag = "ShakeBootReceiver";
    private Context context;

    private void startShakeService(final boolean screenOff) {
        // The thread reads the context field only when it runs, after onReceive has already stored
        // it.
        Thread thread = new Thread() {
            @Override
            public void run() {
                Log.d(logTag, "startService()");
                Intent serviceIntent = new Intent(context, ShakeService.class);
                serviceIntent.putExtra("screenOff", screenOff);
                ShakeService.startServiceCompat(context, serviceIntent);
            }
        };
        thread.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            // Boot and screen-on both pass false, so the service keeps or registers its sensor,
            // and only screen-off passes true.
            startShakeService(false);
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            startShakeService(true);
        }
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            startShakeService(false);
        }

    }

}
