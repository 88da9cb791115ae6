package com.garridex.webrequest.responsereader.xml;

/**
 * A container class for an individual error response handling.
 * <p>This is distributed by a stateful response handler. Ordinarially, the user would simply use
 * a BaseResponseHandler to get an instance of the ResponseErrorList through getErrors
 * and reference the errors from there.
 */
public class ResponseError {

	private String errorMessage;
	private int errorCode;
	private boolean hasErrorData = false;
	private String errorData;
	private int errorDataTypeID;
	
	/**
	 * Sets the error message from a String.
	 * @param string The error message.
	 */
	public void setErrorMessage(String string) {
		this.errorMessage = string;
	}

	/**
	 * Sets the error code from a string.
	 * @param string The error code.
	 */
	public void setErrorCode(String string) {
		// A non-numeric code is stored as the message instead, replacing any earlier message. The
		// code then stays 0.
		try {
			this.errorCode = Integer.parseInt(string);
		} catch (NumberFormatException e) {
			this.errorMessage = string;
		}
	}

	/**
	 * Sets the error data from a string (if any).
	 * @param string The error data.
	 */
	public void setErrorData(String string) {
		// This is marked true even when the data text is empty.
		this.hasErrorData = true;
		this.errorData = string;
	}

	/**
	 * Sets the error data type id from a string.
	 * @param string The error datatype.
	 */
    public void setErrorDataTypeID(String string) {
		this.hasErrorData = true;
		// A missing or non-numeric TypeID throws NumberFormatException.
		this.errorDataTypeID = Integer.parseInt(string);
    }

	
}
