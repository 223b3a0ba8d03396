/*
 * A RecyclerView that clears its adapter when it is detached from its window.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

	public DetachingRecyclerView(Context context) {
		super(context);
	}
    public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
    
    @Override
    public void onDetachedFromWindow() {
    	// super runs first; swapAdapter(null, true) then drops the adapter and recycles the views
    	// it had bound.
    	super.onDetachedFromWindow();
		// Release the adapter so it can handle the memory itself.
    	swapAdapter(null, true);
    }
}
