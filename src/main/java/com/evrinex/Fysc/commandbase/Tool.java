/*
 * A command with a lifetime: begin makes it the manager's current tool and keeps the context, exec
 * replaces the context, and end takes it off the top of the manager's stack. resume begins again
 * with the last kept context.
 */
package com.evrinex.Fysc.commandbase;

import android.graphics.Point;

import com.evrinex.Fysc.utilities.Event;

public abstract class Tool extends Command {
    protected Point mInvokePoint;
    private CommandContext mContext =  null;
	public Tool(String name) {
        super(name);
    }



	public abstract boolean isStarted();

	
	public boolean begin(CommandContext context) {
        CommandManager manager = CommandManager.getCommandManager();
        manager.setCurrentTool(this);
        mContext = context;
        return true;
    }
	
	public boolean processEvent(Event event) {
		return false;
	}

    public boolean exec(CommandContext context) {
        mContext = context;
        return true;
    }

    /**
     * The manager's current tool is cleared only when this tool is on top; otherwise the stack is
     * left as it is.
     */
    public boolean end() {
        CommandManager manager = CommandManager.getCommandManager();
        if (manager.getCurrentTool() == this) {
            manager.setCurrentTool(null);
        }
        return true;
    }

    public boolean resume(){
        return begin(mContext);
    }



    /**
     * Euclidean distance truncated to int: (0,0) to (3,4) gives 5, and (0,0) to (1,1) gives 1.
     */
    protected int distancePts(Point p1, Point p2) {

        int distance = (int)Math.sqrt(Math.pow((p1.x - p2.x),2) + Math.pow((p1.y - p2.y),2));

        return distance;
    }

    @Override
    public boolean isTool() {
        return true;
    }

    @Override
    public boolean isAction() {
        return false;
    }

	@Override
	public boolean isViewTool() {
		return false;
	}

	@Override
	public boolean isAssist() {
		return false;
	}
}
