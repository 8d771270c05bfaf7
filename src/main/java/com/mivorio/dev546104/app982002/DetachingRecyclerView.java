/*
 * Three constructors only forward to RecyclerView; all added behaviour is in the detach hook.
 */
package com.mivorio.dev546104.app982002;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView that releases its adapter when detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Runs after the superclass detach; the true flag removes and recycles the current views,
        // and a reattached list stays empty until an adapter is set again.
        swapAdapter(null, true);
    }
}
