/*
 * Delays a blink for an SMS or for another app's notification by posting runnables to one
 * main-thread handler that every instance shares. A new start or a static stop therefore cancels
 * whatever any earlier instance left pending. Each start cancels its own kind first, so at most
 * one pending SMS blink exists at a time, and at most one third-party blink with its limit. The
 * blink itself starts only when CameraManager reports the camera idle.
 */
package com.meltevel.flashblink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meltevel.flashblink.flash.FlashController;
import com.meltevel.flashblink.services.CameraManager;

/**
 * Starts a mode's blink on the main thread after a delay; a third-party blink is also stopped
 * after a time limit if it is still running.
 */
public class AlertScheduler {

    /**
     * Static, like the pending runnables below, so the static stop methods can reach what an
     * earlier instance posted.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static Runnable pendingSms;
    private static Runnable pendingThirdParty;
    private static Runnable thirdPartyLimit;
    private final Context context;
    private final String mode;

    private AlertScheduler(Context context, String mode) {
        this.context = context;
        this.mode = mode;
    }

    public static AlertScheduler getInstance(Context context, String mode) {
        return new AlertScheduler(context.getApplicationContext(), mode);
    }

    public void startSmsAlert(int seconds) {
        stopSmsAlert();
        pendingSms = new Runnable() {
            @Override
            public void run() {
                startBlink();
            }
        };
        // The delay is in seconds, so 5 becomes 5000 ms; the long multiplier keeps large values
        // from overflowing int.
        handler.postDelayed(pendingSms, seconds * 1000L);
    }

    public void startThirdPartyAlert(int delaySeconds, final int limitSeconds) {
        stopThirdPartyAlert();
        thirdPartyLimit = new Runnable() {
            @Override
            public void run() {
                FlashController.getInstance(context).stopFlash();
            }
        };
        pendingThirdParty = new Runnable() {
            @Override
            public void run() {
                if (startBlink()) {
                    // The limit is armed only once the blink has really started; with a 60-second
                    // limit, stopFlash runs 60000 ms after the blink began.
                    handler.postDelayed(thirdPartyLimit, limitSeconds * 1000L);
                }
            }
        };
        handler.postDelayed(pendingThirdParty, delaySeconds * 1000L);
    }

    public static void stopSmsAlert() {
        handler.removeCallbacks(pendingSms);
    }

    public static void stopThirdPartyAlert() {
        handler.removeCallbacks(pendingThirdParty);
        handler.removeCallbacks(thirdPartyLimit);
    }

    /**
     * The camera may have been taken while the alert waited; the blink is then dropped.
     */
    private boolean startBlink() {
        if (CameraManager.getInstance().getState() != CameraManager.STATE_IDLE) {
            return false;
        }
        FlashController flashController = FlashController.getInstance(context);
        flashController.setEvent(mode);
        flashController.startFlash();
        return true;
    }
}
