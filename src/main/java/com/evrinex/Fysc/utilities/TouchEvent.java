/*
 * Carries one touch input: its action, finger count, a single point P and a multi-point array
 * Points.
 */
package com.evrinex.Fysc.utilities;

import android.graphics.Point;

//
// class TouchEvent
//
public class TouchEvent extends Event
{	
	public static enum ETouchAction
	{
		eDown,
		eUp,
		eMove,
		eSingleTap
	}
	
	public int 					PointCount;
	public ETouchAction 		Action;
	
	public Point 				P; //single tap point
	public Point 				Points[] ;
	public TouchEvent() 
	{
		super();
		PointCount = 0;
	}
}
