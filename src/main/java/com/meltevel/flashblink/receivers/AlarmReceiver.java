/*
 * Turns alarm broadcasts into a start or stop of the flash blink. Each broadcast reads the alarm
 * preference again, then checks the ringer mode, the profile time range and an active call, in
 * that order, before it looks at the action. Done, snooze, killed and cancel-snooze actions set
 * CameraPreview.stopRequested. Any other action starts an alarm blink through AlertScheduler, but
 * only when CameraManager reports the camera idle.
 */
package com.meltevel.flashblink.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.AlertScheduler;
import com.meltevel.flashblink.BlinkSource;
import com.meltevel.flashblink.CameraPreview;
import com.meltevel.flashblink.RingerProfile;
import com.meltevel.flashblink.flash.CallState;
import com.meltevel.flashblink.services.CameraManager;

/**
 * Starts or stops the alarm blink from alarm broadcasts, only when the alarm preference is on and
 * none of the ringer-mode, time-range or active-call checks blocks it.
 */
public class AlarmReceiver extends BroadcastReceiver {

    private String logTag = "AlarmReceiver";
    /**
     * Static, so every instance shares the last context stored by onReceive, and the helper checks
     * below read it.
     */
    private static Context appContext;
    private String action;

    private Boolean alarmEnabled = false;

    public AlarmReceiver() {
        super();

    }

    /**
     * True when RingerProfile refuses an alert in the current ringer mode, given whether the user
     * allows alerts in silent and vibrate modes.
     */
    public boolean isRingerModeQuiet() {

        return !RingerProfile.getInstance(appContext).isAlertAllowed(
                AppPreferences.getInstance(appContext).isIfSilentMode()
                , AppPreferences.getInstance(appContext).isIfVibrationMode());

    }

    public boolean isInProfileTimeRange() {
        return AppPreferences.getInstance(appContext).isInProfileTimeRange();
    }

    /**
     * Blocks only when the user chose to suppress flashes during calls and CallState reports a
     * call in progress.
     */
    public boolean isCallActive() {
        boolean isActive = false;
        if (AppPreferences.getInstance(appContext).isDuringCallFlash() && CallState.isActive()) {
            Log.d(logTag, "Call is Active: Notification canceled ");
            isActive = true;
        }
        return isActive;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Must be stored before the checks on the next lines, because each helper reads
        // appContext.
        appContext = context;

        alarmEnabled = AppPreferences.getInstance(appContext).isForAlarm();
        Log.d(logTag, "Alarm State Changed");
        if (alarmEnabled && !isRingerModeQuiet() && !isInProfileTimeRange() && !isCallActive()) {
            action = intent.getAction();
            // Any action not named here, including an unknown one, is treated as an alarm going
            // off and starts a blink.
            if ("com.android.deskclock.ALARM_DONE".equals(action) || "com.android.deskclock.ALARM_SNOOZE".equals(action) || "alarm_killed".equals(action) || "cancel_snooze".equals(action)) {
                Log.d(logTag, "Alarm done/snooze");
                CameraPreview.stopRequested = true;
            } else {
                Log.d(logTag, "Alarm Alert");
                try {
                    // Starting only from the idle state keeps a blink or torch that already holds
                    // the camera from being cut off. The alert gets a fixed argument of 2, while
                    // the SMS path passes a preference value.
                    if (CameraManager.getInstance().getState() == CameraManager.STATE_IDLE)
                        AlertScheduler.getInstance(appContext, BlinkSource.modeAlarm).startSmsAlert(2);
                    else
                        Log.d(logTag, "Notification Stopped Camera is already in use");
                } catch (Exception e) {
                    // A failure from CameraManager or AlertScheduler is only printed, so the
                    // broadcast ends without a blink.
                    e.printStackTrace();
                }
            }
        }


    }


}
