/*
 * Keeps one CameraPreview at a time in a singleton. setEvent picks the mode, startFlash adds the
 * preview as an overlay window and marks the camera busy, and stopFlash tears it down and marks
 * the camera idle. The mode stays set between calls, so it must be set again before a start meant
 * for another source. The stop flag and flash thread are statics of CameraPreview, which this
 * class sets and reads.
 */
package com.meltevel.flashblink.flash;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.WindowManager;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.BlinkSource;
import com.meltevel.flashblink.CameraPreview;
import com.meltevel.flashblink.services.CameraManager;

/**
 * Runs one blink or the torch at a time: the camera needs a preview surface, so a CameraPreview is
 * hosted in a 1x1 overlay window, and its surface callbacks open the camera and run the set mode.
 */
public class FlashController {

    private static FlashController instance;
    private final WindowManager windowManager;
    private final Context context;
    /**
     * Until setEvent is called, the preview is given modeNone.
     */
    private String mode = BlinkSource.modeNone;
    private CameraPreview preview;

    private FlashController(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static FlashController getInstance(Context context) {
        if (instance == null) {
            instance = new FlashController(context.getApplicationContext());
        }
        return instance;
    }

    public void setEvent(String mode) {
        this.mode = mode;
    }

    public void startFlash() {
        // No blink at or below the set battery level; torch, widget and test are exempt.
        if (AppPreferences.getInstance(context).isBatteryBelowThreshold(mode)) {
            return;
        }
        preview = new CameraPreview(context, null);
        preview.setMode(mode);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // A 1x1 window that takes neither focus nor touches hosts the surface without covering the
        // screen or taking input; API 26 and up needs the overlay type in place of TYPE_PHONE.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(1, 1, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(preview, params);
        CameraManager.getInstance().setState(CameraManager.STATE_BUSY);
    }

    /**
     * Safe to call twice: CameraPreview's posted finish calls it again after a blink has ended.
     */
    public void stopFlash() {
        CameraPreview.stopRequested = true;
        // Contact timings applied by NumberFilter last for one blink only.
        BlinkSource.contactSettingsActive = false;
        if (preview != null) {
            // The flash thread ends at its next cycle and turns the flash off on its way out.
            Thread flashThread = CameraPreview.flashThread;
            // The join is skipped when the flash thread itself calls stop, since a thread that
            // joins itself would wait forever.
            if (flashThread != null && flashThread != Thread.currentThread()) {
                try {
                    flashThread.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            windowManager.removeView(preview);
            // The torch modes turn the flash off and release the camera in surfaceDestroyed.
            if (!BlinkSource.modeTorch.equals(preview.mode) && !BlinkSource.modeTorchWidget.equals(preview.mode)) {
                preview.releaseCamera();
            }
            preview = null;
        }
        // Set even when no preview exists, so a stop leaves the camera marked free.
        CameraManager.getInstance().setState(CameraManager.STATE_IDLE);
    }
}
