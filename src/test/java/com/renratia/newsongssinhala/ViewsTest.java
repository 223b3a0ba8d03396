/*
 * Robolectric tests for three view classes and for the Glide setup. offsets builds a four-item
 * list, checks where SelectiveDividerItemDecoration drew its last divider, and returns each item's
 * offsets along the scroll axis. dividerOffsetsFollowHeaderFooterAndHolders then compares those
 * offsets with the theme's listDivider size and the material padding. The other tests cover
 * ScrimInsetsFrameLayout's drawing flag and the Glide module declared in the manifest.
 */
package com.renratia.newsongssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The decoration asks each holder through DividerAware; here the answer is fixed when the
	 * adapter creates the holder.
	 */
	static class Holder extends RecyclerView.ViewHolder implements SelectiveDividerItemDecoration.DividerAware {
		final boolean divider;

		Holder(View view, boolean divider) {
			super(view);
			this.divider = divider;
		}

		@Override
		public boolean shouldDrawDivider() {
			return divider;
		}
	}

	/** Offsets of the four items (header, first, one without divider, footer) as [top/left, bottom/right]. */
	private int[][] offsets(int orientation) {
		context.setTheme(R.style.AppTheme);
		RecyclerView list = new RecyclerView(context);
		list.setLayoutManager(new LinearLayoutManager(context, orientation, false));
		list.setAdapter(new RecyclerView.Adapter<Holder>() {
			@Override
			public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
				View view = new View(parent.getContext());
				view.setLayoutParams(new RecyclerView.LayoutParams(10, 10));
				return new Holder(view, viewType == 1);
			}

			@Override
			public void onBindViewHolder(Holder holder, int position) {
			}

			@Override
			public int getItemViewType(int position) {
				// Only position 2 has view type 0, so it is the one holder that wants no divider.
				return position == 2 ? 0 : 1;
			}

			@Override
			public int getItemCount() {
				return 4;
			}
		});
		SelectiveDividerItemDecoration decoration = new SelectiveDividerItemDecoration(context, null, orientation);
		list.addItemDecoration(decoration);
		// With an exact 500 by 500 size all four 10-pixel items fit, so child i is adapter
		// position i.
		list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 500, 500);
		// the footer's divider is drawn last, in the gap between the item before it and the footer
		decoration.onDraw(new Canvas(), list, new RecyclerView.State());
		// The decoration keeps one drawable and moves its bounds for each divider it draws, so
		// after onDraw they hold the last, the footer's.
		Rect drawn = ((Drawable) ReflectionHelpers.getField(decoration, "divider")).getBounds();
		View before = list.getChildAt(2);
		View footer = list.getChildAt(3);
		if (orientation == LinearLayoutManager.VERTICAL) {
			assertTrue(drawn.top >= before.getBottom() && drawn.bottom <= footer.getTop());
		} else {
			assertTrue(drawn.left >= before.getRight() && drawn.right <= footer.getLeft());
		}
		int[][] result = new int[4][];
		for (int i = 0; i < 4; i++) {
			Rect rect = new Rect();
			decoration.getItemOffsets(rect, list.getChildAt(i), list, new RecyclerView.State());
			boolean vertical = orientation == LinearLayoutManager.VERTICAL;
			// Nothing is added across the scroll axis, only along it.
			assertEquals(0, vertical ? rect.left + rect.right : rect.top + rect.bottom);
			// Each entry is the leading offset (top or left) followed by the trailing one (bottom
			// or right).
			result[i] = vertical ? new int[]{rect.top, rect.bottom} : new int[]{rect.left, rect.right};
		}
		return result;
	}

	@Test
	public void dividerOffsetsFollowHeaderFooterAndHolders() {
		int padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
		TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.listDivider});
		int height = a.getDrawable(0).getIntrinsicHeight();
		int width = a.getDrawable(0).getIntrinsicWidth();
		a.recycle();
		int[][] vertical = offsets(LinearLayoutManager.VERTICAL);
		// The header, item 0, gets no offset at all.
		assertEquals(0, vertical[0][0] + vertical[0][1]);
		// the first item after the header: edge spacing, padding and the divider above it
		assertEquals(height + 2 * padding, vertical[1][0]);
		assertEquals(0, vertical[1][1]);
		// a holder that wants no divider gets no gap
		assertEquals(0, vertical[2][0] + vertical[2][1]);
		// the footer: divider and padding above, edge spacing below
		assertEquals(height + padding, vertical[3][0]);
		assertEquals(padding, vertical[3][1]);
		int[][] horizontal = offsets(LinearLayoutManager.HORIZONTAL);
		// In a horizontal list the divider's width takes the place of its height.
		assertEquals(width + 2 * padding, horizontal[1][0]);
		assertEquals(0, horizontal[2][0] + horizontal[2][1]);
		assertEquals(padding, horizontal[3][1]);
	}

	@Test(expected = IllegalArgumentException.class)
	public void dividerRejectsAnUnknownOrientation() {
		// 7 is neither LinearLayoutManager.HORIZONTAL (0) nor VERTICAL (1), so the constructor
		// must throw.
		new SelectiveDividerItemDecoration(context, null, 7);
	}

	@Test
	public void scrimConsumesInsetsAndDrawsOnceTheyArrive() {
		ScrimInsetsFrameLayout scrim = new ScrimInsetsFrameLayout(context,
				Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#80000000").build());
		// The layout does not draw until insets arrive. It consumes them (returns true) and starts
		// drawing only when it has an insetForeground to paint; without one it stays at
		// willNotDraw.
		assertTrue(scrim.willNotDraw());
		assertTrue(scrim.fitSystemWindows(new Rect(0, 24, 0, 48)));
		assertFalse(scrim.willNotDraw());

		ScrimInsetsFrameLayout plain = new ScrimInsetsFrameLayout(context, null);
		assertTrue(plain.fitSystemWindows(new Rect(0, 24, 0, 48)));
		assertTrue(plain.willNotDraw());
	}

	@Test
	public void glideFindsTheConfigurationThroughTheManifest() throws Exception {
		// ManifestParser builds the modules declared as GlideModule metadata in the manifest;
		// exactly one must be found, and it must be GlideConfiguration.
		List<GlideModule> modules = new ManifestParser(context).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);
		// getDecodeFormat is not public, so it is reached by reflection; the format of the Glide
		// instance must be the one the configuration sets.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(context)));
	}
}
