/*
 * Inflates its own layout, hides the whisper, t2t and headset button layouts, and uses the
 * backgrounded mute icon. The root view is kept so that handleOrientation can hide the whole
 * fragment in landscape and show it in portrait. handleOrientation runs during layout setup and on
 * each configuration change. The banner is turned off.
 */
package com.melnelia.sharedlib;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public class IndependentArcFragment extends ArcFragment {
    private static final String TAG = "IndependentArcFragment";

    private View mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView: ");
        View view = inflater.inflate(R.layout.fragment_independent_arc, container, false);

        // This calls the base setup directly, not the override below, so handleOrientation does
        // not run here; mView is still null at this point anyway.
        super.initLayoutElements(view);

        // hide unused buttons
        view.findViewById(R.id.layout_whisper_button).setVisibility(View.GONE);
        view.findViewById(R.id.layout_t2t_button).setVisibility(View.GONE);
        view.findViewById(R.id.layout_headset).setVisibility(View.GONE);
        mMuteWhiteId = R.drawable.mute_white_with_bkground;
        mView = view;
        return view;
    }

    @Override
    protected void initLayoutElements(View view) {
        super.initLayoutElements(view);
        handleOrientation();
    }

    @Override
    public void observerConfigurationChanged() {
        handleOrientation();
    }

    /**
     * Until onCreateView has stored mView, this only logs.
     */
    private void handleOrientation() {
        Configuration config = ActivateApp.getAppResources().getConfiguration();
        boolean landscape = (config.orientation == Configuration.ORIENTATION_LANDSCAPE);
        Log.d(TAG, "handleOrientation: landscape: " + landscape + " mView: " + ((mView == null) ? "null" : "not null"));
        if(mView != null) {
            mView.setVisibility(landscape ? View.GONE : View.VISIBLE);
            mView.invalidate();
        }
    }

    @Override
    public void showBanner()        {};     // we don't want banner
}
