/*
 * Posts a Request to its URL with Apache HttpClient and returns the raw response, leaving status
 * and body handling to the caller. The two subclasses differ only in body format: one wraps
 * generated XML in a URL-encoded form, the other sends generated JSON as the whole body. Both
 * build a new client per call and turn any IOException into a ConnectionException after aborting
 * the post.
 */
package com.garridex.webrequest.sender;

import android.util.Log;

import com.garridex.webrequest.RequestException;
import com.garridex.webrequest.request.Request;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public abstract class Sender {

	public static class HttpXmlSender extends Sender {
		@Override
		public HttpResponse send(final Request req) throws RequestException {
			final HttpPost request = new HttpPost(req.getRequestUrl());
			try {
				final List<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
				// The XML travels as one form field beside a fixed API version and the request's
				// type, so the server reads three named parameters, not a raw body.
				postParams.add(new BasicNameValuePair("MobileAPIVersion", "4.0"));
				postParams.add(new BasicNameValuePair("MobileRequestType", req.getRequestType()));
				postParams.add(new BasicNameValuePair("MobileRequestData",
						   new ContentGenerator.XmlContentGenerator().generate(req)
					));

				request.setHeader("content-type", "application/x-www-form-urlencoded");
				request.setEntity(new UrlEncodedFormEntity(postParams, "UTF-8"));

				// Send request and return
				final DefaultHttpClient httpClient = HTTPClientFactory.createHttpClient(60000, 60000);
				final HttpResponse response = httpClient.execute(request);
				return response;
			} catch (IOException e) {
				// Aborting cancels the partly sent post before the failure is rethrown.
				request.abort();
				Log.e("REQUEST", "Request FAILED.", e);
				throw new RequestException.ConnectionException("Failed to send request", e);
			}
		}
	}

	public static class HttpJsonSender extends Sender {
		@Override
		public HttpResponse send(final Request req) throws RequestException {
			final HttpPost request = new HttpPost(req.getRequestUrl());
			try {
				request.setHeader("content-type", "application/json");
				// Here the generated JSON is the entire body, with no version or type fields
				// beside it.
				final HttpEntity entity = new StringEntity(new ContentGenerator.JsonContentGenerator().generate(req), "UTF-8");
				request.setEntity(entity);

				// Send request and return
				final DefaultHttpClient httpClient = HTTPClientFactory.createHttpClient(60000, 60000);
				final HttpResponse response = httpClient.execute(request);
				return response;
			} catch (IOException e) {
				request.abort();
				Log.e("REQUEST", "Request FAILED.", e);
				throw new RequestException.ConnectionException("Failed to send request", e);
			}
		}
	}

	/**
	 * Both subclasses return the response unread and report I/O failures as RequestException.
	 */
	public abstract HttpResponse send(Request req) throws RequestException;
}
