/*
 * Runs a full-screen viewer that stacks a GL content view and three overlays (instructions, help,
 * text box) in one FrameLayout, and sends playback, progress and touch input to native Firefly
 * calls queued on the GL render thread. The file path comes from the launching intent in onResume,
 * but opening waits until a FIREFLY_INITIALIZED message reaches mHandler. The load then runs on
 * the render thread and posts FYSC_FILE_LOAD_COMPLETE back, which dismisses the progress dialog
 * and positions the animation. mHandler carries render-thread results back to the UI thread, and
 * the static mApp reference is checked first so messages that arrive after onDestroy do nothing.
 */
package com.evrinex.Fysc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.evrinex.Fysc.commandbase.AssistTool;
import com.evrinex.Fysc.commandbase.Command;
import com.evrinex.Fysc.commandbase.CommandManager;
import com.evrinex.Fysc.contenview.AndroidTextBox;
import com.evrinex.Fysc.contenview.AndroidTextPanel;
import com.evrinex.Fysc.contenview.Content;
import com.evrinex.Fysc.contenview.HelpAboutView;
import com.evrinex.Fysc.contenview.InstructionView;
import com.evrinex.Fysc.utilities.DensityAdaptor;
import com.evrinex.OAuth.IDs;
import com.flurry.android.FlurryAgent;

import java.io.File;

public class Fysc extends Activity 
{
	
	// Add handler to these events
	static final public int FIREFLY_INITIALIZED      = 1;
	/**
	 * Posted from the render thread once Firefly.loadContent returns; handled by endFileLoad on
	 * the UI thread.
	 */
	static final public int FYSC_FILE_LOAD_COMPLETE  = 2;
	/**
	 * Posted by touchSprite when no sprite was hit, with a TouchArgs as msg.obj.
	 */
	static final public int FYSC_TOUCH_MODEL  = 3;

	/**
	 * Set in onCreate and cleared in onDestroy; a null getApp() is how mHandler and beginFileLoad
	 * tell that the activity is gone.
	 */
	private static Fysc mApp = null;

	private FrameLayout mMainView   = null;
	// mMainContent will control GLSurfaceView
	private Content mMainContent   = null;
	
	/**
	 * The three overlays start INVISIBLE and are shown by showInstruction, showInformation and
	 * showTextBox, each of which hides mMainContent.
	 */
	private InstructionView mInstruction = null;
	private HelpAboutView mHelpAbout = null;
	private AndroidTextBox mTextBox = null;
	private ProgressDialog mProgressDialog = null;
	
	/**
	 * Read from the intent extra in onResume; when null, empty or not a regular file, openFyscFile
	 * does nothing.
	 */
	private String mFileName = null;
	
	private boolean mIsTablet = false;

	public static Fysc getApp() {
		return mApp;
	}
	
	public Handler getHandler() {
		return mHandler;
	}

	
	// Activity Lifecycle
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		
		mApp = this;
		
		// requestWindowFeature must run before setContentView, which happens inside initialise().
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		initialise();
		
		Firefly.loadlib();
		
		mProgressDialog = new ProgressDialog(this);
		// Not cancelable, and onKeyDown also ignores back while it is showing, so a load cannot be
		// dismissed by the user.
		mProgressDialog.setCancelable(false);
	}
	
	public void onRestart() {
		super.onRestart();
	}
	
	public void onStart() {
		super.onStart();
		
		// Reads the flag from the preferences file named after FyscBrowser; defaulting to false
		// leaves analytics off until the flag is set.
		Boolean enable_analytics = getSharedPreferences(FyscBrowser.class.getSimpleName(), MODE_PRIVATE).getBoolean(FyscBrowser.key_preference_enable_analytics, false);
		if (enable_analytics) {
			FlurryAgent.onStartSession(this, IDs.FlurryAPIKey);
		}
    }
	
	public void onResume() 
	{
		super.onResume();
		mMainContent.onResume();
		// Cleared before anything can start a load; onPause relies on it to know whether a dialog
		// is up.
		mBeginLoading = false;
		
		// The rotate tool is re-selected on every resume, so the default input mode returns after
		// leaving and coming back.
		invokeDefaultTool();
		
		Intent intent = getIntent();
		if (intent != null) {
			// The file is not opened here. openFyscFile runs later, when FIREFLY_INITIALIZED
			// reaches mHandler.
			mFileName = intent.getStringExtra(FyscBrowser.intent_filename_serverdownload); 
		}	
	}
		
	public void onPause() 
	{ 
		super.onPause();
		mMainContent.onPause();
		// Dismisses the dialog if the activity is paused mid-load; when finishing, endFileLoad
		// does only the dismiss.
		if (mBeginLoading) {
			endFileLoad();
		}
		
	}
	
	public void onStop() {
        super.onStop();
        Boolean enable_analytics = getSharedPreferences(FyscBrowser.class.getSimpleName(), MODE_PRIVATE).getBoolean(FyscBrowser.key_preference_enable_analytics, false);
        if (enable_analytics) {
        	FlurryAgent.onEndSession(this);
        }
    }
	
	public void onDestroy() 
	{
		super.onDestroy();
		mApp = null;
	}

	public void onConfigurationChanged(Configuration newConfig)
    {
		super.onConfigurationChanged(newConfig); 
    	mMainView.requestLayout();
    }
	
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean processed = true;
		// Back closes the first visible layer in this order: loading dialog (ignored),
		// instructions, help, text box; only when none is shown does it finish the activity.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) 
		{	
			if(mProgressDialog.isShowing()){
				// ignore back while content is loading
			} 
			else if((mInstruction != null) && (mInstruction.isShown())){
				mMainContent.setVisibility(View.VISIBLE);
				mInstruction.setVisibility(View.GONE);
			} 
			else if((mHelpAbout != null) && (mHelpAbout.isShown())){
				mMainContent.setVisibility(View.VISIBLE);
				mHelpAbout.setVisibility(View.GONE);
			}
			else if((mTextBox!= null) && (mTextBox.isShown())){
				// Queues the native hide first, then showTextBox(false) swaps the content view
				// back in.
				hideTextBox();
				showTextBox(false);
			}
			else{
				finish();
				processed = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			processed = super.onKeyDown(keyCode, event);
		}

		return processed;
	}
	
	public void openFyscFile() {
		if (mFileName != null && !TextUtils.isEmpty(mFileName)) {
			final File file = new File(mFileName);
			if (file.isFile()) {
				// The dialog is shown before the load is queued so it stays up for the whole
				// render-thread load.
				beginFileLoad();
				scheduleOnRenderThread(new Runnable() {
	                public void run() {
	            		Firefly.loadContent(file.getAbsolutePath());   
	            		// Posting from the render thread hands completion back to the UI thread,
	            		// since mHandler is created with the activity on the main looper.
	            		mHandler.sendEmptyMessage(FYSC_FILE_LOAD_COMPLETE);
	                }
	            });
			}
		}
	}

	
	private void initialise() {
		DensityAdaptor.init(this);
		mIsTablet = getResources().getBoolean(R.bool.isTablet);		
		
		// Commands must be registered here, because invokeDefaultTool, pauseAnimation,
		// notifyResetCamera and isPlaying all look them up by name.
		registerCmds();
		
		mMainView = new FrameLayout(this);
		
		mMainContent  = new Content(mMainView.getContext());
		mMainView.addView(mMainContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		setContentView(mMainView);
		
		// Chosen from the device's GL ES support after the view is attached.
		mMainContent.useOpenGLES20(detectOpenGLES20());
		
		mInstruction = new InstructionView(mMainView.getContext());
		mMainView.addView(mInstruction);
		mInstruction.layout(0, 0, mMainView.getWidth(), mMainView.getHeight());
		mInstruction.setVisibility(View.INVISIBLE);
		
		mHelpAbout = new HelpAboutView(mMainView.getContext());
		mMainView.addView(mHelpAbout);
		mHelpAbout.layout(0, 0, mMainView.getWidth(), mMainView.getHeight());
		mHelpAbout.setVisibility(View.INVISIBLE);
		
		mTextBox = new AndroidTextBox(mMainView.getContext());
		mMainView.addView(mTextBox);
		mTextBox.layout(0, 0, mMainView.getWidth(), mMainView.getHeight());
		mTextBox.setVisibility(View.INVISIBLE);
	}
	
	private void registerCmds() {
		CommandRegistry.registerCommands();
		CommandRegistry.registerCommandViews();
	}
	
	private void invokeDefaultTool() {
		CommandManager cm = CommandManager.getCommandManager();
		// Looked up by name; this requires that registerCmds has already run.
		cm.invokeCmd("RotateModelTool", null);
	}
	
    private boolean detectOpenGLES20()
    {
        ActivityManager am =
            (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion holds the major version in the upper 16 bits, so 0x20000 is 2.0; a 3.0
        // device (0x30000) also passes.
        return (info.reqGlEsVersion >= 0x20000);
    }
    
    /**
     * True between beginFileLoad and the completion of endFileLoad; onPause uses it to close a
     * load left open.
     */
    private boolean mBeginLoading = false;
    private void beginFileLoad() {
    	if (getApp() != null) {
    		mBeginLoading = true;

    		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		mProgressDialog.setMessage(getResources().getText(R.string.text_loading_content));
    		mProgressDialog.setIcon(null);
    		mProgressDialog.show();
		}
    }
    
    private void endFileLoad() {
    	mProgressDialog.dismiss();
    	// The dialog is always dismissed; the rest is skipped while finishing. showInstruction
    	// then setInstructionStep leaves the animation paused, the content visible, and the
    	// progress moved to the instruction's seek position.
    	if (!getApp().isFinishing()) {
			mInstruction.updateSteps();
			mMainContent.setStepsDuration(mInstruction.getStepsDuration());
			
			showInstruction();
    		setInstructionStep();
    		
    		mBeginLoading = false;
		}
	}
    
    public boolean isTablet() {
    	return mIsTablet;
    }
    
    public void scheduleOnRenderThread(Runnable evt) {
		// Every native Firefly call goes through here, so it runs on the GL thread in queue order.
		mMainContent.getGLModelView().queueEvent(evt);
    }
    
	final Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == FIREFLY_INITIALIZED) {
                // Called within Android UI thread context
                if (getApp() != null) {
                	openFyscFile();
                }
            } else if (msg.what == FYSC_FILE_LOAD_COMPLETE) {
                // Called within Android UI thread context
                if (getApp() != null) {
                	endFileLoad();
                }
            } else if (msg.what == FYSC_TOUCH_MODEL) {
            	if (getApp() != null) {
	            	// Only FYSC_TOUCH_MODEL messages carry a TouchArgs in obj.
	            	TouchArgs ta = (TouchArgs)msg.obj;
	            	touchModel(ta.mCount, ta.mx0, ta.my0, ta.mx1, ta.my1);
            	}
            }
        }
    };
    
	public void setProgressFromPlaybar(int barPos) {
		// The playbar position is converted to a progress value by Content; the playbar is not
		// updated because the change came from it.
		float newProg = mMainContent.getDurationForStep(barPos);
		setProgress(newProg, false);
	}
	
	public void setNextFrame(){
		float nextStep = mMainContent.getNextFrame();
		setProgress(nextStep, true);
	}
	
	public void setPreviousFrame(){
		float prevStep = mMainContent.getPrevFrame();
		setProgress(prevStep, true);

	}
	
	public void showInstruction(){
		pauseAnimation();
		mMainContent.setVisibility(View.GONE);
		mInstruction.setVisibility(View.VISIBLE);
	}
	
	
	public void showInformation(){
		pauseAnimation();
		mMainContent.setVisibility(View.GONE);
		mHelpAbout.setVisibility(View.VISIBLE);
	}
	
	public AndroidTextBox getTextBox(){
		return mTextBox;
	}
	
	public void showTextBox(boolean show){
		if (show) {
			pauseAnimation();
			
			mMainContent.setVisibility(View.GONE);
			mTextBox.setVisibility(View.VISIBLE);
		} else {
			mTextBox.setVisibility(View.GONE);
			mMainContent.setVisibility(View.VISIBLE);
		}
	}
	
	public AndroidTextPanel getTextPanel(){
		return mMainContent.getTextPanel();
	}
	
	public void setInstructionStep()
	{
		mMainContent.setVisibility(View.VISIBLE);
		mInstruction.setVisibility(View.GONE);
		float progress = mInstruction.getSeekProgress();
		setProgress(progress, true);
	}
	
	
	
	/**
	 * The native progress is always set on the render thread; the playbar and ResetCamera command
	 * are updated only when updatePlaybar is true.
	 */
	private void setProgress(final float progress, boolean updatePlaybar)
	{
		scheduleOnRenderThread(new Runnable() {
            public void run() {
        		Firefly.setProgress(progress);                
            }
        });
		
		if (updatePlaybar) {
			mMainContent.setAnimationProgress(progress, true);
			notifyResetCamera(false);
		}
	}
	
	/**
	 * Carries one touch's count and two points from the render thread back to the UI thread inside
	 * a Message.
	 */
	private class TouchArgs {
		
		public TouchArgs(int count, float x0, float y0, float x1, float y1) {
			mCount = count;
			mx0 = x0;
			my0 = y0;
			mx1 = x1;
			my1 = y1;
		}
		
		public int mCount;
		public float mx0;
		public float my0;
		public float mx1;
		public float my1;
	}
	
	/**
	 * While playing, a touch first tries a sprite on the render thread, and only a miss comes back
	 * as FYSC_TOUCH_MODEL to reach touchModel; otherwise it goes straight to touchModel.
	 */
	public void touchBegin(int count, float x0, float y0, float x1, float y1) { 
		if (isPlaying()) {
			touchSprite(count, x0, y0, x1, y1);
		} else {
			touchModel(count, x0, y0, x1, y1);
		}
	}
	
	public void touchSprite(final int count, final float x0, final float y0, final float x1, final float y1) {
		scheduleOnRenderThread(new Runnable() {
            public void run() {
            	boolean touched = Firefly.tryTouchSprite(count, x0, y0, x1, y1);  
            	if (!touched) {
            		Message msg = new Message();
            		msg.what = FYSC_TOUCH_MODEL;
            		msg.obj = new TouchArgs(count, x0, y0, x1, y1);
            		mHandler.sendMessage(msg);
            	}
            }
        });
	}
	
	
	public void touchModel(final int count, final float x0, final float y0, final float x1, final float y1) 
	{
		// pauseAnimation touches views and commands, so it runs here on the UI thread before the
		// native touch is queued.
		pauseAnimation();
    	scheduleOnRenderThread(new Runnable() {
    		public void run() {
    			Firefly.touchBegin(count, x0, y0, x1, y1);
    		}
    	});
	}
	
	public void touchMove(final int count, final float x0, final float y0, final float x1, final float y1)
	{
		// Any drag may move the camera, so ResetCamera is enabled.
		notifyResetCamera(true);
    	scheduleOnRenderThread(new Runnable() {
    		public void run() {
    			Firefly.touchMove(count, x0, y0, x1, y1);
    		}
    	});
	}
	
	public void touchEnd(final int count, final float x0, final float y0, final float x1, final float y1)
	{
		scheduleOnRenderThread(new Runnable() {
    		public void run() {
    			Firefly.touchEnd(count, x0, y0, x1, y1);
    		}
    	});
	}
	
	public void touchPause(final float x1, final float y1){
		// Ignored while the animation plays.
		if (!isPlaying()) {
			notifyResetCamera(true);
			
			scheduleOnRenderThread(new Runnable() {
	    		public void run() {
	    			Firefly.touchPause(x1, y1);
	    		}
	    	});
		}
	}
	
	public void touchDouble(final float x1, final float y1){
		pauseAnimation();
		
		scheduleOnRenderThread(new Runnable() {
    		public void run() {
    			Firefly.touchDouble(x1, y1);
    		}
    	});
		
	}
	
	private void hideTextBox(){
		scheduleOnRenderThread(new Runnable() {
            public void run() {
        		Firefly.hideTextBox();
            }
        });
	}
	
	public void pauseFirefly() {
    	scheduleOnRenderThread(new Runnable() {
    		public void run() {
    			Firefly.Pause();
    		}
    	});
    }
	
	public void playFirefly()
	{	
		// Keeps the screen awake during playback; pauseAnimation clears it.
		mMainView.setKeepScreenOn(true);
		// Rewinds an animation that has ended before native Play is queued, so pressing play
		// restarts it.
		mMainContent.resetAnimationIfEnded();
		scheduleOnRenderThread(new Runnable() {
    		public void run() {
    	    	Firefly.Play();
    		}
    	});
	}
	
	public void resetCamera(){
		scheduleOnRenderThread(new Runnable() {
    		public void run() {
    	    	Firefly.resetCamera();
    		}
    	});
	}
	
	public void pauseAnimation() {
		mMainView.setKeepScreenOn(false);
    	// The null check only covers a missing command; turnOff(null) puts the play tool in its
    	// off state.
    	Command playTool = CommandManager.getCommandManager().getCommand("PlayAnimation");
    	AssistTool playReplayTool = (AssistTool)playTool;
    	if (playReplayTool != null) {
    		playReplayTool.turnOff(null);
    	}
    }
	
	public void notifyResetCamera(boolean bEnable) {
		Command cmd = CommandManager.getCommandManager().getCommand("ResetCamera");
    	// No null check here, so ResetCamera must be registered before any call.
    	cmd.setEnabled(bEnable);
	}
	
	public boolean isPlaying() {
		Command cmd = CommandManager.getCommandManager().getCommand("PlayAnimation");
		AssistTool playTool = (AssistTool)cmd;
		// Playing means the PlayAnimation tool is turned on; this fails if that command is not
		// registered.
		return playTool.isTurnedOn();
    }
	
	void testFileBrowser() {
		Intent intent = new Intent(this, FyscBrowser.class);
		startActivity(intent);
	}
}
