package com.lanvebex.enocommon.services;

import com.lanvebex.stubs.Settings;

import matrix.db.Context;

/** Stand-in for the platform's model services: the admin users are those of the settings. */
public final class ENOModelCommonServices {

    private ENOModelCommonServices() {
    }

    public static boolean isUserAdmin(Context context, String user) {
        return Settings.list("admins").contains(user);
    }
}
