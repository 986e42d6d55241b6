/*
 * Asks the AudioManager for the current ringer mode on each call, so results follow the setting
 * with nothing cached.
 */
package com.meltevel.flashblink;

import android.content.Context;
import android.media.AudioManager;

/**
 * Reads the ringer mode, for the rules that keep the flash quiet in silent or vibrate mode.
 */
public class RingerProfile {

    private static RingerProfile instance;
    private Context context;

    private RingerProfile(Context context) {
        this.context = context;
    }

    /**
     * As with AppPreferences, each call replaces the stored context.
     */
    public static RingerProfile getInstance(Context context) {
        if (instance == null) {
            instance = new RingerProfile(context);
        }
        instance.context = context;
        return instance;
    }

    private int getRingerMode() {
        // Read fresh every time from the system service of the last context passed to getInstance.
        return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
    }

    public boolean isSilentMode() {
        return getRingerMode() == AudioManager.RINGER_MODE_SILENT;
    }

    /**
     * False when the ringer is in a mode that the user asked to keep the flash quiet in, so no
     * blink is due.
     */
    public boolean isAlertAllowed(boolean ifSilent, boolean ifVibrate) {
        // Example: ifSilent true, ifVibrate false and the ringer on vibrate gives true, since only
        // the silent rule is switched on.
        int ringerMode = getRingerMode();
        return !((ifSilent && ringerMode == AudioManager.RINGER_MODE_SILENT)
                || (ifVibrate && ringerMode == AudioManager.RINGER_MODE_VIBRATE));
    }
}
