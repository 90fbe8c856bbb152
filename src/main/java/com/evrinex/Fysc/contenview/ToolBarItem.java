/*
 * A borderless image button bound to one CommandView, whose name drives commands through the
 * shared CommandManager. A click ends the tool if it is already started, and otherwise invokes the
 * command. The command view's activation callback swaps the icon between its normal and pressed
 * resources.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.evrinex.Fysc.commandbase.Command;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.commandbase.CommandView;
import com.evrinex.Fysc.commandbase.Tool;

class ToolBarItem extends ImageButton {
	private CommandView mCmdView = null;

	public ToolBarItem(Context context) {
		super(context);
		initialise();
	}

	public void associateCmdView(CommandView view) {
		// A null view or the view already bound is ignored, so the listener is registered only
		// when the bound view changes.
		if (view != null && mCmdView != view) {
			mCmdView = view;
			this.setImageResource(mCmdView.getIconRes());
			// NOTE: to ensure the button would be activated when its associated
			// Tool is activated too.
			mCmdView
					.setOnActivatedListener(new CommandView.OnActivatedListener() {
						@Override
						public void OnActivated(boolean activated,
								CommandView view) {
							ToolBarItem.this.setState(activated);
						}
					});
		}
	}

	private void initialise() {
		this.setScaleType(ImageView.ScaleType.CENTER);
		this.setBackgroundDrawable(null);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				apply();
			}

		});
	}

	private void apply() {
		if (mCmdView != null) {
			CommandManager manager = CommandManager.getCommandManager();
			// A second click on a started tool ends it instead of invoking it again. Commands that
			// are not tools are invoked on every click.
			if (this.isTool()) {
				Command cmd = manager.getCommand(mCmdView.getName());
				// The cast holds because isTool just reported true for this command.
				Tool tool = (Tool) cmd;
				if (tool.isStarted()) {
					manager.endCommand(mCmdView.getName());
					return;
				}
			}
			manager.invokeCmd(mCmdView.getName(), mCmdView.getViewName());
		}
	}

	private boolean isTool() {
		CommandManager manager = CommandManager.getCommandManager();
		Command cmd = manager.getCommand(mCmdView.getName());
		return cmd.isTool();
	}

	private void setState(boolean activated) {
		if (activated) {
			// -1 marks a missing icon resource, and in that case the current image is kept.
			if(mCmdView.getPressedIconRes() != -1){
				this.setImageResource(mCmdView.getPressedIconRes());
			}
		} else {
			if (mCmdView.getIconRes() != -1) {
				this.setImageResource(mCmdView.getIconRes());
			}
		}
	}
}
