package com.garridex.otaupdater;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * Lists MenuItem rows by their titles; a row is enabled as its MenuItem says.
 */
public class MenuAdapter extends ArrayAdapter<MenuItem> {

	public MenuAdapter(Context context, int resource, List<MenuItem> items) {
		super(context, resource, items);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItem(position).isEnabled();
	}
}
