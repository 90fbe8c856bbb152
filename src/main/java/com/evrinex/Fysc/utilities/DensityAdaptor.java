/*
 * Scales dp to pixels at the density read by init and rounds to the nearest pixel. At density 1.5,
 * 10 dp gives 15 px; before init the factor stays 1.0.
 */
package com.evrinex.Fysc.utilities;

import android.app.Activity;

/**
 * Turns density-independent values into pixels at the display's density.
 */
public class DensityAdaptor {
	private static float mDensity = 1.0f;

	public static void init(Activity activity) {
		mDensity = activity.getResources().getDisplayMetrics().density;
	}

	public static int getDensityIndependentValue(int value) {
		return (int) (value * mDensity + 0.5f);
	}
}
