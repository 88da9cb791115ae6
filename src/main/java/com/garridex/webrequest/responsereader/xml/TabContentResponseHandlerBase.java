/*
 * Builds a tree of Tab objects from nested Tab elements, keeping the first one as rootTab.
 * currentTab moves down on each Tab start and back up via getParent on each Tab end. Tab
 * attributes are read at start-tag time, while child elements such as Name or MaxSize set an in_
 * flag whose buffered text doCharacters converts onto currentTab. ConfigContentHandler extends
 * this package-private class and chains each hook to it.
 */
package com.garridex.webrequest.responsereader.xml;

import com.garridex.webrequest.config.Tab;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class TabContentResponseHandlerBase extends BaseResponseHandler {

	/**
	 * True from the root Tab start until the root Tab ends; it stays set while nested tabs close.
	 */
	private boolean in_tab;
    private boolean in_name;
    private boolean in_displayTitle;
    private boolean in_imageId;
    private boolean in_isDefault;
    private boolean in_maxSize;
    private boolean in_updateFrequencyMin;
    private boolean in_numToDownload;
    private boolean in_isContentPushedByUser;
    private boolean in_totalResults;
    /**
     * The first Tab created; null until one is seen.
     */
    protected Tab rootTab;
	/**
	 * The tab whose fields are being filled; its parent is the tab that encloses it.
	 */
	protected Tab currentTab;
    
   	public TabContentResponseHandlerBase()
   	{
   		super();
   	}
   	
    @Override
    protected void doStartElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
    	super.doStartElement(namespaceURI, localName, qName, atts);
        if (localName.equals("Tab"))
        {
        	this.in_tab = true;
        	// The enclosing tab is passed in: for a Tab with TabID "a" holding one with TabID "b",
        	// b gets a as parent and only a becomes rootTab.
        	Tab tab = new Tab(currentTab);
            if (currentTab == null) {
				rootTab = tab;
			}
            currentTab = tab;
            // TabID sets the name first, and a Name child element later replaces it.
            currentTab.setName(atts.getValue("TabID"));
            if (atts.getValue("BrowseTabType") != null) {
            	// The type attributes are optional, but when present they must be integer text or
            	// parsing fails.
            	currentTab.setBrowseTabType(Integer.parseInt(atts.getValue("BrowseTabType")));
			}
            if (atts.getValue("TabType") != null) {
            	currentTab.setTabType(Integer.parseInt(atts.getValue("TabType")));
			}
        }
        else if (localName.equals("TotalResults"))
        {
        	this.in_totalResults = true;
        }
        else if (localName.equals("Name"))
        {
            this.in_name = true;
        }
        else if (localName.equals("DisplayTitle"))
        {
            this.in_displayTitle = true;
        }
        else if (localName.equals("ImageID"))
        {
            this.in_imageId = true;
        }
        else if (localName.equals("IsDefault"))
        {
            this.in_isDefault = true;
        }
        else if (localName.equals("MaxSize"))
        {
        	this.in_maxSize = true;
        }
        else if (localName.equals("UpdateFrequencyMin"))
        {
        	this.in_updateFrequencyMin = true;
        }
        else if (localName.equals("NumToDownload"))
        {
        	this.in_numToDownload = true;
        }
        else if (localName.equals("IsContentPushedByUser"))
        {
        	this.in_isContentPushedByUser = true;
        }
    }
    
    @Override
    protected void doCharacters() {
    	super.doCharacters();
    	String chars = characters.toString();
    	// Empty text is skipped, so an empty element leaves the tab's default value rather than
    	// failing parseInt.
    	if (chars.length() == 0) {
    		return;
    	}
    	// TotalResults is checked before in_tab, so it applies to currentTab even outside an open
    	// tab, and it is ignored when no tab has been seen.
    	if (in_totalResults)
    	{
    		int totalResults = Integer.parseInt(chars);
    		if (currentTab!= null) {
    			currentTab.setTotalResults(totalResults);
			}
    	}
    	else if (in_tab)
    	{
    		// Only the first set flag applies; currentTab is non-null here because in_tab is only
    		// ever set right after currentTab is assigned.
    		if (this.in_name)
    			currentTab.setName(chars);
    		else if (in_displayTitle)
    			currentTab.setDisplayTitle(chars);
    		else if (in_imageId)
    			currentTab.setImageId(chars);
    		else if (this.in_isDefault)
    			currentTab.setDefault(Boolean.parseBoolean(chars));
    		else if (in_maxSize)
    			currentTab.setMaxSize(Integer.parseInt(chars));
    		else if (in_updateFrequencyMin)
    			currentTab.setUpdateFrequency(Integer.parseInt(chars));
    		else if (in_numToDownload)
    			currentTab.setNumToDownload(Integer.parseInt(chars));
    		else if (in_isContentPushedByUser)
    			currentTab.setContentPushedByUser(Boolean.parseBoolean(chars));
    		else if (in_totalResults)
    			currentTab.setTotalResults(Integer.parseInt(chars));
    	}
    }
    
    @Override
    protected void doEndElement(String namespaceURI, String localName, String qName) throws SAXException {
    	super.doEndElement(namespaceURI, localName, qName);
        if (localName.equals("Tab"))
        {
        	// Closing the root keeps currentTab on it, so a later top-level Tab is created with
        	// the root as its parent.
        	if (currentTab == rootTab) {
        		this.in_tab= false;
			} else {
	            if (currentTab != null) {
					// Moves back to the enclosing tab, e.g. ending b in the a/b example restores a
					// as currentTab.
					currentTab = currentTab.getParent();
				}
			}
        }
        else if (localName.equals("Name"))
        {
            this.in_name = false;
        }
        else if (localName.equals("DisplayTitle"))
        {
            this.in_displayTitle = false;
        }
        else if (localName.equals("ImageID"))
        {
            this.in_imageId = false;
        }
        else if (localName.equals("IsDefault"))
        {
            this.in_isDefault = false;
        }
        else if (localName.equals("MaxSize"))
        {
        	this.in_maxSize = false;
        }
        else if (localName.equals("UpdateFrequencyMin"))
        {
        	this.in_updateFrequencyMin = false;
        }
        else if (localName.equals("NumToDownload"))
        {
        	this.in_numToDownload = false;
        }
        else if (localName.equals("IsContentPushedByUser"))
        {
        	this.in_isContentPushedByUser = false;
        }
        else if (localName.equals("TotalResults"))
        {
        	this.in_totalResults = false;
        }
    }
	
}
