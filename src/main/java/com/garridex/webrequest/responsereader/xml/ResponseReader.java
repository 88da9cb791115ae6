package com.garridex.webrequest.responsereader.xml;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Reads a SAX response in a reusable way.
 *
 * @param <T> The type for the return value of the handler.
 */
public class ResponseReader<T> {

	/**
	 * One factory is shared by all readers. A new parser is created per call.
	 */
	final static SAXParserFactory SPF = SAXParserFactory.newInstance();

	static{
		// Handlers match on localName, which SAX fills in reliably only when namespace awareness
		// is on.
		SPF.setNamespaceAware(true);
	}

	/**
	 * Handles a SAX XML response.
	 * @param handler The XML content handler. This is used for the reading process.
	 * @param response The response stream.
	 * @return The value returned by the handler. Or, null if there is an error.
	 */
	public T handleResponse(IResponseHandler<T> handler, InputStream response) {
		T retval = null;
		try {
			XMLReader xr;
			try {
				xr = SPF.newSAXParser().getXMLReader();
			} catch (Exception e) {
				throw new RuntimeException("Unable to process server requests: XmlParser failed on instantiation.");
			}
			// Do not resolve external entities from the response
			try {
				// If the parser rejects these features, the exception is ignored and parsing
				// continues with its defaults.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (SAXException e) {
				// The parser does not support these features
			}
			xr.setContentHandler(handler);
			InputSource is = new InputSource(response);
			long start = System.currentTimeMillis();
			xr.parse(is);
			long end = System.currentTimeMillis();
			Log.d("END PARSE SAX",String.valueOf(end-start));
			// The result is requested only after a full parse. Any exception, including
			// RequestException from getResult, is logged and null is returned.
			retval = handler.getResult();
		} catch (Exception e) {
			Log.e(getClass().getName (), "FAILED Parsing response", e);
		} finally {
			// The stream is closed on every path, so callers must not reuse it.
			if (response != null) {
				try {
					response.close();
				} catch (IOException e) {
					Log.e(getClass().getName(), "Could not close input stream.", e);
				}
			}
		}
		return retval;
	}

}
