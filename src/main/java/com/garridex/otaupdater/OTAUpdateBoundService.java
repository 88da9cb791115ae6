/*
 * Runs a one-client, message-driven service. It asks web services whether there is a firmware
 * image and affiliate packages, downloads them through the platform DownloadManager, installs or
 * unpacks the extras, and verifies the image before writing an update command file. Requests
 * arrive as Messages on IncomingHandler, and replies go back to the sender's Messenger with the
 * request's arg1 echoed. The check, begin, status, monitor and process steps all read and write
 * the same items in the shared settings object. The expected order is check, then begin, then
 * status or monitoring, which ends by processing the image.
 */
package com.garridex.otaupdater;

import android.app.ActivityThread;
import android.app.DownloadManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.UserInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.UserHandle;
import android.os.UserManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.garridex.otaupdater.ImageInfo.ApplicationSupportStatus;
import com.garridex.otaupdater.util.DownloadableItem;
import com.garridex.otaupdater.util.DownloadableItem.DownloadType;
import com.garridex.otaupdater.util.DownloadableItem.ProgressState;
import com.garridex.otaupdater.util.KoboSettings;
import com.garridex.otaupdater.util.OTAUpdateUtil;
import com.garridex.util.Utils;
import com.garridex.util.zip.ZipUtils;
import com.garridex.webrequest.RequestException;
import com.garridex.webrequest.RequestException.ConnectionException;
import com.garridex.webrequest.WebRequester;
import com.garridex.webrequest.config.Application;
import com.garridex.webrequest.config.Configuration;
import com.garridex.webrequest.config.DeviceConfiguration;
import com.garridex.webrequest.config.DeviceUpgradeInfo;
import com.garridex.webrequest.request.ConfigurationRequest;
import com.garridex.webrequest.request.DeviceConfigurationRequest;
import com.garridex.webrequest.request.DeviceUpgradeCheckRequest;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A bound service for handling OTA Updates
 */
public class OTAUpdateBoundService extends Service {

    private static final String TAG = "OTAUpdateBoundService";
    /**
     * Prepended to absolute paths to build file-scheme URIs for the image destination and the
     * media-mounted broadcast.
     */
    private final static String FILE_PREFIX = "file://";

    private static final boolean DEBUG = false;

    /**
     * Entry looked up inside preloaded zip packages; its first line becomes the package version.
     */
    private final static String DEMO_VERSION_FILE_NAME = "version.txt";

    /**
     * Request codes carried in Message.what; each has a response code of the same value, listed
     * below, so a client can pair a reply with what it sent.
     */
    public static final int MSG_REQUEST_CHECK_FOR_UPDATES = 1;
    public static final int MSG_REQUEST_BEGIN_DOWNLOAD = 2;
    public static final int MSG_REQUEST_CANCEL_DOWNLOAD = 3;
    public static final int MSG_REQUEST_GET_DOWNLOAD_STATUS = 4;
    public static final int MSG_REQUEST_PROCESS_DOWNLOAD = 5;

    /**
     * Bundle keys a client puts in a request's obj.
     */
    public static final String REQUEST_ATTR_PLATFORM_ID = "PlatformID";
    public static final String REQUEST_ATTR_APPLICATION_VERSION = "ApplicationVersion";
    public static final String REQUEST_ATTR_IMAGE_DOWNLOAD_URL = "imageDownloadURL";
    public static final String REQUEST_ATTR_AFFILIATE_DOWNLOAD_URL = "affiliateDownloadURL";
    public static final String REQUEST_ATTR_MONITOR_TO_COMPLETION = "monitorToCompletion";
    public static final String REQUEST_ATTR_IMAGE_ONLY = "imageOnly";

    /**
     * Begin-download flags; when a flag is false or absent, that category is dropped from the
     * stored downloads instead of being enqueued.
     */
    public static final String REQUEST_ATTR_INCLUDE_IMAGE_DOWNLOAD = "includeImageDownload";
    public static final String REQUEST_ATTR_INCLUDE_AFFILIATE_APP_DOWNLOADS = "includeAffiliateAppDownloads";

    /**
     * IDs a client passes back to cancel; zero or absent leaves that category alone.
     */
    public static final String REQUEST_ATTR_IMAGE_DOWNLOAD_ID = "imageDownloadID";
    public static final String REQUEST_ATTR_AFFILIATE_DOWNLOAD_ID = "affiliateDownloadID";

    /**
     * Response codes sent as the reply's what; the reply's arg1 carries the ID the client sent as
     * arg1.
     */
    public static final int MSG_RESPONSE_CHECK_FOR_UPDATES = 1;
    public static final int MSG_RESPONSE_BEGIN_DOWNLOAD = 2;
    public static final int MSG_RESPONSE_CANCEL_DOWNLOAD = 3;
    public static final int MSG_RESPONSE_GET_DOWNLOAD_STATUS = 4;
    public static final int MSG_RESPONSE_PROCESS_DOWNLOAD = 5;

    /**
     * Key under which a reply bundle carries the stored image item's string form, added whenever
     * one is stored.
     */
    public static final String RESPONSE_ATTR_IMAGE_DOWNLOAD = "imageDownload";

    /**
     * Reply bundle keys. Status uses the item status codes, reason the failure codes, and progress
     * a 0 to 100 percentage.
     */
    public static final String RESPONSE_ATTR_STATUS = "status";
    public static final String RESPONSE_ATTR_REASON = "reason";
    public static final String RESPONSE_ATTR_COUNTRY = "country";
    public static final String RESPONSE_ATTR_AFFILIATE_DOWNLOAD_URL = "affiliteDownloadUrl";
    public static final String RESPONSE_ATTR_IMAGE_DOWNLOAD_URL = "imageDownloadUrl";
    public static final String RESPONSE_ATTR_AFFILIATE_NAME = "affiliateName";
    public static final String RESPONSE_ATTR_SOCIAL_DISCOVERY_URL = "socialDiscoveryUrl";
    public static final String RESPONSE_ATTR_FIRST_TIME_UX_URL = "firstTimeUXUrl";
    public static final String RESPONSE_ATTR_PASSWORD_RETRIEVAL_URL = "passwordRetrievalUrl";
    public static final String RESPONSE_ATTR_WEBSTORE_URL = "webstoreUrl";
    public static final String RESPONSE_ATTR_WEBSTORE_PROXY_URL = "webstoreProxyUrl";
    public static final String RESPONSE_ATTR_AFFILIATE_DOWNLOAD_ID = "affiliateDownloadID";
    public static final String RESPONSE_ATTR_IMAGE_DOWNLOAD_ID = "imageDownloadID";
    public static final String RESPONSE_ATTR_PROGRESS = "progress";
    public static final String RESPONSE_ATTR_BYTES_SO_FAR = "bytesSoFar";
    public static final String RESPONSE_ATTR_TOTAL_BYTES = "totalBytes";
    public static final String RESPONSE_ATTR_APPLICATION_SUPPORT_STATUS = "applicationSupportStatus";
    public static final String RESPONSE_ATTR_RELEASE_NOTE_URL = "releaseNoteUrl";
    public static final String RESPONSE_ATTR_NO_REBOOT = "noReboot";
    public static final String RESPONSE_ATTR_VERSION = "version";

    /**
     * A downloaded file with the .tap extension is saved under the configured config file name;
     * one with the package extension is unpacked into the config folder after download.
     */
    private static final String TAPESTRY_FILE_EXTENSION = ".tap";
    private static final String TAPESTRY_PACKAGE_EXTENSION = ".zip";

    /**
     * Binder handed to every client; the no-argument Handler binds to the looper of the thread
     * that constructs the service, so requests are handled there one at a time.
     */
    private final Messenger mMessenger = new Messenger(new IncomingHandler());
    /**
     * Persisted store of the image, affiliate and tapestry items; created in onCreate, and every
     * handler relies on it being set.
     */
    private KoboSettings mSettings = null;
    /**
     * Messenger of the client that owns the service. It is set by the first accepted request and
     * cleared only when image processing finishes or monitoring ends without processing. While it
     * is set, a request from any other Messenger gets an already-in-progress error.
     */
    private Messenger mReplyTo = null;
    /**
     * The arg1 of the owner's latest request, echoed as arg1 in replies sent without a Message,
     * such as monitoring updates and the process result.
     */
    private int mReplyToID = -1;
    /**
     * Replies are dropped while this is false.
     */
    private boolean mIsBound = false;
    /**
     * Keeps the monitoring loop running; clearing it, by cancel or unbind, stops the loop and
     * skips the hand-off to image processing.
     */
    private boolean mMonitoring = false;
    /**
     * True while an image is being verified; clearing it stops the read loop, and the result is
     * then discarded instead of sent.
     */
    private boolean mVerifying = false;
    /**
     * Set by the background verification only after the whole file was read without a cancel; read
     * back in onPostExecute.
     */
    private boolean mImageDownloadVerified = false;

    @Override
    public void onCreate() {
        // Built with the service as its Context before any request can arrive.
        mSettings = new KoboSettings(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Marks the service as bound so sendReplyMessage delivers replies; every client gets the
        // same Messenger binder.
        mIsBound = true;
        return mMessenger.getBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the monitoring loop and any running verification, so background tasks end without
        // sending anything after clients leave.
        mMonitoring = false;
        mVerifying = false;
        mIsBound = false;
        return true;
    }

    /**
     * Single entry point for client requests: enforces one owning client and routes each request
     * code to its handler.
     */
    private class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {

            // Without a replyTo there is nowhere to answer, so the request is dropped after
            // logging.
            if (msg.replyTo == null) {
                Log.e(TAG, "replyTo is null");
                return;
            } else if (mReplyTo != null && !mReplyTo.equals(msg.replyTo)) {
                Bundle errBundle = new Bundle();
                errBundle.putInt(RESPONSE_ATTR_STATUS, DownloadableItem.DL_STATUS_ERROR);
                errBundle.putInt(RESPONSE_ATTR_REASON, DownloadableItem.REASON_DOWNLOAD_ALREADY_IN_PROGRESS);
                sendReplyMessage(msg, msg.what, 0, errBundle);
                return;
            }

            // Accepting the request makes its sender the owner; arg1 is kept so that replies sent
            // later without this Message still carry the caller's ID.
            mReplyTo = msg.replyTo;
            mReplyToID = msg.arg1;
            boolean monitorToCompletion = false;
            boolean imageOnly = false;
            // Both options default to false when obj is absent or is not a Bundle.
            if (msg.obj != null && msg.obj instanceof Bundle) {
                Bundle b = (Bundle) msg.obj;
                monitorToCompletion = b.getBoolean(REQUEST_ATTR_MONITOR_TO_COMPLETION, false);
                imageOnly = b.getBoolean(REQUEST_ATTR_IMAGE_ONLY, false);
            }

            // Cases that return have already replied; a break falls through to a status reply and
            // optional monitoring below.
            switch (msg.what) {
                case MSG_REQUEST_CHECK_FOR_UPDATES:
                    handleCheckForUpdates(msg, imageOnly);
                    return;
                case MSG_REQUEST_BEGIN_DOWNLOAD:
                    // Begin-download goes on to the status reply and monitoring only when it
                    // succeeded and the caller asked to monitor; otherwise the begin reply is its
                    // only answer.
                    boolean success = handleBeginDownload(msg);
                    if (success && monitorToCompletion) {
                        break;
                    } else {
                        return;
                    }
                case MSG_REQUEST_CANCEL_DOWNLOAD:
                    // Monitoring is stopped before the downloads are removed, so the loop's next
                    // pass exits instead of restarting them.
                    mMonitoring = false;
                    handleCancelDownload(msg);
                    return;
                case MSG_REQUEST_GET_DOWNLOAD_STATUS:
                    break;
                case MSG_REQUEST_PROCESS_DOWNLOAD:
                    // Processing here covers only the image; affiliate and tapestry items are
                    // processed by the monitoring loop.
                    handleProcessDownload(msg);
                    return;
                default:
                    // Unknown codes go to Handler's default handling, and no reply is sent.
                    super.handleMessage(msg);
                    return;
            }

            // The combined status is sent first; then, if requested, a background loop keeps
            // pushing status until every download completes.
            handleGetDownloadStatus(msg);
            if (monitorToCompletion) {
                mMonitoring = true;
                monitorRunningDownload(msg);
            }
        }
    }

    /**
     * Starts a fresh check. It clears all download records, rescans preloaded packages unless
     * image-only, then runs CheckUpdateTask, which sends the reply from onPostExecute.
     */
    private void handleCheckForUpdates(Message msg, boolean imageOnly) {

        Bundle errBundle = new Bundle();
        // Clear cached status.
        clearAllDownloads();

        // The bundle's contents are not read here; its presence is what makes the request valid,
        // and the image-only flag was already taken from it by the handler.
        if (msg.obj == null || !(msg.obj instanceof Bundle)) {
            Log.e(TAG, "Invalid Parameters");
            errBundle.putInt(RESPONSE_ATTR_STATUS, DownloadableItem.DL_STATUS_ERROR);
            errBundle.putInt(RESPONSE_ATTR_REASON, DownloadableItem.REASON_INVALID_PARAMETERS);
            sendReplyMessage(msg, MSG_RESPONSE_CHECK_FOR_UPDATES, 0, errBundle);
            return;
        }

        // The preloaded scan must run before the task, because its onPostExecute looks up these
        // items by package name to reuse them.
        if (!imageOnly) {
            // Locate preloaded affiliate apps on SD card
            locatePreLoadedApps();
        }
        CheckUpdateTask task = new CheckUpdateTask(msg, imageOnly);
        task.execute();
    }

    /**
     * Removes every stored download that holds a DownloadManager ID, then wipes the stored
     * records, so a new check starts with no items and discards any download in progress.
     */
    private void clearAllDownloads() {

        DownloadableItem imageDownload = mSettings.getImageDownload();
        List<DownloadableItem> affiliateDownloads = mSettings.getAffiliateDownloads();
        DownloadableItem tapestryDownload = mSettings.getTapestryDownload();

        DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

        // An ID of zero or below means the item was never enqueued. DownloadManager.remove stops a
        // running download and deletes its file, partial or complete.
        if (imageDownload != null && imageDownload.getID() > 0) {
            downloadManager.remove(imageDownload.getID());
        }

        if (affiliateDownloads != null) {

            for (DownloadableItem affiliateDownload : affiliateDownloads) {

                if (affiliateDownload.getID() > 0) {
                    downloadManager.remove(affiliateDownload.getID());
                }
            }
        }

        if (tapestryDownload != null && tapestryDownload.getID() > 0) {
            downloadManager.remove(tapestryDownload.getID());
        }

        mSettings.clearAllDownloads();
    }

    /**
     * Gathers packages already on external storage into the stored affiliate list. In demo mode a
     * second folder is scanned and its items are appended. If neither folder yields anything, the
     * stored list is set to null.
     */
    private void locatePreLoadedApps() {
        File affiliateFolder = new File(Environment.getExternalStorageDirectory(),
                mSettings.getAffiliateAppFolder());

        List<DownloadableItem> existingDownloads = locatePreloadedAppsInDir(null, affiliateFolder);

        // If in demo mode, search for any applications present in the demo app folder
        if (Utils.isInDemoMode(this.getContentResolver())) {
            File affiliateDemofolder = new File(Environment.getExternalStorageDirectory(),
                    mSettings.getAffiliateDemoAppFolder());
            existingDownloads = locatePreloadedAppsInDir(existingDownloads, affiliateDemofolder);
        }

        mSettings.setAffiliateDownloads(existingDownloads);
    }

    /**
     * Adds an item for each plain file in the folder ending in .apk or the package extension,
     * creating the list on the first match. Returns the given list, possibly null, when the folder
     * is missing, cannot be listed or holds no match.
     */
    private List<DownloadableItem> locatePreloadedAppsInDir(List<DownloadableItem> existingDownloads, File destinationFolder) {

        if (destinationFolder.exists()) {
            File[] affiliateAppFiles = destinationFolder.listFiles();
            if (affiliateAppFiles != null) {
                for (File affiliateAppFile : affiliateAppFiles) {

                    if (affiliateAppFile.isFile()) {
                        // A parse failure only logs and leaves the URI null.
                        Uri downloadURI = null;
                        String downloadPath = affiliateAppFile.getAbsolutePath();
                        try {
                            downloadURI = Uri.parse(downloadPath);
                        } catch (Exception e) {
                            Log.e(TAG, "Error parsing file", e);
                        }

                        DownloadableItem download = null;
                        // The extension checks use the lower-cased name, so .APK and .Zip match
                        // too.
                        String affiliateAppFileNameLower = affiliateAppFile.getName().toLowerCase();

                        if (affiliateAppFileNameLower.endsWith(".apk")) {
                            download = getApplicationInfo(downloadURI);
                        } else if (affiliateAppFileNameLower.endsWith(TAPESTRY_PACKAGE_EXTENSION)) {
                            download = getZipInfo(downloadPath);
                        }

                        if (download != null) {
                            Log.d(TAG, "Found existing app with path: " + downloadPath);
                            if (existingDownloads == null) {
                                existingDownloads = new Vector<DownloadableItem>();
                            }
                            existingDownloads.add(download);
                        }
                    }
                }
            }
        }

        return existingDownloads;
    }

    /**
     * Reads an APK's package name and version code from the archive and builds an affiliate item
     * pointing at the file. Returns null when the package manager can't parse the archive.
     */
    private DownloadableItem getApplicationInfo(Uri downloadURI) {
        PackageManager pm = getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(downloadURI.toString(), 0);

        DownloadableItem download = null;
        if (info != null) {
            String packageName = info.packageName;
            ApplicationInfo appInfo = null;
            try {
                // Looks up an installed app with the archive's package name; NameNotFoundException
                // leaves appInfo null, meaning no app of that name is installed.
                appInfo = pm.getApplicationInfo(packageName, 0);
            } catch (NameNotFoundException e) {
            }
            download = new DownloadableItem();
            download.setType(DownloadType.AFFILIATE);
            download.setPath(downloadURI.toString());
            download.setPackageName(info.packageName);
            // The version code is stored as a string, the same form CheckUpdateTask passes to
            // isUpgradeRequired.
            download.setVersion(String.valueOf(info.versionCode));

            if (appInfo == null) {
                // this file has not been installed
                download.setState(ProgressState.PROCESSING_COMPLETE);
            }
        }
        return download;
    }

    /**
     * Builds an affiliate item for a zip package, named by the file name up to its last dot; for
     * pack.v2.zip that gives pack.v2. Only names ending in the package extension reach here, so a
     * dot is always found.
     */
    private DownloadableItem getZipInfo(String downloadPath) {
        File affiliateAppFile = new File(downloadPath);
        String affiliateAppFileName = affiliateAppFile.getName();
        String affiliatePackageName = affiliateAppFileName.substring(0,
                affiliateAppFileName.lastIndexOf("."));

        // The version stays null when the zip can't be opened or has no version entry; I/O errors
        // are swallowed, so an item is still returned.
        String version = null;
        BufferedReader reader = null;
        ZipFile zipFile = null;
        try {
            // Attempt to get the version number from a version.txt file in the package
            zipFile = new ZipFile(affiliateAppFile);
            ZipEntry versionEntry = zipFile.getEntry(DEMO_VERSION_FILE_NAME);
            if (versionEntry != null) {
                reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(versionEntry)));
                version = reader.readLine();
            }
        } catch (IOException e) {
        } finally {
            // The reader is closed before the zip file it reads from.
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e1) {

                }
            }
            Utils.closeStream(zipFile);
        }

        DownloadableItem download = new DownloadableItem();
        download.setType(DownloadType.AFFILIATE);
        download.setPath(downloadPath);
        download.setPackageName(affiliatePackageName);
        download.setVersion(version);
        return download;
    }

    /**
     * Decides whether an affiliate package must be installed. Users are searched in order, and the
     * first user that has the package ends the search; if that user isn't the current one, the
     * package is also installed for the current user. Returns true when no user has it; otherwise
     * returns isUpgradeRequired for the found version against the maximum.
     */
    private boolean isAppInstallRequired(String packageName, String maximumRequiredVersion) {

        PackageInfo info = null;
        UserManager um = (UserManager) getSystemService(Context.USER_SERVICE);
        IPackageManager ipm = ActivityThread.getPackageManager();

        List<UserInfo> users = um.getUsers();
        for (UserInfo user : users) {
            try {
                // The IPackageManager call takes a user id, which lets each user be checked in
                // turn; a RemoteException skips that user.
                info = ipm.getPackageInfo(packageName, 0, user.id);
                if (info == null) {
                    Log.d(TAG, "No package with name " + packageName + " is installed for user " + user.id);
                } else {
                    if (user.id != UserHandle.myUserId()) {
                        // This package is installed, but we should also install it for the current user
                        Log.d(TAG, "install exsiting package: " + packageName);
                        ipm.installExistingPackageAsUser(packageName, UserHandle.myUserId(), 0, PackageManager.INSTALL_REASON_UNKNOWN, null);
                    }

                    break;
                }
            } catch (RemoteException e) {

            }
        }

        // Installing is the default when no user had the package.
        boolean installRequired = true;
        if (info != null) {
            // Package is already installed check the version
            String currentVersion = String.valueOf(info.versionCode);
            Log.d(TAG, "App " + packageName
                    + " already installed with version " + currentVersion
                    + ", max required version " + maximumRequiredVersion);
            installRequired = OTAUpdateUtil.isUpgradeRequired(currentVersion, maximumRequiredVersion);
        }

        return installRequired;
    }

    /**
     * Enqueues the image, affiliate and tapestry downloads the last check stored, filtered by the
     * request's include flags, and replies with one overall status. Status starts null: the first
     * success sets it, later successes leave it, and any error overwrites it. A single error
     * therefore makes the reply and the return value an error. Returns false on error or when a
     * download had already started.
     */
    private boolean handleBeginDownload(Message msg) {

        String imageDownloadURL = null;
        boolean includeImage = false;
        boolean includeAffiliateApps = false;
        Integer status = null;
        Integer reason = null;
        Bundle bundle = new Bundle();

        DownloadableItem imageDownload = mSettings.getImageDownload();
        List<DownloadableItem> affiliateDownloads = mSettings.getAffiliateDownloads();
        DownloadableItem tapestryDownload = mSettings.getTapestryDownload();
        boolean returnValue = true;

        // A second begin is refused while a download is on record; the caller gets an in-progress
        // error and nothing is enqueued.
        if (mSettings.hasStartedDownload()) {

            Log.e(TAG, "Download has started already");
            returnValue = false;
            bundle.putInt(RESPONSE_ATTR_STATUS, DownloadableItem.DL_STATUS_ERROR);
            bundle.putInt(RESPONSE_ATTR_REASON, DownloadableItem.REASON_DOWNLOAD_ALREADY_IN_PROGRESS);
            sendReplyMessage(msg, MSG_RESPONSE_BEGIN_DOWNLOAD, 0, bundle);
        } else {

            // Image Download URL
            if (msg.obj != null && msg.obj instanceof Bundle) {
                Bundle b = ((Bundle) msg.obj);
                imageDownloadURL = b.getString(REQUEST_ATTR_IMAGE_DOWNLOAD_URL);
                includeImage = b.getBoolean(REQUEST_ATTR_INCLUDE_IMAGE_DOWNLOAD);
                includeAffiliateApps = b.getBoolean(REQUEST_ATTR_INCLUDE_AFFILIATE_APP_DOWNLOADS);
            }

            DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

            // A URL in the request is used only when the check stored no image item, so a stored
            // item's URL takes priority.
            if (includeImage && imageDownload == null && imageDownloadURL != null && !imageDownloadURL.isEmpty()) {
                Log.d(TAG, "Creating image download from URL");
                imageDownload = new DownloadableItem();
                imageDownload.setURL(imageDownloadURL);
                mSettings.setImageDownload(imageDownload);
            }

            // With no stored or supplied URL, image handling is skipped and status is left
            // untouched.
            if (imageDownload == null || imageDownload.getURL() == null || imageDownload.getURL().isEmpty()) {
                // image download not requested
            } else {

                if (includeImage) {
                    // Any old image file at the settings path is removed before enqueueing; a
                    // SecurityException only logs.
                    File downloadFile = new File(KoboSettings.IMAGE_DOWNLOAD_PATH + mSettings.getImageDownloadFilename());
                    try {
                        if (downloadFile.exists()) {
                            downloadFile.delete();
                        }
                    } catch (SecurityException e) {
                        Log.e(TAG, "Unable to delete existing image file", e);
                    }

                    String downloadURL = imageDownload.getURL();

                    Uri downloadURI = null;
                    try {
                        downloadURI = Uri.parse(downloadURL);
                    } catch (Exception e) {
                        status = DownloadableItem.DL_STATUS_ERROR;
                        reason = DownloadableItem.REASON_INVALID_URL;
                        imageDownload.setDownloadStatus(status);
                        imageDownload.setFailureReason(reason);
                    }

                    if (downloadURI != null) {
                        DownloadManager.Request request = new DownloadManager.Request(downloadURI);
                        String filePath = OTAUpdateUtil.getOTAUpdatePath();
                        // The image goes to the OTA update path as a file URI, and the same path
                        // is recorded on the item for later processing.
                        request.setDestinationUri(Uri.parse(FILE_PREFIX + filePath));
                        request.setTitle(getResources().getString(R.string.image_download_title, Utils.getProductName()));
                        request.setShowRunningNotification(true);
                        // enqueue returns the new download's ID; a value of zero or below leaves
                        // the item unstarted and status null, which is turned into an error below.
                        long imageDownloadID = downloadManager.enqueue(request);

                        if (imageDownloadID > 0) {
                            imageDownload.setID(imageDownloadID);
                            imageDownload.setState(ProgressState.DOWNLOAD_STARTED);
                            imageDownload.setPath(filePath);

                            if (status == null) {
                                status = DownloadableItem.DL_STATUS_SUCCESSFUL;
                            }
                        }
                    }

                } else {

                    // When the image isn't wanted, dropping the local reference makes the final
                    // setImageDownload clear the stored item, and this counts as success.
                    imageDownload = null;
                    status = DownloadableItem.DL_STATUS_SUCCESSFUL;
                }

                // A null status here means enqueue gave no ID, since a parse failure already set
                // an error; the failure is recorded on the item with the fixed reason code.
                if (status == null) {
                    status = DownloadableItem.DL_STATUS_ERROR;
                    reason = 1000;
                    imageDownload.setDownloadStatus(status);
                    imageDownload.setFailureReason(reason);
                }
            }

            // Affiliate items exist only when the check or the preloaded scan stored some.
            if (affiliateDownloads != null) {

                // When affiliates aren't requested, the stored list is cleared, so later status
                // and monitoring ignore them.
                if (!includeAffiliateApps) {

                    // affiliate apps not requested
                    mSettings.setAffiliateDownloads(null);
                } else {
                    for (int i = 0; i < affiliateDownloads.size(); i++) {
                        DownloadableItem download = affiliateDownloads.get(i);

                        // Items already complete, such as preloaded ones with a sufficient
                        // version, aren't downloaded again but still count toward success.
                        if (download.getState().equals(ProgressState.DOWNLOAD_COMPLETED)) {
                            if (status == null) {
                                status = DownloadableItem.DL_STATUS_SUCCESSFUL;
                            }
                            continue;
                        }

                        String downloadURL = download.getURL();

                        // Items without a URL are skipped and left as stored.
                        if (downloadURL == null || downloadURL.isEmpty()) {
                            continue;
                        }

                        // The file name is the text after the last slash; for a/b/foo.apk it is
                        // foo.apk. With no slash, or only a leading one, the whole URL is used.
                        int delimeterIndex = downloadURL.lastIndexOf("/");
                        String filename = downloadURL;
                        if (delimeterIndex > 0) {
                            filename = downloadURL.substring(delimeterIndex + 1);
                        }

                        File affiliatesFolder = new File(Environment.getExternalStorageDirectory(),
                                mSettings.getAffiliateAppFolder());
                        File affiliateFile = new File(affiliatesFolder, filename);

                        // The folder counts as available only if it exists or can be created and
                        // is writable; an existing file of the same name is deleted in either
                        // case.
                        boolean folderAvailable = false;
                        if (affiliatesFolder != null) {
                            folderAvailable = affiliatesFolder.exists();
                            if (!folderAvailable) {
                                folderAvailable = affiliatesFolder.mkdirs();
                            }
                            if (folderAvailable && affiliatesFolder.canWrite()) {
                                folderAvailable = true;
                            } else {
                                folderAvailable = false;
                            }
                            if (affiliateFile != null && affiliateFile.exists()) {
                                affiliateFile.delete();
                            }
                        }

                        Uri downloadURI = null;
                        try {
                            downloadURI = Uri.parse(downloadURL);
                        } catch (Exception e) {
                            status = DownloadableItem.DL_STATUS_ERROR;
                            reason = DownloadableItem.REASON_INVALID_URL;
                            download.setDownloadStatus(status);
                            download.setFailureReason(reason);
                        }

                        long affiliateDownloadID = 0;

                        if (downloadURI != null && folderAvailable) {
                            DownloadManager.Request request = new DownloadManager.Request(downloadURI);
                            // The destination is relative to external storage, built by joining
                            // the folder setting and the file name with no separator between them.
                            request.setDestinationInExternalPublicDir("",
                                    mSettings.getAffiliateAppFolder() + filename);
                            // Affiliate downloads are hidden from notifications and the Downloads
                            // UI; only the image request shows a running notification.
                            request.setShowRunningNotification(false);
                            request.setVisibleInDownloadsUi(false);
                            affiliateDownloadID = downloadManager.enqueue(request);

                            if (affiliateDownloadID > 0) {
                                download.setState(ProgressState.DOWNLOAD_STARTED);
                                download.setID(affiliateDownloadID);
                                download.setPath(affiliatesFolder.getAbsolutePath() + "/" + filename);

                                if (status == null) {
                                    status = DownloadableItem.DL_STATUS_SUCCESSFUL;
                                }
                            }
                        } else {
                            status = DownloadableItem.DL_STATUS_ERROR;
                            reason = DownloadableItem.REASON_INVALID_URL;
                            download.setDownloadStatus(status);
                            download.setFailureReason(reason);
                        }

                        // Writes the updated item back, passing i + 1 as the slot to the settings.
                        mSettings.setAffiliateDownload(i + 1, download);
                    }
                }
            }

            // The tapestry item is enqueued only when affiliates are included; otherwise it is
            // cleared from settings.
            if (tapestryDownload == null || tapestryDownload.getURL() == null || tapestryDownload.getURL().isEmpty()) {
                // no tapestry download requested
            } else  {
                if (!includeAffiliateApps) {
                    mSettings.setTapestryDownload(null);
                } else {

                    String downloadURL = tapestryDownload.getURL();
                    Uri downloadURI = null;

                    try {
                        downloadURI = Uri.parse(downloadURL);
                    } catch (Exception e) {
                        status = DownloadableItem.DL_STATUS_ERROR;
                        reason = DownloadableItem.REASON_INVALID_URL;
                        tapestryDownload.setDownloadStatus(status);
                        tapestryDownload.setFailureReason(reason);
                    }

                    if (downloadURI != null) {

                        String downloadUrl = tapestryDownload.getURL();
                        int slashIndex = downloadUrl.lastIndexOf("/");
                        String tapestryDownloadFilename = downloadUrl;
                        if (slashIndex > 0) {
                            tapestryDownloadFilename = downloadUrl.substring(slashIndex + 1);
                        }

                        // Tapestry files are saved under the configured config file name
                        if (tapestryDownloadFilename.toLowerCase().endsWith(TAPESTRY_FILE_EXTENSION)) {
                            tapestryDownloadFilename = mSettings.getTapestryConfigFile();
                        }

                        File tapestryConfigurationFolder = new File(Environment.getExternalStorageDirectory(),
                                mSettings.getTapestryConfigFolder());
                        File tapestryConfigurationFile = new File(tapestryConfigurationFolder, tapestryDownloadFilename);

                        boolean folderAvailable = false;
                        if (tapestryConfigurationFolder != null) {
                            folderAvailable = tapestryConfigurationFolder.exists();
                            if (!folderAvailable) {
                                folderAvailable = tapestryConfigurationFolder.mkdirs();
                            }
                            if (folderAvailable && tapestryConfigurationFolder.canWrite()) {
                                folderAvailable = true;
                            } else {
                                folderAvailable = false;
                            }
                            if (tapestryConfigurationFile != null && tapestryConfigurationFile.exists()) {
                                tapestryConfigurationFile.delete();
                            }
                        }

                        // An unwritable folder only logs; status keeps whatever earlier items set.
                        if (folderAvailable) {

                            DownloadManager.Request request = new DownloadManager.Request(downloadURI);
                            request.setDestinationInExternalPublicDir(mSettings.getTapestryConfigFolder(),
                                    tapestryDownloadFilename);
                            request.setShowRunningNotification(false);
                            request.setVisibleInDownloadsUi(false);
                            long tapestryDownloadID = downloadManager.enqueue(request);

                            if (tapestryDownloadID > 0) {
                                tapestryDownload.setID(tapestryDownloadID);
                                tapestryDownload.setState(ProgressState.DOWNLOAD_STARTED);
                                tapestryDownload.setPath(tapestryConfigurationFolder.getAbsolutePath() + "/" +
                                        tapestryDownloadFilename);

                                if (status == null) {
                                    status = DownloadableItem.DL_STATUS_SUCCESSFUL;
                                }
                            }

                        } else {
                            Log.e(TAG, "Can't write tapestry config file");
                        }
                    }
                    // Status is shared with the image and affiliate steps, so the tapestry item is
                    // marked failed here only when none of them set a status either.
                    if (status == null) {
                        status = DownloadableItem.DL_STATUS_ERROR;
                        reason = 1000;
                        tapestryDownload.setDownloadStatus(status);
                        tapestryDownload.setFailureReason(reason);
                    }
                    mSettings.setTapestryDownload(tapestryDownload);
                }
            }

            // Nothing was enqueued, so the overall answer is an error with the fixed reason code.
            if (status == null) {
                status = DownloadableItem.DL_STATUS_ERROR;
                reason = 1000;
            }

            // Update the downloadbundle with final status
            bundle.putInt(RESPONSE_ATTR_STATUS, status);
            if (reason != null) {
                bundle.putInt(RESPONSE_ATTR_REASON, reason);
            }
            // The image ID is sent only when an image item remains after the branches above.
            if (imageDownload != null) {
                bundle.putLong(RESPONSE_ATTR_IMAGE_DOWNLOAD_ID, imageDownload.getID());
            }
            // Saved after all branches, so the ID, state and path set above persist, or the stored
            // item is cleared when the image wasn't included.
            mSettings.setImageDownload(imageDownload);
            sendReplyMessage(msg, MSG_RESPONSE_BEGIN_DOWNLOAD, 0, bundle);
            returnValue = status != DownloadableItem.DL_STATUS_ERROR;

        }
        return returnValue;
    }

    /**
     * Cancels by DownloadManager ID. An affiliate ID removes that download and clears the whole
     * stored affiliate list. An image ID removes the image download, clears the stored image,
     * stops verification and deletes the image file. When neither ID is above zero, the request
     * gets an invalid-parameters error.
     */
    private void handleCancelDownload(Message msg) {

        // Get parameters
        long affiliateDownloadID = 0;
        long imageDownloadID = 0;
        if (msg.obj != null && msg.obj instanceof Bundle) {
            Bundle b = ((Bundle) msg.obj);
            affiliateDownloadID = b.getLong(REQUEST_ATTR_AFFILIATE_DOWNLOAD_ID, 0);
            imageDownloadID = b.getLong(REQUEST_ATTR_IMAGE_DOWNLOAD_ID, 0);
        }

        Integer status = null;
        Integer reason = null;
        int removeStatus;
        Bundle bundle = new Bundle();

        if (affiliateDownloadID > 0 || imageDownloadID > 0) {

            DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);

            if (affiliateDownloadID > 0) {
                // remove returns how many downloads it removed, so 1 means the ID was found.
                removeStatus = downloadManager.remove(affiliateDownloadID);
                if (removeStatus == 1) {
                    status = DownloadableItem.DL_STATUS_SUCCESSFUL;
                } else {
                    status = DownloadableItem.DL_STATUS_ERROR;
                    reason = DownloadableItem.REASON_VALID_DOWNLOAD_NOT_FOUND;
                }
                // The stored list is cleared even when the remove found nothing.
                mSettings.setAffiliateDownloads(null);
            }

            if (imageDownloadID > 0) {
                removeStatus = downloadManager.remove(imageDownloadID);
                if (removeStatus == 1) {
                    // keep an earlier failure
                    if (status == null) {
                        status = DownloadableItem.DL_STATUS_SUCCESSFUL;
                    }
                } else {
                    status = DownloadableItem.DL_STATUS_ERROR;
                    reason = DownloadableItem.REASON_VALID_DOWNLOAD_NOT_FOUND;
                }
                mSettings.setImageDownload(null);
                // a verification still running ends as cancelled
                mVerifying = false;

                // Deletes the file at the settings image path; a SecurityException only logs.
                File imageFile = new File(KoboSettings.IMAGE_DOWNLOAD_PATH + mSettings.getImageDownloadFilename());
                try {
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                } catch (SecurityException e) {
                    Log.e(TAG, "Unable to delete existing image file", e);
                }
            }
        }

        if (status == null) {
            status = DownloadableItem.DL_STATUS_ERROR;
            reason = DownloadableItem.REASON_INVALID_PARAMETERS;
            Log.e(TAG, "Invalid parameters");
        }

        // Update the downloadbundle with final status
        bundle.putInt(RESPONSE_ATTR_STATUS, status);
        if (reason != null) {
            bundle.putInt(RESPONSE_ATTR_REASON, reason);
        }
        sendReplyMessage(msg, MSG_RESPONSE_CANCEL_DOWNLOAD, 0, bundle);
    }

    /**
     * Refreshes the stored items, combines them into one status, reason and byte count, and
     * replies. Given a Message, the reply goes to its sender; given null, as from the monitoring
     * loop, it goes to the owner under its saved ID. Returns the combined item.
     */
    private DownloadableItem handleGetDownloadStatus(Message msg) {

        Bundle bundle = new Bundle();
        // The items are read after this call, so they carry whatever it refreshed.
        OTAUpdateUtil.updateDownloadStatus(this, mSettings);

        // get current downloads
        DownloadableItem combinedStatus = new DownloadableItem();
        DownloadableItem imageDownload = mSettings.getImageDownload();
        DownloadableItem tapestryDownload = mSettings.getTapestryDownload();
        List<DownloadableItem> affiliateDownloads = mSettings.getAffiliateDownloads();
        // Set when any affiliate has an unknown size; it then zeroes the reported total and keeps
        // the percentage at 0.
        boolean unknownDownloadSize = false;

        int imageDownloadProgress = 0;
        int completedDownloads = 0;
        int partialDownloads = 0;
        int numDownloads = 0;

        // Set status to most recent download status
        if (imageDownload != null) {
            combinedStatus.setDownloadStatus(imageDownload.getDownloadStatus());
            combinedStatus.setFailureReason(imageDownload.getFailureReason());
            combinedStatus.setBytesSoFar(imageDownload.getBytesSoFar());
            combinedStatus.setTotalBytes(imageDownload.getTotalBytes());

            // The image percentage only feeds the log line; for 300 of 1200 bytes it is 25.
            if (imageDownload.getTotalBytes() > 0) {
                imageDownloadProgress = imageDownloadProgress
                        + (int) (imageDownload.getBytesSoFar() * 100 / imageDownload.getTotalBytes());
            }
            numDownloads = numDownloads + 10;
        }

        if (affiliateDownloads != null) {
            for (DownloadableItem affiliateDownload : affiliateDownloads) {

                // Update download status to most important
                int status = combinedStatus.getDownloadStatus();
                int affiliateStatus = affiliateDownload.getDownloadStatus();
                if (status == 0 || affiliateStatus == DownloadManager.STATUS_FAILED) {

                    // Set the status to the affiliate status the first time or when it is a failure status
                    combinedStatus.setDownloadStatus(affiliateStatus);
                    if (affiliateStatus == DownloadManager.STATUS_FAILED) {
                        combinedStatus.setFailureReason(affiliateDownload.getFailureReason());
                    }
                } else if (status == DownloadManager.STATUS_SUCCESSFUL) { // running, paused and pending take precedence

                    if (affiliateStatus == DownloadManager.STATUS_RUNNING || affiliateStatus == DownloadManager.STATUS_PAUSED || affiliateStatus == DownloadManager.STATUS_PENDING) {
                        status = DownloadManager.STATUS_RUNNING;
                        combinedStatus.setDownloadStatus(status);
                    }
                }

                // Accumulate progress
                combinedStatus.setBytesSoFar(combinedStatus.getBytesSoFar() + affiliateDownload.getBytesSoFar());
                combinedStatus.setTotalBytes(combinedStatus.getTotalBytes() + affiliateDownload.getTotalBytes());
                numDownloads++;

                // Processed items count as completed; items past half their size, for example 600
                // of 1000 bytes, or fully downloaded count as partial.
                if (affiliateDownload.getState().equals(ProgressState.PROCESSING_COMPLETE)) {
                    completedDownloads++;
                } else if (affiliateDownload.getState().equals(ProgressState.DOWNLOAD_STARTED) &&
                        affiliateDownload.getBytesSoFar() > 0 &&
                        affiliateDownload.getBytesSoFar() > affiliateDownload.getTotalBytes() / 2) {
                    partialDownloads++;
                } else if (affiliateDownload.getState().equals(ProgressState.DOWNLOAD_COMPLETED)) {
                    partialDownloads++;
                }

                if (affiliateDownload.getTotalBytes() <= 0) {
                    unknownDownloadSize = true;
                }
            }
        }

        // The tapestry item is combined by the same rules as an affiliate.
        if (tapestryDownload != null) {

            // Update download status to most important
            int status = combinedStatus.getDownloadStatus();
            int tapestryStatus = tapestryDownload.getDownloadStatus();
            if (status == 0 || tapestryStatus == DownloadManager.STATUS_FAILED) {

                // Set the status to the tapestry status the first time or when it is a failure status
                combinedStatus.setDownloadStatus(tapestryStatus);
                if (tapestryStatus == DownloadManager.STATUS_FAILED) {
                    combinedStatus.setFailureReason(tapestryDownload.getFailureReason());
                }
            } else if (status == DownloadManager.STATUS_SUCCESSFUL) { // running, paused and pending take precedence

                if (tapestryStatus == DownloadManager.STATUS_RUNNING || tapestryStatus == DownloadManager.STATUS_PAUSED || tapestryStatus == DownloadManager.STATUS_PENDING) {
                    status = DownloadManager.STATUS_RUNNING;
                    combinedStatus.setDownloadStatus(status);
                }
            }

            // Accumulate progress
            combinedStatus.setBytesSoFar(combinedStatus.getBytesSoFar() + tapestryDownload.getBytesSoFar());
            combinedStatus.setTotalBytes(combinedStatus.getTotalBytes() + tapestryDownload.getTotalBytes());
            numDownloads++;

            if (tapestryDownload.getState().equals(ProgressState.PROCESSING_COMPLETE)) {
                completedDownloads++;
            }
        }

        // No item supplied a status, so no valid download is on record; a DownloadManager failure
        // is mapped to the item error code and keeps its reason.
        if (combinedStatus.getDownloadStatus() == 0) {
            Log.d(TAG, "Download status is 0");
            combinedStatus.setDownloadStatus(DownloadableItem.DL_STATUS_ERROR);
            combinedStatus.setFailureReason(DownloadableItem.REASON_VALID_DOWNLOAD_NOT_FOUND);
        } else if (combinedStatus.getDownloadStatus() == DownloadManager.STATUS_FAILED) {
            combinedStatus.setDownloadStatus(DownloadableItem.DL_STATUS_ERROR);
        }

        bundle.putInt(RESPONSE_ATTR_STATUS, combinedStatus.getDownloadStatus());
        if (combinedStatus.getDownloadStatus() == DownloadManager.STATUS_FAILED) {
            Log.e(TAG, "Download reported as failed with reason: " + combinedStatus.getFailureReason());
        }
        bundle.putInt(RESPONSE_ATTR_REASON, combinedStatus.getFailureReason());

        long bytesSoFar = combinedStatus.getBytesSoFar();
        long totalBytes = combinedStatus.getTotalBytes();
        // A negative total is clamped to zero.
        if (totalBytes < 0) {
            totalBytes = 0;
        }

        bundle.putLong(RESPONSE_ATTR_BYTES_SO_FAR, bytesSoFar);
        bundle.putLong(RESPONSE_ATTR_TOTAL_BYTES, unknownDownloadSize ? 0 : totalBytes);

        // Progress is sent only when some item exists, and it stays 0 when any size is unknown or
        // the total is zero; for 450 of 600 bytes it is 75, capped at 100.
        if (numDownloads > 0) {
            int progress = 0;

            if (!unknownDownloadSize && totalBytes > 0) {
                progress = (int) (bytesSoFar * 100 / totalBytes);
            }

            if (progress > 100) {
                progress = 100;
            }
            Log.d(TAG, "Image Download Progress: " + imageDownloadProgress + ", Total Progress: " + progress);
            bundle.putInt(RESPONSE_ATTR_PROGRESS, progress);
        }

        if (msg != null) {
            sendReplyMessage(msg, MSG_RESPONSE_GET_DOWNLOAD_STATUS, 0, bundle);
        } else {
            sendReplyMessage(mReplyTo, mReplyToID, MSG_RESPONSE_GET_DOWNLOAD_STATUS, 0, bundle);
        }

        return combinedStatus;
    }

    /**
     * The request's contents are not read; processing always applies to the stored image item.
     */
    private void handleProcessDownload(Message msg) {
        processImageDownload();
    }

    /**
     * Installs an APK, or unpacks a zip package into the root of external storage, but only for
     * items in the download-completed state. The item is saved as processing-started first and as
     * processing-complete afterwards, with a success or error processing status. Any exception
     * counts as a failure, so every item handled here ends complete and the monitoring loop moves
     * past it.
     */
    private void processAffiliateDownload(DownloadableItem affiliateDownload) {

        if (affiliateDownload.getState().equals(ProgressState.DOWNLOAD_COMPLETED)) {

            affiliateDownload.setState(ProgressState.PROCESSING_STARTED);
            mSettings.updateAffiliateDownload(affiliateDownload);

            boolean success = false;
            try {
                String path = affiliateDownload.getPath().toLowerCase();
                if (path.endsWith(".apk")) {
                    success = Utils.installPackage(affiliateDownload.getPath(), true);
                } else if (path.endsWith(TAPESTRY_PACKAGE_EXTENSION)) {
                    File zipFile = new File(affiliateDownload.getPath());
                    File destination = Environment.getExternalStorageDirectory();
                    ZipUtils.extract(zipFile, destination);
                    sendBroadcast(new Intent(
                            Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse(FILE_PREFIX + Environment.getExternalStorageDirectory())));
                    success = true;
                }
            } catch (Exception e) {
                Log.e(TAG, "Package " + affiliateDownload.getPath() + " failed to install", e);
            }

            affiliateDownload.setState(ProgressState.PROCESSING_COMPLETE);
            if (success) {
                affiliateDownload.setProcessingStatus(DownloadableItem.PROCESSING_STATUS_SUCCESSFUL);
            } else {
                Log.e(TAG, "Error installing package " + affiliateDownload.getPackageName());
                affiliateDownload.setProcessingStatus(DownloadableItem.PROCESSING_STATUS_ERROR);
            }
            mSettings.updateAffiliateDownload(affiliateDownload);
        }
    }

    /**
     * Only a downloaded zip is unpacked, into the tapestry config folder; any other file, such as
     * the config file saved from a .tap download, is left in place. Either way the item ends
     * processing-complete and is saved, which lets the monitoring loop treat it as done.
     */
    private void processTapestryDownload(DownloadableItem tapestryDownload) {

        if (tapestryDownload.getState().equals(ProgressState.DOWNLOAD_COMPLETED)) {
            String tapestryFilePath = tapestryDownload.getPath();

            if (tapestryFilePath.toLowerCase().endsWith(TAPESTRY_PACKAGE_EXTENSION)) {

                tapestryDownload.setState(ProgressState.PROCESSING_STARTED);
                mSettings.setTapestryDownload(tapestryDownload);

                File tapestryFile = new File(tapestryFilePath);
                File tapestryDirectory = new File(Environment.getExternalStorageDirectory(),
                        mSettings.getTapestryConfigFolder());
                ZipUtils.extract(tapestryFile, tapestryDirectory);
            }

            tapestryDownload.setState(ProgressState.PROCESSING_COMPLETE);
            mSettings.setTapestryDownload(tapestryDownload);
        }
    }

    /**
     * Verifies the downloaded image on a background thread. Unless cancelled, it then replies with
     * the process-download result and releases the owning client. With no image item it replies
     * success with the no-reboot flag at once and keeps the client as owner.
     */
    private void processImageDownload() {

        final DownloadableItem imageDownload = mSettings.getImageDownload();
        if (imageDownload == null) {

            Bundle bundle = new Bundle();
            bundle.putInt(RESPONSE_ATTR_STATUS, DownloadableItem.DL_STATUS_SUCCESSFUL);
            bundle.putBoolean(RESPONSE_ATTR_NO_REBOOT, true);
            sendReplyMessage(mReplyTo, mReplyToID, MSG_RESPONSE_PROCESS_DOWNLOAD, 0, bundle);
        } else {

            // set initial state
            imageDownload.setState(ProgressState.PROCESSING_STARTED);
            mSettings.setImageDownload(imageDownload);

            // The ID is captured as a final value for the background thread, since the task runs
            // after this method returns.
            final long downloadID = imageDownload.getID();
            // Arms cancellation: cancel or unbind clears mVerifying, and the verified flag starts
            // false so only a completed run sets it.
            mVerifying = true;
            mImageDownloadVerified = false;
            // start background thread to verify the image & prepare for the OTA post-back
            AsyncTask<Void, Void, Void> processImageDownloadTask = new AsyncTask<Void, Void, Void>() {

                // Stays -1 when the file descriptor comes back null or the ID is unusable, so the
                // error reply then carries -1 as its reason.
                int errorReason = -1;

                public Void doInBackground(Void... v) {

                    // run verify logic in the background
                    DownloadManager downloadManager = (DownloadManager) OTAUpdateBoundService.this
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    // An ID of zero or below skips verification entirely, so the result is an
                    // unverified error.
                    if (downloadID > 0) {

                        ParcelFileDescriptor downloadedFile = null;
                        try {
                            // Opens the file through DownloadManager by ID, not by the stored
                            // path; a missing file gives the not-found reason.
                            downloadedFile = downloadManager.openDownloadedFile(downloadID);
                            if (downloadedFile == null) {
                                return null;
                            }
                        } catch (FileNotFoundException e) {
                            Log.e(TAG, "Download file not found", e);
                            errorReason = DownloadableItem.REASON_VALID_DOWNLOAD_NOT_FOUND;
                            return null;
                        }
                        // Closing the wrapping streams also closes the descriptor.
                        FileInputStream fis = new ParcelFileDescriptor.AutoCloseInputStream(
                                downloadedFile);
                        CheckedInputStream cis = new CheckedInputStream(fis, new CRC32());
                        byte[] buf = new byte[1024];

                        try {

                            // read through the entire file, stopping if verification is cancelled
                            while (cis.read(buf) >= 0 && mVerifying) {
                            }
                        } catch (IOException e) {
                            Log.e(TAG, "Error reading download file", e);
                            errorReason = DownloadableItem.REASON_DOWNLOAD_CORRUPTED;
                            return null;
                        } finally {
                            Utils.closeStream(cis);
                        }

                        // A cancel during the read clears mVerifying, so the update command is
                        // written only when none arrived.
                        if (mVerifying) {

                            boolean cacheDestinationExists = OTAUpdateUtil.prepareCacheDirectory();

                            if (cacheDestinationExists) {
                                // set up OTA update
                                try {

                                    // Writes a single command line naming the update package at
                                    // its cache location to the command file; any failure makes
                                    // the result an error with the corrupted reason.
                                    BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(
                                            OTAUpdateUtil.COMMAND_FILE_PATH));
                                    String otaCommand = "--update_package="
                                            + OTAUpdateUtil.getOTAUpdatePath(cacheDestinationExists);
                                    out.write(otaCommand.getBytes());
                                    out.close();

                                } catch (Exception e) {
                                    Log.e(TAG, "Exception creating update command", e);
                                    errorReason = DownloadableItem.REASON_DOWNLOAD_CORRUPTED;
                                    return null;
                                }
                            }

                            mImageDownloadVerified = true;
                        }
                    }

                    return null;
                }

                protected void onPostExecute(Void value) {

                    // Cancelled: no reply is sent, and the owning client is released.
                    if (!mVerifying) {
                        // download was cancelled
                        mReplyTo = null;
                        mReplyToID = -1;
                    } else {
                        Bundle bundle = new Bundle();
                        // The item is read again from settings on the main thread, not taken from
                        // the captured reference.
                        DownloadableItem imageDownload = mSettings.getImageDownload();

                        // Set done flag
                        imageDownload.setState(ProgressState.PROCESSING_COMPLETE);
                        bundle.putLong(RESPONSE_ATTR_IMAGE_DOWNLOAD_ID, downloadID);
                        if (mImageDownloadVerified) {
                            imageDownload.setProcessingStatus(DownloadableItem.PROCESSING_STATUS_SUCCESSFUL);
                            bundle.putInt(RESPONSE_ATTR_STATUS, DownloadableItem.DL_STATUS_SUCCESSFUL);
                        } else {
                            imageDownload.setProcessingStatus(DownloadableItem.PROCESSING_STATUS_ERROR);
                            imageDownload.setFailureReason(errorReason);
                            bundle.putInt(RESPONSE_ATTR_STATUS, DownloadableItem.DL_STATUS_ERROR);
                            bundle.putInt(RESPONSE_ATTR_REASON, errorReason);
                        }

                        mSettings.setImageDownload(imageDownload);
                        sendReplyMessage(mReplyTo, mReplyToID, MSG_RESPONSE_PROCESS_DOWNLOAD, 0, bundle);
                        // Processing ends the session, so any client may send the next request.
                        mReplyTo = null;
                        mReplyToID = -1;
                        mVerifying = false;
                    }
                }
            };

            processImageDownloadTask.execute();
        }
    }

    /**
     * Replies to the sender of a Message, reusing its arg1 as the reply's ID.
     */
    private void sendReplyMessage(Message replyTo, int responseType, int responseValue, Bundle data) {
        sendReplyMessage(replyTo.replyTo, replyTo.arg1, responseType, responseValue, data);
    }

    /**
     * Sends only while bound and while some client owns the service. The reply's what is the
     * response code, arg1 the caller's ID, arg2 the value and obj the bundle. The target need not
     * be the owner: an in-progress error goes to the rejected sender.
     */
    private void sendReplyMessage(Messenger replyTo, int msgID, int responseType, int responseValue, Bundle data) {

        if (mIsBound) {
            if (mReplyTo != null) {

                // append monitored item details
                if (data != null) {
                    // Every non-null reply bundle also carries the stored image item's string
                    // form.
                    DownloadableItem imageDownload = mSettings.getImageDownload();
                    if (imageDownload != null) {
                        data.putString(RESPONSE_ATTR_IMAGE_DOWNLOAD, imageDownload.toString());
                    }
                }

                Message reply = Message.obtain(null, responseType, msgID, responseValue, data);
                try {
                    replyTo.send(reply);
                } catch (RemoteException e) {
                    Log.e(TAG, "Error sending reply", e);
                }
            }
        }
    }

    /**
     * Polls on a background task, once a second, until the image has downloaded and every
     * affiliate and tapestry item is processed, or until monitoring is cleared. Each pass pushes a
     * status reply, restarts items back in the initial state and processes completed ones. When
     * the loop ends while monitoring is still on, the image is handed to processing.
     */
    public void monitorRunningDownload(Message msg) {

        AsyncTask<Void, Void, Void> downloadTask = new AsyncTask<Void, Void, Void>() {

            public Void doInBackground(Void... v) {

                // Monitor download
                boolean isDownloading;
                boolean firstTime = true;
                do {

                    if (firstTime) {
                        // The first pass fills in file sizes through the settings instead of
                        // waiting.
                        OTAUpdateUtil.populateFileSizes(mSettings);
                        firstTime = false;
                    } else {
                        try {
                            Thread.sleep(1000); // delay for download...
                        } catch (InterruptedException e) {
                            // Just continue...
                        }
                    }

                    // Skip the pass if monitoring was cancelled.
                    if (mMonitoring) {

                        // A null Message sends the status to the owning client under its saved ID.
                        handleGetDownloadStatus(null);

                        boolean imageDownloadComplete = false;
                        boolean affiliateDownloadsComplete = true;
                        boolean tapestryDownloadComplete = true;
                        DownloadableItem imageDownload = mSettings.getImageDownload();
                        List<DownloadableItem> affiliateDownloads = mSettings.getAffiliateDownloads();
                        DownloadableItem tapestryDownload = mSettings.getTapestryDownload();

                        if (affiliateDownloads != null) {

                            for (DownloadableItem affiliateDownload : affiliateDownloads) {

                                // An item back in the initial state is enqueued again, and the
                                // same pass then checks its new state.
                                if (affiliateDownload.getState().equals(ProgressState.INITIAL)) {

                                    // restart download
                                    restartDownload(affiliateDownload);
                                }

                                if (affiliateDownload.getState().equals(ProgressState.DOWNLOAD_COMPLETED)) {

                                    // process download
                                    processAffiliateDownload(affiliateDownload);
                                    // Another status reply is sent after each install, so the
                                    // client sees progress per item.
                                    handleGetDownloadStatus(null);
                                } else if (!affiliateDownload.getState().equals(ProgressState.PROCESSING_COMPLETE)) {
                                    affiliateDownloadsComplete = false;
                                }
                            }
                        }

                        if (tapestryDownload != null) {

                            if (tapestryDownload.getState().equals(ProgressState.INITIAL)) {

                                // restart download
                                restartDownload(tapestryDownload);
                            }

                            if (tapestryDownload.getState().equals(ProgressState.DOWNLOAD_COMPLETED)) {
                                // process download
                                processTapestryDownload(tapestryDownload);
                            }

                            tapestryDownloadComplete = tapestryDownload.getState().equals(ProgressState.PROCESSING_COMPLETE);
                        }

                        // The image only has to be downloaded here, because it is verified after
                        // the loop; a missing image item counts as complete.
                        if (imageDownload == null || imageDownload.getState().equals(ProgressState.DOWNLOAD_COMPLETED)) {
                            imageDownloadComplete = true;
                        }

                        isDownloading = true;
                        if (imageDownloadComplete && affiliateDownloadsComplete && tapestryDownloadComplete) {
                            isDownloading = false;
                        }
                    } else {
                        // Monitoring was cleared, and the loop condition exits on this pass
                        // anyway.
                        isDownloading = true;
                    }

                } while (isDownloading && mMonitoring);

                return null;
            }

            protected void onPostExecute(Void value) {

                // A cancel or unbind during the loop skips the hand-off to processing.
                if (mMonitoring) {
                    downloadCompleted();
                }
            }
        };

        downloadTask.execute();
    }

    /**
     * Enqueues again a download whose record went back to the initial state. It removes the old
     * DownloadManager entry, deletes the file at the recorded path, and requests the URL again
     * into the folder for its type, using the last segment of the recorded path as the file name.
     * The updated item is saved according to its type.
     */
    private void restartDownload(DownloadableItem download) {

        Log.d(TAG, "Restarting download for: " + download.getPath());
        String downloadURL = download.getURL();
        Uri downloadURI = null;
        try {
            downloadURI = Uri.parse(downloadURL);
        } catch (Exception e) {
            Log.e(TAG, "Error parsing downloadURL: " + downloadURL);
        }

        DownloadManager downloadManager = (DownloadManager) this.getSystemService(Context.DOWNLOAD_SERVICE);
        if (download.getID() > 0) {
            downloadManager.remove(download.getID());
        }

        File file = new File(download.getPath());
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (SecurityException e) {
            Log.e(TAG, "Unable to delete existing file", e);
        }

        DownloadManager.Request request = new DownloadManager.Request(downloadURI);
        int slashIndex = download.getPath().lastIndexOf("/");
        String filename = download.getPath();
        if (slashIndex > 0) {
            filename = filename.substring(slashIndex + 1);
        }

        // Affiliate destinations join the folder and name directly, while tapestry destinations
        // add a slash between them; items of other types get no explicit destination.
        if (download.getType().equals(DownloadType.AFFILIATE)) {
            request.setDestinationInExternalPublicDir("",
                    mSettings.getAffiliateAppFolder() + filename);
        } else if (download.getType().equals(DownloadType.TAPESTRY_CONFIGURATION)) {
            request.setDestinationInExternalPublicDir("",
                    mSettings.getTapestryConfigFolder() + "/" + filename);
        }
        request.setShowRunningNotification(false);
        request.setVisibleInDownloadsUi(false);
        long affiliateDownloadID = downloadManager.enqueue(request);

        // On success the item restarts as downloading with a success status. If enqueue gives no
        // ID, the item is marked download-completed with a no-connection error, so the monitoring
        // loop moves on to processing it instead of restarting it again.
        if (affiliateDownloadID > 0) {
            download.setState(ProgressState.DOWNLOAD_STARTED);
            download.setID(affiliateDownloadID);
            download.setDownloadStatus(DownloadableItem.DL_STATUS_SUCCESSFUL);
        } else {
            download.setID(0);
            download.setState(ProgressState.DOWNLOAD_COMPLETED);
            download.setDownloadStatus(DownloadableItem.DL_STATUS_ERROR);
            download.setFailureReason(DownloadableItem.REASON_NO_CONNECTION);
        }

        if (download.getType().equals(DownloadType.AFFILIATE)) {
            mSettings.updateAffiliateDownload(download);
        } else if (download.getType().equals(DownloadType.TAPESTRY_CONFIGURATION)) {
            mSettings.setTapestryDownload(download);
        }
    }

    /**
     * Ends monitoring. A failed image download, or monitoring cleared in the meantime, only
     * releases the owning client with no process reply; otherwise the image goes to verification.
     */
    private void downloadCompleted() {

        DownloadableItem imageDownload = mSettings.getImageDownload();
        // A failed image download has nothing to verify; its failure has been reported already.
        if (!mMonitoring || (imageDownload != null && imageDownload.getDownloadStatus() == DownloadManager.STATUS_FAILED)) {
            mReplyTo = null;
            mReplyToID = -1;
        } else {
            processImageDownload();
        }
    }

    /**
     * Background check. It asks the device configuration service for the affiliate unless one is
     * stored, then queries the configuration and upgrade-check services. Back on the main thread,
     * it turns the answers into stored download items and a check-for-updates reply. Each failure
     * records mStatus and mReason, and the requests that depend on it are skipped.
     */
    class CheckUpdateTask extends AsyncTask<Void, Void, Void> {

        String mImageDownloadUrl;
        String mCountry;
        String mAffiliateName;
        List<Application> mAffiliateApps;
        String mTapestryConfigurationURL;
        boolean mIncludeAffiliatePackage = false;
        boolean mHasVolumeLimit;
        boolean mImageOnly = false;
        private ApplicationSupportStatus mApplicationSupportStatus;
        private Configuration mConfig;
        private DeviceUpgradeInfo mDeviceUpgradeInfo;
        private String mVersion;
        HashMap<String, String> mExtras;
        /**
         * Starts as success; any failure replaces it, and the reply then carries only status and
         * reason.
         */
        int mStatus = DownloadableItem.DL_STATUS_SUCCESSFUL;
        int mReason;

        /**
         * The task's own copy of the reply target, separate from the service's owner fields.
         */
        Messenger mReplyTo;
        int mMsgId;

        CheckUpdateTask(Message msg, boolean imageOnly) {

            // The Message is recycled once handleMessage returns, so its replyTo and arg1 are
            // copied now for use in onPostExecute.
            mReplyTo = msg.replyTo;
            mMsgId = msg.arg1;
            mImageOnly = imageOnly;
        }

        @Override
        protected Void doInBackground(Void... params) {
            
            // A stored affiliate name skips the device configuration request, so the country,
            // extras, affiliate app list and tapestry URL stay null for this check.
            mAffiliateName = mSettings.getAffiliateName();

            // see if we have already determined the affiliate name
            if (TextUtils.isEmpty(mAffiliateName)) {
                // make a device configuration request
                try {
                    DeviceConfigurationRequest deviceConfigReq = new DeviceConfigurationRequest();
                    deviceConfigReq.setRequestUrl(mSettings.getDeviceConfigRequestURL());
                    deviceConfigReq.setPlatformID(Utils.getDeviceUpgradePlatformID(getContentResolver()));
                    deviceConfigReq.setApplicationVersion(OTAUpdateUtil.getCurrentFirmwareVersion());
                    WebRequester requester = WebRequester.getInstance();
                    requester.clearCache();

                    DeviceConfiguration deviceConfiguration = requester.makeDeviceConfigurationRequest(deviceConfigReq);
                    if (deviceConfiguration == null) {
                        Log.e(TAG, "Device configuration is null");
                        mStatus = DownloadableItem.DL_STATUS_ERROR;
                        mReason = DownloadableItem.REASON_NO_AFFILIATE;
                        return null;
                    }

                    mAffiliateName = deviceConfiguration.getAffiliate();
                    mCountry = deviceConfiguration.getCountry();

                    if (TextUtils.isEmpty(mAffiliateName)) {
                        Log.e(TAG, "Affiliate name is null");
                        mStatus = DownloadableItem.DL_STATUS_ERROR;
                        mReason = DownloadableItem.REASON_NO_AFFILIATE;
                        return null;
                    }

                    HashMap<String, String> configOptions = deviceConfiguration.getConfigurationOptions();
                    if (configOptions != null && !configOptions.isEmpty()) {
                        // Options are read with Boolean.parseBoolean, so a missing key reads as
                        // false.
                        mHasVolumeLimit = Boolean.parseBoolean(configOptions.get(DeviceConfiguration.CO_HAS_VOLUME_LIMIT));
                        // The volume-limit flag is written only when it changed, and the audio
                        // output is reset after it.
                        if (OTAUpdateUtil.getVolumeLimitFlag() != mHasVolumeLimit) {
                            OTAUpdateUtil.setVolumeLimitFlag(OTAUpdateBoundService.this, mHasVolumeLimit);
                            OTAUpdateUtil.resetAudioOutput();
                        }

                        boolean touchPanelAutoDisable = Boolean.parseBoolean(configOptions.get(DeviceConfiguration.CO_AUTO_DISABLE_TOUCH_PANEL));
                        if (OTAUpdateUtil.getTouchPanelAutoDisableFlag() != touchPanelAutoDisable) {
                            OTAUpdateUtil.setTouchPanelAutoDisableFlag(OTAUpdateBoundService.this, touchPanelAutoDisable);
                        }

                        OTAUpdateUtil.setDisplayPocket(OTAUpdateBoundService.this, configOptions);
                    }
                    mExtras = deviceConfiguration.getExtras();

                    // If images only we don't need tapestry config or affiliate app info
                    if (!mImageOnly) {
                        if (configOptions != null && !configOptions.isEmpty()) {
                            mTapestryConfigurationURL = configOptions.get(DeviceConfiguration.CO_TAPESTRY_CONFIGURATION_URL);
                        }
                        mAffiliateApps = deviceConfiguration.getAffiliateApps();
                    }
                } catch (ConnectionException e) {
                    e.printStackTrace();
                    mStatus = DownloadableItem.DL_STATUS_ERROR;
                    mReason = DownloadableItem.REASON_NO_CONNECTION;
                    return null;
                } catch (RequestException e) {
                    e.printStackTrace();
                    mStatus = DownloadableItem.DL_STATUS_ERROR;
                    mReason = DownloadableItem.REASON_NO_AFFILIATE;
                    return null;
                }
            }

            // We have the affiliate name
            if (mAffiliateName != null) {

                // Publishes the affiliate name to system settings under AFFILIATE_NAME before the
                // configuration request.
                Settings.System.putString(getContentResolver(), "AFFILIATE_NAME", mAffiliateName);

                try {
                    ConfigurationRequest confReq = new ConfigurationRequest();
                    confReq.setRequestUrl(mSettings.getConfigRequestURL());
                    confReq.setAffiliateName(mAffiliateName);
                    confReq.setPlatformID(Utils.getDeviceUpgradePlatformID(getContentResolver()));
                    confReq.setApplicationVersion(OTAUpdateUtil.getCurrentFirmwareVersion());

                    WebRequester requester = WebRequester.getInstance();
                    requester.clearCache();

                    // A null configuration is an error and skips the upgrade check.
                    mConfig = requester.makeConfigurationRequest(confReq);
                    Log.d(TAG, "configuration = " + mConfig);
                    if (mConfig == null) {
                        mStatus = DownloadableItem.DL_STATUS_ERROR;
                        mReason = DownloadableItem.REASON_NO_CONFIGURATION;
                    } else {
                        if (OTAUpdateUtil.isDeveloperBuild()) {
                            // always return no update if we are a developer build
                            mApplicationSupportStatus = ApplicationSupportStatus.NO_UPDATE;
                        } else {

                            DeviceUpgradeCheckRequest upgradeReq = new DeviceUpgradeCheckRequest();
                            upgradeReq.setRequestUrl(mSettings.getDeviceUpgradeRequestUrl());
                            upgradeReq.setAffiliateName(mAffiliateName);
                            upgradeReq.setPlatformId(Utils.getDeviceUpgradePlatformID(getContentResolver()));
                            // The upgrade check sends the upgrade firmware version, where the two
                            // earlier requests send the current firmware version.
                            upgradeReq.setApplicationVersion(OTAUpdateUtil.getUpgradeFirmwareVersion());

                            mDeviceUpgradeInfo = requester.makeDeviceUpgradeCheckRequest(OTAUpdateBoundService.this, upgradeReq);
                            if (mDeviceUpgradeInfo == null) {
                                mStatus = DownloadableItem.DL_STATUS_ERROR;
                                mReason = DownloadableItem.REASON_NO_CONFIGURATION;
                            } else {

                                mImageDownloadUrl = mDeviceUpgradeInfo.getUpgradeUrl();
                                int statusCode = mDeviceUpgradeInfo.getUpgradeType();
                                // An unrecognised upgrade type code gives null, which is reported
                                // as no configuration.
                                mApplicationSupportStatus = ApplicationSupportStatus.getStatusFromCode(statusCode);
                                if (mApplicationSupportStatus == null) {
                                    mStatus = DownloadableItem.DL_STATUS_ERROR;
                                    mReason = DownloadableItem.REASON_NO_CONFIGURATION;
                                }
                            }
                        }
                    }
                } catch (ConnectionException e) {
                    // In this phase a request failure maps to no-configuration rather than
                    // no-affiliate.
                    e.printStackTrace();
                    mStatus = DownloadableItem.DL_STATUS_ERROR;
                    mReason = DownloadableItem.REASON_NO_CONNECTION;
                } catch (RequestException e) {
                    e.printStackTrace();
                    mStatus = DownloadableItem.DL_STATUS_ERROR;
                    mReason = DownloadableItem.REASON_NO_CONFIGURATION;
                }
            } else {
                mStatus = DownloadableItem.DL_STATUS_ERROR;
                mReason = DownloadableItem.REASON_NO_AFFILIATE;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            // The image item is stored whenever a URL came back.
            if (mImageDownloadUrl != null && !mImageDownloadUrl.isEmpty()) {
                DownloadableItem imageDownload = new DownloadableItem();
                imageDownload.setURL(mImageDownloadUrl);
                mSettings.setImageDownload(imageDownload);
            }

            // Affiliate and tapestry items are rebuilt only when the configuration listed apps; an
            // empty or absent list leaves the items from the preloaded scan as they were stored.
            if (mAffiliateApps != null && mAffiliateApps.size() > 0) {

                List<DownloadableItem> affiliateDownloads = new Vector<DownloadableItem>();

                for (Application app : mAffiliateApps) {

                    // isAppInstallRequired may install an existing package for the current user,
                    // so this loop can change the device even without a download.
                    boolean installRequired = isAppInstallRequired(app.getPackageName(), app.getMaximumRequiredVersion());

                    if (installRequired) {
                        // Reuses a preloaded item found by package name; otherwise a new affiliate
                        // item is created.
                        DownloadableItem affiliateDownload = mSettings.getAffiliateDownload(app.getPackageName());
                        if (affiliateDownload == null) {
                            affiliateDownload = new DownloadableItem();
                            affiliateDownload.setType(DownloadType.AFFILIATE);
                            affiliateDownload.setPackageName(app.getPackageName());

                        } else if (!OTAUpdateUtil.isUpgradeRequired(affiliateDownload.getVersion(), app.getMaximumRequiredVersion())) {
                            // Already present with a sufficient version, mark it as downloaded
                            affiliateDownload.setBytesSoFar(1);
                            // A count of 1 of 1 bytes makes the item count as fully downloaded in
                            // the progress totals.
                            affiliateDownload.setTotalBytes(1);
                            affiliateDownload.setState(ProgressState.DOWNLOAD_COMPLETED);
                        }

                        affiliateDownload.setURL(app.getDownloadURL());
                        // The configured size becomes the total only for items still to download,
                        // so a completed preloaded item keeps its 1-byte total.
                        if (app.getSizeInBytes() != null && !affiliateDownload.getState().equals(ProgressState.DOWNLOAD_COMPLETED)) {
                            affiliateDownload.setTotalBytes(app.getSizeInBytes());
                        }

                        affiliateDownloads.add(affiliateDownload);
                    }
                }

                // Replaces the stored list, dropping preloaded items whose apps don't need
                // installing.
                mSettings.setAffiliateDownloads(affiliateDownloads);

                // If no update reported by web config service but affiliate packages need installing then force an update
                if (mApplicationSupportStatus == ApplicationSupportStatus.NO_UPDATE && !affiliateDownloads.isEmpty()) {
                    mApplicationSupportStatus = ApplicationSupportStatus.UPDATE_MANDATORY;
                }

                if (mTapestryConfigurationURL != null && !mTapestryConfigurationURL.isEmpty()) {
                    DownloadableItem tapestryDownload = new DownloadableItem();
                    tapestryDownload.setType(DownloadType.TAPESTRY_CONFIGURATION);
                    tapestryDownload.setURL(mTapestryConfigurationURL);
                    tapestryDownload.setTotalBytes(1); // Make the progress indication work
                    mSettings.setTapestryDownload(tapestryDownload);
                }
            }

            Log.d(TAG, "Setting image download URL to: " + mImageDownloadUrl);

            Bundle bundle = new Bundle();
            // The reason is 0 on success, from the field's default value.
            bundle.putInt(RESPONSE_ATTR_STATUS, mStatus);
            bundle.putInt(RESPONSE_ATTR_REASON, mReason);

            if (mStatus == DownloadableItem.DL_STATUS_ERROR) {
                sendReplyMessage(mReplyTo, mMsgId, MSG_RESPONSE_CHECK_FOR_UPDATES, 0, bundle);
            } else {
                // Only a successful check updates the previous check time.
                mSettings.setPrevCheckTime(System.currentTimeMillis());

                bundle.putString(RESPONSE_ATTR_AFFILIATE_NAME, mAffiliateName);
                bundle.putString(RESPONSE_ATTR_COUNTRY, mCountry);
                bundle.putString(RESPONSE_ATTR_IMAGE_DOWNLOAD_URL, mImageDownloadUrl);
                bundle.putString(RESPONSE_ATTR_RELEASE_NOTE_URL,
                        mDeviceUpgradeInfo == null ? null : mDeviceUpgradeInfo.getReleaseNoteUrl());
                bundle.putString(RESPONSE_ATTR_VERSION, mVersion);
                bundle.putInt(RESPONSE_ATTR_APPLICATION_SUPPORT_STATUS,
                        mApplicationSupportStatus != null ? mApplicationSupportStatus.getCode() : -1);

                // Add the extra bundle items
                if (mExtras != null) {
                    // Extras and the configuration bundle go in after the fixed keys, so a
                    // matching key replaces the value set above.
                    for (Map.Entry<String, String> entry : mExtras.entrySet()) {
                        bundle.putString(entry.getKey(), entry.getValue());
                    }
                }

                if (mConfig != null) {
                    bundle.putAll(mConfig.getBundle());
                }

                sendReplyMessage(mReplyTo, mMsgId, MSG_RESPONSE_CHECK_FOR_UPDATES, 0, bundle);
            }
        }
    }
}
