/*
 * Shows animation steps in a list under a title bar, and turns a tap on a step into a seek
 * command. updateSteps gets step info from the native call and fills mSteps with one
 * Title/Text/Progress map per step. It drops a step whose progress text equals the previous kept
 * step, then binds the list through a SimpleAdapter. A tap stores that step's progress in
 * mSeekProgress, where getSeekProgress exposes it, and invokes the command view looked up as
 * "SeekInstruction". onLayout places the bar at a density-scaled height and gives the list the
 * remaining space.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.FyscAnimationInfo;
import com.evrinex.Fysc.R;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.utilities.DensityAdaptor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class InstructionView extends RelativeLayout
{
	private float mSeekProgress = 0f;
	private int mBarHeight = 40;
	
	private TextView mTitleBar = null;
	private ListView mListSteps = null;
	/**
	 * The adapter is bound to this same list object; getData clears and refills it in place
	 * instead of replacing it.
	 */
	List<Map<String,String>> mSteps = null;
	
	private CommandView mCmdView = null;
	
	public InstructionView(Context context)
	{
		super(context);
		initialise();
	}
	
	public ArrayList<Float> getStepsDuration()
	{
		ArrayList<Float> list = new ArrayList<Float>();
		// An entry whose progress text fails to parse is skipped, so the result can hold fewer
		// values than mSteps.
		if (mSteps != null)
		{
			Iterator<Map<String,String>> iter = mSteps.iterator();
			while(iter.hasNext())
			{
				Map<String,String> map = iter.next();
				
				String p = map.get("Progress");
				try
				{
					float fcurStep = Float.parseFloat(p);
					list.add(fcurStep);
				}
				catch(Exception e){}
			}
		}
		return list;
	}
	
	public void updateSteps()
	{
		List<Map<String,String>> data = getData();
		if(data != null)
		{
			SimpleAdapter adapter = new SimpleAdapter(getContext(), 
					data,
					R.layout.list_item_instruction,
					new String[]{"Title", "Text", "Progress"},
					new int[]{android.R.id.text1, android.R.id.text2, R.id.process});
			
			int itemcount = mListSteps.getChildCount();
			mListSteps.removeViews(0, itemcount);
			mListSteps.setAdapter(adapter);
		}
	}
	
	public void associateCmdView(CommandView cmdView)
	{
		// A null or already-associated view is ignored, so a failed lookup leaves any earlier
		// association in place.
		if(cmdView != null && mCmdView != cmdView)
		{
			mCmdView = cmdView;
		}
	}
	
	public float getSeekProgress()
	{
		return mSeekProgress;
	}
	
	private void initialise()
	{
		mTitleBar = new TextView(getContext());
		mListSteps = new ListView(getContext());
		
		initBarBackground();
		mTitleBar.setGravity(Gravity.CENTER);
		mTitleBar.setTextSize(22);
		mTitleBar.setText("Instruction Steps");
		mTitleBar.setTextColor(Color.WHITE);
		addView(mTitleBar, new LayoutParams(
				LayoutParams.MATCH_PARENT, 
				LayoutParams.WRAP_CONTENT));
		
		addView(mListSteps);
		mListSteps.setBackgroundColor(Color.WHITE);
		mListSteps.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) 
            {
                // position indexes mSteps directly, which lines up because the adapter displays
                // mSteps itself.
                String p = mSteps.get(position).get("Progress");
                mSeekProgress = Float.parseFloat(p);
                invokeSeekAction();
            }
		});
		
		// If this lookup yields null, mCmdView stays null and a tap only updates mSeekProgress.
		associateCmdView(CommandViewManager.getCommandViewManager().getCommandView("SeekInstruction"));
		// getData and getStepsDuration rely on mSteps, which is created here before either can be
		// called.
		mSteps = new ArrayList<Map<String,String>>();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// mBarHeight (40) is passed through DensityAdaptor to give the bar's pixel height; the
		// list starts right below the bar and ends at this view's bottom.
		int barHeight = DensityAdaptor.getDensityIndependentValue(mBarHeight);
		mTitleBar.layout(0, 0, r-l, barHeight);
		mListSteps.layout(0, barHeight, r-l, b-t);
	}
	private void invokeSeekAction()
	{
		// Without an associated command view, a tap changes mSeekProgress but sends no command.
		if(mCmdView != null)
		{
			CommandManager cmdMgr = CommandManager.getCommandManager();
			cmdMgr.invokeCmd(mCmdView.getName(), mCmdView.getViewName());
		}
	}
	
	private List<Map<String, String>> getData() 
	{
		FyscAnimationInfo animInfo = new FyscAnimationInfo();
		Firefly.nativeGetAnimInfo(animInfo);
		
		Vector<FyscAnimationInfo.TextInfo> vInfo = animInfo.getAnimInfo();
		// With no step info the shared list is emptied and returned, so updateSteps binds an empty
		// list and the old rows disappear.
		if(vInfo == null || vInfo.size() == 0)
		{
			mSteps.clear();
			return mSteps;
		}
		mSteps.clear();
		for (int i=0; i<vInfo.size(); i++)
		{ 
            Map<String, String> map;
            map = new HashMap<String, String>();
            
            map.put("Title", vInfo.get(i).Title);
            map.put("Text", vInfo.get(i).Text);
            map.put("Progress", String.valueOf(vInfo.get(i).Progress));
            boolean bContinue = false;
            
            // skip a step whose progress equals the previous one
            if (mSteps.size() > 0)
            {
            	Map<String,String> lastitem = mSteps.get(mSteps.size() - 1);
            	// Only adjacent duplicates are dropped, and the comparison is on text. Example:
            	// progress 0.0, 2.5, 2.5, 4.0 keeps three steps, while 2.5, 4.0, 2.5 keeps all
            	// three.
            	if (map.get("Progress").equals(lastitem.get("Progress")))
            		bContinue = true;
            }
            if (bContinue == false)
            	mSteps.add(map);
	   }
	   return mSteps;
	}
	
	private void initBarBackground()
	{
	    RectShape backgroundshape = new RectShape();
		ShapeDrawable background = new ShapeDrawable(backgroundshape);
		   
		Paint paint = background.getPaint();	
		Bitmap bitmap = BitmapFactory.decodeResource(getResources(), 
														R.drawable.toolbarbackground);
		// REPEAT tiles the toolbar bitmap across the bar's width; CLAMP extends its edge rows if
		// the bar is taller than the bitmap.
		paint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP));
		paint.setStyle(Paint.Style.FILL);
		mTitleBar.setBackgroundDrawable(background);
	}
}
