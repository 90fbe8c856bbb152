/*
 * Hosts the GL surface for the model, forwards touches to ModelViewInteraction, and drives redraws
 * from a timer. chooseRenderer must run before the view is attached to a window, as setRenderer
 * requires. It installs the renderer in render-when-dirty mode and starts a timer that queues a
 * check onto the GL thread every 33 ms. That check asks Firefly.update whether anything changed,
 * reports playback progress to the listener, and requests one frame at a time. mOKToRender, set in
 * onResume and cleared in onPause and surfaceDestroyed, gates the check, and engine suspend and
 * shutdown are also queued onto the GL thread.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLSurfaceView;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.FyscBrowser;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

//
// Custom Implementation of GLSurfaceView
//

public class GLModelView extends GLSurfaceView implements SurfaceHolder.Callback
{
	private GLModelRenderer				mRenderer;
    private	ModelViewInteraction		mInteraction = null;
	private	OnProgressChangedListener	mListener = null;
	
	private Timer	timer;
	private	String	mPath;

	/**
	 * Written on the UI thread and read inside events running on the GL thread.
	 */
	private	boolean			mOKToRender = false;

	public interface OnProgressChangedListener
	{
	    void onProgressChanged(float percent);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		mOKToRender = false;

		// Queued so that shutDown runs on the GL thread, where every other engine call is made.
		Runnable	event = new Runnable()
		{
			public void run()
			{
				mRenderer.shutDown();
			}
		};
		queueEvent(event);		
		super.surfaceDestroyed(holder);
	}


	/**
	 * Constructor
	 * 
	 * @param context - the application context
	 */
	public GLModelView(Context context)
	{
		super(context);
        getHolder().addCallback(this); 
		mInteraction = new ModelViewInteraction(this);
	}

    /**
     * Choose Renderer
     * 
     * @param useGLES20 - 
     */	
	public void	chooseRenderer(boolean useGLES20)
	{
    	// With true, no renderer or timer is set up.
    	if (!useGLES20)
    	{
			Resources	res = getContext().getResources();	

			mPath = FyscBrowser.IPMVFILESDIR + "/temp/";
			
			File theDir = new File(mPath);
			 
			if (!theDir.exists())
			{
				 // mkdir creates only the last level, so IPMVFILESDIR itself must already exist
				 // for temp to be created.
				 theDir.mkdir();
			}
			
			mRenderer = new GLModelRenderer(mPath, res);
			mRenderer.setMessageHandler(Fysc.getApp().getHandler());
			setRenderer(mRenderer);
			// Frames are drawn only when requestRender is called, which the timer task does after
			// an update.
			setRenderMode(RENDERMODE_WHEN_DIRTY);
				
			Display	display = ((Fysc)getContext()).getWindowManager().getDefaultDisplay();
			// Gives the engine the full display size before any surface exists; onSurfaceChanged
			// passes the real surface size once the engine is initialised.
			Firefly.resize(display.getWidth(), display.getHeight());
			
			timer = new Timer(); 
			
			// First run after 1000 ms, then every 33 ms, which is about 30 checks per second.
			timer.schedule(new UpdateTimeTask(), 1000, 33);
    	}   	
	}

	/**
	 * Sets the listener that receives the animation progress
	 * 
	 * @param listener - the listener, ignored when null
	 */
	public void setOnProgressChangedListener(OnProgressChangedListener listener)
	{
		if (listener != null)
			mListener = listener;
	}
	
	/**
	 * Callback on OnTouch event
	 * 
	 * @return boolean value
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean	res = mInteraction.process(event);
		return res; 
	}
    
	/**
	 * Pause Renderer
	 */
    public void onPause()
    {
    	mOKToRender = false;
    	
    	// While the app is finishing, no suspend is queued; surfaceDestroyed's shutdown is the
    	// only engine teardown then.
    	if (!Fysc.getApp().isFinishing())
    	{
        	Runnable	event = new Runnable()
        	{
        		public void run()
        		{
        			Firefly.suspend();
        		}
        	};
    		queueEvent(event);
    	}
    	
        super.onPause();
    }    
    
    /**
	 * The timer stops with the view, when its window is gone.
	 */
	@Override
	protected void onDetachedFromWindow()
	{
		if (timer != null)
			timer.cancel();
		super.onDetachedFromWindow();
	}

    /**
	 * Resume Renderer
	 */
	public void onResume()
    {
		mOKToRender = true;
		
        super.onResume();
    }
    
	/**
	 * A TimerTask which will call update method on timer intervals.
	 */
	private class UpdateTimeTask extends TimerTask
	{
		/**
		 * Runs on the timer's own thread and does no engine work there; it only queues the real
		 * check onto the GL thread.
		 */
		public void run()
		{
        	Runnable	event = new Runnable()
        	{
        		public void run()
        		{
					// Skips a tick while paused, before initialisation, or while an earlier
					// requested frame is still undrawn, so ticks never pile up render requests.
					if (Fysc.getApp() != null && 
						mOKToRender &&
						mRenderer.isInitialized() && 
						!mRenderer.getDrawPending())
					{	
						if (!Fysc.getApp().isFinishing() &&
					        Firefly.update())
						{				        	
				        	// Progress reaches the listener only while the app reports that it is
				        	// playing.
				        	if (mListener != null &&
				        		Fysc.getApp().isPlaying())
				        	{
				        		float	progress = Firefly.getProgress();
				        		mListener.onProgressChanged(progress);
				        	}
				        	
							// Set before requestRender; onDrawFrame clears it, which reopens the
							// gate for the next tick.
							mRenderer.setDrawPending();
							requestRender();
						}
					}
        		}
        	};
    		queueEvent(event);
		}
	}
}
