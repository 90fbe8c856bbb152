/*
 * Builds a fixed-height horizontal bar of three image buttons, each bound at construction to a
 * named command view from the shared CommandViewManager. onMeasure fixes the bar's height, and
 * onLayout places the buttons as squares whose side equals that height: one at the left edge and
 * two at the right. A tiled bitmap fills the background.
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

import com.evrinex.Fysc.R;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.utilities.DensityAdaptor;

public class ToolBar extends ViewGroup {
	private ToolBarItem mResetCamera = null; // the default camera reset button
	private ToolBarItem mShowSteps = null;
	private ToolBarItem mShowInfo = null;
	/**
	 * Bar height before DensityAdaptor converts it in onMeasure. It also becomes each button's
	 * side in layout.
	 */
	private int mToolBarHeight = 40;
	public ToolBar(Context context) {
		super(context);
		initialise();
	}

	private void initialise() {
		// setup background for the toolbar
		setupBackground();

		mResetCamera = new ToolBarItem(getContext());
		mShowSteps = new ToolBarItem(getContext());
		mShowInfo = new ToolBarItem(getContext());
		
		// associate the item to corresponding Commands, 
		// through the interface of CommandView
		
		CommandViewManager manager = CommandViewManager.getCommandViewManager();
		// If a lookup returns null, associateCmdView ignores it, so that button shows no icon and
		// does nothing when clicked.
		mResetCamera.associateCmdView(manager.getCommandView("ResetCamera"));
		mShowSteps.associateCmdView(manager.getCommandView("ShowInstruction"));
		mShowInfo.associateCmdView(manager.getCommandView("ShowInformation"));
	
		this.addView(mResetCamera);
		this.addView(mShowSteps);
		this.addView(mShowInfo);
	
	}

	/**
	 * Places square buttons of side h, all from y 0 to h. For example, w=480 and h=40 puts
	 * ResetCamera at x 5–45, ShowInfo at 435–475 and ShowSteps at 395–435.
	 */
	private void layout(int w, int h) {
		int startXPos = 5;
		int startYPos = 0;
		mResetCamera.layout(startXPos, startYPos,
				startXPos + h, startYPos + h);
		mShowInfo.layout(w - startXPos - h, startYPos, w
				- startXPos, startYPos + h);
		// startXPos now holds ShowInfo's left edge, so ShowSteps ends exactly where ShowInfo
		// begins.
		startXPos = w - startXPos - h;
		mShowSteps.layout(startXPos - h,
				startYPos, startXPos, startYPos + h);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layout(r - l, b - t);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = this.getMeasuredWidth();
		int h = DensityAdaptor.getDensityIndependentValue(mToolBarHeight);
		this.setMeasuredDimension(w, h);
	}

	private void setupBackground() {
		ShapeDrawable background = null;

		RectShape backgroundshape = new RectShape();
		background = new ShapeDrawable(backgroundshape);
		Paint paint = background.getPaint();
		
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(),R.drawable.toolbarbackground); 
		// Repeats the texture along x to cover any width and clamps it along y.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
		
		paint.setStyle(Paint.Style.FILL);
		setBackgroundDrawable(background);
	}
}
