/*
 * Starts an SMS blink, and optionally a repeat reminder, when a text arrives. After the action
 * check it runs the SMS preference, ringer-mode, profile time-range and active-call checks in
 * order. It then takes the sender address from the message PDUs and has NumberFilter check it. An
 * accepted sender gets a blink from AlertScheduler only if the camera is idle, and gets a
 * RepeatAlertScheduler timer when the unread-SMS preference is on. Each scheduler call has its own
 * try block, so a failure in the first does not stop the second.
 */
package com.meltevel.flashblink.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.AlertScheduler;
import com.meltevel.flashblink.BlinkSource;
import com.meltevel.flashblink.NumberFilter;
import com.meltevel.flashblink.RepeatAlertScheduler;
import com.meltevel.flashblink.RingerProfile;
import com.meltevel.flashblink.flash.CallState;
import com.meltevel.flashblink.services.CameraManager;

public class SmsReceiver extends BroadcastReceiver {

    private String logTag = "SmsReceiver";
    /**
     * Static context shared across instances, set at the start of each onReceive and read by the
     * helpers.
     */
    private static Context appContext;

    private Boolean smsEnabled = false;

    public SmsReceiver() {
        super();
    }

    /**
     * True when RingerProfile refuses an alert in the current ringer mode, given the silent and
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

    /**
     * Blocks only when the during-call preference is set and CallState reports a call in progress.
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
        appContext = context;
        if ("android.provider.Telephony.SMS_RECEIVED".equals(intent.getAction())) {
            Log.d(logTag, "SMS received");

            smsEnabled = AppPreferences.getInstance(appContext).isForSms();

            // The checks short-circuit, so with the SMS preference off no ringer, time or call
            // check runs.
            if (smsEnabled && !isRingerModeQuiet() && !isInProfileTimeRange() && !isCallActive()) {
                Log.d(logTag, "Starting SMS Blink");
                // Every part of a long message comes from the same sender, so the last part's address
                // is kept; with no extras it stays empty and the empty string still goes to the filter.
                String senderAddress = "";
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object[] pdu = (Object[]) bundle.get("pdus");
                    // The array is sized to the PDU count, so a three-part message builds three
                    // SmsMessage objects, one per raw byte PDU.
                    SmsMessage[] msgs = new SmsMessage[pdu.length];
                    for (int i = 0; i < msgs.length; i++) {
                        msgs[i] = SmsMessage.createFromPdu((byte[]) pdu[i]);
                        senderAddress = msgs[i].getOriginatingAddress();
                    }

                } else
                    Log.i(logTag, "bundle is null ");

                // The same filter as calls, so a sender it blocks for calls is also blocked here.
                Boolean result = NumberFilter.getInstance(appContext).isContactAllowed(senderAddress);
                if (result) {

                    try {
                        // The idle check keeps a running blink or torch from being cut off. The
                        // blink length comes from the new-SMS trigger preference.
                        if (CameraManager.getInstance().getState() == CameraManager.STATE_IDLE)
                            AlertScheduler.getInstance(appContext, BlinkSource.modeSms).startSmsAlert(AppPreferences.getInstance(appContext).getTriggerNewSms());
                        else
                            Log.d(logTag, "SMS notification Stopped Camera is already in use");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Runs whether or not the immediate blink started, so a busy camera still
                    // leaves a reminder scheduled.
                    if (AppPreferences.getInstance(appContext).isAlertUnreadSms()) {
                        Log.d(logTag, "SMS repeat alert set");
                        try {
                            // The timer interval comes from the repeat-alert trigger preference.
                            // An exception is printed and nothing else happens.
                            RepeatAlertScheduler.getInstance(appContext).startSmsTimer(AppPreferences.getInstance(appContext).getTriggerRepeatAlertSms());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else
                    Log.d(logTag, "Ignore number");
            }
        }
    }

}
