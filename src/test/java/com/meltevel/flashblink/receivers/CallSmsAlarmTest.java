/*
 * Runs the app's broadcast handling end to end under Robolectric. Each test sends phone-state, SMS
 * or alarm broadcasts through the app context and advances the main looper's clock. It then checks
 * the entries of Host.windows(), their mode and the torch state. Host.surfaceReady() lets a
 * pending blink go on, awaitTorch waits in real time for the flash thread to light the torch, and
 * assertFinished waits for that thread to end and checks that everything is off. Preferences,
 * screen state, ringer mode, battery level, time zone and the fake inbox are set per test to show
 * which conditions stop a blink.
 */
package com.meltevel.flashblink.receivers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Camera;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.meltevel.flashblink.BlinkSource;
import com.meltevel.flashblink.CameraPreview;
import com.meltevel.flashblink.Host;
import com.meltevel.flashblink.MainActivity;
import com.meltevel.flashblink.R;
import com.meltevel.flashblink.flash.FlashController;
import com.meltevel.flashblink.personalize.Settings;
import com.meltevel.flashblink.services.CameraManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallSmsAlarmTest {

    /**
     * Registered under the "sms" authority in setUp, so any query the app makes there gets one row
     * whose "seen" column is the static field; the other methods do nothing.
     */
    public static class Inbox extends ContentProvider {
        /**
         * Static, so it survives between tests and setUp resets it to 0. It is volatile so that a
         * write from the test thread is seen by whichever thread runs query.
         */
        static volatile int seen;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "seen"});
            cursor.addRow(new Object[]{1, seen});
            return cursor;
        }

        @Override
        public String getType(Uri uri) { return null; }

        @Override
        public Uri insert(Uri uri, ContentValues values) { return null; }

        @Override
        public int delete(Uri uri, String selection, String[] args) { return 0; }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static final byte[] PDU = {0x00, 0x04, 0x0A, (byte) 0x81, 0x55, 0x15, 0x32, 0x54, 0x76, 0x00, 0x00,
            0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, 0x02, (byte) 0xE8, 0x34};
    /**
     * localTime replaces the JVM-wide default zone, so the original is kept here and restored in
     * tearDown to keep later tests unaffected.
     */
    private TimeZone savedZone;

    @Before
    public void setUp() throws InterruptedException {
        Host.newProcess();
        savedZone = TimeZone.getDefault();
        Inbox.seen = 0;
        Robolectric.setupContentProvider(Inbox.class, "sms");
        screenOn(false);
        // The trigger values line up with the waits the tests use: 1 for the delay before a
        // new-SMS blink (the test idles 1000 ms), 5 for the unread-SMS repeat (5-minute idles) and
        // 2 for the missed-call repeat (seen after 2 minutes, not after 1).
        prefs("forAlarm", true, "alertblinktwice", false, "triggerNewSms", 1, "triggerRepeatAlertSms", 5,
                "triggerRepeatAlertCall", 2);
        // Each kind gets its own on-pause of 100 plus the length of its name: call 104, sms 103,
        // alarm 105, repeat 106. A test can then tell from CameraPreview.flashOnMillis which
        // timing set a blink used. Only sms and repeat get a small flash count of 3; call and
        // alarm get 1000, so they keep blinking until a stop broadcast ends them.
        for (String kind : new String[]{"call", "sms", "alarm", "repeat"}) {
            prefs("AfterFlashOnPause_" + kind, 100 + kind.length(), "AfterFlashOffPause_" + kind, 1,
                    "NOF_" + kind, kind.equals("sms") || kind.equals("repeat") ? 3 : 1000);
        }
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    /**
     * Takes alternating key and value. A Boolean or Integer value goes in as that type, and any
     * other value is cast to String. commit writes synchronously, so the next broadcast already
     * sees the values.
     */
    private static void prefs(Object... pairs) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Host.context()).edit();
        for (int i = 0; i < pairs.length; i += 2) {
            String key = (String) pairs[i];
            if (pairs[i + 1] instanceof Boolean) editor.putBoolean(key, (Boolean) pairs[i + 1]);
            else if (pairs[i + 1] instanceof Integer) editor.putInt(key, (Integer) pairs[i + 1]);
            else editor.putString(key, (String) pairs[i + 1]);
        }
        editor.commit();
    }

    private static void screenOn(boolean on) {
        shadowOf((PowerManager) Host.context().getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /**
     * Advances Robolectric's looper clock, so delayed main-thread work such as repeat alarms comes
     * due without real waiting; idle(0) runs only what is already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void send(Intent intent) {
        Host.context().sendBroadcast(intent);
        idle(0);
    }

    private static Intent phone(String state) {
        return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5551234567");
    }

    private static Intent sms() {
        return new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{PDU})
                .putExtra("format", "3gpp");
    }

    /**
     * The flash runs on a real thread, so this polls wall-clock time every 2 ms rather than the
     * looper clock, and fails after 5 seconds.
     */
    private static void awaitTorch() throws InterruptedException {
        long end = new Date().getTime() + 5000;
        while (!Camera.Parameters.FLASH_MODE_TORCH.equals(Host.flashMode())) {
            assertTrue("the flash never came on", new Date().getTime() < end);
            Thread.sleep(2);
        }
    }

    private static String blinkMode() {
        assertEquals(1, Host.windows().size());
        return Host.windows().get(0).mode;
    }

    private static void assertFinished() throws InterruptedException {
        // The flash thread must have ended first; idle(0) then runs whatever it posted back to the
        // main thread before the window list and flash state are checked.
        CameraPreview.flashThread.join();
        idle(0);
        assertTrue(Host.windows().isEmpty());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Host.flashMode());
        assertFalse(CameraManager.isFlashOn());
    }

    /**
     * Counts the windows before and after, so windows left open earlier don't count. Three seconds
     * of looper time covers the 1 s SMS delay and the 2 s the alarm test waits.
     */
    private static boolean blinks(Intent intent) {
        int before = Host.windows().size();
        send(intent);
        idle(3000);
        return Host.windows().size() > before;
    }

    private static void assertNoBlink() {
        assertFalse(blinks(sms()));
        assertFalse(blinks(new Intent("com.android.deskclock.ALARM_ALERT")));
        assertFalse(blinks(phone(TelephonyManager.EXTRA_STATE_RINGING)));
    }

    /**
     * Builds a zone in which the local time now reads hour:minute:30, so the check falls
     * mid-minute. For example, at 20:00 UTC with a target of 12:30, (45030000 − 72000000) mod
     * 86400000 = 59430000. That is more than half a day, so it becomes −26970000 ms, about
     * −7:29:30, keeping the offset within ±12 hours.
     */
    private static void localTime(int hour, int minute) {
        long day = 86400000L;
        long offset = Math.floorMod((hour * 60 + minute) * 60000L + 30000 - new Date().getTime(), day);
        TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "local"));
    }

    @Test
    public void ringingBlinksWithTheCallTimingsUntilTheCallIsAnswered() throws InterruptedException {
        send(phone(TelephonyManager.EXTRA_STATE_RINGING));
        assertEquals(BlinkSource.modeCall, blinkMode());
        Host.surfaceReady();
        awaitTorch();
        assertEquals(104, CameraPreview.flashOnMillis);

        // Answering ends the running blink, and the later idle state with ten quiet minutes shows
        // that an answered call starts no missed-call repeats.
        send(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertFinished();
        send(phone(TelephonyManager.EXTRA_STATE_IDLE));
        idle(10 * 60000);
        assertTrue(Host.windows().isEmpty());
    }

    @Test
    public void unansweredRingRepeatsTheMissedCallBlinkEveryFewMinutes() throws InterruptedException {
        send(phone(TelephonyManager.EXTRA_STATE_RINGING));
        Host.surfaceReady();
        // Going from ringing straight to idle, with no off-hook, is the missed call. The loop
        // checks that nothing shows after 1 minute and that a repeat blink with the 106 ms timing
        // shows at 2 minutes, twice.
        send(phone(TelephonyManager.EXTRA_STATE_IDLE));
        assertFinished();

        for (int repeat = 0; repeat < 2; repeat++) {
            idle(60000);
            assertTrue(Host.windows().isEmpty());
            idle(60000);
            assertEquals(BlinkSource.modeMissedCallAlert, blinkMode());
            Host.surfaceReady();
            awaitTorch();
            assertEquals(106, CameraPreview.flashOnMillis);
            assertFinished();
        }
    }

    @Test
    public void untickingTheRepeatSwitchEndsTheMissedCallRepeats() {
        send(phone(TelephonyManager.EXTRA_STATE_RINGING));
        send(phone(TelephonyManager.EXTRA_STATE_IDLE));
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Clicks the "alert_missed_call" preference through its protected onClick. With the
        // default being on, this turns it off, and five minutes would otherwise have held two
        // repeats.
        ReflectionHelpers.callInstanceMethod(settings.findPreference("alert_missed_call"), "onClick");
        idle(5 * 60000);
        assertTrue(Host.windows().isEmpty());
    }

    @Test
    public void smsBlinksAfterTheDelayAndRepeatsUntilTheMessageIsSeen() throws InterruptedException {
        send(sms());
        // No window right after the broadcast: the SMS blink waits for the triggerNewSms delay.
        assertTrue(Host.windows().isEmpty());
        idle(1000);
        assertEquals(BlinkSource.modeSms, blinkMode());
        Host.surfaceReady();
        awaitTorch();
        assertEquals(103, CameraPreview.flashOnMillis);
        assertFinished();

        idle(5 * 60000);
        assertEquals(BlinkSource.modeUnreadSmsAlert, blinkMode());
        Host.surfaceReady();
        awaitTorch();
        assertFinished();

        // Marking the message seen makes the next repeat check find it read. After that and the
        // following 15 minutes no window is open, so the repeats have stopped.
        Inbox.seen = 1;
        idle(5 * 60000);
        Host.surfaceReady();
        assertFinished();
        idle(15 * 60000);
        assertTrue(Host.windows().isEmpty());
    }

    @Test
    public void alarmAlertBlinksUntilDoneSnoozeKilledOrCancelSnooze() throws InterruptedException {
        // Each round starts from a finished state and shows that this one broadcast action alone
        // ends a running alarm blink.
        for (String stop : new String[]{"com.android.deskclock.ALARM_DONE", "com.android.deskclock.ALARM_SNOOZE",
                "alarm_killed", "cancel_snooze"}) {
            send(new Intent("com.android.deskclock.ALARM_ALERT"));
            idle(2000);
            assertEquals(BlinkSource.modeAlarm, blinkMode());
            Host.surfaceReady();
            awaitTorch();
            assertEquals(105, CameraPreview.flashOnMillis);
            send(new Intent(stop));
            assertFinished();
        }
    }

    @Test
    public void switchedOffAlertsDoNotBlink() {
        prefs("forCall", false, "forSms", false, "forAlarm", false);
        assertNoBlink();
    }

    @Test
    public void noBlinkInsideTheQuietTimeRange() {
        prefs("forprofile", true, "starttime", "11:0", "endtime", "13:0");
        localTime(12, 30);
        assertNoBlink();
        // The second range spans midnight, so 23:30 must count as inside 22:00–6:00. The times are
        // written as hour:minute without zero padding.
        prefs("starttime", "22:0", "endtime", "6:0");
        localTime(23, 30);
        assertNoBlink();
    }

    @Test
    public void noBlinkWhileTheRingerIsInAChosenQuietMode() {
        AudioManager audio = (AudioManager) Host.context().getSystemService(Context.AUDIO_SERVICE);
        prefs("ifsilentmode", true);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        assertNoBlink();
        prefs("ifsilentmode", false, "ifvibrationmode", true);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertNoBlink();
    }

    @Test
    public void atOrBelowTheBatteryLimitACallDoesNotBlinkButTheTorchButtonLights() {
        prefs("forbatterylevel", true, "batterylevel", "30");
        // The limit is inclusive: 31 above 30 still blinks, and 30 does not. The off-hook
        // broadcast ends the first call before the second ring.
        Host.battery(31);
        assertTrue(blinks(phone(TelephonyManager.EXTRA_STATE_RINGING)));
        send(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        Host.battery(30);
        assertFalse(blinks(phone(TelephonyManager.EXTRA_STATE_RINGING)));

        // Overlay permission is granted so that the main screen's button can open its window. The
        // torch still runs at the battery limit that blocked the call blink.
        ShadowSettings.setCanDrawOverlays(true);
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.button1).performClick();
        idle(0);
        assertEquals(BlinkSource.modeTorch, blinkMode());
    }

    @Test
    public void noSmsOrAlarmBlinkDuringACall() {
        send(phone(TelephonyManager.EXTRA_STATE_OFFHOOK));
        assertFalse(blinks(sms()));
        assertFalse(blinks(new Intent("com.android.deskclock.ALARM_ALERT")));
    }

    @Test
    public void noBlinkWhileTheCameraIsBusy() {
        FlashController torch = FlashController.getInstance(Host.context());
        torch.setEvent(BlinkSource.modeTorch);
        torch.startFlash();
        assertNoBlink();

        torch.stopFlash();
        // The SMS arrives while the camera is free, but the torch is back on before the one-second
        // delay ends. The test expects exactly one window after that.
        send(sms());
        torch.startFlash();
        idle(3000);
        assertEquals(1, Host.windows().size());
    }

    @Test
    public void aScreenThatIsOnEndsTheBlinkWithoutFlashing() throws InterruptedException {
        // With the screen on, the SMS blink closes once the surface is ready and no flash thread
        // is started. A ringing call still starts one, which ends within 5 seconds while
        // CameraPreview.callActive stays true.
        screenOn(true);
        send(sms());
        idle(1000);
        Host.surfaceReady();
        idle(0);
        assertTrue(Host.windows().isEmpty());
        assertNull(CameraPreview.flashThread);

        send(phone(TelephonyManager.EXTRA_STATE_RINGING));
        Host.surfaceReady();
        CameraPreview.flashThread.join(5000);
        assertFalse(CameraPreview.flashThread.isAlive());
        assertTrue(CameraPreview.callActive);
    }
}
