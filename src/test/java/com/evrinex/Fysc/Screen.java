/*
 * browser builds FyscBrowser through Robolectric and idles three seconds. idle and waitFor
 * alternate real sleeps with main-looper time so that background work can post its results back.
 * openViewer reaches the renderer by reflection and drives its surface callbacks on the render
 * thread, and closeViewer must follow it. The static viewerController tracks only one viewer at a
 * time.
 */
package com.evrinex.Fysc;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinex.Fysc.contenview.Content;
import com.evrinex.Fysc.contenview.GLModelRenderer;
import com.evrinex.Fysc.contenview.GLModelView;
import com.evrinex.Fysc.fyscbrowser.ProgressBarHelper;
import com.evrinex.stubs.PngContentHandler;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs the app as a user does: the browser from its launcher intent (with URI data when given),
 * the splash run to its end, and the UI thread idled while background tasks finish.
 */
public class Screen {
	static {
		// Runs once, when the class first loads, before any test launches a browser.
		PngContentHandler.install();
	}

	public static FyscBrowser launchBrowser(Uri data) {
		return browser(data).get();
	}

	public static ActivityController<FyscBrowser> browser(Uri data) {
		// Dismisses a progress bar left over from an earlier launch; otherwise busy() would wait
		// on it for the full 20 s.
		ProgressBarHelper.dismissProgressBar();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.evrinex.Fysc", FyscBrowser.class.getName());
		if (data != null) {
			// With data, the launch becomes ACTION_VIEW on that URI, and the launcher category
			// stays.
			launch.setAction(Intent.ACTION_VIEW).setData(data);
		}
		ActivityController<FyscBrowser> browser = Robolectric.buildActivity(FyscBrowser.class, launch).setup();
		// Three seconds of looper time lets timed steps such as the splash run out.
		idle(Duration.ofSeconds(3));
		return browser;
	}

	/** Runs the main looper until background tasks and their results have settled. */
	public static void idle(Duration atLeast) {
		// A 20 s cap in real time, so a task that never ends fails the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		shadowOf(Looper.getMainLooper()).idleFor(atLeast);
		// Sleeps let background threads run in real time, while the looper advances 100 ms each
		// round to deliver what they post. The loop ends once no progress bar shows and nothing is
		// queued.
		do {
			sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		} while (busy() && System.currentTimeMillis() < end);
		// A last idle runs whatever is due now, without advancing the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void settle() {
		idle(Duration.ZERO);
	}

	private static boolean busy() {
		return ProgressBarHelper.isShowing() || !shadowOf(Looper.getMainLooper()).isIdle();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of dropping it.
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the main looper until the condition holds; false when it does not within 20 s. */
	public static boolean waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		// Polls in steps of 20 ms of both real time and looper time.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return true;
	}

	/**
	 * Creates the viewer from the intent the browser started it with, then plays the GL driver's
	 * part on the GL thread (surface created and changed) so that the engine reports initialised
	 * and the model loads.
	 */
	public static Fysc openViewer(FyscBrowser browser) {
		return openViewer(shadowOf(browser).getNextStartedActivity());
	}

	/** Opens the viewer on a model file as the browser does, with the file path in the extra. */
	public static Fysc openViewerOf(FyscBrowser browser, String path) {
		return openViewer(new Intent(browser, Fysc.class).putExtra(FyscBrowser.intent_filename_serverdownload, path));
	}

	static Fysc openViewer(Intent intent) {
		viewerController = Robolectric.buildActivity(Fysc.class, intent).setup();
		Fysc viewer = viewerController.get();
		final GLModelRenderer renderer = renderer(viewer);
		// The renderer gets null for both GL10 and the config, and a 480 by 800 surface.
		viewer.scheduleOnRenderThread(() -> {
			renderer.onSurfaceCreated(null, null);
			renderer.onSurfaceChanged(null, 480, 800);
		});
		// loaded once the engine has the file and the loading dialog is dismissed again
		waitFor(() -> Firefly.calls.contains("loadContent " + intent.getStringExtra(FyscBrowser.intent_filename_serverdownload))
				&& !ShadowDialog.getLatestDialog().isShowing());
		// Runs whatever the load posted once the dialog closed.
		settle();
		return viewer;
	}

	/**
	 * Only the last viewer opened is held, so opening another before closeViewer leaves the
	 * earlier one running.
	 */
	private static ActivityController<Fysc> viewerController;

	/** Closes the last viewer opened, so that its GL thread and timer stop working. */
	public static void closeViewer() {
		if (viewerController != null) {
			// Pause, stop and destroy run in lifecycle order, and nulling the field makes a second
			// call do nothing.
			viewerController.pause().stop().destroy();
			viewerController = null;
		}
	}

	/** Draws one frame on the GL thread, as the GL driver does after a requested render. */
	public static void drawFrame(Fysc viewer) {
		final GLModelRenderer renderer = renderer(viewer);
		viewer.scheduleOnRenderThread(() -> renderer.onDrawFrame(null));
	}

	/** The viewer's content view: tool bar, play bar, model view and text panel. */
	public static Content content(Fysc viewer) {
		try {
			// Reads the private field by name, so renaming mMainContent turns this into an
			// AssertionError.
			Field content = Fysc.class.getDeclaredField("mMainContent");
			content.setAccessible(true);
			return (Content) content.get(viewer);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static GLModelRenderer renderer(Fysc viewer) {
		try {
			GLModelView view = content(viewer).getGLModelView();
			Field renderer = GLModelView.class.getDeclaredField("mRenderer");
			renderer.setAccessible(true);
			return (GLModelRenderer) renderer.get(view);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The first view of the class in a view tree, depth first. */
	public static <T extends View> T find(View view, Class<T> type) {
		// The root itself counts, so a match is returned before any child is searched.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The browser's lists: 0 local models, 1 the Download tab, 2 the Gallery tab. */
	public static ListView list(FyscBrowser browser, int index) {
		// Relies on the three lists being the first three children of RelativeLayoutForFileList,
		// in that order.
		return (ListView) ((ViewGroup) browser.findViewById(R.id.RelativeLayoutForFileList)).getChildAt(index);
	}

	public static ListView localList(FyscBrowser browser) {
		return list(browser, 0);
	}

	/** The titles of a list's rows, in order. */
	public static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			// Builds each row from the adapter, so rows off screen are included.
			View row = list.getAdapter().getView(i, null, list);
			titles.add(((TextView) row.findViewById(R.id.textFyscTitle)).getText().toString());
		}
		return titles;
	}

	public static boolean shown(View view) {
		// Null counts as not shown, as for the licence page after it has been accepted.
		return view != null && view.isShown();
	}
}
