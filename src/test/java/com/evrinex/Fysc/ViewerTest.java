package com.evrinex.Fysc;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

	@Test
	public void opensModel() {
		FyscBrowser browser = Screen.launchBrowser(null);
		browser.findViewById(R.id.btnAccept).performClick();
		Screen.settle();
		ListView list = Screen.localList(browser);
		list.performItemClick(list.getAdapter().getView(8, null, list), 8, 8);
		Fysc viewer = Screen.openViewer(browser);
		ListView steps = Screen.find(viewer.getWindow().getDecorView(), ListView.class);
		assertEquals(4, steps.getCount());
	}
}
