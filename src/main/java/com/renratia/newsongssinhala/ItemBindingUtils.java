/*
 * Defines how an adapter's items are made: inflate creates a binding, bind fills it for a
 * position, and getItemCount gives how many positions there are.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.ViewGroup;

/**
 * Makes the binding of an item view and fills it for a position.
 */
public abstract class ItemBindingUtils {
	public abstract ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent);

	/**
	 * @param aspectRatio width:height of the item's image, as "3:1"
	 */
	public abstract void bind(ViewDataBinding binding, int position, String aspectRatio);

	public abstract int getItemCount(Context context);
}
