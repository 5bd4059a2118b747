package com.solvelin.appsupport.activity.tabbed;

import com.solvelin.appsupport.activity.state.BaseActivityState;

/**
 * State of the tabbed activities; made by reflection, so it keeps the public no-argument
 * constructor.
 */
public class TabbedBaseActivityState extends BaseActivityState {
	private static final long serialVersionUID = 7403612258914067391L;

	/** The tab a task window shows: a reload, which carries only the state, shows it again */
	public int tabId;
}
