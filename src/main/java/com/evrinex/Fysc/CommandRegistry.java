/*
 * Sets up the viewer's commands and their views at start-up. registerCommands builds each tool and
 * action only for what its constructor does, and registerCommandViews pairs each command name with
 * a normal and a pressed drawable through the shared CommandViewManager.
 */
package com.evrinex.Fysc;

import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.CommandViewManager;
import com.evrinex.Fysc.tools.PanZoomTool;
import com.evrinex.Fysc.tools.PlayAnimationAction;
import com.evrinex.Fysc.tools.PlayNextFrameAction;
import com.evrinex.Fysc.tools.PlayPrevFrameAction;
import com.evrinex.Fysc.tools.ResetCameraAction;
import com.evrinex.Fysc.tools.RotateModelTool;
import com.evrinex.Fysc.tools.SeekInstructionAction;
import com.evrinex.Fysc.tools.ShowInformationAction;
import com.evrinex.Fysc.tools.ShowInstructionAction;

/**
 * Creates the viewer's commands, each of which registers itself by name, and the command views
 * that the tool bar, the play bar and the steps list look up.
 */
public class CommandRegistry {

	/**
	 * No reference to the new objects is kept, so removing a line here leaves that command
	 * unregistered.
	 */
	public static void registerCommands() {
		new RotateModelTool();
		new PanZoomTool();
		new PlayAnimationAction();
		new PlayPrevFrameAction();
		new PlayNextFrameAction();
		new ResetCameraAction();
		new ShowInstructionAction();
		new ShowInformationAction();
		new SeekInstructionAction();
	}

	public static void registerCommandViews() {
		registerView("PlayAnimation", R.drawable.play, R.drawable.pause);
		// -1 is passed where no drawable of that kind is given: previous, next, steps and info
		// have no pressed image, and SeekInstruction has neither.
		registerView("PlayPrevFrame", R.drawable.previous, -1);
		registerView("PlayNextFrame", R.drawable.next, -1);
		registerView("ResetCamera", R.drawable.resetcamerainactive, R.drawable.resetcameraactive);
		registerView("ShowInstruction", R.drawable.steps, -1);
		registerView("ShowInformation", R.drawable.info, -1);
		registerView("SeekInstruction", -1, -1);
	}

	private static void registerView(String name, int icon, int pressedIcon) {
		// The name is used for both constructor arguments and as the manager's key, so the view is
		// found by the same string it was registered under.
		CommandView view = new CommandView(name, name);
		view.setIconRes(icon);
		view.setPressedIconRes(pressedIcon);
		CommandViewManager.getCommandViewManager().registerCommandView(name, view);
	}
}
