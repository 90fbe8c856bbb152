/*
 * Lays out a playback toolbar: a play button at the left, previous and next buttons at the right,
 * and a Slider filling the gap, with every button a square the bar's height tall. Each button is
 * tied to its command view by name, and the slider registers an activation listener on all three
 * views. The height is 40, or 60 on tablets, scaled by DensityAdaptor; the width comes from the
 * parent's measure spec. setAnimationProgress forwards to the slider, and resetAnimationIfEnded
 * rewinds both the slider and the app to 0 once the slider sits at its maximum.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.ViewGroup;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.R;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.utilities.DensityAdaptor;

import java.util.ArrayList;

public class PlayControlBar extends ViewGroup
{
	/**
	 * This is used as the slider's maximum, so progress passed in and read back lies in
	 * 0..PlayBarMax.
	 */
	public static int PlayBarMax = 1000;
	private ToolBarItem mPlay = null;
	private ToolBarItem mPrevious = null;
	private ToolBarItem mNext = null;
	private Slider mProgress = null;
	private int mToolBarHeight = 40;
	
	public PlayControlBar(Context context)
	{
		super(context);
		initialise();
	}
	
	private void initialise()
	{
		boolean bTablet = Fysc.getApp().isTablet();
		if(bTablet)
			mToolBarHeight = 60;
		
		setupBackground();
		mPlay = new ToolBarItem(getContext());
		mPrevious = new ToolBarItem(getContext());
		mNext = new ToolBarItem(getContext());
		mProgress = new Slider(getContext(), bTablet);
		
		mProgress.setMax(PlayControlBar.PlayBarMax);
		mProgress.setProgress(0);
	    // The slider listens to its own changes, handling drag start, drag stop and progress
	    // updates itself.
	    mProgress.setOnSeekBarChangeListener(mProgress);
	    
	    CommandViewManager cmdViewMgr = CommandViewManager.getCommandViewManager();
	    mPlay.associateCmdView(cmdViewMgr.getCommandView("PlayAnimation"));
	    mPrevious.associateCmdView(cmdViewMgr.getCommandView("PlayPrevFrame"));
	    mNext.associateCmdView(cmdViewMgr.getCommandView("PlayNextFrame"));
	    mProgress.associateCmdView(cmdViewMgr.getCommandView("PlayAnimation"));
	    mProgress.associateCmdView(cmdViewMgr.getCommandView("PlayPrevFrame"));
	    mProgress.associateCmdView(cmdViewMgr.getCommandView("PlayNextFrame"));
		
		addView(mPlay);
		addView(mPrevious);
		addView(mNext);
		addView(mProgress);
		
	}
	
	public void setAnimationProgress(int progress)
	{
		mProgress.updateSliderProgress(progress);
	}
	
	public int getAnimationProgress()
	{
		return mProgress.getProgress();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// View's default measure supplies the width from the spec. Children are never measured
		// here, only positioned in onLayout.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int mywidth = this.getMeasuredWidth();
		int myheight = DensityAdaptor.getDensityIndependentValue(mToolBarHeight);
		setMeasuredDimension(mywidth, myheight);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Turns the parent-relative bounds into this view's own width and height.
		layout(r - l, b - t);
	}
	/**
	 * Example with width 480, height 40 and border 5: play spans 5..45, next 435..475, previous
	 * 395..435, and the slider 50..390, all with top 0.
	 */
	private void layout(int width, int height)
	{	
		int border = DensityAdaptor.getDensityIndependentValue(5);
		
		int curLeft = border;
		int cur_top = 0;
		mPlay.layout(curLeft, cur_top, curLeft + height, cur_top+height);
		
		int next_right = width - border;
		int next_top = cur_top;
		mNext.layout(next_right - height, next_top, next_right, next_top+height);
		
		int next_left = next_right - height;
		int prev_top = cur_top;
		mPrevious.layout(next_left - height, prev_top, next_left, prev_top+height);
		
		int pro_right = next_left - height - border;
		int pro_top = cur_top;
		int pro_left = curLeft + height + border;
		mProgress.layout(pro_left, pro_top, pro_right, pro_top+height);
	}
	
	private void setupBackground()
	{		    
		RectShape backgroundshape = new RectShape();
		ShapeDrawable background = new ShapeDrawable(backgroundshape);
		Paint paint = background.getPaint();	
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 
														R.drawable.toolbarbackground);
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
		paint.setStyle(Paint.Style.FILL);
		setBackgroundDrawable(background);
	}
	
	public void setStepsDuration(ArrayList<Integer>list)
	{
		mProgress.setStepsDuration(list);
	}
	
	public void resetAnimationIfEnded()
	{
		// Only an exact match with the maximum counts as the end.
		if (mProgress.getProgress() == mProgress.getMax())
		{
			mProgress.setProgress(0);
			// Slider forwards progress to the app only during a drag, so the rewind has to be
			// reported here explicitly.
			Fysc.getApp().setProgressFromPlaybar(0);
		}
	}
}
