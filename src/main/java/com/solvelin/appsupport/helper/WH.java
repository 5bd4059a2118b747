/*
 * Static view helpers: a toast-style tip placed next to a view, long-press tooltips read from a
 * styled "tip" attribute, a SearchView built into a menu item, and popup-menu icons given
 * horizontal padding. The search helpers share the query through a caller-owned SearchViewState,
 * where null means search is closed and non-null means it is open. _setSearchViewQuery closes the
 * activity's drawer only when the stored query goes from null to non-null. Every initSearchView
 * overload ends in the five-argument MenuItem version, which restores the saved query and installs
 * open, close and submit listeners that update the state and call OnSearchListener.
 */
package com.solvelin.appsupport.helper;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.solvelin.appsupport.R;
import com.solvelin.appsupport.activity.BaseActivity;
import com.zalvotec.analytics.A;
import com.zalvotec.debug.D;
import com.zalvotec.debug.DIM;
import com.zalvotec.debug.KB;
import com.zalvotec.helpers.Str;

public class WH {

	/**
	 * Places a short toast near the view, offset 30sp to the right, and 45sp above it when that
	 * fits inside the visible frame.
	 */
	public static void showTip(View v, CharSequence text) {
		int[] pos = new int[2];
		v.getLocationOnScreen(pos);
		Rect vis = new Rect();
		v.getWindowVisibleDisplayFrame(vis);
		// Subtracting the visible frame's origin turns screen coordinates into offsets from its
		// top-left corner. For example, a view at screen y=300 with the frame top at 75 gives
		// y=225; if 45sp is 90px, the toast goes at y=135.
		int x = pos[0] - vis.left, y = pos[1] - vis.top;
		int tipHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 45, v.getResources().getDisplayMetrics());
		int tipX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 30, v.getResources().getDisplayMetrics());
		Toast toast = Toast.makeText(v.getContext(), text, Toast.LENGTH_SHORT);
		// Show above the view if there is room, else below it
		if(y - tipHeight >= 0)
			toast.setGravity(Gravity.START | Gravity.TOP, x + tipX, y - tipHeight);
		else
			toast.setGravity(Gravity.START | Gravity.TOP, x + tipX, y + v.getHeight());
		// Any Throwable from show() is caught here, so callers never get an exception from this
		// method.
		try {
			toast.show();
		} catch (Throwable e) {
			e.printStackTrace();
			A.sendNonFatalException(e);
			AH.msg(v.getContext(), text.toString()); // Fall back to a plain message
		}
	}

	/**
	 * Replaces any long-click listener already on the view. Returning true consumes the long
	 * press, so no other long-click handling runs.
	 */
	public static void applyToolTipListener(View v, final CharSequence txt) {
		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				AH.showMessage(v, txt.toString());
				return true;
			}
		});
	}

	/**
	 * A null view or attribute set is a no-op.
	 */
	public static void setToolTipListener(View w, AttributeSet attrs) {
		if (w == null || attrs == null) {
			return;
		}
		TypedArray a = w.getContext().obtainStyledAttributes(attrs, R.styleable.WidgetExt);
		String tip = a.getString(R.styleable.WidgetExt_tip);
		// A null or empty tip leaves the view's existing long-click listener untouched.
		if (!Str.isEmpty(tip)) {
			applyToolTipListener(w, tip);
		}
		// The TypedArray is recycled only after the tip string is read, and it must not be used
		// after this call.
		a.recycle();
	}

	public static void setBackground(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

	/**
	 * A null state object makes this a no-op. The drawer closes only on the null-to-non-null step:
	 * stored null with "abc" closes it, while stored "a" with "ab" does not.
	 */
	protected static void _setSearchViewQuery(BaseActivity activity, SearchViewState searchViewState, String query) {
		if (searchViewState != null) {
			if (activity != null && searchViewState.getSearchViewQuery() == null && query != null) // Search is being opened - close the drawer
				activity.closeDrawer();
			searchViewState.setSearchViewQuery(query);
		}
	}

	public static SearchView initSearchView(BaseActivity activity, SearchViewState searchViewState,
	                                        int searchMenuItemId, final OnSearchListener onSearchListener) {
		return initSearchView(activity, searchViewState, searchMenuItemId, onSearchListener, null);
	}

	/**
	 * Looks the item up in activity.optionsMenu, so that menu must exist before this is called.
	 */
	public static SearchView initSearchView(final BaseActivity activity, final SearchViewState searchViewState,
	                                        int searchMenuItemId, final OnSearchListener onSearchListener,
	                                        OnToggleVisibilityListener onToggleVisibilityListener) {
		return initSearchView(activity, searchViewState, activity.optionsMenu.findItem(searchMenuItemId),
				onSearchListener, onToggleVisibilityListener);
	}

	public static SearchView initSearchView(BaseActivity activity, SearchViewState searchViewState,
	                                        MenuItem item, final OnSearchListener onSearchListener) {
		return initSearchView(activity, searchViewState, item, onSearchListener, null);
	}

	/**
	 * Caller-owned holder of the current search query, where null means the search is closed.
	 */
	public interface SearchViewState {
		String getSearchViewQuery();

		void setSearchViewQuery(String query);
	}

	/**
	 * isFinal is true only on submit; the initial restore and the close call (query null) pass
	 * false.
	 */
	public interface OnSearchListener {
		// while searching or the final one
		void onSearch(String query, Boolean isFinal);
	}

	/**
	 * Called with true when the search icon opens the view and false when it closes.
	 */
	public interface OnToggleVisibilityListener {
		void onToggleVisibility(Boolean visible);
	}

	/**
	 * The false argument to setQuery fills in the text without submitting it, so no submit
	 * listener fires.
	 */
	public static void _openSearchViewWithQuery(Activity activity, SearchView searchView, String query) {
		// Undo 'closing' the search
		searchView.setIconified(false);
		// Restore the old query
		searchView.setQuery(query, false);
		// Move the cursor to the beginning
		EditText textView = searchView.findViewById(R.id.search_src_text);
		textView.setSelection(0);
		// Hide the keyboard
		KB.hideKeyboard(activity, searchView);
	}

	// Digs the text field out of the SearchView's layout; null if the layout differs
	public static AutoCompleteTextView _getSearchViewTextView(SearchView searchView) {
		// The casts depend on one exact child nesting; any cast, index or null failure returns
		// null.
		try {
			return (AutoCompleteTextView)((LinearLayout)((LinearLayout)((LinearLayout)searchView.getChildAt(0))
					.getChildAt(2)).getChildAt(1)).getChildAt(0);
		} catch (Throwable e) {
			return null;
		}
	}

	// padding - 0 - no padding, icon is at start of the screen
	// padding > 0 - icon is centered within a start area of this width
	public static void fixShowPopupIcons(PopupMenu popup, int padding) {
		// Optional icons can only be turned on through MenuBuilder; other menu types are left
		// unchanged.
		if(popup.getMenu() instanceof MenuBuilder) {
			MenuBuilder menuBuilder = (MenuBuilder)popup.getMenu();
			menuBuilder.setOptionalIconsVisible(true);
			int p1 = DIM.px(4);
			for (MenuItem menuItem : menuBuilder.getVisibleItems()) {
				Drawable drawable = menuItem.getIcon();
				D.w("drawable=" + drawable);
				if(drawable != null) {
					int p2 = DIM.px(padding);
					// Worked example: if DIM.px(4)=12 and DIM.px(48)=144 and the icon is 72 wide,
					// the inset is 12+(144-72)/2=48 on each side. An icon wider than the area
					// lowers the inset below p1.
					menuItem.setIcon(getDrawable(drawable, padding > 0 ? p1 + (p2 - drawable.getIntrinsicWidth()) / 2 : p1, 0));
				}
			}
		}
	}


	public static SearchView initSearchView(final BaseActivity activity, final SearchViewState searchViewState,
			MenuItem item, final OnSearchListener onSearchListener,
			final OnToggleVisibilityListener onToggleVisibilityListener) {
		String query = searchViewState != null ? searchViewState.getSearchViewQuery() : null;
		SearchView searchView = new SearchView(activity.getActionbarContext());
		searchView.setMaxWidth(DIM.pxFromDp(activity, 220));
		// Open the search view only if there is a saved query
		searchView.setIconified(query == null);
		MenuItemCompat.setActionView(item, searchView);
		// The query was read from this same state, so this writes back the same value and never
		// closes the drawer.
		_setSearchViewQuery(activity, searchViewState, query); // open with this query - null or not null
		AutoCompleteTextView tv = _getSearchViewTextView(searchView);
		tv.setText(query != null ? query : ""); // add the query as saved in searchViewQuery
		// final value - when the search view is shown
		final String finalQuery = query;
		searchView.setOnSearchClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_setSearchViewQuery(activity, searchViewState, finalQuery);
				if (onToggleVisibilityListener != null)
					onToggleVisibilityListener.onToggleVisibility(true);
			}
		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				// Clearing the state first means the next open counts as a null-to-non-null change
				// again.
				_setSearchViewQuery(activity, searchViewState, null);
				if (onToggleVisibilityListener != null)
					onToggleVisibilityListener.onToggleVisibility(false);
				onSearchListener.onSearch(null, false);
				// Returning false lets SearchView carry out its own collapse.
				return false;
			}
		});
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Typing never triggers a search; only submit and close report to the listener.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String query) {
				// The state is set directly here rather than through _setSearchViewQuery, so the
				// drawer is closed explicitly.
				if (activity != null)
					activity.closeDrawer();
				if (searchViewState != null)
					searchViewState.setSearchViewQuery(query);
				onSearchListener.onSearch(query, true);
				return false;
			}
		});
		if (query != null) {
			// Non-final, so the listener can tell a restored query from a submitted one.
			onSearchListener.onSearch(query, false); // Initial query load
		}
		return searchView;
	}

	// Insets the drawable horizontally and widens its intrinsic width accordingly
	private static Drawable getDrawable(Drawable drawable, int startE, int top) {
		final int padX = startE;
		return new InsetDrawable(drawable, padX, top, padX, top) {
			@Override
			public int getIntrinsicWidth() {
				// Reported width is the height plus both insets, so with top 0 a square 72px icon
				// with a 48px inset reports 168.
				return getIntrinsicHeight() + padX + padX;
			}
		};
	}
}
