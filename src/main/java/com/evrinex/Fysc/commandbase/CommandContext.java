/*
 * Holds the name of the command view that invoked a command, null until set.
 */
package com.evrinex.Fysc.commandbase;

public class CommandContext {

	private String mCmdViewName = null;

	public static CommandContext generateContext(String viewname) {
		return null;
	}
	
	public String getCmdView()  {
		return mCmdViewName;
	}
	public void setCmdView(String name) {
		mCmdViewName = name;
	}

}
