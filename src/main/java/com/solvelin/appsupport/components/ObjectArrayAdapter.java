package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ArrayAdapter that uses the text of CharSequence items as is and routes every other item through
 * the overridable getLabel.
 */
public class ObjectArrayAdapter<T> extends ArrayAdapter<T>
{
	// Constructors
	
	public ObjectArrayAdapter(Context context, int resource)
	{
		// A textViewResourceId of 0 means the whole row layout must itself be a TextView.
		this(context, resource, 0, new ArrayList<T>());
	}
	
	public ObjectArrayAdapter(Context context, int resource, int textViewResourceId)
	{
		this(context, resource, textViewResourceId, new ArrayList<T>());
	}
	
	public ObjectArrayAdapter(Context context, int resource, T[] objects)
	{
		// Arrays.asList is fixed-size, so add, remove and clear on this adapter throw
		// UnsupportedOperationException.
		this(context, resource, 0, Arrays.asList(objects));
	}
	
	public ObjectArrayAdapter(Context context, int resource, int textViewResourceId, T[] objects)
	{
		this(context, resource, textViewResourceId, Arrays.asList(objects));
	}
	
	public ObjectArrayAdapter(Context context, int resource, List<T> objects)
	{
		this(context, resource, 0, objects);
	}
	
	public ObjectArrayAdapter(Context context, int resource, int textViewResourceId, List<T> objects)
	{
		super(context, resource, textViewResourceId, objects);
		inflater = LayoutInflater.from(context);
		this.resource = resource;
		this.textViewResourceId = textViewResourceId;
	}
	
	
	// IMPLEMENTATION
	
	LayoutInflater inflater;
	int resource, textViewResourceId;
	
	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		// The drop-down uses the same layout as the main view, so any separately set drop-down
		// resource has no effect here.
		return createViewFromResource(inflater, position, convertView, parent, resource);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return createViewFromResource(inflater, position, convertView, parent, resource);
	}
	
	
	// INTERNAL METHODS
	
	/**
	 * Creates a new view for an item in the list using the specified layout
	 * resource. This implementation reuses the view given by convertView (if not
	 * null) and returns it after setting the item's text.
	 *  @param inflater
	 *            The LayoutInflater used to inflate the layout file
	 * @param position
	 *            The index of the item for which a view is requested
	 * @param convertView
	 *            The view to reuse if possible
	 * @param parent
	 *            The parent that this view will eventually be attached to
	 * @param resource
	 *            The layout resource to inflate
	 */
	protected View createViewFromResource(LayoutInflater inflater, int position, View convertView, ViewGroup parent, int resource)
	{
		View view;
		TextView text;
		
		// convertView is reused without checking its layout, which assumes a single view type.
		if(convertView == null)
			view = inflater.inflate(resource, parent, false);
		else
			view = convertView;
		
		try
		{
			if(textViewResourceId == 0)
				//  If no custom field is assigned, assume the whole resource is a TextView
				text = (TextView) view;
			else
			{
				//  Otherwise, find the TextView field within the layout
				text = (TextView) view.findViewById(textViewResourceId);
				
				if(text == null)
					throw new RuntimeException("Failed to find view with ID " +
							getContext().getResources().getResourceName(textViewResourceId) +
							" in item layout");
			}
		}
		catch(ClassCastException e)
		{
			Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
			throw new IllegalStateException(
					"ArrayAdapter requires the resource ID to be a TextView", e);
		}
		
		T item = getItem(position);
		// CharSequence items are set directly so their spans are kept.
		if(item instanceof CharSequence)
			text.setText((CharSequence) item);
		else
			text.setText(getLabel(item));
		
		return view;
	}
	
	/** override it */
	protected String getLabel(T item)
	{
		// A null item throws NullPointerException here.
		return item.toString();
	}
}
