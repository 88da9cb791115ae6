/*
 * Builds a request whose type is "ConfigurationRequest" and whose body carries platform and device
 * details. The constructor fills the OS name, OS release and device model from the running device.
 * Each setter stores its value in a field and also writes it into the base class's body map.
 * Equality and hashing look only at the affiliate name and platform ID, so two requests that
 * differ only in application version compare equal.
 */
package com.garridex.webrequest.request;

import android.os.Build;

public class ConfigurationRequest extends Request {
	/* input parameter */
	private String mPlatformID;
	private String mAffiliateName;
	private String mApplicationVersion;
	private String mPlatformOS;
	private String mPlatformOsVersion;
	private String mDeviceModel;

	/**
	 * The three device values go into the body at construction, so they are present even if no
	 * setter is ever called.
	 */
	public ConfigurationRequest() {
		super("ConfigurationRequest");
		this.mPlatformOS = "Android";
		putBody("PlatformOS", this.mPlatformOS);
		this.mPlatformOsVersion = Build.VERSION.RELEASE;
		putBody("PlatformOsVersion", this.mPlatformOsVersion);
		this.mDeviceModel = Build.MODEL;
		putBody("DeviceModel", this.mDeviceModel);
	}

	public void setPlatformID(String platformID) {
		this.mPlatformID = platformID;
		putBody("PlatformID", this.mPlatformID);
	}

	public void setAffiliateName(String affiliateName) {
		this.mAffiliateName = affiliateName;
		putBody("AffiliateName", this.mAffiliateName);
	}

	public void setApplicationVersion(String appVer) {
		this.mApplicationVersion = appVer;
		putBody("ApplicationVersion", this.mApplicationVersion);
	}

	/**
	 * Starts at 1 and folds in each field with the prime 31; a null field adds 0. With both fields
	 * null: 31*1+0 = 31, then 31*31+0 = 961.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((mAffiliateName == null) ? 0 : mAffiliateName.hashCode());
		result = prime * result
				+ ((mPlatformID == null) ? 0 : mPlatformID.hashCode());
		return result;
	}

	/**
	 * Compares the same two fields as hashCode, which keeps the two methods consistent; a null
	 * field matches only a null field.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because this is an exact class check, a subclass instance never equals a
		// ConfigurationRequest.
		if (getClass() != obj.getClass())
			return false;
		ConfigurationRequest other = (ConfigurationRequest) obj;
		if (mAffiliateName == null) {
			if (other.mAffiliateName != null)
				return false;
		} else if (!mAffiliateName.equals(other.mAffiliateName))
			return false;
		if (mPlatformID == null) {
			if (other.mPlatformID != null)
				return false;
		} else if (!mPlatformID.equals(other.mPlatformID))
			return false;
		return true;
	}
}
