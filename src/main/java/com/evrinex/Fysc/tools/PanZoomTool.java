/*
 * Turns two-finger touch events into pan/zoom gestures by passing both finger positions to the
 * app's touchBegin, touchMove and touchEnd with a count of 2. Events with any other finger count
 * are not forwarded, and every up event ends the tool.
 */
package com.evrinex.Fysc.tools;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.commandbase.CommandContext;
import com.evrinex.Fysc.commandbase.ViewTool;
import com.evrinex.Fysc.utilities.Event;
import com.evrinex.Fysc.utilities.TouchEvent;

public class PanZoomTool extends ViewTool {

	public PanZoomTool() {
		super("PanZoomTool");
	}

	@Override
	public void begin() {
		super.begin();
	}

	@Override
	public void end() {
		super.end();
	}

	@Override
	public CommandContext generateContext(String eventName) {
		return null;
	}

	@Override
	public void processEvent(Event event) {
		// The cast assumes only TouchEvent instances are routed to this tool.
		TouchEvent te = (TouchEvent)event;
		if(te.Action == TouchEvent.ETouchAction.eDown)
		{
			if(te.PointCount == 2)
			{
				Fysc.getApp().touchBegin(2, te.Points[0].x, te.Points[0].y, te.Points[1].x, te.Points[1].y);
			}
		}
		else if(te.Action == TouchEvent.ETouchAction.eMove)
		{
			if(te.PointCount == 2)
			{
				Fysc.getApp().touchMove(2, te.Points[0].x, te.Points[0].y, te.Points[1].x, te.Points[1].y);
			}
		}
		else if(te.Action == TouchEvent.ETouchAction.eUp)
		{
			if(te.PointCount == 2)
			{
				Fysc.getApp().touchEnd(2, te.Points[0].x, te.Points[0].y, te.Points[1].x, te.Points[1].y);
			}
			// This runs for every up event, including ones that were not two-finger, so any lift
			// exits the tool.
			end();
		}
	}

}
