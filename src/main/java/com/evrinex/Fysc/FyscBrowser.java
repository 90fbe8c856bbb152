/*
 * Hosts the file browser panel and routes a data URI in the launching intent to a download or
 * extract by its scheme. After any URI is handled, it clears the intent and sets mExitAfterPlay so
 * the URI is not handled again on a later resume. openFileByFysc launches the viewer with the path
 * in intent_filename_serverdownload, which Fysc.onResume reads, and finishes this activity if it
 * was opened from a URI.
 */
package com.evrinex.Fysc;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.evrinex.Fysc.fyscbrowser.FyscBrowserPanel;
import com.evrinex.Fysc.utilities.FileUtil;
import com.evrinex.Fysc.utilities.Util;
import com.evrinex.OAuth.IDs;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileNotFoundException;

public class FyscBrowser extends Activity {
	
	/**
	 * Fysc.onResume reads this extra.
	 */
	static final public String intent_filename_serverdownload = "com.evrinex.Fysc.fyscbrowser.filename";
		
	static final public String key_preference_username = "user";
	static final public String key_preference_password = "password";
	static final public String key_preference_lastlogin = "loginresult";
	static final public String key_preference_enable_analytics = "enable_analytics";
	static final public String key_preference_install = "installed";
	
	public static String IPMVFILESDIR = "";
	/**
	 * Matched in onActivityResult to refresh the panel after the viewer returns.
	 */
	public static final int INVOKE_FYSCACTIVITY_REQUEST_CODE = 1;
		
	/**
	 * Item ids checked in onContextItemSelected.
	 */
	public static final int CONTEXTMENU_VIEWITEM = 0;
	public static final int CONTEXTMENU_DELETEITEM = 1;
	
	private FyscBrowserPanel mMainPanel = null;
	/**
	 * Set once a URI has been handled, so that opening a file from it closes the browser.
	 */
	private boolean mExitAfterPlay = false;
		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		initialise();
		
    }
	
	public void onStart() {
		super.onStart();
		// Uses this activity's own preferences file; analytics stays off unless the flag is stored
		// as true.
		Boolean enable_analytics = getPreferences(MODE_PRIVATE).getBoolean(key_preference_enable_analytics, false);
		if (enable_analytics) {
			FlurryAgent.onStartSession(this, IDs.FlurryAPIKey);
		}
    }	
	
	
    private void initialise() {   
    	mMainPanel = new FyscBrowserPanel(this);
		setContentView(mMainPanel);
    	Configuration config = getResources().getConfiguration();
    	// The splash screen follows the current orientation; onConfigurationChanged switches it on
    	// rotation.
    	mMainPanel.showSplashScreen(config.orientation);
    }


	@Override
	public void onResume() {
		super.onResume();
		// Runs on each resume, before the URI handling below, which uses Util.saveStreamTo.
		Util.init(this);
		Intent intent = getIntent();
		if(null != intent){
			Uri myURI = intent.getData();
			if(null != myURI){ 
				String strUri = myURI.toString();
				if(strUri.startsWith("ipm://"))
				{
					if(strUri.contains("open")){
						String[] params = strUri.split(":");
						mMainPanel.DownloadInstructionFromFileID(params[params.length-1]);
					}
					else{
						String[] params = strUri.split("/");
						int length = params.length;
						String thumbsURL = params[length-1];
						String fileURL = params[length-2];
						mMainPanel.DownloadFromURI(fileURL, thumbsURL);
					}
				}
				else if(strUri.startsWith("http://") || strUri.startsWith("https://")){
					// Other http(s) URLs are ignored, but they still count as handled below.
					if(strUri.endsWith(".ipm")){
						mMainPanel.DownloadIPMFromURL(strUri);
					}
				}
				else if(strUri.startsWith("file://")){
					mMainPanel.ExtractFromIPM(strUri);
				}
				else if(strUri.startsWith("content://")){
					// mkdir creates only the last directory level; the stream is copied to
					// fysc.ipm there and extracted only if the copy reports success.
					File dir = new File(FileUtil.IPMVTEMPDIR);
					if (!dir.exists()){
						dir.mkdir();
					}
					String localfile = FileUtil.IPMVTEMPDIR + "/fysc.ipm";
					try {
						if (Util.saveStreamTo(getContentResolver()
								.openInputStream(getIntent().getData()),
								localfile)) {
							mMainPanel.ExtractFromIPM(localfile);
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}	
				}
				// Clearing both the data and the activity intent makes getIntent() return null on
				// the next resume, so the URI is processed only once.
				intent.setData(null);
				setIntent(null);
				// Set for any URI, including schemes that matched no branch above.
				mExitAfterPlay = true;
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaves local-file edit mode whenever the browser loses focus.
		mMainPanel.ExitLocalFileEditMode();
	}

	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	public void onStop() {
        super.onStop();
        Boolean enable_analytics = getPreferences(MODE_PRIVATE).getBoolean(key_preference_enable_analytics, false);
        if (enable_analytics) {
        	FlurryAgent.onEndSession(this);
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		mMainPanel.shutdownTasks();

	}

    
	@Override
	public boolean onContextItemSelected(MenuItem aItem) {
		switch(aItem.getItemId()){
		case CONTEXTMENU_VIEWITEM:
			mMainPanel.ViewLongClickedFile();
			return true;
		case CONTEXTMENU_DELETEITEM:
			mMainPanel.DeleteLongClickedFile();
			return true;
		}
		return false;
	}
	
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		// The panel rebuilds the menu each time it is about to show.
		boolean retval = mMainPanel.SetUpOptionsMenu(menu, getMenuInflater());
		return retval;
		
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.optionsmenu_edit:
			mMainPanel.EnterLocalFileEditMode();
	    	return true;
	    case R.id.optionsmenu_selectall:
	    	mMainPanel.SelectAllLocalFiles(true);
	    	return true;
	    case R.id.optionsmenu_unselectall:
	    	mMainPanel.SelectAllLocalFiles(false);
	    	return true;
	    default:
	    	return super.onOptionsItemSelected(item);
		}
	}
	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The panel is redrawn only when the viewer returned data; resultCode is not checked.
		if  (requestCode==INVOKE_FYSCACTIVITY_REQUEST_CODE && data != null) {
			mMainPanel.invalidate();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig); 
		mMainPanel.switchSplashScreen(newConfig.orientation);
    	mMainPanel.requestLayout();
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean validResponse = false;
		
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The panel gets first chance at back; only when it declines does the activity's
			// default handling run.
			validResponse = mMainPanel.HandleBackKey();
			if(!validResponse){
				validResponse = super.onKeyDown(keyCode, event);
			}
		}
		
		else validResponse = super.onKeyDown(keyCode, event);
		
		return validResponse;
	}
	
	public void openFileByFysc(String filePath) {
		if (filePath != null) {
			Intent intent = new Intent(this, Fysc.class);
			intent.putExtra(intent_filename_serverdownload, filePath);
			startActivityForResult(intent, INVOKE_FYSCACTIVITY_REQUEST_CODE);
			// After a URI-driven launch the browser finishes, so back from the viewer does not
			// return here.
			if (mExitAfterPlay) {
				// finish this activity
				finish();
			}
		}
	}

}
