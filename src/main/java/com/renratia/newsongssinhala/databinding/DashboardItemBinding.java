/*
 * Inflates layout dashboard_item and looks up its card, image and title views once, so callers use
 * these fields instead of repeated findViewById calls. The constructor is private, so inflate is
 * the only way to obtain a binding.
 */
package com.renratia.newsongssinhala.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.CardView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renratia.newsongssinhala.R;

/**
 * The binding of layout/dashboard_item: its views by id.
 */
public class DashboardItemBinding extends ViewDataBinding {
	public final CardView itemRoot;
	public final ImageView itemImage;
	public final TextView itemTitle;

	private DashboardItemBinding(View root) {
		super(root);
		// Each cast throws ClassCastException if the layout's view type for that id differs. A
		// missing id leaves the field null.
		itemRoot = (CardView) root.findViewById(R.id.item_root);
		itemImage = (ImageView) root.findViewById(R.id.item_image);
		itemTitle = (TextView) root.findViewById(R.id.item_title);
	}

	public static DashboardItemBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
		return new DashboardItemBinding(inflater.inflate(R.layout.dashboard_item, parent, attachToParent));
	}
}
