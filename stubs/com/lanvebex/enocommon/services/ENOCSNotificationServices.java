package com.lanvebex.enocommon.services;

import matrix.db.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's notification services. There is no notification server here, so
 * sending the settings only logs.
 */
public final class ENOCSNotificationServices {

    private static final Logger LOG = LoggerFactory.getLogger(ENOCSNotificationServices.class);

    private ENOCSNotificationServices() {
    }

    public static String getSpaceURIForNotif(String tenant, String collabSpace, String objectId, String type) {
        return "/#app:X3DCSMA_AP/content:tenant=" + tenant + "&collabspace=" + collabSpace + "&objectId=" + objectId + "&objectType=" + type;
    }

    public static void sendSettingsAndNLS(Context context) {
        LOG.info("Notification settings and NLS sent again for user {}", context.getUser());
    }
}
