/*
 * Describes one on-screen entry point for a command: the command name it triggers, its own view
 * name, icons, label and UI type. Listeners registered on it are told when active is called, and
 * this view is passed to them.
 */
package com.evrinex.Fysc.commandbase;

import java.util.ArrayList;

public class CommandView {

	/**
	 * Icon resource ids stay -1 until set.
	 */
	private int mResId = -1;
	private int mPressedResId = -1;
	private CommandViewManager.Type mUIType;
	
	private String mText;

	private String mCmdName;

	private String mViewName;

	private ArrayList<OnActivatedListener> mListeners;

	public CommandView(String name, String viewname) {
		mCmdName = name;
		mViewName = viewname;
		mListeners = new ArrayList<OnActivatedListener> ();
	}
	
	public String getName() {
		return mCmdName;
	}
	
	public String getViewName() {
		return mViewName;
	}
	
	public void setIconRes(int res) {
		mResId = res;
	}

	public void setPressedIconRes(int res) {
		mPressedResId = res;
	}

	public int getPressedIconRes() {
		return mPressedResId;
	}

	public int getIconRes() {
		return mResId;
	}

	public void setText(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}
	
	public void setUIType(CommandViewManager.Type type) {
		mUIType = type;
	}
	
	public CommandViewManager.Type getUIType() {
		return mUIType;
	}
	
	/**
	 * The listener is added only if no equal one is registered, so each is notified once per call.
	 */
	public void setOnActivatedListener(OnActivatedListener listener) {
		if (!mListeners.contains(listener)) {
			mListeners.add(listener);
		}
	}
	
	public void removeOnActivatedListener(OnActivatedListener listener) {
		if (mListeners.contains(listener)) {
			mListeners.remove(listener);
		}
	}
	
	/**
	 * Listeners are called in registration order; the size is read once, so listeners added during
	 * a callback are not called this round.
	 */
	public void active(boolean active) {
		int count =  mListeners.size();
		for (int i = 0 ; i < count; ++i) {
			mListeners.get(i).OnActivated(active, this);
		}
	}

	public interface OnActivatedListener {
		public void OnActivated(boolean activated, CommandView view);
	}

}
