/*
 * Holds a fixed, in-memory list of app versions, each storing Android string resource ids for its
 * version number, title and feature notes. The constructor fills the list once, and lookups scan
 * it by index.
 */
package com.garridex.otaupdater;

import java.util.List;
import java.util.Vector;

public class VersionManager {
	private List<Version> mVersions;
	
	public VersionManager() {
		mVersions = new Vector<Version>();
		// The first version gets index 2, so only getVersionForIndex(2) finds it.
		Version firstVersion = new Version(2, R.string.version_100, R.string.version_100_title);
		firstVersion.addNewFeature(R.string.new_feature_100_1);
		mVersions.add(firstVersion);
	}
	
	public List<Version> getVersions() {
		return mVersions;
	}
	
	/**
	 * Scans in list order and returns the first match, or null when no index matches, e.g. 1.
	 */
	public Version getVersionForIndex(int index) {
		for (Version v : mVersions) {
			if (v.getIndex() == index)
				return v;
		}
		return null;
	}
	
	/**
	 * Non-static inner class, so each Version needs an enclosing VersionManager instance.
	 */
	public class Version {
		private int mIndex;
		private int mVersionNum;
		private int mTitle;
		private List<Integer> mBugFixes;
		private List<Integer> mNewFeatures;
	
		public Version(int index, int versionNum, int title) {
			mIndex = index;
			mVersionNum = versionNum;
			mTitle = title;
			mBugFixes = new Vector<Integer>();
			mNewFeatures = new Vector<Integer>();
		}
		
		public void addNewFeature(int newFeature) {
			mNewFeatures.add(newFeature);
		}
		
		public int getIndex() {
			return mIndex;
		}
		
		public int getVersionNum() {
			return mVersionNum;
		}
		
		public int getTitle() {
			return mTitle;
		}
		
		public List<Integer> getBugFixes() {
			return mBugFixes;
		}
		
		public List<Integer> getNewFeatures() {
			return mNewFeatures;
		}	
	}
}
