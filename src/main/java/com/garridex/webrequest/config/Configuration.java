/*
 * Stores server configuration values in a private Bundle. Each setter writes one key, and the few
 * getters read the same key back. getBundle hands out a clone, so callers can read every stored
 * value without changing this object's bundle. Some key strings differ from the method names,
 * which matters to anyone who reads the bundle directly.
 */
package com.garridex.webrequest.config;

import android.os.Bundle;

public class Configuration {

	private Bundle bundle = new Bundle();
	
	public int getApplicationSupportStatus() {
		// Returns 0 when the status was never set, since Bundle.getInt defaults to 0.
		return bundle.getInt("ApplicationSupportStatus");
	}

	/**
	 * Get a copy of the bundle
	 * 
	 * @return Bundle
	 */
	public Bundle getBundle() {
		// Bundle.clone is a shallow copy: the mapping is new but the stored values are shared, and
		// here they are strings, numbers and booleans.
		return (Bundle)bundle.clone();
	}

	/**
	 * @return the updateUrl
	 */
	public String getUpdateUrl() {
		// Returns null when no update URL was set.
		return bundle.getString("UpdateURL");
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return bundle.getString("Version");
	}

	public void setApplicationSupportStatus(int applicationSupportStatus){
		bundle.putInt("ApplicationSupportStatus", applicationSupportStatus);
	}
	
	public void setApplicationUpgradeName(String applicationUpgradeName){
		bundle.putString("ApplicationUpgradeName", applicationUpgradeName);
	}
	
	public void setApplicationUpgradeVersion(String applicationUpgradeVersion){
		bundle.putString("ApplicationUpgradeVersion", applicationUpgradeVersion);
	}
	
	public void setBillingInfoAvailable(boolean billingInfoAvailable){
		// Stored under HasBillingInfo, not under a key named after the method.
		bundle.putBoolean("HasBillingInfo", billingInfoAvailable);
	}
	
	public void setContactUsUrl(String value){
		bundle.putString("ContactUsURL", value);		
	}
	
	public void setCurrency(String currency){
		bundle.putString("Currency",currency);		
	}
	
	public void setDeviceAttributes(String deviceAttributes){
		bundle.putString("DeviceAttributes", deviceAttributes);		
	}
	
	public void setEulaUrl(String eulaUrl){
		bundle.putString("EulaURL", eulaUrl);		
	}
	
	
	public void setFirstTimeUXUrl(String url){
		bundle.putString("FirstTimeUXURL", url);		
	}
	
	public void setImageHandlerUrl(String url){
		bundle.putString("ImageHandlerURL", url);		
	}
	
	public void setPartnerProxyHandlerUrl(String partnerProxyHandlerUrl){
		bundle.putString("PartnerProxyHandlerURL", partnerProxyHandlerUrl);		
	}
	public void setPasswordRetrivalUrl(String url){
		// The key is spelled PasswordRetrievalURL, which differs from the method name.
		bundle.putString("PasswordRetrievalURL", url);		
	}
	
	public void setPurchaseUrl(String url){
		bundle.putString("PurchaseURL", url);					
	}
	
	public void setRegistrationUrl(String url){
		// Stored under RegistrationPageURL.
		bundle.putString("RegistrationPageURL", url);
	}
	
	public void setSocialAuthorizationUrl(String url){
		bundle.putString("SocialAuthorizationURL",url);
	}
	
	public void setSocialDiscoveryUrl(String url){
		bundle.putString("SocialDiscoveryURL",url);		
	}
	
	public void setSocialUrl(String url){
		bundle.putString("SocialURL",url);
	}
	
	public void setThankYouUrl(String thankYouUrl){
		bundle.putString("ThankYouURL", thankYouUrl);					
	}
	
	public void setUpdateImageURL(String updateImageURL){
		bundle.putString("UpdateImageURL", updateImageURL);
	}
	
	public void setUpdateUrl(String updateUrl){
		bundle.putString("UpdateURL", updateUrl);
	}
	
	public void setVersion(String value){
		bundle.putString("Version", value);
	}
	
	public void setWebsiteUrl(String websiteUrl){
		bundle.putString("WebsiteURL", websiteUrl);		
	}
	
	public void setWebstoreProxyUrl(String url){
		bundle.putString("WebstoreProxyURL", url);
	}
	
	public void setWebStoreUrl(String webStoreUrl) {
		// Stored under WebstoreURL, with the same lowercase s as the WebstoreProxyURL key.
		bundle.putString("WebstoreURL", webStoreUrl);					
	}
	
	public void setDownloadSizeInBytes(long downloadSizeInBytes){
		// Stored with putLong, so reading it back needs getLong under DownloadSizeInBytes.
		bundle.putLong("DownloadSizeInBytes", downloadSizeInBytes);
	}
	
	@Override
	public String toString(){
		return "Configuration :"+bundle.toString() ;		
	}
}
