/*
 * Turns an HTTP reply into a Configuration object. The XML variant takes the content stream from
 * the reply's entity and hands it to a ResponseReader together with a ConfigContentHandler.
 * Whatever that reader returns is passed straight back to the caller.
 */
package com.garridex.webrequest.responsereader;

import com.garridex.webrequest.RequestException;
import com.garridex.webrequest.config.Configuration;
import com.garridex.webrequest.responsereader.xml.ConfigContentHandler;
import com.garridex.webrequest.responsereader.xml.ResponseReader;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public abstract class ConfigurationReader {

	public abstract Configuration read(HttpResponse reply) throws RequestException;

	public static class XmlConfigurationReader extends ConfigurationReader {

		public XmlConfigurationReader() {
			super();
		}

		@Override
		public Configuration read(HttpResponse httpreply) throws RequestException {
			Configuration config = null;
			InputStream reply = null;
			// Any failure while getting the entity or its stream, including a null entity, is
			// rethrown as a RequestException with the original as cause. Parsing happens only
			// after this succeeds.
			try {
			    HttpEntity entity = httpreply.getEntity();
			    reply =  entity.getContent();
			} catch (Exception e) {
				e.printStackTrace();
				throw new RequestException("read reply error", e);
			}
			// A new reader and a new handler are made on each call, so no parse state carries over
			// from one reply to the next.
			ResponseReader<Configuration> reader = new ResponseReader<Configuration>();
			config = reader.handleResponse(new ConfigContentHandler(), reply);
			return config;
		}
	
	}
}
