package com.garridex.webrequest.responsereader.xml;

import java.util.ArrayList;

/**
 * Maintains the state of the errors within the XML reader. This object is used by BaseResponseHandler
 * and can be gotten with its getErrors method. In addition, several convenience handler methods have
 * been provided in the ResponseErrorHandler for filling out. Namely, alongside your standard 
 * doStartElement method you should call handleErrorStartElement, and alongside your standard doCharacters
 * you should call handleErrorCharacter.
 */
public class ResponseErrorList {


	/**
	 * Entries are kept in document order. currentResponseError is always the last one added.
	 */
	private ArrayList<ResponseError> errors = new ArrayList<ResponseError>();
	private ResponseError currentResponseError;
	
	/**
	 * The entry is added to the list at once, so it counts toward getSize even if no field is ever
	 * filled.
	 */
	private void setupResponseError() {
		currentResponseError = new ResponseError();
		errors.add(currentResponseError);
	}
	
	/**
	 * Sets that it's in the main error part of the error stream.
	 */
	public void setInError() {
		// Each Error element adds exactly one entry.
		clearIns();
		setupResponseError();
	}

	/**
	 * Clears all Ins. Should be the execution of any end of start tag.
	 */
	public void clearIns() {
		// At most one of these flags is true at a time, because each setter clears the others
		// first.
		inErrorData = false;
		inErrorMessage = false;
		inErrorCode = false;
	}

	private boolean inErrorMessage;

	public void setInErrorMessage() {
		clearIns();
		this.inErrorMessage = true;	
	}
	private boolean inErrorCode;


	public void setInErrorCode() {
		clearIns();
		this.inErrorCode = true;	
	}
	private boolean inErrorData;

	public void setInErrorData() {
		clearIns();
		this.inErrorData = true;	
	}
	public boolean isInErrorMessage() {
		return inErrorMessage;
	}

	public void setErrorMessage(String string) {
		// Text arriving outside any Error element creates an entry lazily, so a bare ErrorMessage
		// still counts as an error. Later fields go to the latest entry.
		if (null == currentResponseError) {
			setupResponseError();
		}
		this.currentResponseError.setErrorMessage(string);
	}

	public boolean isInErrorCode() {
		return inErrorCode;
	}

	public void setErrorCode(String string) {
		if (null == currentResponseError) {
			setupResponseError();
		}
		this.currentResponseError.setErrorCode(string);
	}

	public boolean isInErrorData() {
		return inErrorData;
	}

	public void setErrorData(String string) {
		if (null == currentResponseError) {
			setupResponseError();
		}
		this.currentResponseError.setErrorData(string);
	}

	public void setErrorDataTypeID(String typeID) {
		if (null == currentResponseError) {
			setupResponseError();
		}
		this.currentResponseError.setErrorDataTypeID(typeID);
	}

	public int getSize() {
		return errors.size();
	}

	public boolean hasErrors() {
		return !errors.isEmpty();
	}

	
}
