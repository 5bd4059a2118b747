/*
 * Binds LanguageItem entries to the platform's two-line list row and gives the drop-down list the
 * same rows as the selected view.
 */
package com.solvelin.appsupport.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.solvelin.appsupport.adapter.item.LanguageItem;

import java.util.ArrayList;

/**
 * Spinner adapter showing each language's title over its subtitle.
 */
public class LocalesAdapter extends ArrayAdapter<LanguageItem> {

	public LocalesAdapter(Context context, ArrayList<LanguageItem> items) {
		super(context, android.R.layout.simple_list_item_2, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as is; otherwise one is inflated using parent for layout
		// parameters but not attached, because the list attaches it.
		View v = convertView != null ? convertView
			: LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
		// The title is read with no null check, so a null entry in items throws here.
		LanguageItem item = getItem(position);
		((TextView) v.findViewById(android.R.id.text1)).setText(item.title);
		((TextView) v.findViewById(android.R.id.text2)).setText(item.subtitle);
		return v;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent);
	}
}
