/*
 * Asks the app to show instructions without using the context; invoke reports false, where the
 * frame-step actions report true.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.commandbase.Action;
import com.evrinex.Fysc.commandbase.CommandContext;

public class ShowInstructionAction extends Action
{	
	public ShowInstructionAction()
	{
		super("ShowInstruction");
	}

	@Override
	public boolean invoke(CommandContext context) 
	{
		Fysc.getApp().showInstruction();
		return false;
	}

	@Override
	public CommandContext generateContext(String eventName) 
	{
		return null;
	}
}
