/*
 * A command that runs once each time it is invoked: CommandManager calls invoke with a fresh
 * context, and only isAction reports true.
 */
package com.evrinex.Fysc.commandbase;

public abstract class Action extends Command{

    public Action(String name) {
        super(name);
    }

    public abstract boolean invoke(CommandContext context);

    @Override
    public boolean isAction() {
        return true;
    }

    @Override
    public boolean isAssist() {
        return false;
    }

    @Override
    public boolean isTool() {
        return false;
    }

    @Override
    public boolean isViewTool() {
        return false;
    }



}
