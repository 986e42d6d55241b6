/*
 * Decides whether a flash alert may run for an incoming phone number, and loads that contact's own
 * timings. isContactAllowed does a lookup only when flash override or whitelist is enabled;
 * otherwise every number is allowed. In that case it finds the contact id in the system contacts
 * and reads the saved per-contact map from AppPreferences. In whitelist mode, an unknown number or
 * a contact without settings is refused. When settings exist and decode into enough fields, they
 * are written into CameraPreview's static timings and BlinkSource.contactSettingsActive is set.
 */
package com.meltevel.flashblink;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.flash.FlashSettingsCodec;

import java.util.HashMap;

public class NumberFilter {

    /**
     * getInstance keeps the first instance and ignores later context arguments, but each direct
     * constructor call overwrites the static context.
     */
    public static NumberFilter instance=null;
    private String logTag="FilterContact";
    private static HashMap<String, String> contactSettingsMap;
    public  static Context context;
    private String contactSettingsValue;
    private String contactId;

    public NumberFilter(Context activityContext) {

        context = activityContext;
    }
    public static NumberFilter getInstance(final Context activityContext)
    {
        if(instance==null)
            instance=new NumberFilter(activityContext);

        return instance;
    }

    private void loadContactSettings() {
        if (contactSettingsMap != null) {
            contactSettingsMap.clear();
            contactSettingsMap = null;
        }
        // Rereads the saved map on every check, so settings changed elsewhere take effect on the
        // next call.
        contactSettingsMap = AppPreferences.getInstance(context).getContactList();
    }

    public boolean isContactAllowed(String phoneNumber)
    {
        if(AppPreferences.getInstance(context).isForFlashOverride()||AppPreferences.getInstance(context).isForWhitelist()) {
            contactId = lookupContactId(phoneNumber);
            Log.d(logTag, "Filtering Contact");
            if (contactId != null) {
                loadContactSettings();
                // custom flash settings of the contact, if any
                this.contactSettingsValue = contactSettingsMap.get(contactId);
                if (AppPreferences.getInstance(context).isForWhitelist()
                        && this.contactSettingsValue == null) {
                    Log.d(logTag, "Contact is not enabled");
                    return false;

                }
                if (this.contactSettingsValue != null) {
                    String[] flashParamArray = FlashSettingsCodec.getInstance().decode(this.contactSettingsValue);

                    // apply the contact's own flash timings
                    Log.d(logTag, "Loading Custom Contact settings");
                    // Indices 1, 2 and 3 supply on time, off time and count, and index 0 is not
                    // read here. A shorter array leaves the current CameraPreview values in place.
                    if (flashParamArray.length >= FlashSettingsCodec.getInstance().getFieldCount()) {
                        BlinkSource.contactSettingsActive = true;
                        CameraPreview.flashOnMillis = Integer.parseInt(flashParamArray[1]);
                        CameraPreview.flashOffMillis = Integer.parseInt(flashParamArray[2]);
                        CameraPreview.flashCount = Integer.parseInt(flashParamArray[3]);
                    }
                }
            } else if (AppPreferences.getInstance(context).isForWhitelist()) {
                // With whitelist on, a number that matches no contact is refused.
                return false;
            }
        }
        return true;
    }

    public String lookupContactId(String phoneNumber)
    {
        String id = null;

        // The number is URI-encoded before being appended, so characters such as '+' or '#' reach
        // the lookup intact.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] projection = new String[] { ContactsContract.PhoneLookup._ID };
        // If several contacts share the number, the loop below keeps the id of the last row in
        // this order; with no match, id stays null.
        Cursor c = context.getContentResolver().query(uri, projection, null, null, ContactsContract.PhoneLookup._ID + " COLLATE LOCALIZED ASC");

        // get the contact id
        while (c.moveToNext()) {
            id = c.getString(c.getColumnIndex(ContactsContract.PhoneLookup._ID));
        }
        c.close();
        return id;
    }

}
