/*
 * A RecyclerView that clears its adapter whenever it is detached from its window.
 */
package com.mivorio.dev230101.app308857;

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
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Swapping in null with true also removes and recycles the existing item views, after the
        // superclass has finished detaching.
        swapAdapter(null, true);
    }

}
