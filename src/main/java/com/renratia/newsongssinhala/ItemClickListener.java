/*
 * Receives item clicks with the clicked view and its view holder.
 */
package com.renratia.newsongssinhala;

import android.view.View;

public interface ItemClickListener {
	void onItemClick(View v, BindingViewHolder vh);
}
