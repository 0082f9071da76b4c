/*
 * Guides registration of one device through three display states: ready, with a title, message and
 * a Start or Replace button; in progress, with a prompt and a seconds countdown; and failed, with
 * a Retry button. init must run after onCreateView because it writes to the bound views. It stores
 * the device id and replace flag, picks the device kind and image, wires both buttons to the host
 * listener and shows the ready state. The in-progress and failed states are entered through
 * package-private methods. The in-progress state owns a CountDownTimer that polls the manager's
 * remaining time, and it is cancelled when leaving that state or destroying the view.
 */
package com.melnelia.activate;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnelia.sharedlib.ActivatorCommands;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.BaseFragment;
import com.melnelia.sharedlib.MainActivity;
import com.melnelia.sharedlib.support.Utils;

import java.util.Locale;

public class RegistrationOverlayFragment extends BaseFragment {

    private static final String TAG = "RegistrationOverlayFrag";

    public interface OnRegistrationOverlayListener {
        void onStartRegistration(int deviceId);
        void onRegistrationOverlayClose();
    }

    private OnRegistrationOverlayListener mListener;

    /**
     * Non-null only while the in-progress state runs; each start replaces it.
     */
    private TimeRemainingUpdateTimer timeRemainingUpdateTimer;

    private int mDeviceId;
    private boolean mReplacing;

    private String deviceName;
    /**
     * At most one of these three flags is true, and all stay false for an id that matches no
     * device kind.
     */
    private boolean isPodDevice;
    private boolean isMicDevice;
    private boolean isMcaDevice;

    private TextView textViewTitle;
    private TextView textViewMessage;
    private TextView textViewTime;
    private Button actionButton;
    private Button closeButton;
    private ImageView imageView;

    private View buttonsLayout;

    /**
     * Holds the prompt text from the most recent in-progress setup.
     */
    public String prompt1;

    public RegistrationOverlayFragment() {
        messageIndex = MESSAGE_INDEX_REGISTRATION_OVERLAY;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_registration_overlay, container, false);

        buttonsLayout = rootView.findViewById(R.id.layout_actions);
        textViewTitle = rootView.findViewById(R.id.text_reg_title);
        textViewMessage = rootView.findViewById(R.id.text_reg_message);
        textViewTime = rootView.findViewById(R.id.text_time_remaining);
        actionButton = rootView.findViewById(R.id.button_action);
        closeButton = rootView.findViewById(R.id.button_close);
        imageView = rootView.findViewById(R.id.image_view);

        return rootView;
    }

    /**
     * Kinds are tested in order pod, mic, MCA, and the first match wins. An id matching none
     * leaves the image unchanged, and its device line later shows empty.
     */
    public void init(final int deviceId, boolean replacing) {
        mDeviceId = deviceId;
        mReplacing = replacing;

        Resources resources = getResources();
        ActivatorManager activatorManager = ActivatorManager.getInstance();

        deviceName = activatorManager.getNameForDevice(deviceId, resources);
        // Reset first so that a second init for another device keeps no flag from the previous
        // one.
        isPodDevice = isMicDevice = isMcaDevice = false;
        if (activatorManager.isPodDevice(deviceId)) {
            isPodDevice = true;
            imageView.setImageResource(R.mipmap.reg_pods);
        } else if (activatorManager.isMicDevice(deviceId)) {
            isMicDevice = true;
            imageView.setImageResource(R.mipmap.reg_mics);
        } else if (deviceId == ActivatorCommands.FCButtonMCA) {
            isMcaDevice = true;
            imageView.setImageResource(R.mipmap.reg_mca);
        }

        // Captures the final deviceId, so Retry in the failed state restarts the same device. The
        // null check covers clicks after onDetach clears the listener.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onStartRegistration(deviceId);
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onRegistrationOverlayClose();
                }
            }
        });

        setupForRegistrationForDevice();
    }

    @Override
    public void onDestroyView() {
        // The timer is cancelled before the view is torn down, so its ticks stop writing to these
        // views.
        stopTimeRemainingUpdateTimer();

        super.onDestroyView();
    }

    /**
     * Back returns to the registration tab and reports the press as handled.
     */
    @Override
    public boolean onBackPressed() {
        ((MainActivity)getActivity()).setTab(MESSAGE_INDEX_REGISTRATION);

        return true;
    }

    private void setupForRegistrationForDevice() {
        Resources resources = getResources();
        if (mReplacing) {
            textViewTitle.setText(resources.getString(R.string.reg_title_replacing, deviceName));

            String message = resources.getString(R.string.reg_message_replacing, deviceName, deviceName);
            String message2 = resources.getString(R.string.reg_message_replacing_more, deviceName);

            // Joins the two replacing paragraphs with a blank line between them.
            textViewMessage.setText(String.format("%s\n\n%s", message, message2));
            actionButton.setText(resources.getString(R.string.replace));
        } else {
            textViewTitle.setText(resources.getString(R.string.reg_title_adding, deviceName));
            textViewMessage.setText(resources.getString(R.string.reg_message_adding, deviceName, deviceName));
            actionButton.setText(resources.getString(R.string.start));
        }

        // The action buttons show, and the countdown label stays hidden until registration starts.
        buttonsLayout.setVisibility(View.VISIBLE);
        textViewTime.setVisibility(View.GONE);
    }

    void setupForRegistrationInProgressForDevice() {
        Resources resources = getResources();

        // The title is set again because the failed state may have replaced it with the failure
        // title.
        textViewTitle.setText(getString(mReplacing ? R.string.reg_title_replacing : R.string.reg_title_adding, deviceName));

        prompt1 = resources.getString(R.string.reg_device_prompt, deviceName);

        // Falls back to an empty string when no kind flag is set, leaving only the prompt and the
        // blank lines.
        String device = isPodDevice ? resources.getString(R.string.reg_device_pods) :
                isMicDevice ? resources.getString(R.string.reg_device_mics) :
                        isMcaDevice ? resources.getString(R.string.reg_device_mca) : "";

        textViewMessage.setText(String.format("%s\n\n%s", prompt1, device));

        buttonsLayout.setVisibility(View.GONE);

        // The old timer is stopped first, so restarting never leaves two timers ticking.
        stopTimeRemainingUpdateTimer();
        timeRemainingUpdateTimer = new TimeRemainingUpdateTimer();
        timeRemainingUpdateTimer.start();
    }

    /**
     * The manager's milliseconds are cut to whole seconds, and 10 is subtracted unless the result
     * is zero. For example, 25300 ms gives 25, then 15, shown as "15s". A result of exactly 1
     * swaps the message for please_wait and hides the label. A result of zero or below, such as
     * 5000 ms giving -5, only hides the label.
     */
    private void updateTimeRemaining() {
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        long millis = activatorManager.getRegistrationTimeRemaining();
        long seconds = millis / 1000;
        seconds = seconds == 0 ? 0 : seconds - 10;
        Utils.d(TAG, "seconds left: " + seconds);
        Utils.d(TAG, "registered: " + activatorManager.isRegisteredDevice(mDeviceId));
        if (seconds == 1) {
            Utils.d(TAG, "Hit: " + seconds);
            textViewMessage.setText(R.string.please_wait);
            textViewTime.setVisibility(View.GONE);
        } else if (seconds >= 1) {
            String secondsString = String.format(Locale.getDefault(), "%ss", seconds);
            textViewTime.setText(secondsString);
            textViewTime.setVisibility(View.VISIBLE);
        } else {
            textViewTime.setVisibility(View.GONE);
        }
    }

    private void stopTimeRemainingUpdateTimer() {
        if (timeRemainingUpdateTimer != null) {
            timeRemainingUpdateTimer.cancel();
            timeRemainingUpdateTimer = null;
        }
    }

    /**
     * Runs 30 s and ticks every 500 ms. Each tick reads the manager's remaining time rather than
     * millisUntilFinished. onFinish does nothing, so after 30 s the label keeps its last value.
     */
    public class TimeRemainingUpdateTimer extends CountDownTimer {

        TimeRemainingUpdateTimer() {
            super(10000L * 3L, 500L);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateTimeRemaining();
        }

        @Override
        public void onFinish() {

        }
    }

    /**
     * Returns to a ready-style layout with the failure title, the retry message and Retry on the
     * action button. The action button still calls onStartRegistration for the same device.
     */
    void setupForRegistrationTimedOut() {
        stopTimeRemainingUpdateTimer();

        textViewTime.setVisibility(View.GONE);

        Resources resources = getResources();
        textViewTitle.setText(resources.getString(R.string.reg_title_failed));
        textViewMessage.setText(resources.getString(R.string.reg_message_retry));
        actionButton.setText(resources.getString(R.string.retry));

        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A failure shows the same screen as a timeout.
     */
    void setupForRegistrationFailed() {
        setupForRegistrationTimedOut();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host context must implement the overlay listener, or attaching throws.
        if (context instanceof RegistrationOverlayFragment.OnRegistrationOverlayListener) {
            mListener = (RegistrationOverlayFragment.OnRegistrationOverlayListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnRegistrationOverlayListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
