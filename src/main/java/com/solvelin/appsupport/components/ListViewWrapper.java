/*
 * Gives one interface over either an AbsListView or a RecyclerView, chosen by the constructor
 * used, and forwards listener, adapter and choice-mode calls to the one that is set. RecyclerView
 * clicks are adapted through OnRecyclerItemTouchListener. Choice mode applies only to the
 * AbsListView case: with a RecyclerView, getChoiceMode returns 0 (CHOICE_MODE_NONE) and
 * setChoiceMode does nothing.
 */
package com.solvelin.appsupport.components;

import android.content.Context;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;

import androidx.recyclerview.widget.RecyclerView;

import com.solvelin.appsupport.components.helper.OnRecyclerItemTouchListener;

/** ListViewWrapper over a ListView in unified way. Works also with RecyclerView. Use OnRecyclerItemTouchListener for listeners */
public class ListViewWrapper
{
	/**
	 * Exactly one of these two fields is set, by whichever constructor was used.
	 */
	protected AbsListView absListView;
	protected RecyclerView recyclerView;
	
	public ListViewWrapper(AbsListView listView)
	{
		this.absListView = listView;
	}
	
	public ListViewWrapper(RecyclerView recycleView)
	{
		this.recyclerView = recycleView;
	}
	
	/**
	 * An AbsListView has its listeners replaced, but a RecyclerView gets another touch listener
	 * added on each call. The Context is used only in the RecyclerView branch.
	 */
	public void setOnTouchListeners(final Context c, final AdapterView.OnItemClickListener itemClickListener, final AdapterView.OnItemLongClickListener itemLongClickListener)
	{
		if(absListView != null)
		{
			absListView.setOnItemClickListener(itemClickListener);
			absListView.setOnItemLongClickListener(itemLongClickListener);
		}
		else if(recyclerView != null)
			recyclerView.addOnItemTouchListener(new OnRecyclerItemTouchListener(c, itemClickListener, itemLongClickListener));
	}
	
	/**
	 * Requires an AbsListView and calls setAdapter on the most specific known type.
	 */
	public void setAdapter(ListAdapter adapter)
	{
		if(absListView instanceof android.widget.ListView)
			((android.widget.ListView) absListView).setAdapter(adapter);
		else if(absListView instanceof GridView)
			((GridView) absListView).setAdapter(adapter);
		else
			absListView.setAdapter(adapter);
	}
	
	/**
	 * Requires the RecyclerView form of the wrapper.
	 */
	public void setAdapter(RecyclerView.Adapter<?> adapter)
	{
		recyclerView.setAdapter(adapter);
	}
	
	/**
	 * Dispatches on the runtime type, and ListAdapter is tested first. For example, an
	 * ArrayAdapter goes to the ListAdapter overload, while null or any other type throws
	 * IllegalArgumentException.
	 */
	public void setAdapter(Object adapter)
	{
		if(adapter == null)
			throw new IllegalArgumentException("invalid adapter=" + adapter);
		
		if(adapter instanceof ListAdapter)
			setAdapter((ListAdapter) adapter);
		else if(adapter instanceof RecyclerView.Adapter)
			setAdapter((RecyclerView.Adapter) adapter);
		else
			throw new IllegalArgumentException("unsupported adapter class: " + adapter.getClass());
	}
	
	public int getChoiceMode()
	{
		// Stays 0 when only a RecyclerView is wrapped.
		int r = 0;
		if(absListView != null)
		{
			if(absListView instanceof android.widget.ListView)
				r = ((android.widget.ListView) absListView).getChoiceMode();
			else if(absListView instanceof GridView)
				r = ((GridView) absListView).getChoiceMode();
			else
				r = absListView.getChoiceMode();
		}
		return r;
	}
	
	public void setChoiceMode(int choiceMode)
	{
		if(absListView != null)
		{
			if(absListView instanceof android.widget.ListView)
				((android.widget.ListView) absListView).setChoiceMode(choiceMode);
			else if(absListView instanceof GridView)
				((GridView) absListView).setChoiceMode(choiceMode);
			else
				absListView.setChoiceMode(choiceMode);
		}
	}
}
