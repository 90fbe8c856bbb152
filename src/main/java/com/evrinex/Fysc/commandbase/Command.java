/*
 * Base for every command kind; the four is-methods tell CommandManager which subclass to cast to
 * and which calls to make.
 */
package com.evrinex.Fysc.commandbase;

public abstract class Command {
	private boolean mEnabled = true;
	private String mName;
	
	/**
	 * Each constructed command registers itself by name, and if the name is already taken the
	 * earlier command keeps it.
	 */
	public Command(String name) {
		mName = name;
		CommandManager manager = CommandManager.getCommandManager();
		manager.registerCommand(name, this);

	}
	
	public void setEnabled(boolean enable) {
		mEnabled = enable;
	}
	
	public boolean isEnabled() {
		return mEnabled;
	}
	
	public String getName() {
		return mName;
	}
	
	public abstract CommandContext generateContext(String viewname);

	public abstract boolean isTool();

	public abstract boolean isAction();

	public abstract boolean isViewTool();

	public abstract boolean isAssist();
}
