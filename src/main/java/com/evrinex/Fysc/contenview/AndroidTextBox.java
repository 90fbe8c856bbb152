/*
 * Shows a panel of annotation content (a title, bold section headings, text blocks and an image)
 * built from views inflated from the annotation layouts. The public Show, AddTitle, AddText,
 * AddSection and AddImage methods only pack their arguments into a MsgData and post it to
 * mHandler. The matching UI methods then run on the handler's looper thread, one at a time, in the
 * order the messages were sent. Show clears everything and sets mWantNames, AddSection also sets
 * it and AddText clears it. That flag decides whether the next text reuses a hidden value view or
 * adds a new table row.
 */
package com.evrinex.Fysc.contenview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.evrinex.Fysc.Fysc;
import com.evrinex.Fysc.R;

//
//  This class is implementation of Text Box, all user interfaces are defined in layout_annotation.xml
//  Please refer to the xml file for layout information 
//

public class AndroidTextBox extends RelativeLayout
{
	private TableLayout				mTableLayout = null;
	private TableRow				mAnnotationSection = null;
	private TableRow				mAnnotationValues = null;
	/**
	 * True after Show or a section and false after text; UIAddText reads it to choose between
	 * searching existing rows and inflating a new one.
	 */
	private boolean					mWantNames = true;
	
	private TextView				mTitleBar = null;
	private TouchImageView			mImgView = null;
	private ScrollView				mScrollView = null;

	/**
	 * Message codes carried in msg.what; each one selects one UI method in mHandler.
	 */
	private static final int		UISHOW = 1;
	private static final int		UIADDTITLE = 2;
	private static final int		UIADDTEXT = 3;
	private static final int		UIADDSECTION = 4;
	private static final int		UIADDIMAGE = 5;
	
	/**
	 * Built with no looper argument, so it posts to the looper of the thread that constructs this
	 * view, and every UI method below runs there.
	 */
	final Handler mHandler = new Handler()
	{
        @Override
        public void handleMessage(Message msg) 
        {  
        	// Every sender stores a MsgData in obj; a what value outside the five codes matches no
        	// case and is ignored.
        	MsgData	data = (MsgData)msg.obj;
        	switch(msg.what)
        	{
	        	case UISHOW:
	        	{
	        		UIShow(data.show);
	        		break;
	        	}
	        	case UIADDTITLE:
	        	{
	        		UIAddTitle(data.title, data.font, data.size);
	        		break;
	        	}
	        	case UIADDTEXT:
	        	{
	        		UIAddText(data.text, data.font, data.size, data.x, data.y);
	        		break;
	        	}
	        	case UIADDSECTION:
	        	{
	        		UIAddSection(data.section, data.font, data.size);
	        		break;
	        	}
	        	case UIADDIMAGE:
	        	{
	        		UIAddImage(data.filename, data.x, data.y);
	        		break;
	        	}
        	}
        }
	};
	
	/**
	 * Constructor for Text Box
	 */
	public AndroidTextBox(Context context)
	{
		super(context);
		initialise();
    }
		
    /**
     * Initializes text box, inflate layout from layout_annotation.xml
     */
    private void initialise()
    {   	
    	LayoutParams lparams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

        setLayoutParams(lparams);
        
        // The context must be an Activity or this cast throws ClassCastException; UIAddText and
        // UIAddSection make the same cast.
        LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
        // Passing this as the root attaches the inflated views as children, so the findViewById
        // calls below can find them.
        inflater.inflate(R.layout.layout_annotation, this);
        
		setBackgroundColor(Color.WHITE);

        mTableLayout = (TableLayout)findViewById(R.id.SectionsTableLayout);
        mTitleBar = (TextView)findViewById(R.id.TitleBar);

        initBarBackground();

		mScrollView = (ScrollView)findViewById(R.id.TextScrollView);
		mImgView = (TouchImageView)findViewById(R.id.ImageView);
		mImgView.setBackgroundColor(Color.WHITE);
        // Starts hidden; nothing in this class sets the box visible again, because UIShow hands
        // that to the app's showTextBox.
        setVisibility(View.INVISIBLE);
    }
    
    private void initBarBackground()
    {
        RectShape backgroundshape = new RectShape();
        
        ShapeDrawable background = new ShapeDrawable(backgroundshape);
        
        Paint paint = background.getPaint();
        
        Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.toolbarbackground);
        
        // REPEAT tiles the toolbar bitmap along the bar's width; CLAMP repeats its edge pixels if
        // the bar is taller than the bitmap.
        BitmapShader gradient = new BitmapShader(img, Shader.TileMode.REPEAT, Shader.TileMode.CLAMP);
        
        paint.setShader(gradient);
        paint.setStyle(Paint.Style.FILL);
        
        mTitleBar.setBackgroundDrawable(background);
    }
    
    /**
     * Clears all content whether show is true or false: empties the title, removes every row,
     * hides the scroll view and image, and restores mWantNames so the next text starts a new row.
     */
    private	void	UIShow(boolean show)
    {
		Fysc.getApp().showTextBox(show);

		mTitleBar.setText(null);

        mTableLayout.removeAllViews();
        mScrollView.setVisibility(ScrollView.GONE);

		mImgView.clearImage();
        mImgView.setImageDrawable(null);
        mImgView.setVisibility(View.GONE);

		mWantNames = true;
    }
    
    /**
     * Font and size travel in the message, but only the text is applied here.
     */
    private void	UIAddTitle(String title, String font, int size)
    {
        // add a title in the title bar
        //
        mTitleBar.setText(title);
    }

    /**
     * Example: AddSection, AddText "A", AddText "B". "A" comes after a section, so it gets a new
     * row. "B" comes after text, so it first looks for a Value view that is not visible, and it
     * gets a new row only if none is found.
     */
    private void	UIAddText(String text, String font, int size, int x, int y)
    {
    	mScrollView.setVisibility(ScrollView.VISIBLE);

    	TextView	textView = null;
		// mWantNames is false only after an AddText with no AddSection since then. In that case
		// the text goes into the first Value view that is not yet visible, or a new row if all are.
		if (!mWantNames)
		{
			// try to use the current text view
			//
			for (int i = 0; i < mTableLayout.getChildCount(); i++)
			{
				// Only a row whose Value view exists and is not VISIBLE qualifies; the first such
				// row in table order wins.
				TableRow	tr = (TableRow)mTableLayout.getChildAt(i);
				if (tr != null)
				{
					View	vw = tr.findViewById(R.id.Value);
					if (vw != null &&
						vw.getVisibility() != TextView.VISIBLE)
					{
						textView = (TextView)vw;
						break;
					}
				}
			}

			if (textView != null)
				textView.setPadding(10, 0, 7, 0);
		}
		// Reached on every call after Show or a section, and whenever the search found no hidden
		// view.
		if (textView == null)
		{
			// create one if not available
			//
			LayoutInflater	layoutInflater = ((Activity)getContext()).getLayoutInflater();	
			// Inflated with a null parent, so it has to be added to the table explicitly on the
			// next line.
			mAnnotationValues = (TableRow)layoutInflater.inflate(R.layout.layout_annotation_values, null);
			mTableLayout.addView(mAnnotationValues);

			textView = (TextView)mAnnotationValues.findViewById(R.id.Text);
			textView.setPadding(10, 0, 0, 0);
		}

		textView.setBackgroundColor(Color.WHITE);
		textView.setTextColor(Color.BLACK);
		// Applied after both branches, so every text view ends with left padding 10 and no right
		// padding.
		textView.setPadding(10, 0, 0, 0);
		textView.setLineSpacing(4, 1);
		
        textView.setVisibility(TextView.VISIBLE);
        textView.setTextSize(size);
        textView.setTypeface(Typeface.create(font, Typeface.NORMAL));

		boolean	hasHyperLink = false;
		String[] components = text.split("\n");
		for (String component : components)
		{
			// A line counts as a link when, in lower case, it starts with "http" or "www"; one
			// such line is enough.
			if (component.toLowerCase().startsWith("http") ||
				component.toLowerCase().startsWith("www"))
			{
				hasHyperLink = true;
				break;
			}
		}

		// Text containing a link replaces whatever the view holds, while other text is appended,
		// so a reused view can gather several blocks. Both branches trim the text first.
		if (hasHyperLink) 
		{
			textView.setText(text.trim());
        }
		else
		{
			textView.append(text.trim());
		}

		mWantNames = false;
    }
    
    private void	UIAddSection(String section, String font, int size)
    {
    	// add a section name
    	//
    			
		LayoutInflater	layoutInflater = ((Activity)getContext()).getLayoutInflater();	
		// Each section gets its own new row at the end of the table, below any earlier text.
		mAnnotationSection = (TableRow)layoutInflater.inflate( R.layout.layout_annotation_section, null);

		TextView	sectionView = (TextView) mAnnotationSection.findViewById(R.id.SectionBar);

		sectionView.setTextSize(size);
		sectionView.setTypeface(Typeface.create(font, Typeface.BOLD));
		sectionView.append(section);
		sectionView.setBackgroundColor(Color.WHITE);
		sectionView.setTextColor(Color.BLACK);
		sectionView.setPadding(10, 5, 0, 0);

		// The next AddText therefore inflates a fresh value row under this heading instead of
		// reusing an older hidden view.
		mWantNames = true;

        mTableLayout.addView(mAnnotationSection);
    }
    
    private void	UIAddImage(String filename, int x, int y)
    {
    	mImgView.setVisibility(TouchImageView.VISIBLE);
		// x and y are not used. The new bitmap replaces any earlier image, and decodeFile yields
		// null if the file cannot be decoded.
		mImgView.setImage(BitmapFactory.decodeFile(filename), TouchImageView.IMGMODE_NOSCALE);
    }

    public void		Show(boolean show)
    {
    	// Each public method builds a fresh MsgData, so any field the caller does not set reaches
    	// the UI method with the constructor's default.
    	MsgData	data = new MsgData();
    	data.show = show;
    	
    	Message msg = new Message();
    	msg.what = UISHOW;
    	msg.obj = data;
    	mHandler.sendMessage(msg);
    }

    public void		AddTitle(String title, String font, int size)
    {
    	MsgData	data = new MsgData();
    	data.title = title;
    	data.font = font;
    	data.size = size;
    	
    	Message msg = new Message();
    	msg.what = UIADDTITLE;
    	msg.obj = data;
    	mHandler.sendMessage(msg);
    }
    
    public void		AddText(String text, String font, int size, int x, int y)
    {
    	MsgData	data = new MsgData();
    	data.text = text;
    	data.font = font;
    	data.size = size;
    	data.x = x;
    	data.y = y;
    	
    	Message msg = new Message();
    	msg.what = UIADDTEXT;
    	msg.obj = data;
    	mHandler.sendMessage(msg);
   	
    }

    /**
     * Holds the arguments of every command; each UI method reads only its own fields.
     */
    private class MsgData
    {
    	public	boolean	show;
    	public	String		title;
    	public	String		section;
    	public	String		text;
    	public	String		filename;
    	public	String		font;
    	public	int			size;
    	public	int			x;
    	public	int			y;
    	
    	public	MsgData()
    	{
    		show=false;
    		title="";
    		section="";
    		text="";
    		filename="";
    		font="";
    		size=0;
    		x=0;
    		y=0;
    	}
    }

    public void		AddSection(String section, String font, int size)
    {
    	MsgData	data = new MsgData();
    	data.section = section;
    	data.font = font;
    	data.size = size;
    	
    	Message msg = new Message();
    	msg.what = UIADDSECTION;
    	msg.obj = data;
    	mHandler.sendMessage(msg);
    }

	public void		AddImage(String filename, int x, int y)
	{
    	MsgData	data = new MsgData();
    	data.filename = filename;
    	data.x = x;
    	data.y = y;
    	
    	Message msg = new Message();
    	msg.what = UIADDIMAGE;
    	msg.obj = data;
    	mHandler.sendMessage(msg);
	}

	public int		GetTextEdge()
    {
    	return 0;
    }

    public int		GetHeight()
    {
    	return 0;
    }

    public void		UpdateText(String text, String value)
    {
    	// Forwards to the app's text panel, whose UpdateText posts the change to the main thread.
    	Fysc.getApp().getTextPanel().UpdateText(text, value);
    }
}
