/*
 * resizeText measures trial sizes on a copy of the view's paint and applies the first size that
 * fits, or else the minimum. When setAddEllipsis(true) was called, it then trims characters until
 * the text plus "..." fits. Call the setters first, and call resizeText after layout, because a
 * zero width returns without changes.
 */
package com.evrinex.Fysc.contenview;

import android.content.Context;
import android.text.TextPaint;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the max size toward the min size, until it fits the
 * view's width, and ends it with an ellipsis when asked and it still does not fit.
 */
public class AutoResizeTextView extends TextView {
	private static final String ELLIPSIS = "...";
	private float mMinTextSize;
	private float mMaxTextSize;
	private boolean mAddEllipsis = false;

	public AutoResizeTextView(Context context) {
		super(context);
		// Both bounds start equal, so resizeText changes nothing until a setter widens the range.
		mMinTextSize = mMaxTextSize = getTextSize();
	}

	public void setMinTextSize(float minTextSize) {
		mMinTextSize = minTextSize;
	}

	public void setMaxTextSize(float maxTextSize) {
		mMaxTextSize = maxTextSize;
	}

	public void setAddEllipsis(boolean addEllipsis) {
		mAddEllipsis = addEllipsis;
	}

	public void resizeText() {
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		CharSequence text = getText();
		if (width <= 0 || text == null || text.length() == 0) {
			return;
		}
		// Measuring on a copy means trial sizes never change the paint the view draws with.
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		// Steps down 1 sp at a time: with max 20 and min 12, text that first fits at 17 is tried
		// at 20, 19, 18 and then 17.
		while (size > mMinTextSize && measure(paint, text, size) > width) {
			size -= 1;
		}
		// The loop can step below the minimum when the bounds differ by a fraction. For example,
		// max 12.5 and min 12 step to 11.5, and this line clamps the size back to 12.
		size = Math.max(size, mMinTextSize);
		setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
		if (mAddEllipsis && measure(paint, text, size) > width) {
			String shown = text.toString();
			// Drops the last character until the shortened text plus ellipsis fits; at worst only
			// "..." is set.
			while (shown.length() > 0 && measure(paint, shown + ELLIPSIS, size) > width) {
				shown = shown.substring(0, shown.length() - 1);
			}
			setText(shown + ELLIPSIS);
		}
	}

	private float measure(TextPaint paint, CharSequence text, float size) {
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size,
				getResources().getDisplayMetrics()));
		return paint.measureText(text, 0, text.length());
	}
}
