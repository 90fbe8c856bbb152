/*
 * Keeps the Resources, the GL10 handle and a name-keyed cache of TextureInfo entries. setGL and
 * ClearCachedTextures tie the cache to whichever GL context is current.
 */
package com.evrinex.Fysc;

import android.content.res.Resources;

import java.util.HashMap;

import javax.microedition.khronos.opengles.GL10;

/**
 * Loads textures for the engine on the GL thread and keeps them by name; the cache belongs to one
 * GL context.
 */
public class AndroidTextureLoader {
	private Resources mResources;
	/**
	 * Null until setGL is called.
	 */
	private GL10 mGL = null;
	private HashMap<String, TextureInfo> mTextures = new HashMap<String, TextureInfo>();

	public AndroidTextureLoader(Resources res) {
		mResources = res;
	}

	public void setGL(GL10 gl) {
		mGL = gl;
	}

	/**
	 * A new GL context has none of the old texture ids, so the cached entries are dropped.
	 */
	public void ClearCachedTextures() {
		mTextures.clear();
	}
}
