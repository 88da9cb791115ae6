package com.garridex.webrequest.config;

/**
 * The update server's answer to a device upgrade check: the upgrade type (0 none, 1 available,
 * 2 required, 3 mandatory), the image to download and its release note.
 */
public class DeviceUpgradeInfo {
	public static String UPGRADE_TYPE = "UpgradeType";
	public static String UPGRADE_URL = "UpgradeURL";
	public static String RELEASE_NOTE_URL = "ReleaseNoteURL";

	private int mUpgradeType;
	private String mUpgradeUrl;
	private String mReleaseNoteUrl;

	public int getUpgradeType() {
		return mUpgradeType;
	}
	public void setUpgradeType(int upgradeType) {
		mUpgradeType = upgradeType;
	}
	public String getUpgradeUrl() {
		return mUpgradeUrl;
	}
	public void setUpgradeUrl(String upgradeUrl) {
		mUpgradeUrl = upgradeUrl;
	}
	public String getReleaseNoteUrl() {
		return mReleaseNoteUrl;
	}
	public void setReleaseNoteUrl(String releaseNoteUrl) {
		mReleaseNoteUrl = releaseNoteUrl;
	}
}
