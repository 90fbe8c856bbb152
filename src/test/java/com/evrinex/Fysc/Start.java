/*
 * Prints the licence buttons, the title and the local rows, saves a screenshot, and optionally
 * taps a row. If that starts the viewer, it opens the viewer through Screen and prints its steps.
 * Native graphics mode lets the saved PNGs hold the drawn views.
 */
package com.evrinex.Fysc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinex.stubs.StubServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): runs the browser as Android does, from its launcher intent with the URI in
 * -Dstart.uri if given, prints what the screen shows and saves it as target/browser.png; when the
 * browser opens the viewer, the viewer is run and shown too (target/viewer.png). -Dstart.accept=true
 * taps Accept on the licence page and -Dstart.tap=N the list's row N, as a user would. Runs only when asked (-Dtest=Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		// Started before launch, as in the cloud tests.
		StubServer.start();
		String uri = System.getProperty("start.uri", "");
		// An empty or unset start.uri means a plain launcher start.
		FyscBrowser browser = Screen.launchBrowser(uri.isEmpty() ? null : Uri.parse(uri));
		if (Screen.shown(browser.findViewById(R.id.eulaPage))) {
			System.out.println("Licence page: " + ((TextView) browser.findViewById(R.id.btnAccept)).getText()
					+ " / " + ((TextView) browser.findViewById(R.id.btnReject)).getText());
			// True only when the start.accept property is set to "true", ignoring case.
			if (Boolean.getBoolean("start.accept")) {
				browser.findViewById(R.id.btnAccept).performClick();
				Screen.settle();
			}
		}
		TextView title = browser.findViewById(R.id.textFyscBrowserModelTitle);
		System.out.println("Title: " + title.getText());
		ListView list = Screen.localList(browser);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			System.out.println("  " + ((TextView) row.findViewById(R.id.textFyscTitle)).getText() + " - "
					+ ((TextView) row.findViewById(R.id.textFyscDescription)).getText());
		}
		save(browser, "browser.png");

		// -1 when the property is unset; any negative value taps nothing.
		int tap = Integer.getInteger("start.tap", -1);
		if (tap >= 0) {
			list.performItemClick(list.getAdapter().getView(tap, null, list), tap, tap);
		}
		// Peeking leaves the intent queued, so openViewer can still take it with
		// getNextStartedActivity.
		if (Shadows.shadowOf(browser).peekNextStartedActivity() != null) {
			Fysc viewer = Screen.openViewer(browser);
			System.out.println("Viewer: " + viewer.getIntent().getStringExtra(FyscBrowser.intent_filename_serverdownload));
			ListView steps = Screen.find(viewer.getWindow().getDecorView(), ListView.class);
			for (int i = 0; i < steps.getCount(); i++) {
				View row = steps.getAdapter().getView(i, null, steps);
				// Step rows use the platform's two-line ids text1 and text2.
				System.out.println("  step " + ((TextView) row.findViewById(android.R.id.text1)).getText() + " - "
						+ ((TextView) row.findViewById(android.R.id.text2)).getText());
			}
			save(viewer, "viewer.png");
		}
	}

	private static void save(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// At least 1 by 1, since createBitmap rejects a zero size when the view was never laid
		// out.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target folder is relative to the working directory and must already exist.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + file.getAbsolutePath());
	}
}
