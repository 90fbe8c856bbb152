/*
 * Exercises the Download and Gallery tabs against StubServer: login errors and cached credentials,
 * the folder listing and back navigation, downloads that open the viewer and join the local list,
 * the size refusal, logout, and MyStorage's failure reasons. Each test starts the server and
 * accepts the licence first. login fills the form reached through the Download button, tap settles
 * after each click, and opened reads the extra of the next started activity.
 */
package com.evrinex.Fysc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evrinex.Fysc.fyscbrowser.ProgressBarHelper;
import com.evrinex.Fysc.utilities.FileUtil;
import com.evrinex.OAuth.MyStorage;
import com.evrinex.OAuth.NitrogenContent;
import com.evrinex.OAuth.NitrogenFolder;
import com.evrinex.stubs.StubServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CloudTest {
	private FyscBrowser browser;

	@Before
	public void start() throws Exception {
		StubServer.start();
		browser = BrowserTest.acceptedBrowser(false);
	}

	@After
	public void restart() throws Exception {
		// Runs start again after each test, since some tests stop the server.
		StubServer.start();
	}

	static void tap(ListView list, int position) {
		// Builds the row view from the adapter rather than getChildAt, so the tap does not depend
		// on which rows are laid out.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		Screen.settle();
	}

	void login(String user, String password) {
		browser.findViewById(R.id.btnFyscBrowserDownload).performClick();
		Screen.settle();
		((EditText) browser.findViewById(R.id.username)).setText(user);
		((EditText) browser.findViewById(R.id.password)).setText(password);
		browser.findViewById(R.id.btnFyscbrowserLogin).performClick();
		Screen.settle();
	}

	String opened() {
		Intent intent = shadowOf(browser).getNextStartedActivity();
		// Null when nothing was started, as after a refused download.
		return intent == null ? null : intent.getStringExtra(FyscBrowser.intent_filename_serverdownload);
	}

	@Test
	public void loginShowsErrorsAndCachesGoodCredentials() {
		// Empty fields and a wrong password give the same inline message and no toast, and the
		// server list stays hidden.
		login("", "");
		TextView error = browser.findViewById(R.id.errorText);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("Wrong user name or password.", error.getText().toString());
		assertNull(ShadowToast.getLatestToast());

		login("demo", "wrong");
		assertEquals("Wrong user name or password.", error.getText().toString());
		assertFalse(Screen.shown(Screen.list(browser, 1)));

		login("demo", "secret");
		assertTrue(Screen.shown(Screen.list(browser, 1)));
		assertEquals("demo", ((TextView) browser.findViewById(R.id.textFyscBrowserModelTitle)).getText().toString());

		// A fresh launch reuses the cached login: the list shows at once and the form does not.
		browser = Screen.launchBrowser(null);
		browser.findViewById(R.id.btnFyscBrowserDownload).performClick();
		Screen.settle();
		assertTrue(Screen.shown(Screen.list(browser, 1)));
		assertFalse(Screen.shown(browser.findViewById(R.id.username)));
	}

	@Test
	public void anUnreachableServiceShowsAToast() throws Exception {
		// With the server stopped, the failure shows as a toast, not as the inline error.
		StubServer.stop();
		login("demo", "secret");
		assertEquals("The service cannot be reached.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listingShowsFoldersLegacyModelsAndThumbnailsNewestFirst() {
		login("demo", "secret");
		ListView server = Screen.list(browser, 1);
		// Rows 2 and 3 open into their contents: Parts holds Crane and Valve, and Legacy models
		// holds Clamp.
		assertEquals(List.of("Pump", "Gear Box", "Parts", "Legacy models"), Screen.titles(server));
		assertTrue(Screen.waitFor(() -> server.getChildAt(0) != null && ((ImageView) server.getChildAt(0)
				.findViewById(R.id.imageFyscThumbnail)).getDrawable() instanceof BitmapDrawable));

		tap(server, 2);
		assertEquals(List.of("Crane", "Valve"), Screen.titles(server));
		// Back is consumed and returns to the top-level listing.
		assertTrue(browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		Screen.settle();
		assertEquals(List.of("Pump", "Gear Box", "Parts", "Legacy models"), Screen.titles(server));

		tap(server, 3);
		assertEquals(List.of("Clamp"), Screen.titles(server));
		// Refresh reloads the folder being shown, not the top level.
		browser.findViewById(R.id.btnImgRefresh).performClick();
		Screen.settle();
		assertEquals(List.of("Clamp"), Screen.titles(server));
	}

	@Test
	public void downloadedModelsOpenInTheViewerAndJoinTheLocalList() throws Exception {
		login("demo", "secret");
		ListView server = Screen.list(browser, 1);
		tap(server, 1);
		// Row 1 downloads under a progress dialog titled with its name, and its .fysc and .png are
		// saved as gear-ipm.
		assertEquals("Downloading Gear Box", shadowOf(ShadowDialog.getLatestDialog()).getTitle().toString());
		assertEquals(new File(FyscBrowser.IPMVFILESDIR, "gear-ipm.fysc").getPath(), opened());
		assertTrue(new File(FileUtil.IPMVTHUMBSDIR, "gear-ipm.png").isFile());

		tap(server, 0);
		String pump = new File(FyscBrowser.IPMVFILESDIR, "pump-instruction.fysc").getPath();
		assertEquals(pump, opened());
		// Pump also brings a .json file beside its .fysc, holding its title and parts.
		assertEquals("{\"title\":\"Pump\",\"parts\":[\"casing\",\"impeller\",\"seal\"]}\n",
				new String(Files.readAllBytes(new File(pump + ".json").toPath())));
		assertTrue(Files.readString(new File(pump).toPath()).startsWith("Casing|"));
		assertTrue(new File(FileUtil.IPMVTHUMBSDIR, "pump-instruction.png").isFile());

		// Clamp, inside Legacy models, saves its thumbnail as clamp-png, a name apart from its
		// model file clamp-fysc.
		tap(server, 3);
		tap(server, 0);
		assertEquals(new File(FyscBrowser.IPMVFILESDIR, "clamp-fysc.fysc").getPath(), opened());
		assertTrue(new File(FileUtil.IPMVTHUMBSDIR, "clamp-png.png").isFile());

		// Back on the local tab, the downloads are listed by their titles.
		browser.findViewById(R.id.btnFyscBrowserModel).performClick();
		Screen.settle();
		List<String> local = Screen.titles(Screen.localList(browser));
		assertTrue(local.containsAll(List.of("Gear Box", "Pump", "Clamp")));

		browser.findViewById(R.id.btnFyscBrowserDownload).performClick();
		Screen.settle();
		// The downloaded pump opens with three rows in the viewer's list; closeViewer then stops
		// the viewer's GL thread and timer.
		Fysc viewer = Screen.openViewerOf(browser, pump);
		assertEquals(3, Screen.find(viewer.getWindow().getDecorView(), ListView.class).getCount());
		Screen.closeViewer();
	}

	@Test
	public void aModelTooLargeForTheDeviceIsRefused() {
		login("demo", "secret");
		ListView server = Screen.list(browser, 1);
		// The first model inside Parts, Crane, is refused with a toast, and nothing opens.
		tap(server, 2);
		tap(server, 0);
		assertEquals("This model is too large for this device.", ShadowToast.getTextOfLatestToast());
		assertNull(opened());
	}

	@Test
	public void logoutReturnsToTheLoginFormAndForgetsTheCredentials() {
		login("demo", "secret");
		browser.findViewById(R.id.btnLogout).performClick();
		Screen.settle();
		assertTrue(Screen.shown(browser.findViewById(R.id.username)));
		assertFalse(Screen.shown(Screen.list(browser, 1)));
		// Logout blanks the stored user name and clears the last-login flag.
		assertEquals("", browser.getPreferences(Activity.MODE_PRIVATE).getString(FyscBrowser.key_preference_username, null));
		assertFalse(browser.getPreferences(Activity.MODE_PRIVATE).getBoolean(FyscBrowser.key_preference_lastlogin, true));

		// each logout hands its connection back: a third login still gets through
		login("demo", "secret");
		browser.findViewById(R.id.btnLogout).performClick();
		Screen.settle();
		login("demo", "secret");
		// No progress bar is left showing and the list is up, so the third login finished.
		assertFalse(ProgressBarHelper.isShowing());
		assertTrue(Screen.shown(Screen.list(browser, 1)));

		// a logout with no login before it has no token to send, and no error
		new com.evrinex.OAuth.AOAuth(false).logout();
	}

	@Test
	public void galleryListsAndOpensTheGalleryAccountsModels() throws Exception {
		// The Gallery tab needs no login; its list is the third child, index 2.
		browser.findViewById(R.id.btnFyscBrowserCloud).performClick();
		Screen.settle();
		ListView gallery = Screen.list(browser, 2);
		assertEquals(List.of("Robot", "Kite"), Screen.titles(gallery));
		tap(gallery, 0);
		assertEquals(new File(FyscBrowser.IPMVFILESDIR, "robot-fysc.fysc").getPath(), opened());

		// With the server stopped, the Gallery tab of a fresh launch fails with the same toast as
		// login.
		StubServer.stop();
		browser = Screen.launchBrowser(null);
		browser.findViewById(R.id.btnFyscBrowserCloud).performClick();
		Screen.settle();
		assertEquals("The service cannot be reached.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void storageRecordsWhyACallFailed() {
		// Calls MyStorage directly, outside any activity; the AsyncTask is only passed along and
		// is never executed here.
		MyStorage storage = new MyStorage();
		storage.login("demo", "secret");
		NitrogenFolder missing = new NitrogenFolder();
		missing.Id = "no-such-folder";
		missing.ServiceId = "my";
		android.os.AsyncTask<Void, Void, Void> task = new android.os.AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}
		};
		// An unknown folder id gives an empty list and CONNECTIONFAIL, and the next good call
		// resets the reason to NONE.
		ArrayList<NitrogenContent> none = storage.getFileList(missing, task);
		assertTrue(none.isEmpty());
		assertEquals(MyStorage.ReasonForFail.CONNECTIONFAIL, storage.getReasonForFail());
		assertEquals(3, storage.getFileList(true, task).size());
		assertEquals(MyStorage.ReasonForFail.NONE, storage.getReasonForFail());
		storage.logout();
		// After logout the listing returns null rather than an empty list.
		assertNull(storage.getFileList(true, task));
	}
}
