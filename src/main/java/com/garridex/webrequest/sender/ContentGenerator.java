/*
 * Turns a request into the text a sender posts, in either XML or JSON. generate(Request) passes
 * this generator to the request, and the result is whatever the request's getRequestContent builds
 * with it. Each subclass implements the three-argument generate and writes the request type, the
 * header map and the body map in its own format. Neither subclass keeps any state, so one instance
 * can serve any number of requests.
 */
package com.garridex.webrequest.sender;

import com.garridex.webrequest.request.Request;

import java.util.Map;

import org.json.JSONObject;

/**
 * Turns a request's type, header and body into the text a sender posts.
 */
public abstract class ContentGenerator {

	/**
	 * The format is not chosen here. The request receives this generator and builds its content
	 * with it.
	 */
	public String generate(Request req) {
		return req.getRequestContent(this);
	}

	public abstract String generate(String requestType, Map<String, String> header, Map<String, String> body);

	/**
	 * &lt;RequestType&gt;&lt;Header&gt;...&lt;/Header&gt;&lt;Body&gt;&lt;Key&gt;value&lt;/Key&gt;...&lt;/Body&gt;&lt;/RequestType&gt;
	 */
	public static class XmlContentGenerator extends ContentGenerator {
		@Override
		public String generate(String requestType, Map<String, String> header, Map<String, String> body) {
			// Header and Body are always written, and each is empty when its map has no entries.
			// Element names come from the request type and the map keys as they are; only the
			// values pass through escape.
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			xml.append('<').append(requestType).append('>');
			appendElements(xml, "Header", header);
			appendElements(xml, "Body", body);
			xml.append("</").append(requestType).append('>');
			return xml.toString();
		}

		private static void appendElements(StringBuilder xml, String name, Map<String, String> values) {
			xml.append('<').append(name).append('>');
			for (Map.Entry<String, String> entry : values.entrySet()) {
				xml.append('<').append(entry.getKey()).append('>');
				xml.append(escape(entry.getValue()));
				xml.append("</").append(entry.getKey()).append('>');
			}
			xml.append("</").append(name).append('>');
		}

		/**
		 * A null value becomes an empty element. The ampersand is replaced first so the entities
		 * that later replacements add are not escaped again, so a&<b becomes a&amp;&lt;b.
		 */
		private static String escape(String value) {
			if (value == null) {
				return "";
			}
			return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
					.replace("\"", "&quot;").replace("'", "&apos;");
		}
	}

	/**
	 * {"RequestType": type, "Header": {...}, "Body": {...}}
	 */
	public static class JsonContentGenerator extends ContentGenerator {
		@Override
		public String generate(String requestType, Map<String, String> header, Map<String, String> body) {
			// Any exception from building the JSON is rethrown as an unchecked
			// IllegalArgumentException with its cause attached, so callers need not handle
			// JSONException.
			try {
				JSONObject json = new JSONObject();
				json.put("RequestType", requestType);
				json.put("Header", new JSONObject(header));
				json.put("Body", new JSONObject(body));
				return json.toString();
			} catch (Exception e) {
				throw new IllegalArgumentException("Can't build request content", e);
			}
		}
	}
}
