/*
 * Single shared registry of command views, indexed two ways: by view name for a single view, and
 * by command name for all views that trigger that command.
 */
package com.evrinex.Fysc.commandbase;

import java.util.HashMap;
import java.util.LinkedList;

public class CommandViewManager {

	public enum Type {
		eMarkingMenu,
		eToolBar,
		eCornerTap,
		eMainMenu
	}

	private static CommandViewManager mManager = null;

	private HashMap<String, LinkedList<CommandView>> mCmdViewMap = new HashMap<String, LinkedList<CommandView>>();
	private HashMap<String, CommandView> mViewMap = new HashMap<String, CommandView>();

	public static CommandViewManager getCommandViewManager() {
		if (mManager == null) {
			mManager = new CommandViewManager();
		}

		return mManager;
	}

	/**
	 * A view name seen before is ignored, and both maps stay unchanged; otherwise the view is
	 * appended to its command's list, which is created on first use. Registering views "a" and "b"
	 * for command "pen" gives a list of two.
	 */
	public void registerCommandView(String name, CommandView view) {
		if (!mViewMap.containsKey(name)) {
			mViewMap.put(name, view);
			if (mCmdViewMap.containsKey(view.getName())) {
				LinkedList<CommandView> viewlist = mCmdViewMap.get(view.getName());
				if (!viewlist.contains(view)) {
					viewlist.add(view);
				}
			} else {
				LinkedList<CommandView> viewlist =  new LinkedList<CommandView>();
				viewlist.add(view);
				mCmdViewMap.put(view.getName(), viewlist);
			}

		}
	}

	public CommandView getCommandView(String name) {
		return mViewMap.containsKey(name) ? mViewMap.get(name) : null;
	}
	
	/**
	 * Returns the stored list itself, so a caller's changes affect it, or null for an unknown
	 * command.
	 */
	public LinkedList<CommandView> getCommandViewList(String cmdname) {
		return mCmdViewMap.containsKey(cmdname) ? mCmdViewMap.get(cmdname) : null;
	}
}
