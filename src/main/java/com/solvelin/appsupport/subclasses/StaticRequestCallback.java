package com.solvelin.appsupport.subclasses;

import android.app.Activity;
import android.content.Intent;

import com.solvelin.appsupport.activity.BaseActivity;

import java.io.Serializable;

/**
 * Result callback of an activity started for result. It is kept in the activity state, so it
 * gets the activity as a parameter instead of holding one.
 */
public abstract class StaticRequestCallback<A extends BaseActivity> implements Serializable {
	private static final long serialVersionUID = -2417327437207187530L;

	/**
	 * Calls onSuccess when the result is RESULT_OK.
	 */
	public void onComplete(A activity, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK)
			onSuccess(activity, data);
	}

	public void onSuccess(A activity, Intent data) {
	}
}
