/*
 * Holds the state of one download of an image, affiliate or tapestry configuration, and converts
 * it to and from a JSON string so it can be kept as text. toString writes every field under a
 * fixed key. fromString reads the fields back and keeps the field initializer defaults for any key
 * that is absent. The status and reason codes are plain ints held in downloadStatus, failureReason
 * and processingStatus, and nothing in this class checks that a stored value is one of them.
 */
package com.garridex.otaupdater.util;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadableItem {

	private static final String TAG = "DownloadableItem";
	
	/**
	 * JSON keys shared by toString and fromString; renaming one makes strings written before the
	 * change lose that field on read, so it falls back to its default.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_STATE = "state";
	private static final String KEY_URL = "url";
	private static final String KEY_PATH = "path";
	private static final String KEY_DOWNLOAD_STATUS = "downloadStatus";
	private static final String KEY_FAILURE_REASON = "failureReason";
	private static final String KEY_BYTES_SO_FAR = "bytesSoFar";
	private static final String KEY_TOTAL_BYTES = "totalBytes";
	private static final String KEY_PROCESSING_STATUS = "processingStatus";
	private static final String KEY_PACKAGE_NAME = "packageName";
	private static final String KEY_VERSION = "version";
	private static final String KEY_NUM_FAILURES = "numFailures";
	
	public static final int MAX_FAILURES = 2;
	
	/**
	 * Values for downloadStatus; zero, the initial value, is none of them.
	 */
	public static final int DL_STATUS_SUCCESSFUL = 1001;
	public static final int DL_STATUS_DOWNLOADING = 1002;
	public static final int DL_STATUS_DOWNLOADED = 1003;
	public static final int DL_STATUS_ERROR = 1004;
	/**
	 * Values for failureReason; zero, the initial value, is not among these codes.
	 */
	public static final int REASON_INVALID_PARAMETERS = 1;
	public static final int REASON_INVALID_URL = 2;
	public static final int REASON_VALID_DOWNLOAD_NOT_FOUND = 3;
	public static final int REASON_DOWNLOAD_ALREADY_IN_PROGRESS = 4;
	public static final int REASON_DOWNLOAD_CORRUPTED = 5;
	public static final int REASON_NO_CONNECTION = 6;
	public static final int REASON_NO_AFFILIATE = 7;
	public static final int REASON_NO_CONFIGURATION = 8;
	public static final int REASON_SERVER_DOWN = 9;
	public static final int REASON_PLATFORM_UNSUPPORTED = 10;
	public static final int REASON_GENERAL = 11;
	
	/**
	 * Values for processingStatus; zero, the initial value, is neither of them.
	 */
	public static final int PROCESSING_STATUS_SUCCESSFUL = 1;
	public static final int PROCESSING_STATUS_ERROR = 2;
	
	public enum DownloadType {
		IMAGE,
		AFFILIATE,
		TAPESTRY_CONFIGURATION;
	}
	
	/**
	 * Both enums are stored by constant name, so the names must keep matching previously stored
	 * strings for fromString to map them back through valueOf.
	 */
	public enum ProgressState {
		INITIAL,
		DOWNLOAD_STARTED,
		DOWNLOAD_COMPLETED,
		PROCESSING_STARTED,
		PROCESSING_COMPLETE
	}
	
	/**
	 * These defaults are what a new item holds and what fromString leaves in place for any key
	 * missing from the JSON.
	 */
	private long id = 0;
	private DownloadType type = DownloadType.IMAGE;
	private ProgressState state = ProgressState.INITIAL;
	private String url = "";
	private String path = "";
	private int downloadStatus = 0;
	private int failureReason = 0;
	private long bytesSoFar = 0;
	private long totalBytes = 0;
	private int processingStatus = 0;
	private String packageName = "";
	private String version = "";
	private int numFailures = 0;
	
	public DownloadableItem() { }

	public long getID() {
		return id;
	}

	public void setID(long id) {
		this.id = id;
	}
	
	public DownloadType getType() {
		return type;
	}

	public void setType(DownloadType type) {
		this.type = type;
	}

	public String getURL() {
		return url;
	}

	public void setURL(String url) {
		this.url = url;
	}

	public ProgressState getState() {
		return state;
	}

	public void setState(ProgressState state) {
		this.state = state;
	}
	
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	public int getDownloadStatus() {
		return downloadStatus;
	}

	public void setDownloadStatus(int downloadStatus) {
		this.downloadStatus = downloadStatus;
	}

	public int getFailureReason() {
		return failureReason;
	}

	public void setFailureReason(int failureReason) {
		this.failureReason = failureReason;
	}

	public int getNumFailures() {
		return numFailures;
	}

	public void setNumFailures(int numFailures) {
		this.numFailures = numFailures;
	}

	public long getBytesSoFar() {
		return bytesSoFar;
	}

	public void setBytesSoFar(long bytesSoFar) {
		this.bytesSoFar = bytesSoFar;
	}

	public long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(long totalBytes) {
		this.totalBytes = totalBytes;
	}	
	
	public int getProcessingStatus() {
		return processingStatus;
	}

	public void setProcessingStatus(int processingStatus) {
		this.processingStatus = processingStatus;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}
	
	/**
	 * Builds a JSON object holding all thirteen fields and returns its text, for example
	 * {"id":5,"type":"IMAGE","state":"INITIAL",...}. Enums are written by name so fromString can
	 * turn them back with valueOf. If any put fails, it logs and returns null rather than a
	 * partial object.
	 */
	public String toString() {
		JSONObject obj = new JSONObject();
		try {
			obj.put(KEY_ID, id);
			obj.put(KEY_TYPE, type.toString());
			obj.put(KEY_STATE, state.toString());
			obj.put(KEY_URL,  url);
			obj.put(KEY_PATH,  path);
			obj.put(KEY_DOWNLOAD_STATUS, downloadStatus);
			obj.put(KEY_FAILURE_REASON, failureReason);
			obj.put(KEY_BYTES_SO_FAR, bytesSoFar);
			obj.put(KEY_TOTAL_BYTES, totalBytes);
			obj.put(KEY_PROCESSING_STATUS, processingStatus);
			obj.put(KEY_PACKAGE_NAME, packageName);
			obj.put(KEY_VERSION, version);
			obj.put(KEY_NUM_FAILURES, numFailures);
		} catch (JSONException e) {
			Log.e(TAG, "Exception creating JSONObject from object", e);
			obj = null;
		}
		
		return (obj == null)? null : obj.toString();
	}
	
	/**
	 * Returns null for null or empty input, and for text that is not a JSON object; for example,
	 * "abc" fails in the JSONObject constructor, obj stays null, and null is returned.
	 */
	public static DownloadableItem fromString(String str) {
		DownloadableItem item = null;
		
		if ((str != null) && !str.isEmpty()) {

			JSONObject obj = null;
			try {
				obj = new JSONObject(str);
			} catch (JSONException e) {
				Log.e(TAG, "Exception creating JSONObject from string", e);
			}
			
			// Every key is optional, so {"id":5} gives an item with id 5 and every other field at
			// its default. A key that is present with the wrong type, such as "id":"x", makes
			// getLong throw, and the whole item is dropped rather than returned half filled.
			if (obj != null) {
				item = new DownloadableItem();
				try {
					if (obj.has(KEY_ID))
						item.setID(obj.getLong(KEY_ID));
					if (obj.has(KEY_TYPE))
						item.setType(DownloadType.valueOf(obj.getString(KEY_TYPE)));
					if (obj.has(KEY_STATE))
						item.setState(ProgressState.valueOf(obj.getString(KEY_STATE)));
					if (obj.has(KEY_URL))
						item.setURL(obj.getString(KEY_URL));
					if (obj.has(KEY_PATH))
						item.setPath(obj.getString(KEY_PATH));
					if (obj.has(KEY_DOWNLOAD_STATUS))
						item.setDownloadStatus(obj.getInt(KEY_DOWNLOAD_STATUS));
					if (obj.has(KEY_FAILURE_REASON))
						item.setFailureReason(obj.getInt(KEY_FAILURE_REASON));
					if (obj.has(KEY_BYTES_SO_FAR))
						item.setBytesSoFar(obj.getLong(KEY_BYTES_SO_FAR));
					if (obj.has(KEY_TOTAL_BYTES))
						item.setTotalBytes(obj.getLong(KEY_TOTAL_BYTES));
					if (obj.has(KEY_PROCESSING_STATUS))
						item.setProcessingStatus(obj.getInt(KEY_PROCESSING_STATUS));
					if (obj.has(KEY_PACKAGE_NAME))
						item.setPackageName(obj.getString(KEY_PACKAGE_NAME));
					if (obj.has(KEY_VERSION))
						item.setVersion(obj.getString(KEY_VERSION));
					if (obj.has(KEY_NUM_FAILURES))
						item.setNumFailures(obj.getInt(KEY_NUM_FAILURES));
				} catch (JSONException e) {
					Log.e(TAG, "Exception creating object from JSONObject", e);
					item = null;
				}
			}
		}
		
		return item;
	}
	
	
}
