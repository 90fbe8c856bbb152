/*
 * Asks the app to show information, ignoring the context; invoke returns false, unlike the
 * frame-step actions, which return true.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.commandbase.Action;
import com.evrinex.Fysc.commandbase.CommandContext;

public class ShowInformationAction extends Action
{	
	public ShowInformationAction()
	{
		super("ShowInformation");
	}

	@Override
	public boolean invoke(CommandContext context) 
	{
		Fysc.getApp().showInformation();
		return false;
	}

	@Override
	public CommandContext generateContext(String eventName) 
	{
		return null;
	}
}
