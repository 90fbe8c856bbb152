/*
 * Connects the GL thread of a GLSurfaceView to the native Firefly engine. The first surface
 * creation initialises the engine with the working path, texture loader, and the app's text box
 * and panel, then notifies the app through the handler. Later creations clear cached textures and
 * resume the engine instead. mDrawPending is raised by the view's timer and cleared after each
 * drawn frame, so only one render request is outstanding at a time.
 */
package com.evrinex.Fysc.contenview;

import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.os.Handler;

import com.evrinex.Fysc.AndroidTextureLoader;
import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.utilities.Util;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLModelRenderer implements GLSurfaceView.Renderer
{	
	private	Handler		mHandler = null;

    /**
     * Sent to the app's handler once, right after nativeInit succeeds.
     */
    public static int FIREFLY_INITIALIZED   = 1;

	private	boolean		mInitialized = false;
	private	boolean		mDrawPending = false;

	private	String	mPath;
	private AndroidTextureLoader	mTextureLoader;

	public GLModelRenderer(String path, Resources res)
	{
		mPath = path;
		mTextureLoader = new AndroidTextureLoader(res);
	}

	public void		setMessageHandler(Handler _handler)
	{
		mHandler = _handler;
	}
	
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    	mTextureLoader.setGL(gl);
		
		// False at first and again after shutDown, so a surface created after shutDown runs
		// nativeInit again.
		if (!mInitialized)
		{
			Firefly.nativeInit(mPath, mTextureLoader, Fysc.getApp().getTextBox(), Fysc.getApp().getTextPanel(), Util.getMaxSize());
			mInitialized = true;
			
	    	if ( mHandler != null)
	    	{
		        mHandler.sendEmptyMessage(FIREFLY_INITIALIZED);
	    	}
		}
		else
		{
			// Textures cached for the previous GL context are dropped before the engine resumes.
			mTextureLoader.ClearCachedTextures();			
			Firefly.resume();
		}	
    }

    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
		// Size changes that arrive before initialisation are not passed to the engine.
		if (mInitialized)
		{
			Firefly.resize(w,h);		    	
		}
    }
	
	public	void	setDrawPending()
	{
		mDrawPending = true;
	}

	public	boolean	getDrawPending()
	{
		return mDrawPending;
	}

    public void onDrawFrame(GL10 gl)
    {
		Firefly.render();
		// Cleared after rendering, which lets the timer's next check request another frame.
		mDrawPending = false;
    }
	
	public	void	shutDown()
	{
		// Resetting the flag makes the next onSurfaceCreated take the full initialisation path.
		mInitialized = false;
		mTextureLoader.setGL(null);
		Firefly.nativeShutDown();
	}

	public	boolean	isInitialized()
	{
		return mInitialized;
	}
}
