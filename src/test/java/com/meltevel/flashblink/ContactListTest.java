/*
 * Robolectric tests of the contact list screen and of how enabled contacts steer the flash on
 * calls and SMS. Each test starts from reset static state through Host and installs the Contacts
 * provider under the contacts authority. Async tasks are made to run inline, so loading has
 * finished once the main looper idles. Helpers open the activity, read or click rows through its
 * adapter, and read saved entries back from AppPreferences. The call and SMS tests hand broadcasts
 * straight to the receivers, then read the timings from CameraPreview's static fields once Host
 * gives the preview its surface.
 */
package com.meltevel.flashblink;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.personalize.ContactSettings;
import com.meltevel.flashblink.receivers.CallReceiver;
import com.meltevel.flashblink.receivers.SmsReceiver;
import com.meltevel.flashblink.services.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.Manifest.permission.READ_CONTACTS;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    /**
     * The names expected once contacts load. Ned is left out because his has_phone_number flag is
     * 0, so the screen must drop contacts without a number.
     */
    private static final List<String> ALL = Arrays.asList("Anna", "Bob", "Joanna");

    /** Ned has no phone number. */
    public static class Contacts extends ContentProvider {
        /**
         * Each row holds an id, a display name, a has-phone-number flag and a phone number, in
         * that order.
         */
        private static final Object[][] ROWS = {{1, "Anna", 1, "111"}, {2, "Bob", 1, "222"}, {3, "Joanna", 1, "333"}, {4, "Ned", 0, null}};

        /**
         * Answers two kinds of URI, chosen by the first path segment, and ignores projection,
         * selection and sort, so rows come back in array order. For a phone_lookup URI, the second
         * segment is matched against each row's number and only matching ids are returned: 222
         * gives id 2, and 999 gives an empty cursor. Any other URI with a single segment returns
         * every row's id, name and flag; longer paths return nothing.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            boolean lookup = path.get(0).equals("phone_lookup");
            MatrixCursor cursor = new MatrixCursor(lookup ? new String[]{"_id"} : new String[]{"_id", "display_name", "has_phone_number"});
            for (Object[] row : ROWS) {
                if (lookup ? path.get(1).equals(row[3]) : path.size() == 1) {
                    // Arrays.copyOf cuts each row to the cursor's column count, so the number
                    // column is never part of the result.
                    cursor.addRow(Arrays.copyOf(row, lookup ? 1 : 3));
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Only queries are answered: writes change nothing, return null or report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Static state is reset first, so nothing from the previous test carries over. The provider is
     * then registered so the activity's contact queries reach Contacts. The executor override runs
     * each AsyncTask body on the calling thread, so only its result posting waits for the main
     * looper.
     */
    @Before
    public void setUp() throws InterruptedException {
        Host.newProcess();
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * Runs every task queued on the paused main looper, including async task results posted back
     * to it.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Drives the activity through create, start and resume, then idles so any contact load is done
     * before the list is read. Without granted, READ_CONTACTS stays unset and the activity takes
     * its permission-request path.
     */
    private static ContactListActivity open(boolean granted) {
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ_CONTACTS);
        }
        ContactListActivity activity = Robolectric.buildActivity(ContactListActivity.class).setup().get();
        idle();
        return activity;
    }

    private static ListView list(Activity activity) {
        return (ListView) activity.findViewById(R.id.list_app);
    }

    /**
     * Collects each adapter item's name in adapter order; every item is expected to be a
     * ContactItem.
     */
    private static List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list(activity).getAdapter().getCount(); i++) {
            names.add(((ContactItem) list(activity).getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Has the adapter build a fresh view with nothing to recycle, so the row reflects the
     * adapter's current state.
     */
    private static View row(Activity activity, int position) {
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    /**
     * The tests read this text as flash count, an empty field, on time and off time. A contact
     * stored with 5, 6 and 7 shows 7||5|6; a contact that is not enabled shows an empty string.
     */
    private static String details(Activity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.SpeedDetails)).getText().toString();
    }

    /**
     * Goes through performItemClick so the item click listener the activity set fires as on a real
     * tap, with the position also used as the row id.
     */
    private static void tap(Activity activity, int position) {
        list(activity).performItemClick(row(activity, position), position, position);
    }

    /**
     * Calls the activity's long-click listener directly, with the same fresh row view, position
     * and id that a tap uses.
     */
    private static void longPress(Activity activity, int position) {
        list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), row(activity, position), position, position);
    }

    /**
     * Gives the activity the outcome of its READ_CONTACTS request under request code 1, then idles
     * so any load or dialog this answer starts has run.
     */
    private static void answerPermission(Activity activity, int result) {
        activity.onRequestPermissionsResult(1, new String[]{READ_CONTACTS}, new int[]{result});
        idle();
    }

    /**
     * Each call builds a new menu through the activity's own onCreateOptionsMenu and returns the
     * item at that position.
     */
    private static MenuItem menuItem(Activity activity, int position) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        return menu.getItem(position);
    }

    /**
     * A contact's stored entry keyed by its id, read as name|on|off|count, or null when the
     * contact is not enabled.
     */
    private static String saved(String key) {
        return AppPreferences.getInstance(Host.context()).getContactList().get(key);
    }

    @Test
    public void itAsksForThePermissionAndOnceGrantedListsTheContactsWithAPhoneNumber() {
        ContactListActivity activity = open(false);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(READ_CONTACTS, request.requestedPermissions[0]);
        assertEquals(1, request.requestCode);
        assertNull(list(activity).getAdapter());

        // The grant is recorded on the application before the callback, so any permission check
        // made in response already sees it granted.
        shadowOf(activity.getApplication()).grantPermissions(READ_CONTACTS);
        answerPermission(activity, PERMISSION_GRANTED);

        assertEquals(ALL, names(activity));
    }

    /**
     * A denial with no rationale due is treated as permanent. The dialog's positive button opens
     * this package's details settings for a result, and the list loads when that result returns.
     */
    @Test
    public void aPermanentDenialOffersTheAppSettingsAndTheListLoadsOnReturn() {
        ContactListActivity activity = open(false);
        answerPermission(activity, PERMISSION_DENIED);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.parse("package:com.meltevel.flashblink"), settings.intent.getData());

        shadowOf(activity.getApplication()).grantPermissions(READ_CONTACTS);
        // Settings comes back with RESULT_CANCELED, so the reload must rest on the permission now
        // being granted, not on the result code.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(ALL, names(activity));
    }

    @Test
    public void refusingTheRationaleClosesTheScreen() {
        // With a rationale due, opening the screen shows the rationale dialog first, and its
        // negative button must finish the activity.
        shadowOf(Host.context().getPackageManager()).setShouldShowRequestPermissionRationale(READ_CONTACTS, true);
        ContactListActivity activity = open(false);

        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();

        assertTrue(activity.isFinishing());
    }

    /**
     * Bob is at position 1 and has id 2, so his entry is saved under key 2. The first tap stores
     * the defaults 380 on, 370 off and 75 blinks; the second tap removes the entry and empties the
     * row's details.
     */
    @Test
    public void aTapEnablesTheContactWithDefaultTimingsAndASecondTapDisablesIt() {
        ContactListActivity activity = open(true);

        tap(activity, 1);
        assertEquals("75||380|370", details(activity, 1));
        assertEquals("Bob|380|370|75", saved("2"));

        tap(activity, 1);
        assertEquals("", details(activity, 1));
        assertNull(saved("2"));
    }

    @Test
    public void theEnabledTabListsOnlyEnabledContacts() {
        // Joanna is stored with 5 on, 6 off and 7 blinks before the screen opens, so her row
        // starts enabled.
        AppPreferences.getInstance(Host.context()).addContactToList("3", "Joanna", 5, 6, 7);
        ContactListActivity activity = open(true);
        TabHost tabs = (TabHost) activity.findViewById(R.id.tab_host);
        assertEquals("7||5|6", details(activity, 2));

        // Tab 1 lists only contacts with a saved entry. The taps made on tab 0 enable Anna and
        // disable Joanna, and tab 1 must reflect this after the switch back.
        tabs.setCurrentTab(1);
        idle();
        assertEquals(Arrays.asList("Joanna"), names(activity));

        tabs.setCurrentTab(0);
        idle();
        tap(activity, 0);
        tap(activity, 2);
        tabs.setCurrentTab(1);
        idle();
        assertEquals(Arrays.asList("Anna"), names(activity));
    }

    @Test
    public void searchKeepsTheMatchingNamesAndExitShowsAllAgain() {
        ContactListActivity activity = open(true);
        // The first menu item's action view is an EditText whose text filters names by substring,
        // ignoring case: ANN keeps Anna and Joanna, ANNX keeps none. The filter applies with no
        // idle, and collapsing the view restores every name.
        MenuItem search = menuItem(activity, 0);

        ((EditText) search.getActionView()).setText("ANN");
        assertEquals(Arrays.asList("Anna", "Joanna"), names(activity));
        ((EditText) search.getActionView()).setText("ANNX");
        assertEquals(Arrays.asList(), names(activity));

        search.collapseActionView();
        assertEquals(ALL, names(activity));
    }

    @Test
    public void theMenuOpensTheContactSettingsWhichSetTheWhitelistAndOverrideSwitches() {
        // Menu item 1 must start ContactSettings, and clicking the first two rows of that screen
        // must turn on both the whitelist and the flash override.
        ContactListActivity activity = open(true);
        ((RoboMenuItem) menuItem(activity, 1)).click();
        assertEquals(ContactSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Robolectric only records the started intent, so the settings screen is built here on its
        // own.
        ListView switches = Robolectric.buildActivity(ContactSettings.class).setup().get().getListView();
        for (int position = 0; position < 2; position++) {
            switches.performItemClick(switches.getAdapter().getView(position, null, switches), position, position);
        }

        assertTrue(AppPreferences.getInstance(Host.context()).isForWhitelist());
        assertTrue(AppPreferences.getInstance(Host.context()).isForFlashOverride());
    }

    @Test
    public void aLongPressOnAnEnabledRowOpensTheTimingDialogWhoseTestBlinksAndOkSaves() throws InterruptedException {
        AppPreferences.getInstance(Host.context()).addContactToList("3", "Joanna", 5, 6, 7);
        ContactListActivity activity = open(true);
        // Anna's row is not enabled, so a long press on it must open no dialog; the latest dialog
        // stays the same object.
        Object before = ShadowDialog.getLatestDialog();
        longPress(activity, 0);
        assertSame(before, ShadowDialog.getLatestDialog());

        // On Joanna's enabled row, the dialog's seekbars set on 2, pause 1 and count 3. Test shows
        // a preview in contact-filter mode, which blinks with exactly those values once the
        // surface arrives.
        longPress(activity, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) dialog.findViewById(R.id.flashOnseekbar)).setProgress(2);
        ((SeekBar) dialog.findViewById(R.id.flashOnPauseseekbar)).setProgress(1);
        ((SeekBar) dialog.findViewById(R.id.NOFseekbar)).setProgress(3);
        Button test = (Button) dialog.findViewById(R.id.btnspeedtest);

        test.performClick();
        assertEquals(BlinkSource.modeContactsFilter, Host.windows().get(0).mode);
        Host.surfaceReady();
        // Waiting for the flash thread to end lets the blink run finish before its values and the
        // camera state are checked.
        CameraPreview.flashThread.join();
        assertEquals(Arrays.asList(2, 1, 3), Arrays.asList(CameraPreview.flashOnMillis, CameraPreview.flashOffMillis, CameraPreview.flashCount));
        // A second press of test must end the blink and leave the torch off. OK then saves the new
        // timings and refreshes the row's details.
        test.performClick();
        assertFalse(CameraManager.isFlashOn());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Joanna|2|1|3", saved("3"));
        assertEquals("3||2|1", details(activity, 2));
    }

    /**
     * Shared setup for the filtering tests. Bob is enabled with 4 on, 3 off and 2 blinks, and the
     * general call timings are 2, 1 and 3. Unread-SMS alerts are off, and each named switch key is
     * set to true. commit writes synchronously, so the receivers see the values at once.
     */
    private static void filterWith(String... switches) {
        AppPreferences.getInstance(Host.context()).addContactToList("2", "Bob", 4, 3, 2);
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Host.context()).edit()
                .putInt("AfterFlashOnPause_call", 2).putInt("AfterFlashOffPause_call", 1).putInt("NOF_call", 3).putBoolean("alert_unread_sms", false);
        for (String key : switches) {
            editor.putBoolean(key, true);
        }
        editor.commit();
    }

    /**
     * Delivers a phone state broadcast straight to a new CallReceiver, as the system would for a
     * call from the given number.
     */
    private static void phoneState(String state, String number) {
        new CallReceiver().onReceive(Host.context(), new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state).putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /**
     * Plays a whole call, ringing then idle, and returns null when no preview window was added.
     * Otherwise the surface is supplied so the blink starts and the timings are read. The flash
     * thread is joined before the idle state is sent.
     */
    private static List<Integer> ring(String number) throws InterruptedException {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, number);
        List<Integer> timings = null;
        if (!Host.windows().isEmpty()) {
            Host.surfaceReady();
            timings = Arrays.asList(CameraPreview.flashOnMillis, CameraPreview.flashOffMillis, CameraPreview.flashCount);
            CameraPreview.flashThread.join();
        }
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, number);
        return timings;
    }

    /** The message is a long one, in two parts. */
    private static boolean smsBlinks(String number) {
        // Builds one PDU around the sender number and passes the same bytes to SmsReceiver twice,
        // as the message's two parts.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{0, 4, (byte) number.length(), (byte) 0x81});
        // Digits are packed two to a byte: the first digit goes in the low nibble and the next in
        // the high one, and F fills the high nibble after an odd last digit. For example, 222
        // becomes 0x22 and then 0xF2.
        for (int i = 0; i < number.length(); i += 2) {
            pdu.write((i + 1 < number.length() ? number.charAt(i + 1) - '0' : 0xF) << 4 | (number.charAt(i) - '0'));
        }
        pdu.writeBytes(new byte[]{0, 0, 0x42, 0x10, 0x10, 0, 0, 0, 0, 0});
        new SmsReceiver().onReceive(Host.context(), new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", new Object[]{pdu.toByteArray(), pdu.toByteArray()}));
        // Lets the main looper run one second of delayed work, so anything the receiver posts
        // within that time has run before preview windows are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return !Host.windows().isEmpty();
    }

    /**
     * With neither switch on, Bob's call uses the general timings 2, 1, 3 and not his stored 4, 3,
     * 2.
     */
    @Test
    public void withBothSwitchesOffAnEnabledContactBlinksWithTheStoredTimings() throws InterruptedException {
        filterWith();
        assertEquals(Arrays.asList(2, 1, 3), ring("222"));
    }

    /**
     * With only the whitelist on, an unknown number and Anna, who has a number but no saved entry,
     * get no blink; Bob blinks with his own timings.
     */
    @Test
    public void theWhitelistLetsOnlyEnabledContactsBlinkWithTheirOwnTimings() throws InterruptedException {
        filterWith("forwhitelist");

        assertNull(ring("999"));
        assertNull(ring("111"));
        assertEquals(Arrays.asList(4, 3, 2), ring("222"));
    }

    /**
     * With only the override on, Bob's call uses his stored timings, while an unknown number still
     * blinks with the general ones.
     */
    @Test
    public void theOverrideGivesAContactItsTimingsForItsOwnBlinkOnly() throws InterruptedException {
        filterWith("forflashoverride");

        assertEquals(Arrays.asList(4, 3, 2), ring("222"));
        assertEquals(Arrays.asList(2, 1, 3), ring("999"));
    }

    /**
     * Under the whitelist, an SMS from an unknown number adds no preview window, while one from
     * Bob does.
     */
    @Test
    public void theWhitelistDropsAnSmsFromANumberOfNoEnabledContact() {
        filterWith("forwhitelist");

        assertFalse(smsBlinks("999"));
        assertTrue(smsBlinks("222"));
    }
}
