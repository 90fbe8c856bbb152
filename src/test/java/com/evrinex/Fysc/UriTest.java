package com.evrinex.Fysc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.evrinex.Fysc.fyscbrowser.ProgressBarHelper;
import com.evrinex.Fysc.utilities.FileUtil;
import com.evrinex.stubs.StubServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UriTest {
	/**
	 * A fresh directory for each test, deleted afterwards; archive() writes its .ipm files here.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void start() throws Exception {
		// StubServer.start() only binds its ports on the first call and returns the running server
		// after that, so every test in the JVM shares one server and its signed-in sessions.
		StubServer.start();
		BrowserTest.acceptedBrowser(false);
	}

	/** The browser given the URI; it has opened the model in the viewer, listed it and finished. */
	static FyscBrowser opens(String uri, String file, String title) {
		FyscBrowser browser = Screen.launchBrowser(Uri.parse(uri));
		// getNextStartedActivity removes the intent it returns, so a null here means the browser
		// never started the viewer.
		Intent viewer = shadowOf(browser).getNextStartedActivity();
		assertNotNull(uri, viewer);
		// The extra must be the full path inside IPMVFILESDIR, so this also checks where the model
		// was stored, not only what it is called.
		assertEquals(new File(FyscBrowser.IPMVFILESDIR, file).getPath(),
				viewer.getStringExtra(FyscBrowser.intent_filename_serverdownload));
		assertTrue(Screen.titles(Screen.localList(browser)).contains(title));
		assertTrue(browser.isFinishing());
		return browser;
	}

	/**
	 * Zips the named files of stubs/server/data/public/Bracket.ipm, which is a directory, into an
	 * archive called name, so a test can leave entries out. For example, archive("Broken.ipm",
	 * "Bracket.png", "Bracket.xml") gives an archive with no .fysc in it. The source path is
	 * relative, so the tests must run with the project root as the working directory.
	 */
	File archive(String name, String... entries) throws Exception {
		File ipm = new File(folder.getRoot(), name);
		File source = new File("stubs/server/data/public/Bracket.ipm");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(ipm))) {
			for (String entry : entries) {
				zip.putNextEntry(new ZipEntry(entry));
				zip.write(Files.readAllBytes(new File(source, entry).toPath()));
			}
		}
		return ipm;
	}

	@Test
	public void sharedInstructionIsFoundByItsFolderOrByTheOwnersFolders() throws Exception {
		// The id after "open:" names a shared instruction, which StubServer answers with its
		// folder id as JSON and its owner in the x-ads-ownerid header. From that, the app fetches
		// the model, its JSON and its thumbnail, as the next lines check.
		opens("ipm://share/open:lamp-instruction", "lamp-instruction.fysc", "Lamp");
		assertEquals("Downloading shared instruction",
				shadowOf(org.robolectric.shadows.ShadowDialog.getLatestDialog()).getTitle().toString());
		assertTrue(new File(FyscBrowser.IPMVFILESDIR, "lamp-instruction.fysc.json").isFile());
		assertTrue(new File(FileUtil.IPMVTHUMBSDIR, "lamp-instruction.png").isFile());
		opens("ipm://share/open:desk-instruction", "desk-instruction.fysc", "Desk Lamp");

		// No user has shared an entry with this id, so StubServer answers 404 and the browser must
		// show the failure toast and start nothing.
		FyscBrowser browser = Screen.launchBrowser(Uri.parse("ipm://share/open:no-such-file"));
		assertEquals("The download failed.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void closingTheBrowserBeforeASharedInstructionDownloadStartsEndsIt() {
		// A no-op executor means no AsyncTask ever runs, so the download is still pending when the
		// activity is destroyed.
		ShadowPausedAsyncTask.overrideExecutor(work -> { });
		ActivityController<FyscBrowser> browser = Robolectric.buildActivity(FyscBrowser.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("ipm://share/open:lamp-instruction"))).setup();
		assertTrue(ProgressBarHelper.isShowing());
		// The progress bar must be hidden by destroying the activity alone, because the task never
		// got to run and hide it.
		browser.pause().stop().destroy();
		assertFalse(ProgressBarHelper.isShowing());
	}

	@Test
	public void sharedModelAndThumbnailComeWithTheirMetadata() throws Exception {
		// Two ids, the model and then its thumbnail, are each fetched as shared files. The model's
		// x-ads-* metadata, sent as plain-text headers, ends up in the XML file under
		// IPMVPROPSDIR, which is where "Desk lamp" comes from.
		opens("ipm://share/lamp-model/lamp-thumb", "lamp-model.fysc", "Lamp");
		assertTrue(new File(FileUtil.IPMVTHUMBSDIR, "lamp-thumb.png").isFile());
		assertTrue(Files.readString(new File(FileUtil.IPMVPROPSDIR, "lamp-model.xml").toPath()).contains("Desk lamp"));

		// The same thumbnail with a model the app rejects for its size: a toast, no viewer, and no
		// partial .fysc left behind.
		FyscBrowser browser = Screen.launchBrowser(Uri.parse("ipm://share/tower-model/lamp-thumb"));
		assertEquals("This model is too large for this device.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(browser).getNextStartedActivity());
		assertFalse(new File(FyscBrowser.IPMVFILESDIR, "tower-model.fysc").exists());
	}

	@Test
	public void ipmOverHttpIsDownloadedAndUnpacked() throws Exception {
		// StubServer serves /public/ files by name and zips directories, so this fetches the
		// Bracket.ipm directory as an archive, which the app then unpacks.
		FyscBrowser browser = Screen.launchBrowser(Uri.parse("http://api.cloudstore.example/public/Bracket.ipm"));
		String opened = shadowOf(browser).getNextStartedActivity().getStringExtra(FyscBrowser.intent_filename_serverdownload);
		// The opened file is the unpacked model, whose first step line, in the title|text|time
		// form, starts with "Start".
		assertTrue(Files.readString(new File(opened).toPath().toAbsolutePath()).startsWith("Start|"));
		assertTrue(Screen.titles(Screen.localList(browser)).contains("Bracket"));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void ipmFileIsUnpackedCheckedAndListed() throws Exception {
		File ipm = archive("Bracket.ipm", "Bracket.fysc", "Bracket.png", "Bracket.xml");
		// The expected id is the archive's path with its slashes removed and then its first ".ipm"
		// match removed, for example "/tmp/junit1/Bracket.ipm" becomes "tmpjunit1Bracket", so the
		// model is "tmpjunit1Bracket.fysc".
		String id = ipm.getPath().replaceAll("/", "").replaceFirst(".ipm", "");
		opens("file://" + ipm.getPath(), id + ".fysc", "Bracket");
		// The unpack directory must be emptied once the model has been moved out of it.
		assertEquals(List.of(), List.of(new File(FileUtil.IPMVUNPACKDIR).list()));

		// The archive has no .fysc entry, so unpacking must fail with a toast and no viewer.
		File bad = archive("Broken.ipm", "Bracket.png", "Bracket.xml");
		FyscBrowser browser = Screen.launchBrowser(Uri.parse("file://" + bad.getPath()));
		assertEquals("The file could not be unpacked.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(browser).getNextStartedActivity());
	}

	@Test
	public void contentIsCopiedThenUnpacked() throws Exception {
		File ipm = archive("Bracket.ipm", "Bracket.fysc", "Bracket.png", "Bracket.xml");
		Uri uri = Uri.parse("content://com.example.files/Bracket.ipm");
		// Makes the application's ContentResolver return these archive bytes for this uri, as a
		// file provider of another app would.
		shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver())
				.registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(ipm.toPath())));
		// A content URI has no usable path, so the app first copies the stream to the fixed name
		// fysc.ipm in IPMVTEMPDIR, and the id comes from that copy's path.
		String id = (FileUtil.IPMVTEMPDIR + "/fysc.ipm").replaceAll("/", "").replaceFirst(".ipm", "");
		opens(uri.toString(), id + ".fysc", "Bracket");
		// The copied archive is still in the temporary directory after opening.
		assertTrue(new File(FileUtil.IPMVTEMPDIR, "fysc.ipm").isFile());
	}
}
