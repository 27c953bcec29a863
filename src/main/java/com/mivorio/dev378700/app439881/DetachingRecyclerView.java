/*
 * A RecyclerView that drops its adapter once it is detached from the window.
 */
package com.mivorio.dev378700.app439881;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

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
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing null with true removes the adapter and recycles the existing child views, so the
        // detached view no longer holds them.
        swapAdapter(null, true);
    }
}
