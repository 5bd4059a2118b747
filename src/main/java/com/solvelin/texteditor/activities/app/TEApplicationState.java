/*
 * Application state saved by the tabbed base, adding only a fullscreen flag to the tab list.
 */
package com.solvelin.texteditor.activities.app;

import com.solvelin.appsupport.activity.tabbed.TabbedBaseApplicationState;

public class TEApplicationState extends TabbedBaseApplicationState<TEApplicationTab>
{
	private static final long serialVersionUID = -7282843838422801556L;
	public boolean isFullscreen;

}
