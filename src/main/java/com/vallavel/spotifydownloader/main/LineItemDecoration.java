/*
 * Draws a horizontal divider between consecutive rows of a RecyclerView, using one drawable loaded
 * from resources. Every row except the last gets a divider just below it.
 */
package com.vallavel.spotifydownloader.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.vallavel.spotifydownloader.R;

public class LineItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;

    public LineItemDecoration(Context context) {
        divider = ContextCompat.getDrawable(context, R.drawable.line_divider);
    }

    /**
     * Runs after the rows are drawn, so dividers paint over them; each spans the list's width
     * minus its left and right padding.
     */
    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // No divider below the last child
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount - 1; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams)child.getLayoutParams();

            // The divider starts halfway into the row's bottom margin, e.g. a bottom margin of 8
            // px puts its top edge 4 px below the row.
            int top = child.getBottom() + params.bottomMargin / 2;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(canvas);
        }
    }
}
