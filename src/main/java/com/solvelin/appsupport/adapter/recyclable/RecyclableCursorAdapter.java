package com.solvelin.appsupport.adapter.recyclable;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Recyclable adapter backed by a {@link Cursor}; items are created on demand
 * and cached by position until the cursor is replaced.
 */
public abstract class RecyclableCursorAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclableBaseAdapter<T, VH> {
	
	// underlying list structure
	protected Cursor cursor;
	protected LongSparseArray<T> items = new LongSparseArray<>();
	
	@Override
	public int getItemCount() {
		return cursor != null ? cursor.getCount() : 0;
	}
	
	@Override
	public T getItem(int position) {
		if (cursor != null) {
			// Cached by position, so the cache stays valid only while the same cursor is in use.
			T item = items.get(position);
			if (item == null) {
				// The cursor is moved before getNewItem so the subclass reads this row.
				cursor.moveToPosition(position);
				item = getNewItem(cursor);
				items.put(position, item);
			}
			return item;
		}
		else
			return null;
	}
	
	/**
	 * Return new item when instance is not available in cache
	 *
	 * @param cursorAtPosition
	 *            the underlying cursor moved at this item
	 */
	public abstract T getNewItem(Cursor cursorAtPosition);
	
	public void setItems(Cursor cursor) {
		this.cursor = cursor;
		// Cleared before notifying so rebinding views cannot get items built from the previous
		// cursor.
		items.clear(); // clear because the cursor have new items, position to new item data
		notifyDataSetChanged();
	}
	
}
