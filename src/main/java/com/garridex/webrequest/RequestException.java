/*
 * Reports failures of web requests. As an IOException it is caught by any IOException handler, and
 * ConnectionException marks the case where the server could not be reached.
 */
package com.garridex.webrequest;

import java.io.IOException;

public class RequestException extends IOException{
	private static final long serialVersionUID = -744354266780492971L;

	public RequestException(String detailMessage){
		super(detailMessage);
	}
	
	public RequestException(String message, Throwable cause){
		super(message, cause);
	}

	/**
	 * The server could not be reached.
	 */
	public static class ConnectionException extends RequestException {
		private static final long serialVersionUID = 4411218330163427925L;

		public ConnectionException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
