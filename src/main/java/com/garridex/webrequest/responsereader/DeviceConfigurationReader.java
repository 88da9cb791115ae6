/*
 * Turns an HTTP reply into a DeviceConfiguration. The JSON variant takes the content stream from
 * the reply's entity and gives it to a JsonResponseReader together with a fresh
 * DeviceConfigContentHandler. Failures while getting the stream surface as a RequestException.
 * Parse failures do not: the JsonResponseReader logs them and returns null.
 */
package com.garridex.webrequest.responsereader;

import com.garridex.webrequest.RequestException;
import com.garridex.webrequest.config.DeviceConfiguration;
import com.garridex.webrequest.responsereader.json.DeviceConfigContentHandler;
import com.garridex.webrequest.responsereader.json.JsonResponseReader;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public abstract class DeviceConfigurationReader {

	public abstract DeviceConfiguration read(HttpResponse reply) throws RequestException;

	public static class JsonConfigurationReader extends DeviceConfigurationReader {
		public JsonConfigurationReader() {
			super();
		}

		@Override
		public DeviceConfiguration read(HttpResponse httpreply) throws RequestException {
			DeviceConfiguration config = null;
			InputStream reply = null;
			// A missing entity or an unreadable stream, including a null entity, is wrapped in a
			// RequestException before any parsing starts.
			try {
			    HttpEntity entity = httpreply.getEntity();
			    reply =  entity.getContent();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RequestException("read reply error", e);
			}
			JsonResponseReader<DeviceConfiguration> reader = new JsonResponseReader<DeviceConfiguration>();
			// The stream is closed inside handleResponse. This call returns null when the body is
			// empty, is malformed, or the handler throws.
			config = reader.handleResponse(new DeviceConfigContentHandler(), reply);
			return config;
		}
	
	}
}
