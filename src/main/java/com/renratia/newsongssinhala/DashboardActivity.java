/*
 * Sets up a grid screen. onCreate asks the subclass for the background, span counts, item sizing,
 * decoration and adapter, then builds a vertical GridLayoutManager in which every item takes the
 * same number of spans. The span count is the orientation's maximum, raised to the subclass's
 * minimum. The item's span size comes from the screen width in dp. Both are worked out once, from
 * the configuration at creation, and the lookup returns that fixed size for any position.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.LinearLayout;

/**
 * A screen of items in a grid: the subclass gives the adapter, the grid's columns and spans, its
 * decoration, and whether a background image and ads show.
 */
public abstract class DashboardActivity extends AndromoActivity {
	/** Shared element transitions exist from API 21. */
	protected boolean useSharedElementTransitions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
	protected RecyclerView recyclerView;

	protected abstract boolean isRootDashboard();

	/** The class names of the items, relative to the package. */
	public abstract String[] getClassNamesArray(Context context);

	protected abstract boolean isShareActionEnabled();

	protected abstract boolean isHiddenActivity();

	protected abstract DashboardAdapter createAdapter();

	protected abstract boolean getBackgroundImageEnabled();

	protected abstract int getBackgroundImageDrawableId();

	/** 0: a vertical grid. */
	protected abstract int getLayoutStyle();

	protected abstract int getLayoutColumns();

	/** Whether an item takes as many spans as its minimum size needs, instead of 1/columns. */
	protected abstract boolean getLayoutMatchNaturalSpanSize();

	/** The narrowest an item may be, in dp. */
	protected abstract float getLayoutMinSpanSize();

	/** The widest an item may be, in dp; 0 for no limit. */
	protected abstract float getLayoutMaxSpanSize();

	protected abstract int getLayoutMinSpans();

	protected abstract int getLayoutMaxSpansPortrait();

	protected abstract int getLayoutMaxSpansLandscape();

	/** 1: dividers between the items (SelectiveDividerItemDecoration). */
	protected abstract int getDecorationType();

	/** Space around the grid, in dp. */
	protected abstract float getDecorationSize();

	protected abstract boolean getShowAdsOnDashboard();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getBackgroundImageEnabled()) {
			getWindow().setBackgroundDrawableResource(getBackgroundImageDrawableId());
		}
		// The content view must hold a RecyclerView with id recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		Configuration configuration = getResources().getConfiguration();
		final int spans = getSpanCount(configuration);
		final int spanSize = getItemSpanSize(spans, configuration.screenWidthDp);
		GridLayoutManager layout = new GridLayoutManager(this, spans, LinearLayoutManager.VERTICAL, false);
		layout.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
			@Override
			public int getSpanSize(int position) {
				return spanSize;
			}
		});
		recyclerView.setLayoutManager(layout);
		if (getDecorationType() == 1) {
			recyclerView.addItemDecoration(new SelectiveDividerItemDecoration(this, null, LinearLayoutManager.VERTICAL));
		}
		// The dp size becomes pixels through the density and is truncated: 8 dp at density 2.0
		// gives 16 px, applied on all four sides.
		int space = (int) (getDecorationSize() * getResources().getDisplayMetrics().density);
		recyclerView.setPadding(space, space, space, space);
		recyclerView.setAdapter(createAdapter());
		if (getShowAdsOnDashboard()) {
			AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}
	}

	/**
	 * Landscape and portrait each have their own maximum. The result is never below the minimum,
	 * so with a minimum of 4 and a portrait maximum of 2 the grid has 4 spans.
	 */
	int getSpanCount(Configuration configuration) {
		int spans = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
				? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
		return Math.max(getLayoutMinSpans(), spans);
	}

	/**
	 * The spans of one item: as many items in a row as fit at their minimum width (and at least as
	 * many as the maximum width asks for), or 1/columns of the row.
	 */
	private int getItemSpanSize(int spans, int widthDp) {
		if (!getLayoutMatchNaturalSpanSize()) {
			return Math.max(1, spans / getLayoutColumns());
		}
		// Worked case: 6 spans and 400 dp width with a 150 dp minimum give 2 per row. A 180 dp
		// maximum asks for ceil(400/180) = 3, so there are 3 per row and each item takes 6/3 = 2
		// spans. Without natural sizing, 6 spans over 2 columns give 3 spans each.
		int perRow = Math.max(1, (int) (widthDp / getLayoutMinSpanSize()));
		if (getLayoutMaxSpanSize() > 0) {
			perRow = Math.max(perRow, (int) Math.ceil(widthDp / getLayoutMaxSpanSize()));
		}
		// Keeps the size at least 1 when more items fit in a row than there are spans, for example
		// 8 per row on 6 spans.
		return Math.max(1, spans / perRow);
	}
}
