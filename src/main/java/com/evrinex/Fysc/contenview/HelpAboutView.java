/*
 * Shows a full-screen black panel with an image view and two buttons, and switches the image
 * between a help picture and an about picture. Each picture has a phone variant and a tablet
 * variant, picked by the app's tablet flag. The disabled button marks which picture is current: a
 * click clears the image, loads that button's picture, disables the button and enables the other
 * one. setVisibility reads the same button state to reload the current picture when the panel is
 * shown, and clears the image when it is hidden.
 */
package com.evrinex.Fysc.contenview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.R;

public class HelpAboutView extends RelativeLayout  
{
	private TouchImageView mImgView = null;
	private Button mHelpBtn = null;
	private Button mAboutBtn = null;
	private boolean isTablet = false;
	
	public HelpAboutView(Context context) 
	{
		super(context);
		initialise();
	}
	
	private void initialise()
	{
		isTablet = Fysc.getApp().isTablet();
		setLayoutParams(new LayoutParams(
				android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		
		setBackgroundColor(Color.BLACK);
		
        // The context must be an Activity, or this cast throws ClassCastException. Inflating
        // attaches the layout's children to this view, so every findViewById below depends on it
        // running first.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater(); 
        inflater.inflate(R.layout.layout_helpabout, this);
                
        mImgView = (TouchImageView)this.findViewById(R.id.layoutHelpAboutMain);
        mImgView.setBackgroundColor(Color.BLACK);
		        
        mHelpBtn = (Button)this.findViewById(R.id.menubtnHelp);
		// Help starts disabled, so on first show setVisibility treats Help as the current page and
		// loads its picture.
		mHelpBtn.setEnabled(false);
		mHelpBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v)
			{
				mImgView.clearImage();
				if(!isTablet)
					mImgView.setImage(R.drawable.helpphone, TouchImageView.IMGMODE_FIT);
				else
					mImgView.setImage(R.drawable.helptablet, TouchImageView.IMGMODE_FIT);
				mHelpBtn.setEnabled(false);
				mAboutBtn.setEnabled(true);
			}
		});
		
		mAboutBtn = (Button)this.findViewById(R.id.menubtnAbout);
		mAboutBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mImgView.clearImage();
				if(!isTablet)
					mImgView.setImage(R.drawable.aboutphone, TouchImageView.IMGMODE_FIT);
				else
					mImgView.setImage(R.drawable.abouttablet, TouchImageView.IMGMODE_FIT);
				
				mAboutBtn.setEnabled(false);
				mHelpBtn.setEnabled(true);
			}
		});
	}
	
	@Override
	public void setVisibility(int visibility)
	{
		super.setVisibility(visibility);
		// The image is loaded only when the view becomes visible with no image set, and cleared
		// when it is hidden.
		if(visibility == View.VISIBLE && mImgView.getImage() == null)
		{
			// An enabled About button means Help was the last page chosen, because Help's click
			// disables Help and enables About.
			if(mAboutBtn.isEnabled())
			{
				if(!isTablet)
					mImgView.setImage(R.drawable.helpphone, TouchImageView.IMGMODE_FIT);
				else
					mImgView.setImage(R.drawable.helptablet, TouchImageView.IMGMODE_FIT);
			}
			else
			{
				if(!isTablet)
					mImgView.setImage(R.drawable.aboutphone, TouchImageView.IMGMODE_FIT);
				else
					mImgView.setImage(R.drawable.abouttablet, TouchImageView.IMGMODE_FIT);
			}
		}
		else if(visibility != View.VISIBLE)
		{
			mImgView.clearImage();
		}
	}
}
