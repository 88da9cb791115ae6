/*
 * Persists the updater's state in a private SharedPreferences file: the last check time, the
 * don't-remind flag, an affiliate name, and the image, tapestry and affiliate downloads. Each
 * download is stored as the JSON text from DownloadableItem.toString and read back through
 * fromString. Affiliate downloads live in numbered keys starting at 1, with their count in a
 * separate key, so list reads and writes are bounded by that count. Every setter commits at once
 * through one shared editor. Request URLs are looked up through KoboDebugUtils with the context's
 * content resolver on each call, while file names and folders are fixed constants.
 */
package com.garridex.otaupdater.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import com.garridex.util.KoboDebugUtils;

import java.util.List;
import java.util.Vector;

public class KoboSettings {

	private static final String TAG = "KoboSettings";
	
	public static final int NOTI_UPDATE_AVAILABLE_ID = 2;
	public static final int NOTI_UPDATE_COMPLETE_ID = 3;
	public static final String NOTIFICATION_TAG = "OTAUpdater";
	
	private static final String AFFILIATE_REQUEST_URL = "http://mobile.bookstore.example/MobileRequest.ashx";
	public static final String IMAGE_DOWNLOAD_PATH = "/mnt/sdcard/";
	private static final String IMAGE_DOWNLOAD_FILENAME = "update.zip";
	private static final String AFFILIATE_APP_FOLDER = "/affiliates/";
	private static final String AFFILIATE_DEMO_APP_FOLDER = "/affiliates/demo/";
	private static final String TAPESTRY_CONFIG_FILE = "tapestries.tap";
	private static final String DEFAULT_APPLICATION_VERSION = "2.0";
	
	/**
	 * All keys below live in this single preferences file, opened in private mode.
	 */
	private static final String PREFS = "KoboPrefs";
	
	private static final String PREF_PREV_CHECK_TIME = "PrevCheckTime";
	private static final String PREF_IMAGE_DOWNLOAD = "ImageDownload";
	/**
	 * Used only as a prefix: each affiliate slot is stored under this name plus a 1-based index,
	 * for example AffiliateDownload2.
	 */
	private static final String PREF_AFFILIATE_DOWNLOAD = "AffiliateDownload";
	private static final String PREF_NUM_AFFILIATE_DOWNLOADS = "NumAffiliateDownloads";
	private static final String PREF_TAPESTRY_DOWNLOAD = "TapestryDownload";
	private static final String PREF_SERIAL_NUMBER = "SerialNumber";
	private static final String PREF_CONFIG_REQUEST_URL = "ConfigRequestURL";
	private static final String PREF_AFFILIATE_NAME = "AffiliateName";
	private static final String PREF_DONT_REMIND_ME = "DontRemindMe";
	private static final String PREF_DEVICE_ID = "DeviceID";
	
	private Context mContext;
	private SharedPreferences mSettings;
	/**
	 * A single editor, created once in the constructor, serves every write; because each setter
	 * commits straight away, no edits are left pending between calls.
	 */
	private SharedPreferences.Editor mEditor;
	
	public KoboSettings(Context context) {
		mContext = context;
		mSettings = mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		mEditor = mSettings.edit();
	}
	
	/**
	 * A null value removes the key, so getPreference returns null again and fromString turns that
	 * into a null item.
	 */
	private void setPreference(String key, String value) {
		if (value == null) {
			mEditor.remove(key);
		} else {
			mEditor.putString(key, value);
		}
		// commit writes synchronously and returns only after the write is done.
		mEditor.commit();
	}
	
	private void setIntPreference(String key, int value) {
		mEditor.putInt(key, value);
		mEditor.commit();
	}
	
	private void setLongPreference(String key, long value) {
		mEditor.putLong(key, value);
		mEditor.commit();
	}
	
	private void setBooleanPreference(String key, boolean value) {
		mEditor.putBoolean(key, value);
		mEditor.commit();
	}
	
	/**
	 * Missing keys read as null, 0 or false in these getters, so an absent value cannot be told
	 * apart from a stored zero or false.
	 */
	private String getPreference(String key) {
		return mSettings.getString(key, null);
	}
	
	private long getLongPreference(String key) {
		return mSettings.getLong(key, 0);
	}
	
	private int getIntPreference(String key) {
		return mSettings.getInt(key, 0);
	}
	
	private boolean getBooleanPreference(String key) {
		return mSettings.getBoolean(key, false);
	}
	
	public String getAffiliateName() {
		return getPreference(PREF_AFFILIATE_NAME);
	}
	
	public void setAffiliateName(String affiliateName) {
		setPreference(PREF_AFFILIATE_NAME, affiliateName);
	}
	
	/**
	 * The URL getters read through the content resolver on every call and are not cached here.
	 */
	public String getDeviceConfigRequestURL() {
		return KoboDebugUtils.getDeviceConfigRequestUrl(mContext.getContentResolver());
	}
	
	public String getAffiliateRequestURL() {
		return AFFILIATE_REQUEST_URL;
	}
	
	public String getDeviceUpgradeRequestUrl() {
		return KoboDebugUtils.getDeviceUpgradeRequestUrl(mContext.getContentResolver());
	}
	
	public String getConfigRequestURL() {
		return KoboDebugUtils.getConfigRequestUrl(mContext.getContentResolver());
	}
	
	public long getPrevCheckTime() {
		return getLongPreference(PREF_PREV_CHECK_TIME);
	}
	
	public void setPrevCheckTime(long time) {
		setLongPreference(PREF_PREV_CHECK_TIME, time);
	}
	
	/**
	 * Null when nothing is stored or when the stored text does not parse.
	 */
	public DownloadableItem getImageDownload() {
		String imageDownloadString = getPreference(PREF_IMAGE_DOWNLOAD);
		DownloadableItem imageDownload = DownloadableItem.fromString(imageDownloadString);
		return imageDownload;
	}
	
	public void setImageDownload(DownloadableItem imageDownload) {
		if (imageDownload == null) {
			setPreference(PREF_IMAGE_DOWNLOAD, null);
		} else {
			setPreference(PREF_IMAGE_DOWNLOAD, imageDownload.toString());
		}
	}
	
	public DownloadableItem getTapestryDownload() {
		String tapestryDownloadString = getPreference(PREF_TAPESTRY_DOWNLOAD);
		DownloadableItem tapestryDownload = DownloadableItem.fromString(tapestryDownloadString);
		return tapestryDownload;
	}
	
	public void setTapestryDownload(DownloadableItem tapestryDownload) {
		if (tapestryDownload == null) {
			setPreference(PREF_TAPESTRY_DOWNLOAD, null);
		} else {
			setPreference(PREF_TAPESTRY_DOWNLOAD, tapestryDownload.toString());
		}
	}
	
	public int getNumAffiliateDownloads() {
		return getIntPreference(PREF_NUM_AFFILIATE_DOWNLOADS);
	}
	
	public void setNumAffiliateDownloads(int numDownloads) {
		setIntPreference(PREF_NUM_AFFILIATE_DOWNLOADS, numDownloads);
	}
	
	/**
	 * The index is 1-based; index 3 reads the key AffiliateDownload3.
	 */
	public DownloadableItem getAffiliateDownload(int index) {
		String affiliateDownloadString = getPreference(PREF_AFFILIATE_DOWNLOAD + index);
		DownloadableItem affiliateDownload = DownloadableItem.fromString(affiliateDownloadString);
		return affiliateDownload;
	}

	/**
	 * Scans the readable slots in order and returns the first item whose package name equals the
	 * argument, or null if none matches or none are stored.
	 */
	public DownloadableItem getAffiliateDownload(String packageName) {
		DownloadableItem affiliateDownload = null;
		
		// Search for and return the current download of package with the given packageName
		List<DownloadableItem> affiliateDownloads = getAffiliateDownloads();
		
		if (affiliateDownloads != null) {
			for (DownloadableItem download : affiliateDownloads) {
				if ((download.getPackageName() != null) && download.getPackageName().equals(packageName)) {
					affiliateDownload = download;
					Log.d(TAG, "Found existing download matching package name: " + packageName);
					break;
				}
			}
		}	
		
		return affiliateDownload;
	}
	
	public void setAffiliateDownload(int index, DownloadableItem affiliateDownload) {
		if (affiliateDownload == null) {
			setPreference(PREF_AFFILIATE_DOWNLOAD + index, null);
		} else {
			setPreference(PREF_AFFILIATE_DOWNLOAD + index, affiliateDownload.toString());
		}
	}
	
	/**
	 * Reads slots 1 through the stored count and skips any slot that is missing or does not parse.
	 * List positions then need not match slot numbers: with a count of 3 and slot 2 unreadable,
	 * the list holds slots 1 and 3 at positions 0 and 1.
	 */
	public List<DownloadableItem> getAffiliateDownloads() {
		List<DownloadableItem> affiliateDownloads = null;
		
		int numAffiliateDownloads = getNumAffiliateDownloads();
		if (numAffiliateDownloads != 0) {
			affiliateDownloads = new Vector<DownloadableItem>();
			
			for (int i = 1; i <= numAffiliateDownloads; i++) {
				DownloadableItem affiliateDownload = getAffiliateDownload(i);
				if (affiliateDownload != null) {
					affiliateDownloads.add(affiliateDownload);
				}
			}
			
			// As a result, callers get null and never an empty list when no slot is readable.
			if (affiliateDownloads.isEmpty())
				affiliateDownloads = null;
		}
		
		return affiliateDownloads;
	}
	
	/**
	 * Writes list element i-1 into slot i, clears any slots left over from a longer previous list,
	 * and then stores the new count. For example, an old count of 4 and a new list of 2 writes
	 * slots 1 and 2, clears 3 and 4, and sets the count to 2. A null list clears every slot.
	 */
	public void setAffiliateDownloads(List<DownloadableItem> affiliateStatuses) {
		int oldNum = getNumAffiliateDownloads();
		int newNum = (affiliateStatuses == null)? 0 : affiliateStatuses.size();
		
		for (int i = 1; i <= newNum; i++) {
			setAffiliateDownload(i, affiliateStatuses.get(i - 1));
		}
		for (int i = newNum + 1; i <= oldNum; i++) {
			setAffiliateDownload(i, null);
		}
		
		// The count is written after the slots it covers.
		setNumAffiliateDownloads(newNum);
	}
	
	/**
	 * Replaces, in place, every stored slot whose item has the package name of the argument. It
	 * never appends, so it does nothing when there is no match or when no affiliate downloads are
	 * stored.
	 */
	public void updateAffiliateDownload(DownloadableItem affiliateDownload) {
		// Look for the download by package name and update it
		List<DownloadableItem> affiliateDownloads = getAffiliateDownloads();
		if (affiliateDownloads == null) {
			return;
		}
		
		for (int i = 1; i <= getNumAffiliateDownloads(); i++) {
			DownloadableItem download = getAffiliateDownload(i);
			if ((download != null) && (download.getPackageName() != null) && download.getPackageName().equals(affiliateDownload.getPackageName())) {
				setAffiliateDownload(i, affiliateDownload);
			}
		}
	}
	
	/**
	 * True if the image download or any affiliate download is in DOWNLOAD_STARTED; the tapestry
	 * download is not checked.
	 */
	public boolean hasStartedDownload() {
		boolean hasDownloads = false;
		
		List<DownloadableItem> checkDownloads = new Vector<DownloadableItem>();
		DownloadableItem imageDownloadStatus = getImageDownload();
		List<DownloadableItem> affiliateStatuses = getAffiliateDownloads();

		// Add them regardless of their ProgressState
		if (imageDownloadStatus != null) checkDownloads.add(imageDownloadStatus);
		if (affiliateStatuses != null) checkDownloads.addAll(affiliateStatuses);
		
		for (DownloadableItem status : checkDownloads) {
			if (status.getState() == DownloadableItem.ProgressState.DOWNLOAD_STARTED) {
				hasDownloads = true;
				break;
			}
		}
		
		return hasDownloads;
	}
	
	/**
	 * Removes the image and tapestry keys and every numbered affiliate slot, and sets the
	 * affiliate count to 0.
	 */
	public void clearAllDownloads() {
		setImageDownload(null);
		setAffiliateDownloads(null);
		setTapestryDownload(null);
	}
	
	public String getImageDownloadFilename() {
		return IMAGE_DOWNLOAD_FILENAME;
	}
	
	public String getAffiliateAppFolder() {
		return AFFILIATE_APP_FOLDER;
	}
	
	public String getAffiliateDemoAppFolder() {
		return AFFILIATE_DEMO_APP_FOLDER;
	}
	
	/**
	 * Returns the standard Downloads directory name from Environment, not an absolute path.
	 */
	public String getTapestryConfigFolder() {
		return Environment.DIRECTORY_DOWNLOADS;
	}
	
	public String getTapestryConfigFile() {
		return TAPESTRY_CONFIG_FILE;
	}
	
	/**
	 * Use this setting to save with the system that the user has decided to no longer be reminded that an update is available.
	 */
	public boolean getDontRemindMe() {
		// Reads false when the flag has never been stored.
		return getBooleanPreference(PREF_DONT_REMIND_ME);
	}
	
	public void setDontRemindMe(boolean dontRemindMe) {
		setBooleanPreference(PREF_DONT_REMIND_ME, dontRemindMe);
	}
}
