package com.mitanix.dimelosdk.utilities;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Layout manager of the carousel. The RecyclerView argument is not needed by the layout.
 */
public class DMXCustomLinearLayoutManager extends LinearLayoutManager {

    public DMXCustomLinearLayoutManager(Context context, RecyclerView recyclerView, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }
}
