/*
 * State that a command's UI element reads: activation, enablement, icon resource, label and name.
 */
package com.evrinex.Fysc.commandbase;

public interface CommandStatus {	

	public boolean activated();

	public void setActivated(boolean activated);
	
	public void setEnabled(boolean enabled);

	public boolean enabled();

	public int getIconRes();

	public String getText();

	public String getName();


}
