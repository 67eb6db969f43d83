package com.belraria.videodownloader.base;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

/**
 * BaseAdapter that keeps a LayoutInflater for its rows.
 */
public abstract class BaseNewAdapter extends BaseAdapter {
    public LayoutInflater mInflater;

    public void setInflater(Context ctx) {
        mInflater = LayoutInflater.from(ctx);
    }
}
