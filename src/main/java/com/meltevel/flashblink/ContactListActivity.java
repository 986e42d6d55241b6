/*
 * Shows the device's contacts that have a phone number in two tabs, one with all contacts and one
 * with enabled contacts only, and keeps a flash timing for each enabled contact. onCreate decodes
 * the saved per-contact settings from AppPreferences into selectedContacts before anything loads,
 * because the load step reads that map. Loading runs in ContactLoadTask: the background step
 * queries the contacts provider once and caches three lists, and the UI step builds a fresh
 * ContactAdapter over visibleContacts. Switching tabs flips showEnabledOnly and reloads, which
 * only rebuilds visibleContacts from the cached lists. Row clicks enable or disable a contact, and
 * long clicks open a slider dialog that edits and test-fires its timing, keeping
 * savedFlashSettings, selectedContacts, enabledContacts and AppPreferences in step.
 */
package com.meltevel.flashblink;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.flash.FlashController;
import com.meltevel.flashblink.flash.FlashSettingsCodec;
import com.meltevel.flashblink.personalize.ContactSettings;
import com.meltevel.flashblink.personalize.Settings;
import com.meltevel.flashblink.services.CameraManager;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Receives list row clicks and long clicks once onCreate registers them, search queries through
 * SearchListener, and EasyPermissions results for request code 1, the code used for the contacts
 * request.
 */
public class ContactListActivity extends SherlockActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SearchListener, EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    TabHost tabHost;
    ContactAdapter contactAdapter;
    /**
     * Working values of the long-press dialog: seeded from the edited contact, changed by the seek
     * bars, then read by the OK button and the test button.
     */
    int flashOnTime, flashPauseTime;
    int flashCount;
    /**
     * Both icons get 30x30 bounds each time before they are put on the test button, since
     * setCompoundDrawables uses the drawable's bounds as they stand.
     */
    Drawable flashOnIcon, flashOffIcon;
    /**
     * Test button of the most recently opened dialog; it stays null until the first long press,
     * which is why onResume checks it before syncing its label.
     */
    Button toggleButton;
    /**
     * Contact being edited in the long-press dialog, read later by the dialog's OK listener.
     */
    ContactItem selectedContact;
    Context appContext;
    private ListView listView;
    private ProgressDialog progressDialog;
    private FlashController flashController;
    /**
     * A null visibleContacts tells loadContactRecords that no query has run yet; all three lists
     * are created together on the first load.
     */
    private List<ContactItem> visibleContacts = null;
    private List<ContactItem> allContacts = null;
    private List<ContactItem> enabledContacts = null;
    private boolean showEnabledOnly = false;
    HashMap<String, String> savedFlashSettings = new HashMap<String, String>(); //contains the saved flash settings per contact id.
    HashMap<String, ContactItem> selectedContacts = new HashMap<String, ContactItem>(); //contains enabled contacts passed to the list adapter.

    /**
     * Runs the load task only when the permission is already held; otherwise
     * checkContactsPermission has just sent the request, and loading resumes from
     * onPermissionsGranted, onRationaleAccepted or onActivityResult.
     */
    private void loadContactsIfPermitted() {
        if (!checkContactsPermission()) {
            new ContactLoadTask().execute();
        }
    }

    /**
     * If dismiss throws, hide is tried instead; a failure of either is only logged, so a failure
     * here never stops the adapter setup that came before it.
     */
    private void dismissProgressDialog() {
        try {
            progressDialog.dismiss();
        } catch (Exception e) {
            Log.e("ContactListActivity", "Fail to dismiss Dialog: " + e);
            try {
                progressDialog.hide();
            } catch (Exception hideError) {
                Log.e("ContactListActivity", "Fail to hide Dialog,try Again");
            }
        }
    }

    private void showProgressDialog() {
        // Indeterminate and not cancelable, so the user can't close it; it stays until
        // onPostExecute dismisses it.
        progressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.Loading), true, false);
    }

    /**
     * Each row fades in over 100 ms while sliding down from one row-height above over 50 ms. The
     * 0.5 delay is a fraction of the set's 100 ms duration, so row n starts about n × 50 ms after
     * the first row.
     */
    private void applyListAnimation() {
        AnimationSet set = new AnimationSet(true);
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
        alphaAnimation.setDuration(100);
        set.addAnimation(alphaAnimation);
        TranslateAnimation translateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        translateAnimation.setDuration(50);
        set.addAnimation(translateAnimation);
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        listView.setLayoutAnimation(controller);
    }

    /**
     * Returns true when a request was sent, meaning the permission was missing. Callers treat
     * false as permission to proceed.
     */
    private boolean checkContactsPermission() {
        boolean requestSent = false;
        if (!EasyPermissions.hasPermissions(this, BlinkSource.contactsPermissions)) {
            EasyPermissions.requestPermissions(this, getString(R.string.perm_rational_contacts), 1, BlinkSource.contactsPermissions);
            requestSent = true;
        }
        return requestSent;
    }

    /**
     * The first call queries the provider and caches the contacts; later calls only rebuild
     * visibleContacts from the cache, so contacts added on the device after that are not picked
     * up. It runs inside ContactLoadTask's background step and expects selectedContacts to be
     * filled already.
     */
    public void loadContactRecords() {
        if (this.visibleContacts == null) {
            this.visibleContacts = new ArrayList<>();
            this.enabledContacts = new ArrayList<>();
            this.allContacts = new ArrayList<>();
            Uri contact_uri = ContactsContract.Contacts.CONTENT_URI;
            ContentResolver cr = getContentResolver();
            // Sorted by display name ascending, so every list built from this cursor comes out in
            // alphabetical order.
            Cursor cur = cr.query(contact_uri, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
            if (cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    String contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    String contactName = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    // HAS_PHONE_NUMBER is read as a string and parsed; a contact without a number
                    // is left out of all three lists.
                    if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Uri person = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, contactId);  //building the contact uri.
                        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), person); //opening Contact photo input stream
                        Drawable contactImg = null;
                        ContactItem contactItem;
                        if (input != null) {
                            // The photo stream is decoded into a bitmap and closed; a close
                            // failure is only printed and loading continues.
                            Bitmap originalBitmap = BitmapFactory.decodeStream(new BufferedInputStream(input)); //converting stream to bitmap
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            contactImg = new BitmapDrawable(getResources(), originalBitmap); //converting bitmap to Drawable.
                            // New items get the default timing of 380, 370 and 75, the same
                            // defaults that onItemClick applies when a contact is enabled.
                            contactItem = new ContactItem(contactName, contactId, contactImg
                                    , 380, 370, 75);
                        } else {
                            contactItem = new ContactItem(contactName, contactId, 380, 370, 75);

                        }
                        // For an already enabled contact, the enabled list gets the stored item
                        // that carries the saved timing. The freshly loaded photo is copied onto
                        // that item only when one exists.
                        if (selectedContacts.containsKey(contactId)) {
                            ContactItem selectedContact = selectedContacts.get(contactId);
                            if (contactImg != null) {
                                selectedContact.setPhoto(contactImg);
                                selectedContacts.put(contactId, selectedContact); //update selectedContacts object.
                            }
                            enabledContacts.add(selectedContact);
                            if (this.showEnabledOnly) {
                                visibleContacts.add(selectedContact);
                            }

                        }
                        // The all list always gets the newly built item with default timing, not
                        // the stored one, so the two tabs hold different objects for the same
                        // enabled contact.
                        allContacts.add(contactItem);
                        if (!this.showEnabledOnly) {
                            visibleContacts.add(contactItem);
                        }

                    }

                }
            }
            cur.close();
        } else {
            // Cached path: the same list object is cleared and refilled from allContacts or
            // enabledContacts to match the current tab, with no new query.
            visibleContacts.clear();
            if (!this.showEnabledOnly) {
                visibleContacts.addAll(allContacts);
            } else {
                visibleContacts.addAll(enabledContacts);
            }
        }
    }


    @Override
    public void onRationaleAccepted(int requestCode) {
        // Accepting the rationale reloads only if the permission is in fact now held.
        switch (requestCode) {
            case 1:
                if (EasyPermissions.hasPermissions(this, BlinkSource.contactsPermissions)) {
                    loadContactsIfPermitted();
                }
            default:
        }
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1:
                if (EasyPermissions.hasPermissions(this, BlinkSource.contactsPermissions)) {
                    loadContactsIfPermitted();
                }
            default:
        }
    }

    /**
     * Every query is passed to the adapter's filter. The word "Exit" is filtered like any other
     * query first, and then the adapter filter is reset and the list's text filter cleared.
     */
    @Override
    public void onSearch(String queryString) {
        if (contactAdapter != null && queryString != null) {
            contactAdapter.getFilter().filter(queryString);
        }
        if (queryString.equals("Exit")) {
            if (contactAdapter != null) {
                contactAdapter.resetFilter();
                listView.clearTextFilter();

            }
        }

    }


    // called from ContactLoadTask for the UI changes related to the ListView.
    public void setupAdapter() {

        // A new adapter is built on every load over the current visibleContacts, and it gets the
        // shared selectedContacts map as well.
        contactAdapter = new ContactAdapter(getApplicationContext(), R.layout.access_app_list_row, visibleContacts, selectedContacts);
        contactAdapter.notifyDataSetChanged();
        listView.setAdapter(contactAdapter);
        applyListAnimation();

    }

    @Override
    public void onRationaleDenied(int requestCode) {
        // If the rationale is declined and the permission is still missing, the activity closes,
        // since it has nothing to show.
        switch (requestCode) {
            case 1:
                if (!EasyPermissions.hasPermissions(this, BlinkSource.contactsPermissions)) {
                    finish();
                }
            default:
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        switch (requestCode) {
            case 1:
                if (!EasyPermissions.hasPermissions(this, BlinkSource.contactsPermissions)) {
                    // Only a permanent denial of READ_CONTACTS opens the app settings screen; the
                    // return from that screen arrives in onActivityResult under
                    // DEFAULT_SETTINGS_REQ_CODE.
                    if (EasyPermissions.permissionPermanentlyDenied(this, Manifest.permission.READ_CONTACTS)) {
                        new AppSettingsDialog.Builder(this).build().show();
                    }
                }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On returning from the settings screen, the load is retried only if the user granted
            // the permission there.
            case AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE:
                if (EasyPermissions.hasPermissions(this, BlinkSource.contactsPermissions)) {
                    loadContactsIfPermitted();
                }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Slide transition for leaving, used both by the back key and by the home item through
        // onOptionsItemSelected.
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.access_app_list);
        setTitle(getResources().getString(R.string.classcustcontacts));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        appContext = getApplicationContext();
        flashController = FlashController.getInstance(getApplicationContext());
        // Sets the flash controller to contacts mode; onResume and the test button set it again.
        flashController.setEvent(BlinkSource.modeContactsFilter);
        flashOnIcon = getResources().getDrawable(R.drawable.flashteston_black);
        flashOffIcon = getResources().getDrawable(R.drawable.flashtestoff_black);
        listView = (ListView) findViewById(R.id.list_app);
        tabHost = (TabHost) findViewById(R.id.tab_host);
        tabHost.setup();
        // Saved settings map contact id to an encoded string. The decode loop has to run before
        // the first loadContactRecords, which looks each contact up in selectedContacts.
        savedFlashSettings = AppPreferences.getInstance(appContext).getContactList();
        for (Map.Entry<String, String> entry : savedFlashSettings.entrySet()) { //updating global selectedContacts object for getting the sizes.
            String value = entry.getValue();
            String[] values = FlashSettingsCodec.getInstance().decode(value);
            // Entries that decode to at least getFieldCount fields become items, read as name, on
            // time, pause and count. That is the same order onItemClick passes to encode. A
            // shorter entry only shows a toast with its first field and is skipped.
            if (values.length >= FlashSettingsCodec.getInstance().getFieldCount()) {
                ContactItem ci = new ContactItem(values[0], entry.getKey(), Integer.parseInt(values[1]),
                        Integer.parseInt(values[2]), Integer.parseInt(values[3]));
                selectedContacts.put(entry.getKey(), ci);

            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.errorflashsettingretrieval) + values[0], Toast.LENGTH_LONG).show();
            }

        }
        // Each tab's tag is the same string as its indicator, and the change listener tells the
        // tabs apart by comparing tabId with these strings.
        TabHost.TabSpec spec = tabHost.newTabSpec(getResources().getString(R.string.TabContacts));
        spec.setContent(R.id.tab1);
        spec.setIndicator(getResources().getString(R.string.TabContacts));
        TabHost.TabSpec tabEnabled = tabHost.newTabSpec(getResources().getString(R.string.TabEnabled));
        tabEnabled.setIndicator(getResources().getString(R.string.TabEnabled));
        tabEnabled.setContent(R.id.tab2);
        tabHost.addTab(spec);
        tabHost.addTab(tabEnabled);
        // The listener is attached after the tabs are set up, so the first load comes from the
        // call at the end of onCreate, with showEnabledOnly still false.
        tabHost.setCurrentTab(0);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Each switch reruns the task; after the first load it takes the cached path, but
                // it still shows the progress dialog and builds a new adapter.
                if (tabId.equals(getResources().getString(R.string.TabContacts))) {
                    showEnabledOnly = false;
                    loadContactsIfPermitted();
                } else if (tabId.equals(getResources().getString(R.string.TabEnabled))) {
                    showEnabledOnly = true;
                    loadContactsIfPermitted();
                }
            }
        });
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        loadContactsIfPermitted();

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        /*Menu search*/
        new SearchEditText(this, menu, this);
        /*Menu Contactsettings*/
        final MenuItem contactsettings = menu.add(getResources().getString(R.string.Contactsettings));
        // Always shown in the action bar; it opens ContactSettings with a slide-in transition, and
        // any exception while starting it is only logged.
        contactsettings.setIcon(R.drawable.contactsettings);
        contactsettings.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        contactsettings.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                try {
                    Intent intent = new Intent(ContactListActivity.this, ContactSettings.class);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                } catch (Exception e) {
                    Log.e("ERROR", "problem while create" + e);
                }
                return true;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The row's checkbox decides whether this click enables or disables the contact. Enabling sets
     * the default timing and shows it as "75||380|370", the same count||on|pause format the
     * long-press OK button writes.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView contactName = view.findViewById(R.id.txt_app_name);
        final CheckBox enabled = view.findViewById(R.id.chk_app);
        final TextView speed = view.findViewById(R.id.SpeedDetails);
        // The checkbox is made neither clickable nor focusable, so touches reach the row and this
        // handler owns the toggle.
        enabled.setClickable(false);
        enabled.setFocusable(false);
        ContactItem contactItem = (ContactItem) parent.getItemAtPosition(position);
        if (!enabled.isChecked()) {
            enabled.setChecked(true);
            contactItem.setFlashOn(380);
            contactItem.setFlashOnPause(370);
            contactItem.setFlashCount(75);
            contactName.setTextColor(Color.CYAN);
            speed.setText("75||380|370");
            // Enabling writes the same values to three places: the encoded map, the item map and
            // AppPreferences. The item is also added to the enabled list, so the Enabled tab shows
            // it on the next rebuild.
            savedFlashSettings.put(contactItem.getKey(), //adding in HashMap<String,String> savedFlashSettings;
                    FlashSettingsCodec.getInstance().encode(contactItem.getName(), contactItem.getFlashOn(), contactItem.getFlashOnPause(), contactItem.getFlashCount()));
            selectedContacts.put(contactItem.getKey(), contactItem); //adding in HashMap<String,ContactItem> selectedContacts;
            AppPreferences.getInstance(this.appContext).addContactToList(contactItem.getKey(), contactItem.getName(), contactItem.getFlashOn(), contactItem.getFlashOnPause()
                    , contactItem.getFlashCount());
            enabledContacts.add(contactItem);
        } else {
            enabled.setChecked(false);
            contactName.setTextColor(Color.GRAY);
            speed.setText("");
            savedFlashSettings.remove(contactItem.getKey());
            // The item removed from selectedContacts is what gets removed from enabledContacts.
            // That is the stored instance, which can differ from the clicked item on the all tab.
            enabledContacts.remove(selectedContacts.remove(contactItem.getKey()));
            AppPreferences.getInstance(this.appContext).removeContactFromList(contactItem.getKey());
            // On the Enabled tab the row is also removed from the adapter, so it vanishes at once;
            // on the all tab it stays, now unchecked.
            if (showEnabledOnly) {
                contactAdapter.removeContact(contactItem);
            }


        }

    }

    /**
     * Acts only on checked rows, and always returns true so a long press is never also handled as
     * a click.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        CheckBox enabled = view.findViewById(R.id.chk_app);
        final TextView speedDetails = view.findViewById(R.id.SpeedDetails);
        if (enabled.isChecked()) {
            selectedContact = (ContactItem) parent.getItemAtPosition(position);
            // The clicked item is swapped for the stored one in selectedContacts, so the dialog
            // edits the instance the maps hold, not the all tab's default-timing copy.
            selectedContact = selectedContacts.get(selectedContact.getKey());
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.seekpref,
                    null);
            // OK copies the slider values into the contact, the row text, both maps and
            // AppPreferences. Cancel and closing the dialog by back only stop a running test
            // flash, and OK does not stop it.
            AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.FlashLightControl))
                    .setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            selectedContact.setFlashOn(flashOnTime);
                            selectedContact.setFlashOnPause(flashPauseTime);
                            selectedContact.setFlashCount(flashCount);
                            speedDetails.setText(flashCount + "||" + flashOnTime + "|" + flashPauseTime); //updates contact settings text
                            savedFlashSettings.put(selectedContact.getKey(), //updates HashMap<String,String>savedFlashSettings;
                                    FlashSettingsCodec.getInstance().encode(selectedContact.getName(), selectedContact.getFlashOn(),
                                            selectedContact.getFlashOnPause(), selectedContact.getFlashCount()));
                            selectedContacts.put(selectedContact.getKey(), selectedContact); //updates HashMap<String,ContactItem>selectedContacts;
                            AppPreferences.getInstance(appContext).addContactToList(selectedContact.getKey(), selectedContact.getName(),
                                    selectedContact.getFlashOn(), selectedContact.getFlashOnPause(), selectedContact.getFlashCount());
                        }
                    }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            flashController.stopFlash();
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            flashController.stopFlash();
                        }
                    }).setView(layout).create();
            alertDialog.show();
            SeekBar seek_flash_on_seekBar = layout.findViewById(R.id.flashOnseekbar);
            SeekBar flashOn_Pause_seekBar = layout.findViewById(R.id.flashOnPauseseekbar);
            SeekBar NOF_Seekbar = layout.findViewById(R.id.NOFseekbar);
            // Slider ranges are 0 to 1000 for on and pause and 0 to 500 for the count; a saved
            // value above a maximum is clamped when the progress is set.
            seek_flash_on_seekBar.setMax(1000); //Maximum range for FlashON speed on seekBar slider
            flashOn_Pause_seekBar.setMax(1000); //Maximum range for FlashPause speed on seekBar slider
            NOF_Seekbar.setMax(500); //Maximum range for number of flash on seekBar slider
            final TextView flashOnText = layout.findViewById(R.id.setFlashonsize);
            final TextView flashOnPauseText = layout.findViewById(R.id.setFlashonpausesize);
            final TextView NOF_Text = layout.findViewById(R.id.setNOFsize);
            toggleButton = layout.findViewById(R.id.btnspeedtest);
            // Progress is set before the listeners are attached, so these calls don't fire them,
            // and the fields are seeded separately below.
            seek_flash_on_seekBar.setProgress(selectedContact.getFlashOn());
            flashOnText.setText(getResources().getString(R.string.flahlightoncustom).concat(String.valueOf(selectedContact.getFlashOn())));
            flashOn_Pause_seekBar.setProgress(selectedContact.getFlashOnPause());
            flashOnPauseText.setText(getResources().getString(R.string.flahlightpausecustom).concat(String.valueOf(selectedContact.getFlashOnPause())));
            NOF_Seekbar.setProgress(selectedContact.getFlashCount());
            NOF_Text.setText(getResources().getString(R.string.flahlightNOFcustom).concat(String.valueOf(selectedContact.getFlashCount())));
            // Seeding the fields from the contact means OK without moving any slider saves the
            // current values unchanged.
            flashOnTime = selectedContact.getFlashOn();
            flashPauseTime = selectedContact.getFlashOnPause();
            flashCount = selectedContact.getFlashCount();
            seek_flash_on_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    flashOnTime = progress;
                    flashOnText.setText(getResources().getString(R.string.flahlightoncustom).concat(String.valueOf(progress)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            flashOn_Pause_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    flashPauseTime = progress;
                    flashOnPauseText.setText(getResources().getString(R.string.flahlightpausecustom).concat(String.valueOf(progress)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            NOF_Seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    flashCount = progress;
                    NOF_Text.setText(getResources().getString(R.string.flahlightNOFcustom).concat(String.valueOf(progress)));
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });
            /* TEST BUTTON FOR THE FLASH.*/
            toggleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts a test only when the flash is off. The dialog's current values are
                    // copied into CameraPreview's static fields before startFlash, and exceptions
                    // there are only printed. A second press while the flash is on stops it and
                    // restores the off label and icon.
                    flashController.setEvent(BlinkSource.modeContactsFilter);
                    if (!CameraManager.isFlashOn()) {
                        try {
                            CameraPreview.flashOnMillis = flashOnTime;
                            CameraPreview.flashOffMillis = flashPauseTime;
                            CameraPreview.flashCount = flashCount;
                            toggleButton.setText(getResources().getString(R.string.flashteston));
                            flashController.startFlash();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.Toastflashtest), Toast.LENGTH_LONG).show();
                            flashOnIcon.setBounds(0, 0, 30, 30);
                            toggleButton.setCompoundDrawables(null, null, flashOnIcon, null);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else {
                        flashController.stopFlash();
                        flashOffIcon.setBounds(0, 0, 30, 30);
                        toggleButton.setText(getResources().getString(R.string.flashtestoff));
                        toggleButton.setCompoundDrawables(null, null, flashOffIcon, null);
                    }
                }
            });

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Home opens Settings with CLEAR_TOP and then goes through onBackPressed for the slide
            // transition and finish.
            case android.R.id.home:
                Intent intent = new Intent(this, Settings.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                onBackPressed(); //animation transition for back event.
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops a running test flash whenever the activity leaves the foreground.
        if (CameraManager.isFlashOn()) {
            flashController.stopFlash();
        }

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Checks the permission on every resume, so a permission revoked while away triggers a new
        // request. The result is ignored here.
        checkContactsPermission();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result on to EasyPermissions, which calls back onPermissionsGranted or
        // onPermissionsDenied.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        flashController.setEvent(BlinkSource.modeContactsFilter);
        // Brings the test button of a dialog that is still open back in line with the flash state,
        // which onPause may have changed.
        if (toggleButton != null) {
            if (CameraManager.isFlashOn()) {

                toggleButton.setText(getResources().getString(R.string.flashteston));
                flashOnIcon.setBounds(0, 0, 30, 30);
                toggleButton.setCompoundDrawables(null, null, flashOnIcon, null);
            } else {
                flashOffIcon.setBounds(0, 0, 30, 30);
                toggleButton.setText(getResources().getString(R.string.flashtestoff));
                toggleButton.setCompoundDrawables(null, null, flashOffIcon, null);
            }
        }

    }

    /**
     * onPreExecute shows the dialog and doInBackground fills the lists. onPostExecute then builds
     * the adapter and dismisses the dialog. Any exception in the load is discarded, so the adapter
     * is built from whatever the lists hold at that point.
     */
    class ContactLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(Void... params) {

            try {
                loadContactRecords();
            } catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            setupAdapter();
            dismissProgressDialog();

            super.onPostExecute(result);
        }

    }
}
