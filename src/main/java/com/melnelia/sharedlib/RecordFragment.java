package com.melnelia.sharedlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The Record tab.
 */
public class RecordFragment extends BaseFragment {
    private static final String TAG = "RecordFragment";

    public RecordFragment() {
        messageIndex = MESSAGE_INDEX_RECORD;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record, container, false);
        initLayoutElements(rootView);
        initBanner(rootView, false, R.string.menu_record);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateVisibility();
        initHeadsetIconVisibility();
    }
}
