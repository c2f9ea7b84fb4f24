/*
 * Adds 12-pixel gaps around RecyclerView items and gives only the first item a left gap, so
 * neighbouring items are separated by one 12-pixel right offset rather than two.
 */
package com.mitanix.dimelosdk.utilities;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    public DividerItemDecoration(Context context) {

    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        outRect.right = 12;
        outRect.bottom = 12;
        outRect.top = 12;
        if(parent.getChildLayoutPosition(view)==0)
            outRect.left = 12;
    }
}
