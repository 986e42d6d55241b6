/*
 * Robolectric tests that drive the shake-to-torch feature from end to end: the settings screen's
 * boxes and seek bars, ShakeService started from the intents the app requested, synthetic
 * accelerometer events, the torch state, alarms, sound, vibration, toasts and the boot receiver.
 * setUp installs a fake accelerometer and registers media info for the shake sound, so the service
 * has a sensor to listen to and a playable resource. Helpers push sensor events through the shadow
 * sensor manager and drain the main looper, so work posted by the listener runs before each
 * assertion. Service starts the app asks for are captured from the shadow application and handed
 * to the service by hand, so a test must first request a start and then deliver it.
 */
package com.meltevel.flashblink;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.meltevel.flashblink.personalize.GeneralSettings;
import com.meltevel.flashblink.receivers.ShakeBootReceiver;
import com.meltevel.flashblink.services.CameraManager;
import com.meltevel.flashblink.services.ShakeService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest {

    /**
     * Shadow of the system sensor manager, used both to add the accelerometer and to send events
     * to the registered listeners and count them.
     */
    private ShadowSensorManager sensors;
    /**
     * The only sensor the service can find; move() tags every event with it.
     */
    private Sensor accelerometer;
    /**
     * Every MediaPlayer created during a test, filled by the create listener in setUp, so tests
     * can inspect the shake sound without reaching into the service.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws InterruptedException {
        Host.newProcess();
        // The overlay permission is granted up front; TorchTest shows that without it the torch
        // stays off.
        ShadowSettings.setCanDrawOverlays(true);
        sensors = shadowOf((SensorManager) Host.context().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // Gives the shake sound's resource URI a 100 ms duration and no preparation delay;
        // ShadowMediaPlayer has no media info for a source until one is added.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + Host.context().getPackageName()
                + "/" + R.raw.shake), new ShadowMediaPlayer.MediaInfo(100, 0));
        // Runs for each player the shadow creates, including ones the service creates internally.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.context());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The service start that the app asked for, from whichever thread it did so. */
    private static Intent nextServiceStart() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, so it waits about 5 seconds for a start
        // requested from another thread. Each call consumes the oldest pending start.
        for (int i = 0; i < 500; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (intent != null) {
                return intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no service start");
    }

    private static void deliver(ShakeService service, Intent intent) {
        // Calls onStartCommand on the already created instance with start id 2, so the intent
        // reaches the same service, along with its sensor listener and state, instead of a new
        // one.
        service.onStartCommand(intent, 0, 2);
    }

    private static ShakeService startService(Intent intent) {
        ServiceController<ShakeService> controller = Robolectric.buildService(ShakeService.class, intent);
        // Creates the service and runs one start command with id 1, returning the live instance
        // for later deliver() calls.
        return controller.create().startCommand(0, 1).get();
    }

    private static int bootReceiverState() {
        return Host.context().getPackageManager().getComponentEnabledSetting(
                new ComponentName(Host.context(), ShakeBootReceiver.class));
    }

    /** A movement of the phone with this acceleration beyond gravity, in m/s². */
    private void move(float acceleration) {
        // The z axis carries gravity plus the given value, so move(12) sends about 21.8 m/s².
        // move(5) does nothing at the starting sensitivity, but it turns the torch on once the
        // sensitivity is 20.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer)
                .setValues(new float[]{0, 0, SensorManager.GRAVITY_EARTH + acceleration}).build());
        // Drains the main looper so work posted by the sensor listener has run before the caller
        // asserts.
        idle();
    }

    private static void tap(Preference preference) {
        // Preference.onClick is not public, so it is called reflectively. On a CheckBoxPreference
        // it flips the checked state and fires the change listeners, as a user tap would.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.context().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void shakeModeBoxStartsAndStopsTheServiceAndTheBootReceiverAndItsPreferencesFollow() throws Exception {
        GeneralSettings settings = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        CheckBoxPreference shakeMode = (CheckBoxPreference) settings.findPreference("ifShakeMode");
        // While shake mode is unchecked, the sensitivity slider is disabled.
        assertFalse(settings.findPreference("shakesensitivity").isEnabled());

        tap(shakeMode);
        // The tap makes the screen request a service start, possibly off the main thread, hence
        // the polling.
        Intent start = nextServiceStart();
        assertEquals(ShakeService.class.getName(), start.getComponent().getClassName());
        // The captured intent is what actually starts the service.
        ShakeService service = startService(start);
        assertTrue(prefs().getBoolean("ifShakeMode", false));
        for (String key : new String[]{"shakesensitivity", "ifShakeModesound", "ifShakeModevibrate", "Time_ShakeserviceAutoStop"}) {
            assertTrue(key, settings.findPreference(key).isEnabled());
        }
        // The running service is in the foreground with notification id 101.
        assertEquals(101, shadowOf(service).getLastForegroundNotificationId());
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, bootReceiverState());
        assertEquals(1, sensors.getListeners().size());

        // The second tap unchecks the box. Its start intent goes to the running service, which
        // must stop itself and disable the boot receiver.
        tap(shakeMode);
        deliver(service, nextServiceStart());
        assertFalse(prefs().getBoolean("ifShakeMode", true));
        assertFalse(settings.findPreference("Time_ShakeserviceAutoStop").isEnabled());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, bootReceiverState());
    }

    @Test
    public void batteryAndFlipBoxesGateTheirValuesAndTheSummaryShowsTheLevel() {
        // The battery level is stored as a string, with its box off and flip-down on.
        prefs().edit().putString("batterylevel", "30").putBoolean("forbatterylevel", false)
                .putBoolean("flipdown", true).commit();
        GeneralSettings settings = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        Preference forBattery = settings.findPreference("forbatterylevel");
        Preference level = settings.findPreference("batterylevel");
        String summary = Host.context().getString(R.string.prefbatterylevel_summary);
        // At startup the summary formats the stored level as a float (30.0). After a dialog edit
        // it shows the text as typed (15).
        assertEquals(summary + " 30.0 %", forBattery.getSummary().toString());
        assertFalse(level.isEnabled());
        assertTrue(settings.findPreference("flipgravityangle").isEnabled());

        tap(forBattery);
        assertTrue(level.isEnabled());
        assertTrue(prefs().getBoolean("forbatterylevel", false));
        ((EditTextPreference) level).getEditText().setText("15");
        // onDialogClosed(true) is what the dialog's positive button triggers; calling it directly
        // commits the edit text without showing the dialog.
        ReflectionHelpers.callInstanceMethod(level, "onDialogClosed", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals(summary + " 15 %", forBattery.getSummary().toString());
    }

    private static SeekBar bar(GeneralSettings settings, String key, View row) {
        // Builds the preference's row, reusing the given row view when one is passed, and takes
        // child 1 as the SeekBar. This depends on that layout order.
        return (SeekBar) ((ViewGroup) settings.findPreference(key).getView(row, settings.getListView())).getChildAt(1);
    }

    private static void drag(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone stores nothing; the stop-tracking callback is what the tests rely on
        // to write the new value to preferences.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    @Test
    public void aNewSensitivityIsStoredAndStillCountsAfterTheScreenTurnsOffAndOn() throws Exception {
        ShakeService service = startService(new Intent(Host.context(), ShakeService.class));
        // At the starting sensitivity, an acceleration of 5 is too weak to turn on the torch.
        move(5);
        assertFalse(CameraManager.isFlashOn());

        GeneralSettings settings = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        drag(bar(settings, "shakesensitivity", null), 20);
        assertEquals(20, prefs().getInt("shakesensitivity", 0));
        // Screen off and screen on each make the app request a service start, which is delivered
        // in turn. The later move(5) then shows that the re-registered listener uses the new
        // sensitivity of 20.
        for (String screen : new String[]{Intent.ACTION_SCREEN_OFF, Intent.ACTION_SCREEN_ON}) {
            Host.context().sendBroadcast(new Intent(screen));
            idle();
            deliver(service, nextServiceStart());
        }
        move(5);
        assertTrue(CameraManager.isFlashOn());
    }

    @Test
    public void aRowBoundForAnotherSeekBarShowsAndChangesThatOnesKey() {
        GeneralSettings settings = Robolectric.buildActivity(GeneralSettings.class).setup().get();
        // The shake sensitivity row is passed as the view to reuse. The returned bar must still
        // show the flip angle's range (max 90, progress 10) and write only the flip angle key,
        // leaving the sensitivity at 88.
        SeekBar bar = bar(settings, "flipgravityangle", (View) bar(settings, "shakesensitivity", null).getParent());
        assertEquals(90, bar.getMax());
        assertEquals(10, bar.getProgress());
        drag(bar, 40);
        assertEquals(40, prefs().getInt("flipgravityangle", 0));
        assertEquals(88, prefs().getInt("shakesensitivity", 0));
    }

    @Test
    public void shakeTurnsTheTorchOnAndTheAutoStopTurnsItOffWithAToast() {
        // The auto-stop time is stored as a string of minutes.
        prefs().edit().putString("Time_ShakeserviceAutoStop", "2").commit();
        ShakeService service = startService(new Intent(Host.context(), ShakeService.class));
        // Taken before the shake, so the measured delay includes the time spent scheduling.
        long before = System.currentTimeMillis();

        move(12);
        CameraPreview preview = Host.surfaceReady();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Host.flashMode());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        long delay = alarm.getTriggerAtMs() - before;
        // 2 minutes is 120000 ms; the upper bound allows 5 s of slack between taking before and
        // scheduling the alarm.
        assertTrue(String.valueOf(delay), delay >= 120_000 && delay < 125_000);

        // The alarm's saved intent is delivered straight to the service instead of firing the
        // alarm. It turns the torch off and shows the toast ending in ": 2 min".
        deliver(service, shadowOf(alarm.operation).getSavedIntent());
        idle();
        assertFalse(CameraManager.isFlashOn());
        Host.surfaceGone(preview);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Host.flashMode());
        assertEquals(Host.context().getString(R.string.Toastshakeautokill) + ": 2 min", ShadowToast.getTextOfLatestToast());

        // A second delivery while the torch is already off changes nothing and shows no new toast,
        // so the count stays 1.
        deliver(service, shadowOf(alarm.operation).getSavedIntent());
        idle();
        assertFalse(CameraManager.isFlashOn());
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void aShakeOverASecondLaterTurnsTheTorchOffAndCancelsTheAutoStop() {
        startService(new Intent(Host.context(), ShakeService.class));
        move(12);
        Host.surfaceReady();
        // A second shake 500 ms after the first is ignored, so the torch stays on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        move(12);
        assertTrue(CameraManager.isFlashOn());

        // A shake 1000 ms after the first toggles the torch off, removes its window and cancels
        // the pending auto-stop alarm.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        move(12);
        assertFalse(CameraManager.isFlashOn());
        assertTrue(Host.windows().isEmpty());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void shakePlaysTheSoundAndVibrates() {
        startService(new Intent(Host.context(), ShakeService.class));
        move(12);
        // Exactly one player is created, from the shake resource, and it is playing. The vibrator
        // runs for 300 ms.
        assertEquals(1, players.size());
        assertEquals(R.raw.shake, shadowOf(players.get(0)).getSourceResId());
        assertTrue(players.get(0).isPlaying());
        assertEquals(300, shadowOf((Vibrator) Host.context().getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
    }

    @Test
    public void silentRingerMutesTheSoundAndTheVibrateBoxStopsTheVibration() {
        ((AudioManager) Host.context().getSystemService(Context.AUDIO_SERVICE)).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        prefs().edit().putBoolean("ifShakeModevibrate", false).commit();
        startService(new Intent(Host.context(), ShakeService.class));
        move(12);
        assertTrue(CameraManager.isFlashOn());
        // With the ringer silent, the player still exists but is not playing. The torch still
        // comes on.
        assertFalse(players.get(0).isPlaying());
        assertFalse(shadowOf((Vibrator) Host.context().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }

    @Test
    public void screenOffDropsTheSensorAndScreenOnRegistersItAgain() throws Exception {
        ShakeService service = startService(new Intent(Host.context(), ShakeService.class));
        assertEquals(1, sensors.getListeners().size());

        // Each screen broadcast leads to a service start that must be delivered before the
        // listener count changes: 1, then 0 after screen off, then 1 after screen on.
        Host.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        deliver(service, nextServiceStart());
        assertTrue(sensors.getListeners().isEmpty());

        Host.context().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idle();
        deliver(service, nextServiceStart());
        assertEquals(1, sensors.getListeners().size());
    }

    @Test
    public void afterBootTheServiceStartsWithTheSensor() throws Exception {
        // The boot receiver only requests the start; the test then starts the service from that
        // intent and checks that it listens to the accelerometer.
        new ShakeBootReceiver().onReceive(Host.context(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        startService(nextServiceStart());
        assertEquals(1, sensors.getListeners().size());
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), accelerometer));
    }

    @Test
    public void aRestartWithoutAnIntentStopsTheServiceWithAToast() {
        ShakeService service = Robolectric.buildService(ShakeService.class).create().get();
        // A null intent is what the system passes when it restarts a sticky service. The service
        // must then stop itself and show the error toast.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(Host.context().getString(R.string.Toastshakeserviceerror), ShadowToast.getTextOfLatestToast());
    }
}
