/*
 * Holds the application context in a singleton and flips a component's enabled state through the
 * PackageManager.
 */
package com.meltevel.flashblink.flash;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Enables or disables one of the app's own manifest components.
 */
public class ComponentToggler {

    private static ComponentToggler instance;
    private final Context context;

    private ComponentToggler(Context context) {
        this.context = context;
    }

    public static ComponentToggler getInstance(Context context) {
        if (instance == null) {
            instance = new ComponentToggler(context.getApplicationContext());
        }
        return instance;
    }

    public void setComponentEnabled(Class<?> component, boolean enabled) {
        // DONT_KILL_APP keeps the app's process running when the setting changes; the class must
        // belong to this package, since the ComponentName is built from this context.
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, component),
                enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
    }
}
