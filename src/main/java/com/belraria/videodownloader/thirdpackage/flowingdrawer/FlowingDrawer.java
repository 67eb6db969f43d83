package com.belraria.videodownloader.thirdpackage.flowingdrawer;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The drawer as used in layouts: an ElasticDrawer whose menu slides in from the left.
 */
public class FlowingDrawer extends ElasticDrawer {
    public FlowingDrawer(Context context) {
        this(context, null);
    }

    public FlowingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
