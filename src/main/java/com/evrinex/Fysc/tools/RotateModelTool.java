/*
 * Turns single-finger drags into model rotation by forwarding the finger position to the app's
 * touch calls with a count of 1 and zeros for the second point. mActive is set by begin and
 * cleared by end, and isStarted reports it.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.Tool;
import com.evrinex.Fysc.utilities.Event;
import com.evrinex.Fysc.utilities.TouchEvent;

public class RotateModelTool extends Tool {

	private boolean mActive = false;
	public RotateModelTool() {
		super("RotateModelTool");
	}

	@Override
	public boolean isStarted() {
		return mActive;
	}

	@Override
	public CommandContext generateContext(String eventName) {
		return null;
	}
	@Override
	public boolean begin(CommandContext context){
		super.begin(context);
		mActive = true;
		return true;
	}
	@Override
	public boolean end()
	{
		super.end();
		mActive = false;
		return true;
	}
	
	@Override
	public  boolean processEvent(Event event)
	{
		TouchEvent te = (TouchEvent)event;
		if(te == null)
			return true;
		
		if(te.PointCount == 1)
		{
			if(te.Action == TouchEvent.ETouchAction.eDown)
			{
				// The down point is kept in the inherited mInvokePoint as the reference for the
				// move threshold.
				mInvokePoint = te.P;
				Fysc.getApp().touchBegin(1, te.P.x, te.P.y, 0, 0);
			}
			else if(te.Action == TouchEvent.ETouchAction.eMove)
			{
				// Moves within 5 of the down point, as measured by distancePts, are dropped; the
				// reference is never updated afterwards, so every later move beyond that distance
				// is forwarded.
				if(distancePts(mInvokePoint,te.P) > 5)
					Fysc.getApp().touchMove(1, te.P.x, te.P.y, 0, 0);
			}
			else if(te.Action == TouchEvent.ETouchAction.eUp)
			{
				Fysc.getApp().touchEnd(1, te.P.x, te.P.y, 0, 0);
			}
		}
		return true;
	}

}
