/*
 * Sends configuration, device configuration and device upgrade check requests and turns the
 * replies into objects. Each public request method first selects the API version its reader needs,
 * which may swap the ObjectFactory. It then sends through makeRequest and reads the HttpResponse.
 * Configuration results go into a static cache shared by all instances and guarded by sCacheLock.
 */
package com.garridex.webrequest;

import com.garridex.webrequest.config.Affiliate;
import com.garridex.webrequest.config.Configuration;
import com.garridex.webrequest.config.DeviceConfiguration;
import com.garridex.webrequest.config.DeviceUpgradeInfo;
import com.garridex.webrequest.request.AffiliateRequest;
import com.garridex.webrequest.request.ConfigurationRequest;
import com.garridex.webrequest.request.DeviceConfigurationRequest;
import com.garridex.webrequest.request.DeviceUpgradeCheckRequest;
import com.garridex.webrequest.request.Request;
import com.garridex.webrequest.responsereader.json.DeviceUpgradeContentHandler;
import com.garridex.webrequest.responsereader.json.JsonResponseReader;

import android.content.Context;

import java.util.HashMap;

import org.apache.http.HttpResponse;

public class WebRequester {
	public static int MOBILE_API_VER_40 = 1;
	public static int MOBILE_API_VER_50 = 2;	
	
	private ObjectFactory mObjectFactory;
	
	//cache
	private static HashMap<AffiliateRequest, Affiliate> sAffiliateCache = new HashMap<AffiliateRequest, Affiliate>();
	private static HashMap<ConfigurationRequest, Configuration> sConfigurationCache = new HashMap<ConfigurationRequest, Configuration>();
	private static Object sCacheLock = new Object();
	
	/**
	 * getInstance builds a new instance on every call, so instances share only the static caches.
	 */
	private WebRequester(){				
		//set to a default  ApiVersion of 4.0
		mObjectFactory = ObjectFactory.getInstance(MOBILE_API_VER_40);
	}
	
	public static WebRequester getInstance() {		
		return new WebRequester();
	}
	
	/**
	 * A new factory is built only when the version changes, so repeated calls with the same
	 * version keep the current one.
	 */
	public void setApiVersion(int ver){
		if(mObjectFactory.getApiVer() != ver)
			mObjectFactory = ObjectFactory.getInstance(ver);		
	}
	
	public Configuration makeConfigurationRequest(ConfigurationRequest req) throws RequestException
	{
		// The lock covers only the lookup and the insert, not the request. Two callers with an
		// equal request may both reach the server, and the later put wins.
		synchronized (sCacheLock) {
			Configuration configuration = sConfigurationCache.get(req);
			if(configuration != null){
				return configuration;
			}
		}
		
		// Version 40 is required because only its factory creates a configuration reader.
		setApiVersion(MOBILE_API_VER_40);		
		HttpResponse response = makeRequest(req);	
		
		Configuration configuration = mObjectFactory.createConfigurationReader().read(response);
		// A null result is not cached, so the next call with an equal request is sent again.
		if(configuration != null){
			synchronized (sCacheLock) {
				sConfigurationCache.put(req, configuration);
			}
		}
		
		return configuration;
	}
	
	public DeviceConfiguration makeDeviceConfigurationRequest(DeviceConfigurationRequest req) throws RequestException
	{
		setApiVersion(MOBILE_API_VER_50); 
		HttpResponse response = makeRequest(req);
		
		return mObjectFactory.createDeviceConfigurationReader().read(response);
	}
	
	public DeviceUpgradeInfo makeDeviceUpgradeCheckRequest(Context context, DeviceUpgradeCheckRequest req) throws RequestException
	{
		// Sent like the device configuration request, and never cached either.
		setApiVersion(MOBILE_API_VER_50);
		HttpResponse response = makeRequest(req);
		try {
			return new JsonResponseReader<DeviceUpgradeInfo>().handleResponse(new DeviceUpgradeContentHandler(),
					response.getEntity().getContent());
		} catch (Exception e) {
			// Any failure while reading or parsing the reply, including a missing entity, is
			// wrapped with its cause as a RequestException.
			throw new RequestException("read reply error", e);
		}
	}
	
	public void clearCache(){
		synchronized (sCacheLock) {
			sAffiliateCache.clear();
			sConfigurationCache.clear();
		}
	}
	
	private HttpResponse makeRequest(Request req) throws RequestException
	{		
		return mObjectFactory.createSender().send(req);		
	}

}
