package com.garridex.webrequest.responsereader.xml;

import com.garridex.webrequest.RequestException;

import org.xml.sax.ContentHandler;

/**
 * Interface for SAX Response handlers. As most of their implementations are similar in nature
 * this interface provides a way to simply call back the result.
 *
 * @param <T> The response handler method outputType.
 */
public interface IResponseHandler<T> extends ContentHandler {

	/**
	 * Returns the parsed result.
	 * @return The result.
	 */
	public T getResult() throws RequestException ;
}
