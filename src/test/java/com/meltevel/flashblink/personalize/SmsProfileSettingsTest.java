/*
 * Robolectric tests for the SMS and quiet-hours preference screens: the SMS box enabling and
 * disabling the SmsReceiver component, the SmsSettings lifecycle, the flash-test menu item that
 * blinks with the SMS timings, and the ProfileSettings summary and stored time range. Rows are
 * clicked through the list view as a user would, with the main looper drained before and after so
 * the adapter is filled and the listeners have run. Each test starts from Host.newProcess() in
 * setUp.
 */
package com.meltevel.flashblink.personalize;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.BlinkSource;
import com.meltevel.flashblink.CameraPreview;
import com.meltevel.flashblink.Host;
import com.meltevel.flashblink.R;
import com.meltevel.flashblink.receivers.SmsReceiver;
import com.meltevel.flashblink.services.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsProfileSettingsTest {

    @Before
    public void setUp() throws InterruptedException {
        Host.newProcess();
    }

    private static void tap(PreferenceActivity activity, String key) {
        shadowOf(Looper.getMainLooper()).idle();
        // The preference's order serves as both the list position and the row id. This holds only
        // while the screen lists its preferences flat, in declared order.
        int row = activity.getPreferenceScreen().findPreference(key).getOrder();
        activity.getListView().performItemClick(null, row, row);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int receiverState() {
        return Host.context().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(Host.context(), SmsReceiver.class));
    }

    private static int icon(SmsSettings activity) {
        // The resource id the flash-test menu icon was created from, which tells the off and on
        // icons apart.
        return shadowOf(activity.flashTestMenuItem.getIcon()).getCreatedFromResId();
    }

    @Test
    public void smsBoxEnablesAndDisablesTheSmsReceiver() {
        SmsSettings activity = Robolectric.buildActivity(SmsSettings.class).setup().get();
        CheckBoxPreference box = (CheckBoxPreference) activity.findPreference("forSms");
        // The SMS box starts checked.
        assertTrue(box.isChecked());

        tap(activity, "forSms");
        assertFalse(box.isChecked());
        // Unchecking disables the receiver component and stores false under the same key.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, receiverState());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(Host.context()).getBoolean("forSms", true));

        tap(activity, "forSms");
        assertTrue(box.isChecked());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, receiverState());
    }

    @Test
    public void leavingTheSmsScreenForAWhileDoesNotDestroyIt() {
        List<Activity> destroyed = new ArrayList<>();
        ((Application) Host.context()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle state) { }
            public void onActivityStarted(Activity a) { }
            public void onActivityResumed(Activity a) { }
            public void onActivityPaused(Activity a) { }
            public void onActivityStopped(Activity a) { }
            public void onActivitySaveInstanceState(Activity a, Bundle state) { }
            public void onActivityDestroyed(Activity a) { destroyed.add(a); }
        });
        // The screen is paused, resumed and paused again before the explicit destroy. Exactly one
        // destroy shows that pausing alone never finishes it.
        Robolectric.buildActivity(SmsSettings.class).setup().pause().resume().pause().destroy();
        assertEquals(1, destroyed.size());
    }

    @Test
    public void menuItemTestBlinksWithTheSmsTimingsAndStopsAgain() throws InterruptedException {
        // Keeps the torch on for 120 ms per blink, with a 1 ms pause and 1000 blinks, so the test
        // still runs when the torch is checked.
        PreferenceManager.getDefaultSharedPreferences(Host.context()).edit().putInt("AfterFlashOnPause_sms", 120)
                .putInt("AfterFlashOffPause_sms", 1).putInt("NOF_sms", 1000).commit();
        SmsSettings activity = Robolectric.buildActivity(SmsSettings.class).setup().get();
        assertEquals(R.drawable.flashtestoff, icon(activity));

        shadowOf(activity).clickMenuItem(R.id.flashtestmenu);
        assertEquals(BlinkSource.modeTest, Host.windows().get(0).mode);
        // CameraPreview.flashOnMillis is static, so it shows that the SMS on-time of 120 reached
        // the preview.
        assertEquals(120, CameraPreview.flashOnMillis);
        assertEquals(R.drawable.flashteston, icon(activity));
        Host.surfaceReady();
        // The torch does not reach torch mode within the click itself, so this polls in 2 ms steps
        // for up to 5 seconds.
        long end = new Date().getTime() + 5000;
        while (!Camera.Parameters.FLASH_MODE_TORCH.equals(Host.flashMode())) {
            assertTrue("the flash never came on", new Date().getTime() < end);
            Thread.sleep(2);
        }

        // A second click stops the test blink: the window is removed, the flash turns off and the
        // icon switches back to off.
        shadowOf(activity).clickMenuItem(R.id.flashtestmenu);
        assertTrue(Host.windows().isEmpty());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Host.flashMode());
        assertFalse(CameraManager.isFlashOn());
        assertEquals(R.drawable.flashtestoff, icon(activity));
    }

    @Test
    public void profileScreenShowsTheRangeAndFollowsEachTimeChange() {
        ProfileSettings activity = Robolectric.buildActivity(ProfileSettings.class).setup().get();
        Preference display = activity.findPreference("ProfileDisplay");
        // Hours and minutes appear without zero padding, so midnight shows as 0:0.
        assertEquals("No blink from 0:0 to 6:0", display.getSummary());

        enter(activity, "starttime", "22:30");
        assertEquals("No blink from 22:30 to 6:0", display.getSummary());
        enter(activity, "endtime", "7:15");
        assertEquals("No blink from 22:30 to 7:15", display.getSummary());
        // AppPreferences stores the range as start and end joined by a dash.
        assertEquals("22:30-7:15", AppPreferences.getInstance(Host.context()).getTimeRange());
    }

    private static void enter(ProfileSettings activity, String key, String time) {
        // The tap opens the EditTextPreference dialog. The text is typed, then the dialog's
        // positive button is pressed, and the looper is drained so the change listeners update the
        // summary.
        tap(activity, key);
        ((EditTextPreference) activity.findPreference(key)).getEditText().setText(time);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
