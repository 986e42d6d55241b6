/*
 * Drives the camera's flash LED as a notification light from inside a SurfaceView. setMode stores
 * a mode string and registers the view for surface callbacks. surfaceCreated then opens the
 * camera, and surfaceChanged starts the preview and picks per-mode timings from AppPreferences. It
 * then either lights the torch steadily or starts a worker thread that toggles the torch for
 * flashCount cycles. Static fields carry the timings, the stop flag and the current thread between
 * this view, that thread and other classes. Each path ends in turnOffAndRelease, run on the worker
 * thread or posted to the UI thread through finishOnUiThread.
 */
package com.meltevel.flashblink;

import android.content.Context;
import android.database.Cursor;
import android.hardware.Camera;
import android.net.Uri;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.flash.FlashController;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
    String tag = "CameraPreview";
    /**
     * Holds the thread most recently built by createFlashThread or createTestThread; each build
     * replaces it, and the caller starts it right after.
     */
    public static Thread flashThread;
    private Camera camera;
    private Camera.Parameters cameraParams;
    /**
     * Cleared at the start of startFlashing; the flash loops test it before each cycle, so setting
     * it ends flashing after the current cycle.
     */
    public static boolean stopRequested = false;
    private SurfaceHolder surfaceHolder;
    /**
     * Milliseconds. Being static, these keep their last values, so a branch that skips loading
     * them flashes with whatever an earlier alert left here.
     */
    public static int flashOffMillis, flashOnMillis;
    public static int flashCount;
    public String mode;
    /**
     * In CALL mode the loop copies its negation into stopRequested each cycle, so flashing ends
     * once this is false.
     */
    public static boolean callActive;
    /**
     * Loaded from the isScreenOff preference; while false, both screen checks return false and
     * never suppress flashing.
     */
    private boolean screenCheckEnabled = false;
    private Context context;
    private FlashController flashController;

    // constructor
    public CameraPreview(Context con, AttributeSet attrs) {
        super(con, attrs);
        context = con;
    }

    /**
     * The mode string is parsed with valueOf, so a string matching no constant throws
     * IllegalArgumentException, which startFlashing only logs.
     */
    public enum FlashMode {REGULAR, CALL, SMS, ALARM, THIRDPARTYAPPS, CONTACTSFILTER, MISSEDCALLALERT, UNREADSMSALERT, TORCH, TORCHWIDGET, TEST, NONE}

    // add surface callbacks to view
    public void setMode(String m) {
        mode = m;
        surfaceHolder = getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * Expects camera and cameraParams from openCamera. The preview is attached and started before
     * any flash mode is set, and any exception below is only logged, leaving the camera open.
     */
    private void startFlashing(SurfaceHolder sHolder) {
        try {
            stopRequested = false;

            camera.setPreviewDisplay(sHolder);
            camera.startPreview();
            screenCheckEnabled = AppPreferences.getInstance(context).isScreenOff();
            flashController = FlashController.getInstance(context);
            switch (FlashMode.valueOf(mode)) {
                case CALL:
                    Log.d(tag, "CALL");
                    // When isConfigDisabled is true the call timings are not loaded, so the static
                    // values already set are used.
                    if (!this.isConfigDisabled()) {
                        flashOnMillis = AppPreferences.getInstance(context).getAfterFlashOnPauseCall();
                        flashOffMillis = AppPreferences.getInstance(context).getAfterFlashOffPauseCall();
                        flashCount = AppPreferences.getInstance(context).getNofCall();
                    }
                    createFlashThread();
                    flashThread.start();
                    break;

                case SMS:
                    Log.d(tag, "SMS");
                    if (!this.isConfigDisabled()) {
                        flashOnMillis = AppPreferences.getInstance(context).getAfterFlashOnPauseSms();
                        flashOffMillis = AppPreferences.getInstance(context).getAfterFlashOffPauseSms();
                        flashCount = AppPreferences.getInstance(context).getNofSms();
                    }
                    // With the screen check on and the screen lit, no flashing happens: the SMS
                    // alert is stopped and the camera released on the UI thread.
                    if (!isScreenOn()) {
                        createFlashThread();
                        flashThread.start();
                    } else {
                        AlertScheduler.stopSmsAlert();
                        finishOnUiThread();
                    }
                    break;
                case UNREADSMSALERT:
                    Log.d(tag, "UNREADSMSALERT");
                    // useDefaultTimings has already set the blink-twice values when it returns
                    // true; otherwise the repeat-alert timings apply.
                    if (!useDefaultTimings()) {
                        flashOnMillis = AppPreferences.getInstance(context).getAfterFlashOnPauseRepeat();
                        flashOffMillis = AppPreferences.getInstance(context).getAfterFlashOffPauseRepeat();
                        flashCount = AppPreferences.getInstance(context).getNofRepeat();
                    }
                    if (!isScreenOn()) {
                        createFlashThread();
                        flashThread.start();
                    } else {
                        RepeatAlertScheduler.getInstance(context).stopSmsTimer();
                        finishOnUiThread();
                    }

                    break;
                case ALARM:
                    Log.d(tag, "ALARM");
                    // Alarm timings are always loaded, and there is no screen check before
                    // starting; the thread checks the screen on each cycle instead.
                    flashOnMillis = AppPreferences.getInstance(context).getAfterFlashOnPauseAlarm();
                    flashOffMillis = AppPreferences.getInstance(context).getAfterFlashOffPauseAlarm();
                    flashCount = AppPreferences.getInstance(context).getNofAlarm();
                    createFlashThread();
                    flashThread.start();
                    break;
                case MISSEDCALLALERT:
                    Log.d(tag, "MISSEDCALLALERT");
                    if (!useDefaultTimings()) {
                        flashOnMillis = AppPreferences.getInstance(context).getAfterFlashOnPauseRepeat();
                        flashOffMillis = AppPreferences.getInstance(context).getAfterFlashOffPauseRepeat();
                        flashCount = AppPreferences.getInstance(context).getNofRepeat();
                    }
                    if (!isScreenOn()) {
                        createFlashThread();
                        flashThread.start();
                    } else {
                        RepeatAlertScheduler.getInstance(context).stopMissedCallTimer();
                        finishOnUiThread();
                    }

                    break;
                // No timings are loaded for this mode; it flashes with the current static values.
                case THIRDPARTYAPPS:
                    Log.d(tag, "ThirdParty Application");
                    if (!isScreenOn()) {
                        createFlashThread();
                        flashThread.start();
                    } else {
                        AlertScheduler.stopThirdPartyAlert();
                        finishOnUiThread();
                    }

                    break;
                case TORCH:
                    // Steady light with no thread; it stays on until surfaceDestroyed turns it
                    // off.
                    Log.d(tag, "Torch");
                    turnTorchOn();
                    break;
                case TORCHWIDGET:
                    Log.d(tag, "TorchWidget");
                    turnTorchOn();
                    break;
                // Both modes use the test thread, which ignores the screen and the alert source
                // and stops only on stopRequested.
                case TEST:
                case CONTACTSFILTER:
                    Log.d(tag, "Test");
                    createTestThread();
                    flashThread.start();
                    break;
                default:
                    // REGULAR and NONE reach here, leaving the camera open with the preview
                    // running.
                    Log.d(tag, "default Case");
                    break;
            }

        } catch (Exception e) {
            Log.e(tag, "Error setting camera preview", e);
        }
    }

    /**
     * Posting to the view's queue makes the release run on the UI thread. flashController is
     * assigned in startFlashing before any branch can reach this.
     */
    private void finishOnUiThread() {
        post(new Runnable() {
            @Override
            public void run() {
                turnOffAndRelease();
                flashController.stopFlash();
            }
        });
    }

    private void turnFlashOff() {
        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(cameraParams);
    }

    private void turnTorchOn() {
        cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(cameraParams);
    }

    /**
     * Returns true and overwrites the statics when blink-twice is set, e.g. 2 cycles of 380 ms on
     * plus 350 ms off, 1460 ms of sleeps in all.
     */
    public boolean useDefaultTimings() {
        boolean blink = false;
        if (AppPreferences.getInstance(context).isAlertBlinkTwice()) {
            blink = true;
            flashOnMillis = 380;
            flashOffMillis = 350;
            flashCount = 2;
        }
        return blink;
    }

    /**
     * Callers load the call or SMS timings only when this returns false.
     */
    public boolean isConfigDisabled() {
        return BlinkSource.contactSettingsActive;
    }

    /**
     * Only builds the thread; the caller starts it. An interrupted sleep is logged and the loop
     * carries on. The camera is released on the worker thread when the loop ends.
     */
    public void createTestThread() {
        flashThread = new Thread() {
            // These inner copies act on the outer camera and cameraParams fields.
            private void turnFlashOff() {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParams);
            }

            public void turnTorchOn() {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParams);
            }

            @Override
            public void run() {

                for (int i = 0; i < flashCount; i++) {
                    if (stopRequested)
                        break;
                    turnTorchOn();
                    try {
                        sleep(flashOnMillis);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    turnFlashOff();
                    try {
                        sleep(flashOffMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                turnOffAndRelease();
            }
        };
    }


    /**
     * Always false while screenCheckEnabled is false, so the screen-on branches in startFlashing
     * run only when the preference is set.
     */
    public boolean isScreenOn() {
        boolean result = false;
        if (screenCheckEnabled) {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            result = pm.isScreenOn();
        }

        return result;
    }

    public void createFlashThread() {

        flashThread = new Thread() {
            Uri smsUri = Uri.parse("content://sms/inbox");
            // Kept across checks; if the inbox query returns no rows, the last value read
            // (initially 0) decides.
            int seen = 0;

            private void turnFlashOff() {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParams);
            }
            // Only the SMS, CALL, ALARM and unread-SMS mode strings can end the loop on a lit
            // screen; missed-call and third-party flashing run to the end regardless.
            public boolean isScreenOnAndSourceActive() {
                boolean result = false;
                if (screenCheckEnabled) {
                    if (mode.equals(BlinkSource.modeSms) || mode.equals(BlinkSource.modeCall) || mode.equals(BlinkSource.modeAlarm) || mode.equals(BlinkSource.modeUnreadSmsAlert)) {
                        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        result = pm.isScreenOn();
                    }
                }

                return result;
            }

            // stops flashing once the newest inbox message has been seen
            public void checkSmsSeen() {
                // No projection or sort order is given, so the provider's default row order
                // decides which message is first.
                Cursor c = context.getContentResolver().query(smsUri, null, null, null, null);
                // Only the first row the inbox query returns is checked, if there is one. A seen
                // value of 1 stops the loop before its next cycle.
                if (c.moveToFirst())
                    seen = c.getInt(c.getColumnIndex("seen"));
                if (seen == 1) {
                    stopRequested = true;
                    Log.d(tag, "Messages Checked");
                    if (mode.equals(BlinkSource.modeUnreadSmsAlert)) {
                        try {
                            RepeatAlertScheduler.getInstance(context).stopSmsTimer();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                c.close();
                c.deactivate();
            }

            // For CALL the flag is overwritten each cycle, so a true value set elsewhere is reset
            // while the call stays active. Modes with no case leave it unchanged.
            public void checkStopCondition() {
                switch (FlashMode.valueOf(mode)) {
                    case CALL:
                        stopRequested = !callActive;
                        break;
                    case SMS:
                        checkSmsSeen();
                        break;
                    case UNREADSMSALERT:
                        checkSmsSeen();
                        break;
                    default:
                        break;

                }
            }

            // Runs once after the loop, whether it ran out or broke. CALL releases directly on the
            // worker thread; the other modes that start this thread stop their scheduler, if any,
            // and post the release to the UI thread.
            public void stopAlertsForMode() {
                switch (FlashMode.valueOf(mode)) {
                    case CALL:
                        turnOffAndRelease();
                        break;
                    // Alarm flashing also stops the SMS alert.
                    case ALARM:
                        try {
                            AlertScheduler.stopSmsAlert();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finishOnUiThread();
                        break;
                    case SMS:
                        try {
                            AlertScheduler.stopSmsAlert();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finishOnUiThread();
                        break;
                    case MISSEDCALLALERT:
                        finishOnUiThread();
                        break;
                    case UNREADSMSALERT:
                        finishOnUiThread();
                        break;
                    case THIRDPARTYAPPS:
                        try {
                            AlertScheduler.stopThirdPartyAlert();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        finishOnUiThread();
                        break;
                    default:
                        break;

                }
            }

            public void turnTorchOn() {
                cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParams);
            }

            @Override
            public void run() {
                Log.i(tag, "Starting Flash with flash rate:{[NOF-" + flashCount + "\nAfterFlashOnPause" + flashOnMillis + "\nAfterFlashOffPause" + flashOffMillis + "]}");
                // The stop check comes before the torch is lit, so a stop found at i = 1 with
                // flashCount 3 leaves exactly one full cycle shown.
                for (int i = 0; i < flashCount; i++) {
                    checkStopCondition();
                    if (isScreenOnAndSourceActive() || stopRequested)
                        break;
                    turnTorchOn();
                    try {
                        sleep(flashOnMillis);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    turnFlashOff();
                    try {
                        sleep(flashOffMillis);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                stopAlertsForMode();

            }
        };

    }

    /**
     * Returns false and leaves camera null when the open fails with a RuntimeException, for
     * example while another app holds the camera; surfaceChanged then logs and does not flash.
     */
    public boolean openCamera() {
        boolean result = true;
        try {
            camera = Camera.open();
            cameraParams = camera.getParameters();
            Log.w(tag, "Camera opened");
        } catch (RuntimeException e) {
            Log.e(tag, "RuntimeException:Camera is in use");
            e.printStackTrace();
            result = false;
            Log.d(tag, "createCamera false");
        }
        return result;
    }

    /**
     * The null check makes repeated calls harmless. Clearing both fields makes later
     * turnOffAndRelease calls do nothing.
     */
    public void releaseCamera() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            cameraParams = null;
            camera = null;
            Log.w(tag, "camera released");
        }
    }

    /**
     * Switches the flash off before releasing, so the LED is not left lit. Called from both the
     * worker thread and the UI thread.
     */
    protected void turnOffAndRelease() {

        if (camera != null) {
            cameraParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParams);
            releaseCamera();
        }
    }


    /**
     * Every call with an open camera runs startFlashing again, building and starting a new thread
     * for the flashing modes.
     */
    @Override
    public void surfaceChanged(SurfaceHolder sh, int iformat, int iwidth, int iheight) {
        if (camera != null) {
            startFlashing(sh);
        } else {
            Log.e(tag, "surfaceChanged: Cammera Its Null");
        }

    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The result is ignored; a failed open leaves camera null, which surfaceChanged checks.
        openCamera();

    }


    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the torch modes are turned off here. Flashing modes rely on their thread, or the
        // posted finish, to release the camera. A camera that was in use was never opened.
        if (mode.equals(BlinkSource.modeTorch) || mode.equals(BlinkSource.modeTorchWidget)) {
            // Guarded because turnFlashOff has no null check of its own, unlike turnOffAndRelease.
            if (camera != null)
                turnFlashOff();
            turnOffAndRelease();
        }

    }
}
