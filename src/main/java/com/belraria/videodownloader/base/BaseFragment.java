/*
 * Base for pages. onCreateView sets mCtx to the host activity and creates a ProgressDlg for it. It
 * then calls setView, initControl and initData on the built view, in that order, and returns the
 * view.
 */
package com.belraria.videodownloader.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base page: onCreateView builds the view with setView, then runs initControl and initData on it.
 */
public abstract class BaseFragment extends Fragment {
    public Context mCtx;
    public ProgressDlg mProgressDlg;
    public View view;

    public abstract String getTitle();

    public abstract View setView(LayoutInflater inflater);

    public abstract void initControl(View view);

    public abstract void initData(View view);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host activity is present while onCreateView runs, so mCtx is set for all three
        // hooks.
        mCtx = getActivity();
        mProgressDlg = new ProgressDlg(mCtx);
        view = setView(inflater);
        // Subclasses look up their widgets here so that initData can use them.
        initControl(view);
        initData(view);
        return view;
    }
}
