/*
 * A fragment with no view whose instance survives configuration changes, keeping data alive with
 * it.
 */
package com.mitanix.dimelosdk.helpers;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Headless fragment that keeps one object across configuration changes.
 */
public class RetainedFragment extends Fragment {

    private Object data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept in memory only; data is not saved to the Bundle.
        setRetainInstance(true);
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
