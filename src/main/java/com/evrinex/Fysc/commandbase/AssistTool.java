/*
 * A toggled command: on each invocation CommandManager reads isTurnedOn, then calls turnOff if it
 * is on and turnOn otherwise.
 */
package com.evrinex.Fysc.commandbase;

public abstract class AssistTool extends Command{
	
	public AssistTool(String name) {
		super(name);
	}

	public abstract boolean turnOn(CommandContext context);
	
	public abstract boolean turnOff(CommandContext context);
	
	public abstract boolean isTurnedOn();

	@Override
	public boolean isAction() {
		return false;
	}

	@Override
	public boolean isAssist() {
		return true;
	}

	@Override
	public boolean isTool() {
		return false;
	}

	@Override
	public boolean isViewTool() {
		return false;
	}
}
