/*
 * Builds a Configuration from a response while the tab base class still parses any Tab elements in
 * the same stream. Parameter elements are matched by their Key attribute, and their Value
 * attribute is stored at start-tag time. Other known elements set an in_ flag at start, have their
 * buffered text converted in doCharacters, and clear the flag in doEndElement. getResult belongs
 * after parsing, since it checks the errors collected during the parse.
 */
package com.garridex.webrequest.responsereader.xml;

import com.garridex.webrequest.RequestException;
import com.garridex.webrequest.config.Configuration;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class ConfigContentHandler extends TabContentResponseHandlerBase implements IResponseHandler<Configuration> {

	/**
	 * Filled in place during parsing; getResult hands back this same instance.
	 */
	public Configuration config = new Configuration();

	/**
	 * Returns the result.
	 * @return The parsed result.
	 */
	@Override
	public Configuration getResult() throws RequestException {
		// Any recorded error element, even one with no message, fails the whole result with a
		// RequestException.
		if (getErrors().getSize() > 0) {
			throw new RequestException("Error in configuration");
		}
		return config;
	}

	@Override
	protected void doStartElement(String uri, String localName, String name, Attributes attributes)
			throws SAXException {
		// Called first so the path, error state and tab handling see every element before this
		// class does.
		super.doStartElement(uri, localName, name, attributes);
		if (localName.equals("Parameter")) {
			String key = attributes.getValue("Key");
			String value = attributes.getValue("Value");
			// Keys are compared case-sensitively and unlisted keys are ignored; a repeated key
			// overwrites the earlier value.
			if (key.equals("ContactUsURL")) {
				config.setContactUsUrl(value);
			} else if (key.equals("EulaURL")) {
				config.setEulaUrl(value);
			} else if (key.equals("ImageHandlerURL")) {
				config.setImageHandlerUrl(value);
			} else if (key.equals("PartnerProxyHandlerURL")) {
				config.setPartnerProxyHandlerUrl(value);
			} else if (key.equals("PasswordRetrievalURL")) {
				config.setPasswordRetrivalUrl(value);
			} else if (key.equals("PurchaseURL")) {
				config.setPurchaseUrl(value);
			} else if (key.equals("RegistrationPageURL")) {
				config.setRegistrationUrl(value);
			} else if (key.equals("ThankYouURL")) {
				config.setThankYouUrl(value);
			} else if (key.equals("Version")) {
				config.setVersion(value);
			} else if (key.equals("WebsiteURL")) {
				config.setWebsiteUrl(value);
			} else if (key.equals("WebstoreProxyURL")) {
				config.setWebstoreProxyUrl(value);
			} else if (key.equals("WebstoreURL")) {
				config.setWebStoreUrl(value);
			} else if (key.equals("SocialURL")) {
				config.setSocialUrl(value);
			} else if (key.equals("SocialAuthorizationURL")) {
				config.setSocialAuthorizationUrl(value);
			} else if (key.equals("SocialDiscoveryURL")) {
				config.setSocialDiscoveryUrl(value);
			}  else if (key.equals("FirstTimeUXURL")) {
				config.setFirstTimeUXUrl(value);
			} 
		} else if (localName.equals("HasBillingInfo")) {
			this.in_hasbillinginfo = true;
		} else if (localName.equals("Currency")) {
			this.in_currency = true;
		} else if (localName.equals("ApplicationSupportStatus")) {
			this.in_applicationSupportStatus = true;
		} else if (localName.equals("ApplicationUpgradeName")) {
			this.in_applicationUpgradeName = true;
		} else if (localName.equals("ApplicationUpgradeVersion")) {
			this.in_applicationUpgradeVersion = true;
		} else if (localName.equals("UpdateURL")) {
			this.in_updateUrl = true;
		} else if (localName.equals("DownloadSizeInBytes")) {
			this.in_downloadSizeInBytes = true;
		} else if (localName.equals("UpdateImageURL")) {
			this.in_updateImageURL = true;
		} else if (localName.equals("DeviceAttributes")) {
			this.in_deviceAttributes = true;
		}
	}

	/**
	 * Each flag is true between its element's start and end tag, and doCharacters runs while it is
	 * still set because endElement calls it before doEndElement.
	 */
	private boolean in_currency;
	private boolean in_hasbillinginfo;
	private boolean in_applicationSupportStatus;
	private boolean in_updateUrl;
	private boolean in_applicationUpgradeName;
	private boolean in_applicationUpgradeVersion;
	private boolean in_downloadSizeInBytes;
	private boolean in_updateImageURL;
	private boolean in_deviceAttributes;

	@Override
	protected void doCharacters() {
		// Chained first so error text and tab fields are handled before configuration values.
		super.doCharacters();
		// Only the first set flag in this order is used; if DeviceAttributes has child elements,
		// each child end tag also lands here and the last call wins.
		if (in_hasbillinginfo) {
			// Boolean.parseBoolean yields true only for "true" in any case, so "1" or "yes" gives
			// false.
			config.setBillingInfoAvailable(Boolean.parseBoolean(characters.toString()));
		} else if (in_currency) {
			config.setCurrency(characters.toString());
		} else if (in_applicationSupportStatus) {
			// Integer.parseInt and Long.parseLong throw NumberFormatException on non-numeric or
			// empty text; it escapes the parse, and ResponseReader then logs it and returns null.
			config.setApplicationSupportStatus(Integer.parseInt(characters.toString()));
		} else if (in_updateUrl) {
			config.setUpdateUrl(characters.toString());
		} else if (in_applicationUpgradeName) {
			config.setApplicationUpgradeName(characters.toString());
		} else if (in_applicationUpgradeVersion) {
			config.setApplicationUpgradeVersion(characters.toString());
		} else if (in_updateImageURL) {
			config.setUpdateImageURL(characters.toString());
		} else if (in_downloadSizeInBytes) {
			config.setDownloadSizeInBytes(Long.parseLong(characters.toString()));
		} else if (in_deviceAttributes) {
			config.setDeviceAttributes(characters.toString());
		}
	}

	@Override
	protected void doEndElement(String uri, String localName, String name) throws SAXException {
		super.doEndElement(uri, localName, name);
		// Parameter needs no flag here because its values come entirely from attributes.
		if (localName.equals("HasBillingInfo")) {
			this.in_hasbillinginfo = false;
		} else if (localName.equals("Currency")) {
			this.in_currency = false;
		} else if (localName.equals("ApplicationSupportStatus")) {
			this.in_applicationSupportStatus = false;
		} else if (localName.equals("ApplicationUpgradeName")) {
			this.in_applicationUpgradeName = false;
		} else if (localName.equals("ApplicationUpgradeVersion")) {
			this.in_applicationUpgradeVersion = false;
		} else if (localName.equals("UpdateURL")) {
			this.in_updateUrl = false;
		} else if (localName.equals("UpdateImageURL")) {
			this.in_updateImageURL = false;
		} else if (localName.equals("DownloadSizeInBytes")) {
			this.in_downloadSizeInBytes = false;
		} else if (localName.equals("DeviceAttributes")) {
			this.in_deviceAttributes = false;
		}
	}
}
