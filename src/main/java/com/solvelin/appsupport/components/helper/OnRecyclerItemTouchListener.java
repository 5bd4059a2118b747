package com.solvelin.appsupport.components.helper;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Gives a RecyclerView the item click and long click listeners of an AdapterView. The listeners
 * get a null parent, the touched item view, its adapter position and its item id.
 */
public class OnRecyclerItemTouchListener implements RecyclerView.OnItemTouchListener
{
	private final GestureDetector gestureDetector;
	private RecyclerView recyclerView;

	public OnRecyclerItemTouchListener(Context context, final AdapterView.OnItemClickListener itemClickListener, final AdapterView.OnItemLongClickListener itemLongClickListener)
	{
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				View child = findChild(e);
				if(child != null && itemClickListener != null)
				{
					int position = recyclerView.getChildAdapterPosition(child);
					if(position != RecyclerView.NO_POSITION)
						itemClickListener.onItemClick(null, child, position, recyclerView.getChildItemId(child));
				}
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
				View child = findChild(e);
				if(child != null && itemLongClickListener != null)
				{
					int position = recyclerView.getChildAdapterPosition(child);
					if(position != RecyclerView.NO_POSITION)
						itemLongClickListener.onItemLongClick(null, child, position, recyclerView.getChildItemId(child));
				}
			}
		});
	}

	private View findChild(MotionEvent e)
	{
		return recyclerView != null ? recyclerView.findChildViewUnder(e.getX(), e.getY()) : null;
	}

	@Override
	public boolean onInterceptTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e)
	{
		recyclerView = rv;
		// The events still reach the item views; only the gestures are observed here.
		gestureDetector.onTouchEvent(e);
		return false;
	}

	@Override
	public void onTouchEvent(@NonNull RecyclerView rv, @NonNull MotionEvent e) { }

	@Override
	public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) { }
}
