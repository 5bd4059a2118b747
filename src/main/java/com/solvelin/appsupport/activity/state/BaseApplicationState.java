package com.solvelin.appsupport.activity.state;

/**
 * Application state persisted across runs by BaseApplication (getState(), persistState()).
 */
public class BaseApplicationState extends BaseState {
	private static final long serialVersionUID = 3620194729451843171L;
}
