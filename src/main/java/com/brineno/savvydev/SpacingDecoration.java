/*
 * Converts the dp gap to pixels once and gives every cell the same half gap on each side. Two
 * neighbouring cells then show a full gap between them, and the grid's outer edges get half.
 */
package com.brineno.savvydev;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Puts a gap of the given size in dp between the cells of the grid: half of it on every side of
 * each cell.
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {
    private final int halfSpacing;

    public SpacingDecoration(final Context context, final float spacingDp) {
        // For example, 8 dp at density 2.0 is 16 px, which gives 8 px per side. For 5 dp at
        // density 1.5, 7.5 / 2 rounds to 4 px, so the gap is 8 px.
        halfSpacing = Math.round(spacingDp * context.getResources().getDisplayMetrics().density / 2);
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State state) {
        outRect.set(halfSpacing, halfSpacing, halfSpacing, halfSpacing);
    }
}
