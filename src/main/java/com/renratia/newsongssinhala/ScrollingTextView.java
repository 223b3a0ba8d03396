/*
 * A TextView that always reports itself as focused and passes on only focus gains, so any TextView
 * behaviour tied to focus keeps running after the view or its window loses focus.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class ScrollingTextView extends TextView {

	public ScrollingTextView (Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public ScrollingTextView (Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public ScrollingTextView (Context context)
	{
		super(context);
	}

	@Override
	protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Focus losses are dropped here, so the superclass never tears down its focus-driven
		// state.
		if (focused)
		{
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged (boolean focused)
	{
		if (focused)
		{
			super.onWindowFocusChanged(focused);
		}
	}

	@Override
	public boolean isFocused ()
	{
		// Answering true regardless of real focus is what keeps that state active.
		return true;
	}
	
}
