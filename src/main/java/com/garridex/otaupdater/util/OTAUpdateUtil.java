/*
 * Tracks downloads and manages OTA firmware state from one static toolbox. updateDownloadStatus
 * gathers the started image, affiliate and tapestry-configuration items held in KoboSettings, and
 * queryDownloadableItems asks the DownloadManager about them and writes each one back by type;
 * populateFileSizes fills in unknown sizes through getFileSize. unzipDownload extracts a finished
 * download, checking every entry name with resolveZipEntry and deleting what it wrote if anything
 * fails. The version helpers combine system properties, the build's incremental number and
 * recovery's last_install file, and the flag setters write a property before they broadcast. No
 * fields change; all shared state lives in system properties, settings and files.
 */
package com.garridex.otaupdater.util;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioDeviceAttributes;
import android.media.AudioSystem;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import com.garridex.util.Utils;
import com.garridex.webrequest.config.DeviceConfiguration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Common OTA updater utility methods shared between classes.
 */
public class OTAUpdateUtil {

    private static final String TAG = "OTAUpdateUtil";

    /**
     * Keys for SystemProperties. The persist.sys keys are written by the setters below, while the
     * version-number key is only ever read.
     */
    private static final String SYSTEM_PROP_VERSION_NUMBER = "ro.build.release.version_number";
    private static final String SYSTEM_PROP_LAST_KNOWN_VERSION = "persist.sys.last_known_version";
    private static final String SYSTEM_PROP_VOLUME_LIMIT = "persist.sys.audio.volume_limit";
    private static final String SYSTEM_PROP_AUTO_DISABLE_TOUCH = "persist.sys.touch.auto_disable";

    /**
     * getOTAUpdatePath uses this directory only when prepareCacheDirectory reports success.
     */
    public static final String CACHE_DIRECTORY = "/cache/recovery/";
    public static final String COMMAND_FILE_PATH = "/cache/recovery//command";

    private static final String REQUEST_METHOD_HEAD = "HEAD";  // Only fetch headers

    //Start of OTA packet file names
    private static final String OTA_UPDATE_FILENAME = "update.signed.zip";
    /**
     * Name used for the external-storage fallback, which differs from the signed name used in the
     * cache directory.
     */
    private static final String OTA_UPDATE_FILENAME_EXTERNAL_STORAGE = "update.zip";

    /**
     * Update the download status of queued DownloadManager downloads.
     * @param context Context for retrieving the download manager.
     * @param settings The KoboSettings holding the downloadable items.
     */
    public static void updateDownloadStatus(Context context, KoboSettings settings) {

        // Any of the three sources may be null, and the affiliate list may hold null entries; each
        // is skipped.
        DownloadableItem imageDownload = settings.getImageDownload();
        List<DownloadableItem> affiliateDownloads = settings.getAffiliateDownloads();
        DownloadableItem tapestryDownload = settings.getTapestryDownload();

        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        //Map downloadIDs to the items whose downloads have started.
        HashMap<Long, DownloadableItem> downloadableItems = new HashMap<Long, DownloadableItem>();
        // Stays false unless at least one item qualifies, so no DownloadManager query is made when
        // nothing is in progress.
        boolean requiresQuery = false;
        // Only items with a positive download ID and state DOWNLOAD_STARTED are tracked;
        // completed, initial or ID-less items are left alone.
        if (imageDownload != null && imageDownload.getID() > 0 && imageDownload.getState().equals(DownloadableItem.ProgressState.DOWNLOAD_STARTED)) {
            downloadableItems.put(imageDownload.getID(), imageDownload);
            requiresQuery = true;
        }
        if (affiliateDownloads != null) {
            for (int i = 0; i < affiliateDownloads.size(); i++) {
                DownloadableItem affiliateDownload = affiliateDownloads.get(i);
                // Items are keyed by ID, so if two items share an ID the later put replaces the
                // earlier, and only that one is queried and updated.
                if (affiliateDownload != null && affiliateDownload.getID() > 0 && affiliateDownload.getState().equals(DownloadableItem.ProgressState.DOWNLOAD_STARTED)) {
                    downloadableItems.put(affiliateDownload.getID(), affiliateDownload);
                    requiresQuery = true;
                }
            }
        }
        if (tapestryDownload != null && tapestryDownload.getID() > 0 && tapestryDownload.getState().equals(DownloadableItem.ProgressState.DOWNLOAD_STARTED)) {
            downloadableItems.put(tapestryDownload.getID(), tapestryDownload);
            requiresQuery = true;
        }
        if (requiresQuery) {
            queryDownloadableItems(downloadManager, settings, downloadableItems);
        }
    }

    /**
     * Examine the download status of the provided downloadable items and update that status.
     * @param downloadManager The download manager to query.
     * @param settings The KoboSettings to save the updated items to.
     * @param downloadItemEntities The items to query, keyed by download ID.
     */
    private static void queryDownloadableItems(DownloadManager downloadManager, KoboSettings settings, HashMap<Long, DownloadableItem> downloadItemEntities) {
        DownloadManager.Query q = new DownloadManager.Query();

        //Convert the download IDs to a long array for query
        int numIDs = downloadItemEntities.size();
        // The map is keyed by getID of its values, so this array holds exactly the IDs of the
        // items being queried and every slot gets filled.
        long[] itemIDs = new long[numIDs];
        List<DownloadableItem> deleteList = new Vector<DownloadableItem>();
        int i = 0;
        Iterator<DownloadableItem> iterator = downloadItemEntities.values().iterator();
        while (iterator.hasNext()) {
            DownloadableItem item = iterator.next();
            itemIDs[i++] = item.getID();
            // Items not found by the DownloadManager query stay in this list and get cleared.
            deleteList.add(item);
        }
        q.setFilterById(itemIDs);
        // A single query covers all IDs. Rows are matched back to items through COLUMN_ID rather
        // than by position.
        Cursor cursor = downloadManager.query(q);

        //Enumerate over each item in the cursor
        if (cursor.moveToFirst()) {
            do {
                int idColumn = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                long downloadID = cursor.getLong(idColumn);

                DownloadableItem item = downloadItemEntities.get(downloadID);
                deleteList.remove(item);

                //Parse out the current status
                int statusColumn = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                int status = cursor.getInt(statusColumn);
                int reasonColumn = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);
                int reason = cursor.getInt(reasonColumn);
                int bytesColumn = cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                long bytesSoFar = cursor.getLong(bytesColumn);
                int totalSizeColumn = cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                long totalSize = cursor.getLong(totalSizeColumn);

                // Mark the downloadID status.

                item.setDownloadStatus(status);
                // Only SUCCESSFUL and FAILED change the state. Pending, running and paused rows
                // leave the item in DOWNLOAD_STARTED, so the next updateDownloadStatus call
                // queries it again.
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    //The downloadManager already downloaded the contents of the file.
                    item.setState(DownloadableItem.ProgressState.DOWNLOAD_COMPLETED);
                } else if (status == DownloadManager.STATUS_FAILED) {
                    // Allow the DownloadManager further attempts to download, except for the image
                    if (item.getType().equals(DownloadableItem.DownloadType.IMAGE) || item.getNumFailures() >= DownloadableItem.MAX_FAILURES) {
                        //The download failed, so mark the item as cleared and they should get new download status.
                        item.setState(DownloadableItem.ProgressState.DOWNLOAD_COMPLETED);
                    } else {
                        // Reset so they attempt to download again
                        item.setDownloadStatus(0);
                        // A non-image item is retried after its first and second failures, with
                        // the count going 0 to 1 to 2. On the third failure the count is 2, the
                        // MAX_FAILURES test passes, and the item is marked completed.
                        item.setNumFailures(item.getNumFailures() + 1);
                        // INITIAL takes the item out of updateDownloadStatus's filter, so it is
                        // not queried again while in this state.
                        item.setState(DownloadableItem.ProgressState.INITIAL);
                    }
                }

                // Reason and progress are recorded for every status, including the ones that left
                // the state unchanged.
                item.setFailureReason(reason);
                item.setBytesSoFar(bytesSoFar);
                // The DownloadManager total is adopted only when no positive size is already
                // known, so a size from populateFileSizes is kept. A non-positive cursor total is
                // ignored.
                if (item.getTotalBytes() <= 0 && totalSize > 0) {
                    Log.d(TAG, "Setting total bytes to "+totalSize);
                    item.setTotalBytes(totalSize);
                }

                //Save back the settings
                if (item.getType().equals(DownloadableItem.DownloadType.IMAGE)) {
                    // Written back according to type; an item whose type matches none of the three
                    // is not passed back to settings.
                    settings.setImageDownload(item);
                } else if (item.getType().equals(DownloadableItem.DownloadType.AFFILIATE)) {
                    settings.updateAffiliateDownload(item);
                } else if (item.getType().equals(DownloadableItem.DownloadType.TAPESTRY_CONFIGURATION)) {
                    settings.setTapestryDownload(item);
                }
                // Together with the isAfterLast test, this visits every row exactly once after
                // moveToFirst has succeeded.
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        // Delete any items that are missing
        Iterator<DownloadableItem> iter = deleteList.iterator();
        // Items the DownloadManager no longer has are dropped from settings for the image and
        // tapestry slots; missing affiliate items are not touched here.
        while(iter.hasNext()) {
            DownloadableItem item = iter.next();
            if (item.getType().equals(DownloadableItem.DownloadType.IMAGE)) {
                settings.setImageDownload(null);
            } else if (item.getType().equals(DownloadableItem.DownloadType.TAPESTRY_CONFIGURATION)) {
                settings.setTapestryDownload(null);
            }
        }

        cursor.close();
    }

    /**
     * Populate the contents of the file sizes if they aren't already filled in (not positive) and they have a downloadID.
     * Iterate over each downloadable file and perform an HTTP HEAD request to populate the net sizes.
     * @param settings The KoboSettings to examine for missing file sizes.
     */
    public static void populateFileSizes(KoboSettings settings) {

        DownloadableItem imageDownload = settings.getImageDownload();
        List<DownloadableItem> affiliateDownloads = settings.getAffiliateDownloads();
        DownloadableItem tapestryDownload = settings.getTapestryDownload();

        // A HEAD request is made only for an item that has a positive ID, no positive size yet,
        // and state INITIAL or DOWNLOAD_STARTED.
        if (imageDownload != null && imageDownload.getID() > 0 && imageDownload.getTotalBytes() <= 0 &&
                (imageDownload.getState().equals(DownloadableItem.ProgressState.INITIAL) || imageDownload.getState().equals(DownloadableItem.ProgressState.DOWNLOAD_STARTED))) {
            // getFileSize returns -1 on failure. That value stays non-positive, so a later call
            // retries the request.
            imageDownload.setTotalBytes(getFileSize(imageDownload.getURL()));
            settings.setImageDownload(imageDownload);
        }
        if (affiliateDownloads != null && affiliateDownloads.size() > 0) {
            for (DownloadableItem affiliateDownload : affiliateDownloads) {
                if (affiliateDownload != null && affiliateDownload.getID() > 0 && affiliateDownload.getTotalBytes() <= 0 &&
                        (affiliateDownload.getState().equals(DownloadableItem.ProgressState.INITIAL) || affiliateDownload.getState().equals(DownloadableItem.ProgressState.DOWNLOAD_STARTED))) {
                    // Each matching affiliate costs its own blocking network request, made one
                    // after another.
                    affiliateDownload.setTotalBytes(getFileSize(affiliateDownload.getURL()));
                    settings.updateAffiliateDownload(affiliateDownload);
                }
            }
        }
        if (tapestryDownload != null && tapestryDownload.getID() > 0 && tapestryDownload.getTotalBytes() <= 0 &&
                (tapestryDownload.getState().equals(DownloadableItem.ProgressState.INITIAL) || tapestryDownload.getState().equals(DownloadableItem.ProgressState.DOWNLOAD_STARTED))) {
            tapestryDownload.setTotalBytes(getFileSize(tapestryDownload.getURL()));
            settings.setTapestryDownload(tapestryDownload);
        }
    }

    /**
     * Unzip the specified download to the base folder and return the list of files contained within.
     * @param context Context for retrieving system services.
     * @param downloadID downloadID to extract
     * @param baseFolder Output folder to write the unzipped files to.
     * @return List of the files within the zip archive.
     * @throws IOException if the zip package is invalid or the downloadID was not found.
     */
    public static List<Uri> unzipDownload(Context context, long downloadID, String baseFolder) throws IOException {

        //In the event of an exception, we'll try to delete all the unpacked files.
        List<File> files = new Vector<File>();
        // Directories are collected apart from files so that the rollback list can put files
        // before directories. File.delete removes a directory only when it is empty.
        List<File> directories = new Vector<File>();
        List<File> ioFiles;
        // Stays null when baseFolder already existed or mkdirs failed; it is then never part of
        // the rollback.
        File ioPackageDir = null;

        List<Uri> fileUris = new Vector<Uri>();

        DownloadManager downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);

        ParcelFileDescriptor downloadFD;
        try {
            // Opens the DownloadManager's stored file for this ID. FileNotFoundException is
            // wrapped, so callers deal with IOException alone.
            downloadFD = downloadManager.openDownloadedFile(downloadID);
        }
        catch (FileNotFoundException fnfe) {
            Log.e(TAG, "Download file not found", fnfe);
            throw new IOException(fnfe);
        }

        // When no descriptor comes back, nothing is extracted and an empty list is returned.
        if (downloadFD != null) {

            // AutoCloseInputStream closes the descriptor when the stream itself is closed.
            FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(downloadFD);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));

            try {
                //Create the output folder
                File packageDir;
                try {
                    packageDir = new File(baseFolder);
                    // mkdirs returns false both when the folder already exists and when it cannot
                    // be made, and neither case stops extraction.
                    if (packageDir.mkdirs()) {
                        ioPackageDir = packageDir;
                    }
                }
                catch (Exception e) {
                    Log.e(TAG, "Unable to create extraction folder");
                    throw new IOException(e);
                }

                ZipEntry ze;
                // Every entry name goes through resolveZipEntry. That method throws IOException
                // for a name that leaves baseFolder, which leads into the rollback below.
                while ((ze = zis.getNextEntry()) != null) {
                    if (ze.isDirectory()) {
                        //Try to create the directory
                        File subDirectory = resolveZipEntry(baseFolder, ze.getName());
                        //Keep track of the directory so it can delete it if it comes to that
                        if (subDirectory.mkdirs()) {
                            // Only directories created by this call are recorded, so directories
                            // that already existed survive a rollback.
                            directories.add(subDirectory);
                        }
                        continue;
                    }
                    // A new 2048-byte buffer is made for each entry, and its length also sizes the
                    // BufferedOutputStream.
                    byte[] buffer = new byte[2048];

                    File outFile = resolveZipEntry(baseFolder, ze.getName());
                    // an archive need not list the folders of its files
                    if (outFile.getParentFile().mkdirs()) {
                        directories.add(outFile.getParentFile());
                    }
                    FileOutputStream fos = new FileOutputStream(outFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos, buffer.length);
                    int size;
                    // zis.read returns -1 at the end of the current entry, not the whole archive.
                    // This loop therefore copies one entry, and getNextEntry then moves to the
                    // next one.
                    while ((size = zis.read(buffer, 0, buffer.length)) != -1) {
                        bos.write(buffer, 0, size);
                    }
                    bos.flush();
                    bos.close();
                    Uri uri = null;
                    File file = null;
                    // Built by the same concatenation that resolveZipEntry uses, so the returned
                    // Uri and the recorded File name the file just written. Uri.parse of a plain
                    // path gives a Uri with no scheme.
                    String filePath = baseFolder+ze.getName();
                    try {
                        uri = Uri.parse(filePath);
                        file = new File(filePath);
                    }
                    catch (Exception e) {
                        Log.e(TAG, "Can't parse uri for zip entry", e);
                        throw new IOException(e);
                    }
                    if (uri != null) {
                        fileUris.add(uri);
                    }
                    if (file != null) {
                        files.add(file);
                    }
                }
            } catch (IOException ioe) {
                // Bad zip data, a rejected entry name, a write failure or a failed folder setup
                // all end up here.
                Log.e(TAG, "Error processing zip file", ioe);

                // Any problems unzipping and processing the file - delete all traces
                ioFiles = new Vector<File>(files);
                ioFiles.addAll(directories);
                // The base folder is only removed if it was created here
                if (ioPackageDir != null) {
                    ioFiles.add(ioPackageDir);
                }
                for(File f : ioFiles) {
                    try {
                        // delete signals failure by returning false, and that result is ignored;
                        // the catch covers only thrown exceptions.
                        f.delete();
                    }
                    catch (Exception e) {
                        // Don't rethrow this exception
                        Log.e(TAG, "Can't delete item: " + f.getAbsolutePath(), e);
                    }
                }
                // The original exception is rethrown after cleanup, so the caller still sees the
                // failure and gets no partial list.
                throw ioe;
            } finally {
                Utils.closeStream(zis);
            }
        }
        return fileUris;
    }

    /**
     * Resolves a zip entry name against the base folder and ensures it stays inside that folder.
     * @param baseFolder Output folder the entry is extracted to.
     * @param entryName Name of the zip entry.
     * @return File for the entry within the base folder.
     * @throws IOException if the entry resolves to a location outside the base folder.
     */
    private static File resolveZipEntry(String baseFolder, String entryName) throws IOException {
        // Canonical paths resolve ".." and symbolic links, so an entry such as "../x" resolves
        // outside the base folder and fails the prefix test.
        String basePath = new File(baseFolder).getCanonicalPath();
        // The trailing separator stops a sibling such as /data/xy from passing a prefix test
        // against /data/x.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        // baseFolder needs its own trailing separator. With "/data/x" and entry "a.txt", the
        // target becomes "/data/xa.txt", which the check below rejects.
        File target = new File(baseFolder + entryName);
        String targetPath = target.getCanonicalPath();
        // The second test accepts an entry that resolves to the base folder itself, such as "./",
        // whose canonical path has no trailing separator.
        if (!targetPath.startsWith(basePath) && !(targetPath + File.separator).equals(basePath)) {
            throw new IOException("Zip entry is outside of the extraction folder: " + entryName);
        }
        return target;
    }

    /**
     * Returns whether the Wi-Fi network is connected.
     * @param context Context for retrieving connectivity manager.
     * @return True iff Wifi is connected
     */
    public static boolean hasWifiConnection(Context context) {
        ConnectivityManager conMan = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only CONNECTED counts; CONNECTING and every other state return false.
        NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState(); // wifi
        return (wifi == NetworkInfo.State.CONNECTED);
    }

    /**
     * Prepares the /cache/recovery directory.
     */
    public static boolean prepareCacheDirectory() {
        return Utils.prepareRecoveryDirectory();
    }

    /**
     * Prepares the recovery directory on every call, then chooses cache or external storage
     * depending on whether that worked.
     */
    public static String getOTAUpdatePath() {
        boolean cacheDestinationExists = prepareCacheDirectory();
        return getOTAUpdatePath(cacheDestinationExists);
    }

    /**
     * Returns the absolute path were a full OTA update should be downloaded to safely
     * allow recovery mode to install the update.
     * <p/>
     * This is either in /cache/recovery (preferred) or on the external storage (fallback).
     *
     * @return Absolute path of an OTA update
     */
    public static String getOTAUpdatePath(boolean cacheDestinationExists) {
        // true gives /cache/recovery/update.signed.zip. false gives the external storage root
        // followed by /update.zip.
        return cacheDestinationExists ? CACHE_DIRECTORY + OTA_UPDATE_FILENAME :
                Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + OTA_UPDATE_FILENAME_EXTERNAL_STORAGE;
    }

    /**
     * Returns whether the build property is not a numeric value (false for production builds).
     *
     * @return True if the build property is either empty or not numeric (false for production builds).
     */
    public static boolean isDeveloperBuild() {
        // Starts as true and flips only when parsing succeeds. An empty, null, non-numeric or
        // larger-than-int INCREMENTAL therefore counts as a developer build.
        boolean developerBuild = true;
        try {
            Integer.parseInt(Build.VERSION.INCREMENTAL);
            developerBuild = false;
        } catch (NumberFormatException e) {
            // Not numeric, so this is a developer build
        }
        return developerBuild;
    }

    /**
     * Returns the currently installed firmware version string.
     *
     * @return Current firmware version string.
     */
    public static String getCurrentFirmwareVersion() {
        String firmwareVersion =
                SystemProperties.get(SYSTEM_PROP_VERSION_NUMBER, "1.0");
        // A version property of "4.1" with INCREMENTAL "1234" gives "4.1.1234". A developer build
        // returns the property alone, or "1.0" when the property is unset.
        if (!isDeveloperBuild()) {
            firmwareVersion += "." + Build.VERSION.INCREMENTAL;
        }
        return firmwareVersion;
    }

    /*
     *If a full-update is needed or the last OTA failed, we will fetch version: 0.0
     */
    public static String getUpgradeFirmwareVersion() {
        // A full-upgrade flag or a failed last install replaces the real version with "0.0".
        if (getFullUpgradeNeeded() || lastOTAFailed()) {
            Log.v(TAG, "getUpgradeFirmwareVersion requesting full OTA (0.0)");
            return "0.0";
        }
        else {
            return getCurrentFirmwareVersion();
        }
    }

    public static boolean lastOTAFailed() {
        boolean returnState = false;
        // Recovery's result file. When it is missing, is not a regular file, or cannot be read,
        // the last install counts as successful.
        final File last_install = new File("/cache/recovery/last_install");

        if(last_install.exists()){
            if(last_install.isFile()){
                try{
                    BufferedReader buf = new BufferedReader(new FileReader(last_install));
                    String update = buf.readLine();
                    // The second line holds the status, and only a value ending in "1" counts as
                    // success. A file with fewer than two lines throws on endsWith, which is
                    // caught, leaving false.
                    String success = buf.readLine();
                    Log.v(TAG, "lastOTAFailed.update: " +update+ " success: " + success);
                    buf.close();
                    if(!success.endsWith("1")){
                        returnState = true;
                    }
                }
                catch(Exception e){
                    Log.v(TAG, "lastOTAFailed caught exception");
                }
            }
        }
        return returnState;
    }

    public static boolean getFullUpgradeNeeded() {
        return SystemProperties.getBoolean("persist.sys.full_upgrade_needed", false);
    }

    /**
     * Returns the last known firmware version string or the current version if not set.
     *
     * @return Last known firmware version or the current version if not set.
     */
    public static String getLastKnownFirmwareVersion() {
        // The current version is computed on every call and used as the default, so an unset
        // property still yields a version string.
        return SystemProperties.get(SYSTEM_PROP_LAST_KNOWN_VERSION, getCurrentFirmwareVersion());
    }

    /**
     * Sets the last known firmware version to the specified string.
     * @param version The firmware version to be set as known.
     */
    public static void setLastKnownFirmwareVersion(String version) {
        SystemProperties.set(SYSTEM_PROP_LAST_KNOWN_VERSION, version);
    }

    public static boolean getVolumeLimitFlag() {
        // The default is "true". parseBoolean is true only for "true" in any case, so any other
        // stored text reads as false.
        String volumeLimit =
                SystemProperties.get(SYSTEM_PROP_VOLUME_LIMIT, "true");
        return Boolean.parseBoolean(volumeLimit);
    }

    /**
     * Sets the volume limit flag to the specified value and broadcasts the change.
     *
     * @param context Context for sending broadcasts and transacting.
     * @param flag True if volume limit is ON
     */
    public static void setVolumeLimitFlag(Context context, boolean flag) {
        // The property is written before the broadcast, so a receiver that reads it on arrival
        // sees the new value.
        SystemProperties.set(SYSTEM_PROP_VOLUME_LIMIT, String.valueOf(flag));

        //Broadcast the change
        Intent intent = new Intent("com.garridex.action.VOLUME_LIMIT_FLAG_CHANGE");
        context.sendBroadcast(intent);
    }

    /**
     * Returns the status of the touch panel auto-disable flag.
     *
     * @return True if the touch panel is going to automatically disable when the screen locks.
     */
    public static boolean getTouchPanelAutoDisableFlag() {
        return SystemProperties.getBoolean(SYSTEM_PROP_AUTO_DISABLE_TOUCH, false);
    }

    /**
     * Sets the status of the touch panel auto-disable flag and broadcasts the change.
     *
     * @param context Context for sending broadcasts and transacting.
     * @param flag True if the touch panel should automatically disable when the screen locks.
     */
    public static void setTouchPanelAutoDisableFlag(Context context, boolean flag) {
        // Same order as the volume flag: the property is set first, then the change is broadcast.
        SystemProperties.set(SYSTEM_PROP_AUTO_DISABLE_TOUCH, String.valueOf(flag));

        //Broadcast the change
        Intent intent = new Intent("com.garridex.action.AUTO_DISABLE_TOUCH_CHANGE");
        context.sendBroadcast(intent);
    }

    /**
     * Re-announces any connected wired headset or headphone to the audio system by
     * toggling its connection state off and on again.
     */
    public static void resetAudioOutput() {

        int headsetState = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADSET, "");
        int headphoneState = AudioSystem.getDeviceConnectionState(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, "");

        // Sends the device UNAVAILABLE and then AVAILABLE, so the audio system handles a
        // disconnect and reconnect. A device that is not connected is left alone.
        if (headsetState == AudioSystem.DEVICE_STATE_AVAILABLE) {
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_WIRED_HEADSET, ""),
                    AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_WIRED_HEADSET, ""),
                    AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
        }
        if (headphoneState == AudioSystem.DEVICE_STATE_AVAILABLE) {
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, ""),
                    AudioSystem.DEVICE_STATE_UNAVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
            AudioSystem.setDeviceConnectionState(new AudioDeviceAttributes(AudioSystem.DEVICE_OUT_WIRED_HEADPHONE, ""),
                    AudioSystem.DEVICE_STATE_AVAILABLE, AudioSystem.AUDIO_FORMAT_DEFAULT);
        }
    }

    /**
     * Return whether an upgrade is required from the current version to the specified requiredVersion.
     * An upgrade is required when the current version is unknown, equal to or older than the required version.
     *
     * @param currentVersion The currently running version of the device.
     * @param requiredVersion The version to determine upgrade requirements.
     * @return True iff the current version is unknown, equal to or older than the required version; otherwise false.
     */
    public static boolean isUpgradeRequired(String currentVersion, String requiredVersion) {
        //If the required version is null or an empty string, something is wrong on the server.
        // No upgrade is required then.
        if (requiredVersion == null || requiredVersion.trim().isEmpty()) {
            return false;
        }
        if (currentVersion == null || currentVersion.trim().isEmpty()) {
            // An unknown current version always requires an upgrade, once a required version is
            // present.
            return true;
        }
        currentVersion = currentVersion.trim();
        requiredVersion = requiredVersion.trim();
        // Only exact textual equality returns true here. "1.0" against "1" pads the shorter one
        // with 0, finds every part equal, and returns false.
        if (currentVersion.equals(requiredVersion)) {
            return true;
        }

        String[] currentTokens = currentVersion.split("\\.");
        String[] requiredTokens = requiredVersion.split("\\.");
        // Parts missing from the shorter version count as 0 in the loop.
        int maxLength = Math.max(currentTokens.length, requiredTokens.length);

        for (int i = 0; i < maxLength; i++) {
            // Integer.parseInt throws NumberFormatException for a non-numeric part such as "1.0b",
            // and this method lets it propagate.
            int thisPart = i < currentTokens.length ? Integer.parseInt(currentTokens[i]) : 0;
            int thatPart = i < requiredTokens.length ? Integer.parseInt(requiredTokens[i]) : 0;

            // The first unequal part decides. "1.2.9" against "1.3" gives 2 < 3, so true; "2.0"
            // against "1.9" gives 2 > 1, so false.
            if (thisPart < thatPart) {
                return true;
            }
            if (thisPart > thatPart) {
                return false;
            }
        }
        // Reached only when the strings differ but every part compares numerically equal.
        return false;
     }

    /**
     * Retrieves the file size for the specified fileURL
     * @param fileURL URL of the file to examine.
     * @return -1 if error or size in bytes of the file
     */
    public static int getFileSize(String fileURL) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(fileURL);
            conn = (HttpURLConnection)url.openConnection();
            // HEAD fetches headers only, so the file body is never transferred.
            conn.setRequestMethod(REQUEST_METHOD_HEAD);
            // getInputStream sends the request. An HTTP error response makes it throw, which leads
            // to the -1 return.
            conn.getInputStream();

            // getContentLength is -1 when the length is unknown or larger than Integer.MAX_VALUE,
            // so such files also report -1.
            int contentLength = conn.getContentLength();

            Log.d(TAG, "HEAD request for "+fileURL+" returned size of "+contentLength+" bytes");
            return contentLength;
        }
        catch (Exception e) {
            Log.e(TAG, "HEAD request failed for " + fileURL, e);
            return -1;
        }
        finally {
            if (conn != null) {
                // Runs on every path, including failure, so the connection is always released.
                conn.disconnect();
            }
        }
    }

    /**
     * Reads the content of the HTTP URL passed in and returns the release note.
     * @param releaseNoteUrl URL of the release note.
     * @return Content of the release note at the url, or null if it could not be read.
     */
    public static String getReleaseNote(String releaseNoteUrl) {
        String ret = null;

        if (!TextUtils.isEmpty(releaseNoteUrl)) {
            StringBuilder builder = new StringBuilder();

            BufferedReader in = null;
            try {
                Locale current = Locale.getDefault();
                // A default locale of fr_FR produces "fr_FR, en_US,en;q=0.5", while en_US produces
                // "en_US,en;q=0.5", since US English is not repeated.
                String langs = current.toString();
                if (!current.equals(Locale.US)) {
                    langs += ", " + Locale.US.toString();
                }
                langs += ",en;q=0.5";

                URL url = new URL(releaseNoteUrl);
                URLConnection connection = url.openConnection();
                connection.addRequestProperty("Accept-Language", langs);
                // Connect and read each wait at most 20 seconds. A timeout ends in the IOException
                // path, and null is returned.
                connection.setConnectTimeout(20000);
                connection.setReadTimeout(20000);
                connection.connect();
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;

                while ((line = in.readLine()) != null) {
                    // Every line, including the last, gets a trailing '\n', so the original line
                    // endings are normalised.
                    builder.append(line).append('\n');
                }

                // Assigned only after the whole body has been read, so a failure partway through
                // returns null rather than partial text.
                ret = builder.toString();
            } catch (IOException e) {
                Log.e(TAG, "fail to get the release note", e);
            } finally {
                if (null != in) {
                    try { in.close(); } catch (IOException ioe) { /* no-op */ }
                }
            }
        }

        return ret;
    }
    /**
     * Applies the configuration's show-pocket option to the stored display flag. A missing option
     * forces the flag to true, and an explicit value is written only when it differs from the
     * stored one.
     */
    public static void setDisplayPocket(Context ctx, HashMap<String, String> configOptions) {
        final String pocketVal = configOptions.get(DeviceConfiguration.CO_SHOW_POCKET_TAPESTRY);
        // parseBoolean of a missing value gives false, but that result is not used, because the
        // null case below writes true instead.
        final boolean showPocket = Boolean.parseBoolean(pocketVal);
        if (pocketVal == null) { // default to true
            Utils.setDisplayPocketFlag(ctx.getContentResolver(), true);
        } else { // Only write if values are different
            boolean current = Utils.getDisplayPocketFlag(ctx.getContentResolver());
            if (current != showPocket) {
                Utils.setDisplayPocketFlag(ctx.getContentResolver(), showPocket);
            }
        }
    }

}
