/*
 * Keeps one self-reposting runnable per alert kind on a main-thread handler. It first fires after
 * the given minutes and then every same interval. Each run checks that the matching preference
 * switch is still on, reposts itself, and then blinks only if the camera is idle; a busy camera
 * skips that round but keeps the cycle going. Starting a timer cancels the previous one of the
 * same kind, and the stop methods remove the stored runnable.
 */
package com.meltevel.flashblink;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.flash.FlashController;
import com.meltevel.flashblink.services.CameraManager;

/**
 * Repeats the unread-SMS and missed-call blinks every few minutes until they are stopped.
 */
public class RepeatAlertScheduler {

    private static RepeatAlertScheduler instance;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable smsRepeat;
    /**
     * Kept so the stop methods can remove the exact runnable that reposts itself.
     */
    private Runnable missedCallRepeat;

    private RepeatAlertScheduler(Context context) {
        this.context = context;
    }

    public static RepeatAlertScheduler getInstance(Context context) {
        if (instance == null) {
            instance = new RepeatAlertScheduler(context.getApplicationContext());
        }
        return instance;
    }

    public void startSmsTimer(int minutes) {
        stopSmsTimer();
        smsRepeat = repeat(BlinkSource.modeUnreadSmsAlert, minutes);
    }

    public void stopSmsTimer() {
        handler.removeCallbacks(smsRepeat);
    }

    public void startMissedCallTimer(int minutes) {
        stopMissedCallTimer();
        missedCallRepeat = repeat(BlinkSource.modeMissedCallAlert, minutes);
    }

    public void stopMissedCallTimer() {
        handler.removeCallbacks(missedCallRepeat);
    }

    /**
     * Returns the runnable it posted; callers store it because removeCallbacks matches by
     * identity. Five minutes gives a 300000 ms interval.
     */
    private Runnable repeat(final String mode, final int minutes) {
        Runnable blink = new Runnable() {
            @Override
            public void run() {
                AppPreferences preferences = AppPreferences.getInstance(context);
                // A switch turned off since the repeat was armed ends it.
                if (BlinkSource.modeMissedCallAlert.equals(mode) ? !preferences.isAlertMissedCall()
                        : !preferences.isAlertUnreadSms()) {
                    return;
                }
                // Posted again first, so a stop from the blink that starts below cancels it.
                handler.postDelayed(this, minutes * 60000L);
                if (CameraManager.getInstance().getState() == CameraManager.STATE_IDLE) {
                    FlashController flashController = FlashController.getInstance(context);
                    flashController.setEvent(mode);
                    flashController.startFlash();
                }
            }
        };
        handler.postDelayed(blink, minutes * 60000L);
        return blink;
    }
}
