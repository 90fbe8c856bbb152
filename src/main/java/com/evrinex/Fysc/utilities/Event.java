/*
 * Empty base type for input events; TouchEvent extends it with touch data.
 */
package com.evrinex.Fysc.utilities;

public class Event {

	public Event()
	{}
	
}
