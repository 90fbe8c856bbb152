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
		registerView("PlayAnimation", R.drawable.play, R.drawable.pause, CommandViewManager.Type.eToolBar);
		registerView("PlayPrevFrame", R.drawable.previous, -1, CommandViewManager.Type.eToolBar);
		registerView("PlayNextFrame", R.drawable.next, -1, CommandViewManager.Type.eToolBar);
		registerView("ResetCamera", R.drawable.resetcamerainactive, R.drawable.resetcameraactive, CommandViewManager.Type.eToolBar);
		registerView("ShowInstruction", R.drawable.steps, -1, CommandViewManager.Type.eToolBar);
		registerView("ShowInformation", R.drawable.info, -1, CommandViewManager.Type.eToolBar);
		registerView("SeekInstruction", -1, -1, CommandViewManager.Type.eMainMenu);
	}

	private static void registerView(String name, int icon, int pressedIcon, CommandViewManager.Type type) {
		CommandView view = new CommandView(name, name);
		view.setIconRes(icon);
		view.setPressedIconRes(pressedIcon);
		view.setUIType(type);
		CommandViewManager.getCommandViewManager().registerCommandView(name, view);
	}
}
