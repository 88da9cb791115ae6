/*
 * Holds a device's affiliate, country, named configuration options, extra name/value pairs and a
 * list of affiliate applications. The public string constants name these parts and several option
 * keys. Options and extras are maps, so adding a name that is already present replaces its value.
 * Applications are appended in call order.
 */
package com.garridex.webrequest.config;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class DeviceConfiguration 
{	
	public static String AFFILIATE = "Affiliate";
	public static String COUNTRY = "Country";
	public static String CONFIGURATION_OPTIONS = "ConfigurationOptions";
	public static String AFFILIATE_APPLICATIONS = "AffiliateApplications";
	public static String CO_TAPESTRY_CONFIGURATION_URL = "TapestryConfigurationURL";
	public static String CO_HAS_VOLUME_LIMIT  = "HasVolumeLimit";
	public static String CO_AUTO_DISABLE_TOUCH_PANEL = "AutoDisableTouchPanel";
	public static String CO_SHOW_POCKET_TAPESTRY = "ShowPocketTapestry";
	public static String EXTRAS = "Extras";

	private String mAffiliate;
	private String mCountry;
	private HashMap<String, String> mConfigurationOptions = new HashMap<String, String>();
	private HashMap<String, String> mExtras = new HashMap<String, String>();
	private List<Application> mAffiliateApps = new Vector<Application>();
	
	public String getAffiliate() {
		return mAffiliate;
	}
	public void setAffiliate(String affiliate) {
		mAffiliate = affiliate;
	}
	public String getCountry() {
		return mCountry;
	}
	public void setCountry(String country) {
		mCountry = country;
	}
	/**
	 * Returns the live map, not a copy, so changes made by the caller alter this object. The same
	 * holds for getExtras and getAffiliateApps.
	 */
	public HashMap<String, String> getConfigurationOptions() {
		return mConfigurationOptions;
	}
	public void addConfigurationOption(String option, String value) {
		mConfigurationOptions.put(option, value);
	}
	public HashMap<String, String> getExtras() {
		return mExtras;
	}
	public void addExtra(String name, String value) {
		mExtras.put(name, value);
	}
	public List<Application> getAffiliateApps() {
		return mAffiliateApps;
	}
	public void addAffiliateApp(Application app) {
		mAffiliateApps.add(app);
	}
	
	@Override
	public String toString(){
		// Only affiliate and country are printed, leaving out options, extras and applications.
		return "DeviceConfiguration [mAffiliate=" + mAffiliate + ", mCountry=" + mCountry + "]";		
	}
}
