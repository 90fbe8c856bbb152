package com.evrinex.Fysc.contenview;

//
// This class implements layout of content,
// it defines layout of tool bar, play bar, text panel and model view.
//

public class ContentLayout
{
	private Content	mContent = null;			// hold pointer to content view
	
	public ContentLayout(Content content)		// constructor
	{
		setContent(content);
	}

	/**
	 * layout all objects in this content view
	 * 
	 * @param width		//
	 * @param height	//	the width and height of the viewport
	 */
	public void		layout(int width, int height)
	{
		// Each step reads only measured heights, so measure must run first. The model view fills
		// whatever lies between the text panel and the play bar.
		layoutToolBar(width, height);
		layoutPlayControl(width, height);
		layoutModelView(width, height);
		layoutTextPanel(width, height);
	}
	
	/**
	 * The model view is not measured here. Its size comes only from layoutModelView.
	 */
	public	void	measure(int w, int h)
	{
		mContent.mPlayControl.measure(w, h);
		mContent.mToolBar.measure(w, h);
		mContent.mTextPanel.measure(w, h);
	}

	/**
	 * This method layout the text panel below the tool bar,
	 * it will always be a panel which show the part info
	 * 
	 * @param w
	 * @param h
	 */
	private void	layoutTextPanel(int w, int h)
	{
		int	height = mContent.mToolBar.getMeasuredHeight();
		int	hDesc = mContent.mTextPanel.getMeasuredHeight();

		// The text panel sits directly under the tool bar and uses its own measured height.
		mContent.mTextPanel.layout(0, height, w, height+hDesc);
	}

	/**
	 * This method layout the tool bar
	 * 
	 * @param w
	 * @param h
	 */
	private void		layoutToolBar(int w, int h)
	{
		int	height = mContent.mToolBar.getMeasuredHeight();
		mContent.mToolBar.layout(0, 0, w, height);
	}
	
	/**
	 * This method layout the play control bar at the bottom of the screen
	 * 
	 * @param w
	 * @param h
	 */
	private void		layoutPlayControl(int w, int h)
	{
		int	height = mContent.mPlayControl.getMeasuredHeight();
		// The bar's bottom edge sits on the viewport's bottom edge.
		mContent.mPlayControl.layout(0, h-height, w, h);
	}

	/**
	 * This method layout the model view at the center of the screen
	 * 
	 * @param w
	 * @param h
	 */
	private void		layoutModelView(int w, int h)
	{
		int	hTool = mContent.mToolBar.getMeasuredHeight() + mContent.mTextPanel.getMeasuredHeight();
		int	hPlay = mContent.mPlayControl.getMeasuredHeight();
		// The model view spans from the bottom of the text panel to the top of the play bar, so
		// the three do not overlap.
		mContent.mModelView.layout(0, hTool, w, h-hPlay);
	}
	
	public void			setContent(Content content)
	{
		mContent = content;
	}

	public Content		getContent()
	{
		return mContent;
	}
}
