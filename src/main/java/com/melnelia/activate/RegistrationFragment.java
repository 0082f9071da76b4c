/*
 * Shows a registration screen of twelve pod buttons and two mic panels, each coloured by whether
 * the activator manager reports that device as registered. The constructor fills idToTag so that a
 * click can turn a view id into a device number. The shared click listener then either shows demo
 * content or asks the host to open the registration overlay for that device. onCreateView binds
 * the views, hides pods missing from getAllPodNumbers, and sets the prompt, colours and arc
 * gravity before registering as an observer. Observer callbacks rerun the prompt or colour updates
 * on the UI thread, and onDestroyView unregisters.
 */
package com.melnelia.activate;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.util.Pair;

import com.melnelia.sharedlib.ActivateApp;
import com.melnelia.sharedlib.ActivatorCommands;
import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.BaseFragment;
import com.melnelia.sharedlib.MainActivity;
import com.melnelia.sharedlib.arclayout.ArcLayout;
import com.melnelia.sharedlib.support.Utils;

import java.util.ArrayList;
import java.util.List;

public class RegistrationFragment extends BaseFragment {
    private static final String TAG = "RegistrationFragment";

    private TextView mTvPromptLabel;
    private List<Button> buttonPods;
    private List<ViewGroup> micLayouts;

    protected FrameLayout arcGroupWrapper;

    private ArcLayout arcLayout;

    private LinearLayout layoutGroped;
    private LinearLayout layoutClass;

    private OnRegistrationListener mListener;

    /**
     * Shared by all twelve pod buttons and both mic layouts, which is why the device is found
     * through idToTag rather than per button; for example button_pod3 gives 3. Only views whose
     * ids are in idToTag may use this listener, because a missing key would fail when the result
     * is unboxed to int.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int deviceId = idToTag.get(view.getId());

            ActivatorManager activatorManager = ActivatorManager.getInstance();
            // Demo content takes over only when both demo mode and demo messages are on. Otherwise
            // the host is told whether the device is already registered, and that flag reaches the
            // overlay as its replacing argument.
            if (activatorManager.isDemoModeOn() && activatorManager.isDemoMessagesOn()) {
                showDemoContentForElement(view, deviceId);
            } else if (mListener != null) {
                mListener.onShowRegistrationOverlay(deviceId, activatorManager.isRegisteredDevice(deviceId));
            }
        }
    };

    public RegistrationFragment() {
        messageIndex = MESSAGE_INDEX_REGISTRATION;

        // Pod buttons map to device numbers 1 to 12 and the mic layouts to the FM1 and FM2 command
        // values. All entries must be added before tagToId is built below.
        idToTag.put(R.id.button_pod1, 1);
        idToTag.put(R.id.button_pod2, 2);
        idToTag.put(R.id.button_pod3, 3);
        idToTag.put(R.id.button_pod4, 4);
        idToTag.put(R.id.button_pod5, 5);
        idToTag.put(R.id.button_pod6, 6);
        idToTag.put(R.id.button_pod7, 7);
        idToTag.put(R.id.button_pod8, 8);
        idToTag.put(R.id.button_pod9, 9);
        idToTag.put(R.id.button_pod10, 10);
        idToTag.put(R.id.button_pod11, 11);
        idToTag.put(R.id.button_pod12, 12);
        idToTag.put(R.id.layout_mic1, ActivatorCommands.FCButtonFM1);
        idToTag.put(R.id.layout_mic2, ActivatorCommands.FCButtonFM2);

        // tagToId is derived once from idToTag, so it holds only the entries added above.
        tagToId = Utils.constructInverseMap(idToTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration, container, false);

        super.initLayoutElements(rootView);

        arcGroupWrapper = rootView.findViewById(R.id.layout_arc_group_wrapper);

        this.arcLayout = rootView.findViewById(R.id.arc_layout);
        layoutGroped = rootView.findViewById(R.id.layout_grouped);
        layoutClass = rootView.findViewById(R.id.layout_class);

        arcLayout = rootView.findViewById(R.id.arc_layout);
        arcLayout = rootView.findViewById(R.id.arc_layout);
        arcLayout = rootView.findViewById(R.id.arc_layout);
        arcLayout = rootView.findViewById(R.id.arc_layout);

        // List order is a rule here: index i holds the button for pod i+1. The visibility loop and
        // setupPodsState both depend on that.
        buttonPods = new ArrayList<>(12);
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod1));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod2));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod3));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod4));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod5));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod6));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod7));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod8));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod9));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod10));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod11));
        buttonPods.add((Button) rootView.findViewById(R.id.button_pod12));

        micLayouts = new ArrayList<>(2);
        micLayouts.add((ViewGroup) rootView.findViewById(R.id.layout_mic1));
        micLayouts.add((ViewGroup) rootView.findViewById(R.id.layout_mic2));

        // Both mic layouts use the same child ids, so each label is looked up inside its own
        // layout rather than from rootView.
        TextView textView = micLayouts.get(0).findViewById(R.id.text_view_mic);
        textView.setText(R.string.mic1_caps);
        textView = micLayouts.get(1).findViewById(R.id.text_view_mic);
        textView.setText(R.string.mic2_caps);

        mTvPromptLabel = rootView.findViewById(R.id.text_view_class);
        mTvPromptLabel.setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.button_class).setVisibility(View.GONE);

        DandelionActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();
        List<Integer> allPodNumbers = activatorManager.getAllPodNumbers();

        // mListener is set in onAttach, which runs before onCreateView.
        rootView.findViewById(R.id.button_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onRegistrationDone();
            }
        });

        // Button i+1 is visible only when getAllPodNumbers contains that number. With [1, 2, 3],
        // only the first three buttons show. Hidden buttons still get the click listener.
        int i = 0;
        for (Button button : buttonPods) {
            button.setVisibility(allPodNumbers.contains(i + 1) ? View.VISIBLE : View.GONE);
            button.setOnClickListener(itemClickListener);
            i++;
        }

        for (ViewGroup viewGroup : micLayouts) {
            viewGroup.setOnClickListener(itemClickListener);
        }

        // Views are all bound before these run. The observer is added last, so callbacks that
        // touch views come after setup.
        setPrompt();

        setupPodsState();

        setLeftRightArc();

        // Paired with removeObserver in onDestroyView.
        ActivatorInterfaceObservers.addObserver(this);

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement OnRegistrationListener, or attaching fails with a
        // RuntimeException.
        if (context instanceof OnRegistrationListener) {
            mListener = (OnRegistrationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that clicks after detach are skipped by the item listener's null check.
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        ActivatorInterfaceObservers.removeObserver(this);
    }

    /**
     * Recolours buttons 0 to 11 for device numbers 1 to 12. Mic panels are hidden outright when
     * isDandelion is true; otherwise each mic button turns green when registered and blue when
     * not. Runs at view creation and again from both pod-related observer callbacks.
     */
    public void setupPodsState() {
        DandelionActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();

        updateButtonState(buttonPods.get(0), activatorManager.isRegisteredDevice(1));
        updateButtonState(buttonPods.get(1), activatorManager.isRegisteredDevice(2));
        updateButtonState(buttonPods.get(2), activatorManager.isRegisteredDevice(3));
        updateButtonState(buttonPods.get(3), activatorManager.isRegisteredDevice(4));
        updateButtonState(buttonPods.get(4), activatorManager.isRegisteredDevice(5));
        updateButtonState(buttonPods.get(5), activatorManager.isRegisteredDevice(6));
        updateButtonState(buttonPods.get(6), activatorManager.isRegisteredDevice(7));
        updateButtonState(buttonPods.get(7), activatorManager.isRegisteredDevice(8));
        updateButtonState(buttonPods.get(8), activatorManager.isRegisteredDevice(9));
        updateButtonState(buttonPods.get(9), activatorManager.isRegisteredDevice(10));
        updateButtonState(buttonPods.get(10), activatorManager.isRegisteredDevice(11));
        updateButtonState(buttonPods.get(11), activatorManager.isRegisteredDevice(12));

        if (activatorManager.isDandelion()) {
            micLayouts.get(0).setVisibility(View.GONE);
            micLayouts.get(1).setVisibility(View.GONE);
        } else {
            updateButtonDeviceState(micLayouts.get(0), activatorManager.isRegisteredDevice(ActivatorCommands.FCButtonFM1));
            updateButtonDeviceState(micLayouts.get(1), activatorManager.isRegisteredDevice(ActivatorCommands.FCButtonFM2));
        }
    }

    /**
     * A registered pod gets the pod_registered background with white text, and an unregistered one
     * gets pod_white with BL4 text.
     */
    private void updateButtonState(Button button, boolean registered) {
        button.setBackgroundResource(registered ? R.drawable.pod_registered : R.drawable.pod_white);
        button.setTextColor(getResources().getColor(registered ? R.color.white : R.color.BL4));
    }

    /**
     * Only the button_mic child inside the given layout changes.
     */
    private void updateButtonDeviceState(ViewGroup layout, boolean registered) {
        ((Button)layout.findViewById(R.id.button_mic))
                .setBackgroundResource(registered ? R.drawable.mic_green : R.drawable.mic_blue);
    }

    /**
     * Skipped when no arc layout was found. The first gravity goes to the wrapper and the class
     * layout; the second goes to the grouped layout.
     */
    private void setLeftRightArc() {
        if (arcLayout != null) {
            Pair<Integer, Integer> gravities = getArcGravity();

            int frameGravity = gravities.first;

            ((FrameLayout.LayoutParams)arcGroupWrapper.getLayoutParams()).gravity = frameGravity;

            ((FrameLayout.LayoutParams)layoutGroped.getLayoutParams()).gravity = gravities.second;
            ((FrameLayout.LayoutParams)layoutClass.getLayoutParams()).gravity = frameGravity;
        }
    }

    /**
     * Bases of type FCBaseType6Pod get reg_prompt_3x, and every other base type gets reg_prompt.
     */
    private void setPrompt() {
        int baseType = ActivatorManager.getInstance().getBaseType();
        mTvPromptLabel.setText(ActivateApp.getAppString((ActivatorCommands.FCBaseType6Pod == baseType) ? R.string.reg_prompt_3x : R.string.reg_prompt));
    }

    /**
     * Back switches to the settings tab and returns true to mark the press as handled.
     */
    @Override
    public boolean onBackPressed() {
        if (getActivity() != null) {
            ((MainActivity)getActivity()).setTab(MESSAGE_INDEX_SETTINGS);
        }

        return true;
    }

    @Override
    public void observerBaseSettingsChanged() {
        // View work is posted with runOnUiThread and skipped when the fragment has no activity.
        // The next two callbacks follow the same pattern.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setPrompt();
                }
            });
        }
    }

    @Override
    public void observerRegisteredPodsChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupPodsState();
                }
            });
        }
    }

    @Override
    public void observerRegistrationDone() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setupPodsState();
                }
            });
        }
    }

    /**
     * Implemented by the host activity. replacing is true when the device was already registered
     * at click time.
     */
    public interface OnRegistrationListener {
        void onShowRegistrationOverlay(int deviceId, boolean replacing);
        void onRegistrationDone();
    }
}
