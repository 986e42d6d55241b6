/*
 * Resets the app's static state between tests and drives what Robolectric does not drive by
 * itself: the battery sticky broadcast, the preview views the app adds to the window manager, and
 * their surface callbacks. Tests call newProcess first, then trigger a blink, find its preview
 * with windows and start it with surfaceReady; flashMode reads the camera's flash mode afterwards.
 */
package com.meltevel.flashblink;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;

import org.robolectric.RuntimeEnvironment;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.flash.CallState;
import com.meltevel.flashblink.flash.ComponentToggler;
import com.meltevel.flashblink.flash.FlashController;
import com.meltevel.flashblink.services.AccessService;
import com.meltevel.flashblink.services.CameraManager;
import com.meltevel.flashblink.services.ShakeService;

import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

/**
 * The parts that Android itself plays around the app, done by hand in tests.
 */
public final class Host {

    /**
     * No instances: every member is static.
     */
    private Host() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A new test is a new process: the app's static state starts over, after any flash thread of
     * the test before has ended.
     */
    public static void newProcess() throws InterruptedException {
        // The stop request is raised before the join, so the previous test's flash thread is asked
        // to stop before the reset waits for it. The fields it uses are cleared only once it has
        // ended.
        CameraPreview.stopRequested = true;
        if (CameraPreview.flashThread != null) {
            CameraPreview.flashThread.join();
        }
        CameraPreview.flashThread = null;
        CameraPreview.stopRequested = false;
        CameraPreview.callActive = false;
        CameraPreview.flashOnMillis = 0;
        CameraPreview.flashOffMillis = 0;
        CameraPreview.flashCount = 0;
        BlinkSource.contactSettingsActive = false;
        NumberFilter.instance = null;
        // Each of these classes holds a static field named instance. Clearing it by reflection
        // means no object cached during an earlier test survives into this one.
        for (Class<?> singleton : new Class<?>[]{FlashController.class, CameraManager.class, CallState.class,
                ComponentToggler.class, RepeatAlertScheduler.class, RingerProfile.class, AppPreferences.class}) {
            setStaticField(singleton, "instance", null);
        }
        // The remaining static flags and references are reset by name in the same way.
        setStaticField(CallState.class, "active", false);
        setStaticField(MainActivity.class, "toggleButton", null);
        setStaticField(TorchSwitch.class, "pendingKill", null);
        setStaticField(TorchSwitch.class, "autoKillActive", false);
        setStaticField(AccessService.class, "serviceRunning", false);
        setStaticField(AccessService.class, "blinkSettings", null);
        setStaticField(ShakeService.class, "shakeSound", null);
        // Every test starts with a full battery unless it sets another level.
        battery(100);
    }

    /** The battery state that the system keeps as a sticky broadcast. */
    public static void battery(int level) {
        // The intent is sticky, so a later registerReceiver for ACTION_BATTERY_CHANGED returns it
        // at once. With scale 100, the level is also the percentage: 100 means full.
        context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /**
     * The preview windows that the app has added, beside the activities' own windows.
     */
    public static List<CameraPreview> windows() {
        // Robolectric's window manager shadow keeps each view added through addView. Only
        // CameraPreview views are returned, in the shadow's list order.
        WindowManager windowManager = (WindowManager) context().getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        List<CameraPreview> previews = new ArrayList<>();
        for (View view : shadow.getViews()) {
            if (view instanceof CameraPreview) {
                previews.add((CameraPreview) view);
            }
        }
        return previews;
    }

    /**
     * The window manager gives the newest preview window its surface: the camera opens and the
     * set mode runs.
     */
    public static CameraPreview surfaceReady() {
        List<CameraPreview> previews = windows();
        // The last preview in the list is taken as the newest; an empty list throws here.
        CameraPreview preview = previews.get(previews.size() - 1);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback that adds or removes holder callbacks during
        // surfaceCreated cannot break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // A surface change follows creation, as on a real surface: format 0, width 1, height 1.
        holder.emitSurfaceChanged(0, 1, 1);
        return preview;
    }

    /**
     * The surface of a removed preview window goes away.
     */
    public static void surfaceGone(CameraPreview preview) {
        // Only the preview itself is told the surface is gone; other callbacks on the holder are
        // not called.
        preview.surfaceDestroyed(shadowOf(preview).getFakeSurfaceHolder());
    }

    /**
     * The flash mode that the camera holds now, as any later user of the camera reads it.
     */
    public static String flashMode() {
        // Opens the camera as a new user would and releases it straight away, so the check does
        // not keep the camera from the code under test.
        Camera camera = Camera.open();
        String mode = camera.getParameters().getFlashMode();
        camera.release();
        return mode;
    }
}
