/*
 * Adds mSpace pixels under every RecyclerView item, the last one included, and no space on the
 * other sides.
 */
package com.belraria.videodownloader.itemspace;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Leaves a gap of the given pixels below every list item.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    public int mSpace;

    /**
     * The value is in pixels, so dp values must be converted before they are passed in.
     */
    public SpaceItemDecoration(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.bottom = mSpace;
    }
}
