/*
 * Hosts a splash screen, a first-run licence page and three lists stacked in one container: local
 * .fysc files, a server account's folders, and a gallery reached with fixed credentials. Only one
 * list is visible at a time. Bottom-bar buttons switch lists. Each remote list is filled by
 * AsyncTasks that log in through a MyStorage, fetch folder listings, cache them per folder Id and
 * record a navigation history walked by a path index. Files are downloaded, fetched by shared ID
 * or URI, or unpacked from .ipm packages into the files, thumbnails and properties folders, and
 * the FyscBrowser activity is asked to open them. A properties XML written for each file supplies
 * the title, description and thumbnail name that the local list shows.
 */
package com.evrinex.Fysc.fyscbrowser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.evrinex.Fysc.Firefly;
import com.evrinex.Fysc.FyscBrowser;
import com.evrinex.Fysc.R;
import com.evrinex.Fysc.fyscbrowser.adapter.AsyncImageViewBinder;
import com.evrinex.Fysc.fyscbrowser.adapter.FileListAdapter;
import com.evrinex.Fysc.utilities.FileUtil;
import com.evrinex.Fysc.utilities.Util;
import com.evrinex.OAuth.MyStorage;
import com.evrinex.OAuth.NitrogenContent;
import com.evrinex.OAuth.NitrogenFile;
import com.evrinex.OAuth.NitrogenFileForIPM;
import com.evrinex.OAuth.NitrogenFolder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import junit.framework.Assert;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Listens to the splash animation so that its end can reveal either the licence page or the file
 * list.
 */
public class FyscBrowserPanel extends RelativeLayout implements AnimationListener
{
	/**
	 * Handler message code that swaps the spinner for a horizontal bar; msg.obj carries the
	 * AsyncTask and arg1 the string resource for the bar's title.
	 */
	private final static int UIShowHorizontalProgressBar = 1;
	
	private ImageView mSSImageView;
	
	private ImageButton mBtnLogout = null;
	private ImageButton mBtnImgRefresh = null;
	private TextView mModelTitle = null;
	
	
	private ListView mLocalFileList = null;
	private ListView mServerFileList = null;
	private ListView mGalleryFileList = null;
	
	private BrowserButton		  mBtnModel = null;		//< browser button to get local files
	private BrowserButton		  mBtnDownload = null;	//< browser button to get files from Fysc server
	private BrowserButton		  mBtnGallery = null;	

	private View      mLogInView	    = null;
	private Button    mBtnLogin		    = null;
	private TextView  mLogInError     = null;
	private EditText  mEditUser	    = null;
	private EditText  mEditPassword   = null;
	
	/**
	 * Sorted newest first by loadLocalFiles; entry i names the file shown in row i, which the
	 * long-click, click and delete code all rely on.
	 */
	private List<String>	mFileNames = null; 	//< all local file names
	/**
	 * One map per local row, rebuilt by getLocalData in the same order as mFileNames; besides the
	 * display keys it holds the Checked flag for edit mode.
	 */
	private List<Map<String, Object>> mLocalListItems = null;
	private FileListAdapter mLocalListAdapter = null;
	private SimpleAdapter.ViewBinder mLocalListBinder = null;
	
	private String mLongClickedItemName = null; //< the name of the item that user long clicked
	private int mLongClickedItemId = -1; //< the item id to the local list that user long clicked
	
	private BrowserButton mBtnDelete = null; 
	private boolean mInLocalFileEditMode = false;
	
	private String mUserName = null;
	private String mPassword = null;
	/**
	 * True only after a successful server login; GetServerFilesTask refuses to list or download
	 * without it, and saveCacheData persists it so the next visit can log in from cached
	 * credentials.
	 */
	private boolean mLastLogin = false;
	
	/**
	 * Fixed account that LoginGalleryTask uses every time, from switchToGallery and from refresh.
	 */
	static private final String mGalleryUserName = "YOUR_GALLERY_USER_NAME";
	static private final String mGalleryPassword = "YOUR_GALLERY_PASSWORD"; 	
	private String mLegacyFolderName;
	
	/**
	 * Root listing of the server, with the synthetic legacy folder appended; null makes
	 * getServerData fetch the root again.
	 */
	private ArrayList<NitrogenContent> mServerRootFiles = null;
	/**
	 * Listing behind the rows now shown, so a row position indexes straight into it in
	 * onServerItemClicked.
	 */
	private ArrayList<NitrogenContent> mCurItemsAtReqPath = null;
	/**
	 * Folders opened in order; mPathIndex points at the current one and -1 means the root is
	 * shown.
	 */
	private List<NitrogenContent> mRequestHistory = null;
	/**
	 * Folder Id to listing, so revisiting a folder needs no server call until a refresh drops its
	 * entry.
	 */
	private Map<String, ArrayList<NitrogenContent>> mRequestCache = null;
	/**
	 * Set when a download opened a file, so the next switch to the local list rescans the folder
	 * once.
	 */
	private boolean mNewFileDownLoaded= false;
	private int mPathIndex = -1;
	private MyStorage mStorage = null;

	private SimpleAdapter mServerListAdapter = null;
	private AsyncImageViewBinder mServerListBinder = null;
	
	private GetServerFilesTask mSrvTask = null;
	private LoginToServerTask mLoginSrvTask = null;
	private LogoutOfServerTask mLogoutSrvTask = null;
	
	/**
	 * Gallery state mirrors the server fields above and is reset by each gallery login.
	 */
	private boolean mGalleryLoginSuccessful = false;
	private ArrayList<NitrogenContent> mGalleryRootFiles = null;
	private ArrayList<NitrogenContent> mCurGalleryItemsAtReqPath = null;
	private List<NitrogenContent> mGalleryRequestHistory = null;
	private Map<String, ArrayList<NitrogenContent>> mGalleryRequestCache = null;
	private int mGalleryPathIndex = -1;
	private MyStorage mGalleryStorage = null;

	private SimpleAdapter mGalleryListAdapter = null;
	private AsyncImageViewBinder mGalleryListBinder = null;
	
	private GetGalleryFilesTask mGalTask = null;
	private LoginGalleryTask mLoginGalTask = null;	
	private GetURIFilesTask mURITask = null;
	private ExtractIPMDataTask mIPMTask = null;

	private DownloadIPMFileTask mDownloadIPMTask = null;
	private GetInstructionFilesTask mInstructionTask = null;
	/**
	 * True from showSplashScreen until onAnimationEnd.
	 */
	private boolean mSSShowing = false;
	private Animation mStoryAnimation = null;
	
	/**
	 * Set by requestLayoutOnAnimationEnd and honoured once the splash animation ends.
	 */
	private boolean mRedoLayoutOnAnimEnd = false;
	/**
	 * Set in initialise when either screen side is at least 1000 dp; chooses which licence page to
	 * load.
	 */
	private boolean mIsTablet = false;
	/**
	 * Created only when the install flag is unset; onAnimationEnd shows it instead of the file
	 * list.
	 */
	private RelativeLayout mEULA = null;
	
	// a handle to run a task on the message queue.
	private Handler mRunnableHandler = new Handler();

	private Runnable mActiveToastShower = null;
	
	/**
	 * Map keys that bind row columns to views in the adapters; ThumbsKey also names the thumbnail
	 * entry in each properties file.
	 */
	private static final String TextKey = "Text", ThumbsKey = "Thumbnail", 
	                            DescKey = "Description", TitleKey = "Title",
	                            ExpanderKey = "Expander",
	                            NPTKey = "NumProtoTriangles", NDTKey = "NumDrawTriangles", RVDKey = "SizeRawVertexData",
	                            CheckedKey = "Checked";
	
    public FyscBrowserPanel ( Context context )
    {
        // The context must be a FyscBrowser activity, because initialise casts it both to Activity
        // and to FyscBrowser.
        super ( context );
        initialise ( context.getFilesDir() );
    }

    public void showSplashScreen(int screenOrientation)
    {
    	// Stays true until onAnimationEnd hides the image, which is also where the white
    	// background comes back.
    	mSSShowing = true;
    	mSSImageView.setImageResource(getSplashScreenImage(screenOrientation));
    	mSSImageView.setVisibility(View.VISIBLE);
    	mStoryAnimation = AnimationUtils.loadAnimation(this.getContext(), R.anim.splashscreenanim);
    	mStoryAnimation.setAnimationListener(this);
    	((RelativeLayout) findViewById(R.id.RelativeLayoutBrowser)).setBackgroundColor(Color.BLACK);
    	mSSImageView.startAnimation(mStoryAnimation);
    }
    
    public void switchSplashScreen(int screenOrientation)
    {
    	// Replaces only the image for a new orientation and leaves the running animation alone.
    	mSSImageView.setImageResource(getSplashScreenImage(screenOrientation));
    }
    
    private int getSplashScreenImage(int orientation)
    {
        return orientation == Configuration.ORIENTATION_LANDSCAPE ? R.drawable.screen_l : R.drawable.screen_p;
    }
    
    public boolean isSSShowing()
    {
    	return mSSShowing;
    }
    
    public void requestLayoutOnAnimationEnd()
    {
    	mRedoLayoutOnAnimEnd = true;
    }
    
	public void shutdownTasks() 
	{
		// Listing and login tasks that are still running get onPostExecute called directly after
		// cancel, so their progress bar is dismissed at once; isCancelled is then true, which
		// makes most of those handlers skip their UI work. This must run on the UI thread.
		if( mSrvTask != null )
		{
			if( mSrvTask.getStatus() != AsyncTask.Status.FINISHED )
			{
				mSrvTask.cancel(true);
				// For a cancelled single-file download this deletes the partly written file,
				// thumbnail and properties.
				mSrvTask.onPostExecute(false);
			}
			mSrvTask = null;
		}
		if( mGalTask != null )
		{
			if( mGalTask.getStatus() != AsyncTask.Status.FINISHED )
			{
				mGalTask.cancel(true);
				mGalTask.onPostExecute(false);
			}
			mGalTask = null;
		}
		// The URI, IPM download and IPM extraction tasks are only cancelled; their onPostExecute
		// is not called here.
		if( mURITask != null )
		{
			if( mURITask.getStatus() != AsyncTask.Status.FINISHED )
			{
				mURITask.cancel(true);
			}
			mURITask = null;
		}
		if( mIPMTask != null )
		{
			if( mIPMTask.getStatus() != AsyncTask.Status.FINISHED )
			{
				mIPMTask.cancel(true);
			}
			mIPMTask = null;
		}
		if( mDownloadIPMTask != null )
		{
			if( mDownloadIPMTask.getStatus() != AsyncTask.Status.FINISHED )
			{
				mDownloadIPMTask.cancel(true);
			}
			mDownloadIPMTask = null;
		}
		// Login and logout task fields are cleared only when the task was still running; a
		// finished task keeps its reference.
		if( mLoginSrvTask != null && mLoginSrvTask.getStatus() != AsyncTask.Status.FINISHED )
		{
			mLoginSrvTask.cancel(true);
			mLoginSrvTask.onPostExecute(false);
			mLoginSrvTask = null;
		}
		if( mLoginGalTask != null && mLoginGalTask.getStatus() != AsyncTask.Status.FINISHED )
		{
			mLoginGalTask.cancel(true);
			mLoginGalTask.onPostExecute(false);
			mLoginGalTask = null;
		}
		if( mLogoutSrvTask != null && mLogoutSrvTask.getStatus() != AsyncTask.Status.FINISHED )
		{
			mLogoutSrvTask.cancel(true);
			mLogoutSrvTask.onPostExecute(false);
			mLogoutSrvTask = null;

		}
		if (mInstructionTask != null && mInstructionTask.getStatus() != AsyncTask.Status.FINISHED) 
		{
			mInstructionTask.cancel(true);
			// Passed true, so unless a file name was already set the handler falls through to its
			// failure toast.
			mInstructionTask.onPostExecute(true);
			mInstructionTask = null;
		}

	}

	public boolean SetUpOptionsMenu ( Menu optionsMenu, MenuInflater inflater )
	{
		boolean bHaveOptionsMenu = false;
		
		// Cleared first, so the activity shows no menu whenever this returns false.
		optionsMenu.clear();
		
		// if there are files shown, put up options menu
		if( mLocalFileList != null && mLocalFileList.getVisibility() == VISIBLE && mLocalFileList.getChildCount() > 0 )
		{
			// A menu exists only while the local list is visible with at least one row view;
			// outside edit mode it offers Edit, inside it offers select and unselect all.
			inflater.inflate(R.menu.layout_optionsmenu, optionsMenu);
			bHaveOptionsMenu = true;
			if( !mInLocalFileEditMode )
			{
				MenuItem edit = optionsMenu.findItem(R.id.optionsmenu_edit);
				edit.setVisible(true);
				MenuItem selectall = optionsMenu.findItem(R.id.optionsmenu_selectall);
				selectall.setVisible(false);
				MenuItem unselectall = optionsMenu.findItem(R.id.optionsmenu_unselectall);
				unselectall.setVisible(false);
			}
			else
			{
				MenuItem edit = optionsMenu.findItem(R.id.optionsmenu_edit);
				edit.setVisible(false);
				MenuItem selectall = optionsMenu.findItem(R.id.optionsmenu_selectall);
				selectall.setVisible(true);
				MenuItem unselectall = optionsMenu.findItem(R.id.optionsmenu_unselectall);
				unselectall.setVisible(true);
			}
		}
		
		return bHaveOptionsMenu;
	}

	public void SelectAllLocalFiles ( boolean bSelect )
	{
		if( mLocalFileList != null && mInLocalFileEditMode )
		{
			// Ticking a visible box fires its listener, which also updates that row's map; the
			// loop over mLocalListItems then covers rows that are off screen and have no view.
			int count = mLocalFileList.getChildCount();
			for( int i = 0; i < count; i++ )
			{
				View v = mLocalFileList.getChildAt(i);
				CheckBox box = (CheckBox) v.findViewById(R.id.checkboxFysc); 
				box.setChecked(bSelect);
			}
			if( !mLocalListItems.isEmpty() )
			{
				for( int i = 0; i < mLocalListItems.size(); i++ )
				{
					Map<String, Object> map = mLocalListItems.get(i);
					if( map != null )
						map.put(CheckedKey, bSelect);
				}
			}
			if (mBtnDelete != null)
			{
				mBtnDelete.setSelected(bSelect);
			}
		}
	}
	
	public void EnterLocalFileEditMode()
	{
		if( mLocalFileList != null )
		{
			// With no row views nothing changes and edit mode is not entered.
			int count = mLocalFileList.getChildCount();
			if( count != 0 )
			{
				for( int i = 0; i < count; i++ )
				{
					View v = mLocalFileList.getChildAt(i);
					CheckBox box = (CheckBox) v.findViewById(R.id.checkboxFysc); 
					box.setChecked(false);
					box.setVisibility(VISIBLE);
					// Tags each box with its adapter position, the first visible position plus the
					// child index; with row 5 first on screen, child 2 gets tag 7, which
					// UpdateDeleteButton uses to index mLocalListItems.
					box.setTag(mLocalFileList.getFirstVisiblePosition() + i);
					box.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							UpdateButton wrap = new UpdateButton();
							wrap.UpdateDeleteButton(buttonView, isChecked);
						}
					});
				}
				// The edit panel with the delete button replaces the bottom bar for as long as
				// edit mode lasts.
				RelativeLayout editPanel = (RelativeLayout) findViewById(R.id.LinearLayoutForEditMenu);
				editPanel.setVisibility(VISIBLE);
				RelativeLayout barLayout = (RelativeLayout) findViewById(R.id.LinearLayoutbrowserbar);
				barLayout.setVisibility(GONE);
				
				mInLocalFileEditMode = true;
				FileListAdapter flAdapter = (FileListAdapter) mLocalFileList.getAdapter();
				flAdapter.setInFileEditMode(true);
				
				if (mBtnDelete != null)
				{
					mBtnDelete.setSelected(false);
				}
			}
		}
	}
	
	public void ExitLocalFileEditMode()
	{
		if( mInLocalFileEditMode )
		{
			if( mLocalFileList != null )
			{
				int count = mLocalFileList.getChildCount();
				for( int i = 0; i < count; i++ )
				{
					View v = mLocalFileList.getChildAt(i);
					CheckBox box = (CheckBox) v.findViewById(R.id.checkboxFysc); 
					// Unticking happens before the listener is removed, so the listener still
					// clears each visible row's Checked flag.
					box.setChecked(false);
					box.setVisibility(GONE);
					box.setOnCheckedChangeListener(null);
				}
			}
			RelativeLayout editPanel = (RelativeLayout) findViewById(R.id.LinearLayoutForEditMenu);
			editPanel.setVisibility(GONE);
			RelativeLayout barLayout = (RelativeLayout) findViewById(R.id.LinearLayoutbrowserbar);
			barLayout.setVisibility(VISIBLE);
			
			mInLocalFileEditMode = false;
			FileListAdapter flAdapter = (FileListAdapter) mLocalFileList.getAdapter();
			flAdapter.setInFileEditMode(false);
		}
	}
	
	public boolean HandleBackKey()
	{
		boolean bBackKeyHandled = true;
		// Back first steps one folder up in a visible remote list; at the root backToPrevSlide
		// returns false and the key goes on to edit mode.
		if( isAccessingServer() )
		{
			if (backToPrevSlide())
			{
				return bBackKeyHandled;
			}
		}
		if( mInLocalFileEditMode )
		{
			ExitLocalFileEditMode();			
		}
		else
		{
			// False lets the activity run its own back handling.
			bBackKeyHandled = false;
		}
		return bBackKeyHandled;
	}
	
	public void DeleteLongClickedFile()
	{
		// Uses the name and position captured by the long-click listener, so it must follow a long
		// click.
		HashMap<String, Integer> filesToDelete = new HashMap<String, Integer>();
		filesToDelete.put(mLongClickedItemName, mLongClickedItemId);
		DeleteLocalFiles(filesToDelete);
	}
	
	public void ViewLongClickedFile()
	{
		FyscBrowser app = ((FyscBrowser)getContext());
		// Files live directly in the files folder, named as in mFileNames.
		app.openFileByFysc(FyscBrowser.IPMVFILESDIR + "/" + mLongClickedItemName);
	}
	
	public void DownloadFromURI( String fileURL, String thumbsURL )
	{
		// Stored so shutdownTasks can cancel it.
		mURITask = new GetURIFilesTask();
		mURITask.execute( fileURL, thumbsURL );
	}

	public void DownloadInstructionFromFileID( String fileID )
	{
		mInstructionTask = new GetInstructionFilesTask();
		mInstructionTask.execute( fileID );
	}


	public void ExtractFromIPM( String filePath )
	{
		// Takes a file path, or a file URI that the task decodes.
		mIPMTask = new ExtractIPMDataTask();
		mIPMTask.execute(filePath);
	}
	
	public void DownloadIPMFromURL( String url )
	{
		// The package is saved into the unpack folder and then handed to ExtractFromIPM.
		mDownloadIPMTask = new DownloadIPMFileTask();
		mDownloadIPMTask.execute(url);
	}
	
	private void initialise ( File fileDir )
    {
        Context context = getContext();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics(); 
        display.getMetrics(dm); 
        // Pixels are converted to dp as pixels times 160 over dpi; for example 1600 px at 320 dpi
        // is 800 dp.
        int density = dm.densityDpi;

        // get the width and height based on the dp etc.
        int width = dm.widthPixels * 160 / density; 
        int height = dm.heightPixels * 160 / density;
        
        // Tablet when either side reaches 1000 dp, e.g. 1280 px at 160 dpi.
        if (width >= 1000 || height >= 1000)
        {
        	mIsTablet = true;
        }

        // Set before any path in this class is built from it, so every later file operation uses
        // the app's private files folder.
        FyscBrowser.IPMVFILESDIR = fileDir.getAbsolutePath();
        FileUtil.initialize((FyscBrowser)getContext());
    	
        LayoutParams lpar = new LayoutParams (LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        setLayoutParams ( lpar );

        Activity activity = (Activity)context;
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflates straight into this layout, so the findViewById calls below find the container's
        // views.
        inflater.inflate ( R.layout.layout_filebrowsercontainer, this );
        
        mSSImageView = (ImageView)findViewById(R.id.ImageViewSplashScreen);
        mSSImageView.setVisibility(VISIBLE);

        mModelTitle = (TextView)findViewById(R.id.textFyscBrowserModelTitle);
        mModelTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mModelTitle.setGravity(Gravity.CENTER);
        mBtnLogout = (ImageButton)findViewById(R.id.btnLogout);
        mBtnLogout.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				onLogoutRequest();
			}
        });
        mBtnImgRefresh = (ImageButton)findViewById(R.id.btnImgRefresh);
        mBtnImgRefresh.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
			    onRefreshBtnClicked();
			}
        });
        // Logout and refresh only apply to a remote list, so they stay hidden until one is shown.
        mBtnLogout.setVisibility(GONE);
        mBtnImgRefresh.setVisibility(GONE);
        
        mBtnModel = (BrowserButton)findViewById ( R.id.btnFyscBrowserModel );
        mBtnDownload = (BrowserButton)findViewById ( R.id.btnFyscBrowserDownload );
        
        mBtnModel.setScaleType(ScaleType.CENTER);
        mBtnModel.setImageDrawable(getResources().getDrawable(R.drawable.model));
        mBtnModel.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector_background));
        mBtnModel.setSelected(true);
        mBtnModel.setText(R.string.btntext_fyscbrower_models);
        
        mBtnDownload.setScaleType(ScaleType.CENTER);
        mBtnDownload.setImageDrawable(getResources().getDrawable(R.drawable.download));
        mBtnDownload.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector_background));
        mBtnDownload.setText(R.string.btntext_fyscbrower_download);
        
        mBtnGallery = (BrowserButton)findViewById ( R.id.btnFyscBrowserCloud );
        mBtnGallery.setScaleType(ScaleType.CENTER);
        mBtnGallery.setImageDrawable(getResources().getDrawable(R.drawable.gallery));
        mBtnGallery.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector_background));
        mBtnGallery.setText(R.string.btntext_fyscbrowser_gallery);
        
        // construct the views
        mLogInError = (TextView) findViewById(R.id.errorText);
     
        mBtnModel.setOnClickListener ( new View.OnClickListener() {
            public void onClick(View v) {
            	// Tab clicks are ignored while a progress bar is up, so a task's dialog can't be
            	// raced by a list switch.
            	if( !ProgressBarHelper.isShowing() )
            	{
	            	// mBtnLogin exists only once the login form was inflated; its window token
	            	// hides any keyboard the form opened.
	            	if( mBtnLogin != null )
	            	{
	            		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	            		if(imm != null)
	            		{
	            			imm.hideSoftInputFromWindow(mBtnLogin.getApplicationWindowToken(), 0);
	            		}            		
	            	}
		            mBtnModel.setSelected(true);
		            mBtnDownload.setSelected(false);
		            mBtnGallery.setSelected(false);
	                FyscBrowserPanel.this.switchToLocalList();
            	}
            }
        } );

        mBtnDownload.setOnClickListener ( new View.OnClickListener() {
            public void onClick(View v) {

            	if( !ProgressBarHelper.isShowing() )
            	{
		            mBtnModel.setSelected(false);
		            mBtnDownload.setSelected(true);
		            mBtnGallery.setSelected(false);
	            	FyscBrowserPanel.this.switchToDownload();
            	}
            }
        } );
        
        mBtnGallery.setOnClickListener ( new View.OnClickListener() {
            public void onClick(View v) {

            	if( !ProgressBarHelper.isShowing() )
            	{
	            	if( mBtnLogin != null )
	            	{
	            		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	            		if(imm != null)
	            		{
	            			imm.hideSoftInputFromWindow(mBtnLogin.getApplicationWindowToken(), 0);
	            		}
	            	}
		            mBtnModel.setSelected(false);
		            mBtnDownload.setSelected(false);
		            mBtnGallery.setSelected(true);
					FyscBrowserPanel.this.switchToGallery();
            	}
            }
        } );

        // The three lists fill the same container, so visibility alone decides which one shows.
        RelativeLayout parList = (RelativeLayout) findViewById(R.id.RelativeLayoutForFileList);

        if( parList != null )
        {
        	// The ListView is the content above the bottom bar in FyscBrowserPanel.
	        mLocalFileList = new ListView ( getContext() );
	        // Created here and later refilled in place by getLocalData, so its identity never
	        // changes.
	        mLocalListItems = new ArrayList<Map<String, Object>>();
	        parList.addView(mLocalFileList, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
	        mServerFileList = new ListView (getContext());
	        parList.addView(mServerFileList, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
	        mServerFileList.setVisibility(GONE);
	        mGalleryFileList = new ListView(getContext());
	        parList.addView(mGalleryFileList, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
	        mGalleryFileList.setVisibility(GONE);
	
	        mLocalFileList.setBackgroundColor(Color.WHITE);
	        mServerFileList.setBackgroundColor(Color.WHITE);
	        mGalleryFileList.setBackgroundColor(Color.WHITE);
	        
	        mServerFileList.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					onServerItemClicked(position);
				}
			});

	        mLocalFileList.setOnItemClickListener(new OnItemClickListener(){
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					onLocalItemClicked(position);
				}
	        });
	        mGalleryFileList.setOnItemClickListener(new OnItemClickListener(){
	        	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	        	{
	        		onGalleryItemClicked(position);
	        	}
	        });
	        mLocalFileList.setLongClickable(true);
	        // Records the pressed row and returns false so the long press goes on to build the
	        // context menu below, which reads these fields.
	        mLocalFileList.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					mLongClickedItemId = position;
					mLongClickedItemName = mFileNames.get(mLongClickedItemId);					
					return false;
				}
	        });
	        
	        mLocalFileList.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() { 
	            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) { 

	            	// The header is the row's title from its map; the item ids are FyscBrowser
	            	// constants.
	            	String title = (String) mLocalListItems.get(mLongClickedItemId).get(TitleKey); 
	                menu.setHeaderTitle(title); 
	        		menu.add(0, FyscBrowser.CONTEXTMENU_VIEWITEM, 0, R.string.text_context_view);
	        		menu.add(0, FyscBrowser.CONTEXTMENU_DELETEITEM, 1, R.string.text_context_delete);
	            } 
	        }); 
        }
        
        mBtnDelete = (BrowserButton) findViewById(R.id.menubtnDelete);

        mBtnDelete.setScaleType(ScaleType.CENTER);
        mBtnDelete.setImageDrawable(getResources().getDrawable(R.drawable.delete));
        mBtnDelete.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_selector_background));
        mBtnDelete.setText(R.string.text_context_delete);
        mBtnDelete.setSelected(false);
        mBtnDelete.setOnClickListener ( new View.OnClickListener() {
            public void onClick(View v) {
            	DeleteSelectedLocalFiles();
            }
        } );
        
        // set up skin 
        RelativeLayout editPanel = (RelativeLayout)findViewById(R.id.LinearLayoutForEditMenu);
        editPanel.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonnormal));
        RelativeLayout bottomPanel = (RelativeLayout)findViewById(R.id.LinearLayoutbrowserbar);
        bottomPanel.setBackgroundDrawable(getResources().getDrawable(R.drawable.buttonnormal));
        
		final FyscBrowser app = (FyscBrowser)getContext();
		
		// The licence page is built only while the install flag is unset, the same flag
		// installSampleFiles sets, so it appears on every launch until the file list has first
		// been shown.
		if (!app.getPreferences(Activity.MODE_PRIVATE).getBoolean(FyscBrowser.key_preference_install, false))
		{
			mEULA = (RelativeLayout) ((Activity)getContext()).getLayoutInflater().inflate(R.layout.layout_eula, null);
			RelativeLayout topLayout = (RelativeLayout) findViewById(R.id.RelativeLayoutBrowser);
			topLayout.addView(mEULA);
			// Hidden for now; onAnimationEnd shows it when the splash ends.
			mEULA.setVisibility(GONE);

			WebView eulaView = (WebView) mEULA.findViewById(R.id.eulaPage);
			if (mIsTablet)
			{
				eulaView.loadUrl("file:///android_asset/eulaTablet.html");
			}
			else
			{
				eulaView.loadUrl("file:///android_asset/eulaPhone.html");
			}
			eulaView.getSettings().setBuiltInZoomControls(true);
			
			Button acceptButton = (Button) mEULA.findViewById(R.id.btnAccept);
			Drawable d = acceptButton.getBackground();
			// Tints the button's own background green, drawing the colour over its existing
			// pixels.
			PorterDuffColorFilter filter = new PorterDuffColorFilter(Color.argb(255, 25, 200, 25), PorterDuff.Mode.SRC_ATOP);
			d.setColorFilter(filter);
			acceptButton.setTextColor(Color.BLACK);
			acceptButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Stores the analytics choice, then reveals the file list, which installs the
					// samples and sets the install flag.
					CheckBox chbEnableAnalytics = (CheckBox) mEULA.findViewById(R.id.chbCollectUsageData);
					Editor editor = app.getPreferences(Activity.MODE_PRIVATE).edit();
					editor.putBoolean(FyscBrowser.key_preference_enable_analytics, chbEnableAnalytics.isChecked());
					editor.commit();
					mEULA.setVisibility(GONE);
					FyscBrowserPanel.this.showFileList();
				}
			});
			
			Button rejectButton = (Button) mEULA.findViewById(R.id.btnReject);
			d = rejectButton.getBackground();
			PorterDuffColorFilter filt = new PorterDuffColorFilter(Color.argb(255, 200, 25, 25), PorterDuff.Mode.SRC_ATOP);			
			d.setColorFilter(filt);
			rejectButton.setTextColor(Color.BLACK);
			rejectButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {

					FyscBrowser app = (FyscBrowser)getContext();
					// Rejecting ends the activity.
					app.finish();
				}
			});
			
		}
		
		// this is the name that the legacy folder displays when it is loaded in the package browser.
		mLegacyFolderName = getResources().getString(R.string.text_legacy_folder_name);
    }
	
	private void installSampleFiles()
	{
		final FyscBrowser app = (FyscBrowser)getContext();
		
		// Runs its body once per install; the flag is set at the end even when a single sample
		// failed, because installSampleFile catches its own errors.
		Boolean installed = app.getPreferences(Activity.MODE_PRIVATE).getBoolean(FyscBrowser.key_preference_install, false);
		if (!installed)
		{
		    // Folders are created before any sample is copied into them.
		    File theDir = new File ( FyscBrowser.IPMVFILESDIR );
			
			if (!theDir.exists() )
			{
				theDir.mkdir();
			}
			
			File theThumbDir = new File ( FileUtil.IPMVTHUMBSDIR );
			
			if (!theThumbDir.exists() )
			{
				theThumbDir.mkdir();
			}
			
			File propsDir = new File ( FileUtil.IPMVPROPSDIR );
			
			if (!propsDir.exists() )
			{
				propsDir.mkdir();
			}
			
			// Arguments are the raw file, raw thumbnail, base name for the files and display
			// title.
			installSampleFile(R.raw.bloom, R.raw.bloomthumb, "bloom", "Bloom Laptop");
			installSampleFile(R.raw.brokk, R.raw.brokkthumb, "brokk", "Brokk");
			installSampleFile(R.raw.cwzdesk, R.raw.cwzdeskthumb, "cwzdesk", "CWZ Desk");
			installSampleFile(R.raw.dinosaur, R.raw.dinosaurthumb, "dinosaur", "Dinosaur");
			installSampleFile(R.raw.drscense, R.raw.drscensethumb, "drscense", "DRS Cense");
			installSampleFile(R.raw.flipphone, R.raw.flipphonethumb, "flipphone", "Flip Phone");
			installSampleFile(R.raw.parkerdmf, R.raw.parkerdmfthumb, "parkerdmf", "Parker DMF");
			installSampleFile(R.raw.parkerpto, R.raw.parkerptothumb, "parkerpto", "Parker PTO");
			installSampleFile(R.raw.proseries, R.raw.proseriesthumb, "proseries", "Pro Series");
			SharedPreferences.Editor editor = app.getPreferences(Activity.MODE_PRIVATE).edit();
			editor.putBoolean(FyscBrowser.key_preference_install, true);
			editor.commit();

		}
	}
    
	/**
	 * Copies one sample unless its file already exists, then writes its properties. For "bloom"
	 * this gives bloom.fysc, bloom.png and bloom.xml with title "Bloom Laptop" and thumbnail
	 * bloom.png, because the base name is also passed as the thumbnail ID.
	 */
	private void installSampleFile(int resourceIdFile, int resourceIdThumb, String resourceFileName, String displayFileName)
	{
        Resources res = this.getResources();

		try
		{
			// install the .fysc file
			String fyscPath = FyscBrowser.IPMVFILESDIR + "/" + resourceFileName + ".fysc";
			// The IOException jumps to the catch, so a failed .fysc copy skips the thumbnail and
			// properties for that sample only.
			if (!(new File(fyscPath)).exists() && !Util.saveStreamTo(res.openRawResource(resourceIdFile), fyscPath))
			{
				throw new IOException("could not install " + fyscPath);
			}

			// install the thumbnail
			String thumbPath = FileUtil.IPMVTHUMBSDIR + "/" + resourceFileName + ".png";
			if (!(new File(thumbPath)).exists() && !Util.saveStreamTo(res.openRawResource(resourceIdThumb), thumbPath))
			{
				throw new IOException("could not install " + thumbPath);
			}

		    // The other samples continue even if this throws, since the exception is only printed.
		    saveFileProperties(resourceFileName, displayFileName, "Sample Content", null, null, null, resourceFileName, null);

			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void showLogInView()
	{
		// Inflated once and added to the list container; later calls only show it again.
		if( mLogInView == null )
		{
			mLogInView = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.layout_filebrowser_login, null);

			RelativeLayout parList = (RelativeLayout) findViewById(R.id.RelativeLayoutForFileList);
			if( parList != null && mLogInView != null)
			{
				parList.addView( mLogInView,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
				// construct the views
				mEditUser	   = (EditText) findViewById(R.id.username);
				mEditPassword = (EditText) findViewById(R.id.password);
				mBtnLogin	   = (Button  ) findViewById(R.id.btnFyscbrowserLogin);
				// Hides the keyboard, then starts LoginToServerTask with the typed credentials.
				mBtnLogin.setOnClickListener(new View.OnClickListener( ) {
					public void onClick( View v )
					{
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(mBtnLogin.getApplicationWindowToken(), 0);
						onLoginRequest( true );
					}
				});
			}
		}
		if (mLogInView != null)
		{
			boolean isNWAvailable = true;
			if(!isNWAvailable )
			{
				mLogInError = (TextView) findViewById(R.id.errorText);
				mLogInError.setVisibility(VISIBLE);
				mLogInError.setText(R.string.text_networkUnavailable);
				mLogInError.setTextColor(Color.RED);
				mBtnLogin = (Button  ) findViewById(R.id.btnFyscbrowserLogin);
				mBtnLogin.setEnabled(false);
				mEditUser	   = (EditText) findViewById(R.id.username);
				mEditUser.setEnabled(false);
				mEditPassword = (EditText) findViewById(R.id.password);
				mEditPassword.setEnabled(false);
			}
			else
			{
				mLogInError = (TextView) findViewById(R.id.errorText);
				mLogInError.setVisibility(INVISIBLE);
				mBtnLogin = (Button  ) findViewById(R.id.btnFyscbrowserLogin);
				mBtnLogin.setEnabled(true);
			}
			// The login form takes the place of the local and server lists, and a running server
			// listing is cancelled because its result would have no view.
			if ( mLocalFileList != null) 
			{
				mLocalFileList.setVisibility(GONE);
			}
			if (mServerFileList != null)
			{
				mServerFileList.setVisibility(GONE);
				if( mSrvTask != null && mSrvTask.getStatus() != AsyncTask.Status.FINISHED )
				{
					mSrvTask.cancel(true);
				}
			}
			mLogInView.setVisibility(VISIBLE);
		}
	}
	
	private void switchToGallery()
	{
		if( mInLocalFileEditMode )
		{
			ExitLocalFileEditMode();
		}
		// Leaves edit mode and stops any server listing before the gallery takes over.
		if( mSrvTask != null )
		{
			if( mSrvTask.getStatus() != AsyncTask.Status.FINISHED )
			{
				mSrvTask.cancel(true);
			}
			mSrvTask = null;
		}

		if (mLoginGalTask != null)
		{
			if (mLoginGalTask.getStatus() != AsyncTask.Status.FINISHED)
			{
				mLoginGalTask.cancel(true);
			}
			mLoginGalTask = null;
		}

		// Logs in again on every switch; its onPreExecute resets the gallery path and root cache,
		// so the gallery always reopens at the root.
		mLoginGalTask = new LoginGalleryTask();
        mLoginGalTask.execute(mGalleryUserName, mGalleryPassword );
	}
	
	private void switchToDownload()
	{
		if( mInLocalFileEditMode )
		{
			ExitLocalFileEditMode();
		}
		
		if( mGalTask != null )
		{
			if( mGalTask.getStatus() != AsyncTask.Status.FINISHED )
			{
				mGalTask.cancel(true);
			}
			mGalTask = null;
		}
		

		if( mLoginSrvTask != null )
		{
			if( mLoginSrvTask.getStatus() != AsyncTask.Status.FINISHED )
			{
				mLoginSrvTask.cancel(true);
			}
			mLoginSrvTask = null;
		}
		mLoginSrvTask = new LoginToServerTask();
		// A null parameter array tells the task to use the credentials cached in preferences.
		mLoginSrvTask.execute((String [])null);
	}

	private void switchToLocalList()
	{
        // Re-enables both remote tabs, because each login task disables its own tab while it runs.
        mBtnDownload.setEnabled(true);
        mBtnGallery.setEnabled(true);

        mModelTitle.setText(R.string.text_fyscbrower_modelstitle);
        mBtnLogout.setVisibility(GONE);
        mBtnImgRefresh.setVisibility(GONE);

        if (mLocalFileList != null)
        {
        	mLocalFileList.setVisibility(VISIBLE);
        }
        if (mLogInView != null )
        {
        	mLogInView.setVisibility(GONE);
        }
        if (mServerFileList != null)
        {
        	mServerFileList.setVisibility(GONE);
        	if( mSrvTask != null && mSrvTask.getStatus() != AsyncTask.Status.FINISHED )
        	{
        		mSrvTask.cancel(true);
        	}
        }

        if(mGalleryFileList != null)
        {
        	mGalleryFileList.setVisibility(GONE);
        	if( mGalTask != null && mGalTask.getStatus() != AsyncTask.Status.FINISHED )
        	{
        		mGalTask.cancel(true);
        	}
        }
        
        // Rescans the folder only after a download, so plain tab switches keep the current rows.
        if( mNewFileDownLoaded )
        {
        	updateLocalListView();
        	mNewFileDownLoaded = false;
        }
	}
	
	private void updateServerListView( List<Map<String, Object>> list )
	{
		// A null list, given when not logged in, leaves the view as it was.
		if( list != null )
		{
			mServerFileList.setVisibility(VISIBLE);
			
			// The binder is made once and keeps the storage it was given then.
			if (mServerListBinder == null)
			{
				mServerListBinder = new AsyncImageViewBinder(mServerFileList, mStorage);
				mServerListBinder.setLocalPath(FileUtil.IPMVTEMPDIR);
			}

			mServerListAdapter = new FileListAdapter(getContext(), list,
					R.layout.list_item_serverfilebrowser,
					new String[] { ThumbsKey, TitleKey, TextKey, ExpanderKey },
					new int[] { R.id.imageFyscThumbnail, R.id.textFyscTitle,
							R.id.textFyscDescription, R.id.imageFyscExpander });
			
			mServerListAdapter.setViewBinder(mServerListBinder);
			// Old row views are removed before the new adapter is set; the adapter is rebuilt on
			// every call.
			int count = mServerFileList.getChildCount();
			mServerFileList.removeViews(0, count);
			mServerFileList.setAdapter(mServerListAdapter);
		}
	}

    private void updateGalleryListView(List<Map<String, Object>> list)
    {
    	if( list != null )
    	{

			mGalleryFileList.setVisibility(VISIBLE);
			if (mGalleryListBinder == null)
			{
				mGalleryListBinder = new AsyncImageViewBinder(mGalleryFileList, mGalleryStorage);
				mGalleryListBinder.setLocalPath(FileUtil.IPMVTEMPDIR);
			}

			mGalleryListAdapter = new FileListAdapter(getContext(), list,
					R.layout.list_item_serverfilebrowser,
					new String[] { ThumbsKey, TitleKey, TextKey, ExpanderKey },
					new int[] { R.id.imageFyscThumbnail, R.id.textFyscTitle,
							R.id.textFyscDescription, R.id.imageFyscExpander });
			
			mGalleryListAdapter.setViewBinder(mGalleryListBinder);
			int count = mGalleryFileList.getChildCount();
			mGalleryFileList.removeViews(0, count);
			mGalleryFileList.setAdapter(mGalleryListAdapter);
    	}
    	
    }

    private void updateLocalListView()
	{		
		// Rescans the folder first because getLocalData builds rows from mFileNames.
		loadLocalFiles();

		List<Map<String, Object>> list = getLocalData();
		if( list != null )
		{
			if (mLocalListBinder == null)
			{
				mLocalListBinder = new AsyncImageViewBinder(mLocalFileList);
			}
			mLocalListAdapter = new FileListAdapter(getContext(), list,
					R.layout.list_item_localfilebrowser,
					new String[] { ThumbsKey, TitleKey, TextKey },
					new int[] { R.id.imageFyscThumbnail, R.id.textFyscTitle,
							R.id.textFyscDescription });
			
			mLocalListAdapter.setViewBinder(mLocalListBinder);
			int count = mLocalFileList.getChildCount();
			mLocalFileList.removeViews(0, count);
			mLocalFileList.setAdapter(mLocalListAdapter);
			// Lets the adapter report checkbox changes through the same delete-button logic as the
			// listeners.
			mLocalListAdapter.SetUpdateButton(new UpdateButton());
		}
	}
    
	
	
	private boolean isNetworkAvailable ( ) 
	{
        boolean _isNetworkAvailable = false;

        ConnectivityManager connectivityManager = (ConnectivityManager) getContext().getSystemService ( Context.CONNECTIVITY_SERVICE );
        if ( connectivityManager != null )
        {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo ( );
            if ( networkInfo != null )
                _isNetworkAvailable = networkInfo.isAvailable ( );
        }

        return _isNetworkAvailable;
    }

    private boolean isAccessingServer()
    {
    	// True when the server or gallery list is the visible one.
    	return (mServerFileList != null || mGalleryFileList != null) 
    			&& (mServerFileList.getVisibility() == VISIBLE || mGalleryFileList.getVisibility() == VISIBLE);
    }
    
    private  boolean backToPrevSlide()
    {
    	boolean bToPrev = false;
    	if( mServerFileList.getVisibility() == VISIBLE )
    	{
    		// Index 0 steps back to -1, the root; at -1 nothing happens and false is returned.
    		if( mPathIndex >= 0 )
        	{
    			updateServerListViewWithPrevSlide();
    			bToPrev = true;
        	}
    	}
    	else if( mGalleryFileList.getVisibility() == VISIBLE )
        {
    		if( mGalleryPathIndex >= 0 )
    		{
    			updateGalleryListViewWithPrevSlide();
    			bToPrev = true;
    		}
        }
    	return bToPrev;
    }
    
    private void onRefreshBtnClicked()
    {
    	// Stops every task first so the refresh can't race an older listing.
    	shutdownTasks();

    	if( mServerFileList.getVisibility() == VISIBLE )
	    {
    		// At the root, clearing the cached listing makes getServerData fetch it again.
    		if( mPathIndex < 0 )
    		{
    			mServerRootFiles = null;
    		}
    		// Passing true drops the current folder's cache entry before listing it again.
    		updateServerListViewWithPathNode(mPathIndex, true );
	    }
    	else if( mGalleryFileList.getVisibility() == VISIBLE )
    	{
    		if( mGalleryLoginSuccessful )
    		{
    			if( mGalleryPathIndex < 0 )
    			{
    				mGalleryRootFiles = null;
    			}
    			updateGalleryListViewWithPathNode(mGalleryPathIndex, true );
    		}
    		else
    		{
    			// Without a gallery login, refresh retries the login instead.
    			mLoginGalTask = new LoginGalleryTask();
    			mLoginGalTask.execute(mGalleryUserName, mGalleryPassword );
    		}
    	}
    }
    
	private void onLoginRequest(boolean login)
	{		
		if( login )
		{
			// Kept in fields so saveCacheData can store them after a successful login.
			mUserName = mEditUser.getText().toString();
			mPassword = mEditPassword.getText().toString();
			mLoginSrvTask = new LoginToServerTask();
			mLoginSrvTask.execute(mUserName,mPassword);
		}
	}
	
	private class LoginToServerTask extends AsyncTask<String, Integer, Boolean>
	{
		/**
		 * Records which path was taken so onPostExecute can choose between a toast and an inline
		 * error.
		 */
		boolean mLoginUsingCachedData = false;
		@Override
		protected void onPreExecute() {

			// Disables the server tab while the login runs and keeps the gallery tab usable.
			mBtnDownload.setEnabled(false);
			mBtnGallery.setEnabled(true);
			
			mBtnLogout.setVisibility(GONE);
        	mBtnImgRefresh.setVisibility(GONE);
        	
			mModelTitle.setText(R.string.text_fyscbrowser_login_title);
			mLocalFileList.setVisibility(GONE);
			mGalleryFileList.setVisibility(GONE);
			
			if( mEditUser != null )
				mEditUser.setEnabled(false);
			if( mEditPassword != null )
				mEditPassword.setEnabled(false);
			
			// The listing started after login begins at the root; the history itself is kept.
			mPathIndex = -1;
			
			showSpinnerProgressBar(this);
		}
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean retBoolean;
			// Null when executed from switchToDownload with a null array.
			if (params == null || params[0] == null)
			{
				// no use name/password was provided, so try to use cached credentials if they exist
				mLoginUsingCachedData = true;
				retBoolean = logInWithLocalCacheData();
			}
			else
			{
				mLoginUsingCachedData = false;
				mLastLogin = requestToLogin(params[0], params[1]);
				saveCacheData(mLastLogin);
				retBoolean = mLastLogin;
			}
			
			return retBoolean;
		}
		
		/**
		 * If the user's login/password is cached locally, log them in
		 * @return true if they log in, false if not
		 */
		private boolean logInWithLocalCacheData( )
		{
			boolean retVal;
			final FyscBrowser app = (FyscBrowser)getContext();
			// Only a successful last login, recorded by saveCacheData, allows a login from the
			// stored name and password.
			mLastLogin = app.getPreferences(Activity.MODE_PRIVATE).getBoolean(FyscBrowser.key_preference_lastlogin, false);
		       
			
		    if ( mLastLogin )
		    {
		    	mUserName = app.getPreferences(Activity.MODE_PRIVATE).getString(FyscBrowser.key_preference_username, "");
		    	mPassword = app.getPreferences(Activity.MODE_PRIVATE).getString(FyscBrowser.key_preference_password, "");
           		// An empty stored name or password, as saveCacheData writes after a failure,
           		// counts as no cached login.
           		if (!mUserName.equals("") && !mPassword.equals(""))
		    	{
           			mLastLogin = requestToLogin(mUserName,mPassword);
           			saveCacheData(mLastLogin);
           			retVal = mLastLogin;
		    	}
           		else
           		{
           			retVal = false;
           		}
           	}
           	else
           	{
           		retVal = false;
           	}
           	return retVal;
		}
		
		private boolean requestToLogin(String user, String password)
		{		
			// An empty name or password fails without touching the server.
			if( TextUtils.isEmpty(user) || TextUtils.isEmpty(password) )
			{
				return false;
			}
			else
			{
				if (mStorage == null)
				{
					// One MyStorage is kept for the panel's life; login is called only while it is
					// not initialised, so an existing session is reused and new credentials are
					// ignored until logout.
					mStorage = new MyStorage();
				}
				// Makes this instance the one shutdownTasks and switchToDownload cancel.
				mLoginSrvTask = this;
				if( !mStorage.Initialized() )
				{
					mStorage.login(user, password);
				}
				
				return mStorage.Initialized();
			}
		}

		protected void onPostExecute(Boolean result)
		{
			ProgressBarHelper.dismissProgressBar();
			// A cancelled login, including one closed through shutdownTasks, only dismisses the
			// progress bar.
			if (!isCancelled() ) 
			{	
				if (mEditUser != null)
				{
					mEditUser.setEnabled(true);
				}
				if (mEditPassword != null)
				{
					mEditPassword.setEnabled(true);
				}
			
				if (!result) 
				{
					// A storage that has credentials but isn't flagged as a wrong account is read
					// as a connection problem: the login form is shown, and a toast follows only
					// for a typed login.
					if (mStorage != null && 
						!mStorage.WrongAccount() && 
						(mStorage.getPassword() != null || mStorage.getUserName() != null) )
					{						
						if( mLogInView == null )
						{
							showLogInView();
						}
						else if( mLogInView.getVisibility() != VISIBLE )
						{
							mLogInView.setVisibility(VISIBLE);
						}
						
						if (!mLoginUsingCachedData)
						{
							showErrorToast(MyStorage.ReasonForFail.CONNECTIONFAIL);
						}
					}
					else
					{
						// A wrong account or missing credentials: a cached attempt just falls back
						// to the form, and a typed attempt gets the red inline error.
						if (mLoginUsingCachedData)
						{
							showLogInView();
						}
						else
						{
							mLogInError.setVisibility(VISIBLE);
							mLogInError.setText(R.string.text_loginError);
							mLogInError.setTextColor(Color.RED);
						}
					}
				}
				else
				{
					if( mLogInView != null )
					{
						mLogInView.setVisibility(GONE);
					}
               
					mModelTitle.setText(mUserName);
					mBtnLogout.setVisibility(VISIBLE);
					mBtnImgRefresh.setVisibility(VISIBLE);
					mServerFileList.setVisibility(VISIBLE);
		            // A null content makes the task list the root of the account.
		            mSrvTask = new GetServerFilesTask( null );
		            mSrvTask.execute( (NitrogenContent [])null );
				}
			}
		}
	}

	/**
	 * Lists a folder when its content is null or a folder, and downloads when it is a file. The
	 * file case shows a horizontal bar that the handler advances; listings show a spinner.
	 */
	private class GetServerFilesTask extends AsyncTask<NitrogenContent,Integer, Boolean> 
	{
    	List<Map<String, Object>> mlist = null;
    	private NitrogenContent mcontent = null;
    	private Boolean mSingleFile = false;
    	boolean mExceedsCapacity = false;

    	public GetServerFilesTask( NitrogenContent content )
    	{
    		mcontent = content;
    		// Fixed at construction because onPreExecute runs before doInBackground sees the
    		// parameters.
    		mSingleFile = mcontent != null && mcontent.isFile();
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
    		mServerFileList.setVisibility(VISIBLE);
	    	if( !mSingleFile )
	    	{
	    		showSpinnerProgressBar(this);
	    	}
	    	else
	    	{	    		
	    		NitrogenFile file = (NitrogenFile)mcontent;
	    	    ProgressBarHelper.showHorizontalProgressBar(file.Title, this);
	    	}
    	}    	
    	
		@Override
		protected Boolean doInBackground(NitrogenContent... params) {
			// The executed parameter replaces the constructor's content; a null array means the
			// root.
			if (params == null || params[0] == null)
			{
				mcontent = null;
			}
			else
			{
				mcontent = params[0];
			}
			Boolean bRetValObject;
			
	    	// Without a successful login nothing is fetched and false leads to a toast built from
	    	// the storage's fail reason.
	    	if( !mLastLogin )
	    	{
	    		bRetValObject = false;
	    	}
	    	else
	    	{	    	
		    	if( mRequestCache == null )
				{
			    	mRequestCache = new HashMap<String,ArrayList<NitrogenContent>>();
				}
		    	if( mRequestHistory  == null )
			   {
		    		mRequestHistory  = new ArrayList<NitrogenContent>();
			   }
		    	if (isCancelled()) 
		    	{
		    		bRetValObject = false;
		    	}
		    	else
		    	{
			    	if( mcontent != null && mcontent.isFile() )
			    	{
			    		bRetValObject = downloadFileFromServer(mcontent);
			    	}
			    	else 
			    	{
				    	// A null folder is allowed: markRequestHistory ignores it and
				    	// getServerData then lists the root.
				    	NitrogenFolder folder = (NitrogenFolder)mcontent;
				    	markRequestHistory(folder);
			    		mlist = getServerData(folder);
			    		bRetValObject = true;
			    	}
		    	}
			}
			return bRetValObject;
		}

		protected void onPostExecute(Boolean result)
		{
			boolean bSuccess = result.booleanValue();
			ProgressBarHelper.dismissProgressBar();

			// if task was canceled, clean up files that were downloaded
			if (isCancelled()) 
			{
				// A cancelled file download deletes whatever file, thumbnail and properties were
				// written so far.
				if( mcontent != null && mcontent.isFile() )
				{
					NitrogenFile file = (NitrogenFile)mcontent;
					FileUtil.delete(FyscBrowser.IPMVFILESDIR + "/" + file.PersistentFileName);
					FileUtil.delete(FileUtil.IPMVTHUMBSDIR + "/" + file.PersistentThumbsName);
					FileUtil.delete(FileUtil.IPMVPROPSDIR + "/" + file.PersistentPropsName);
				}
				
			} 
			else {
				mServerFileList.setVisibility(VISIBLE);
				if( bSuccess )
				{
					if (mcontent != null && mcontent.isFile()) 
					{
						NitrogenFile file = (NitrogenFile)mcontent;
						mNewFileDownLoaded = true;
						FyscBrowser app = ((FyscBrowser) getContext());
						app.openFileByFysc(FyscBrowser.IPMVFILESDIR + "/"
								+ file.PersistentFileName);
					} else 
					{
						updateServerListView(mlist);
						MyStorage.ReasonForFail rff = mStorage
								.getReasonForFail();
						mStorage.clearReasonForFail();
						// A listing can succeed yet carry a fail reason from MyStorage, which is
						// shown and then cleared.
						if (rff != MyStorage.ReasonForFail.NONE) 
						{
							showErrorToast(rff);
						}
					}
				}
				else 
				{
					if( mExceedsCapacity )
					{
						showToastNotification(R.string.text_exceedscapacity, 5000);
					}
					else
					{
						MyStorage.ReasonForFail rff = mStorage
								.getReasonForFail();
						mStorage.clearReasonForFail();
						showErrorToast(rff);
					}
				}
				
				// Cleared only on the non-cancelled path.
				mSrvTask = null;
			}
		}
		
		private boolean downloadFileFromServer( NitrogenContent content  )
		{
			NitrogenFile file = (NitrogenFile)content;
			if (file == null)
			{
				return false;
			}
			else
			{
				// Counts of zero mean unknown size, so the check waits until after the download.
				if( file.NumProtoTriangles != 0 || file.RawVertexDataSize != 0 )
				{
					mExceedsCapacity = !Util.isManagedSize(file.NumProtoTriangles, file.RawVertexDataSize);
					if (mExceedsCapacity)
					{
						return false;
					}
				}
				
			    File theDir = new File ( FyscBrowser.IPMVFILESDIR );
				
				if (!theDir.exists() )
				{
					theDir.mkdir();
				}
				
				File theThumbDir = new File ( FileUtil.IPMVTHUMBSDIR );
				
				if (!theThumbDir.exists() )
				{
					theThumbDir.mkdir();
				}

				File propsDir = new File ( FileUtil.IPMVPROPSDIR );
				
				if (!propsDir.exists() )
				{
					propsDir.mkdir();
				}

   				String filePath = FyscBrowser.IPMVFILESDIR + "/" + file.PersistentFileName;
				String thumbPath = FileUtil.IPMVTHUMBSDIR + "/" + file.PersistentThumbsName;
				String propsPath = FileUtil.IPMVPROPSDIR + "/" + file.PersistentPropsName;
				
				// The shared handler turns the storage's progress messages into bar updates.
				mStorage.setMessageHandler(handler);
				boolean bSuccess = mStorage.download(file, filePath, propsPath, this);
				if (bSuccess)
				{
					// A NitrogenFileForIPM gets the capacity check again after the download, and
					// all three files are deleted when it fails; other types get their thumbnail
					// fetched separately.
					if( file instanceof NitrogenFileForIPM )
					{
						if( file.NumProtoTriangles != 0 || file.RawVertexDataSize != 0 )
						{
							mExceedsCapacity = !Util.isManagedSize(file.NumProtoTriangles, file.RawVertexDataSize);
							if (mExceedsCapacity)
							{
								FileUtil.delete(filePath);
								FileUtil.delete(thumbPath);
								FileUtil.delete(propsPath);
								bSuccess = false;
							}
						}
					}
					else
					{
						mStorage.downloadThumbnail(file, thumbPath);
					}
				}
				return bSuccess;
			}
		}

		/**
		 * Truncates the history when the user opens a folder after stepping back. With history [A,
		 * B, C] and index 0, opening D removes B and C, giving [A, D] with index 1. Entries are
		 * removed by equality across the whole list.
		 */
		private void markRequestHistory(NitrogenContent object)
		{
	    	if( object != null )
	    	{// If the index is before the end of the history list, it means there was a previous slide operation.
	    	 // All the content after the current index will be replaced by the new content.
	    		if( mPathIndex >= -1 && mPathIndex < mRequestHistory.size() - 1 )
	    		{
	    			// The sub-list is copied because removing through the iterator below changes
	    			// the list that the sub-list view is backed by.
	    			List<NitrogenContent> list = mRequestHistory.subList(mPathIndex  + 1, mRequestHistory.size());

	    			ArrayList<NitrogenContent> copiedList = new ArrayList<NitrogenContent>(list);
	    			Iterator<NitrogenContent> listItr = mRequestHistory.iterator();
	    			while( listItr.hasNext() )
	    			{
	    				NitrogenContent content = listItr.next();
	    				if( copiedList.contains(content) )
	    				{
	    					listItr.remove();
	    				}
	    			}
	    		}
	    		
    			// A folder already in the history, such as one being refreshed, is not added again
    			// and the index stays where it is.
    			if (!mRequestHistory.contains(object))
    			{
    				mRequestHistory.add(object);
    				mPathIndex = mRequestHistory.size() - 1;
    			}
	    	}
		}
    
		/**
		 * Returns null when not logged in. The root is fetched once and kept in mServerRootFiles;
		 * each subfolder is fetched once and kept in mRequestCache under its Id.
		 */
		private List<Map<String, Object>> getServerData( NitrogenFolder f )
		{
			List<Map<String, Object>> list = null;
			if( mLastLogin )
			{
				list = new ArrayList<Map<String, Object>>();
				
				ArrayList<NitrogenContent> serverFiles = null;
				
				if( f == null )
				{
					if( mServerRootFiles == null )
					{
						serverFiles = mStorage.getFileList( true, this );
						// the legacy folder is always listed at the root
						NitrogenFolder legacyFolder = new NitrogenFolder();
						// The synthetic legacy folder has Id "@root" and the legacy service id,
						// and is appended after the account's own root entries.
						legacyFolder.Id = "@root";
						legacyFolder.ServiceId = MyStorage.Service_InvtPub;
						legacyFolder.Name = mLegacyFolderName;
						serverFiles.add(legacyFolder);
						
						mServerRootFiles = serverFiles;
					} 
					else
					{
						serverFiles = mServerRootFiles;						
					}
				}
				
				else
				{
					if( mRequestCache.containsKey(f.Id) )
					{//We will get the file list directly from the request cache.
						serverFiles = mRequestCache.get(f.Id);
					}
					else
					{//If the cache doesn't contain the folder we are looking for, we have to request the server again.						
						serverFiles = mStorage.getFileList( f, this );
						mRequestCache.put(f.Id, serverFiles);
					}
				}
				// Kept so that row positions in the new list map back to these entries.
				mCurItemsAtReqPath = serverFiles;
				if( serverFiles != null )
				{
					for( int index = 0; index < serverFiles.size(); index++ )
					{
						NitrogenContent niContent = serverFiles.get(index);
						if( niContent.isFolder() )
						{
							NitrogenFolder folder = (NitrogenFolder) niContent ;
							Map<String, Object> map = new HashMap<String, Object>();
							
							// Folders get a fixed icon and an expander arrow, and files get a
							// transparent expander.
							map.put(ThumbsKey, R.drawable.folder);
							map.put(TitleKey, folder.Name);
							map.put(TextKey, "");
							map.put(ExpanderKey, R.drawable.expander_ic_minimized);
							list.add(map);	
						}
						else if (niContent.isFile())
						{
							NitrogenFile file = (NitrogenFile)niContent;
							Map<String, Object> map = new HashMap<String, Object>();
							// The file object itself is the thumbnail value, leaving
							// AsyncImageViewBinder to fetch the image.
							map.put(ThumbsKey, file);

							// An empty or missing Title falls back to the file's Name.
							if( file.Title != null && file.Title.length() > 0)
							{
								map.put(TitleKey, file.Title);
							}
							else
							{
								map.put(TitleKey, file.Name);
							}
							map.put(TextKey, file.Description);	
							map.put(ExpanderKey, R.drawable.transparent);
							list.add(map);
						}
					}
				}
			}
			return list;
		}
		
	}
		

	private void onLogoutRequest()
	{
		// The spinner is shown before the task starts and is given no task.
		showSpinnerProgressBar(null);
	    
		mLogoutSrvTask = new LogoutOfServerTask();
		mLogoutSrvTask.execute();
	}

	private class LogoutOfServerTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params) {
			// Always reports success; the result isn't checked.
			mStorage.logout();
			return true;
		}
		
		@Override
		protected void onPostExecute( Boolean result )
		{
			ProgressBarHelper.dismissProgressBar();
			if( mServerFileList != null )
			{
				mServerFileList.setVisibility(GONE);
			}
			mBtnLogout.setVisibility(GONE);
			mBtnImgRefresh.setVisibility(GONE);
			mModelTitle.setText(R.string.text_fyscbrowser_login_title);
			// Back to the root, with the root listing dropped and the cached credentials cleared,
			// so the next visit to the server tab shows the login form.
			mPathIndex = -1;
			mServerRootFiles = null;
			mLastLogin = false;
			saveCacheData(mLastLogin);
			showLogInView();
		}
	}

	  /**
	   * On success it stores the flag with the current name and password; on failure it stores
	   * false and empty strings, which makes logInWithLocalCacheData give up on the next visit.
	   */
	  private void  saveCacheData( boolean lastLogin )
	   {
		   final FyscBrowser app = (FyscBrowser)getContext();
		   if( lastLogin )
		   {
			   SharedPreferences.Editor editor = app.getPreferences(Activity.MODE_PRIVATE).edit();
			   editor.putBoolean(FyscBrowser.key_preference_lastlogin, lastLogin);
			   editor.putString(FyscBrowser.key_preference_username, mUserName);
			   editor.putString(FyscBrowser.key_preference_password, mPassword);
			   editor.commit();
		   }
		   else
		   {
			   SharedPreferences.Editor editor = app.getPreferences(Activity.MODE_PRIVATE).edit();
			   editor.putBoolean(FyscBrowser.key_preference_lastlogin, lastLogin);
			   editor.putString(FyscBrowser.key_preference_username, "");
			   editor.putString(FyscBrowser.key_preference_password, "");
			   editor.commit();
		   }
	   }

	private void showToastNotification( final int textID, final int duration )
	{
		// Any progress bar is dismissed first because these toasts report the end of a task.
		if (ProgressBarHelper.isShowing())
		{
			// dismiss the progress bar that is showing
			ProgressBarHelper.dismissProgressBar();
		}

    	final Activity activity = (Activity) getContext();

    	// Nothing is shown while the activity is finishing.
    	if (!activity.isFinishing()) {

    		final Toast toast = Toast.makeText(activity, textID, duration);
    		toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
    		toast.show();

    	}
	}

	private void showErrorToast(MyStorage.ReasonForFail rff)
	{
		// NONE and any reason not listed here show nothing.
		if( rff == MyStorage.ReasonForFail.CONNECTIONFAIL )
		{
			showToastNotification(R.string.text_serviceUnreachable, Toast.LENGTH_SHORT);
		}
		else if( rff == MyStorage.ReasonForFail.IOFAIL )
		{
			showToastNotification(R.string.text_writefail, Toast.LENGTH_SHORT);
		}
		else if( rff == MyStorage.ReasonForFail.DOWNLOADFAIL )
		{
			showToastNotification(R.string.text_downloadfail, Toast.LENGTH_SHORT);
		}
		else if( rff == MyStorage.ReasonForFail.DATAFAIL )
		{
			showToastNotification(R.string.text_datafail, Toast.LENGTH_SHORT);
		}
	}

	private void onServerItemClicked(int which)
	{
		// Positions beyond the current listing are ignored.
		if( which < mCurItemsAtReqPath.size() )
		{
			NitrogenContent niContent = mCurItemsAtReqPath.get(which);

			if( niContent.isFile())
			{
				NitrogenFile file = (NitrogenFile)niContent;
				// The memory estimate is checked before any download starts, using the counts
				// carried by the listing.
				boolean ok = CheckDeviceCapacity(file, null);
				if (!ok)
				{
					showToastNotification(R.string.text_exceedscapacity, 5000);
					return;
				}
			}
			mServerFileList.setVisibility(GONE);
			// The same content goes to the constructor, which picks the progress style, and to
			// execute, which chooses between listing and downloading.
			mSrvTask = new GetServerFilesTask( niContent  );
			mSrvTask.execute( niContent );
		}
	}

	private void updateServerListViewWithPrevSlide()
    {
		// Decremented before the lookup, so going back from index 0 lists the root.
		mPathIndex--;
		updateServerListViewWithPathNode( mPathIndex, false );
    }

	private void updateServerListViewWithPathNode( int nodeIndex, boolean bRefreshCache )
	{
		NitrogenFolder folder = folderAtPathNode( mRequestHistory, mRequestCache, nodeIndex, bRefreshCache );
		
		// Constructed with null so the task uses the spinner; the folder arrives through execute.
		mSrvTask = new GetServerFilesTask( null  );
		mSrvTask.execute( folder );
	}

	// the folder at a node of a list's path (null for the root), its cached listing dropped on refresh
	private static NitrogenFolder folderAtPathNode( List<NitrogenContent> history,
			Map<String, ArrayList<NitrogenContent>> cache, int nodeIndex, boolean bRefreshCache )
	{
		// A negative index gives null, the root, and so does a history entry that isn't a folder.
		NitrogenFolder folder = null;

		if (nodeIndex >= 0)
		{
			NitrogenContent c = history.get(nodeIndex);
			if ( c.isFolder() )
			{
				folder = (NitrogenFolder)c;
				if( bRefreshCache && cache.containsKey(folder.Id))
				{
					cache.remove(folder.Id);
				}
			}			
		}
		return folder;
	}
	
	private void updateGalleryListViewWithPrevSlide()
    {
		mGalleryPathIndex--;
		updateGalleryListViewWithPathNode( mGalleryPathIndex, false );
    }

	private void updateGalleryListViewWithPathNode( int nodeIndex, boolean bRefreshCache )
	{
		NitrogenFolder folder = folderAtPathNode( mGalleryRequestHistory, mGalleryRequestCache, nodeIndex, bRefreshCache );

		mGalTask = new GetGalleryFilesTask( null );
		mGalTask.execute( folder );
	}

	// simply download a instruction file, wait until it's downloaded then open it
	private class GetInstructionFilesTask extends AsyncTask<String, Integer, Boolean>
	{
		 /**
		  * A fresh MyStorage per task, separate from the panel's, which onPostExecute logs out.
		  */
		 boolean mExceedsCapacity = false;
		 MyStorage mStorage = null;
		 String mFileName = null;
		 NitrogenFile mPublicFile = null;

		@Override
		protected void onPreExecute() 
   		{
			showSpinnerProgressBar(this);
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			try 
			{

				// download the json file describing the shared file
				String fileID = params[0];
				// A JSON description of the shared file is read first; folderId comes from the
				// body and the owner id from a response header.
				mStorage = new MyStorage();
				String uri = "https://api.cloudstore.example/shared/" + fileID;
				URLConnection ucon = (new URL(uri)).openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				// convert to a string
				byte[] contents = new byte[1024];
				int bytesRead = 0;
				String strFileContents = "";
				while ((bytesRead = bis.read(contents)) != -1) 
				{
					// Appends each chunk decoded as text; bytesRead limits it to what was read.
					strFileContents += new String(contents, 0, bytesRead);
				}
				bis.close();
				
				// grab the folder and owner IDs
				JSONObject jsonObject = new JSONObject(strFileContents);
				String folderID = jsonObject.getString("folderId");

				Map<String,List<String>> metaMap = ucon.getHeaderFields(); 
				List<String> valueList = metaMap.get("x-ads-ownerid");
				String ownerID = valueList.get(0);
				
				// Looks the file up under its folder first, then without the folder when that
				// returns null.
				mStorage.SetUseTwoLeggedConsumerKey();
				mPublicFile = mStorage.getThePublicFile(ownerID, folderID, fileID, this);

				if (mPublicFile == null)
				{
					mPublicFile = mStorage.getThePublicFile(ownerID, fileID, this);
				}
					
				if (mPublicFile == null)
				{
					return false;
				}

				// Only a file within the memory limit is downloaded; the message switches the
				// spinner to a horizontal bar on the UI thread before the transfer starts.
				if (Util.isManagedSize(mPublicFile))
				{
					Message msg = new Message();
					msg.what = UIShowHorizontalProgressBar;
					msg.obj = this;
					msg.arg1 = R.string.text_download_shared_instruction;
					handler.sendMessage(msg);
					// Returns the local file name that onPostExecute opens.
					mFileName = Util.downloadFileFromServer(mStorage, mPublicFile, handler, this);
				}
				else
				{
					mExceedsCapacity = true;
				}
			} catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}

		protected void onPostExecute(Boolean result) 
		{
			boolean bSuccess = result.booleanValue();
			// null when the task was cancelled before its background work began
			if (mStorage != null)
				mStorage.logout();
			ProgressBarHelper.dismissProgressBar();
			// Success also needs a file name, because the capacity path returns true without one.
			if (bSuccess && mFileName != null) 
			{
				updateLocalListView();
				((FyscBrowser) getContext()).openFileByFysc(mFileName);
			} 
			else if (mExceedsCapacity) 
			{
				showToastNotification(R.string.text_exceedscapacity, 5000);
			} else 
			{
				showToastNotification(R.string.text_downloadfail, 5000);
			}
			mInstructionTask = null;
		}
	}
	
	
	/**
	 * Downloads a shared file and its thumbnail from two IDs. The first response's headers give
	 * the title, description, file ID, triangle counts and size, and the size check runs before
	 * the body is read. A missing header raises NullPointerException, which ends in the failure
	 * toast.
	 */
	private class GetURIFilesTask extends AsyncTask<String,Integer, Boolean> 
	{
		 boolean mExceedsCapacity;
		 String mFileName;
		 
    	@Override
    	protected void onPreExecute()
    	{
    		mServerFileList.setVisibility(VISIBLE);
    		showSpinnerProgressBar(null);
    	}
    	
		@Override
		protected Boolean doInBackground(String... params) 
		{
			// Both values are appended to the same shared-file address.
			String fileHash = params[0];
			String thumbsHash = params[1];
			
  		    File theDir = new File ( FyscBrowser.IPMVFILESDIR );
				
			if (!theDir.exists() )
			{
				theDir.mkdir();
			}

			File theThumbDir = new File ( FileUtil.IPMVTHUMBSDIR );
			
			if (!theThumbDir.exists() )
			{
				theThumbDir.mkdir();
			}

			File propsDir = new File ( FileUtil.IPMVPROPSDIR );
			
			if (!propsDir.exists() )
			{
				propsDir.mkdir();
			}

			try 
			{
				URLConnection ucon = (new URL("https://api.cloudstore.example/shared/" + fileHash)).openConnection();
				Map<String,List<String>> metaMap = ucon.getHeaderFields(); 
			
				String Title = metaMap.get(NitrogenFile.TitleKey).get(0);
				String Description = metaMap.get(NitrogenFile.DescKey).get(0);
				String fileID = metaMap.get(NitrogenFile.IDKey).get(0);
				String NumProtoTriangles = metaMap.get(NitrogenFile.NPTKey).get(0);
				String RawVertexDataSize = metaMap.get(NitrogenFile.RVDKey).get(0);
				String NumDrawTriangles = metaMap.get(NitrogenFile.NDTKey).get(0);
				String FileSize = metaMap.get(NitrogenFile.FileSizeKey).get(0);
				
				// Parsed as int; a non-numeric header throws and is caught as a failure.
				if(! Util.isManagedSize(Integer.parseInt(NumProtoTriangles), Integer.parseInt(RawVertexDataSize))) 
				{
					mExceedsCapacity = true;
					return false;
				}
				

				// we've passed the capacity check so let's download the file
				 
				mFileName = fileID + ".fysc";
				String filePath = FyscBrowser.IPMVFILESDIR + "/" + mFileName;
				// Throws when the resolved path isn't directly in the files folder, e.g. an ID of
				// "../x" resolves to the folder's parent.
				checkFileInDir(FyscBrowser.IPMVFILESDIR, filePath);
				
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				BufferedOutputStream bufferedOutput = new BufferedOutputStream (new FileOutputStream ( filePath ) );

				int bytesRead = 0;
				byte [] excerpt = new byte [ 4096 ];

				while ( ( bytesRead = bis.read ( excerpt ) ) != -1 )
				{
					 bufferedOutput.write ( excerpt, 0, bytesRead );
				}

				bis.close ();  
				bufferedOutput.flush ();  
				bufferedOutput.close ();     	

				// let's download the thumbnail
		 		ucon = (new URL("https://api.cloudstore.example/shared/" + thumbsHash)).openConnection();
		 		metaMap = ucon.getHeaderFields(); 

				// The thumbnail is named by its own ID header, and saveFileProperties records that
				// name so the local list can find it.
				String thumbsID = metaMap.get(NitrogenFile.IDKey).get(0);
				String thumbPath = FileUtil.IPMVTHUMBSDIR + "/" + thumbsID + ".png";
				checkFileInDir(FileUtil.IPMVTHUMBSDIR, thumbPath);

				is = ucon.getInputStream();
				BufferedInputStream thumbInput = new BufferedInputStream(is);

				BufferedOutputStream thumbOutput = new BufferedOutputStream (new FileOutputStream (thumbPath) );

				bytesRead = 0;
				while ( ( bytesRead = thumbInput.read ( excerpt ) ) != -1 )
				{
					 thumbOutput.write ( excerpt, 0, bytesRead );
				}

				thumbInput.close ( );  
				thumbOutput.flush ();  
				thumbOutput.close ();     	

				// Written last, so properties exist only when both downloads completed.
				saveFileProperties(fileID, Title, Description, NumProtoTriangles, NumDrawTriangles, RawVertexDataSize, thumbsID, FileSize);

			}		
			catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}

		protected void onPostExecute(Boolean result)
		{
			boolean bSuccess = result.booleanValue();
			ProgressBarHelper.dismissProgressBar();
			
			if (bSuccess) 
			{
				updateLocalListView();
				
				FyscBrowser app = ((FyscBrowser)getContext());
				app.openFileByFysc(FyscBrowser.IPMVFILESDIR + "/" + mFileName);					
			}
			else if( mExceedsCapacity )
			{
				showToastNotification(R.string.text_exceedscapacity, 5000);
			}
			else
			{
				showToastNotification(R.string.text_downloadfail, 5000);
			}
			mURITask = null;
		}

	}
	  
	/**
	 * Empties the unpack folder, saves the URL's target into it and passes the saved path to
	 * ExtractFromIPM. Because that path contains the unpack folder, extraction skips both its
	 * cleanup and its URL decoding.
	 */
	private class DownloadIPMFileTask extends AsyncTask<String, Integer, Boolean>
   	{
   		String mIPMFile;
   		@Override
   		protected void onPreExecute() 
   		{
   			showSpinnerProgressBar(null);
   		}

   		@Override
   		protected Boolean doInBackground(String... params) 
   		{
			String urlStr = params[0];

			try 
			{
				URL url = new URL(urlStr);
				URLConnection ucon = url.openConnection();
				
				File unpackDir = new File(FileUtil.IPMVUNPACKDIR);
				if (!unpackDir.exists())
				{
					unpackDir.mkdir();
				}
				else
				{
					cleanupUnpackDir(unpackDir);
				}
				// Keeps the last path segment, e.g. ".../pkg/model.ipm" gives "model.ipm".
				int index = urlStr.lastIndexOf("/");
				String ipmFile = urlStr.substring(index + 1);
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is);

				// Adding a File to a String uses the File's path.
				mIPMFile = unpackDir + "/" + ipmFile;
				BufferedOutputStream bufferedOutput = new BufferedOutputStream (new FileOutputStream ( mIPMFile ) );

				int bytesRead = 0;
				byte [] excerpt = new byte [ 4096 ];

				while ( ( bytesRead = bis.read ( excerpt ) ) != -1 )
				{
					 bufferedOutput.write ( excerpt, 0, bytesRead );
				}

				bis.close ();  
				bufferedOutput.flush ();  
				bufferedOutput.close ();     	
			} catch (Exception ex) 
			{
				ex.printStackTrace();
				return false;
			}

   			return true;
   		}
   		
   		protected void onPostExecute(Boolean result)
		{
			boolean bSuccess = result.booleanValue();
			ProgressBarHelper.dismissProgressBar();
			if( bSuccess )
			{
				ExtractFromIPM(mIPMFile);
			}
			else
			{
				showToastNotification(R.string.text_downloadfail, 5000);
			}
			mDownloadIPMTask = null;
		}
   		
   		private void cleanupUnpackDir(File unpackDir)
   		{
			if (unpackDir.exists())
			{
				File[] files = unpackDir.listFiles();
				// Deletes only direct entries; File.delete fails on a folder that still holds
				// files.
				for (int j=files.length-1;j>=0;j--) {
					File f = files[j];
					f.delete();
				}						
			}   			
   		}
   	}
	
	/**
	 * Unpacks a .ipm package, reads its XML metadata, checks the memory estimate, copies the .fysc
	 * and thumbnail into place and writes properties. Fields collect values across
	 * extractProperties, parseMetaData and copyFiles, and onPostExecute uses mFileName to open the
	 * result.
	 */
	private class ExtractIPMDataTask extends AsyncTask<String, Integer, Boolean>
	{
		String NumProtoTriangles;
		String NumDrawTriangles;
		String RawVertexDataSize;
		String mFileName;
		String Title, Description;
		boolean mExceedsCapacity = false;
		boolean mUnableToUnpack = false;
		String thumbsID = null;
		String fileID = null;
		String FileSize;

		@Override
		protected void onPreExecute() 
		{
			showSpinnerProgressBar(null);
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{
			String ipmFile = params[0];

			File unpackDir = new File(FileUtil.IPMVUNPACKDIR);
			// Packages outside the unpack folder get a fresh, empty folder; one already saved
			// there by DownloadIPMFileTask must not be deleted.
			if( !ipmFile.contains(FileUtil.IPMVUNPACKDIR) )
			{	
				if (!unpackDir.exists())
				{
					unpackDir.mkdir();
				}
				else
				{
					cleanupUnpackDir(unpackDir);
				}
			}

			try 
			{
				if( !ipmFile.contains(FileUtil.IPMVUNPACKDIR) )
				{
					ipmFile = URLDecoder.decode(ipmFile.replaceFirst("file://", ""));
				}
				
				if (!(new File(ipmFile)).exists())
				{
					return false;
				}
				else
				{
					// The whole path with every slash removed, then the first match of ".ipm"
					// removed; replaceFirst reads it as a regular expression, so the dot matches
					// any character. "/sdcard/a.ipm" gives "sdcarda".
					fileID = ipmFile; 
					
					fileID = fileID.replaceAll("/", "");
					fileID = fileID.replaceFirst(".ipm", "");
					
					// Splits into the folder, with its trailing slash, and the file name that
					// unpackIPM expects.
					int i = ipmFile.lastIndexOf('/');
					String ipmDir = ipmFile.substring(0, i+1);
					ipmFile = ipmFile.substring(i+1, ipmFile.length());
					
					// unpack the file
					if (!Firefly.unpackIPM(ipmDir, ipmFile, FileUtil.IPMVUNPACKDIR + "/"))
					{
						// A failed unpack returns false without a toast.
						return false;
					}
					
					File[] files = unpackDir.listFiles();
							
					// Three entries are accepted as they are; any other count must still include a
					// .fysc and an .xml, or the folder is emptied and an unpack failure is
					// reported.
					if (files.length != 3)
					{
						boolean hasFysc = false, hasXML = false;
						for (int c = 0; c < files.length; c++) {
							File f = files[c];
							if (f.getAbsolutePath().toLowerCase().endsWith(".fysc"))
							{
								hasFysc = true;
							}
							else if (f.getAbsolutePath().toLowerCase().endsWith(".xml"))
							{
								hasXML = true;
							}
						}
						if (!hasXML | !hasFysc)
						{
							mUnableToUnpack = true;
							cleanupUnpackDir(unpackDir);
							return false;
						}
						
					}
					
					for (int j = 0; j<files.length;j++) {
						File f = files[j];
						
						if (!f.exists())
						{
							;
						}
						else
						{
							// parse the metadata
							if (f.getAbsolutePath().toLowerCase().endsWith(".xml"))
							{
								extractProperties(f);
							}
						}
					}
					
					// A count missing from the metadata leaves the field null, so parseInt throws
					// and the task fails without a specific toast.
					if(! Util.isManagedSize(Integer.parseInt(NumProtoTriangles), Integer.parseInt(RawVertexDataSize)))
					{
						mExceedsCapacity = true;
						return false;
					}
					
					// Copies the files before writing properties, because copyFiles sets
					// mFileName, FileSize and thumbsID.
					copyFiles(files);
					saveFileProperties(fileID, Title, Description, NumProtoTriangles, NumDrawTriangles, RawVertexDataSize, thumbsID, FileSize);

					cleanupUnpackDir(unpackDir);

				}
				
									
			} catch (Exception e) 
			{
				e.printStackTrace();
				return false;
			}

			return true;
		}

		protected void onPostExecute(Boolean result) 
		{
			boolean bSuccess = result.booleanValue();
			// The unpack folder is emptied on every outcome.
			File unpackDir = new File(FileUtil.IPMVUNPACKDIR);
			cleanupUnpackDir(unpackDir);
			ProgressBarHelper.dismissProgressBar();
			// Only capacity and unpack failures get a toast; other failures end silently.
			if (bSuccess) 
			{
				updateLocalListView();
				((FyscBrowser) getContext()).openFileByFysc(FyscBrowser.IPMVFILESDIR + "/" + mFileName);
			} 
			else if (mExceedsCapacity) 
			{
				showToastNotification(R.string.text_exceedscapacity, 5000);
			}
			else if (mUnableToUnpack)
			{
				showToastNotification(R.string.text_failedToUnpackIPM, 5000);
			}
			mIPMTask = null;
		}

		/**
		 * The .fysc goes to fileID.fysc and its byte count becomes FileSize. Each .png gets a new
		 * random UUID name, kept in thumbsID for the properties, so with several images the last
		 * one wins. The XML isn't copied.
		 */
		private void copyFiles( File [] files ) throws IOException, ParserConfigurationException, SAXException
		{
   		    File theDir = new File ( FyscBrowser.IPMVFILESDIR );
			
			if (!theDir.exists() )
			{
				theDir.mkdir();
			}

			File theThumbDir = new File ( FileUtil.IPMVTHUMBSDIR );
			
			if (!theThumbDir.exists() )
			{
				theThumbDir.mkdir();
			}

			File propsDir = new File ( FileUtil.IPMVPROPSDIR );
			
			if (!propsDir.exists() )
			{
				propsDir.mkdir();
			}

			for (int i = 0; i<files.length;i++) 
			{
				File f = files[i];
				if( !f.exists() )
				{
					;
				}
				else if( f.getAbsolutePath().toLowerCase().endsWith(".fysc") )
				{
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(f));

	
					mFileName = fileID + ".fysc";
					BufferedOutputStream bufferedOutput = new BufferedOutputStream (new FileOutputStream ( FyscBrowser.IPMVFILESDIR + "/" + mFileName ) );

					int bytesRead = 0;
					byte [] excerpt = new byte [ 4096 ];
					Long totalBytes = (long) 0;
	 
					while ( ( bytesRead = bis.read ( excerpt ) ) != -1 )
					{
						 bufferedOutput.write ( excerpt, 0, bytesRead );
						 totalBytes += bytesRead;
					}
					
					FileSize = totalBytes.toString();
	
					bis.close ();  
					bufferedOutput.flush ();  
					bufferedOutput.close ();     	
				}
				else if( f.getAbsolutePath().toLowerCase().endsWith(".png") )
				{
					// A random name keeps thumbnails from different packages apart, since base
					// names can repeat.
					thumbsID = UUID.randomUUID().toString();
					BufferedInputStream thumbInput = new BufferedInputStream(new FileInputStream(f));
					BufferedOutputStream thumbOutput = new BufferedOutputStream (new FileOutputStream ( FileUtil.IPMVTHUMBSDIR + "/" + thumbsID + ".png" ) );
	
					int bytesRead = 0;
					byte [] excerpt = new byte [ 4096 ];
	
					while ( ( bytesRead = thumbInput.read ( excerpt ) ) != -1 )
					{
						 thumbOutput.write( excerpt, 0, bytesRead );
					}
	
					thumbInput.close ();  
					thumbOutput.flush ();  
					thumbOutput.close ();     	
				}
				else if( f.getAbsolutePath().toLowerCase().endsWith(".xml") )
				{					
				}
			}
		}

		private void extractProperties(File f) throws ParserConfigurationException, SAXException, IOException 
		{
		    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		    try
		    {
		        // do not resolve external entities or DTDs of the unpacked metadata
		        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		    }
		    catch (ParserConfigurationException e)
		    {
		        // the parser does not support these features
		    }
		    dbf.setExpandEntityReferences(false);
		    DocumentBuilder db = dbf.newDocumentBuilder();
		    // Parses the XML, then reads every attribute of one child node of the root.
		    Document doc = db.parse(f);
		    doc.getDocumentElement().normalize();

		    Element root = doc.getDocumentElement(); 
		    NodeList nlist = root.getChildNodes(); 
		    // item(1) is the second child node, text nodes included; in indented XML item(0) is
		    // the whitespace before the first element.
		    Node node = nlist.item(1);
		    NamedNodeMap attrlist = node.getAttributes(); 
		    int count = attrlist.getLength(); 
		    for (int i = 0; i < count; i++) 
		    { 
		        Node attr = attrlist.item(i);
		        parseMetaData(attr);
		    }			
		}

		private void cleanupUnpackDir(File unpackDir)
		{
			if (unpackDir.exists())
			{
				File[] files = unpackDir.listFiles();
				for (int j=files.length-1;j>=0;j--) {
					File f = files[j];
					f.delete();
				}						
			}
		}
		
	    /**
	     * Stores the value of each known attribute name in its field. Title and Description are
	     * URL-decoded, so "My%20Car" or "My+Car" becomes "My Car". An exception on one attribute
	     * is ignored and leaves its field as it was.
	     */
	    private void parseMetaData ( Node attr_node )
	    {
	        try
	        {
	            String name = attr_node.getNodeName ( );
	            String value = attr_node.getNodeValue ( );

	            if ( name.compareTo ( "NumProtoTriangles" ) == 0 )
	                 NumProtoTriangles = value;

	            if ( name.compareTo ( "NumDrawTriangles" ) == 0 )
	        	     NumDrawTriangles = value;
	            
	            else if ( name.compareTo ( "SizeRawVertexData" ) == 0 )
	            	   RawVertexDataSize = value;

	            else if ( name.compareTo ( "Title" ) == 0 )
	 				    Title = URLDecoder.decode(value);

	            else if ( name.compareTo ( "Description" ) == 0 )
	   				    Description = URLDecoder.decode(value);
	        }
	        catch ( Exception ex )
	        {
	            ;
	        }
	    }
	}
	 
	/**
	 * Writes fileID.xml in the properties folder, overwriting an old one, with only the values
	 * that aren't null. The thumbnail ID is stored with ".png" added. getLocalData finds the file
	 * by the .fysc name without its extension, so fileID must equal that base name.
	 */
	private boolean saveFileProperties( String fileID, String Title, String Description, String NumProtoTriangles, String NumDrawTriangles, String RawVertexDataSize, String thumbsID, String FileSize ) throws IOException
	{
		Properties props = new Properties();
		if( Title != null )
		{
			props.put(NitrogenFile.TitleKey, Title);
		}
		if( Description != null )
		{
			props.put(NitrogenFile.DescKey, Description);
		}
		if( NumProtoTriangles != null )
		{
			props.put(NitrogenFile.NPTKey, NumProtoTriangles);
		}
		if( NumDrawTriangles != null )
		{
			props.put(NitrogenFile.NDTKey, NumDrawTriangles);
		}
		if( RawVertexDataSize != null )
		{
			props.put(NitrogenFile.RVDKey, RawVertexDataSize);
		}
		if( thumbsID != null )
		{
			props.put(ThumbsKey, thumbsID + ".png");
		}
		if( FileSize != null )
		{
			props.put(NitrogenFile.FileSizeKey, FileSize);
		}
		
		// The ID comes from headers or paths, so the resulting path is checked to stay in the
		// properties folder.
		String propsPath = FileUtil.IPMVPROPSDIR + "/" + fileID + ".xml";
		checkFileInDir(FileUtil.IPMVPROPSDIR, propsPath);
		File localPropsfile= new File(propsPath);
		if( !localPropsfile.exists() )
		{
			try {
				localPropsfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		BufferedOutputStream bfos = new BufferedOutputStream(new FileOutputStream(localPropsfile));
		props.storeToXML(bfos, fileID + " Properties");
		bfos.flush();
		bfos.close();
		return true;
	}
	
	// makes sure that the given path names a file directly inside the given folder
	private static void checkFileInDir(String baseDir, String path) throws IOException
	{
		// Compares canonical paths, so ".." and symbolic links are resolved: with base
		// /data/files, "/data/files/../x.xml" has parent /data and is rejected, and a file in a
		// subfolder is rejected too.
		File base = new File(baseDir).getCanonicalFile();
		File target = new File(path).getCanonicalFile();
		if (!base.equals(target.getParentFile()))
		{
			throw new IOException("Invalid file name: " + path);
		}
	}

	  /**
	   * Created on the thread that builds the panel, so background tasks post here to change the
	   * progress bars.
	   */
	  final Handler handler = new Handler() {	 
	      public void handleMessage(Message msg) {
	    	  // Expects the spinner to be up, swaps it for the horizontal bar, and gives the
	    	  // sending task to the bar.
	    	  if( msg.what == UIShowHorizontalProgressBar )
	    	  {
 	    		  Assert.assertTrue(ProgressBarHelper.isShowing());
	    		  // Close the spinner progress bar
	    		  ProgressBarHelper.dismissProgressBar();
	    		  // Show the horizontal progress bar
	    		  ProgressBarHelper.showHorizontalProgressBar(msg.arg1, (AsyncTask) msg.obj);
	    	  } else 
	    	  {
	    		  // Any other message is progress; nothing is done once the user cancelled the
	    		  // bar.
	    		  if ( !ProgressBarHelper.isCanceled()) 
	    		  {
		    		  int TotalBytesToDownload = msg.getData().getInt("BytesToDownload");
		    		  int nBytesDownloaded = msg.getData().getInt("BytesDownloaded");	    		      
		    		  int currentProgress = ProgressBarHelper.getProgress();
		    		  // The 100.0 makes the sum a double, so large byte counts can't overflow;
		    		  // 250000 of 1000000 bytes gives 25, and the bar is touched only when the
		    		  // percentage changes.
		    		  int newProgress = (int)(nBytesDownloaded * 100.0 / TotalBytesToDownload);
		    		  if (currentProgress != newProgress)
		    		  {
		    			  ProgressBarHelper.setProgress(newProgress);
		    		  }
	    		  }
	    	  }
	      }
	};
	
	private void showSpinnerProgressBar( AsyncTask task )
	{
		boolean bInverse = false;
		// An inverse spinner is used over a remote list or the login form, and the plain one over
		// the local list.
		if( mServerFileList != null && mServerFileList.getVisibility() == VISIBLE )
		{			
			bInverse = true;
		}
		else if( mGalleryFileList != null && mGalleryFileList.getVisibility() == VISIBLE )
		{
			bInverse = true;
		}
		else if(mLogInView != null && mLogInView.getVisibility() == VISIBLE )
		{
			bInverse = true;
		}
		ProgressBarHelper.showSpinnerProgressBar(getContext(), bInverse, task);
	}
	
	/**
	 * Callback for checkbox changes from both the listeners set in EnterLocalFileEditMode and the
	 * adapter; the delete button is drawn selected while any row is checked.
	 */
	public class UpdateButton
	{
		public void UpdateDeleteButton(CompoundButton buttonView, boolean isChecked)
		{
			boolean bAnyChecked = false;
			if( mLocalListItems != null )
			{
				// The tag is the row's adapter position set in EnterLocalFileEditMode.
				Map<String, Object> map = mLocalListItems.get( (Integer) buttonView.getTag());
				if( map == null )
				{
					return;
				}
				map.put(CheckedKey, isChecked);
				
				// refresh the enable status of the delete button if any item selected
				if( !mLocalListItems.isEmpty() )
				{
					for( int i = 0; i < mLocalListItems.size(); i++ )
					{
						Map<String, Object> map1 = mLocalListItems.get(i);
						if( map != null )
						{
							// Stops at the first checked map; only when none is found are the
							// visible boxes checked as well.
							bAnyChecked = (Boolean) map1.get(CheckedKey);
							if( bAnyChecked )
							{
								break;
							}
						}
					}
				}
			}

			// also look at the check boxes of the visible rows
			if( !bAnyChecked && mLocalFileList != null )
			{
				int count = mLocalFileList.getChildCount();
				for( int i = 0; i < count; i++ )
				{
					View v = mLocalFileList.getChildAt(i);
					CheckBox box = (CheckBox) v.findViewById(R.id.checkboxFysc);
					if( box.isChecked() )
					{
						bAnyChecked = true;
						break;
					}
				}
			}
			
			if( bAnyChecked )
			{
				mBtnDelete.setSelected(true);
			}
			else
			{
				mBtnDelete.setSelected(false);
			}
		}
	}

	/**
	 * Keys are .fysc names and values are row indices. The thumbnail, properties and .json side
	 * files are removed only for a .fysc that was deleted, and the list is then rebuilt from disk.
	 */
	private void DeleteLocalFiles( HashMap<String, Integer> fileList )
	{
		if( fileList != null )
		{
			int count = fileList.size();
			if ( count !=0 )
			{
				Set<String> keys = fileList.keySet();
				Iterator<String> keysIter = keys.iterator();
				
				Collection<Integer> indices = fileList.values();
				Iterator<Integer> indexIter = indices.iterator();
				ArrayList<Map<String, Object>> objectsToDelete = new ArrayList<Map<String, Object>>() ;
				
				for( int i = 0; i < count && keysIter.hasNext(); i++ )
				{
					String currFileName = keysIter.next();
					int index = indexIter.next();
					String local_file = FyscBrowser.IPMVFILESDIR + "/" + currFileName;
					File f = new File(local_file);
					boolean bSuccess = false;
					if( f.exists() )
					{
						bSuccess = f.delete();
					}
					if( bSuccess )
					{
						// The base name, e.g. "bloom.fysc" gives "bloom", names the default
						// thumbnail and the properties file.
						int end = currFileName.lastIndexOf(".");
						String title = currFileName.substring(0, end);
						String thumbnailFile = FileUtil.IPMVTHUMBSDIR + "/" + title + ".png";
						String propsFileName = FileUtil.IPMVPROPSDIR + "/" + title + ".xml";
						
						Properties props = new Properties();
						try {
							// The properties give the real thumbnail name, such as a UUID name
							// from an IPM import; without them the default is kept.
							props.loadFromXML(new BufferedInputStream(new FileInputStream(propsFileName)));
							thumbnailFile = FileUtil.IPMVTHUMBSDIR + "/" + props.getProperty(ThumbsKey);
						} catch (Exception e) {
							// no readable properties file, keep the default thumbnail name
						}
						
						File tf = new File(thumbnailFile);
						if( tf.exists() )
						{
							tf.delete();
						}
						File pf = new File(propsFileName);
						if( pf.exists() )
						{
							pf.delete();
						}
						File metadataFile = new File(local_file + ".json");
						if( metadataFile.exists())
						{
							metadataFile.delete();
						}

						objectsToDelete.add(mLocalListItems.get(index));	
					}				
				}

				// Rows are removed by map identity, and updateLocalListView below rescans the
				// folder anyway.
				for (int i=0; i < objectsToDelete.size(); i++) {
					mLocalListItems.remove(objectsToDelete.get(i));
				}

				updateLocalListView();
			}
		}
		
	}
	
	private void DeleteSelectedLocalFiles()
	{
		// Keyed by file name, so a row found both in the maps and in the visible boxes is deleted
		// once.
		HashMap<String,Integer> filesToDelete = new HashMap<String,Integer>();
		
		// there are files shown, check if delete
		if( mLocalListItems != null && !mLocalListItems.isEmpty() )
		{
			for( int i = 0; i < mLocalListItems.size(); i++ )
			{
				Map<String, Object> map = mLocalListItems.get(i);
				if( map != null )
				{
					Boolean bSelected = (Boolean) map.get(CheckedKey);
					if( bSelected )
					{
						filesToDelete.put(mFileNames.get(i), i);
					}
				}
			}
		}
		if( mLocalFileList != null )
		{
			int count = mLocalFileList.getChildCount();
			for( int i = 0; i < count; i++ )
			{
				View v = mLocalFileList.getChildAt(i);
				CheckBox box = (CheckBox) v.findViewById(R.id.checkboxFysc);
				if( box.isChecked() )
				{
					// The child index is converted to an adapter position the same way
					// EnterLocalFileEditMode tags its boxes.
					int index = mLocalFileList.getFirstVisiblePosition() + i;
					filesToDelete.put(mFileNames.get(index), index);
				}
			}
		}
		
		DeleteLocalFiles(filesToDelete);
		// Run after the list is rebuilt, so the new adapter also leaves edit mode.
		ExitLocalFileEditMode();
	}
	
	/**
	 * Refills mLocalListItems in mFileNames order, so index i of each refers to the same file.
	 */
	private List<Map<String, Object>> getLocalData()
    {
    	mLocalListItems.clear();
    	for( int index = 0; index < mFileNames.size(); index++ )
        {
    		String fileName = mFileNames.get(index);
    		// A missing properties file leaves the base name as the title and an empty description
    		// and thumbnail name.
    		int end = fileName.lastIndexOf(".");
    		fileName = fileName.substring(0, end);
        	String Title = fileName, Description = "", thumbFileName = "";
 
        	String propsFileName = FileUtil.IPMVPROPSDIR + "/" + fileName + ".xml";
        	Properties props = new Properties();
        	try {
				props.loadFromXML(new BufferedInputStream(new FileInputStream(propsFileName)));
				Title = props.getProperty(NitrogenFile.TitleKey);
				Description = props.getProperty(NitrogenFile.DescKey);
				thumbFileName = props.getProperty(ThumbsKey);
			} catch (Exception e) {
				// no readable properties file, keep the defaults
			}
			
        	Map<String, Object> map = new HashMap<String, Object>();
        	
			// With no thumbnail name the URI names the thumbnails folder itself.
			String uri = "file://" + FileUtil.IPMVTHUMBSDIR + "/" + thumbFileName;
			map.put(ThumbsKey, uri);
			map.put(TitleKey, Title);
			map.put(TextKey, Description);
			map.put(CheckedKey, false);
			mLocalListItems.add(map);
        }
    	return mLocalListItems;
    }
    
	/**
	 * Lists the .fysc files in the files folder, newest first, into mFileNames, creating the files
	 * and thumbnails folders first if they are missing.
	 */
	private void loadLocalFiles()
	{
		
	       File theDir = new File ( FyscBrowser.IPMVFILESDIR );
			
			if (!theDir.exists() )
			{
				theDir.mkdir();
			}
			
			File theThumbDir = new File ( FileUtil.IPMVTHUMBSDIR );
			
			if (!theThumbDir.exists() )
			{
				theThumbDir.mkdir();
			}
			
	        File[] filelist = theDir.listFiles();
	        
	        // A file modified at 100 against one at 200 gives a diff of -100 and a result of 1, so
	        // the newer file comes first; the sign is mapped instead of cast, so large differences
	        // can't overflow int.
	        Arrays.sort(filelist, new Comparator<File>() {
					public int compare(File f1, File f2) {
						long diff = f1.lastModified() - f2.lastModified();
						int result = 0;
						if( diff < 0 )
						{
							result = 1;
						}
						else if( diff > 0)
						{
							result = -1;
						}
						return result;
					}
			});
	        
	        if ( mFileNames == null )
	        {
	        	mFileNames = new ArrayList<String>();
	        }
	        else
	        {
				mFileNames.clear();
	        }

	        for ( int i = 0; i < filelist.length; i++ ) {
		        String temp = filelist[i].getName();
		        // Only names ending in .fysc, in any case, become rows.
		        if( temp.toLowerCase().endsWith(".fysc") )
		        {
		        	mFileNames.add(filelist[i].getName());
		        }
	        }
	}
	
    private void onGalleryItemClicked(int which)
    {
       	// Mirrors onServerItemClicked for the gallery listing.
       	if( which < mCurGalleryItemsAtReqPath.size() )
		{			
    		NitrogenContent niContent = mCurGalleryItemsAtReqPath.get(which);
    		if (niContent.isFile())
    		{
    			final NitrogenFile file = (NitrogenFile)niContent;
    			boolean ok = CheckDeviceCapacity(file, null);
    			if (!ok)
    			{
    				showToastNotification(R.string.text_exceedscapacity, 5000);
    				return;
    			}
    		}
			mGalleryFileList.setVisibility(GONE);
			mGalTask = new GetGalleryFilesTask( niContent );
			mGalTask.execute( niContent );
		}
    }
  	
    private void onLocalItemClicked(int which)
    {
    	// Positions beyond mFileNames are ignored.
    	if( which < mFileNames.size() )
    	{
    		String fileName = mFileNames.get(which);
			FyscBrowser app = ((FyscBrowser)getContext());
			app.openFileByFysc(FyscBrowser.IPMVFILESDIR + "/" + fileName);
    	}
    }

    private class LoginGalleryTask extends AsyncTask<String, Integer, Boolean>
    {
		@Override
		protected void onPreExecute() 
		{

			// Disables the gallery tab while it is in use and re-enables the server tab.
			mBtnGallery.setEnabled(false);
			mBtnDownload.setEnabled(true);

			mBtnLogout.setVisibility(GONE);
        	mBtnImgRefresh.setVisibility(VISIBLE);
        	
        	mModelTitle.setText(R.string.text_fyscbrowser_gallery);        		
       	
			if( mLogInView != null )
			{
				mLogInView.setVisibility(GONE);
			}
			
			mLocalFileList.setVisibility(GONE);
			mServerFileList.setVisibility(GONE);
			mGalleryFileList.setVisibility(GONE);
			// The gallery always starts at a fresh root after login.
			mGalleryPathIndex = -1;	
			mGalleryRootFiles = null;
			showSpinnerProgressBar(this);
		}

		@Override
		protected Boolean doInBackground(String... params) 
		{			
			return requestToLoginGallery(params[0], params[1]);
		}
		
		private boolean requestToLoginGallery(String user, String password)
		{
			if (mGalleryStorage == null)
			{
				mGalleryStorage = new MyStorage();
			}
			
			// An initialised gallery storage is reused without logging in again.
			if( !mGalleryStorage.Initialized() )
			{
				mGalleryStorage.login(user, password);
			}
			return mGalleryStorage.Initialized();
		}
		
		protected void onPostExecute(Boolean result)
		{
			ProgressBarHelper.dismissProgressBar();
			if (!isCancelled())
			{
				// Remembered so refresh can tell whether to retry the login or relist.
				mGalleryLoginSuccessful = result;
				if( mGalleryLoginSuccessful )
				{
		            mGalTask = new GetGalleryFilesTask( null );
		            mGalTask.execute( (NitrogenContent [])null );	
				}
				else
				{
					// On failure the empty gallery list stays visible and a connection toast
					// appears.
					mGalleryFileList.setVisibility(VISIBLE);
					showErrorToast(MyStorage.ReasonForFail.CONNECTIONFAIL);
				}
			}
		}
    }
    
    /**
     * Gallery version of GetServerFilesTask: no capacity check inside the download, the thumbnail
     * is always fetched, and cleanup after cancellation happens in onCancelled.
     */
    private class GetGalleryFilesTask extends AsyncTask<NitrogenContent,Integer, Boolean> 
    {
    	List<Map<String, Object>> mlist = null;
    	private NitrogenContent mcontent = null;
    	private Boolean mDownloadSingleFile;
    	
    	public GetGalleryFilesTask(NitrogenContent content)
    	{
    		mcontent = content;
    		mDownloadSingleFile = mcontent != null && mcontent.isFile(); 
    	}
    	
    	@Override
    	protected void onPreExecute()
    	{
	    	if (mDownloadSingleFile) 
	    	{
	    		NitrogenFile file = (NitrogenFile)mcontent;
	    		ProgressBarHelper.showHorizontalProgressBar(file.Title, this);
	    	}
	    	else
	    	{
	    		// The spinner is shown only when no bar is already up.
	    		if( !ProgressBarHelper.isShowing() )
	    		{
	    			showSpinnerProgressBar(this);
	    		}
	    	}
    	}    	
    	
		@Override
		protected Boolean doInBackground(NitrogenContent... params) 
		{
			if (params == null || params[0] == null)
			{
				mcontent = null;
			}
			else
			{
				mcontent = params[0];
			}    	
	    	Boolean bRetValObject;
	    	// Nothing is fetched without a successful gallery login.
	    	if( !mGalleryLoginSuccessful )
	    	{
	    		bRetValObject = false;
	    	}
	    	else
	    	{
		    	if( mGalleryRequestCache == null )
				{
		    		mGalleryRequestCache = new HashMap<String,ArrayList<NitrogenContent>>();
				}
		    	if( mGalleryRequestHistory  == null )
			    {
		    		mGalleryRequestHistory  = new ArrayList<NitrogenContent>();
			    }
		    	if (isCancelled())
		    	{
		    		bRetValObject = false;
		    	}
		    	else
		    	{
			    	if( mcontent != null && mcontent.isFile() )
			    	{
			    		bRetValObject = downloadFileFromGallery(mcontent);
			    	}
			    	else 
			    	{
				    	NitrogenFolder folder = (NitrogenFolder)mcontent;
						markGalleryRequestHistory(folder);
			    		mlist = getGalleryData(folder);
			    		bRetValObject = true;
			    	}
		    	}
	    	}
			return bRetValObject;
		}

		/**
		 * AsyncTask calls this instead of onPostExecute for a cancelled task; it deletes whatever
		 * the download wrote and shows the list again.
		 */
		protected void onCancelled()
		{
			if( mcontent != null && mcontent.isFile() )
			{
				NitrogenFile file = (NitrogenFile)mcontent;
				FileUtil.delete(FyscBrowser.IPMVFILESDIR + "/" + file.PersistentFileName);
				FileUtil.delete(FileUtil.IPMVTHUMBSDIR + "/" + file.PersistentThumbsName);
				FileUtil.delete(FileUtil.IPMVPROPSDIR + "/" + file.PersistentPropsName);
			}
			mGalleryFileList.setVisibility(VISIBLE);
			super.onCancelled();
		}
		
		protected void onPostExecute(Boolean result)
		{
			boolean bSuccess = result.booleanValue();
			ProgressBarHelper.dismissProgressBar();
			// The list becomes visible on every outcome.
			mGalleryFileList.setVisibility(VISIBLE);
			if( bSuccess )
			{
				if( mcontent != null && mcontent.isFile() )
				{
					NitrogenFile file = (NitrogenFile)mcontent;
					mNewFileDownLoaded = true;
					FyscBrowser app = ((FyscBrowser)FyscBrowserPanel.this.getContext());
					app.openFileByFysc(FyscBrowser.IPMVFILESDIR + "/" + file.PersistentFileName);
				}
				else
				{
					updateGalleryListView( mlist );
					MyStorage.ReasonForFail rff = mGalleryStorage.getReasonForFail();
					mGalleryStorage.clearReasonForFail();
					if( rff != MyStorage.ReasonForFail.NONE )
					{
						showErrorToast(rff);
					}
				}
			}
			else
			{
				MyStorage.ReasonForFail rff = mGalleryStorage.getReasonForFail();
				mGalleryStorage.clearReasonForFail();
				showErrorToast(rff);
			}
			mGalTask = null;
		}

		private void markGalleryRequestHistory(NitrogenContent object)
		{
	    	if( object != null )
	    	{// If the index is before the end of the history list, it means there was a previous slide operation.
		     // All the content after the current index will be replaced by the new content. 	 
	    		if( mGalleryPathIndex >= -1 && mGalleryPathIndex < mGalleryRequestHistory.size() - 1 )
	    		{
	    			// Same truncation as markRequestHistory: with history [A, B, C] and index 0,
	    			// entries B and C are removed before the new folder is appended. The sub-list
	    			// is copied because removeAll changes the list backing it.
	    			List<NitrogenContent> list = mGalleryRequestHistory.subList(mGalleryPathIndex  + 1, mGalleryRequestHistory.size());
	    			mGalleryRequestHistory.removeAll(new ArrayList<NitrogenContent>(list));
	    		}
	    		
    			if (!mGalleryRequestHistory.contains(object))
    			{
    				mGalleryRequestHistory.add(object);
    				mGalleryPathIndex = mGalleryRequestHistory.size() - 1;
    			}
	    	}
		}
		
		private boolean downloadFileFromGallery( NitrogenContent content )
		{
			boolean bSuccess;

			if (content == null)
			{
				bSuccess = false;
			}
			else
			{

				NitrogenFile file = (NitrogenFile)content;
			    File theDir = new File ( FyscBrowser.IPMVFILESDIR );
				
				if (!theDir.exists() )
				{
					theDir.mkdir();
				}
				
				File theThumbDir = new File ( FileUtil.IPMVTHUMBSDIR );
				
				if (!theThumbDir.exists() )
				{
					theThumbDir.mkdir();
				}
				
				File propsDir = new File ( FileUtil.IPMVPROPSDIR );
				
				if (!propsDir.exists() )
				{
					propsDir.mkdir();
				}

				String filePath  = FyscBrowser.IPMVFILESDIR + "/" + file.PersistentFileName;
				String thumbPath = FileUtil.IPMVTHUMBSDIR + "/" + file.PersistentThumbsName;
				String propsPath = FileUtil.IPMVPROPSDIR + "/" + file.PersistentPropsName;	
				
				mGalleryStorage.setMessageHandler(handler);
				bSuccess = mGalleryStorage.download(file, filePath, propsPath, this);	
				if (bSuccess) 
				{
					mGalleryStorage.downloadThumbnail(file, thumbPath);
				}

			}
			return bSuccess;
		}
		
		/**
		 * Like getServerData, except the root is fetched with getFileList(false, ...), has no
		 * legacy folder, and file titles get no fallback to the name.
		 */
		private List<Map<String, Object>> getGalleryData( NitrogenFolder f )
	    {
			ArrayList<Map<String, Object>> list = null;

			if( mGalleryLoginSuccessful )
		    {
				list = new ArrayList<Map<String, Object>>();

				ArrayList<NitrogenContent> serverFiles = null;
	    		if( f == null )
	    		{
	    			if( mGalleryRootFiles == null )
	    			{
	    				serverFiles = mGalleryStorage.getFileList(false, this);
	    				mGalleryRootFiles = serverFiles;
	    			}
	    			else
	    			{
	    				serverFiles = mGalleryRootFiles;
	    			}
	    		}
	    		else
	    		{	    			
	    			if( mGalleryRequestCache.containsKey(f.Id) )
	    			{//We will get the file list directly from the request cache.
	    				serverFiles = mGalleryRequestCache.get(f.Id);
	    			}
	    			else
	    			{//If the cache doesn't contain the folder we are looking for, we have to request the server again.	    				
	    				serverFiles = mGalleryStorage.getFileList( f, this );
	    				mGalleryRequestCache.put(f.Id, serverFiles);
	    			}
	    		}

	    		// Kept so row positions index into it in onGalleryItemClicked.
	    		mCurGalleryItemsAtReqPath = serverFiles;

	    		if( serverFiles != null )
	    		{
			        for( int index = 0; index < serverFiles.size(); index++ )
			        {
			        	NitrogenContent niContent = serverFiles.get(index);
			            if( niContent.isFolder() )
			            {
			            	NitrogenFolder folder = (NitrogenFolder) niContent;
			            	Map<String, Object> map = new HashMap<String, Object>();
			    			
			            	map.put(ThumbsKey, R.drawable.folder);
			            	map.put(TitleKey, folder.Name);
			            	map.put(TextKey, "");
			            	map.put(ExpanderKey, R.drawable.expander_ic_minimized);
			            	list.add(map);
			            }
			            else if(niContent.isFile())
			            {
							NitrogenFile file = (NitrogenFile)niContent;
							Map<String, Object> map = new HashMap<String, Object>();
							map.put(ThumbsKey, file);
			        		map.put(TitleKey, file.Title);
			        		map.put(TextKey, file.Description);	
			        		map.put(ExpanderKey, R.drawable.transparent);
			        		list.add(map);
			            }
			        }
		        }
		    }
						
			return list;
	    }

    }

	@Override
	public void onAnimationStart(Animation animation) {
		
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationEnd(Animation animation) 
	{
		// Ends the splash and restores the white background that showSplashScreen replaced.
		mSSImageView.setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.RelativeLayoutBrowser)).setBackgroundColor(Color.WHITE);

		// First run shows the licence page, whose accept button calls showFileList; otherwise the
		// list is shown now.
		if (mEULA != null)
		{
			mEULA.setVisibility(VISIBLE);
		}
		else
		{
	        showFileList();
		}
	    mSSShowing = false;
    	// A layout request made during the animation is applied only now.
    	if (mRedoLayoutOnAnimEnd)
    	{
    		requestLayout();
    	}
	}

	private void showFileList()
	{
        RelativeLayout titleLayout = (RelativeLayout)findViewById(R.id.LinearLayouttitlebar);
        titleLayout.setVisibility(VISIBLE);
        RelativeLayout fileListLayout = (RelativeLayout)findViewById(R.id.RelativeLayoutForFileList);
        fileListLayout.setVisibility(VISIBLE);
        RelativeLayout barLayout = (RelativeLayout)findViewById(R.id.LinearLayoutbrowserbar);
        barLayout.setVisibility(VISIBLE);

		// Samples are installed before the scan so a first run already lists them.
		installSampleFiles();

		updateLocalListView();
	}
	
	
	// estimates the memory needed to show the file and compares it with the device limit
	private boolean CheckDeviceCapacity(NitrogenFile file, String propsFileName)
   	{
		// Estimate is proto triangles times 54 plus raw vertex bytes, in long so it can't
		// overflow; 10000 triangles and 200000 bytes give 740000.
		long numProtoTriangles = 0, rawVertexDataSize = 0;
   		long totalestimatedmemory = 0;

   		if (file != null)
   		{
   			numProtoTriangles = file.NumProtoTriangles;
   			rawVertexDataSize = file.RawVertexDataSize;
   			totalestimatedmemory = numProtoTriangles * 54 + rawVertexDataSize; 

   		}
   		else if (propsFileName != null)
   		{
   			// Only used when no file is given; an unreadable or incomplete properties file leaves
   			// the estimate at 0.
   			Properties props = new Properties();
   			try {
				props.loadFromXML(new BufferedInputStream(new FileInputStream(propsFileName)));
   				numProtoTriangles = Integer.parseInt((String)props.get(NitrogenFile.NPTKey));
   				rawVertexDataSize = Integer.parseInt((String)props.get(NitrogenFile.RVDKey));
   				totalestimatedmemory = numProtoTriangles * 54 + rawVertexDataSize; 
   				
			} catch (Exception e) {
				// no readable properties, the estimate stays 0
			}
   		}

   		// Must be strictly below the device limit; with both arguments null the estimate is 0 and
   		// the check passes.
   		return totalestimatedmemory < Util.getMaxSize();
   	}


}
