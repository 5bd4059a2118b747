/*
 * A mutable pair of integer width and height, with public fields.
 */
package com.solvelin.appsupport.graphics;

public class Size {
	public int width, height;

	public Size(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
