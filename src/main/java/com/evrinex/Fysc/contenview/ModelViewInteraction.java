/*
 * Routes touches from the model view. Each event goes first to a GestureDetector, whose listener
 * sends a long press to the app's touchPause and a double tap to touchDouble. Only an event the
 * detector does not consume is split by pointer count. One pointer goes to the command manager's
 * current tool as a TouchEvent; with no tool, a down is sent to touchSprite instead. Two pointers
 * go through the "PanZoomTool" command, and more than two are reported unhandled.
 */
package com.evrinex.Fysc.contenview;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.Tool;
import com.evrinex.Fysc.commandbase.ViewTool;
import com.evrinex.Fysc.utilities.TouchEvent;

public class ModelViewInteraction
{
	private GestureDetector mGD = null;
	public ModelViewInteraction(GLModelView glview)
	{
		// Long press is switched on so that a held finger reaches onLongPress.
		mGD = new GestureDetector(new TapListener());
		mGD.setIsLongpressEnabled(true);
	}
	
	public boolean process(MotionEvent event)
	{
		boolean retval = true;
		// A true result means the listener handled the event, for example onDoubleTap. The event
		// then goes to no tool, and process returns true.
		if (!mGD.onTouchEvent(event))
		{
			if (event.getPointerCount() == 1)
			{		
				Point pt = new Point();
				pt.x = (int)event.getX();
				pt.y = (int)event.getY();
				// getAction is passed unmasked; with a single pointer it equals the plain action
				// code.
				retval = this.processTouchEvent(pt, event.getAction());
			}
			else if(event.getPointerCount() == 2)
			{
				// pointcount is 2 in this branch.
				int pointcount = event.getPointerCount();			
				Point[] pts = new Point[2];
				pts[0] = new Point();
				pts[0].x = (int)event.getX(0);
				pts[0].y = (int)event.getY(0);
					
				pts[1] = new Point();
				pts[1].x = (int)event.getX(1);
				pts[1].y = (int)event.getY(1);
				retval = this.processMultiTouchEvent(pts, pointcount, event.getAction());
			}
			else
				retval = false;
		}
		
		return retval;
	}
	
	private boolean processTouchEvent(Point pt, int action)
	{
		boolean retval = true;
		
		CommandManager cmdMgr = CommandManager.getCommandManager();
		Tool tool = cmdMgr.getCurrentTool();
		// With no current tool, a first touch goes to touchSprite and no touch is handled.
		if(tool == null)
		{
			if(action == MotionEvent.ACTION_DOWN)
			{
				Fysc app = Fysc.getApp();
				app.touchSprite(1, pt.x, pt.y, 0f, 0f);
			}
			retval = false;
		}
		else
		{
			TouchEvent touchevent = new TouchEvent();
			touchevent.PointCount = 1;
			touchevent.P = pt;
			// Actions other than down, up and move, such as ACTION_CANCEL, are not mapped, so
			// Action keeps TouchEvent's own initial value.
			if (action == MotionEvent.ACTION_DOWN)
				touchevent.Action = TouchEvent.ETouchAction.eDown;
			else if (action == MotionEvent.ACTION_UP)
				touchevent.Action = TouchEvent.ETouchAction.eUp;
			else if(action == MotionEvent.ACTION_MOVE)
				touchevent.Action = TouchEvent.ETouchAction.eMove;
			tool.processEvent(touchevent);
		}
		return retval;
	}
	
	private boolean processMultiTouchEvent(Point[] pts, int pointCount, int action)
	{		
		boolean retval = true;
		CommandManager cmdMgr = CommandManager.getCommandManager();	
				
		// The cast throws ClassCastException if the command registered under this name is not a
		// ViewTool.
		ViewTool vtool = (ViewTool) cmdMgr.getCommand("PanZoomTool");
		if(vtool != null)
		{
			TouchEvent tevent = new TouchEvent();
			tevent.PointCount = 2;
			tevent.Points = pts;
			// The raw action keeps the pointer index in its high bits. ACTION_POINTER_DOWN matches
			// index 0 and ACTION_POINTER_2_DOWN matches index 1, so a second finger landing counts
			// as a down.
			if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_2_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)
			{
				tevent.Action = TouchEvent.ETouchAction.eDown;
				// begin runs on each down before the event is sent, and the event is dispatched
				// through the command manager, not straight to vtool.
				vtool.begin();
			}
			else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_2_UP || action == MotionEvent.ACTION_POINTER_UP)
				tevent.Action = TouchEvent.ETouchAction.eUp;
			else if(action == MotionEvent.ACTION_MOVE)
				tevent.Action = TouchEvent.ETouchAction.eMove;
			cmdMgr.processEvent(tevent);
		}
		else
			retval = false;
		return retval;
	}
	
	private void processDoubleClick(Point pt)
	{
		Fysc app = Fysc.getApp();
		app.touchDouble(pt.x , pt.y);	
	}
	
	private void processLongPress(Point pt)
	{
		Fysc app = Fysc.getApp();
		app.touchPause(pt.x , pt.y);	
	}
	
	private class TapListener extends GestureDetector.SimpleOnGestureListener
	{
		@Override
		public void	onLongPress(	MotionEvent 	e)
		{
			Point pt = new Point();
			pt.x = (int)e.getX();
			pt.y = (int)e.getY();
			processLongPress(pt);
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			Point pt = new Point();
			pt.x = (int)e.getX();
			pt.y = (int)e.getY();
			processDoubleClick(pt);
			// Returning true marks the double tap as consumed, so process does not forward it to
			// any tool.
			return true;
		}
	}
	
}
