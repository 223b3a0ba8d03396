/*
 * Overlays the insetForeground drawable on the strips of a RelativeLayout covered by system window
 * insets, after normal drawing. initAttributes reads the drawable and switches drawing off; when
 * fitSystemWindows delivers insets, a copy is stored, drawing is switched on only if a drawable
 * exists, and a redraw is posted. draw paints four strips (top, bottom, left and right), and the
 * drawable's callback is set while the view is attached and cleared on detach.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A RelativeLayout that draws a drawable over the areas covered by the
 * system window insets.
 */
public class ScrimInsetsRelativeLayout extends RelativeLayout
{

	private Drawable scrimDrawable;
	/**
	 * A single Rect shared by all four strips keeps draw free of allocations.
	 */
	private Rect scrimBounds = new Rect();
	private Rect insets;

	private OnInsetsCallback insetsCallback;

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsRelativeLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initAttributes(context, attrs, defStyle);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle)
	{
		// Shares the ScrimInsetsFrameLayout styleable, which supplies the scrim drawable.
		TypedArray a =
			context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
		if (a == null)
		{
			return;
		}

		scrimDrawable = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Drawing remains off until insets are known, since there is nothing to paint before then.
		setWillNotDraw(true);
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// The stored insets are a copy, so later edits to the passed Rect leave them unchanged.
		this.insets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		ViewCompat.postInvalidateOnAnimation(this);
		// Returning true tells the framework the insets were consumed by this view.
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
			// The translation by scroll offset pins the strips to the on-screen edges even when
			// the layout is scrolled.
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
			scrimDrawable.setBounds(scrimBounds);
			scrimDrawable.draw(canvas);
			
			// Right
			scrimBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrimDrawable.setBounds(scrimBounds);
			// The right strip starts at width minus insets.right; for example, width 1080 with a
			// right inset of 0 gives an empty strip from x 1080 to 1080, so nothing visible is
			// painted on that side.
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
			// As the drawable's callback, this view is asked to redraw when the drawable changes;
			// the link is removed in onDetachedFromWindow.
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
