/*
 * Single shared registry and dispatcher for commands. Commands are looked up by name, then
 * invokeCmd branches on their kind: actions run once, assist tools toggle, and tools are kept on a
 * stack whose top is the current tool. A view tool, when set, takes events ahead of the current
 * tool. The tool that is ended when a different tool is started is remembered, so startLastCommand
 * can resume it.
 */
package com.evrinex.Fysc.commandbase;

import com.evrinex.Fysc.utilities.Event;

import java.util.HashMap;
import java.util.Stack;

public class CommandManager {

	private static CommandManager mMgr = null;
	/**
	 * Tool that was on top when a different, not yet started tool was invoked; startLastCommand
	 * resumes it.
	 */
	private Tool mLastTool = null;
	private ViewTool mCurrentViewTool = null;
	
	private HashMap<String, Command> mNameCmdMap = new HashMap<String, Command>();
	/**
	 * Active tools, with the top being what getCurrentTool returns; every element is read back as
	 * a Tool.
	 */
	private Stack<Command> mCmdStack =  new Stack<Command>();
	
	private CommandManager() {
		
	}
	
	public static CommandManager getCommandManager() {
		if (mMgr == null) {
			mMgr = new CommandManager();
		}
		
		return mMgr;
	}
	
	public Command getCommand(String name) {
		Command cmd = null;
		if (mNameCmdMap.containsKey(name)) {
			cmd = mNameCmdMap.get(name);
		}
		
		return cmd;
	}
	
	
	/**
	 * A second command with an already registered name is ignored.
	 */
	public void registerCommand(String name, Command cmd) {
		if (!mNameCmdMap.containsKey(name)) {
			mNameCmdMap.put(name, cmd);
		}
	}
	/**
	 * Null removes the current top tool; any other tool is pushed on top.
	 */
	public void setCurrentTool(Tool cmd) {
		if (cmd == null) {
			Tool previousTool = getCurrentTool();
			if (previousTool != null) {
				mCmdStack.remove(previousTool);
			}
		} else {
			mCmdStack.push(cmd);
		}
	}
	
	public Tool getCurrentTool() {
		return mCmdStack.isEmpty() ? null : (Tool)mCmdStack.peek();
	}
	
	public Tool getLastCommand() {
		return mLastTool;
	}
	
	public void setCurrentViewTool(ViewTool vtool) {
		mCurrentViewTool = vtool;
	}
	
	public ViewTool getCurrentViewTool(){
		return mCurrentViewTool;
	}
	
	/**
	 * A set view tool gets the event instead of the current tool, never both.
	 */
	public void processEvent(Event event) {
		if (mCurrentViewTool != null) {
			mCurrentViewTool.processEvent(event);
		} else if (getCurrentTool() != null) {
			getCurrentTool().processEvent(event);
		}
	}
	
	public void startLastCommand() {
		if (mLastTool != null) {
			mLastTool.resume();
		}
	}

	public void invokeCmd(String cmdname, String cmdview) {
		CommandManager manager = CommandManager.getCommandManager();
		Command cmd = manager.getCommand(cmdname);
		if (cmd != null) {
			if (cmd.isAction()) {
				Action action = (Action)cmd;
				action.invoke(cmd.generateContext(cmdview));
			} else if (cmd.isTool()) {
				Tool tool = (Tool)cmd;
				// An already started tool is executed again rather than begun again; a different
				// top tool is ended first.
				if (tool.isStarted()) {
					if (tool != getCurrentTool() &&
							getCurrentTool() != null) {
						getCurrentTool().end();
						mCmdStack.remove(getCurrentTool());
					}
					tool.exec(cmd.generateContext(cmdview));
				} else {
					// Starting a new tool ends the top tool and remembers it as the last tool.
					if (!mCmdStack.isEmpty()) {
						Tool previousTool = (Tool)mCmdStack.peek();
						if (previousTool != null) {
							mLastTool= previousTool;
							previousTool.end();
							mCmdStack.remove(previousTool);
						}
					}
					
					mCmdStack.push(tool);
					tool.begin(cmd.generateContext(cmdview));
				}
			} else if (cmd.isAssist()) {
				AssistTool atool = (AssistTool)cmd;
				if (atool.isTurnedOn()) {
					atool.turnOff(atool.generateContext(cmdview));
				} else {
					atool.turnOn(atool.generateContext(cmdview));
				}
			}
		}
		
	}
	
	public void endCommand(String cmdname) {
		CommandManager manager = CommandManager.getCommandManager();
		Command cmd = manager.getCommand(cmdname);
		if (cmd != null && cmd.isTool()) {
			Tool tool = (Tool)cmd;
			if (tool.isStarted()) {
				tool.end();
				mCmdStack.remove(tool);
			}
		}
	}
	
	public boolean isCmdStarted(String cmdname) {
		boolean ret =false;
		CommandManager manager = CommandManager.getCommandManager();
		Command cmd = manager.getCommand(cmdname);
		if (cmd != null && cmd.isTool()) {
			Tool tool = (Tool)cmd;
			ret =  tool.isStarted();
		}
		return ret;
	}
}
