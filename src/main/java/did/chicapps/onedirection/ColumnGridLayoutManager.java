package did.chicapps.onedirection;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, cleared on detach, so the manager never keeps a detached RecyclerView
     * alive.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);
    /**
     * This mirrors the last value that a caller passed to setSpanCount and is the starting point
     * for every recompute; recomputed counts bypass it.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context ctx, int spanCount) {
        super(ctx, spanCount);
    }

    // recomputes the span count once the RecyclerView has been laid out
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from Jelly Bean on, so older devices use
            // the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The listener removes itself first, so it runs once per request. The recompute starts
            // from the span count that a caller set.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
    protected final int computeSpanCount(int currentSpanCount) {

        RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null)
            return currentSpanCount;
        // Width is 0 before the first layout, so the recompute is deferred until layout instead of
        // dividing a zero width.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return currentSpanCount;
        }
        Context ctx = recyclerView.getContext();

        if (DisplayUtils.shouldScaleColumns(ctx) == false) {
            return currentSpanCount;
        }
        int width = recyclerView.getWidth();
        // For example, a reference width of 1200 with 3 spans gives 400. In a 1080-wide view, 3
        // spans give 360 (off by 40) and 4 give 270 (off by 130). The diff grew, so the loop stops
        // and keeps 3.
        int maxCellWidth = DisplayUtils.getReferenceWidth(ctx) / currentSpanCount;
        // try up to 9 span counts and keep the one whose cell width is closest to maxCellWidth
        int bestSpanCount = currentSpanCount;
        int leastDiff = Integer.MAX_VALUE;
        int previousDiff = Integer.MAX_VALUE;
        // Only counts from the current one upward are tried, so this never lowers the span count.
        // The loop stops once the diff starts growing.
        for (int i = 0; i < 9; i++) {
            int possible = currentSpanCount + i;
            int cellWidth = width / possible;
            int diff = Math.abs(cellWidth - maxCellWidth);
            if (diff < leastDiff) {
                leastDiff = diff;
                bestSpanCount = possible;
            } else if (diff > previousDiff) {
                break;
            }
            previousDiff = diff;
        }
        return bestSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerRef = new WeakReference<>(null);
    }
    @Override
    public void setSpanCount(int count) {
        super.setSpanCount(count);
        // The cached count follows every set by a caller; recomputes go to super.setSpanCount.
        spanCount = count;
    }

}
