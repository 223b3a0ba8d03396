/*
 * Inflates DashboardItemBinding views and fills them from the activity_000 title and image arrays;
 * the title array also gives the item count. Each image view gets a height that follows its width
 * through the aspect ratio, worked out again on every layout change.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.content.res.TypedArray;
import android.databinding.ViewDataBinding;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.renratia.newsongssinhala.databinding.DashboardItemBinding;

/**
 * Fills a dashboard item with its title and image from the activity_000 arrays.
 */
public class DashboardItemBindingUtils extends ItemBindingUtils {
	@Override
	public ViewDataBinding inflate(LayoutInflater inflater, ViewGroup parent) {
		return DashboardItemBinding.inflate(inflater, parent, false);
	}

	@Override
	public int getItemCount(Context context) {
		return context.getResources().getStringArray(R.array.activity_000_titles).length;
	}

	@Override
	public void bind(ViewDataBinding binding, int position, String aspectRatio) {
		DashboardItemBinding item = (DashboardItemBinding) binding;
		Context context = item.getRoot().getContext();
		item.itemTitle.setText(context.getResources().getStringArray(R.array.activity_000_titles)[position]);
		// The TypedArray is recycled right after the one id is read. A missing entry gives id 0.
		TypedArray images = context.getResources().obtainTypedArray(R.array.activity_000_images);
		Glide.with(context).load(images.getResourceId(position, 0)).into(item.itemImage);
		images.recycle();
		String[] ratio = aspectRatio.split(":");
		// A ratio of "3:1" (width:height) gives 1/3, so an image 300 px wide is set to 100 px
		// high.
		final float heightPerWidth = Float.parseFloat(ratio[1]) / Float.parseFloat(ratio[0]);
		item.itemImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(final View view, int left, int top, int right, int bottom,
					int oldLeft, int oldTop, int oldRight, int oldBottom) {
				int height = (int) ((right - left) * heightPerWidth);
				// Only a changed height is written, so the layout this triggers ends without a
				// further change.
				if (view.getLayoutParams().height != height) {
					view.getLayoutParams().height = height;
					// The new layout is posted rather than requested inside this callback, so it
					// runs in a later pass instead of during the current one.
					view.post(new Runnable() {
						@Override
						public void run() {
							view.requestLayout();
						}
					});
				}
			}
		});
	}
}
