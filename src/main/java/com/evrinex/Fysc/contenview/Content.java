package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;

import java.util.ArrayList;

//
// This class is the base class of the content/main view, it contains all View class,
// including tool bar , text pane, GL Model View, Play Bar etc.
// It also manages the layout(ContentLayout).
// The base class of this view is an ViewGroup
//

public class Content extends ViewGroup
{
	private ContentLayout		mLayoutControl = null;						// user interface layout

	protected ToolBar			mToolBar = null;							// tool bar
	protected PlayControlBar	mPlayControl = null;						// play bar

	protected AndroidTextPanel	mTextPanel = null;
	protected GLModelView		mModelView = null;
	protected ArrayList<Float>	mStepsDuration;
	protected ArrayList<Integer>	mIntegralSteps;

	/**
	 * Step times are cumulative end times. Each one is scaled so the last step lands on
	 * PlayBarMax. For example, times [2, 5, 10] with a PlayBarMax of 1000 give [200, 500, 1000].
	 */
	public	void				setStepsDuration(ArrayList<Float> stepsDuration)
	{
		mStepsDuration = stepsDuration;
		mIntegralSteps = new ArrayList<Integer>();
		if (mStepsDuration.size()>0)
		{
			float	end = mStepsDuration.get(mStepsDuration.size()-1);
			for(int i=0;i<mStepsDuration.size();i++)
			{
				float	num = mStepsDuration.get(i);
				// The cast truncates toward zero.
				int		p = (int)(PlayControlBar.PlayBarMax*num/end);
				mIntegralSteps.add(p);
			}
		}

		// An empty duration list still replaces the play bar's steps with an empty list.
		mPlayControl.setStepsDuration(mIntegralSteps);
		mPlayControl.invalidate();
	}
		
	public Content(Context context)
	{
		super(context);
		initialise();
	}

	// initialize the content view, create layout and all children views
    private void 	initialise()
    {
		setBackgroundColor(Color.WHITE);

		mLayoutControl = new ContentLayout(this);
		mToolBar = new ToolBar(getContext());

		mPlayControl = new PlayControlBar(getContext());
		mTextPanel = new AndroidTextPanel(getContext());
		mModelView = new GLModelView(getContext());

		// Progress reported by the model view moves the slider without snapping to steps.
		mModelView.setOnProgressChangedListener(
			new GLModelView.OnProgressChangedListener()
			{

				@Override
				public void onProgressChanged(float percent)
				{
					setAnimationProgress(percent,false);
				}
			});

		addView(mToolBar);
		addView(mPlayControl);
		addView(mModelView);
		addView(mTextPanel);

		mTextPanel.bringToFront();
    }
	
    public void	useOpenGLES20(boolean useGLES20)
    {
    	mModelView.chooseRenderer(false);
    }

	/**
	 * Set Progress for animation
	 * 
	 * @param percent	%-- The time to set to the animation
	 * @param bSnap		On/off - Do or do not align the set percentage with the steps on the slider
	 */
	public void	setAnimationProgress(float percent, boolean bSnap)
	{
		int	p = 0;
		if ( mStepsDuration!=null)
		{
			int	count = mStepsDuration.size();
			if (count > 0)
			{
				if (bSnap)
				{
					int i=0;
					// Snapping picks the first step whose time is at least percent, falling back
					// to the last step. With [2, 5, 10] and percent 3, that is index 1, giving
					// 500.
					while(mStepsDuration.get(i)<percent&&i<count-1)
					{
						i++;
					}
					p = mIntegralSteps.get(i);
				}
				else
				{
					float	max = mStepsDuration.get(count-1);
					// Without snapping the position is proportional to the last step's time.
					p = (int)(PlayControlBar.PlayBarMax*percent/max);
				}
			}
		}
		
		// Only the upper bound is clamped.
		if (p > PlayControlBar.PlayBarMax)
			p = PlayControlBar.PlayBarMax;
			
		mPlayControl.setAnimationProgress(p);
	}

	/**
	 * Pause callback from the activity
	 */
	public	void onPause()
	{
		mModelView.onPause();
	}
	
	/**
	 * Resume callback from the activity
	 */
	public	void onResume()
	{
		mModelView.onResume();
	}
	
	/**
	 * Get the time of the current step of the animation
	 *  
	 * @return The time 
	 */
	public	float	getDurationForStep(int step)
	{
		float	p = 0.f;
		if (mIntegralSteps!=null && mStepsDuration.size()>0)
		{
			float	max = mStepsDuration.get(mStepsDuration.size()-1);
			// This is the inverse of the scaling in setStepsDuration. Position 500 with a last
			// time of 10 gives 5.0.
			p = step*max/PlayControlBar.PlayBarMax;
		}		
		return p;
	}
		
	/**
	 * Get the next % step
	 * 
	 * @return The next steps %
	 */
	public	float	getNextFrame()
	{
		float	res = 0;
		int	currstep = mPlayControl.getAnimationProgress();
		if (mIntegralSteps!=null)
		{
			int	count = mIntegralSteps.size();
			if (count > 0)
			{
				int i = 0;
				// This finds the first step strictly past the slider, or the last step. With
				// positions [200, 500, 1000] and the slider at 500, it returns the time 10.
				while(mIntegralSteps.get(i)<=currstep&&i<count-1)
				{
					i++;
				}				
				res = mStepsDuration.get(i);
			}
		}
		return res;
	}
	
	/**
	 * Get the previous % step
	 * 
	 * @return The previous steps %
	 */
	public	float	getPrevFrame()
	{
		float	res = 0;
		int	currstep = mPlayControl.getAnimationProgress();
		if (mIntegralSteps!=null)
		{
			int	count = mIntegralSteps.size();
			if (count > 0)
			{
				int i = count-1;
				// This finds the last step strictly before the slider, or the first step. At 500
				// it returns the time 2.
				while(mIntegralSteps.get(i)>=currstep&&i>0)
				{
					i--;
				}				
				res = mStepsDuration.get(i);
			}
		}
		return res;
	}

	public AndroidTextPanel		getTextPanel()
	{
		return mTextPanel;
	}

	@Override
	protected void		onLayout(boolean changed, int l, int t, int r, int b)
	{
		if (mLayoutControl != null)
			mLayoutControl.layout(r-l, b-t);
	}
	
	@Override
	protected void		onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Children get the same specs the content view received.
		if (mLayoutControl != null)
			mLayoutControl.measure(widthMeasureSpec, heightMeasureSpec);
	}
	
	public GLModelView getGLModelView()
	{
		return mModelView;
	}
	
    /**
	 * Make sure the play control bar have correct status while pressing next/previous button from the tool bar
	 */    		
	public	void	resetAnimationIfEnded()
	{
		mPlayControl.resetAnimationIfEnded();
	}

}
