/*
 * Draws the insetForeground drawable over the system window inset strips on top of a LinearLayout
 * and its children. initAttributes loads the drawable and turns drawing off; fitSystemWindows
 * keeps a copy of the insets, turns drawing on only if a drawable was found, and posts a redraw.
 * draw paints the top, bottom, left and right strips, and attaching or detaching the view sets or
 * clears the drawable's callback.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * A LinearLayout that draws a drawable over the areas covered by the
 * system window insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{

	private Drawable scrimDrawable;
	/**
	 * Reused for each of the four strips so that draw allocates nothing per frame.
	 */
	private Rect scrimBounds = new Rect();
	private Rect insets;

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Uses the same ScrimInsetsFrameLayout styleable as the frame layout for the scrim drawable.
		TypedArray a =
			context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
		{
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Nothing is painted before insets arrive, so drawing is turned off until fitSystemWindows
		// turns it on again.
		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// The insets are copied so that changes to the caller's Rect after this call do not reach
		// the stored value.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true reports the insets as consumed here.
		return true;
	}

	@Override
	public void draw(Canvas canvas)
	{
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();
		if (insets != null && scrimDrawable != null)
		{
			int state = canvas.save();
			// The canvas is shifted by the current scroll offset so that the strips stay fixed to
			// the view's visible edges; the saved state is restored after the four strips.
			canvas.translate(getScrollX(), getScrollY());
			
			// Top
			scrimBounds.set(0, 0, width, insets.top);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Bottom
			scrimBounds.set(0, height - insets.bottom, width, height);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			//Left
			scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
			// Side strips span from insets.top to height minus insets.bottom so that they avoid
			// the corners already painted; for example, width 720, height 1280, right inset 30,
			// top 24 and bottom 0 give a right strip x 690..720, y 24..1280.
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			canvas.restoreToCount(state);
		}
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		if (scrimDrawable != null)
		{
			// Registering this view as the callback lets drawable changes trigger a redraw; the
			// callback is removed on detach so the drawable no longer points at a detached view.
			scrimDrawable.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (scrimDrawable != null)
		{
			scrimDrawable.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback)
	{
		this.insetsCallback = insetsCallback;
	}

	public static interface OnInsetsCallback
	{
	}

}
