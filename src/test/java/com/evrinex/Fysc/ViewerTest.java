/*
 * Drives the viewer activity Fysc with the sample "Bloom Laptop" opened from the browser list,
 * through its tool bars, step list, play slider, touches, engine text box and back key. Engine
 * calls are observed through Firefly.calls, where each call is one string such as "setProgress
 * 3.501", and the test waits for them because some are made off the main thread. Views are reached
 * by position: the content's child 0 is the top tool bar and child 1 the play bar, while the
 * parent view's children 1, 2 and 3 are the step list, the help and about panel, and the engine
 * text box. Slider values run from 0 to 1000 over the time of the last step.
 */
package com.evrinex.Fysc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.contenview.Content;
import com.evrinex.Fysc.contenview.GLModelView;
import com.evrinex.Fysc.contenview.TouchImageView;
import com.flurry.android.FlurryAgent;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * The activity under test, set up fresh for each test by openBloom().
	 */
	private Fysc viewer;
	/**
	 * The view holding the tool bars, the play bar and the GL model view.
	 */
	private Content content;
	/**
	 * The parent of content, whose children hold the side panels.
	 */
	private ViewGroup main;

	/** Opens the sample "Bloom Laptop" (steps at 1, 2, 2, 3.5, 5) from the model list. */
	@Before
	public void openBloom() {
		// The session list is static and shared by all tests, so it is cleared here to leave only
		// this viewer's session for the check that follows.
		FlurryAgent.sessions.clear();
		FyscBrowser browser = BrowserTest.acceptedBrowser(true);
		ListView list = Screen.localList(browser);
		int bloom = Screen.titles(list).indexOf("Bloom Laptop");
		// Clicks the row with position and id both set to its index, as the list would on a real
		// tap.
		list.performItemClick(list.getAdapter().getView(bloom, null, list), bloom, bloom);
		// Cleared after the list click and before the viewer opens, so the recorded calls are only
		// the viewer's.
		Firefly.calls.clear();
		viewer = Screen.openViewer(browser);
		content = Screen.content(viewer);
		main = (ViewGroup) content.getParent();
	}

	@After
	public void closeViewer() {
		Screen.closeViewer();
	}

	/**
	 * Bar 0 holds reset camera, step list and info at indexes 0 to 2. Bar 1 holds play/pause,
	 * previous and next at indexes 0 to 2, with the slider at index 3.
	 */
	private ImageButton tool(int bar, int index) {
		return (ImageButton) ((ViewGroup) content.getChildAt(bar)).getChildAt(index);
	}

	private SeekBar slider() {
		return (SeekBar) ((ViewGroup) content.getChildAt(1)).getChildAt(3);
	}

	private ListView steps() {
		return Screen.find(main.getChildAt(1), ListView.class);
	}

	/**
	 * The resource id the button's drawable was made from, so icons can be compared with
	 * R.drawable values.
	 */
	private int icon(ImageButton button) {
		return shadowOf(button.getDrawable()).getCreatedFromResId();
	}

	/**
	 * Waits until an exact call string has been recorded, for engine calls made on the render
	 * thread.
	 */
	private boolean called(String call) {
		return Screen.waitFor(() -> Firefly.calls.contains(call));
	}

	private void back() {
		// Calls onKeyDown directly, so each call is one back press and no key-up follows.
		viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * The values are x,y pairs, one pair per pointer, and the pointers get ids 0, 1, and so on.
	 * For example, touch(ACTION_MOVE, 90, 90, 210, 210) moves two fingers.
	 */
	private void touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] points = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			points[i] = new MotionEvent.PointerCoords();
			points[i].x = xy[2 * i];
			points[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// After the pointer arrays, the arguments are meta and button state 0, precision 1 by 1,
		// and device, edge flags, source and flags all 0. The event goes straight to the GL view,
		// not through the window.
		content.getGLModelView().dispatchTouchEvent(
				MotionEvent.obtain(now, now, action, count, ids, points, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	/** Plays the GL driver's part until the condition holds: frames drawn as renders are requested. */
	private boolean playUntil(java.util.function.BooleanSupplier condition) {
		return Screen.waitFor(() -> {
			Screen.drawFrame(viewer);
			return condition.getAsBoolean();
		});
	}

	@Test
	public void openingLoadsTheModelAndFillsStepsAndStepMarks() {
		// The loading dialog was shown and has been dismissed by the time setup returns.
		assertEquals("Loading model…", shadowOf((android.app.ProgressDialog) ShadowProgressDialog.getLatestDialog()).getMessage().toString());
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
		// The model has five step entries but gives four rows. Tapping row 2 seeks to 3.5 in the
		// next test, so the two steps at time 2 share one row.
		assertEquals(4, steps().getCount());
		View third = steps().getAdapter().getView(2, null, steps());
		assertEquals("Screen", ((TextView) third.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(View.VISIBLE, content.getVisibility());
		// The step list starts hidden, with the model view shown.
		assertEquals(View.GONE, main.getChildAt(1).getVisibility());
		assertTrue(Firefly.calls.contains("setProgress 0.0"));
		assertTrue(FlurryAgent.sessions.contains("start Fysc"));
	}

	@Test
	public void aTappedStepIsSoughtAndTheModelShown() {
		// Opening the step list hides the model view in its place.
		tool(0, 1).performClick();
		assertEquals(View.GONE, content.getVisibility());
		assertEquals(View.VISIBLE, main.getChildAt(1).getVisibility());
		steps().performItemClick(steps().getAdapter().getView(2, null, steps()), 2, 2);
		assertEquals(View.VISIBLE, content.getVisibility());
		// A tapped step seeks just past its time, 3.5 + 0.001.
		assertTrue(called("setProgress 3.501"));
		// 3.5 of the last step's 5 gives 3.5 / 5 × 1000 = 700 on the slider.
		assertEquals(700, slider().getProgress());
	}

	@Test
	public void playbackFollowsTheEngineAndPausesAtTheEnd() {
		assertEquals(199, slider().getProgress());
		tool(1, 2).performClick();
		// Next from the start seeks just past the step at 2, which is 2 / 5 × 1000 = 400 on the
		// slider.
		assertTrue(called("setProgress 2.001"));
		assertEquals(400, slider().getProgress());
		tool(1, 2).performClick();
		assertTrue(called("setProgress 3.501"));
		// Previous from 3.501 goes back to the step at 2, so the slider returns to 400.
		tool(1, 1).performClick();
		assertEquals(400, slider().getProgress());

		tool(1, 0).performClick();
		assertTrue(called("Play"));
		assertEquals(R.drawable.pause, icon(tool(1, 0)));
		assertTrue(viewer.isPlaying());
		// Each drawn frame lets the playing engine advance, until the slider moves past the step
		// at 2.
		assertTrue(playUntil(() -> slider().getProgress() > 400));
		// Pressing next while playing also pauses, and the icon goes back to play.
		tool(1, 2).performClick();
		assertFalse(viewer.isPlaying());
		assertEquals(R.drawable.play, icon(tool(1, 0)));

		tool(1, 0).performClick();
		// Playing from there runs to the last step and then stops by itself, leaving the slider at
		// its full 1000.
		assertTrue(playUntil(() -> !viewer.isPlaying()));
		assertEquals(1000, slider().getProgress());

		// The slider is its own change listener, so a drag is acted out by calling it directly
		// around a setProgress.
		SeekBar.OnSeekBarChangeListener drag = (SeekBar.OnSeekBarChangeListener) slider();
		drag.onStartTrackingTouch(slider());
		slider().setProgress(400);
		drag.onStopTrackingTouch(slider());
		// A drag seeks to the slider's time, 400 of 1000 being 2 of 5, which is recorded as
		// 2.0004.
		assertTrue(called("setProgress 2.0004"));
	}

	@Test
	public void resetCameraIsEnabledByADragAndDisabledByAReset() {
		ImageButton reset = tool(0, 0);
		assertEquals(R.drawable.resetcamerainactive, icon(reset));
		// While the icon shows inactive, a click does not reach the engine.
		reset.performClick();
		assertFalse(Firefly.calls.contains("resetCamera"));
		// A 30-pixel drag moves the camera, which turns reset on. The next click resets and turns
		// it off again.
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 130, 100);
		assertEquals(R.drawable.resetcameraactive, icon(reset));
		reset.performClick();
		assertTrue(called("resetCamera"));
		assertEquals(R.drawable.resetcamerainactive, icon(reset));
	}

	@Test
	public void infoShowsHelpAndAboutPages() {
		tool(0, 2).performClick();
		ViewGroup helpAbout = (ViewGroup) main.getChildAt(2);
		assertEquals(View.VISIBLE, helpAbout.getVisibility());
		Button help = helpAbout.findViewById(R.id.menubtnHelp);
		Button about = helpAbout.findViewById(R.id.menubtnAbout);
		assertFalse(help.isEnabled());
		about.performClick();
		assertFalse(about.isEnabled());
		assertTrue(help.isEnabled());
		help.performClick();
		assertFalse(help.isEnabled());
	}

	@Test
	public void touchesReachTheEngine() {
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 103, 102);
		touch(MotionEvent.ACTION_MOVE, 120, 100);
		touch(MotionEvent.ACTION_UP, 120, 100);
		assertTrue(called("touchEnd 1 120.0 100.0 0.0 0.0"));
		assertTrue(Firefly.calls.contains("touchBegin 1 100.0 100.0 0.0 0.0"));
		// The first move of 3 by 2 pixels is held back, and only the 20-pixel move reaches the
		// engine.
		assertFalse(Firefly.calls.contains("touchMove 1 103.0 102.0 0.0 0.0"));
		assertTrue(Firefly.calls.contains("touchMove 1 120.0 100.0 0.0 0.0"));

		// A second finger going down, with its pointer index 1 packed into the action, begins a
		// two-pointer touch with both points.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 100, 200, 200);
		touch(MotionEvent.ACTION_MOVE, 90, 90, 210, 210);
		assertTrue(called("touchMove 2 90.0 90.0 210.0 210.0"));
		assertTrue(Firefly.calls.contains("touchBegin 2 100.0 100.0 200.0 200.0"));

		// A finger held still for a second is reported as a pause at its point.
		touch(MotionEvent.ACTION_DOWN, 50, 60);
		Screen.idle(Duration.ofSeconds(1));
		assertTrue(called("touchPause 50.0 60.0"));
		touch(MotionEvent.ACTION_UP, 50, 60);

		// Two taps at the same point 100 ms apart are reported as a double tap on the second
		// press.
		touch(MotionEvent.ACTION_DOWN, 70, 80);
		touch(MotionEvent.ACTION_UP, 70, 80);
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		touch(MotionEvent.ACTION_DOWN, 70, 80);
		assertTrue(called("touchDouble 70.0 80.0"));
		touch(MotionEvent.ACTION_UP, 70, 80);
		Screen.idle(Duration.ofSeconds(1));

		// This starts playback. A press while playing first asks the engine for a sprite at that
		// point, then begins the touch and pauses playback.
		tool(1, 0).performClick();
		touch(MotionEvent.ACTION_DOWN, 10, 20);
		assertTrue(called("tryTouchSprite 1 10.0 20.0 0.0 0.0"));
		assertTrue(called("touchBegin 1 10.0 20.0 0.0 0.0"));
		assertFalse(viewer.isPlaying());

		// with no current tool, a move or release goes nowhere
		CommandManager.getCommandManager().endCommand("RotateModelTool");
		touch(MotionEvent.ACTION_MOVE, 40, 20);
		touch(MotionEvent.ACTION_UP, 40, 20);
		assertFalse(Firefly.calls.contains("touchEnd 1 40.0 20.0 0.0 0.0"));
	}

	@Test
	public void engineTextBoxAndPartPanel() {
		// A path inside the bloom model's thumbnails folder, handed to the text box as its image.
		final String image = new java.io.File(FyscBrowser.IPMVFILESDIR, "thumbnails/bloom.png").getPath();
		// Text box calls must come from the render thread. The views they fill are updated later,
		// hence the wait below.
		viewer.scheduleOnRenderThread(() -> {
			viewer.getTextBox().Show(true);
			viewer.getTextBox().AddTitle("Keyboard", "Arial", 20);
			viewer.getTextBox().AddSection("Parts", "Arial", 14);
			viewer.getTextBox().AddText("Key cap", "Arial", 12, 0, 0);
			viewer.getTextBox().AddText("104 pieces", "Arial", 12, 0, 0);
			viewer.getTextBox().AddText("Frame", "Arial", 12, 0, 0);
			viewer.getTextBox().AddImage(image, 0, 0);
		});
		// The engine's text box panel, hidden until Show(true).
		View box = main.getChildAt(3);
		assertTrue(Screen.waitFor(() -> box.getVisibility() == View.VISIBLE
				&& ((TableLayout) box.findViewById(R.id.SectionsTableLayout)).getChildCount() == 3
				&& box.findViewById(R.id.ImageView).getVisibility() == View.VISIBLE));
		// While the text box shows, the model view is hidden.
		assertEquals(View.GONE, content.getVisibility());
		assertEquals("Keyboard", ((TextView) box.findViewById(R.id.TitleBar)).getText().toString());
		assertEquals("104 pieces", ((TextView) box.findViewById(R.id.Value)).getText().toString());
		TouchImageView picture = box.findViewById(R.id.ImageView);
		android.graphics.Bitmap shown = picture.getImage();
		// Setting the bitmap already shown must not recycle it, or the view would then draw a
		// recycled bitmap.
		picture.setImage(shown, TouchImageView.IMGMODE_NOSCALE);
		assertFalse(shown.isRecycled());
		// UpdateText fills the part panel's title and description rather than the text box.
		viewer.scheduleOnRenderThread(() -> viewer.getTextBox().UpdateText("Space bar", "The widest key"));
		TextView partTitle = (TextView) content.getTextPanel().getChildAt(0);
		assertTrue(Screen.waitFor(() -> "Space bar".equals(partTitle.getText().toString())));
		assertEquals("The widest key", ((TextView) content.getTextPanel().getChildAt(1)).getText().toString());
		// A configuration change must keep the part text that was set.
		content.getTextPanel().dispatchConfigurationChanged(new android.content.res.Configuration());
		assertEquals("Space bar", ((TextView) content.getTextPanel().getChildAt(0)).getText().toString());

		back();
		// Back with the text box open hides it through the engine and shows the model view again.
		assertTrue(called("hideTextBox"));
		assertEquals(View.GONE, box.getVisibility());
		assertEquals(View.VISIBLE, content.getVisibility());
	}

	@Test
	public void backUnwindsStepsHelpTextBoxThenCloses() {
		// Both the step list and the help panel are opened before the text box. Each back press
		// then closes one, in the order steps, help, text box, and only the fourth press finishes
		// the activity.
		tool(0, 1).performClick();
		tool(0, 2).performClick();
		viewer.scheduleOnRenderThread(() -> viewer.getTextBox().Show(true));
		assertTrue(Screen.waitFor(() -> main.getChildAt(3).getVisibility() == View.VISIBLE));
		back();
		assertEquals(View.GONE, main.getChildAt(1).getVisibility());
		back();
		assertEquals(View.GONE, main.getChildAt(2).getVisibility());
		back();
		assertEquals(View.GONE, main.getChildAt(3).getVisibility());
		assertFalse(viewer.isFinishing());
		back();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void closingTheViewerStopsItsTimer() throws Exception {
		// The view's private timer is read by reflection. After closing, scheduling on it must
		// throw IllegalStateException, which java.util.Timer does once it has been cancelled.
		java.lang.reflect.Field field = GLModelView.class.getDeclaredField("timer");
		field.setAccessible(true);
		java.util.Timer timer = (java.util.Timer) field.get(content.getGLModelView());
		Screen.closeViewer();
		assertThrows(IllegalStateException.class, () -> timer.schedule(new java.util.TimerTask() {
			public void run() {
			}
		}, 1000));
	}

	@Test
	public void stepTimesScaleToThePlayBarAndNextAndPreviousSearchFromTheSlider() {
		// Step ends at 2, 5 and 10, so the slider's 1000 stands for 10.
		content.setStepsDuration(new java.util.ArrayList<Float>(java.util.Arrays.asList(2f, 5f, 10f)));
		// With true, the progress snaps up to the next step end: 3 becomes 5, which is 500. Next
		// and previous then search strictly after and before 5, giving 10 and 2.
		content.setAnimationProgress(3f, true);
		assertEquals(500, slider().getProgress());
		assertEquals(10f, content.getNextFrame(), 0f);
		assertEquals(2f, content.getPrevFrame(), 0f);
		// Slider position 500 maps back to 500 / 1000 × 10 = 5.
		assertEquals(5f, content.getDurationForStep(500), 0f);
		// Progress past the last step is clamped to it: 11 becomes 10, the full 1000, and there is
		// no later step, so next stays 10.
		content.setAnimationProgress(11f, true);
		assertEquals(1000, slider().getProgress());
		assertEquals(10f, content.getNextFrame(), 0f);
		// With false, the progress is not snapped: 7.5 gives 750.
		content.setAnimationProgress(7.5f, false);
		assertEquals(750, slider().getProgress());
		// 1 snaps up to the first step end, 2, which is 200, and previous has nothing earlier than
		// it, so it stays 2.
		content.setAnimationProgress(1f, true);
		assertEquals(200, slider().getProgress());
		assertEquals(2f, content.getPrevFrame(), 0f);
	}
}
