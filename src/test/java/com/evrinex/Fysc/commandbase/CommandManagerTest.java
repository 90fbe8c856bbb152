/*
 * Checks the command manager's tool stack and event routing, using Recording tools that log each
 * begin, exec, end and event into one shared log. A tool is found by invokeCmd through the name it
 * was constructed with, and the manager is a singleton that outlives each test, so every test ends
 * the tools it started. The log shows the order of calls: starting a new tool ends the current
 * one, invoking the current one again only executes it, and startLastCommand begins the ended one
 * again. A ViewTool that has begun takes events ahead of the current tool until it ends.
 */
package com.evrinex.Fysc.commandbase;

import static org.junit.Assert.*;

import com.evrinex.Fysc.utilities.Event;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandManagerTest {
	/**
	 * Shared by every Recording and both tests, so each test clears it before the calls it checks.
	 */
	static final List<String> log = new ArrayList<String>();

	static class Recording extends Tool {
		/**
		 * Set by begin and cleared by end, so a test can see whether the manager has ended a tool
		 * it pushed down.
		 */
		boolean started;

		Recording(String name) {
			super(name);
		}

		public boolean isStarted() {
			return started;
		}

		public CommandContext generateContext(String view) {
			return null;
		}

		public boolean begin(CommandContext context) {
			started = true;
			log.add("begin " + getName());
			return super.begin(context);
		}

		public boolean exec(CommandContext context) {
			log.add("exec " + getName());
			return super.exec(context);
		}

		public boolean end() {
			started = false;
			log.add("end " + getName());
			return super.end();
		}

		public boolean processEvent(Event event) {
			log.add("event " + getName());
			return true;
		}
	}

	@Test
	public void startingAToolEndsTheTopOneWhichCanBeResumed() throws Exception {
		CommandManager manager = CommandManager.getCommandManager();
		Recording first = new Recording("StackFirst");
		Recording second = new Recording("StackSecond");
		log.clear();
		// StackFirst begins. Invoking StackSecond then ends StackFirst and begins StackSecond, and
		// invoking StackSecond again only executes it.
		manager.invokeCmd("StackFirst", null);
		manager.invokeCmd("StackSecond", null);
		assertSame(second, manager.getCurrentTool());
		assertSame(first, manager.getLastCommand());
		assertFalse(first.isStarted());
		manager.invokeCmd("StackSecond", null);
		// Ending the current tool leaves no current tool, while StackFirst is still kept as the
		// last command and is begun again by startLastCommand.
		manager.endCommand("StackSecond");
		assertNull(manager.getCurrentTool());
		manager.startLastCommand();
		assertSame(first, manager.getCurrentTool());
		assertEquals(List.of("begin StackFirst", "end StackFirst", "begin StackSecond", "exec StackSecond",
				"end StackSecond", "begin StackFirst"), log);
		// Ends the resumed tool so that the shared manager has no current tool for the next test.
		manager.endCommand("StackFirst");

		// clearing the current tool of an empty stack does nothing
		java.lang.reflect.Constructor<CommandManager> fresh = CommandManager.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		CommandManager empty = fresh.newInstance();
		empty.setCurrentTool(null);
		assertNull(empty.getCurrentTool());
	}

	@Test
	public void aViewToolTakesEventsAheadOfTheTopTool() {
		CommandManager manager = CommandManager.getCommandManager();
		new Recording("EventTool");
		ViewTool view = new ViewTool("EventView") {
			public void processEvent(Event event) {
				log.add("event EventView");
			}

			public CommandContext generateContext(String name) {
				return null;
			}
		};
		// EventTool becomes the current tool, and the log is cleared afterwards so that only event
		// routing is recorded.
		manager.invokeCmd("EventTool", null);
		log.clear();
		// While the view tool has begun, it alone gets the event. After it ends, the next event
		// goes to EventTool.
		view.begin();
		manager.processEvent(new Event());
		view.end();
		manager.processEvent(new Event());
		assertEquals(List.of("event EventView", "event EventTool"), log);
		manager.endCommand("EventTool");
	}
}
