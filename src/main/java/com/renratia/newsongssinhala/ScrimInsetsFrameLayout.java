/*
 * Paints the drawable given by the insetForeground attribute over the four strips that the system
 * window insets cover, after the frame and its children have drawn. initAttributes reads the
 * drawable and turns drawing off; fitSystemWindows stores a copy of the insets, turns drawing on
 * only when a drawable exists, and schedules a redraw. draw then paints the top, bottom, left and
 * right strips, and attach and detach link the drawable's callback to this view.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a drawable over the areas covered by the
 * system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{

	private Drawable scrimDrawable;
	/**
	 * One Rect is reused for all four strips, so no Rect is allocated on each draw.
	 */
	private Rect scrimBounds = new Rect();
	private Rect insets;

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Reads the scrim drawable from the ScrimInsetsFrameLayout styleable.
		TypedArray a =
			context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
		{
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Drawing stays off until fitSystemWindows supplies insets, because before then there is
		// no area to paint.
		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// A copy is kept so that later changes to the caller's Rect do not alter the stored
		// insets.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true marks the insets as consumed by this view.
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
			// Translating by the scroll offset keeps the strips on the visible edges when the
			// content is scrolled; restoreToCount below undoes this.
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
			// The left and right strips run from insets.top to height minus insets.bottom, so they
			// do not overlap the top and bottom strips; for example, height 1000 with top 24 and
			// bottom 48 gives a left strip from y 24 to 952.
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
			// With this view as the drawable's callback, a drawable that changes can ask this view
			// to redraw; the callback is cleared on detach.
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
