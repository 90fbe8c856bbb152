/*
 * Base list item holding a modification time; subclasses override isFile or isFolder.
 */
package com.evrinex.OAuth;

public class NitrogenContent {
	
	public String Modified = null;

	public boolean isFolder() {
		return false;
	}
	
	public boolean isFile() {
		return false;
	}
}
