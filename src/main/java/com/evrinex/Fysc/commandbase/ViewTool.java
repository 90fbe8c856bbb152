/*
 * A command that takes over event handling: begin sets it as the manager's current view tool,
 * which CommandManager.processEvent prefers over any tool, and end releases it. Its kind checks
 * are final.
 */
package com.evrinex.Fysc.commandbase;

import com.evrinex.Fysc.utilities.Event;

public abstract class ViewTool extends Command{

	private boolean mStarted = false;
	
	public ViewTool(String name) {
		super(name);
		
	}
	
	public abstract void processEvent(Event event);
	
	public final boolean isAction() {
		return false;
	}

	public final boolean isAssist() {
		return false;
	}

	public final boolean isTool() {
		return false;
	}

	public final boolean isViewTool() {
		return true;
	}
    
    public boolean started() {
    	return mStarted;
    }
    
    public void begin() {
    	CommandManager manager = CommandManager.getCommandManager();
        manager.setCurrentViewTool(this);
    	mStarted = true;
    }
    
    /**
     * The manager's slot is cleared only if it still holds this view tool, but this one is always
     * marked stopped.
     */
    public void end() {
    	CommandManager manager = CommandManager.getCommandManager();
    	ViewTool vtool = manager.getCurrentViewTool();
    	if (vtool == this) {
    		 manager.setCurrentViewTool(null);
    	}
    	mStarted = false;
    }
    
}
