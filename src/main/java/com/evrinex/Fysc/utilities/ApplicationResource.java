/*
 * Keeps the Activity given to init so string resources can be read statically; getString yields
 * null before init runs.
 */
package com.evrinex.Fysc.utilities;

import android.app.Activity;

public class ApplicationResource 
{
    // Private Fields
    private static Activity mApp;

    // Public Methods
    public static void init(Activity app)
	{
		mApp = app;
	} 
    
    public static String getString(int id)
    {
    	return (mApp != null) ? mApp.getString(id) : null;
    }
}
