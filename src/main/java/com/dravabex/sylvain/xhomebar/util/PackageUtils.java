/*
 * Tells whether a given accessibility service of this app appears in the system's list of enabled
 * services.
 */
package com.dravabex.sylvain.xhomebar.util;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

public class PackageUtils {

    /**
     * True when the system's enabled accessibility services hold this package's service.
     */
    public static boolean isAccessibilitySettingsOn(Context context, Class<?> service) {
        // The setting is a colon-separated list of component names, such as
        // "org.example/.Other:<this app's service>", and it is null if no service has ever been
        // enabled.
        String enabledServices = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (enabledServices == null) {
            return false;
        }
        ComponentName expected = new ComponentName(context, service);
        for (String enabledService : TextUtils.split(enabledServices, ":")) {
            // unflattenFromString expands the short ".Service" form, so full and short entries
            // both match; it gives null for a malformed entry, and null never equals the expected
            // component.
            if (expected.equals(ComponentName.unflattenFromString(enabledService))) {
                return true;
            }
        }
        return false;
    }
}
