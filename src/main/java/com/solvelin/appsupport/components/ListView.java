package com.solvelin.appsupport.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.solvelin.appsupport.helper.AH;
import com.zalvotec.debug.DIM;

/**
 * Holds either a vertical ScrollView or a HorizontalScrollView (the other stays null), wrapping
 * one LinearLayout that holds the items. Later methods branch on which scroll view is non-null.
 */
public class ListView<T extends View> extends RelativeLayout
{
	// CONSTRUCTOR
	
	public ListView(Context context)
	{
		// Defaults to a horizontally scrolling, non-centered list.
		this(context, null);
	}
	public ListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context, attrs, true, false, false);
	}
	public ListView(Context context, AttributeSet attrs, boolean isHorizontalOrientation, boolean isVerticalScroll, boolean isCentered)
	{
		super(context, attrs);
		init(context, attrs, isHorizontalOrientation, isVerticalScroll, isCentered);
	}
	
	
	// INTERNAL METHODS
	
	protected Context context;
	protected LinearLayout ll;
	private ScrollView scrollViewV;
	private HorizontalScrollView scrollViewH;
	/**  True: vertical, false: horizontal */
	boolean isVerticalScroll;
	
	float maxClickMovePx = 0;
	protected void init(Context context, AttributeSet attrs, boolean isHorizontalOrientation, boolean isVerticalScroll, boolean isCentered)
	{
		// 2dp in pixels; at density 3 this is 6px. Smaller moves between touch events are not
		// treated as a drag.
		maxClickMovePx = DIM.px(context, 2f);
		this.context = context;
		this.isVerticalScroll = isVerticalScroll;
		
		if(isVerticalScroll)
		{
			setGravity(Gravity.CENTER_HORIZONTAL);
			scrollViewV = new ScrollView(context);
			scrollViewV.setVerticalScrollBarEnabled(true);
			scrollViewV.setVerticalFadingEdgeEnabled(false);
			addView(scrollViewV, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			// Fill-viewport stretches the content to the viewport, so gravity can center items
			// that do not fill it.
			if(isCentered)
				scrollViewV.setFillViewport(true);
		}
		else
		{
			setGravity(Gravity.CENTER_VERTICAL);
			scrollViewH = new HorizontalScrollView(context);
			scrollViewH.setHorizontalScrollBarEnabled(false);
			scrollViewH.setHorizontalFadingEdgeEnabled(false);
			addView(scrollViewH, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			if(isCentered)
				scrollViewH.setFillViewport(true);
		}
		
		ll = new LinearLayout(context);
		// Stops items of different heights from being shifted to line up text baselines.
		ll.setBaselineAligned(false);
		
		if(isVerticalScroll)
		{
			ll.setOrientation(LinearLayout.VERTICAL);
			scrollViewV.addView(ll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ll.setGravity(isCentered ? Gravity.CENTER : Gravity.CENTER_HORIZONTAL);
		}
		else
		{
			ll.setOrientation(LinearLayout.HORIZONTAL);
			scrollViewH.addView(ll, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			ll.setGravity(isCentered ? Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM : Gravity.BOTTOM);
		}
	}
	
	@Override
	public void scrollTo(int x, int y)
	{
		if(scrollViewH != null)
		{
			AH.setWH(scrollViewH, -1f, -2f);
			scrollViewH.scrollTo(x, y);
		}
		else if(scrollViewV != null)
			scrollViewV.scrollTo(x, y);
	}
	
	@Override
	public void scrollBy(int x, int y)
	{
		if(scrollViewH != null)
			scrollViewH.scrollBy(x, y);
		else if(scrollViewV != null)
			scrollViewV.scrollBy(x, y);
	}
	
	public void selectItem(View clickedView)
	{
		int idx = ll.indexOfChild(clickedView);
		selectItem(idx);
	}
	
	public void selectItem(int index)
	{
		selectItem(index, true);
	}
	
	public void selectItem(int index, boolean scroll)
	{
		// A negative index, such as -1 from selectItem(View) with a view not in the list, matches
		// no child and deselects every item.
		if(index >= getItemsCount())
			return;
		
		View itemSelect = null;
		
		for(int i = 0; i < ll.getChildCount(); i++)
		{
			View v = ll.getChildAt(i);
			if(i == index)
				itemSelect = v;
			// Clears every other item, so at most one item is selected.
			v.setSelected(v == itemSelect);
		}
		
		if(scroll && itemSelect != null)
		{
			if(scrollViewV != null)
			{
				// vertical
				int itemH = itemSelect.getMeasuredHeight();
				int delta = itemSelect.getTop() - getHeight() / 2 + itemH / 2;
				scrollViewV.smoothScrollTo(scrollViewV.getScrollX(), delta);
			}
			else
			{
				// horizontal
				int itemW = itemSelect.getMeasuredWidth();
				// Centers the item. For left 300, width 100 and view width 400: 300 - 200 + 50 =
				// 150, so the item's center at 350 ends up at 200, the middle.
				int delta = itemSelect.getLeft() - getWidth() / 2 + itemW / 2;
				scrollViewH.smoothScrollTo(delta, getScrollX());
			}
		}
	}
	
	public void addItem(View v)
	{
		addItem(v, getItemsCount());
	}
	
	public void addItem(View v, int index)
	{
		ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(-2, -2);
		// Every item gets a 2dp bottom margin and wraps its content.
		p.bottomMargin = DIM.px(2f);
		
		ll.addView(v, index, p);
		
		// Margins are read back after addView. Only items added after setMargins get the current
		// margins; earlier items keep the old ones.
		ViewGroup.MarginLayoutParams p2 = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
		p2.leftMargin = itemMarginBefore;
		p2.rightMargin = itemMarginAfter;
	}
	
	public void removeAllItems()
	{
		ll.removeAllViews();
	}
	
	public int getItemsCount()
	{
		return ll != null ? ll.getChildCount() : 0;
	}
	
	@SuppressWarnings("unchecked")
	public T getItemAt(int index)
	{
		return (T) ll.getChildAt(index);
	}
	
	public int indexOfItem(View item)
	{
		int idx = ll.indexOfChild(item);
		if(idx > -1)
			return idx;
		else
			return -1;
	}
	
	float lastEventX, lastEventY;
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event)
	{
		// a drag towards a side that can no longer scroll is taken over by this view
		if(scrollViewH != null)
		{
			float eventX = event.getRawX();
			float diffX = eventX - lastEventX;
			
			// Moves shorter than maxClickMovePx are ignored. diffX < 0 (finger moving left) checks
			// whether content can still scroll right; if it cannot, returning true takes the
			// gesture from the scroll view.
			if(event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(diffX) >= maxClickMovePx)
				if(!scrollViewH.canScrollHorizontally(diffX < 0 ? 1 : -1))
					return true;
			// Updated on every event, so the difference is measured from the previous event, not
			// from where the gesture started.
			lastEventX = eventX;
		}
		else if(scrollViewV != null)
		{
			float eventY = event.getRawY();
			float diffY = eventY - lastEventY;
			
			if(event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(diffY) >= maxClickMovePx)
				if(!scrollViewV.canScrollVertically(diffY < 0 ? 1 : -1))
					return true;
			lastEventY = eventY;
		}
		return super.onInterceptTouchEvent(event);
	}
	
	/**
	 * Sets a transparent border around each item.
	 * Each item (this includes the item at the beginning/head of list as well as the one at the end) will have a margin of spacing/2 to the outer side.
	 * Each item inside the list will have a margin of spacing/2 to the correspondent items (left/right or top/bottom).
	 * eg: [ itemL itemR ]
	 */
	public void setSpacing(int spacing)
	{
		// Integer division: a spacing of 5 gives 2 on each side.
		setMargins(spacing / 2);
	}
	
	/**
	 * Sets a transparent border around each item. Both the sides will be the same size.
	 * Each item (this includes the item at the beginning/head of list as well as the one at the end) will have a margin of margin to the outer side.
	 * eg: [ itemL ] or [ itemL itemR ]
	 */
	public void setMargins(int marginBA)
	{
		setMargins(marginBA, marginBA);
	}
	
	protected int itemMarginBefore, itemMarginAfter;
	/**
	 * Sets a transparent border around each item. The sides may be different.
	 * Each item (this includes the item at the beginning/head of list as well as the one at the end) will have a margin of marginB or marginA to the outer side.
	 * eg: [ itemL ] or [ itemL itemR ]
	 */
	public void setMargins(int itemMarginBefore, int itemMarginAfter)
	{
		this.itemMarginBefore = itemMarginBefore;
		this.itemMarginAfter = itemMarginAfter;
		// Padding follows the scroll axis. Item margins are always left and right.
		if(isVerticalScroll)
			ll.setPadding(0, itemMarginBefore, 0, itemMarginAfter);
		else
			ll.setPadding(itemMarginBefore, 0, itemMarginAfter, 0);
	}
	
	
	// EVENTS
	
	public interface OnSizeChangeListener
	{
		void onSizeChanged(int newW, int newH, int oldW, int oldH);
	}
}
