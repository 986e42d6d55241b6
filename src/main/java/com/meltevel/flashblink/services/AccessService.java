/*
 * Accessibility service that blinks the flash when an app the user picked posts a notification. A
 * static map from package name to encoded blink settings is built from the stored app list when
 * the service connects. Static add, remove and clear methods edit that map; before the service
 * connects the map is null and those calls only log. For each event the code checks the
 * third-party preference, the during-call rule, a map match, the event class, the profile time
 * range and the battery threshold. It then copies the decoded timing into CameraPreview's static
 * fields and starts an alert if the camera is idle.
 */
package com.meltevel.flashblink.services;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.ServiceConnection;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;

import com.meltevel.apprater.AppPreferences;
import com.meltevel.flashblink.AppInfo;
import com.meltevel.flashblink.BlinkSource;
import com.meltevel.flashblink.AlertScheduler;
import com.meltevel.flashblink.CameraPreview;
import com.meltevel.flashblink.flash.CallState;
import com.meltevel.flashblink.flash.FlashSettingsCodec;

import java.util.HashMap;

public class AccessService extends AccessibilityService {

    private static String logTag = "AccessibilityService";
    /**
     * Static flag, set on connect and cleared on destroy or unbind, exposed through isRunning.
     */
    private static boolean serviceRunning = false;
    int counter = 0;

    private Context appContext;
    private boolean flashEnabled = false;

    String matchedSettings;
    /**
     * Null until onServiceConnected runs loadPackages. Keys are package names and values are
     * strings from FlashSettingsCodec.encode.
     */
    private static HashMap<String, String> blinkSettings;


    public static void addPackage(AppInfo entry) {
        if (blinkSettings != null) {
            // The entry's name, on time, on-pause time and count are encoded into one string. A
            // second add for the same package replaces the earlier value.
            blinkSettings.put(entry.getPackageName(), FlashSettingsCodec.getInstance().encode(entry.getName().toString(), entry.getFlashOn(), entry.getFlashOnPause(), entry.getFlashCount()));
        }
        Log.i(logTag, "Added: Activated for" + blinkSettings );
    }

    public static void removePackage(String pkg) {
        if (blinkSettings != null) blinkSettings.remove(pkg);
        Log.i(logTag, "Removed :Activated for" + blinkSettings);
    }

    public static boolean isRunning() {
        return serviceRunning;
    }

    public static void clearPackages(){
        if(blinkSettings != null) blinkSettings.clear();
        Log.i(logTag, "Aceess list Cleared");
    }

    /**
     * Entries added before this are dropped; the map becomes a copy of what getAppList returns,
     * whose own map is refilled by the next read of the app or contact list.
     */
    private void loadPackages() {
        if (blinkSettings != null) {
            blinkSettings.clear();
            blinkSettings = null;
        }
        blinkSettings = new HashMap<String, String>();
        blinkSettings.putAll(AppPreferences.getInstance(appContext).getAppList());

    }



    public void configureServiceInfo(){
        AccessibilityServiceInfo info = new AccessibilityServiceInfo();
        // Only notification state changes are requested, and the system spaces events of this type
        // at least 100 ms apart.
        info.eventTypes = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;
        info.feedbackType = AccessibilityServiceInfo.FEEDBACK_HAPTIC;
        info.notificationTimeout = 100;
        setServiceInfo(info);

    }




    public AccessService() {
        super();
    }



    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {

        // The preference is read on every event, so turning it off takes effect without
        // reconnecting the service.
        flashEnabled = AppPreferences.getInstance(appContext).isForThirdParty();
        if (flashEnabled) {
            if (AppPreferences.getInstance(appContext).isDuringCallFlash() && CallState.isActive()) {
                Log.d(logTag, "Call is Active: Notification canceled ");
            } else {
                matchedSettings = blinkSettings.get(event.getPackageName());
                // Events from this one package are looked up under the other package's entry, so
                // that entry controls both.
                if (event.getPackageName().equals("com.google.android.gsf")) matchedSettings = blinkSettings.get("com.google.android.talk");
                // Notification state events also come for toasts and other classes, and only real
                // notifications with a saved entry go on.
                if (event.getClassName().equals("android.app.Notification") && matchedSettings != null) {
                    if (!AppPreferences.getInstance(appContext).isInProfileTimeRange()) {
                        // The battery threshold is checked for the third-party mode in particular.
                        if (AppPreferences.getInstance(appContext).isBatteryBelowThreshold(BlinkSource.modeThirdPartyApps)) {
                            Log.i(logTag, "Battery is low: Revert Flash");
                        } else {


                            String[] codedSettings = FlashSettingsCodec.getInstance().decode(matchedSettings);
                            // Index 0 holds the name and indexes 1 to 3 hold on time, off time and
                            // count, in encode's order. A null result or too few fields falls back
                            // to the defaults below.
                            if (codedSettings != null && codedSettings.length >= FlashSettingsCodec.getInstance().getFieldCount()) {
                                // Apply the blink settings stored for this package.
                                CameraPreview.flashOnMillis = Integer.parseInt(codedSettings[1]);
                                CameraPreview.flashOffMillis = Integer.parseInt(codedSettings[2]);
                                CameraPreview.flashCount = Integer.parseInt(codedSettings[3]);


                            } else {
                                Log.i(logTag, "Settings default values");
                                // Defaults give a blink of 380 ms on and 370 ms off, repeated 15
                                // times.
                                CameraPreview.flashOnMillis = 380;
                                CameraPreview.flashOffMillis = 370;
                                CameraPreview.flashCount = 15;

                            }
                            try{
                                // A null CameraManager instance does not block the alert: the
                                // condition is false and the alert starts.
                                if(CameraManager.getInstance() != null && CameraManager.getInstance().getState() != CameraManager.STATE_IDLE){
                                    Log.d(logTag, "Notification Stopped Camera is already in use");
                                }else {
                                    AlertScheduler.getInstance(appContext, BlinkSource.modeThirdPartyApps).startThirdPartyAlert(0, 60);
                                }
                            }catch (Exception e) {
                                e.printStackTrace();
                            }


                        }
                    }

                }


            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        // Set first, so isRunning reports true while the rest of the setup runs.
        serviceRunning = true;
        configureServiceInfo();
        appContext = getApplicationContext() ;
        Log.i(logTag, "Thirdparty Service intialized" );
        // Called on every connect, so entries added earlier through addPackage are replaced by the
        // stored list.
        loadPackages();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        serviceRunning = false;
        Log.i(logTag, "Thirdparty Service Destroyed" );


    }

    @Override

    public void unbindService(ServiceConnection conn) {
        // Cleared here as well, so isRunning turns false on unbind without waiting for onDestroy.
        serviceRunning = false;
        super.unbindService(conn);
    }

}
