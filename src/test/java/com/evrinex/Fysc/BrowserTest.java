package com.evrinex.Fysc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

	@Test
	public void firstRunShowsLicenceThenLaterRunsShowTheList() {
		FyscBrowser first = Screen.launchBrowser(null);
		assertFalse(Screen.shown(first.findViewById(R.id.ImageViewSplashScreen)));
		WebView eula = first.findViewById(R.id.eulaPage);
		assertTrue(Screen.shown(eula));
		assertEquals("file:///android_asset/eulaPhone.html", shadowOf(eula).getLastLoadedUrl());
		assertFalse(Screen.shown(first.findViewById(R.id.LinearLayoutbrowserbar)));
		first.findViewById(R.id.btnAccept).performClick();
		Screen.settle();

		FyscBrowser later = Screen.launchBrowser(null);
		assertNull(later.findViewById(R.id.eulaPage));
		assertTrue(Screen.shown(later.findViewById(R.id.LinearLayoutbrowserbar)));
		assertEquals(9, Screen.localList(later).getCount());
	}
}
