/*
 * Turns SAX callbacks into three hooks, doStartElement, doCharacters and doEndElement, while
 * tracking a slash-separated element path and routing error elements to ResponseErrorHandler. Text
 * is buffered from each start tag and handed to doCharacters when an end tag arrives, before
 * doEndElement runs, so subclass flags and the path still include the closing element while its
 * text is handled. endDocument marks success only when the shared ResponseErrorList is empty.
 */
package com.garridex.webrequest.responsereader.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base response handler. This implementation tracks the current parsing path in
 * an XML file.
 */
public abstract class BaseResponseHandler extends DefaultHandler {

	private ResponseErrorList errors = new ResponseErrorList();
	private boolean inError;

	public ResponseErrorList getErrors() {
		return errors;
	}

	/**
	 * Text seen since the most recent start tag; each startElement resets it, but endElement does
	 * not.
	 */
	protected StringBuilder characters;
	private boolean success = false;
	/**
	 * The current path, for tracking what we are reading.
	 * <p>The path is separated by slashes. Ex, "/rootnode/childnode/etc".
	 */
	private StringBuilder path = new StringBuilder();

	public void startElement(String namespaceURI, String localName, String qName, Attributes atts)
	throws SAXException
	{
		super.startElement(namespaceURI, localName, qName, atts);
		doStartElement(namespaceURI, localName, qName, atts);
		// Reset after the hook, so any parent text that came before this child start tag is
		// dropped.
		characters = new StringBuilder();
	}

	public void endElement(String namespaceURI, String localName, String qName)
	throws SAXException {
		super.endElement(namespaceURI, localName, qName);
		doCharacters();
		doEndElement(namespaceURI, localName, qName);
	}

	public void endDocument()
	throws SAXException {
		super.endDocument();
		success = !getErrors().hasErrors();
	}

	public void characters(char[] ch, int start, int length)
	throws SAXException {
		super.characters(ch, start, length);
		characters.append(ch, start, length);
	}

	protected void doCharacters() {
		// inError is cleared at the end of any of the four error tags, so text after, say, the
		// ErrorMessage end tag is not routed until another error start tag.
		if (inError) {
			ResponseErrorHandler.handleErrorCharacter(characters.toString(), errors);
		}
		doCharacters(path.toString());
	}

	protected void doCharacters(String path) {}


	/**
	 * Handle errors. On error tag we should start looking for error messages.
	 */
	protected void doStartElement(String namespaceURI, String localName, String name, Attributes atts)
	throws SAXException {
		if (ResponseErrorHandler.isErrorTag(localName)){
			inError = true;
			ResponseErrorHandler.handleErrorStartElement(namespaceURI, localName, name, atts, errors);
		}
		path.append("/" + localName);
	}

	protected void doEndElement(String namespaceURI, String localName, String name)
	throws SAXException {
		if (ResponseErrorHandler.isErrorTag(localName)){
			ResponseErrorHandler.handleErrorEndElement(namespaceURI, localName, name, errors);
			inError = false;
		}
		// Removes the last "/name" and everything after it, e.g. "/Response/Tab" ending Tab leaves
		// "/Response".
		int index = path.lastIndexOf("/" + localName);
		if (index != -1) {
			path.delete(index, path.length());
		}
	}

}
