/*
 * Creates an Apache HTTP client whose connect timeout and socket read timeout come from the
 * caller, both in milliseconds. Under these Apache parameters a value of 0 means waiting
 * indefinitely.
 */
package com.garridex.webrequest.sender;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPClientFactory {

	/**
	 * Both timeouts are in milliseconds.
	 */
	public static DefaultHttpClient createHttpClient(int connectionTimeout, int socketTimeout) {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
		HttpConnectionParams.setSoTimeout(params, socketTimeout);
		return new DefaultHttpClient(params);
	}
}
