/*
 * Forwards phone state broadcasts to CallState, which other receivers and the accessibility
 * service query through CallState.isActive. A broadcast gets through only when its action is the
 * phone-state action and the call preference is on. It also needs the ringer-mode and profile
 * time-range checks not to block it, and NumberFilter to accept the incoming number. The state
 * string from the intent is handed to handleState as it is.
 */
package com.meltevel.flashblink.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.NumberFilter;
import com.meltevel.flashblink.RingerProfile;
import com.meltevel.flashblink.flash.CallState;

/**
 * Passes phone state changes to CallState when the call preference is on, no ringer-mode or
 * time-range check blocks it, and NumberFilter accepts the number.
 */
public class CallReceiver extends BroadcastReceiver {

    private String logTag = "CallReceiver";

    /**
     * Static context shared across instances, set at the start of each onReceive and read by both
     * helpers.
     */
    private static Context appContext;

    public Boolean callEnabled = false;
    private Boolean callBlinkEnabled = false;

    public CallReceiver() {
    }

    /**
     * True when RingerProfile refuses an alert in the current ringer mode under the silent and
     * vibrate preferences.
     */
    public boolean isRingerModeQuiet() {

        return !RingerProfile.getInstance(appContext).isAlertAllowed(
                AppPreferences.getInstance(appContext).isIfSilentMode()
                , AppPreferences.getInstance(appContext).isIfVibrationMode());

    }

    public boolean isInProfileTimeRange() {
        return AppPreferences.getInstance(appContext).isInProfileTimeRange();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Stored before any check because both helpers depend on it.
        appContext = context;

        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            Log.d(logTag, "Phone State Changed");
            callBlinkEnabled = AppPreferences.getInstance(appContext).isForCall();
            if (callBlinkEnabled && !isRingerModeQuiet() && !isInProfileTimeRange()) {
                // The number extra is absent for some call states, so isContactAllowed can be
                // handed null.
                String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                Boolean result = NumberFilter.getInstance(appContext).isContactAllowed(number);
                if (result) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    // Every state change goes through the same checks, not only ringing, so
                    // CallState sees only the changes that passed them.
                    CallState.getInstance(appContext).handleState(state);
                } else
                    Log.d(logTag, "Ignore number");

            }

        }
    }


}
