/*
 * Routes taps, drags and activator state changes for the arc of pod and control buttons. The
 * constructor fills idToTag, mapping each view id to a device id (pods 1 to 12 use their own
 * number). initLayoutElements uses that map to fill mButtons and attach listeners. A tap is sent
 * to ActivatorManager by device id. A long press on a pod starts a drag carrying the pod number as
 * text, which the Class button's drop listener passes to handlePodDragDropAction. updateArc
 * redraws every button from ActivatorManager. It runs on resume and after each overridden observer
 * callback; the fragment is registered as an observer from onViewCreated until onDestroyView.
 */
package com.melnelia.sharedlib;

import android.content.ClipData;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.melnelia.sharedlib.support.Utils;
import com.melnelia.sharedlib.types.FcButtonState;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The arc of pod buttons with the Class, Mute, volume, teacher-to-teacher, whisper and remote
 * recording buttons. Taps go to the activator; a pod dragged onto Class is put through to the
 * class.
 */
public class ArcFragment extends BaseFragment {
    private static final String TAG = "ArcFragment";

    /**
     * Background of the mute button while the mic is not muted.
     */
    protected int mMuteWhiteId = R.drawable.mute_white;

    // device id -> button, in the order of the arc
    private final Map<Integer, Button> mButtons = new LinkedHashMap<>();
    /**
     * These wrappers are found in initLayoutElements and may be null when the layout lacks them;
     * setVisible and setLeftRightArc both check for null.
     */
    private View mArcGroupWrapper;
    private View mLayoutClass;
    private View mLayoutHeadset;
    private View mLayoutT2T;
    private View mLayoutWhisper;
    private View mLayoutRR;

    /**
     * Turns the tapped view back into its device id. Whisper and remote recording have their own
     * manager calls; every other id, pods included, goes to handleButtonPress.
     */
    private final View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Integer deviceId = idToTag.get(view.getId());
            // The tap sends nothing for a view missing from idToTag, a view the tutorial does not
            // allow, or when showNoMicIfNeeded returns true.
            if (deviceId == null || !isTutorialTarget(view) || showNoMicIfNeeded()) {
                return;
            }
            if (deviceId == ActivatorCommands.FCButtonWhisperMode) {
                ActivatorManager.getInstance().toggleWhisperMode();
            } else if (deviceId == ActivatorCommands.FCButtonRemoteRecording) {
                // Passes the opposite of the current master mode, so each tap toggles: a phone
                // that is not master starts remote recording, and a master stops it.
                ActivatorManager.getInstance().startStopRemoteRecording(!RRManager.getRRModeMaster());
            } else {
                ActivatorManager.getInstance().handleButtonPress(deviceId);
            }
            showDemoContentForElement(view, deviceId);
        }
    };

    /**
     * The drag data is the pod's device id as plain text under the label "pod". The Class button's
     * PodDragEventListener hands that text to handlePodDragDropAction.
     */
    private final View.OnLongClickListener mPodLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            Integer pod = idToTag.get(view.getId());
            ClipData data = ClipData.newPlainText("pod", String.valueOf(pod));
            return view.startDragAndDrop(data, new PodDragEventListener.DragShadowBuilder(view), null, 0);
        }
    };

    /**
     * Pods use their arc number as device id, so the later deviceId <= 12 tests treat any id up to
     * 12 as a pod; the other buttons use ActivatorCommands codes.
     */
    public ArcFragment() {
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
        idToTag.put(R.id.button_class, ActivatorCommands.FCButtonClass);
        idToTag.put(R.id.button_t2t, ActivatorCommands.FCButtonTeacher2Teacher);
        idToTag.put(R.id.button_whisper, ActivatorCommands.FCButtonWhisperMode);
        idToTag.put(R.id.button_rr, ActivatorCommands.FCButtonRemoteRecording);
        idToTag.put(R.id.button_mute, ActivatorCommands.FCButtonMute);
        idToTag.put(R.id.button_volume_up, ActivatorCommands.FCButtonVolumeUp);
        idToTag.put(R.id.button_volume_down, ActivatorCommands.FCButtonVolumeDown);

        // tagToId is built only after every entry is in idToTag, so the reverse lookup covers them
        // all.
        tagToId = Utils.constructInverseMap(idToTag);
    }

    @Override
    protected void initLayoutElements(View rootView) {
        super.initLayoutElements(rootView);

        // Cleared first so a recreated view does not keep buttons from the previous one. mButtons
        // is a LinkedHashMap, so it keeps the order in which the buttons are added here.
        mButtons.clear();
        for (Map.Entry<Integer, Integer> entry : idToTag.entrySet()) {
            View view = rootView.findViewById(entry.getKey());
            // Ids missing from this layout, or views that are not Buttons, are skipped, so
            // updateArc only touches buttons that exist.
            if (view instanceof Button) {
                int deviceId = entry.getValue();
                mButtons.put(deviceId, (Button) view);
                view.setOnClickListener(mButtonClickListener);
                // Only pods can be dragged, and only the Class button accepts a drop.
                if (deviceId <= 12) {
                    view.setOnLongClickListener(mPodLongClickListener);
                } else if (deviceId == ActivatorCommands.FCButtonClass) {
                    view.setOnDragListener(new PodDragEventListener(this, null));
                }
            }
        }

        mArcGroupWrapper = rootView.findViewById(R.id.layout_arc_group_wrapper);
        mLayoutClass = rootView.findViewById(R.id.layout_class);
        mLayoutHeadset = rootView.findViewById(R.id.layout_headset);
        mLayoutT2T = rootView.findViewById(R.id.layout_t2t_button);
        mLayoutWhisper = rootView.findViewById(R.id.layout_whisper_button);
        mLayoutRR = rootView.findViewById(R.id.layout_rr_button);

        initBanner(rootView, false, R.string.menu_remote);
        setLeftRightArc();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Added here and removed in onDestroyView, so observer callbacks only arrive while the
        // buttons exist.
        ActivatorInterfaceObservers.addObserver(this);
    }

    @Override
    public void onDestroyView() {
        ActivatorInterfaceObservers.removeObserver(this);
        // Pending blink messages would touch views that are being destroyed, so they are dropped.
        podCallingHandler.removeCallbacksAndMessages(null);
        mButtons.clear(); // a redraw posted before this finds no buttons and starts no blink
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        setLeftRightArc();
        updateArc();
        initHeadsetIconVisibility();
    }

    /**
     * The side may have changed in Settings while this tab was hidden.
     */
    @Override
    public void onFragmentSelectionChange(boolean selected) {
        super.onFragmentSelectionChange(selected);
        if (selected) {
            setLeftRightArc();
        }
    }

    /**
     * Only the Remote screen shows the teacher-to-teacher and whisper buttons.
     */
    protected boolean showT2TWhisper() {
        return false;
    }

    /**
     * A pod number dropped on the Class button puts that pod through to the class.
     */
    void handlePodDragDropAction(CharSequence dragData) {
        // Null, empty or non-digit text is rejected before parseInt. For example, "7" puts pod 7
        // through to the class, while "13" parses but is outside 1 to 12 and is ignored.
        if (TextUtils.isEmpty(dragData) || !TextUtils.isDigitsOnly(dragData)) {
            return;
        }
        int pod = Integer.parseInt(dragData.toString());
        if (pod >= 1 && pod <= 12) {
            ActivatorManager.getInstance().setupPodToClass(pod);
            // The demo hint is attached to the Class button, the drop target, not to the dragged
            // pod.
            showDemoContentForElement(mButtons.get(ActivatorCommands.FCButtonClass), POD_TO_CLASS_DEMO);
        }
    }

    /**
     * Places the arc, with the class buttons at its centre, on the side chosen in Settings.
     */
    private void setLeftRightArc() {
        // Does nothing before initLayoutElements has found both views, or when the layout lacks
        // them.
        if (mArcGroupWrapper != null && mLayoutClass != null) {
            // The first gravity of the pair is applied to both the arc wrapper and the class
            // layout, so they stay on the same side.
            Pair<Integer, Integer> gravities = getArcGravity();
            ((FrameLayout.LayoutParams) mArcGroupWrapper.getLayoutParams()).gravity = gravities.first;
            ((FrameLayout.LayoutParams) mLayoutClass.getLayoutParams()).gravity = gravities.first;
            // The arc itself is laid out again: ArcLayout reads the side when it places the pods.
            mArcGroupWrapper.findViewById(R.id.arc_layout).requestLayout();
            mLayoutClass.requestLayout();
        }
    }

    /**
     * Redraws every button, and the mic label, from the activator's state. Calling pods blink
     * until the next redraw.
     */
    protected void updateArc() {
        // Before initLayoutElements or after onDestroyView there are no buttons, and nothing is
        // redrawn.
        if (mButtons.isEmpty()) {
            return;
        }
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        // Old blink callbacks and the calling-pod list are cleared, so schedulePodsIfCalling works
        // only from the state read in this pass.
        podCallingHandler.removeCallbacksAndMessages(null);
        callingPods.clear();

        List<Integer> podNumbers = activatorManager.getActivePodNumbers();
        for (Map.Entry<Integer, Button> entry : mButtons.entrySet()) {
            int deviceId = entry.getKey();
            Button button = entry.getValue();
            FcButtonState state = activatorManager.getStateForButton(deviceId);
            if (deviceId <= 12) {
                // Only pods in the manager's active list are shown; the others are removed from
                // the layout with GONE.
                button.setVisibility(podNumbers.contains(deviceId) ? View.VISIBLE : View.GONE);
            }
            if (deviceId == ActivatorCommands.FCButtonMute) {
                // RED shows the muted drawable. Any other state shows mMuteWhiteId, which a
                // subclass can replace.
                button.setBackgroundResource(state == FcButtonState.RED ? R.drawable.mute_red : mMuteWhiteId);
                button.setVisibility(activatorManager.shouldShowMuteButton() ? View.VISIBLE : View.GONE);
            } else if (deviceId == ActivatorCommands.FCButtonVolumeUp || deviceId == ActivatorCommands.FCButtonVolumeDown) {
                // the volume buttons keep their own look
            } else {
                updateButtonState(button, state);
            }
        }

        // Here showT2TWhisper returns false, so all four extra layouts are hidden. A subclass
        // returning true shows T2T and whisper, while headset and remote recording also need the
        // manager's own settings.
        boolean extras = showT2TWhisper();
        setVisible(mLayoutHeadset, extras && activatorManager.showVolumeControlsOnArc());
        setVisible(mLayoutT2T, extras);
        setVisible(mLayoutWhisper, extras);
        setVisible(mLayoutRR, extras && activatorManager.getRREnabled());

        schedulePodsIfCalling();
        updateVisibility();
    }

    private static void setVisible(View view, boolean visible) {
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Observer callbacks may arrive off the UI thread, so the redraw is posted to it. Nothing
     * happens when the fragment has no activity.
     */
    private void updateArcOnUiThread() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateArc();
                }
            });
        }
    }

    /**
     * Each of these callbacks only asks for a full redraw; none reads its arguments.
     */
    @Override
    public void observerButtonStateChanged() {
        updateArcOnUiThread();
    }

    @Override
    public void observerBaseSettingsChanged() {
        updateArcOnUiThread();
    }

    @Override
    public void observerRegisteredPodsChanged() {
        updateArcOnUiThread();
    }

    @Override
    public void observerActivePodsChanged() {
        updateArcOnUiThread();
    }

    @Override
    public void observerManagerStateChanged() {
        updateArcOnUiThread();
    }

    @Override
    public void observerRRMasterOn() {
        updateArcOnUiThread();
    }

    @Override
    public void observerRRMasterOff() {
        updateArcOnUiThread();
    }

    @Override
    public void observerRRSlaveOn(MediaUtils.MediaType mediaType) {
        updateArcOnUiThread();
    }

    @Override
    public void observerRRSlaveOff() {
        updateArcOnUiThread();
    }

    @Override
    public void observerRRSlaveCancelled() {
        updateArcOnUiThread();
    }
}
