/*
 * Builds a device-level configuration request whose body carries the platform ID, serial number
 * and application version. The constructor fills the serial number at once from
 * Utils.getDeviceId(). Each setter writes its value into both a field and the base class's body
 * map. Equality compares all five fields, including platform type and affiliate name, which no
 * method in this class assigns.
 */
package com.garridex.webrequest.request;

import com.garridex.util.Utils;

public class DeviceConfigurationRequest extends Request {
	/* input parameter */
	private String mPlatformID;
	private String mPlatformType;
	private String mSerialNumber;
	private String mAffiliateName;
	private String mApplicationVersion;

	public DeviceConfigurationRequest() {
		// Uses the same request type string as ConfigurationRequest, so the two request classes
		// differ only in the body keys they write.
		super("ConfigurationRequest");
		// Going through the setter rather than the field alone also places SerialNumber in the
		// body before the caller sets anything else.
		setSerialNumber(Utils.getDeviceId());
	}

	public void setPlatformID(String platformID) {
		this.mPlatformID = platformID;
		putBody("PlatformID", this.mPlatformID);
	}

	public void setSerialNumber(String serialNumber) {
		this.mSerialNumber = serialNumber;
		putBody("SerialNumber", this.mSerialNumber);
	}

	public void setApplicationVersion(String version) {
		this.mApplicationVersion = version;
		this.putBody("ApplicationVersion", this.mApplicationVersion);
	}

	/**
	 * Checks each of the five fields in turn and returns false at the first mismatch; a null field
	 * equals only a null field, and the exact class check rejects subclasses.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DeviceConfigurationRequest other = (DeviceConfigurationRequest) obj;
		if (mPlatformID == null) {
			if (other.mPlatformID != null)
				return false;
		} else if (!mPlatformID.equals(other.mPlatformID))
			return false;
		if (mPlatformType == null) {
			if (other.mPlatformType != null)
				return false;
		} else if (!mPlatformType.equals(other.mPlatformType))
			return false;
		if (mSerialNumber == null) {
			if (other.mSerialNumber != null)
				return false;
		} else if (!mSerialNumber.equals(other.mSerialNumber))
			return false;
		if (mAffiliateName == null) {
			if (other.mAffiliateName != null)
				return false;
		} else if (!mAffiliateName.equals(other.mAffiliateName))
			return false;
		if (mApplicationVersion == null) {
			if (other.mApplicationVersion != null)
				return false;
		} else if (!mApplicationVersion.equals(other.mApplicationVersion))
			return false;
		return true;
	}

}
