package com.matrixone.apps.domain.util;

import com.lanvebex.stubs.Settings;

import matrix.db.Context;

/** Stand-in for the platform's environment properties, read from the settings. */
public final class PropertyUtil {

    private PropertyUtil() {
    }

    public static String getEnvironmentProperty(Context context, String name) throws FrameworkException {
        String value = Settings.get(name);
        return value == null ? "" : value;
    }
}
