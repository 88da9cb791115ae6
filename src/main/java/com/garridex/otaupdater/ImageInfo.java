/*
 * Carries the outcome of one update check: the support status, the download and release note URLs,
 * the version and an error. It is Serializable so it can travel as an Intent extra from the update
 * notification to the activity that shows it. A non-null error means the other fields may be only
 * partly filled, or not filled at all.
 */
package com.garridex.otaupdater;

import java.io.Serializable;

public class ImageInfo implements Serializable {

	private static final long serialVersionUID = -8294997798169654071L;

	@SuppressWarnings("unused")
	private static final boolean DEBUG = true;
	@SuppressWarnings("unused")
	private static final String LOG_TAG = "ImageInfo";

	private ApplicationSupportStatus mApplicationSupportStatus;
	private String mVersion;
	private String mDownloadURL;
    private String mReleaseNoteURL;
	private Error mError;

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String version) {
		this.mVersion = version;
	}

	public ApplicationSupportStatus getApplicationSupportStatus() {
		return mApplicationSupportStatus;
	}

	/**
	 * Takes the raw server code. A code with no matching status leaves the field null.
	 */
	public void setApplicationSupportStatus(int appSupportStatusCode) {
		this.mApplicationSupportStatus = ApplicationSupportStatus.getStatusFromCode(appSupportStatusCode);
	}

	public String getDownloadURL() {
		return mDownloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.mDownloadURL = downloadURL;
	}

    public String getReleaseNoteURL() {
        return mReleaseNoteURL;
    }

    public void setReleaseNoteURL(String releaseNoteURL) {
        this.mReleaseNoteURL = releaseNoteURL;
    }

	public Error getError() {
		return mError;
	}

	public void setError(Error error) {
		this.mError = error;
	}

	public enum Error {
		NO_AFFILIATE,
		NO_CONFIGURATION,
		UNSUPPORTED_PLATFORM,
		SERVER_DOWN,
		NO_CONNECTION,
		GENERAL,
	}

	public enum ApplicationSupportStatus {
		NO_UPDATE (0),
		UPDATE_AVAILABLE (1),
		UPDATE_REQUIRED (2),
		UPDATE_MANDATORY (3);

		private int mCode;

		private ApplicationSupportStatus(int code) {
			this.mCode = code;
		}

		public int getCode() {
			return mCode;
		}

		/**
		 * Scans the four constants in order: 2 maps to UPDATE_REQUIRED, while 4 or -1 find no
		 * match and return null.
		 */
		public static ApplicationSupportStatus getStatusFromCode(int code) {
			for (ApplicationSupportStatus status : ApplicationSupportStatus.values()) {
				if (status.getCode() == code) {
					return status;
				}
			}

			return null;
		}
	}
}
