/*
 * Chooses the classes that send requests and read responses for a given mobile API version.
 * getInstance maps a version number to one of two nested factories. Each factory creates a Sender
 * and records its version for getApiVer. The version 40 factory gives only an XML configuration
 * reader and the version 50 factory gives only a JSON device configuration reader. The other
 * creator returns null, so callers must select the right version before asking for a reader.
 */
package com.garridex.webrequest;

import com.garridex.webrequest.responsereader.ConfigurationReader;
import com.garridex.webrequest.responsereader.DeviceConfigurationReader;
import com.garridex.webrequest.sender.Sender;

abstract class ObjectFactory
{
	int mApiVer;
	
	public static ObjectFactory getInstance(int apiVer)
	{
		if(apiVer == WebRequester.MOBILE_API_VER_40)
			return new MobileApi40Factory();
		else if(apiVer == WebRequester.MOBILE_API_VER_50)
			return new MobileApi50Factory();
		// Any version other than the two constants yields null.
		return null;
	}
	
	/**
	 * Being private, this constructor lets only the nested factories extend the class.
	 */
	private ObjectFactory(int apiVer)
	{
		mApiVer = apiVer;
	}
	
	public int getApiVer()
	{
		return mApiVer;
	}
	
	public abstract Sender createSender();
	public abstract ConfigurationReader createConfigurationReader();
	public abstract DeviceConfigurationReader createDeviceConfigurationReader();
	
	static class MobileApi40Factory extends ObjectFactory
	{ 
		public MobileApi40Factory()
		{
			super(WebRequester.MOBILE_API_VER_40);
		}

		@Override
		public ConfigurationReader createConfigurationReader() {
			return new ConfigurationReader.XmlConfigurationReader();
		}

		@Override
		public Sender createSender() {
			return new Sender.HttpXmlSender();
		}

		@Override
		public DeviceConfigurationReader createDeviceConfigurationReader() {
			return null;
		}
		
	}
	
	static class MobileApi50Factory extends ObjectFactory
	{
		public MobileApi50Factory() {
			super(WebRequester.MOBILE_API_VER_50);
		}

		@Override
		public ConfigurationReader createConfigurationReader() {
			return null;
		}

		@Override
		public Sender createSender() {
			return new Sender.HttpJsonSender();
		}

		@Override
		public DeviceConfigurationReader createDeviceConfigurationReader() {
			return new DeviceConfigurationReader.JsonConfigurationReader();
		}
		
	}
}
