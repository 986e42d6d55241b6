/*
 * Robolectric tests for turning the torch on and off from the main button and from the home-screen
 * widget, including when opening the camera fails and when the overlay permission is missing. Each
 * test taps, drains the main looper, and calls Host.surfaceReady() before checking the flash mode
 * Host reports. When the torch goes off, the window list is checked right after the tap and the
 * flash mode after Host.surfaceGone(). setUp grants the overlay permission, and the last test
 * revokes it.
 */
package com.meltevel.flashblink;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.hardware.Camera;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ImageView;

import com.meltevel.flashblink.services.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TorchTest {

    @Before
    public void setUp() throws InterruptedException {
        Host.newProcess();
        ShadowSettings.setCanDrawOverlays(true);
    }

    private static int backgroundOf(Button button) {
        // The resource id of the button's background drawable, which tells whether the on or off
        // icon is showing.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void mainButtonTurnsTheTorchOnAndOff() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = (Button) activity.findViewById(R.id.button1);

        button.performClick();
        shadowOf(activity.getMainLooper()).idle();
        CameraPreview preview = Host.surfaceReady();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Host.flashMode());
        assertEquals(R.drawable.ic_flashlight_on, backgroundOf(button));

        button.performClick();
        shadowOf(activity.getMainLooper()).idle();
        // The torch window is gone right after the second tap, before the preview's surface is
        // released.
        assertTrue(Host.windows().isEmpty());
        Host.surfaceGone(preview);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Host.flashMode());
        assertEquals(R.drawable.ic_flashlight_off, backgroundOf(button));
        assertFalse(CameraManager.isFlashOn());
    }

    /** Another app holds the camera. */
    @Implements(Camera.class)
    public static class CameraInUse extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            throw new RuntimeException("in use");
        }
    }

    @Test
    @Config(shadows = CameraInUse.class)
    public void aTorchWhoseCameraIsInUseTurnsOffWithoutACrash() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button button = (Button) activity.findViewById(R.id.button1);
        button.performClick();
        shadowOf(activity.getMainLooper()).idle();
        // Even though the camera could not be opened, the torch goes through its on and off flow,
        // and no exception reaches the test.
        CameraPreview preview = Host.surfaceReady();

        button.performClick();
        shadowOf(activity.getMainLooper()).idle();
        Host.surfaceGone(preview);
        assertFalse(CameraManager.isFlashOn());
    }

    @Test
    public void widgetShowsTheStateAndItsTapTogglesTheTorch() throws Exception {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.context()));
        // Creates a widget instance from the torch layout. Its image starts on the off drawable.
        int widgetId = widgets.createWidget(TorchWidget.class, R.layout.torchwidget);
        ImageView image = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.imageView1);
        assertEquals(R.drawable.ic_widget_off, shadowOf(image.getDrawable()).getCreatedFromResId());

        // The same PendingIntent the widget's tap sends; sending it toggles the torch without
        // clicking any view.
        PendingIntent tap = TorchWidget.getToggleIntent(Host.context());
        tap.send();
        shadowOf(Host.context().getMainLooper()).idle();
        Host.surfaceReady();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Host.flashMode());
        // The image is fetched again, so the check reads the widget as it is after the toggle.
        image = (ImageView) widgets.getViewFor(widgetId).findViewById(R.id.imageView1);
        assertEquals(R.drawable.ic_widget_on, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withoutTheOverlayPermissionTheTorchStaysOffAndTheGrantScreenOpens() {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ((Button) activity.findViewById(R.id.button1)).performClick();
        shadowOf(activity.getMainLooper()).idle();

        // Without the permission, no window is added, the torch stays off, a toast asks for the
        // permission, and the system screen for granting overlays is started.
        assertTrue(Host.windows().isEmpty());
        assertFalse(CameraManager.isFlashOn());
        assertEquals(Host.context().getString(R.string.allow_floating_window), ShadowToast.getTextOfLatestToast());
        Intent grant = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, grant.getAction());
    }
}
