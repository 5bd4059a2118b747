/*
 * Stores one search query string behind the WH.SearchViewState accessors, so code using that
 * interface can read and write it on this state.
 */
package com.solvelin.appsupport.activity.state;

import com.solvelin.appsupport.helper.WH;

/**
 * TranslationActivity state: keeps the search query across recreation.
 */
public class TranslationActivityState extends BaseActivityState implements WH.SearchViewState {
	private static final long serialVersionUID = -2185304719265310548L;

	/**
	 * Null until setSearchViewQuery is called.
	 */
	private String searchViewQuery;

	@Override
	public String getSearchViewQuery() {
		return searchViewQuery;
	}

	@Override
	public void setSearchViewQuery(String query) {
		searchViewQuery = query;
	}
}
