/*
 * A GridLayoutManager that, on tablets, picks a column count so that each column's width comes
 * close to the screen width divided by the base span count; on other devices the base count stays.
 * The count is computed when the manager attaches to a RecyclerView. If the view has no width yet,
 * a one-shot global layout listener recomputes it after layout. The view is held only through a
 * weak reference, which is reset on detach.
 */
package com.galrivio.idresabkrquran;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Updated by the setSpanCount override, and used as the base count for each recalculation.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Calculate the appropriate span count for the grid layout currently associated with the layout
     * manager.
     *
     * @param defaultSpanCount The span count that will be returned if the span count cannot be
     *                         appropriately calculated.
     * @return The appropriate span count.
     */
    protected final int calculateSpanCount(int defaultSpanCount) {
        int newSpanCount = defaultSpanCount;
        // Null before attach or after detach, and then the default is returned unchanged.
        RecyclerView view = recyclerViewRef.get();

        if (view != null) {
            // A zero width means the view has not been laid out yet, so the default is returned
            // for now and the listener recomputes later.
            if (view.getWidth() == 0) {
                view.getViewTreeObserver().addOnGlobalLayoutListener(
                        new LayoutListener(view)
                );
            } else {
                Context context = view.getContext();

                // Determine based on screen width and device type how many columns we can fit.
                if (ThemeUtils.isTablet(context)) {
                    int widthPx = view.getWidth();

                    // Determine appropriate column width for column iteration.
                    int targetColumnWidth = ThemeUtils.getScreenWidth(context) / defaultSpanCount;
                    int bestDif = Integer.MAX_VALUE;

                    // Tries at most 9 counts, from the base up to base + 8, and stops once the
                    // difference grows over the previous one. Example: with a view 1000 px wide
                    // and a target of 600, 2 columns give a difference of 100 and 3 give 267, so
                    // the loop stops and keeps 2.
                    for (int i = 0, c = 9, difference = Integer.MAX_VALUE; i < c; ++i) {
                        int currentSpanCount = defaultSpanCount + i;
                        int dif = Math.abs((widthPx / currentSpanCount) - targetColumnWidth);
                        if (dif < bestDif) {
                            newSpanCount = currentSpanCount;
                            bestDif = dif;
                        } else if (dif > difference) {
                            break;
                        }

                        difference = dif;
                    }
                }
            }
        }

        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The recalculation starts from the last span count set, which may itself have been
        // recalculated on an earlier attach.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After detach, calculateSpanCount finds no view and returns its default.
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The superclass keeps its own count; this copy is the base that calculateSpanCount
        // receives.
        this.spanCount = spanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public LayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        /**
         * Runs after a layout pass of the view that had no width, removes itself so it fires only
         * once, and then sets a recalculated count on the view's layout manager.
         */
        @Override
        public final void onGlobalLayout() {
            // Remove layout observer listener.
            RecyclerView view = recyclerView;

            // removeOnGlobalLayoutListener exists only from API 16, so older devices use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(
                    calculateSpanCount(spanCount)
            );
        }
    }
}
