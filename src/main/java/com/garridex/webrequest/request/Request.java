/*
 * Holds a request's type name, target URL, a header map and a body map. Subclasses add body
 * entries through the package-private putBody. getRequestContent passes the type, the headers and
 * the body to a ContentGenerator, and returns the string it produces as the payload.
 */
package com.garridex.webrequest.request;

import android.util.Log;

import com.garridex.webrequest.sender.ContentGenerator;

import java.util.HashMap;

public class Request {
	/**
	 * This constant is false, so the content logging in getRequestContent does not run unless the
	 * constant is changed.
	 */
	private static final Boolean DEBUG = false;

	// the server address to send request to
	private String mRequestUrl = "https://api.example/MobileRequest.ashx";
	// custom header
	private HashMap<String, String> mHeader = new HashMap<String, String>();

	// the body part content of the post string
	private HashMap<String, String> mBody = new HashMap<String, String>();
	private String mRequestType;

	public Request(String requestType) {
		mRequestType = requestType;
	}

	public String getRequestType() {
		return mRequestType;
	}

	/**
	 * The output format depends entirely on the generator passed in; this method adds nothing to
	 * what the generator returns.
	 */
	public String getRequestContent(ContentGenerator contentGenerator) {
		String content = contentGenerator.generate(getRequestType(), mHeader,
				mBody);

		if (DEBUG)
			Log.d("Request", "content is " + content);
		return content;
	}

	/**
	 * Package-private, so only classes in this package can write the body; putting a key that is
	 * already present replaces its earlier value.
	 */
	void putBody(String key, String value) {
		this.mBody.put(key, value);
	}

	public String getRequestUrl() {
		return mRequestUrl;
	}

	/**
	 * Replaces the default endpoint for this request only.
	 */
	public void setRequestUrl(String requestUrl) {
		mRequestUrl = requestUrl;
	}

}
