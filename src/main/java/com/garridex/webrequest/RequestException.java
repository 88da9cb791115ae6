package com.garridex.webrequest;

import java.io.IOException;

/**
 * Extends IOException, so handlers for IOException also catch request failures.
 */
public class RequestException extends IOException{
	private static final long serialVersionUID = -744354266780492971L;

	public RequestException(String detailMessage){
		super(detailMessage);
	}
	
	public RequestException(String message, Throwable cause){
		super(message, cause);
	}
}
