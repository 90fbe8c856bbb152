/*
 * Drives the model browser through Robolectric: the licence on first run, the sample install, the
 * order of the local list, opening the viewer, and deletes by edit mode and by long press.
 * acceptedBrowser gets past the licence. model writes extra .fysc files with chosen modification
 * times, so each one's place in the list is known. Files and preferences carry over between
 * launches inside one test, which is how later launches find the licence accepted.
 */
package com.evrinex.Fysc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinex.Fysc.utilities.FileUtil;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	@Before
	public void clearSessions() {
		// FlurryAgent.sessions is static, so without this one test's entries would leak into the
		// next.
		FlurryAgent.sessions.clear();
	}

	/**
	 * Sets the usage-data box before tapping Accept, then settles so the sample install finishes
	 * before the browser is returned.
	 */
	static FyscBrowser acceptedBrowser(boolean usageData) {
		FyscBrowser browser = Screen.launchBrowser(null);
		((CheckBox) browser.findViewById(R.id.chbCollectUsageData)).setChecked(usageData);
		browser.findViewById(R.id.btnAccept).performClick();
		Screen.settle();
		return browser;
	}

	static String rowTitle(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.textFyscTitle)).getText().toString();
	}

	/**
	 * Writes two lines of '|'-separated fields. The modification time is set after writing,
	 * because writing would reset it, and that time decides the row's place in the newest-first
	 * list.
	 */
	static File model(String name, long modified) throws IOException {
		File file = new File(FyscBrowser.IPMVFILESDIR, name + ".fysc");
		try (FileWriter out = new FileWriter(file)) {
			out.write("One|First step.|1\nTwo|Second step.|2\n");
		}
		file.setLastModified(modified);
		return file;
	}

	@Test
	public void firstRunShowsLicenceThenLaterRunsShowTheList() {
		FyscBrowser first = Screen.launchBrowser(null);
		// The first run shows no splash, only the licence web page, and the browser bar stays
		// hidden until Accept.
		assertFalse(Screen.shown(first.findViewById(R.id.ImageViewSplashScreen)));
		WebView eula = first.findViewById(R.id.eulaPage);
		assertTrue(Screen.shown(eula));
		assertEquals("file:///android_asset/eulaPhone.html", shadowOf(eula).getLastLoadedUrl());
		assertFalse(Screen.shown(first.findViewById(R.id.LinearLayoutbrowserbar)));
		first.findViewById(R.id.btnAccept).performClick();
		Screen.settle();

		// A second launch finds the licence accepted and has no licence view at all, and it lists
		// the nine sample models.
		FyscBrowser later = Screen.launchBrowser(null);
		assertNull(later.findViewById(R.id.eulaPage));
		assertTrue(Screen.shown(later.findViewById(R.id.LinearLayoutbrowserbar)));
		assertEquals(9, Screen.localList(later).getCount());
	}

	@Test
	public void acceptInstallsTheSampleModelsAndUsageDataStartsSessions() {
		FyscBrowser browser = acceptedBrowser(true);
		ListView list = Screen.localList(browser);
		assertEquals(9, list.getCount());
		for (String sample : Arrays.asList("bloom", "brokk", "cwzdesk", "dinosaur", "drscense", "flipphone",
				"parkerdmf", "parkerpto", "proseries")) {
			assertTrue(new File(FyscBrowser.IPMVFILESDIR, sample + ".fysc").isFile());
			assertTrue(new File(FileUtil.IPMVTHUMBSDIR, sample + ".png").isFile());
			assertTrue(new File(FileUtil.IPMVPROPSDIR, sample + ".xml").isFile());
		}
		View row = list.getChildAt(0);
		assertEquals("Sample Content", ((TextView) row.findViewById(R.id.textFyscDescription)).getText().toString());
		// Thumbnails load in the background, so the row's image is polled until it becomes a
		// bitmap.
		assertTrue(Screen.waitFor(() -> ((android.widget.ImageView) list.getChildAt(0)
				.findViewById(R.id.imageFyscThumbnail)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable));

		// Built but not paused yet: with usage data allowed, one session has started, and pause
		// then stop adds its end.
		ActivityController<FyscBrowser> later = Screen.browser(null);
		assertEquals(Arrays.asList("start FyscBrowser"), FlurryAgent.sessions);
		later.pause().stop();
		assertEquals(Arrays.asList("start FyscBrowser", "end FyscBrowser"), FlurryAgent.sessions);
	}

	@Test
	public void withoutUsageDataNoSessionStarts() {
		acceptedBrowser(false);
		// With usage data off, a later launch records no session at all.
		Screen.launchBrowser(null);
		assertTrue(FlurryAgent.sessions.isEmpty());
	}

	@Test
	public void rejectClosesTheApp() {
		FyscBrowser browser = Screen.launchBrowser(null);
		browser.findViewById(R.id.btnReject).performClick();
		assertTrue(browser.isFinishing());
	}

	@Test
	public void listShowsModelsNewestFirstAndATapOpensTheViewer() throws IOException {
		acceptedBrowser(false);
		// One minute in the future makes zeta the newest and 1000 ms after the epoch makes alpha
		// the oldest, so the 9 samples plus 2 give 11 rows with zeta on top.
		File newest = model("zeta", System.currentTimeMillis() + 60000);
		model("alpha", 1000);
		FyscBrowser browser = Screen.launchBrowser(null);
		ListView list = Screen.localList(browser);
		assertEquals(11, list.getCount());
		assertEquals("zeta", rowTitle(list, 0));
		// Rows for user models hide the description, which the samples show as Sample Content.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.textFyscDescription).getVisibility());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent viewer = shadowOf(browser).getNextStartedActivity();
		assertEquals(Fysc.class.getName(), viewer.getComponent().getClassName());
		// The viewer receives the model's absolute path in the download extra.
		assertEquals(newest.getAbsolutePath(), viewer.getStringExtra(FyscBrowser.intent_filename_serverdownload));
	}

	@Test
	public void editModeSelectsAndDeletesModelsWithTheirFiles() throws IOException {
		acceptedBrowser(false);
		File zeta = model("zeta", System.currentTimeMillis() + 60000);
		// The .json beside the model and the thumbnail and props files are all expected to go with
		// it on delete.
		File json = new File(zeta.getPath() + ".json");
		json.createNewFile();
		new File(FileUtil.IPMVTHUMBSDIR, "zeta.png").createNewFile();
		new File(FileUtil.IPMVPROPSDIR, "zeta.xml").createNewFile();
		FyscBrowser browser = Screen.launchBrowser(null);
		ListView list = Screen.localList(browser);

		Menu menu = new RoboMenu(browser);
		// Outside edit mode only Edit is visible; after Edit is chosen, the menu swaps to the
		// selection items.
		assertTrue(browser.onPrepareOptionsMenu(menu));
		assertTrue(menu.findItem(R.id.optionsmenu_edit).isVisible());
		assertFalse(menu.findItem(R.id.optionsmenu_selectall).isVisible());
		assertTrue(browser.onOptionsItemSelected(menu.findItem(R.id.optionsmenu_edit)));
		browser.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.optionsmenu_edit).isVisible());
		assertTrue(menu.findItem(R.id.optionsmenu_unselectall).isVisible());
		CheckBox first = list.getChildAt(0).findViewById(R.id.checkboxFysc);
		assertEquals(View.VISIBLE, first.getVisibility());

		browser.onOptionsItemSelected(menu.findItem(R.id.optionsmenu_selectall));
		assertTrue(((CheckBox) list.getChildAt(1).findViewById(R.id.checkboxFysc)).isChecked());
		browser.onOptionsItemSelected(menu.findItem(R.id.optionsmenu_unselectall));
		assertFalse(((CheckBox) list.getChildAt(1).findViewById(R.id.checkboxFysc)).isChecked());

		first.setChecked(true);
		// Checking a row marks the Delete button as selected.
		assertTrue(browser.findViewById(R.id.menubtnDelete).isSelected());
		browser.findViewById(R.id.menubtnDelete).performClick();
		Screen.settle();
		assertFalse(zeta.exists());
		assertFalse(json.exists());
		assertFalse(new File(FileUtil.IPMVTHUMBSDIR, "zeta.png").exists());
		assertFalse(new File(FileUtil.IPMVPROPSDIR, "zeta.xml").exists());
		// The samples stay. The 10 rows minus zeta leave 9, and the edit bar closes after the
		// delete.
		assertTrue(new File(FyscBrowser.IPMVFILESDIR, "bloom.fysc").exists());
		assertEquals(9, list.getCount());
		assertFalse(Screen.shown(browser.findViewById(R.id.LinearLayoutForEditMenu)));

		browser.onOptionsItemSelected(menu.findItem(R.id.optionsmenu_edit));
		// Back leaves edit mode: the key is consumed, the checkboxes hide and the browser bar
		// returns.
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.checkboxFysc).getVisibility());
		assertTrue(Screen.shown(browser.findViewById(R.id.LinearLayoutbrowserbar)));

		// scrolled down, the checked row's own model is the one deleted
		list.setSelection(3);
		Screen.settle();
		// getChildAt counts from the first visible row, so after scrolling, child 0 is not adapter
		// position 0.
		assertTrue(list.getFirstVisiblePosition() > 0);
		String top = rowTitle(list, 0);
		browser.onOptionsItemSelected(menu.findItem(R.id.optionsmenu_edit));
		((CheckBox) list.getChildAt(0).findViewById(R.id.checkboxFysc)).setChecked(true);
		browser.findViewById(R.id.menubtnDelete).performClick();
		Screen.settle();
		// The 9 rows less the checked one give 8.
		assertEquals(8, list.getCount());
		assertFalse(Screen.titles(list).contains(top));
	}

	@Test
	public void longPressOffersViewAndDelete() {
		FyscBrowser browser = acceptedBrowser(false);
		ListView list = Screen.localList(browser);
		// A long press on row 1 opens a dialog titled with that row's model, offering View and
		// then Delete.
		String name = longPress(list, 1);
		ShadowAlertDialog menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(rowTitle(list, 1), menu.getTitle().toString());
		android.widget.ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		assertEquals("View", String.valueOf(items.getItem(0)));
		assertEquals("Delete", String.valueOf(items.getItem(1)));
		menu.clickOnItem(0);
		// View starts the viewer on the pressed file's absolute path.
		assertEquals(new File(FyscBrowser.IPMVFILESDIR, name).getAbsolutePath(), shadowOf(browser)
				.getNextStartedActivity().getStringExtra(FyscBrowser.intent_filename_serverdownload));

		longPress(list, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Screen.settle();
		assertFalse(new File(FyscBrowser.IPMVFILESDIR, name).exists());
		// Delete removes both the file and its row, so 9 rows become 8.
		assertEquals(8, list.getCount());
	}

	private static String longPress(ListView list, int position) {
		View row = list.getChildAt(position);
		// Calls the listener and opens the context menu by hand, since a real long press does
		// both.
		list.getOnItemLongClickListener().onItemLongClick(list, row, position, position);
		assertTrue(list.showContextMenuForChild(row));
		Screen.settle();
		File[] files = new File(FyscBrowser.IPMVFILESDIR).listFiles((dir, n) -> n.endsWith(".fysc"));
		// Sorts the .fysc files newest first, the list's own order, so the position maps to the
		// file that row shows.
		Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		return files[position].getName();
	}
}
