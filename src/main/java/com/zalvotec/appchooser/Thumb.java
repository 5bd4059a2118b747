package com.zalvotec.appchooser;

import android.graphics.drawable.Drawable;

/**
 * One item shown by Thumb_BaseAdapter: name, comment (not null) and an icon, given as a drawable
 * or else by the name of a drawable resource (iconResource, not null when icon is null).
 */
public class Thumb {
	public String name;
	public String comment;
	public Drawable icon;
	public String iconResource;
}
