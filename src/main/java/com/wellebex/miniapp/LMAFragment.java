package com.wellebex.miniapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

/**
 * A mini-app page shown as a fragment of its container activity. Its page configs (the mini-app's
 * "miniAppConfig" and the GMU's "gmuConfig") are bundles in its arguments, so changes such as the
 * page title stay with the page.
 */
public class LMAFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void save2MiniAppConfig(String key, String value) {
        // The value is kept in the fragment's arguments, so it is saved and restored with the
        // fragment.
        config("miniAppConfig").putString(key, value);
    }

    public void save2GmuConfig(String key, String value) {
        config("gmuConfig").putString(key, value);
    }

    /**
     * Creates the arguments and the named bundle on first use. setArguments throws once the
     * fragment's state is saved, so fragments should be given arguments at creation.
     */
    private Bundle config(String name) {
        if (getArguments() == null) {
            setArguments(new Bundle());
        }
        Bundle config = getArguments().getBundle(name);
        if (config == null) {
            config = new Bundle();
            getArguments().putBundle(name, config);
        }
        return config;
    }
}
