/*
 * An action that resets the camera once and then disables itself, keeping the active flag of each
 * "ResetCamera" command view equal to its enabled state.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.commandbase.Action;
import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;

import java.util.LinkedList;

public class ResetCameraAction extends Action
{	
	private static String CmdName = "ResetCamera";

	public ResetCameraAction()
	{	
		super(CmdName);
		// Because setEnabled is overridden, this also pushes the disabled state to any registered
		// views while the object is still being constructed.
		setEnabled(false);
	}
	
	@Override
	public void setEnabled(boolean enabled)
	{
		 super.setEnabled(enabled);
		 activeCommandView();
	}

	@Override
	public boolean invoke(CommandContext context)
	{
		if(isEnabled())
		{
			Fysc.getApp().resetCamera();
			// After a reset the action stays disabled until setEnabled(true) is called; invoking
			// it while disabled does nothing but still returns true.
			this.setEnabled(false);
		}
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
	    		 cmdviews.get(i).active(isEnabled());
	    	 }
	     }
	}
}
