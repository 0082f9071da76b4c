/*
 * Remote-control arc screen that adds a banner naming the active whisper mode. The banner is
 * rebuilt on every resume and whenever base settings change. Each rebuild also notifies observers
 * that the record status changed.
 */
package com.melnelia.activate;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melnelia.sharedlib.ActivateApp;
import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.ArcFragment;

public class RemoteFragment extends ArcFragment {
    private static final String TAG = "RemoteFragment";

    protected FrameLayout whisperContainer;
    protected TextView mTvWhisperText;

    public RemoteFragment() {
        messageIndex = MESSAGE_INDEX_REMOTE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_remote, container, false);

        super.initLayoutElements(rootView);

        whisperContainer = rootView.findViewById(R.id.whisper_container);
        mTvWhisperText = rootView.findViewById(R.id.whisper_text);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        setWhisperBanner();
    }

    /**
     * TEACHER and COACH get their own names. Any other state leaves whisperType empty, so the
     * container becomes INVISIBLE and keeps its space, although its text is still set.
     */
    private void setWhisperBanner() {

        ActivatorManager.WhisperModeState state = ActivatorManager.getInstance().getWhisperModeState();
        String whisperType = "";
        switch (state) {
            case TEACHER:
                whisperType = ActivateApp.getAppString(R.string.whisper_teacher);
                break;

            case COACH:
                whisperType = ActivateApp.getAppString(R.string.whisper_coach);
                break;

            default:
                break;
        }

        String whisperString = ActivateApp.getAppString(R.string.whisper_container, whisperType);
        mTvWhisperText.setText(whisperString);
        whisperContainer.setVisibility(TextUtils.isEmpty(whisperType) ? View.INVISIBLE : View.VISIBLE);

        // Sent on every rebuild, including from the settings-change callback.
        ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RECORD_STATUS_CHANGED);
    }

    @Override
    public void observerBaseSettingsChanged() {
        // The base class handles the change first; the banner is then rebuilt on the UI thread
        // because it touches views.
        super.observerBaseSettingsChanged();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWhisperBanner();
            }
        });
    }

    /**
     * Answers true to the base class's showT2TWhisper hook for this screen.
     */
    @Override
    protected boolean showT2TWhisper() {
        return true;
    }
}
