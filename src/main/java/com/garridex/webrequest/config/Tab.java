package com.garridex.webrequest.config;

import java.util.ArrayList;
import java.util.List;

/**
 * One node in a tab tree. A child keeps parentTab, and the parent lists the child in subTabs.
 */
public class Tab {
	String name;
	String displayTitle;
	String imageID ;
	int updateFrequency;
	int numToDownload;
	int maxSize;
	boolean isDefault;
	boolean isContentPushedByUser;
	
	List<Tab> subTabs = new ArrayList<Tab>();
	/**
	 * These defaults, 1 and 2, hold until the setters are called.
	 */
	int tabType = 1;
	int browseTabType = 2;
	int totalResults;
	Tab parentTab;

	/**
	 * Creates a root tab with no parent.
	 */
	public Tab() {
	}
	
	/**
	 * The child is added to the parent's list at once, before any of its fields are set. Calling
	 * new Tab(p) twice adds two entries. A null parent makes a root.
	 */
	public Tab(Tab parent) {
		this.parentTab = parent;
		if (parent != null){
			parent.addSubtab(this);
		}
	}

	/**
	 * Returns the display title, which is null until setDisplayTitle is called.
	 */
	public String toString() {
		return getDisplayTitle();
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param isDefault
	 *            the isDefault to set
	 */
	public void setDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	/**
	 * @param maxSize
	 *            the maxSize to set
	 */
	public void setMaxSize(int maxSize) {
		this.maxSize = maxSize;
	}

	/**
	 * @param updateFrequency
	 *            the updateFrequency to set
	 */
	public void setUpdateFrequency(int updateFrequency) {
		this.updateFrequency = updateFrequency;
	}

	/**
	 * @param numToDownload
	 *            the numToDownload to set
	 */
	public void setNumToDownload(int numToDownload) {
		this.numToDownload = numToDownload;
	}

	/**
	 * @param isContentPushedByUser
	 *            the isContentPushedByUser to set
	 */
	public void setContentPushedByUser(boolean isContentPushedByUser) {
		this.isContentPushedByUser = isContentPushedByUser;
	}

	/**
	 * @param displayTitle
	 *            the displayTitle to set
	 */
	public void setDisplayTitle(String displayTitle) {
		this.displayTitle = displayTitle;
	}

	/**
	 * @param imageId
	 *            the imageId to set
	 */
	public void setImageId(String imageId) {
		this.imageID = imageId;
	}

	/**
	 * @param totalResults
	 *            the totalResults to set
	 */
	public void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}

	/**
	 * @param browseTabType
	 *            the browseTabType to set
	 */
	public void setBrowseTabType(int browseTabType) {
		this.browseTabType = browseTabType;
	}

	/**
	 * @param tabType
	 *            the tabType to set
	 */
	public void setTabType(int tabType) {
		this.tabType = tabType;
	}

	/**
	 * Does not set the added tab's parentTab; only the Tab(Tab) constructor links both ways.
	 * Duplicates are not rejected.
	 */
	public void addSubtab(Tab tab) {
		subTabs.add(tab);
	}
	
	/**
	 * @return the displayTitle
	 */
	public String getDisplayTitle() {
		return displayTitle;
	}
	
	
	public Tab getParent() {
		return parentTab;
	}
}
