package com.garridex.webrequest.responsereader.xml;

import org.xml.sax.Attributes;

/**
 * Handles error responses in a common way. As we are using SAX, we interact with them statefully.
 * <p>The methods here are called from BaseResponseHandler.
 */
public class ResponseErrorHandler {
	
	/**
	 * Error opens a new entry. The child tags only choose which field receives the next text.
	 */
	public static void handleErrorStartElement(String namespaceURI, String localName, String name, Attributes atts, ResponseErrorList errors) {
		if (localName.equals("Error")) {
			errors.setInError();
		} else if (localName.equals("ErrorMessage")) {
			errors.setInErrorMessage();
		} else if (localName.equals("ErrorCode")) {
			errors.setInErrorCode();
		} else if (localName.equals("ErrorData")){
			errors.setInErrorData();
			// TypeID is read here because attributes are only available at the start tag.
			String typeID = atts.getValue("TypeID");
			errors.setErrorDataTypeID(typeID);
		}
	}

	public static void handleErrorCharacter(String str, ResponseErrorList errors) {
		if (errors.isInErrorMessage()) {
			errors.setErrorMessage(str);
		} else if (errors.isInErrorCode()) {
			errors.setErrorCode(str);
		} else if (errors.isInErrorData()) {
			errors.setErrorData(str);
		}
	}

	public static void handleErrorEndElement(String namespaceURI, String localName, String name, ResponseErrorList errors) {
		if (localName.equals("ErrorMessage") || localName.equals("ErrorCode") || localName.equals("ErrorData")) {
			// Closing Error itself clears no flags; each child tag clears them when it ends.
			errors.clearIns();
		}
	}

	/**
	 * Simply convenience method to determine whether or not to handle characters and tag names for 
	 * error situations in the onCharacters and onStartElement methods of a SAX handler.
	 * @return True if it belongs to an error.
	 */
	public static boolean isErrorTag(String localName) {
		// The match is exact and case-sensitive on the local name.
		return "Error".equals(localName)||"ErrorData".equals(localName)||"ErrorMessage".equals(localName)||"ErrorCode".equals(localName);
	}

}
