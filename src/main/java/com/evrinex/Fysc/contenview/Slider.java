/*
 * A SeekBar that serves as the playback timeline and as its own change listener. A drag pauses the
 * animation when it starts and pushes each change to the app until it stops. updateSliderProgress
 * moves the thumb without reporting to the app, and on reaching the maximum posts a message to a
 * main-thread handler that pauses the animation. The background layer is a dark bitmap with a
 * light vertical line at each step position. It is rebuilt when steps are set, and lazily on the
 * next draw after a layout change.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.graphics.drawable.shapes.Shape;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.widget.SeekBar;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.R;
import com.evrinex.Fysc.commandbase.CommandView;

import java.util.ArrayList;

class Slider extends SeekBar implements SeekBar.OnSeekBarChangeListener
{
	private static final int REACHED_PLAY_END	= 1;
	/**
	 * This is true only during a user drag: it is set on drag start and cleared on drag stop or
	 * when an associated command view fires. While it is true, onProgressChanged reports every
	 * change to the app.
	 */
	private boolean mBlockForceUpdate = false;
	
	/**
	 * The last entry is treated as the total length when scaling the markers.
	 */
	private ArrayList<Integer>stepsList;
	private Handler handler = null;
	
	/**
	 * This is set when the bounds change, so MyShapeDrawable.onDraw rebuilds the marker bitmap at
	 * the next draw, once getWidth and getHeight hold the new size.
	 */
	private boolean mRefreshGraphics = false;
	private boolean  mbIsTablet = false;
	private ShapeDrawable mBackground;
	
	public Slider(Context context, boolean isTablet)
	{
		super(context);
		mbIsTablet = isTablet;
		initialise();
	}
	
	public void setStepsDuration(ArrayList<Integer>list)
	{		
		stepsList = list;
		refreshSliderGraphics();
	}
	
	private void refreshSliderGraphics()
	{
		// With no steps, the background keeps whatever shader it already had.
		if (stepsList == null || stepsList.size() == 0)
			return;
		
		int myWidth = getWidth();
		int myHeight = getHeight();		
		// This needs a laid-out view, because Bitmap.createBitmap rejects a zero width or height.
		Bitmap sliderBitmap = Bitmap.createBitmap(myWidth, myHeight, Bitmap.Config.RGB_565);
		sliderBitmap.eraseColor(Color.DKGRAY);
		
		float animLength  = stepsList.get(stepsList.size()-1);
		// This is pixels per unit of step value. Example: width 300 and steps 10, 20, 30 give 10
		// px per unit, so lines fall at x=100, 200, and 300 clamped to 299.
		float stepsAtOneSecond = (float)myWidth / animLength;
		int i = 0;		
		int nextStep = stepsList.get(i);
		int pixelPosition = (int)(nextStep * stepsAtOneSecond);		
		// draw a vertical marker at each step position
		while(pixelPosition < myWidth)
		{			
			for(int j=0; j<myHeight; j++)
			{
				sliderBitmap.setPixel(pixelPosition,j, Color.LTGRAY);
			}
			
			i++;
			if(i >= stepsList.size())
			{
				break;
			}
			else
			{
				nextStep = stepsList.get(i);
				pixelPosition = (int)(nextStep * stepsAtOneSecond);
				if(pixelPosition > (myWidth-1))
					pixelPosition = (myWidth-1);
			}
		}

		Paint paint = mBackground.getPaint();	
		paint.setShader(new BitmapShader(sliderBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		paint.setStyle(Paint.Style.FILL);
		// SRC_ATOP paints only where pixels already exist, keeping the fill inside what is already
		// drawn.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
	}
	
	private void initialise()
	{
		initDrawable();
		
		Looper looper = Looper.getMainLooper();
		// The handler is bound to the main looper, so pauseAnimation runs on the UI thread even
		// though the message comes from a worker thread.
		handler = new Handler(looper)
		{
			 @Override
			 public void handleMessage (Message msg)
			 {
				 switch(msg.what)
				 {
				 case REACHED_PLAY_END:
					 Fysc app = Fysc.getApp();
					 app.pauseAnimation();
					 break;
				 default:
					 break;
				 }
				 super.handleMessage(msg);
			 }
		};
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	{
		// setProgress calls made by code also reach this callback; the flag stops those from being
		// echoed back to the app.
		if(mBlockForceUpdate)
		{
			Fysc app = Fysc.getApp();
	    	app.setProgressFromPlaybar(seekBar.getProgress());
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Only a real bounds change flags a rebuild; the bitmap itself is made during the draw
		// pass.
		if (changed)
			mRefreshGraphics = true;
		 super.onLayout(changed, l, t, r, b);
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar)
	{
		Fysc app = Fysc.getApp();
		app.pauseAnimation();
		mBlockForceUpdate = true;
	}
	@Override
	public void onStopTrackingTouch(SeekBar seekBar)
	{
		Fysc app = Fysc.getApp();
    	// The final position is reported even if nothing changed during the drag.
    	app.setProgressFromPlaybar(seekBar.getProgress());
    	mBlockForceUpdate = false;
	}
	
	public void associateCmdView(CommandView view)
	{
		if(view != null)
		{
			view.setOnActivatedListener(new CommandView.OnActivatedListener()
			{
				@Override
				public void OnActivated(boolean activated, CommandView cmdview)
				{
					setState(activated, cmdview);
				}});
		}
	}
	
	private void setState(boolean bActivated, CommandView cmdview)
	{
		// Any activation change on an associated command ends forwarding, whichever state is
		// reported.
		this.mBlockForceUpdate = false;
	}
	
	public void updateSliderProgress(int progress)
	{
		// Unchanged or negative values are ignored, so the end message fires once on arrival at
		// the maximum, not on every repeat of it.
		if(progress != getProgress() && progress >= 0){
			setProgress(progress);
			if (progress == getMax())
			{
				// The message is sent from a new thread to the main-looper handler, so the pause
				// happens later on the main thread, not inside this call.
				Thread th = new Thread()
				{	 
					@Override
					public void run()
					{
						Message message = new Message();	
						message.what = REACHED_PLAY_END;	
						handler.sendMessage(message);
					}
				};
				th.start();
			}
		}
	}
	
	private void initDrawable()
	{
		// Eight radii, an x and y pair for each of the four corners, each 5 px.
		float []outer = new float [] { 5, 5, 5, 5, 5, 5, 5, 5 };
    	android.graphics.RectF inner = null;
    	
    	// A null inset means the shape has no hole, so the inner radii have no effect.
    	RoundRectShape rr = new RoundRectShape(outer, inner, outer);
		mBackground = new MyShapeDrawable(rr);
		
		float []foreouter = new float [] { 5, 5, 5, 5, 5, 5, 5, 5 };
    	RoundRectShape forergshp = new RoundRectShape(foreouter, null, null);
    	ShapeDrawable foreshape = new MyShapeDrawable(forergshp);
		Paint fpaint = foreshape.getPaint();
		// An alpha of 0x88 makes the played-portion gray partly transparent over the step
		// background.
		fpaint.setColor(0x88888888);	
		fpaint.setStyle(Paint.Style.FILL);	
		fpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));	
		// The clip shows the shape from the left in proportion to its level, which SeekBar drives
		// from progress, so it covers the played portion.
		ClipDrawable foreground = new ClipDrawable (foreshape, Gravity.LEFT, ClipDrawable.HORIZONTAL);
		
	    if(!mbIsTablet)
	    	setThumb(getContext().getResources().getDrawable(R.drawable.sliderthumb));
	    else
	    	setThumb(getContext().getResources().getDrawable(R.drawable.sliderthumbtablet));
	    
	    // The step background is the bottom layer and the clipped progress fill is drawn over it.
	    Drawable [] ld = {mBackground, foreground};
		LayerDrawable progressdrawable = new LayerDrawable(ld);			
	    
	    setProgressDrawable(progressdrawable);
	}
	
	private class MyShapeDrawable extends ShapeDrawable
	{
		private Paint mStrokePaint = null;
		public MyShapeDrawable(Shape s)
		{
			super(s);
			 mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			 mStrokePaint.setStyle(Paint.Style.STROKE);
			 mStrokePaint.setStrokeWidth(2);
			 mStrokePaint.setColor(0xFFBEBEBE);
			 mStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		}
		
		@Override
		protected void onDraw(Shape s, Canvas c, Paint p)
		{
			// The flag belongs to the Slider, so whichever of the two MyShapeDrawable layers draws
			// first performs the rebuild and clears the flag.
			if(mRefreshGraphics)
			{
				refreshSliderGraphics();
				mRefreshGraphics = false;
			}
			// The fill is drawn first, then the 2 px light outline on top of it.
			s.draw(c, p);
			s.draw(c, mStrokePaint);
		}
	}
}
