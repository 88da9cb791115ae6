/*
 * Builds the device upgrade check request: the constructor fixes the request type, and each setter
 * stores one named value in the request body.
 */
package com.garridex.webrequest.request;

public class DeviceUpgradeCheckRequest extends Request {

	public DeviceUpgradeCheckRequest() {
		super("DeviceUpgradeCheckRequest");
	}

	public void setAffiliateName(String affiliateName) {
		putBody("AffiliateName", affiliateName);
	}

	public void setPlatformId(String platformId) {
		putBody("PlatformID", platformId);
	}

	public void setApplicationVersion(String version) {
		putBody("ApplicationVersion", version);
	}
}
