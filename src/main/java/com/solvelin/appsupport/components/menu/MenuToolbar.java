/*
 * Toolbar that turns a MenuBuilder tree into its options menu, sized to fit its own width.
 * showMenu works out how many DIM.px(context, 48)-wide slots fit. expandMenu then inlines
 * expandable submenus while room remains, moves any overflow into a trailing MoreSubMenu and fixes
 * separator visibility, after which the menu is cleared and rebuilt from the builder.
 * showMenuAsync stores its arguments in fields, waits for onSizeChanged if the toolbar has no size
 * yet, inserts the toolbar into the holder and posts the build to run later on the view's queue.
 */
package com.solvelin.appsupport.components.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.helper.AH;
import com.solvelin.appsupport.helper.RH;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;

public class MenuToolbar extends Toolbar{
	
	public MenuToolbar(Context context){
		super(context);
	}
	
	public MenuToolbar(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public MenuToolbar(Context context, AttributeSet attrs, int defStyleAttr){
		super(context, attrs, defStyleAttr);
	}
	
	
	
	// MENU HELPERS ////////////////////////////////////////////////////
	
	
	
	// mtd ////////////////////////////////////////
	
	public static void collapseMenu(MenuBuilder mb){
		// Example with maxItems 4 and visible items a to f: a More menu is appended, giving 7
		// items. Then d, e and f are moved into it one by one at index 3, leaving a, b, c, More,
		// which is exactly 4 items. Hidden items stay where they are and only advance the index.
		if (mb.size() - mb.maxItems > 0){
			
			{ // insert/move MoreSubmenu at the end of the list
				ButtonMenu lastItem = mb.subitems.get(mb.size() - 1);
				MoreSubMenu moreMenu;
				if (lastItem instanceof MoreSubMenu)
					moreMenu = (MoreSubMenu)lastItem;
				else{
					moreMenu = new MoreSubMenu();
					mb.add(moreMenu);
				}
				
				int movedItemIndex = 0;
				// the index only advances past hidden items; removing shifts the next item into place
				for (int i = mb.maxItems - 1; i < mb.size() - 1; ){
					ButtonMenu item = mb.get(i);
					if (item == moreMenu)
						throw new Error("Invalid state: Can not move More menu into itself");
					
					if (item.isVisible == false){
						i++;
						continue;
					}
					
					mb.remove(i);
					moreMenu.add(movedItemIndex++, item);
				}
			}
		}
	}
	
	// mtd ////////////////////////////////////////
	
	protected static void expandMenu(MenuBuilder mb){
		// Inlining repeats until a pass changes nothing, because one expansion can shift later
		// submenus into range. Overflow and separators are handled only after that.
		while (extractSubMenus(mb))
			;
		collapseMenu(mb);
		mb.updateAfterItemsToggledVisibility();
	}
	
	protected static boolean extractSubMenus(MenuBuilder mb){
		int w = mb.size();
		
		boolean ret = false;
		
		// Expansion only runs while the whole menu still fits in maxItems; w is refreshed after
		// each change.
		for (int i = 0; i < mb.maxItems && i < w && w <= mb.maxItems; i++){
			w = mb.size();
			
			ButtonMenu currentItem = mb.get(i);
			
			if (currentItem instanceof SubMenu){
				SubMenu subitem = (SubMenu)currentItem;

				if (subitem.expandable){
					int subitemChildrenCount = subitem.size();
					// Allows room for a separator before the children, and a second slot when one
					// can also be added. Example: a, S(x, y), c with maxItems 6 gives 3 + 2 - 1 +
					// 2 = 6. The result is a, separator, x, y, separator, c.
					int extraSubitemCount = canAddSeparator(mb, i) && !mb.isSeparator(i + 1) ? 2 : 1;
					
					if (subitemChildrenCount > 0 && w + subitemChildrenCount - 1 + extraSubitemCount <= mb.maxItems){
						mb.remove(i);
						if (addSeparator(mb, i))
							i++;
						for (int j = 0; j < subitemChildrenCount; j++){
							ButtonMenu subsubitem = subitem.get(j);
							
							// Check items in a spinner submenu that have no icon get numbered
							// icons for the first six positions; any later ones fall back to the
							// spinner's own icon.
							if (subitem instanceof AbstractSpinnerMenu && subsubitem instanceof CheckMenu && subsubitem.iconRes == 0){
								CheckMenu checkMenuItem = (CheckMenu)subsubitem;
								
								if (j == 0)
									checkMenuItem.setIcon(R.drawable.baseline_counter_1_24);
								else if (j == 1)
									checkMenuItem.setIcon(R.drawable.baseline_counter_2_24);
								else if (j == 2)
									checkMenuItem.setIcon(R.drawable.baseline_counter_3_24);
								else if (j == 3)
									checkMenuItem.setIcon(R.drawable.baseline_counter_4_24);
								else if (j == 4)
									checkMenuItem.setIcon(R.drawable.baseline_counter_5_24);
								else if (j == 5)
									checkMenuItem.setIcon(R.drawable.baseline_counter_6_24);
								else
									checkMenuItem.setIcon(subitem.iconRes);
							}

							// The index moves with each insert, so the children keep their order
							// and the trailing separator goes right after them.
							mb.add(i++, subsubitem);
						}
						if (addSeparator(mb, i))
							i++;

						ret = true;
						
						w = mb.size();
					}
				}
			}
		}
		
		return ret;
	}
	
	protected static boolean canAddSeparator(MenuBuilder mb, int i){
		// Rules out a separator at index 0, at the end of the list, or next to an existing
		// separator.
		return i > 0
				&& i < mb.size()
				&& !mb.isSeparator(i)
				&& !mb.isSeparator(i - 1);
	}
	
	protected static boolean addSeparator(MenuBuilder mb, int i){
		if (canAddSeparator(mb, i)){
			mb.add(i, new SeparatorMenu());
			return true;
		}
		else
			return false;
	}


	
	// mtd ////////////////////////////////////////
	
	public void showMenu(Context context, MenuBuilder mb, boolean updateSize, View.OnClickListener onClickListener){
		showMenu(context, mb, updateSize, true, onClickListener);
	}
	
	public void showMenu(Context context, MenuBuilder mb, boolean updateSize, boolean updateVisible, View.OnClickListener onClickListener){
		setBackIcon(onClickListener);

		int px = DIM.px(context, 48);
		
		// Display max menu items
		int w = getWidth();
		// Before layout the width is 0; the call is reported and dropped, because dividing by it
		// would give no slots.
		if (w == 0){
			A.sendNonFatalException(new Error("skipped showMenu because w=" + w));
			D.wc("skipped showMenu because w=" + w);
			return;
		}
		// Example: width 1080 with 144-pixel slots gives 7 items, or 6 when a navigation icon
		// takes a slot.
		mb.maxItems = w / px;
		if (getNavigationIcon() != null)
			mb.maxItems--;
		
		if (updateVisible){
			if (mb.maxItems > 0)
				expandMenu(mb);
			else{
				D.e("Warning: menu not expanded because mb.maxItems=" + mb.maxItems);
			}
		}
		
		if (updateSize){
			// Set width WRAP
			AH.setWidth(this, -2);
		}

		// Set expanded
		showMenu(context, mb);
	}

	// mtd ////////////////////////////////////////
	
	public void showMenu(Context context, MenuBuilder mb){
		// Show expanded menu
		Menu menu = getMenu();
		// Clearing first lets a repeated call rebuild the menu rather than add duplicate items.
		menu.clear();
		mb.addToMenu(context, menu, this);
		
		if (onViewCreatedListener != null)
			onViewCreatedListener.run();
	}
	
	// mtd ////////////////////////////////////////
	
	BaseActivity activity;
	public void setActivity(BaseActivity a){
		activity = a;
	}
	
	
	Runnable onViewCreatedListener;
	
	public void setOnViewCreatedListener(Runnable listener){
		onViewCreatedListener = listener;
	}
	
	
	MenuBuilderGetter menuBuilderGetter;
	RelativeLayout holder;
	boolean wrapInCenter;
	boolean reset;
	boolean pendingShow;
	Runnable onMenuShownListener;
	
	public static interface MenuBuilderGetter{
		MenuBuilder getMenuBuilder();
	}
	
	// mtd ////////////////////////////////////////
	
	public void showMenuAsync(MenuBuilderGetter menuGetter, RelativeLayout holder, boolean wrapInCenter, boolean reset, OnClickListener onBackClickListener, Runnable onMenuShownListener){
		if (holder == null)
			throw new Error("invalid holder=" + holder);
		
		this.menuBuilderGetter = menuGetter;
		this.holder = holder;
		this.wrapInCenter = wrapInCenter;
		this.reset = reset;
		this.onBackClickListener = onBackClickListener;
		this.onMenuShownListener = onMenuShownListener;
		
		D.w("getWidth()=" + getWidth());
		D.w("getHeight()=" + getHeight());
		// Not laid out yet. pendingShow is now set, so onSizeChanged resumes the show.
		pendingShow = getWidth() == 0 || getHeight() == 0;
		if (pendingShow)
			// will continue on onSizeChanged
			return;
		
		showMenuAsyncAfterSizeChanged();
	}
	
	// mtd ////////////////////////////////////////

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		// Clearing pendingShow before the show keeps later size changes from running it again.
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (holder != null && pendingShow){
			pendingShow = false;
			showMenuAsyncAfterSizeChanged();
		}
	}
	
	// mtd ////////////////////////////////////////

	public void showMenuAsyncAfterSizeChanged(){
		D.w();

		if (holder == null)
			throw new Error("invalid holder=" + holder);
		if (wrapInCenter)
			holder.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// With reset off, the holder keeps its other views and the toolbar is placed first among
		// them.
		if (reset)
			this.holder.removeAllViews();
		
		// Add to holder
		this.holder.addView(this, 0);
		
		// Set width MATCH_PARENT
		AH.setWidth(this, -1);
		
		// wrapInCenter is passed as updateSize, so a centered toolbar is switched from
		// match-parent to wrap-content width once the menu is built.
		showMenuAsync(menuBuilderGetter, wrapInCenter, onBackClickListener);
	}
	
	// mtd ////////////////////////////////////////

	public void showMenuAsync(final MenuBuilderGetter menuGetter, final boolean updateSize, final OnClickListener onClickListener){
		D.w();

		// Posting lets the MATCH_PARENT width take effect before showMenu reads getWidth.
		post(new Runnable(){
			@Override public void run(){
				D.w();
				showMenu(getContext(),  menuGetter.getMenuBuilder(), updateSize, onClickListener);
				
				if (onMenuShownListener != null){
					// Clearing the listener before it runs makes it fire only once per
					// showMenuAsync call.
					Runnable r = onMenuShownListener;
					onMenuShownListener = null;
					r.run();
				}
			}
		});
	}

	// mtd ////////////////////////////////////////

	public int backIconRes = R.drawable.baseline_close_24;

	public void setActionBackIconVisibility(boolean visible){
		// Hidden with no back listener removes the button; hidden with a listener shows
		// backIconRes; visible shows the back arrow.
		if (!visible && onBackClickListener == null)
			setNavigationIcon(null);
		else if (!visible)
			setNavigationIcon(backIconRes);
		else
			setNavigationIcon(R.drawable.baseline_arrow_back_24);
	}
	
	// mtd ////////////////////////////////////////

	protected View.OnClickListener onBackClickListener;
	public MenuItemCompat.OnActionExpandListener onActionExpandListener;
	
	public View.OnClickListener getOnBackClickListener(){
		return onBackClickListener;
	}
	public void setOnBackClickListener(View.OnClickListener listener){
		onBackClickListener = listener;
	}
	
	public void setBackIcon(View.OnClickListener listener){
		onBackClickListener = listener;
	
        setNavigationOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // A pending action-expand listener takes the first click and is cleared, so the
                // next click goes to the back listener.
                if (onActionExpandListener != null){
					onActionExpandListener.onMenuItemActionCollapse(null);
					onActionExpandListener = null;
                }
                else{
					onBackClickListener.onClick(view);
                }
            }
        });
		
        // Starts in the hidden state, which shows backIconRes when a listener was given and no
        // icon otherwise.
        setActionBackIconVisibility(false);
	}
	
	// mtd ////////////////////////////////////////
	
	public void setMultilineSubtitle(CharSequence subtitle){
		// Setting a non-empty subtitle first makes the toolbar create its subtitle text view,
		// which is then read with RH.getField.
		setSubtitle(subtitle);
		try{
			TextView mMultilineSubtitleTextView = (TextView)RH.getField(Toolbar.class, this, "mSubtitleTextView");
			mMultilineSubtitleTextView.setSingleLine(false);
			
			AH.setHeight(this, -2);
			int padding = DIM.px(16);
			mMultilineSubtitleTextView.setPadding(0, padding, 0, padding);
		}
		catch(Throwable e){
			e.printStackTrace();
		}
	}
	
}
