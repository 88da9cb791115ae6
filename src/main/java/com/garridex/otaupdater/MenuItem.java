/*
 * Holds a menu entry's title and its enabled and sub-item flags, fixed at construction with no
 * setters; toString supplies the title as display text.
 */
package com.garridex.otaupdater;

public class MenuItem {
    private String mTitle;
    private boolean mIsEnabled, mIsSubItem;

    public MenuItem(String title, boolean isEnabled, boolean isSubItem){
        this.mTitle = title;
        this.mIsEnabled = isEnabled;
        this.mIsSubItem = isSubItem;
    }

    public boolean isEnabled(){
        return mIsEnabled;
    }

    public boolean isSubItem(){
        return mIsSubItem;
    }

    @Override
    public String toString() {
        // Returns null when the item was built with a null title.
        return mTitle;
    }
}
