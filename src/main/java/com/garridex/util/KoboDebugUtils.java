package com.garridex.util;

import android.content.ContentResolver;
import android.provider.Settings;

/**
 * Builds the update server's request URLs. The server address comes from one Settings.System
 * value, so a debug or test setup can point the app at another server; when it is unset the
 * production address is used. Each request has a path of its own.
 */
public class KoboDebugUtils {
    public static final String SETTING_SERVER_ADDRESS = "kobo_update_server_address";
    private static final String DEFAULT_SERVER_ADDRESS = "https://api.example";

    public static String getServerAddress(ContentResolver cr) {
        final String address = Settings.System.getString(cr, SETTING_SERVER_ADDRESS);
        return (address == null || address.isEmpty()) ? DEFAULT_SERVER_ADDRESS : address;
    }

    public static String getDeviceConfigRequestUrl(ContentResolver cr) {
        return getServerAddress(cr) + "/DeviceConfiguration.ashx";
    }

    public static String getConfigRequestUrl(ContentResolver cr) {
        return getServerAddress(cr) + "/MobileRequest.ashx";
    }

    public static String getDeviceUpgradeRequestUrl(ContentResolver cr) {
        return getServerAddress(cr) + "/DeviceUpgradeCheck.ashx";
    }
}
