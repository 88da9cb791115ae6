package com.garridex.webrequest.responsereader.json;

import com.garridex.webrequest.config.DeviceUpgradeInfo;

import org.json.JSONObject;

/**
 * Reads the device upgrade check reply; a missing URL stays null and a missing type is 0, no
 * update.
 */
public class DeviceUpgradeContentHandler implements IJsonResponseHandler<DeviceUpgradeInfo> {

	public DeviceUpgradeInfo getResult(JSONObject jsonroot) {
		DeviceUpgradeInfo info = new DeviceUpgradeInfo();
		info.setUpgradeType(jsonroot.optInt(DeviceUpgradeInfo.UPGRADE_TYPE, 0));
		info.setUpgradeUrl(jsonroot.optString(DeviceUpgradeInfo.UPGRADE_URL, null));
		info.setReleaseNoteUrl(jsonroot.optString(DeviceUpgradeInfo.RELEASE_NOTE_URL, null));
		return info;
	}
}
