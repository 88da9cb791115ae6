/*
 * Reads a whole response stream into a string, parses it as a JSON object, and passes that object
 * to a handler, which builds the typed result. Every failure is logged rather than thrown: an
 * empty body, malformed JSON, or an exception from the handler all make the method return null.
 * The stream is closed before the method returns, whatever the outcome.
 */
package com.garridex.webrequest.responsereader.json;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class JsonResponseReader<T> {

	public T handleResponse(IJsonResponseHandler<T> handler,
			InputStream response) {
		T retval = null;
		try {
			
			StringBuilder builder = new StringBuilder();
			// No charset is given, so bytes are decoded with the platform default charset.
			BufferedReader reader = new BufferedReader(
			        new InputStreamReader(response));
			String line;
			// readLine drops line terminators, so lines are joined with no separator; JSON still
			// parses because whitespace between tokens is optional.
			while ((line = reader.readLine()) != null) {
			        builder.append(line);
			}
			String responseBody = builder.toString();

			JSONObject jsonResponse = null;
			// An empty body skips parsing, which leaves jsonResponse null and leads to the error
			// branch below.
			if (responseBody != null && !responseBody.equals(""))
				jsonResponse = new JSONObject(responseBody);
			if (jsonResponse != null) {
				retval = handler.getResult(jsonResponse);
			}
			else {
				Log.e("JsonResponseReader", "Unable to parse JSON response");
				retval = null;
			}


		} catch (Exception e) {
			// Catches everything, including malformed JSON and a RequestException from the
			// handler, so callers see only a null result.
			Log.e(getClass().getName(), "FAILED Parsing response", e);
		} finally {
			// Runs on both success and failure, so the stream is closed once reading ends either
			// way.
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					Log.e(getClass().getName(), "Could not close input stream.", e);
				}
			}
		}

		return (retval);
	}

}
