/*
 * Wraps one item's data binding so an adapter can reach the bound views; the binding's root view
 * becomes the holder's item view.
 */
package com.renratia.newsongssinhala;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;

/**
 * The view holder of a bound item view.
 */
public class BindingViewHolder extends RecyclerView.ViewHolder {
	public final ViewDataBinding binding;

	public BindingViewHolder(ViewDataBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
