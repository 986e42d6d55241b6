/*
 * Driven by the phone-state strings passed to handleState, it tracks a call in the static active
 * flag, and mirrors it in CameraPreview.callActive while ringing. ringing stays true from a ring
 * until an answer or a hang-up. RINGING then IDLE counts as missed and, if that alert is on, arms
 * the missed-call repeat; RINGING, OFFHOOK, IDLE does not. blinking records whether this class
 * started the flash, so ending a call never stops a blink it did not start.
 */
package com.meltevel.flashblink.flash;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.BlinkSource;
import com.meltevel.flashblink.CameraPreview;
import com.meltevel.flashblink.RepeatAlertScheduler;
import com.meltevel.flashblink.services.CameraManager;

/**
 * Follows the phone state: a ring starts the call blink, answering or hanging up stops it, and a
 * ring that was never answered starts the missed-call repeat.
 */
public class CallState {

    private static CallState instance;
    private static boolean active = false;
    private final Context context;
    private boolean ringing = false;
    private boolean blinking = false;

    private CallState(Context context) {
        this.context = context;
    }

    public static CallState getInstance(Context context) {
        if (instance == null) {
            instance = new CallState(context.getApplicationContext());
        }
        return instance;
    }

    public static boolean isActive() {
        return active;
    }

    public void handleState(String state) {
        if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            active = true;
            ringing = true;
            CameraPreview.callActive = true;
            // A ring while the camera is busy gets no blink, and blinking stays false.
            if (CameraManager.getInstance().getState() == CameraManager.STATE_IDLE) {
                FlashController flashController = FlashController.getInstance(context);
                flashController.setEvent(BlinkSource.modeCall);
                flashController.startFlash();
                blinking = true;
            }
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
            active = true;
            // Clearing ringing here is what keeps an answered call from counting as missed.
            ringing = false;
            stopBlink();
        } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            active = false;
            stopBlink();
            AppPreferences preferences = AppPreferences.getInstance(context);
            if (ringing && preferences.isAlertMissedCall()) {
                // The repeat interval, in minutes, comes from the call repeat preference.
                RepeatAlertScheduler.getInstance(context).startMissedCallTimer(preferences.getTriggerRepeatAlertCall());
            }
            ringing = false;
        }
    }

    private void stopBlink() {
        CameraPreview.callActive = false;
        if (blinking) {
            FlashController.getInstance(context).stopFlash();
            blinking = false;
        }
    }
}
