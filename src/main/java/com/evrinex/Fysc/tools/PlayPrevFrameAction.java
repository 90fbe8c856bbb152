/*
 * Moves the animation back one frame, except that while the "PlayAnimation" toggle is on, a press
 * only stops playback. After a real step, each view registered under "PlayPrevFrame" is set
 * active.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.commandbase.Action;
import com.evrinex.Fysc.commandbase.AssistTool;
import com.evrinex.Fysc.commandbase.Command;
import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;

import java.util.LinkedList;

public class PlayPrevFrameAction extends Action
{
	private static String CmdName = "PlayPrevFrame";

	public PlayPrevFrameAction()
	{	
		super(CmdName);
	}

	@Override
	public boolean invoke(CommandContext context)
	{
		// The toggle is found by its command name; if none is registered, the null check sends
		// control to the frame step.
		Command cmd = CommandManager.getCommandManager().getCommand("PlayAnimation");
		AssistTool playTool = (AssistTool)cmd;
		// Stopping playback takes priority over stepping, so a user must press once to pause and
		// again to step back.
		if(playTool != null && playTool.isTurnedOn())
			playTool.turnOff(null);
		else
		{
			Fysc.getApp().setPreviousFrame();
			activeCommandView();
		}
		// True is returned whichever branch ran.
		return true;
	}
	
	@Override
	public CommandContext generateContext(String eventName)
	{
		return null;
	}
	
	private void activeCommandView()
	{
	     CommandViewManager manager = CommandViewManager.getCommandViewManager();
	     LinkedList<CommandView> cmdviews = manager.getCommandViewList(CmdName);
	     if (cmdviews != null)
	     {
	    	 for (int i = 0; i < cmdviews.size(); i++) 
	    	 {
	    		 cmdviews.get(i).active(true);
	    	 }
	     }
	}
}
