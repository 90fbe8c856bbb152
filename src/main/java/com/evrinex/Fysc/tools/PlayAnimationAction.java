/*
 * A toggle that starts and pauses animation playback in the app and mirrors its on/off state onto
 * each command view registered under "PlayAnimation". mTurnOn is what isTurnedOn reports, and the
 * frame-step actions read it to decide whether a press should stop playback instead of stepping.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.commandbase.AssistTool;
import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;

import java.util.LinkedList;

public class PlayAnimationAction extends AssistTool //Toggle
{	
	
	private static String CmdName = "PlayAnimation";
	boolean mTurnOn = false;
	
	public PlayAnimationAction()
	{
		super(CmdName);
	}		
	
	@Override
	public CommandContext generateContext(String eventName)
	{
		return null;
	}
	
	@Override
	public boolean isTurnedOn() {
		return mTurnOn;
	}

	@Override
	public boolean turnOff(CommandContext context) {
		// Turning off while already off makes no app call and returns false.
		if(!mTurnOn)
			return mTurnOn;
		
		Fysc.getApp().pauseFirefly();
		mTurnOn = false;
		activeCommandView();
		return mTurnOn;
	}

	@Override
	public boolean turnOn(CommandContext context) {
		// The camera notification is sent before playback starts; turnOn does not check mTurnOn,
		// so calling it while playing repeats both calls.
		Fysc.getApp().notifyResetCamera(false);
		Fysc.getApp().playFirefly();
		mTurnOn = true;
		activeCommandView();
		
		return mTurnOn;
	}
	
	private void activeCommandView()
	{
	     CommandViewManager manager = CommandViewManager.getCommandViewManager();
	     LinkedList<CommandView> cmdviews = manager.getCommandViewList(CmdName);
	     if (cmdviews != null)
	     {
	    	 for (int i = 0; i < cmdviews.size(); i++) 
	    	 {
	    		 cmdviews.get(i).active(mTurnOn);
	    	 }
	     }
	}
}
