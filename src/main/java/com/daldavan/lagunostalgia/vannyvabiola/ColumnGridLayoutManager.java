package com.daldavan.lagunostalgia.vannyvabiola;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that picks the span count whose column width comes closest to the
 * desired column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Listener that recalculates the span count once the view has been laid out
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // The listener removes itself first so it runs only once, after the first layout has
            // given the view a width. The removal method was renamed at API 16.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Weak reference to the attached view
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    /**
     * Span count in grid layout
     */
    protected int spanCount;

    /**
     * Construct the column grid layout.
     *
     * @param context   Current context, will be used to access resources.
     * @param spanCount Initial number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Helper function to calculate the span count.
     *
     * @param spanCount The smallest span count to try; returned when no other value is computed.
     * @return The span count to use.
     */
    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }
        // A zero width means the view has not been laid out yet. The count is kept unchanged until
        // the layout listener recalculates it.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return spanCount;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.shouldAdjustColumns(context)) {
            int totalSpaceHorizontal = recyclerView.getWidth();
            // spanCount must be at least 1 here. Example: a 1080 screen and spanCount 3 give a
            // desired width of 360. In a 1500-wide view, 3 columns give 500 (diff 140), 4 give 375
            // (diff 15) and 5 give 300 (diff 60), so the loop stops and returns 4.
            int desiredSpacing = ScreenUtils.getScreenWidth(context) / spanCount;
            int closestSpanCount = spanCount;
            int smallestDiffInFit = Integer.MAX_VALUE;
            int previousDiff = Integer.MAX_VALUE;

            // Try the next span counts and stop as soon as the fit gets worse again
            final int RANGE = 9;
            // Only counts from spanCount up to spanCount + 8 are tried, so the result is never
            // below spanCount.
            for (int possibleUnitCount = spanCount; possibleUnitCount <
                    spanCount + RANGE; ++possibleUnitCount) {
                int possibleUnitWidth = (totalSpaceHorizontal / possibleUnitCount);
                int diff = Math.abs(possibleUnitWidth - desiredSpacing);
                if (diff < smallestDiffInFit) {
                    smallestDiffInFit = diff;
                    closestSpanCount = possibleUnitCount;
                } else if (diff > previousDiff) {
                    break;
                }
                previousDiff = diff;
            }
            return closestSpanCount;
        } else {
            return spanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Cleared on detach, so calculateSpanCount returns the count unchanged until the next
        // attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field feeds later calculations: each recalculation starts from the count set here, by
        // the constructor or a caller, both as the lower bound and as the screen-width divisor. The
        // recalculations themselves set the count through super, so they leave the field alone.
        this.spanCount = spanCount;
    }
}
