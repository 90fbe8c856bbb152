/*
 * Forwards an invocation to the app's setInstructionStep, ignoring the context; it returns false,
 * whereas the frame-step actions return true.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.commandbase.Action;
import com.evrinex.Fysc.commandbase.CommandContext;

public class SeekInstructionAction extends Action
{	
	public SeekInstructionAction()
	{
		super("SeekInstruction");
	}

	@Override
	public boolean invoke(CommandContext context) 
	{
		Fysc.getApp().setInstructionStep();
		return false;
	}

	@Override
	public CommandContext generateContext(String eventName) 
	{
		return null;
	}
}
