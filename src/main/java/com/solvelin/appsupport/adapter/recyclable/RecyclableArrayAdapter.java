/*
 * Serves RecyclerView items from a list held by reference, leaving view holder creation and
 * binding to subclasses.
 */
package com.solvelin.appsupport.adapter.recyclable;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

/**
 * Recyclable adapter backed by an {@link ArrayList}
 */
public abstract class RecyclableArrayAdapter<T, VH extends RecyclerView.ViewHolder>
	extends RecyclableBaseAdapter<T, VH>
{
	
	/**
	 * Underlying list structure
	 */
	protected ArrayList<T> items;
	
	public RecyclableArrayAdapter() {
		super();
	}
	
	public RecyclableArrayAdapter(ArrayList<T> items) {
		super();
		this.items = items;
	}
	
	@Override
	public int getItemCount() {
		// With no list set, the count is 0, but getItem still needs a list and a position from 0
		// to size-1.
		return items != null ? items.size() : 0;
	}
	
	@Override
	public T getItem(int position) {
		return items.get(position);
	}
	
}
