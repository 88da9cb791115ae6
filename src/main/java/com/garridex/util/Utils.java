/*
 * Static helpers for an Android device: fixed identifiers, flags kept in Settings.System through
 * the caller's ContentResolver, the recovery cache directory, stream copying and closing, and APK
 * installation through the pm command. installPackage runs pm as a child process and judges the
 * result from its merged output. The methods share no state.
 */
package com.garridex.util;

import android.content.ContentResolver;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class Utils {
    public static String getDeviceId() {
        return Build.SERIAL;
    }

    public static String getProductName() {
        return "Kobo Arc";
    }

    public static String getDevicePlatformID() {
        return "00000000-0000-0000-0000-000000004201";
    }

    public static String getDeviceUpgradePlatformID(ContentResolver cr) {
        // A platform ID set in the settings replaces the built-in one for upgrade checks.
        final String platformID = Settings.System.getString(cr, "kobo_upgrade_platform_id");
        return (platformID == null || platformID.isEmpty()) ? getDevicePlatformID() : platformID;
    }

    public static boolean getDisplayPocketFlag(ContentResolver cr) {
        // A missing setting defaults to 1, so the flag reads true until 0 is stored; any other
        // stored value reads false.
        return Settings.System.getInt(cr, "kobo_display_pocket", 1) == 1;
    }

    public static void setDisplayPocketFlag(ContentResolver cr, boolean flag) {
        Settings.System.putInt(cr, "kobo_display_pocket", flag ? 1 : 0);
    }

    /**
     * Makes /cache/recovery/ when it is missing; true when files can be written there.
     */
    public static boolean prepareRecoveryDirectory() {
        final File recoveryDir = new File("/cache/recovery/");
        if (!recoveryDir.exists()) {
            recoveryDir.mkdirs();
        }
        // The result comes from this check, so a failed mkdirs or a plain file at that path gives
        // false.
        return recoveryDir.isDirectory() && recoveryDir.canWrite();
    }

    public static boolean isInDemoMode(ContentResolver cr) {
        // A missing setting defaults to 0, so the device counts as not in demo mode.
        final int demoMode = Settings.System.getInt(cr, "kobo_demo_mode", 0); // 1 = demo mode
        return demoMode == 1;
    }

    public static void copyStreams(InputStream input, OutputStream output)
            throws IOException {
        final byte[] buffer = new byte[8192];
        int count = 0;
        // Only count bytes are written, so a short final read adds no padding; neither stream is
        // flushed or closed here.
        while ((count = input.read(buffer)) != -1) {
            output.write(buffer, 0, count);
        }
    }

    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ex) {
                // Close errors are logged and swallowed, so this never throws.
                Log.e("Utils", "Closing stream", ex);
            }
        }
    }

    public static boolean installPackage(String packagePath, boolean alsoReinstall) {
        boolean success = true;
        // The extension check ignores case: "App.APK" passes, while null or "app.zip" returns
        // false without starting pm.
        if (packagePath == null || !packagePath.toLowerCase().endsWith(".apk"))
            return false;

        try {
            final ArrayList<String> cmdList = new ArrayList<String>(4);
            cmdList.add("/system/bin/pm");
            cmdList.add("install");

            if (alsoReinstall) {
                cmdList.add("-r");
            }

            cmdList.add(packagePath);

            // Merging stderr into stdout lets one reader drain all output.
            final ProcessBuilder processBuilder = new ProcessBuilder(cmdList).redirectErrorStream(true);
            final Process process = processBuilder.start();
            final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = reader.readLine()) != null) {
                // A line containing "failure" in any case marks failure; the exit code is never
                // checked.
                if (line.toLowerCase().indexOf("failure") != -1) {
                    success = false;
                }
            }

            try {
                process.waitFor();
            } catch (InterruptedException ex) {
                Log.v("Utils", "wait process interrupted", ex);
            }
        } catch (Exception ex) {
            // Any error while starting or reading the process counts as failure.
            Log.e("Utils", "run process fail", ex);
            success = false;
        }
        return success;
    }
}
