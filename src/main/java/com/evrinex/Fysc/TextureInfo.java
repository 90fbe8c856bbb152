/*
 * Holds a texture's sizes and ID, with a use count.
 */
package com.evrinex.Fysc;

public class TextureInfo
{
	public int width;
	public int height;
	public int textureID;
	public int textWidth;
	public int textHeight;

	/**
	 * Starts at one; each Reuse call adds one.
	 */
	public int refCount = 1;
	
	public void Reuse()
	{
		refCount ++;
	}
}
