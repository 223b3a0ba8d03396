/*
 * Adds spacing around RecyclerView items and draws a divider in a gap before each item whose view
 * holder asks for one. getItemOffsets reserves the divider thickness plus padding on the leading
 * side (top when vertical, left when horizontal), and onDraw paints the divider into that gap;
 * both ask hasDividerBelow, so they agree on which items get one. Holders that do not implement
 * DividerAware fall back to defaultDivider. Extra edge spacing goes before the item at position 1
 * (hasHeader is set true) and after the last adapter item.
 */
package com.renratia.newsongssinhala;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Comes from the theme's listDivider attribute; its intrinsic height (vertical) or width
     * (horizontal) is the divider thickness, and later code uses it without a null check, so the
     * theme must supply it.
     */
    private Drawable divider;
    private int orientation;
    /**
     * Pixel gap from R.dimen.material_padding, added before each item that gets a divider.
     */
    private int padding;
    /**
     * The constructor sets hasHeader true; defaultDivider is never assigned here, so it stays
     * false.
     */
    private boolean hasHeader, defaultDivider;
    /**
     * Extra spacing on the outer edges of the list, equal to padding.
     */
    private int edgeSpacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // The attribute array has one entry, so index 0 is listDivider; the TypedArray is recycled
        // as soon as the drawable is read.
        final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Only the two LinearLayoutManager orientations are accepted, since both methods branch on
        // nothing else.
        if (orientation != LinearLayoutManager.HORIZONTAL && orientation != LinearLayoutManager.VERTICAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;

        hasHeader  = true;
        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        edgeSpacing = padding;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildLayoutPosition(view);
        // With hasHeader true and 10 items, position 1 gets edgeSpacing before it and position 9
        // gets it after. With only 2 items, position 1 is both, and the else-if gives it only the
        // leading spacing.
        int assumedHeaderViewPosition = (hasHeader ?  1 : 0);
        int assumedFooterViewPosition = parent.getAdapter().getItemCount() - 1;

        int topPadding = 0;
        int bottomPadding = 0;
        if (position == assumedHeaderViewPosition) {
            topPadding = edgeSpacing;
        } else if (position == assumedFooterViewPosition) {
            bottomPadding = edgeSpacing;
        }

        // Position 0 never gets a divider gap, only its edge spacing.
        if (position > 0) {
            if (hasDividerBelow(view, parent)) {
                // Padding is added to any edge spacing, so an item at position 1 that has a
                // divider reserves edgeSpacing plus padding.
                topPadding = topPadding + padding;
                if (orientation == LinearLayoutManager.VERTICAL) {
                    // instead of setting the divider under the view, we're setting it above the view next to the padding.
                    outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                    // With a 1px divider, padding 16 and no edge spacing, the item is pushed down
                    // 17px and nothing is added below.
                    outRect.set(0, divider.getIntrinsicHeight() + topPadding, 0, bottomPadding);
                } else {
                    outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                    // Horizontal mirror of the vertical case: the gap is on the left and trailing
                    // edge spacing goes on the right.
                    outRect.set(divider.getIntrinsicWidth() + topPadding, 0, bottomPadding, 0);
                }
            } else {
                if (orientation == LinearLayoutManager.VERTICAL) {
                    outRect.set(0, topPadding, 0, bottomPadding);
                } else {
                    outRect.set(topPadding, 0, bottomPadding, 0);
                }
            }
        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, topPadding, 0, bottomPadding);
            } else {
                outRect.set(topPadding, 0, bottomPadding, 0);
            }
        }

    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {

        if (orientation == LinearLayoutManager.VERTICAL) {
            // The divider spans the parent's width inside its horizontal padding.
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first attached child draws no divider.
            for(int i = 1; i < childCount; i++){

                final View child = parent.getChildAt(i);

                if (hasDividerBelow(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Includes the margin and the rounded translation so the divider follows item
                    // animations. It ends where the child begins, in the gap reserved above it.
                    final int bottom = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    // Example: child top 100, top margin 0, translation 2.4 gives bottom 100 +
                    // (int) 2.9 = 102 and, with a 1px divider, top 101.
                    final int top = bottom - dividerHeight;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for(int i = 1; i < childCount; i++){

                final View child = parent.getChildAt(i);

                if (hasDividerBelow(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Same placement on the x axis: the divider ends at the child's left edge,
                    // less its margin, plus its rounded translation.
                    final int right = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    final int left = right - dividerWidth;
                    divider.setBounds(left, top, right, bottom);
                    divider.draw(c);
                }
            }
        }

    }

    /**
     * Despite the name, the answer controls the divider drawn before this view; a holder
     * implementing DividerAware decides, any other holder gets defaultDivider.
     */
    private boolean hasDividerBelow(View view, RecyclerView parent) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        if (holder instanceof DividerAware) {
            return ((DividerAware)holder).shouldDrawDivider();
        }
        return defaultDivider;
    }

    /**
     * Implemented by view holders to switch the divider on or off per item.
     */
    public interface DividerAware {
        boolean shouldDrawDivider();
    }

}
