/*
 * Robolectric tests of MainActivity's camera permission flow and options menu, the Settings and
 * FAQ screens, the rate prompt and the reset on a version change. Each test starts from
 * Host.newProcess with CAMERA granted, so only the permission tests deny it. Started activities
 * are read back from the application's queue of intents in start order. Dialog buttons are clicked
 * on the latest AlertDialog, and the looper is idled so their effects have run before the asserts.
 */
package com.meltevel.flashblink;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ListAdapter;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.personalize.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuSettingsTest {

    private static final String[] CAMERA = {Manifest.permission.CAMERA};
    /**
     * Milliseconds in three days: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
     */
    private static final long THREE_DAYS = 3L * 24 * 60 * 60 * 1000;

    /**
     * Static state is reset and the camera permission granted up front, so MainActivity opens
     * without requesting it unless a test denies it.
     */
    @Before
    public void setUp() throws InterruptedException {
        Host.newProcess();
        app().grantPermissions(CAMERA);
    }

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    /**
     * Each call takes the next started intent off the application's queue, so calls must follow
     * the order the starts happened in.
     */
    private static String startedClass() {
        return app().getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Stores the given version and one entry in each saved list, so a test can see whether opening
     * MainActivity clears them.
     */
    private static AppPreferences savedVersionAndLists(String version) {
        AppPreferences preferences = AppPreferences.getInstance(Host.context());
        preferences.setVersionNumber(version);
        preferences.getAppListPreferences().edit().putString("com.example.chat", "x").commit();
        preferences.getContactListPreferences().edit().putString("7", "x").commit();
        return preferences;
    }

    /**
     * Matches titles against the string resource, for items a test does not reach by id; fails the
     * test when no item matches.
     */
    private static MenuItem itemTitled(Menu menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (Host.context().getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + Host.context().getString(title));
    }

    /** As the framework's MenuItemImpl.invoke: the item's own listener first, then the activity. */
    private static void tap(Activity activity, MenuItem item) {
        // A true return from the item's own listener consumes the tap, so the activity's
        // onMenuItemSelected is skipped.
        MenuItem.OnMenuItemClickListener listener = ReflectionHelpers.getField(item, "menuItemClickListener");
        if (listener == null || !listener.onMenuItemClick(item)) {
            activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        }
    }

    /**
     * A new menu filled by the activity's onCreateOptionsMenu.
     */
    private static Menu optionsMenu(Activity activity) {
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Finds the preference by identity among the root adapter's rows, so only top-level entries
     * can be found. It clicks that row through the screen's onItemClick, which runs the
     * preference's click handling, including starting any intent it carries.
     */
    private static void clickPreference(PreferenceActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == screen.findPreference(key)) {
                screen.onItemClick(null, null, i, i);
                return;
            }
        }
        fail("no preference " + key);
    }

    /**
     * Clicks a button on the newest AlertDialog, then idles the main looper so work the click
     * posted has run.
     */
    private static void clickButton(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * No request is made while the permission is present. Once it is revoked, a pause and resume
     * alone must request it again with code 1, so the check also runs on resume.
     */
    @Test
    public void resumeAsksForTheCameraPermissionWhileItIsMissing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        assertNull(shadow.getLastRequestedPermission());

        app().denyPermissions(CAMERA);
        controller.pause().resume();
        assertArrayEquals(CAMERA, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
    }

    /**
     * A denial while a rationale is still due shows no dialog. Once the rationale flag is false,
     * the same denial counts as permanent, and the dialog's positive button opens this package's
     * details settings for a result.
     */
    @Test
    public void aPermanentDenialOffersTheAppSettings() {
        app().denyPermissions(CAMERA);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        activity.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        activity.onRequestPermissionsResult(1, CAMERA, new int[]{PackageManager.PERMISSION_DENIED});
        clickButton(AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.meltevel.flashblink", settings.getDataString());
    }

    /**
     * With a rationale due at launch, the dialog shows perm_rational_camera, and its negative
     * button must finish the screen without any request being made.
     */
    @Test
    public void refusingTheCameraRationaleClosesTheMainScreen() {
        app().denyPermissions(CAMERA);
        shadowOf(Host.context().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(Host.context().getString(R.string.perm_rational_camera),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    /**
     * Settings, found by its title, starts the Settings activity. Share wraps an ACTION_SEND in a
     * chooser, with text that starts with Sharevalue and ends with the store details query for
     * this package. More apps opens a web page.
     */
    @Test
    public void menuOpensSettingsSharesTheStoreLinkAndOpensMoreApps() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Menu menu = optionsMenu(activity);

        tap(activity, itemTitled(menu, R.string.Settings));
        assertEquals(Settings.class.getName(), startedClass());

        tap(activity, menu.findItem(R.id.Share));
        Intent chooser = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(activity.getString(R.string.Sharevalue)));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.meltevel.flashblink"));

        tap(activity, menu.findItem(R.id.moreapp));
        Intent more = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, more.getAction());
        assertEquals("http://apps.example/more/", more.getDataString());
    }

    @Test
    public void settingsEntriesOpenTheOtherScreens() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        String[][] entries = {
                {"opengeneral", "com.meltevel.flashblink.personalize.GeneralSettings"},
                {"openprofile", "com.meltevel.flashblink.personalize.ProfileSettings"},
                {"opensms", "com.meltevel.flashblink.personalize.SmsSettings"},
                {"openapps", AppListActivity.class.getName()},
                {"opencontacts", ContactListActivity.class.getName()},
                {"openfaq", InfoWebActivity.class.getName()}};
        // Every click must start exactly its listed class. startedClass takes one intent per
        // click, so a click that started two screens would shift all later checks.
        for (String[] entry : entries) {
            clickPreference(settings, entry[0]);
            assertEquals(entry[0], entry[1], startedClass());
        }
    }

    /**
     * Each about entry opens its own web page. Contactdev wraps a message/rfc822 mail to the
     * support address in a chooser.
     */
    @Test
    public void settingsAboutEntriesOpenTheirPagesAndTheMailChooser() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        String[][] links = {
                {"contributor", "http://www.contributor.example/"},
                {"developer", "http://forum.example/member.php?u=1000"},
                {"home", "http://www.flashblink.example/"},
                {"audastic", "http://apps.example/audastic/"}};
        for (String[] link : links) {
            clickPreference(settings, link[0]);
            Intent page = app().getNextStartedActivity();
            assertEquals(link[0], Intent.ACTION_VIEW, page.getAction());
            assertEquals(link[0], link[1], page.getDataString());
        }

        clickPreference(settings, "Contactdev");
        Intent chooser = app().getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"support@flashblink.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void settingsMenuOpensTheSupportThreadAndUpReturnsToTheMainScreen() {
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();

        tap(settings, itemTitled(optionsMenu(settings), R.string.Supportthread));
        assertEquals("http://forum.example/showthread.php?t=1000", app().getNextStartedActivity().getDataString());

        // Up must start MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which clears any activities
        // above an existing main screen, and must finish Settings.
        shadowOf(settings).clickMenuItem(android.R.id.home);
        Intent up = app().getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void faqLoadsItsPageUnderItsTitleAndHomeReturnsToSettings() throws Exception {
        ActivityController<InfoWebActivity> controller = Robolectric.buildActivity(InfoWebActivity.class).setup();
        InfoWebActivity faq = controller.get();
        WebView web = (WebView) faq.findViewById(R.id.info_web_html_view);
        assertEquals("http://faq.example/apps/faq.html", shadowOf(web).getLastLoadedUrl());
        // Goes through stop and restart; assertSame then shows the WebView is not rebuilt on
        // restart.
        controller.pause().stop().restart().start().resume();
        assertSame(web, faq.findViewById(R.id.info_web_html_view));
        // The page is plain http, so the manifest must request INTERNET and allow cleartext
        // traffic.
        PackageInfo app = faq.getPackageManager().getPackageInfo(faq.getPackageName(), PackageManager.GET_PERMISSIONS);
        assertTrue(Arrays.asList(app.requestedPermissions).contains(Manifest.permission.INTERNET));
        assertTrue((app.applicationInfo.flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC) != 0);
        assertEquals(faq.getString(R.string.FAQ), faq.getSupportActionBar().getTitle().toString());

        shadowOf(faq).clickMenuItem(android.R.id.home);
        assertEquals(Settings.class.getName(), startedClass());
        assertTrue(faq.isFinishing());
    }

    /** The main screen, opened as the tenth launch three days after the first. */
    private static ActivityController<MainActivity> dueLaunch() {
        // First launch three days back and a count of 9, so the launch counted during setup is the
        // tenth and the prompt is shown on this setup.
        AppPreferences preferences = AppPreferences.getInstance(Host.context());
        preferences.setFirstLaunchDate(System.currentTimeMillis() - THREE_DAYS);
        preferences.setLaunchCount(9);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void ratePromptIsDueFromTheTenthLaunchThreeDaysOnAndRateOpensTheStoreForGood() {
        // Setup plus nine resumes make ten launches. With the first launch only three days less a
        // minute ago, the prompt must stay away, so the launch count alone is not enough.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppPreferences preferences = AppPreferences.getInstance(Host.context());
        for (int launch = 2; launch <= 10; launch++) {
            controller.pause().resume();
        }
        preferences.setFirstLaunchDate(preferences.getFirstLaunchDate() - THREE_DAYS + 60000);
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With the full three days and a count of 8, the next resume makes nine and shows nothing.
        // The resume after it makes ten and shows the prompt, whose Rate button sets
        // don't-show-again and opens a market link.
        preferences.setFirstLaunchDate(System.currentTimeMillis() - THREE_DAYS);
        preferences.setLaunchCount(8);
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.pause().resume();
        assertEquals(Host.context().getString(R.string.titlerate),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences.isDontShowAgain());
        assertEquals("market", app().getNextStartedActivity().getData().getScheme());

        // reset clears the latest dialog, so a null afterwards means no new prompt was shown.
        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateOpensTheStoreWebPageWhenNothingHandlesMarketLinks() {
        dueLaunch();
        // Only a fake browser resolves this web intent. checkActivities(true) makes starts fail
        // for intents that nothing resolves, so the market link is refused and Rate must fall back
        // to the web store page.
        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.example.flashblink"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "browser.Main";
        shadowOf(Host.context().getPackageManager()).addResolveInfoForIntent(web, browser);
        app().checkActivities(true);

        clickButton(AlertDialog.BUTTON_POSITIVE);
        assertEquals("play.google.com", app().getNextStartedActivity().getData().getHost());
    }

    @Test
    public void laterShowsThePromptOnALaterLaunchAndNoStopsItForGood() {
        ActivityController<MainActivity> controller = dueLaunch();
        AppPreferences preferences = AppPreferences.getInstance(Host.context());
        // Later, the neutral button, leaves the flag false and starts nothing, so the next resume
        // prompts again. No, the negative button, sets the flag without starting anything, and
        // after that resumes show no prompt.
        clickButton(AlertDialog.BUTTON_NEUTRAL);
        assertFalse(preferences.isDontShowAgain());
        assertNull(app().getNextStartedActivity());

        ShadowAlertDialog.reset();
        controller.pause().resume();
        clickButton(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(preferences.isDontShowAgain());
        assertNull(app().getNextStartedActivity());

        ShadowAlertDialog.reset();
        controller.pause().resume();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void anUpdateStoresTheNewVersionAndClearsTheSavedLists() {
        // A stored 0.9 differs from the app's version, so opening the main screen must store the
        // new one, empty both lists and show the ToastRestoreSettings toast.
        AppPreferences preferences = savedVersionAndLists("0.9");

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("1.0", preferences.getVersionNumber());
        assertTrue(preferences.getAppListPreferences().getAll().isEmpty());
        assertTrue(preferences.getContactListPreferences().getAll().isEmpty());
        assertEquals(Host.context().getString(R.string.ToastRestoreSettings), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSameVersionKeepsTheSavedLists() {
        // When the stored version already matches, both lists keep their single entry and no toast
        // appears.
        AppPreferences preferences = savedVersionAndLists("1.0");

        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(1, preferences.getAppListPreferences().getAll().size());
        assertEquals(1, preferences.getContactListPreferences().getAll().size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
