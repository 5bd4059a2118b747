/*
 * Lets callers count, read and refresh items in one way, whether the list is driven by a
 * BaseAdapter or by a RecyclableBaseAdapter. Each constructor fills one field and leaves the other
 * null, and every method tries baseAdapter first.
 */
package com.solvelin.appsupport.adapter.recyclable;

import android.widget.BaseAdapter;

import androidx.recyclerview.widget.RecyclerView;

public class AdapterWrapper {
	BaseAdapter baseAdapter;
	RecyclableBaseAdapter<?, ?> recyclerAdapter;
	
	public AdapterWrapper(BaseAdapter baseAdapter) {
		// A null adapter is rejected here, so a wrapper built by either constructor holds one
		// adapter.
		if (baseAdapter == null)
			throw new Error("Invalid baseAdapter=" + baseAdapter);
		this.baseAdapter = baseAdapter;
	}
	
	public AdapterWrapper(RecyclableBaseAdapter<?, ?> recyclerAdapter) {
		if (recyclerAdapter == null)
			throw new Error("Invalid recyclerAdapter=" + recyclerAdapter);
		this.recyclerAdapter = recyclerAdapter;
	}
	
	public int getCount() {
		if (baseAdapter != null)
			return baseAdapter.getCount();
		if (recyclerAdapter != null)
			return recyclerAdapter.getItemCount();
		// Reached only when both fields are null.
		return 0;
	}
	
	public Object getItem(int i) {
		if (baseAdapter != null)
			return baseAdapter.getItem(i);
		if (recyclerAdapter != null)
			return recyclerAdapter.getItem(i);
		return null;
	}
	
	public void notifyDataSetChanged() {
		if (baseAdapter != null)
			baseAdapter.notifyDataSetChanged();
		else if (recyclerAdapter != null)
			recyclerAdapter.notifyDataSetChanged();
	}
	
	public BaseAdapter getBaseAdapter() {
		return baseAdapter;
	}
	
	/**
	 * Null when this wrapper was built around a BaseAdapter.
	 */
	public RecyclerView.Adapter<?> getRecyclerAdapter() {
		return recyclerAdapter;
	}
	
	public Object getAdapter() {
		if (baseAdapter != null)
			return baseAdapter;
		if (recyclerAdapter != null)
			return recyclerAdapter;
		return null;
	}
	
}
