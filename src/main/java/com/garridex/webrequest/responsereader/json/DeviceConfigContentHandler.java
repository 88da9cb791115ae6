/*
 * Maps a parsed JSON object onto a DeviceConfiguration. It reads the affiliate and country
 * strings, the ConfigurationOptions and Extras objects, and the array of affiliate applications.
 * Each of these top-level keys is read on its own, so a missing key leaves that part empty instead
 * of failing the parse. The name/value pairs of both objects are copied as strings, and each array
 * element becomes an Application. A JSONException raised while walking these values becomes a
 * RequestException.
 */
package com.garridex.webrequest.responsereader.json;

import android.util.Log;

import com.garridex.webrequest.RequestException;
import com.garridex.webrequest.config.Application;
import com.garridex.webrequest.config.DeviceConfiguration;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceConfigContentHandler implements IJsonResponseHandler<DeviceConfiguration> {

	/**
	 * Created once per handler, and getResult adds to it rather than starting fresh; calling
	 * getResult twice on one handler therefore adds both replies' options and apps to the same
	 * object.
	 */
	public DeviceConfiguration config = new DeviceConfiguration();
	
	public DeviceConfiguration getResult(JSONObject jsonroot) throws RequestException {

		String affiliate = null;
		String country = null;
		JSONObject configOptions = null;
		JSONArray affiliateApps = null;
		JSONObject extras = null;

		/* parse Affiliate and Country */
		try {
			affiliate = jsonroot.getString(DeviceConfiguration.AFFILIATE);
		} catch (JSONException e) {
		}
		
		try {
			country = jsonroot.getString(DeviceConfiguration.COUNTRY);
		} catch (JSONException e) {
		}
		
		try {
			configOptions = jsonroot.getJSONObject(DeviceConfiguration.CONFIGURATION_OPTIONS);
		} catch (JSONException e) {
		}
		
		try {
			affiliateApps = jsonroot.getJSONArray(DeviceConfiguration.AFFILIATE_APPLICATIONS);
		} catch (JSONException e) {
		}
		
		try {
			extras = jsonroot.getJSONObject(DeviceConfiguration.EXTRAS);
		} catch (JSONException e) {
		}
		
		try {
			// Affiliate and country are set even when null, so absent keys show up as null on the
			// result.
			config.setAffiliate(affiliate);
			config.setCountry(country);

			/* Get the name and value pairs out of the ConfigurationOptions JSONObject */
			if(configOptions!=null)
			{
				// The order of keys from a JSONObject is not defined, so options are added in no
				// guaranteed order.
				Iterator<String> configOptionKeys = configOptions.keys();
				while (configOptionKeys.hasNext())
				{
					String key = configOptionKeys.next();
					// Unlike the top-level reads, this lookup has no catch of its own; if it
					// fails, the outer catch aborts the whole parse.
					String value = configOptions.getString(key);
					
					config.addConfigurationOption(key, value);
				}
			}
			
			/* Get the name and value pairs out of the Extras JSONObject */
			if(extras!=null)
			{
				Iterator<String> extraKeys = extras.keys();
				while (extraKeys.hasNext())
				{
					String key = extraKeys.next();
					config.addExtra(key, extras.getString(key));
				}
			}
			
			/* Get the AffiliateApps from the JSONObject array */
			if(affiliateApps!=null)
			{
				// If any element is not a JSON object, getJSONObject throws and the whole parse
				// fails, not just that one entry.
				for(int i=0; i < affiliateApps.length(); i++)
				{
					JSONObject affiliateApp = affiliateApps.getJSONObject(i);
					Application app = new Application();
					String appName = null;
					String downloadURL = null;
					String maximumRequiredVersion = null;
					String packageName = null;
					String version = null;
					// The size is boxed so that a missing or non-numeric size stays null rather
					// than becoming 0.
					Long sizeInBytes = null;
					
					try {
						appName = affiliateApp.getString(Application.APP_NAME);
					} catch (JSONException e) {
					}
					try {
						downloadURL = affiliateApp.getString(Application.DOWNLOAD_URL);
					} catch (JSONException e) {
					}
					try {
						maximumRequiredVersion = affiliateApp.getString(Application.MAXIMUM_REQUIRED_VERSION);
					} catch (JSONException e) {
					}
					try {
						packageName = affiliateApp.getString(Application.PACKAGE_NAME);
					} catch (JSONException e) {
					}
					try {
						version = affiliateApp.getString(Application.VERSION);
					} catch (JSONException e) {
					}
					try {
						sizeInBytes = affiliateApp.getLong(Application.SIZE_IN_BYTES);
					} catch (JSONException e) {
					}
					
					app.setAppName(appName);
					app.setDownloadURL(downloadURL);
					app.setMaximumRequiredVersion(maximumRequiredVersion);
					app.setPackageName(packageName);
					app.setVersion(version);
					app.setSizeInBytes(sizeInBytes);
					
					// Each element is added even when every one of its fields came back null.
					config.addAffiliateApp(app);
					
				}
			}
		} catch (JSONException e) {
			// The exception is logged with its stack trace, but only its message is passed on in
			// the RequestException.
			Log.e("DeviceConfigContentHandler", "Can't parse JSON response", e);
			throw new RequestException(e.getMessage());
		}
		
		return config;
	}

}
