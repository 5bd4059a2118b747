package com.solvelin.appsupport.helper;

/**
 * A storage volume as listed by the StorageManager. isPrimary and state are null when unknown.
 */
public class VolumeInfo {
	public String description;
	public String path;
	public Boolean isPrimary;
	public String state;
	public boolean fromStorageManager;

	public VolumeInfo(String description, String path, Boolean isPrimary, String state, boolean fromStorageManager) {
		this.description = description;
		this.path = path;
		this.isPrimary = isPrimary;
		this.state = state;
		this.fromStorageManager = fromStorageManager;
	}
}
