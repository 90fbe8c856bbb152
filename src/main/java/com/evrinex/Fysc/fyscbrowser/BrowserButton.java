/*
 * An image button that also paints a text label over its image, centred horizontally and placed
 * near the bottom edge. Both constructors set up the paint before any draw, and each label change
 * asks for a redraw.
 */
package com.evrinex.Fysc.fyscbrowser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BrowserButton extends ImageView {
	private String mText = "Label";
	private TextPaint mPaint = null;

	public BrowserButton(Context context) {
		super(context);
		initialise();
	}

	public BrowserButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialise();
	}

	private void initialise() {
		mPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
		mPaint.setTextSize(10);
		mPaint.setColor(Color.WHITE);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setText(String text) {
		mText = text;
		invalidate();
	}

	public void setText(int resId) {
		mText = getContext().getResources().getString(resId);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mText != null) {
			int x = getWidth() / 2;
			// The baseline sits at nine tenths of the height. For example, a view 60 pixels tall
			// draws the text with its baseline at y = 54.
			int y = getHeight() * 9 / 10;
			canvas.drawText(mText, x, y, mPaint);
		}
	}
}
