/*
 * Stores and reads settings for flash alerts in Android shared preferences through one shared
 * instance from getInstance, which also swaps in the caller's context on each call. Plain settings
 * live in the default preferences file. Each getter rereads its key on every call, copies the
 * value into a field and returns it, so the fields only echo the last read. Per-app and
 * per-contact flash patterns live in two separate private files, keyed by package name or contact
 * id, with values built by FlashSettingsCodec. Setters and list edits write with commit, so the
 * change is on disk when they return.
 */
package com.meltevel.apprater;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.meltevel.flashblink.BlinkSource;
import com.meltevel.flashblink.flash.FlashSettingsCodec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AppPreferences {
    private static AppPreferences instance;
    private static Context context;
    static String preferencesTag = "Preferences";
    private boolean dontShowAgain;
    private int afterFlashOnPauseRepeat = 0;
    private int afterFlashOffPauseRepeat = 0;
    private boolean forCall;
    private boolean forSms;
    private boolean forAlarm;
    private boolean forThirdParty;
    private boolean alertBlinkTwice;
    private boolean screenOff;
    private boolean alertMissedCall;
    private boolean alertUnreadSms;
    private boolean forProfile;
    private boolean forBatteryLevel;
    private boolean duringCallFlash;
    private boolean muteCallFlash;
    private boolean muteAlarmFlash;
    private boolean forWhitelist;
    private boolean forFlashOverride;

    private int nofRepeat;
    private int nofCall;
    private int nofSms;
    private int nofAlarm;
    private boolean shakeModeSound;
    private boolean shakeModeVibrate;
    private int triggerNewSms = 1;
    private int triggerRepeatAlertSms = 5;
    private int triggerRepeatAlertCall = 5;
    private long launchCount;
    private String versionNumber;

    private long firstLaunchDate;

    /**
     * Percentage threshold for the battery check; the initial 20 is overwritten with the stored
     * value by getBatteryLevel and isBatteryBelowThreshold.
     */
    private double batteryLevel = 20;
    private int shakeSensitivity;

    private int shakeServiceAutoStop = 5;

    private boolean flipDown;
    private boolean ifSilentMode;
    private boolean ifVibrationMode;
    private int flipGravityAngle;
    private String startTime;
    private String endTime;
    private Date currentTime;
    private Date startDate;
    private Date endDate;
    private int afterFlashOnPauseCall = 0;
    private int afterFlashOffPauseCall = 0;
    private int afterFlashOnPauseSms = 0;
    private int afterFlashOffPauseSms = 0;
    private int afterFlashOnPauseAlarm = 0;
    private int afterFlashOffPauseAlarm = 0;

    /**
     * Shared by getAppList and getContactList. Both clear and refill this same map and return it,
     * so a map a caller holds from one call is emptied and replaced by the next call to either
     * method.
     */
    HashMap<String, String> cachedPreferences;
    Map<String, ?> rawPreferences ;


    final String timeFormat = "HH:mm";
    /**
     * Reads times of day into dates on the epoch day, so only hours and minutes matter when
     * isInProfileTimeRange compares them.
     */
    SimpleDateFormat dateFormatter = new SimpleDateFormat(timeFormat, Locale.US);


    private AppPreferences(Context context) {
        this.context = context;


    }

    /**
     * Lazily creates the single instance. The context is replaced on every call, so later reads
     * and writes use whichever context was passed last.
     */
    public static AppPreferences getInstance(Context context) {
        if (instance == null) {
            instance = new AppPreferences(context);
        }
        instance.context = context;
        return instance;
    }


    /**
     * Parses a time of day; returns the epoch date when the text cannot be parsed.
     */
    private Date parseTime(String strDate) {
        Date date;

        try {
            // When parsing, the letter count of a numeric field does not fix its width, so
            // unpadded text like 9:5 from isInProfileTimeRange still parses as nine hours five
            // minutes.
            date = dateFormatter.parse(strDate);
        } catch (ParseException e) {
            // Unparsable text becomes the epoch instant instead of an exception, so a range check
            // still gets a date to compare against.
            date = new Date(0);
        }

        return date;
    }

    public SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }


    /**
     * The per-source flash counts for repeat, call, SMS and alarm each default to 75 when their
     * key has never been written.
     */
    public int getNofRepeat() {
        nofRepeat = getPreferences().getInt("NOF_repeat", 75);
        return nofRepeat;
    }

    public int getNofCall() {
        nofCall = getPreferences().getInt("NOF_call", 75);
        return nofCall;
    }

    public int getNofSms() {
        nofSms = getPreferences().getInt("NOF_sms", 75);
        return nofSms;
    }

    public int getNofAlarm() {
        nofAlarm = getPreferences().getInt("NOF_alarm", 75);
        return nofAlarm;
    }

    public int getTriggerNewSms() {
        triggerNewSms = getPreferences().getInt("triggerNewSms", 1);
        return triggerNewSms;
    }

    public int getTriggerRepeatAlertSms() {
        triggerRepeatAlertSms = getPreferences().getInt("triggerRepeatAlertSms", 5);
        return triggerRepeatAlertSms;
    }

    public int getTriggerRepeatAlertCall() {
        triggerRepeatAlertCall = getPreferences().getInt("triggerRepeatAlertCall", 5);
        return triggerRepeatAlertCall;
    }

    public double getBatteryLevel() {
        // The threshold is stored as a string, so it is parsed here; a stored value that is not an
        // integer makes Integer.valueOf throw NumberFormatException.
        batteryLevel = Integer.valueOf(getPreferences().getString("batterylevel", "20"));
        return batteryLevel;
    }

    public boolean isDontShowAgain() {
        dontShowAgain = getPreferences().getBoolean("dontshowagain", false);
        return dontShowAgain;
    }

    public long getLaunchCount() {
        launchCount = getPreferences().getLong("launch_count", 0);
        return launchCount;
    }

    public long getFirstLaunchDate() {
        firstLaunchDate = getPreferences().getLong("date_firstlaunch", 0);
        return firstLaunchDate;
    }

    public String getVersionNumber() {
        versionNumber = getPreferences().getString("version_number", "0.0");
        return versionNumber;
    }

    public int getShakeSensitivity() {
        shakeSensitivity = getPreferences().getInt("shakesensitivity", 88);
        return shakeSensitivity;
    }

    public boolean isShakeModeSound() {
        shakeModeSound = getPreferences().getBoolean("ifShakeModesound", true);
        return shakeModeSound;
    }

    public boolean isFlipDown() {
        flipDown = getPreferences().getBoolean("flipdown", false);
        return flipDown;
    }

    public int getFlipGravityAngle() {
        flipGravityAngle = getPreferences().getInt("flipgravityangle", 10);
        return flipGravityAngle;
    }

    public int getShakeServiceAutoStop() {
        // Also stored as a string and parsed, with the same NumberFormatException on non-integer
        // text; the default is 5.
        shakeServiceAutoStop = Integer.valueOf(getPreferences().getString("Time_ShakeserviceAutoStop", "5"));
        return shakeServiceAutoStop;
    }


    public boolean isShakeModeVibrate() {
         shakeModeVibrate = getPreferences().getBoolean("ifShakeModevibrate", true);
        return shakeModeVibrate;
    }

    /**
     * commit writes synchronously, so the new count is on disk before the field is updated and
     * before the caller continues.
     */
    public void setLaunchCount(long launchCount) {

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("launch_count", launchCount);
        editor.commit();
        this.launchCount = launchCount;

    }


    /**
     * Removes the app from the list if it is present.
     *
     * @param packageName key of the app in the list
     */

    public void removeAppFromList(String packageName) {
        // Reads first so the file is only rewritten when the key exists; for a missing key the
        // editor is opened but never committed.
        String savedSettings = getAppListPreferences().getString(packageName, null);
        SharedPreferences.Editor editor = getAppListPreferences().edit();
        if(savedSettings==null) {
            Log.d("PREF:ADDAPP", "Key does not exist, Do nothing");
        } else {
            Log.d("PREF:ADDAPP", "Key is present,removing it");
            editor.remove(packageName);
            editor.commit();


        }
    }
    /**
     * Adds the app to the list or updates its settings.
     *
     * @param packageName key of the app in the list
     * @param appName     name of the app
     */
    public void addAppToList(String packageName, String appName,int onDuration, int offDuration, int repeat)
    {
        //package name will be the key
        String savedSettings = getAppListPreferences().getString(packageName, null);
        // Both branches below store this same encoded string under the package name and differ
        // only in what they log, so adding an app that is already listed replaces its earlier on
        // and off durations and repeat count.
        String newSettings = FlashSettingsCodec.getInstance().encode(appName, onDuration, offDuration, repeat);
        SharedPreferences.Editor editor = getAppListPreferences().edit();
        //if null add it
        if(savedSettings==null) {
            // App does not exist, add it to list
            Log.d("PREF:ADDAPP", "Key does not exist,adding to list");
            editor.putString(packageName, newSettings);
           // commit returns false when the write fails; only success is logged, and the result is
           // not passed back to the caller.
           boolean result = editor.commit();
           if(result) {
               Log.d("PREF:ADDAPP", "Succcessfull");
           }



        } else {
            // App exists, overwrite its settings
            Log.d("PREF:ADDAPP", "Key is present Update it");
            editor.putString(packageName, newSettings);
           boolean result = editor.commit();
           if(result) {
               Log.d("PREF:ADDAPP", "Succcessfull");
           }


        }


    }

    /**
     * AppRater sets this to true from its rate and no-thanks buttons; once true,
     * showRatingPromptIfDue returns before counting launches.
     */
    public void setDontShowAgain(boolean storeDontShowAgain) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean("dontshowagain", storeDontShowAgain);
        editor.commit();
        dontShowAgain = storeDontShowAgain;

    }
    public SharedPreferences getAppListPreferences() {

        // App entries live in their own file, apart from the default preferences, so clearing
        // one does not touch the other.
        return context.getSharedPreferences("flashblink_applist", Context.MODE_PRIVATE);
    }

    /**
     * A nonzero stored date tells AppRater the first launch is already recorded, so writing 0 here
     * makes its next call record a fresh start time.
     */
    public void setFirstLaunchDate(long firstLaunchDate) {

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putLong("date_firstlaunch", firstLaunchDate);
        editor.commit();

        this.firstLaunchDate = firstLaunchDate;

    }

    public void removeContactFromList(String contactId) {
        // Same check-then-remove steps as removeAppFromList, applied to the contact-list file.
        String savedSettings = getContactListPreferences().getString(contactId, null);
        SharedPreferences.Editor editor = getContactListPreferences().edit();
        if(savedSettings==null) {
            Log.d("PREF:ADDAPP", "Key does not exist, Do nothing");
        } else {
            Log.d("PREF:ADDAPP", "Key is present,removing it");
            editor.remove(contactId);
            editor.commit();
        }
    }

    /**
     * Adds the contact to the list or updates its settings.
     *
     * @param contactId   key of the contact in the list
     * @param contactName name of the contact
     * @param onDuration
     * @param offDuration
     * @param repeat
     */
    public void addContactToList(String contactId, String contactName, int onDuration, int offDuration, int repeat) {
        //contact id will be the key
        String savedSettings = getContactListPreferences().getString(contactId, null);
        // As with the app list, the contact id is the key and new settings overwrite old ones.
        String newSettings = FlashSettingsCodec.getInstance().encode(contactName, onDuration, offDuration, repeat);
        SharedPreferences.Editor editor = getContactListPreferences().edit();
        //if null add it
        if (savedSettings == null) {
            // Contact does not exist, add it to list
            Log.d("PREF:ADDAPP", "Key does not exist,adding to list");
            editor.putString(contactId, newSettings);
            editor.commit();



        } else {
            // Contact exists, overwrite its settings
            Log.d("PREF:ADDAPP", "Key is present Update it" + newSettings);
            editor.putString(contactId, newSettings);
            editor.commit();

        }

    }
    public SharedPreferences getContactListPreferences() {

        return context.getSharedPreferences("flashblink_contactlist", Context.MODE_PRIVATE);

    }

    /**
     * Returns true only when the battery check is enabled, the source is not torch, test or torch
     * widget, and the charge is at or below the stored threshold. With threshold 20, level 15 on
     * scale 100 gives 15.0 and returns true; level 45 gives 45.0 and returns false; exactly 20.0
     * returns true because the compare is <=.
     */
    public boolean isBatteryBelowThreshold(String id) {
        forBatteryLevel = getPreferences().getBoolean("forbatterylevel", true);
        batteryLevel = Integer.valueOf(getPreferences().getString("batterylevel", "20"));
        if ((id.equals(BlinkSource.modeTorch) || id.equals(BlinkSource.modeTest))|| id.equals(BlinkSource.modeTorchWidget)) {
            // these sources are never limited by the battery level
        } else {
            if (forBatteryLevel) {
                // Registering with a null receiver returns the last sticky battery broadcast
                // without subscribing to later ones, so there is nothing to unregister afterwards.
                Intent batteryIntent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int batteryScale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // When level or scale is missing the fraction is -1, giving -100, which is at or
                // below any non-negative threshold, so an unknown charge counts as low.
                double currentBatteryPercentage = 100 * (level >= 0 && batteryScale > 0 ? (double) level / batteryScale : -1);

                Log.d("PREfsInfo", "Current Batterylevel: " + currentBatteryPercentage + " Required: " + batteryLevel);
                if (currentBatteryPercentage <= batteryLevel)
                {
                    return true;
                }
            }
        }
        return false;

    }

    public HashMap<String, String> getAppList() {

        // Rebuilds the map from every entry in the app-list file, turning each value into a string
        // with toString; an empty file gives an empty map.
        if(cachedPreferences!=null && rawPreferences!=null) {
            cachedPreferences.clear();
            rawPreferences.clear();
            rawPreferences = getAppListPreferences().getAll();

        } else {
            cachedPreferences = new HashMap<String,String>();
            rawPreferences = getAppListPreferences().getAll();
        }

        for (String key: rawPreferences.keySet()){

            cachedPreferences.put(key, rawPreferences.get(key).toString());
        }
        return cachedPreferences;

    }

    /**
     * getVersionNumber returns 0.0 until this is first written.
     */
    public void setVersionNumber(String versionNumber) {

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("version_number", versionNumber);
        editor.commit();

        this.versionNumber = versionNumber;
    }

    /**
     * Empties only the app-list file; the default preferences and the contact list stay as they
     * are because each lives in its own file.
     */
    public void clearAppList() {

        SharedPreferences.Editor editor = getAppListPreferences().edit();
        editor.clear();
        editor.commit();
    }

    public HashMap<String, String> getContactList() {
        // Same rebuild as getAppList, but from the contact-list file and into the same shared map.
        if(cachedPreferences!=null && rawPreferences!=null) {
            cachedPreferences.clear();
            rawPreferences.clear();
            rawPreferences = getContactListPreferences().getAll();

        } else {
            cachedPreferences = new HashMap<String,String>();
            rawPreferences = getContactListPreferences().getAll();
        }
        for (String key: rawPreferences.keySet()){

            cachedPreferences.put(key, rawPreferences.get(key).toString());
        }
        return cachedPreferences;
    }

    public void clearContactList() {
        SharedPreferences.Editor editor = getContactListPreferences().edit();
        editor.clear();
        editor.commit();
    }

    /**
     * With the profile option off this returns false without reading the times. Otherwise start,
     * end and now are all reduced to a time of day and compared with strict before and after, so a
     * current time exactly equal to the start or the end is outside the range.
     */
    public boolean isInProfileTimeRange() {

        forProfile = getPreferences().getBoolean("forprofile", false);

        if(forProfile) {

        startTime = getPreferences().getString("starttime", "0:0");
        endTime = getPreferences().getString("endtime", "6:0");


            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int min = calendar.get(Calendar.MINUTE);
            // Hour and minute are not zero-padded, so 9:05 becomes 9:5; parseTime still reads it
            // correctly.
            String curTime = hour + ":" + min;

            currentTime = parseTime(curTime);
            Log.d("Pref", "Current>>"+currentTime);

            Log.d("{Pref:", "Starttime" + startTime+"Endtime"+endTime);


            startDate = parseTime(startTime);
            endDate = parseTime(endTime);
            Log.d("Pref", "Range:"+startDate+"To "+endDate);

            // Example: start 1:0 and end 6:0 form a same-day range, so 3:15 is inside and 7:00 is
            // not. Start 22:0 and end 6:0 take the else branch, where 23:30 and 5:00 are inside
            // and 12:00 is not.
            if (endDate.after(startDate)) {
                if (currentTime.after(startDate) && (currentTime.before(endDate))) {
                    Log.d("Pref", "Its in Range Exit");
                    return true;

                }
            } else {
                // When end is not after start, the range runs over midnight: true after the start
                // or before the end. Equal start and end times also land here.
                if (currentTime.after(startDate) || currentTime.before(endDate)) {
                    // With equal start and end, say 8:0 to 8:0, any time other than 8:00 is either
                    // after or before it, so only that one minute is outside the range.
                    Log.d("Pref", "Its in Range Exit");
                    return true;
                }
            }
            Log.d("Pref", "Its not in Range Continue");
        }
        return false;
    }

    /**
     * Returns the stored texts joined by a dash without parsing them; with nothing stored this
     * gives 0:0-6:0, the same defaults isInProfileTimeRange uses.
     */
    public String getTimeRange() {
        startTime = getPreferences().getString("starttime","0:0");
        endTime = getPreferences().getString("endtime","6:0");

        return startTime+"-"+endTime;
    }

    /**
     * Call and SMS alerts default to on, while alarm and third-party alerts default to off.
     */
    public boolean isForCall() {
        forCall = getPreferences().getBoolean("forCall", true);
        return forCall;
    }

    public boolean isForSms() {
        forSms = getPreferences().getBoolean("forSms", true);
        return forSms;
    }

    public boolean isForAlarm() {
        forAlarm = getPreferences().getBoolean("forAlarm", false);
        return forAlarm;
    }

    public boolean isForThirdParty() {
        forThirdParty = getPreferences().getBoolean("for3p", false);
        return forThirdParty;
    }

    public boolean isAlertBlinkTwice() {
        alertBlinkTwice = getPreferences().getBoolean("alertblinktwice", true);
        return alertBlinkTwice;
    }

    public boolean isScreenOff() {
        screenOff = getPreferences().getBoolean("screenoff", true);
        return screenOff;
    }

    public boolean isAlertMissedCall() {
        alertMissedCall = getPreferences().getBoolean("alert_missed_call", true);
        return alertMissedCall;
    }

    public boolean isAlertUnreadSms() {
        alertUnreadSms = getPreferences().getBoolean("alert_unread_sms", true);
        return alertUnreadSms;
    }


    public boolean isDuringCallFlash() {
        duringCallFlash = getPreferences().getBoolean("duringcallflash", true);
        return duringCallFlash;
    }

    public boolean isMuteCallFlash() {
        muteCallFlash = getPreferences().getBoolean("mutecallflash", true);
        return muteCallFlash;
    }

    public boolean isMuteAlarmFlash() {
        muteAlarmFlash = getPreferences().getBoolean("mutealarmflash", true);
        return muteAlarmFlash;
    }

    public boolean isForWhitelist() {
        forWhitelist = getPreferences().getBoolean("forwhitelist", false);
        return forWhitelist;
    }

    public boolean isForFlashOverride() {
        forFlashOverride = getPreferences().getBoolean("forflashoverride", false);
        return forFlashOverride;
    }

    public boolean isIfSilentMode() {
        ifSilentMode = getPreferences().getBoolean("ifsilentmode", false);
        return ifSilentMode;
    }

    public boolean isIfVibrationMode() {
        ifVibrationMode = getPreferences().getBoolean("ifvibrationmode", false);
        return ifVibrationMode;
    }

    /**
     * Pause values come in on/off pairs for repeat, call, SMS and alarm; each on-pause defaults to
     * 55 and each off-pause to 25.
     */
    public int getAfterFlashOnPauseRepeat() {
        afterFlashOnPauseRepeat = getPreferences().getInt("AfterFlashOnPause_repeat", 55);
        return afterFlashOnPauseRepeat;
    }
    public int getAfterFlashOffPauseRepeat() {
        afterFlashOffPauseRepeat = getPreferences().getInt("AfterFlashOffPause_repeat", 25);
        return afterFlashOffPauseRepeat;
    }

    public int getAfterFlashOnPauseCall() {
        afterFlashOnPauseCall = getPreferences().getInt("AfterFlashOnPause_call", 55);
        return afterFlashOnPauseCall;
    }
    public int getAfterFlashOffPauseCall() {
        afterFlashOffPauseCall = getPreferences().getInt("AfterFlashOffPause_call", 25);
        return afterFlashOffPauseCall;
    }
    public int getAfterFlashOnPauseSms() {
        afterFlashOnPauseSms = getPreferences().getInt("AfterFlashOnPause_sms", 55);
        return afterFlashOnPauseSms;
    }
    public int getAfterFlashOffPauseSms() {
        afterFlashOffPauseSms = getPreferences().getInt("AfterFlashOffPause_sms", 25);
        return afterFlashOffPauseSms;
    }

    public int getAfterFlashOnPauseAlarm() {
        afterFlashOnPauseAlarm = getPreferences().getInt("AfterFlashOnPause_alarm", 55);
        return afterFlashOnPauseAlarm;
    }
    public int getAfterFlashOffPauseAlarm() {
        afterFlashOffPauseAlarm = getPreferences().getInt("AfterFlashOffPause_alarm", 25);
        return afterFlashOffPauseAlarm;
    }
}
