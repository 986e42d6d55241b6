/*
 * Robolectric tests for the app list screen, its search, its timing dialog and the settings
 * switch, and for how the accessibility service turns another app's notification into a blink.
 * Each test starts from Host.newProcess with three fake packages installed and drives the activity
 * or service directly. It then checks the saved entries, the service's static copy read by
 * reflection, the overlay windows and the flash mode. The flash turns on apart from the test
 * thread, so tests poll with waitForTorch or waitForCount instead of assuming timing.
 */
package com.meltevel.flashblink;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.flash.CallState;
import com.meltevel.flashblink.personalize.AppSettings;
import com.meltevel.flashblink.services.AccessService;
import com.meltevel.flashblink.services.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    private static final String CHAT = "com.example.chat";
    private static final String MAIL = "com.example.mail";
    private AccessService service;

    @Before
    public void setUp() throws InterruptedException {
        Host.newProcess();
        // AsyncTasks then run at once on the thread that executes them, in place of a background
        // pool.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        install(CHAT, "Chat", 0);
        install(MAIL, "Mail", 0);
        // FLAG_SYSTEM makes Phone the one system app, which the tests expect on tab 1 and not on
        // tab 0.
        install("com.example.phone", "Phone", ApplicationInfo.FLAG_SYSTEM);
    }

    private static void install(String pkg, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(Host.context().getPackageManager()).installPackage(info);
    }

    private static SharedPreferences settings() {
        return AppPreferences.getInstance(Host.context()).getPreferences();
    }

    /**
     * Maps each package name to its encoded entry, for example "Chat|380|370|75".
     */
    private static Map<String, ?> savedApps() {
        return AppPreferences.getInstance(Host.context()).getAppListPreferences().getAll();
    }

    private static Map<String, String> servicePackages() {
        // Reads AccessService's private static blinkSettings, the service's own copy, to check
        // that it changes together with the saved preferences.
        return ReflectionHelpers.getStaticField(AccessService.class, "blinkSettings");
    }

    private static void idle() {
        // Runs every task already due on the main looper without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void connectService() {
        service = Robolectric.buildService(AccessService.class).create().get();
        // onServiceConnected is protected, so the test reaches it by reflection.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
    }

    private void notification(String pkg) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED);
        event.setPackageName(pkg);
        // The class name marks the event as coming from a notification; idling afterwards runs
        // what the service posted to the main looper.
        event.setClassName("android.app.Notification");
        service.onAccessibilityEvent(event);
        idle();
    }

    private static AppListActivity openAppList() {
        AppListActivity activity = Robolectric.buildActivity(AppListActivity.class).setup().get();
        idle();
        return activity;
    }

    private static ListView list(AppListActivity activity) {
        return (ListView) activity.findViewById(R.id.list_app);
    }

    private static List<String> names(AppListActivity activity) {
        ListAdapter adapter = list(activity).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(((AppInfo) adapter.getItem(i)).getName().toString());
        }
        return names;
    }

    private static View row(AppListActivity activity, String name) {
        ListView list = list(activity);
        int position = names(activity).indexOf(name);
        // A null convertView makes the adapter build a fresh row, so its views show the item's
        // current state.
        return list.getAdapter().getView(position, null, list);
    }

    private static void tap(AppListActivity activity, String name) {
        int position = names(activity).indexOf(name);
        // The position doubles as the row id; indexOf gives -1 for a name that is not on the
        // current tab.
        list(activity).performItemClick(row(activity, name), position, position);
    }

    /**
     * Tabs as the tests use them: 0 lists user apps, 1 system apps and 2 the enabled ones.
     */
    private static void showTab(AppListActivity activity, int tab) {
        ((TabHost) activity.findViewById(R.id.tab_host)).setCurrentTab(tab);
        idle();
    }

    private static void waitForTorch() throws InterruptedException {
        // Polls for up to 5 s and then asserts, so the test fails instead of hanging if the torch
        // never comes on.
        long end = System.currentTimeMillis() + 5000;
        while (!Camera.Parameters.FLASH_MODE_TORCH.equals(Host.flashMode()) && System.currentTimeMillis() < end) {
            Thread.sleep(1);
        }
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, Host.flashMode());
    }

    @Test
    public void appListAsksForTheAccessibilityServiceAndCancelClosesIt() {
        AppListActivity activity = openAppList();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // Without a connected service the list first asks for accessibility access; cancelling
        // that prompt finishes the activity.
        assertEquals(activity.getString(R.string.AccessibilityPermisson), shadowOf(prompt).getTitle());

        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());

        connectService();
        openAppList();
        // getLatestAlertDialog still returns the dismissed prompt, so "not showing" means no new
        // prompt appeared once the service was connected.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void tabsListTheInstalledAppsButNotThisOneAndTheEnabledTabFollowsTaps() {
        // Preloads Mail as enabled, with timings 380, 370 and 75.
        AppPreferences.getInstance(Host.context()).addAppToList(MAIL, "Mail", 380, 370, 75);
        connectService();
        AppListActivity activity = openAppList();
        // The test app's own package is installed too but is not listed, and Phone stays off this
        // tab as a system app.
        assertEquals(List.of("Chat", "Mail"), names(activity));

        showTab(activity, 1);
        assertEquals(List.of("Phone"), names(activity));

        showTab(activity, 2);
        assertEquals(List.of("Mail"), names(activity));

        showTab(activity, 0);
        // Mail is already enabled, so this tap turns it off and the enabled tab ends up empty.
        tap(activity, "Mail");
        showTab(activity, 2);
        assertTrue(names(activity).isEmpty());
    }

    @Test
    public void searchFiltersByNameExitClearsItAndTheMenuOpensAppSettings() throws InterruptedException {
        connectService();
        AppListActivity activity = openAppList();
        RoboMenu menu = new RoboMenu(activity);
        // The menu is built into a RoboMenu; item 0 holds the search field.
        activity.onCreateOptionsMenu(menu);

        EditText field = (EditText) menu.getItem(0).getActionView();
        // "MA" matches Mail regardless of case and does not match Chat; the filter may finish
        // later, hence the wait for the count.
        field.setText("MA");
        waitForCount(activity, 1);
        assertEquals(List.of("Mail"), names(activity));
        field.setText("MAX");
        waitForCount(activity, 0);

        // Collapsing sends "Exit", which brings back both user apps.
        menu.getItem(0).collapseActionView();
        waitForCount(activity, 2);

        // The item titled with the third-party apps string starts AppSettings.
        menu.findMenuItem(activity.getString(R.string.classtpartyapps)).click();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppSettings.class.getName(), next.getComponent().getClassName());
    }

    /**
     * Polls for up to 5 s, idling the main looper each time so posted results reach the adapter,
     * and then asserts the count.
     */
    private static void waitForCount(AppListActivity activity, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (list(activity).getAdapter().getCount() != count && System.currentTimeMillis() < end) {
            Thread.sleep(1);
            idle();
        }
        assertEquals(count, list(activity).getAdapter().getCount());
    }

    @Test
    public void tappingARowEnablesTheAppWithDefaultsAndTappingAgainOnTheEnabledTabDropsIt() {
        connectService();
        AppListActivity activity = openAppList();

        tap(activity, "Chat");
        // A tap enables the app with on 380, off 370 and count 75; the row's speed text reads
        // "75||380|370", while the stored entry keeps the order name, on, off, count.
        assertEquals("75||380|370", ((TextView) row(activity, "Chat").findViewById(R.id.SpeedDetails)).getText().toString());
        assertEquals("Chat|380|370|75", savedApps().get(CHAT));
        // The service's copy changes at the same moment, without reconnecting.
        assertEquals("Chat|380|370|75", servicePackages().get(CHAT));

        showTab(activity, 2);
        assertEquals(List.of("Chat"), names(activity));
        // On the enabled tab, a tap removes the app from the list, the preferences and the
        // service.
        tap(activity, "Chat");
        assertTrue(names(activity).isEmpty());
        assertNull(savedApps().get(CHAT));
        assertNull(servicePackages().get(CHAT));
    }

    @Test
    public void longPressOpensTheTimingsTestBlinksWithTheSlidersAndOkSaves() throws InterruptedException {
        AppPreferences.getInstance(Host.context()).addAppToList(MAIL, "Mail", 380, 370, 75);
        connectService();
        AppListActivity activity = openAppList();
        int position = names(activity).indexOf("Mail");
        // The long press is fired through the list's listener directly, with no real touch.
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), row(activity, "Mail"), position, position);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        View timings = shadowOf(dialog).getView();
        ((SeekBar) timings.findViewById(R.id.flashOnseekbar)).setProgress(20);
        ((SeekBar) timings.findViewById(R.id.flashOnPauseseekbar)).setProgress(1);
        ((SeekBar) timings.findViewById(R.id.NOFseekbar)).setProgress(200);

        // Slider positions 20, 1 and 200 become on 20, off 1 and count 200, as the CameraPreview
        // values below show.
        View test = timings.findViewById(R.id.btnspeedtest);
        test.performClick();
        idle();
        Host.surfaceReady();
        waitForTorch();
        assertEquals(20, CameraPreview.flashOnMillis);
        assertEquals(1, CameraPreview.flashOffMillis);
        assertEquals(200, CameraPreview.flashCount);
        // A second press of the test button stops the blink: the overlay is gone, the flash thread
        // has ended and the flash is off.
        test.performClick();
        idle();
        assertTrue(Host.windows().isEmpty());
        assertFalse(CameraPreview.flashThread.isAlive());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Host.flashMode());

        // OK saves the slider values to both the preferences and the service.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Mail|20|1|200", savedApps().get(MAIL));
        assertEquals("Mail|20|1|200", servicePackages().get(MAIL));
    }

    @Test
    public void appSettingsSwitchTurnsTheAppBlinkOnAndOff() {
        PreferenceActivity screen = Robolectric.buildActivity(AppSettings.class).setup().get();
        ListView list = screen.getListView();
        // Item 0 is the switch from R.xml.appsettings; each click flips isForThirdParty.
        list.performItemClick(null, 0, 0);
        assertTrue(AppPreferences.getInstance(Host.context()).isForThirdParty());
        list.performItemClick(null, 0, 0);
        assertFalse(AppPreferences.getInstance(Host.context()).isForThirdParty());
    }

    private void enableChat(String entry) {
        settings().edit().putBoolean("for3p", true).commit();
        AppPreferences.getInstance(Host.context()).getAppListPreferences().edit().putString(CHAT, entry).commit();
        // The screen is reported as not interactive, and the switch and entry are written before
        // the service connects.
        shadowOf((PowerManager) Host.context().getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        connectService();
    }

    @Test
    public void notificationOfAnEnabledAppBlinksWithItsTimingsForAtMostAMinute() throws InterruptedException {
        // 100000 blinks of 5 on and 5 off would take 1000 s, so only the time limit can end this
        // blink.
        enableChat("Chat|5|5|100000");
        notification(CHAT);
        Host.surfaceReady();
        waitForTorch();
        assertEquals(5, CameraPreview.flashOnMillis);
        assertEquals(5, CameraPreview.flashOffMillis);
        assertEquals(100000, CameraPreview.flashCount);

        // At 59 s the blink still runs; one more second reaches the 60 s limit, after which the
        // window, thread, busy state and flash are all cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertTrue(CameraPreview.flashThread.isAlive());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(Host.windows().isEmpty());
        assertFalse(CameraPreview.flashThread.isAlive());
        assertFalse(CameraManager.isFlashOn());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, Host.flashMode());
    }

    @Test
    public void anEntryThatDoesNotDecodeBlinksWithTheDefaults() {
        // An entry holding only the name has fewer than four fields, and the blink falls back to
        // 380, 370 and a count of 15.
        enableChat("Chat");
        notification(CHAT);
        assertEquals(1, Host.windows().size());
        assertEquals(380, CameraPreview.flashOnMillis);
        assertEquals(370, CameraPreview.flashOffMillis);
        assertEquals(15, CameraPreview.flashCount);
    }

    @Test
    public void noBlinkWhenOffForOtherAppsInACallInQuietHoursOnLowBatteryOrWithTheCameraBusy() {
        enableChat("Chat|5|5|2");
        settings().edit().putBoolean("for3p", false).commit();
        // Each case in turn must give no window: the app switch off, an app not enabled, a call in
        // progress, quiet hours, and a battery level of 15.
        notification(CHAT);
        settings().edit().putBoolean("for3p", true).commit();
        notification(MAIL);
        assertTrue(Host.windows().isEmpty());

        CallState.getInstance(Host.context()).handleState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        notification(CHAT);
        CallState.getInstance(Host.context()).handleState(TelephonyManager.EXTRA_STATE_IDLE);
        // a quiet range around every minute of the day, whatever the clock reads
        settings().edit().putBoolean("forprofile", true).putString("starttime", "0:-1").putString("endtime", "24:0").commit();
        notification(CHAT);
        settings().edit().putBoolean("forprofile", false).commit();
        Host.battery(15);
        notification(CHAT);
        assertTrue(Host.windows().isEmpty());

        // With the battery rule off the blink goes ahead, and a second notification while the
        // camera is busy adds no second window.
        settings().edit().putBoolean("forbatterylevel", false).commit();
        notification(CHAT);
        assertEquals(1, Host.windows().size());
        notification(CHAT);
        assertEquals(1, Host.windows().size());
    }

    @Test
    public void theServiceKeepsItsAppsWhenTheContactListIsRead() {
        enableChat("Chat|5|5|2");
        // Creating the contact list activity must not clear the service's app entries.
        Robolectric.buildActivity(ContactListActivity.class).create();
        notification(CHAT);
        assertEquals(1, Host.windows().size());
    }
}
