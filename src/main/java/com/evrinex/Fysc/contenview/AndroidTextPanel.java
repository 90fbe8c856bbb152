/*
 * Shows two centred, bold lines stacked at the top of a custom view group: a title and an
 * ellipsized description. UpdateText may be called from any thread, because it posts the pair to a
 * handler bound to the main looper, which sets and resizes both views. onLayout places the title
 * above the description and stores their combined height in mHeight. The following onMeasure then
 * reports that stored height as the panel's own height.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.ViewGroup;

import com.evrinex.Fysc.R;

//
//  This class is implementation of Text Pane
//

public class AndroidTextPanel extends ViewGroup
{
	protected AutoResizeTextView	mTitleView = null;
	protected AutoResizeTextView	mDescView = null;

	/**
	 * Sum of both child heights from the last layout pass; it is 0 until the first onLayout, so
	 * the first measure reports zero height.
	 */
	private int			mHeight;
	private Handler		mHandler = null;

	// for message passing data
	private class MsgData
	{
    	public	String	text;
    	public	String	value;
    	
    	public	MsgData()
    	{
    		text="";
    		value="";
    	}
	}

	/**
	 * Constructor for text panel
	 */
	public AndroidTextPanel(Context context)
	{
		super(context);
		initialize();
	}

    /**
     * Initializes text panel, create layout of text panel
     */
    private void initialize()
    {
    	initView();
    	setBackgroundDrawable(getContext().getResources().getDrawable(R.drawable.textpanel));

		// for passing data to main thread
        final Looper looper = Looper.getMainLooper();
        // Bound explicitly to the main looper, so handleMessage touches the views on the UI thread
        // whatever thread called UpdateText.
        mHandler = new Handler(looper)
        {
        	@Override
        	public void handleMessage(Message msg)
        	{
        		// main thread receives message
        		MsgData	data = (MsgData)msg.obj;
        		// Each message replaces both texts, and resizeText then refits each one to the
        		// view's current width.
        		mTitleView.setText(data.text);
        		mTitleView.resizeText();
        		mDescView.setText(data.value);
        		mDescView.resizeText();
        		super.handleMessage(msg);
        	}
        };
    }

    private void initView()
    {
    	mTitleView = new AutoResizeTextView(getContext());
    	mDescView = new AutoResizeTextView(getContext());

    	mTitleView.setPadding(2, 2, 2, 2);
    	mTitleView.setGravity(Gravity.CENTER);
    	mTitleView.setTextSize(16);
    	mTitleView.setMinTextSize(16);
    	// Minimum and maximum equal the starting size, so any resizing keeps the title at 16.
    	mTitleView.setMaxTextSize(16);
    	mTitleView.setTypeface(Typeface.create("Arial-BoldMT", Typeface.BOLD));
    	mTitleView.setBackgroundColor(Color.TRANSPARENT);
    	mTitleView.setTextColor(Color.BLACK);

    	mDescView.setPadding(2, 2, 2, 2);
    	mDescView.setGravity(Gravity.CENTER);
    	mDescView.setTextSize(12);
    	mDescView.setMinTextSize(12);
    	mDescView.setMaxTextSize(12);
    	mDescView.setTypeface(Typeface.create("Arial-BoldMT", Typeface.BOLD));
    	mDescView.setBackgroundColor(Color.TRANSPARENT);
    	mDescView.setTextColor(Color.BLACK);
    	mDescView.setAddEllipsis(true);

    	// Added title first and description second, matching the top-to-bottom order used in
    	// onLayout.
    	addView(mTitleView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    	addView(mDescView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
    }

    @Override
	protected void onConfigurationChanged(Configuration newConfig)
	{
		// The views are rebuilt here and keep the shown text.
		CharSequence title = mTitleView.getText(), desc = mDescView.getText();
		removeAllViews();
		initView();
		mTitleView.setText(title);
		mDescView.setText(desc);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Example: l=0 and r=480 give w=480; a 30-pixel title occupies 0..30, a 20-pixel
		// description occupies 30..50, and mHeight becomes 50.
		int	w = r-l;

    	mTitleView.measure(w, b-t);

		int	h = mTitleView.getMeasuredHeight();

		mTitleView.layout(0, 0, w, h);
		// setWidth requests another layout, so it is set only when the width changes.
		if (mTitleView.getMaxWidth() != w) mTitleView.setWidth(w);
		
		mDescView.measure(w, b-t);

		int	hDesc = mDescView.getMeasuredHeight();
		
		mDescView.layout(0, h, w, h+hDesc);
		if (mDescView.getMaxWidth() != w) mDescView.setWidth(w);
		// Read by the next onMeasure, so a change in text height shows in the panel's size one
		// pass later.
		mHeight=h+hDesc;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		// Keeps the width from the parent's measure but replaces the height with the height stored
		// by the last layout.
		setMeasuredDimension(width, mHeight);
	}

	public void	UpdateText(String text, String value)
	{
		MsgData	data = new MsgData();
		data.text = text;
		data.value = value;
		// Message.obtain takes a message from the pool; what stays 0, and the handler does not
		// check it.
		Message msg = Message.obtain();
		msg.obj = data;
		mHandler.sendMessage(msg);
	}
}
