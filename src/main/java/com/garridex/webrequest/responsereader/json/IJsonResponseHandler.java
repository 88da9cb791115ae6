package com.garridex.webrequest.responsereader.json;

import com.garridex.webrequest.RequestException;

import org.json.JSONObject;

/**
 * Abstract response handler, helpes us use the same parser on the response
 * stream for various response types.
 */
public interface IJsonResponseHandler<T> {

	/**
	 * Called only with a non-null root; a RequestException thrown here is caught by
	 * JsonResponseReader, which then returns null.
	 */
	T getResult(JSONObject jsonroot) throws RequestException;

}
