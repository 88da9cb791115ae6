/*
 * Holds one application entry: name, package, version, maximum required version, download URL and
 * size in bytes, all filled in through setters. The public string constants give a name to each of
 * the six fields. toString prints all six, and it is the only way to read the app name and
 * version, which have no getter.
 */
package com.garridex.webrequest.config;

public class Application {
	public static String APP_NAME = "AppName";
	public static String PACKAGE_NAME = "PackageName";
	public static String VERSION = "Version";
	public static String MAXIMUM_REQUIRED_VERSION = "MaximumRequiredVersion";
	public static String DOWNLOAD_URL = "DownloadURL";
	public static String SIZE_IN_BYTES = "SizeInBytes";
	
	private String mAppName;
	private String mPackageName;
	private String mVersion;
	private String mMaximumRequiredVersion;
	private String mDownloadURL;
	/**
	 * Boxed Long, so it stays null until setSizeInBytes is called.
	 */
	private Long mSizeInBytes;
	
	public void setAppName(String name){
		mAppName = name;
	}
	
	public String getPackageName() {
		return mPackageName;
	}
	public void setPackageName(String packageName) {
		mPackageName = packageName;
	}
	public void setVersion(String version) {
		mVersion = version;
	}
	
	public String getMaximumRequiredVersion() {
		return mMaximumRequiredVersion;
	}
	public void setMaximumRequiredVersion(String maximumRequiredVersion) {
		mMaximumRequiredVersion = maximumRequiredVersion;
	}
	public String getDownloadURL() {
		return mDownloadURL;
	}
	public void setDownloadURL(String downloadURL) {
		mDownloadURL = downloadURL;
	}
	public Long getSizeInBytes() {
		return mSizeInBytes;
	}
	public void setSizeInBytes(Long sizeInBytes) {
		mSizeInBytes = sizeInBytes;
	}
	
	@Override
	public String toString(){
		return "Application [mAppName=" + mAppName + ", mPackageName="+mPackageName + ", mVersion="+mVersion+", mMaximumRequiredVersion="+mMaximumRequiredVersion+", mDownloadURL="+mDownloadURL+", mSizeInBytes="+mSizeInBytes+ "]";		
	}
	

}
