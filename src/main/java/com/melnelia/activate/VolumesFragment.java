/*
 * Shows the volume screen, one row per audio channel with a label, minus button, seek bar and plus
 * button, and sends changed levels to the activator manager. A drag sends its value when the touch
 * ends; plus/minus clicks wait 500 ms for clicking to stop. While a send is pending,
 * mWaitingForStation is set and the row is disabled until observerVolumesChanged runs
 * updateVolumes, which reloads every row from the manager and enables the rows again. While the
 * fragment is selected, a 500 ms poll reads whether mic 1 and mic 2 are present, shows or hides
 * them, and requests fresh volumes when one appears.
 */
package com.melnelia.activate;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.melnelia.sharedlib.ActivateApp;
import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.BaseFragment;
import com.melnelia.sharedlib.support.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the seek bar listener for every row and as an observer of manager events while started;
 * all view updates from those events are posted to the UI thread.
 */
public class VolumesFragment extends BaseFragment implements SeekBar.OnSeekBarChangeListener {

    /**
     * Fills idToTag with a tag for each row's minus button, seek bar and plus button, plus the
     * banner title; handlePlusOrMinus and onStopTrackingTouch look these tags up by view id to
     * pick the demo content to show.
     */
    public VolumesFragment() {
        messageIndex = MESSAGE_INDEX_VOLUMES;

        idToTag.put(R.id.headset_minus, 1002);
        idToTag.put(R.id.seekbar_headset, 1000);
        idToTag.put(R.id.headset_plus, 1001);

        idToTag.put(R.id.mic_1_minus, 2002);
        idToTag.put(R.id.seekBar_mic_1, 2000);
        idToTag.put(R.id.mic_1_plus, 2001);

        idToTag.put(R.id.mic_2_minus, 3002);
        idToTag.put(R.id.seekBar_mic_2, 3000);
        idToTag.put(R.id.mic_2_plus, 3001);

        idToTag.put(R.id.student_sharing_minus, 4002);
        idToTag.put(R.id.seekBar_student_sharing, 4000);
        idToTag.put(R.id.student_sharing_plus, 4001);

        idToTag.put(R.id.audio_in_minus, 5002);
        idToTag.put(R.id.seekBar_audio_in, 5000);
        idToTag.put(R.id.audio_in_plus, 5001);

        idToTag.put(R.id.activate_mic_minus, 5502);
        idToTag.put(R.id.seekBar_activate_mic, 5500);
        idToTag.put(R.id.activate_mic_plus, 5501);

        idToTag.put(R.id.aux_in_minus, 6002);
        idToTag.put(R.id.seekBar_aux_in, 6000);
        idToTag.put(R.id.aux_in_plus, 6001);

        idToTag.put(R.id.aux_out_minus, 7002);
        idToTag.put(R.id.seekBar_aux_out, 7000);
        idToTag.put(R.id.aux_out_plus, 7001);

        idToTag.put(R.id.tone_control_minus, 8002);
        idToTag.put(R.id.seekBar_tone_control, 8000);
        idToTag.put(R.id.tone_control_plus, 8001);

        idToTag.put(R.id.banner_title, 7777);

        // Built only after every entry above is in place, so the inverse tag-to-id lookup covers
        // them all.
        tagToId = Utils.constructInverseMap(idToTag);

    }

    private VolumeControls mHeadset;
    private VolumeControls mMic1;
    private VolumeControls mMic2;
    private VolumeControls mStudentSharing;
    private VolumeControls mAudioIn;
    private VolumeControls mActivateMic;
    private VolumeControls mAuxIn;
    private VolumeControls mAuxOut;
    private VolumeControls mToneControl;

    /**
     * Rows in the order onCreateView adds them: headset, mic 1, mic 2, student sharing, audio in,
     * activate mic, aux in, aux out, tone. updateVolumes relies on this order when it starts
     * enabling at index 3.
     */
    private List<VolumeControls> mVolumeControls = new ArrayList<>();

    private static final long MIC_POLL_INTERVAL_MS = 500;
    /**
     * Created with the no-argument constructor, so it posts to the Looper of the thread that
     * creates the fragment.
     */
    private Handler mMicPollHandler = new Handler();
    /**
     * Read at the start of each poll run; once false, the run does not post itself again, so the
     * loop ends after at most one more tick.
     */
    private boolean mMicPollIsPolling = false;

    /**
     * Latest presence flags read by the poll; enableHeadsets uses them to enable and show or hide
     * the mic 1 and mic 2 rows.
     */
    private boolean mMic1Present;
    private boolean mMic2Present;
    /**
     * Set when a volume is sent and cleared by updateVolumes; while set, the poll skips its
     * presence check so rows disabled for a pending send stay disabled.
     */
    private boolean mWaitingForStation;
    /**
     * Gate checked by every plus/minus click listener; true only while the fragment is selected,
     * and held false during updateVolumes.
     */
    private boolean mOkToListen;

    private Runnable mMicPollRunnable = new Runnable() {

        // Start as true so that mics already present on the first tick do not count as new; only a
        // change from absent to present triggers requestVolumes.
        boolean previousMic1Present = true;
        boolean previousMic2Present = true;

        public void run() {
            if (mMicPollIsPolling)
            {
                Log.d("mWaitingForStation is %s", Boolean.toString(mWaitingForStation));
                if (!mWaitingForStation) {
                    DandelionActivateActivatorManager manager =
                            DandelionActivateActivatorManager.Companion.getInstance();
                    mMic1Present = manager.getFM1Present();
                    mMic2Present = manager.getFM2Present();
                    // Runs on every tick, not only on a change, so headset enablement also follows
                    // changes in coach, pod, mute and mic-in-base state.
                    enableHeadsets();
                    // Example: mic 2 was absent on the last tick (previous false) and is now
                    // present, so volumes are requested; a mic that stays present, or one that
                    // disappears, requests nothing.
                    if (!previousMic1Present && mMic1Present ||
                        !previousMic2Present && mMic2Present) {
                        // we just discovered microphones, get current info
                        requestVolumes();
                    }
                    // Saved only when the check ran, so a change seen while waiting for the
                    // station is still detected on the first tick after the wait ends.
                    previousMic1Present = mMic1Present;
                    previousMic2Present = mMic2Present;
                }
                // Re-posts itself, giving one tick every 500 ms for as long as polling stays on.
                mMicPollHandler.postDelayed(this, MIC_POLL_INTERVAL_MS);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_volumes, container, false);
        // The base class sets up its shared layout elements before the rows below are wired up.
        super.initLayoutElements(rootView);

        setDarkMode();

        mHeadset = new VolumeControls();
        mHeadset.mTextView =
                (TextView) rootView.findViewById(R.id.text_view_headset);
        mHeadset.mMinus = (ImageButton) rootView.findViewById(R.id.headset_minus);
        mHeadset.mSeekBar = (SeekBar) rootView.findViewById(R.id.seekbar_headset);
        mHeadset.mPlus = (ImageButton) rootView.findViewById(R.id.headset_plus);
        // Every row uses minOffset as its lowest value; the headset's seek bar therefore spans
        // positions 0 to 8 for values 1 to 9.
        mHeadset.init(minOffset,
                headsetMaxValue,
                headsetClickListener,
                this);
        mVolumeControls.add(mHeadset);

        mMic1 = new VolumeControls();
        mMic1.mTextView =
                (TextView) rootView.findViewById(R.id.text_view_mic_1);
        mMic1.mMinus = (ImageButton) rootView.findViewById(R.id.mic_1_minus);
        mMic1.mSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_mic_1);
        mMic1.mPlus = (ImageButton) rootView.findViewById(R.id.mic_1_plus);
        mMic1.init(minOffset,
                mic1MaxValue,
                mic1ClickListener,
                this);
        mVolumeControls.add(mMic1);

        mMic2 = new VolumeControls();
        mMic2.mTextView =
                (TextView) rootView.findViewById(R.id.text_view_mic_2);
        mMic2.mMinus = (ImageButton) rootView.findViewById(R.id.mic_2_minus);
        mMic2.mSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_mic_2);
        mMic2.mPlus = (ImageButton) rootView.findViewById(R.id.mic_2_plus);
        mMic2.init(minOffset,
                mic2MaxValue,
                mic2ClickListener,
                this);
        mVolumeControls.add(mMic2);

        mStudentSharing = new VolumeControls();
        mStudentSharing.mTextView =
                (TextView) rootView.findViewById(R.id.text_view_student_sharing);
        mStudentSharing.mMinus = (ImageButton) rootView.findViewById(R.id.student_sharing_minus);
        mStudentSharing.mSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_student_sharing);
        mStudentSharing.mPlus = (ImageButton) rootView.findViewById(R.id.student_sharing_plus);
        mStudentSharing.init(minOffset,
                studentSharingMaxValue,
                studentSharingClickListener,
                this);
        mVolumeControls.add(mStudentSharing);

        mAudioIn = new VolumeControls();
        mAudioIn.mTextView =
                (TextView) rootView.findViewById(R.id.text_view_audio_in);
        mAudioIn.mMinus = (ImageButton) rootView.findViewById(R.id.audio_in_minus);
        mAudioIn.mSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_audio_in);
        mAudioIn.mPlus = (ImageButton) rootView.findViewById(R.id.audio_in_plus);
        mAudioIn.init(minOffset,
                audioInMaxValue,
                audioInClickListener,
                this);
        mVolumeControls.add(mAudioIn);

        mActivateMic = new VolumeControls();
        mActivateMic.mTextView =
                (TextView) rootView.findViewById(R.id.text_view_activate_mic);
        mActivateMic.mMinus = (ImageButton) rootView.findViewById(R.id.activate_mic_minus);
        mActivateMic.mSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_activate_mic);
        mActivateMic.mPlus = (ImageButton) rootView.findViewById(R.id.activate_mic_plus);
        mActivateMic.init(minOffset,
                activateMicMaxValue,
                activateMicClickListener,
                this);
        mVolumeControls.add(mActivateMic);

        mAuxIn = new VolumeControls();
        mAuxIn.mTextView =
                (TextView) rootView.findViewById(R.id.text_view_aux_in);
        mAuxIn.mMinus = (ImageButton) rootView.findViewById(R.id.aux_in_minus);
        mAuxIn.mSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_aux_in);
        mAuxIn.mPlus = (ImageButton) rootView.findViewById(R.id.aux_in_plus);
        mAuxIn.init(minOffset,
                auxInMaxValue,
                auxInClickListener,
                this);
        mVolumeControls.add(mAuxIn);
        
        mAuxOut = new VolumeControls();
        mAuxOut.mTextView =
                (TextView) rootView.findViewById(R.id.text_view_aux_out);
        mAuxOut.mMinus = (ImageButton) rootView.findViewById(R.id.aux_out_minus);
        mAuxOut.mSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_aux_out);
        mAuxOut.mPlus = (ImageButton) rootView.findViewById(R.id.aux_out_plus);
        mAuxOut.init(minOffset,
                auxOutMaxValue,
                auxOutClickListener,
                this);
        mVolumeControls.add(mAuxOut);

        mToneControl = new VolumeControls();
        mToneControl.mTextView =
                (TextView) rootView.findViewById(R.id.text_view_tone_control);
        mToneControl.mMinus = (ImageButton) rootView.findViewById(R.id.tone_control_minus);
        mToneControl.mSeekBar = (SeekBar) rootView.findViewById(R.id.seekBar_tone_control);
        mToneControl.mPlus = (ImageButton) rootView.findViewById(R.id.tone_control_plus);
        mToneControl.init(minOffset,
                toneMaxValue,
                toneClickListener,
                this);
        mVolumeControls.add(mToneControl);

        // The banner is set up after all rows exist.
        initBanner(rootView, true, R.string.menu_volumes);

        return rootView;
    }

    /**
     * The headset is enabled only when isMicInBase() is false and at least one of pod, mic2mic,
     * coach or mutable holds. Mic 1 and mic 2 are enabled and shown only while present.
     */
    private void enableHeadsets() {
        DandelionActivateActivatorManager manager =
                DandelionActivateActivatorManager.Companion.getInstance();
        boolean micOutOfBase = !manager.isMicInBase();
        boolean hasPod = manager.isPodSelected();
        boolean hasM2M = manager.thisRemote.mic2mic;
        boolean isCoach = manager.isCoach();
        // Counts as mutable only when getCoach() is nonzero and the other side is not muted.
        boolean isMutable =
                (manager.getCoach() != 0) && (!manager.isOtherMuted());
        mHeadset.enable(micOutOfBase && (hasPod || hasM2M || isCoach || isMutable));
        mMic1.enable(mMic1Present);
        mMic2.enable(mMic2Present);
        if(mMic1Present){
            mMic1.show();
        }else{
            mMic1.hide();
        }
        if(mMic2Present){
            mMic2.show();
        }else{
            mMic2.hide();
        }
    }

    /**
     * Runs the manager's request on a new background thread so the poll tick on the UI thread does
     * not wait for it; replies come back through observerVolumesChanged.
     */
    private void requestVolumes() {
        new Thread() {
            public void run() {
                ActivatorManager.getInstance().requestVolumes();
            }
        }.start();
    }

    /**
     * Registers for manager events only while started; onStop removes the registration before the
     * base class stops.
     */
    @Override
    public void onStart() {
        super.onStart();
        ActivatorInterfaceObservers.addObserver(this);
    }


    @Override
    public void onStop() {
        ActivatorInterfaceObservers.removeObserver(this);
        super.onStop();
    }

    /**
     * Observer callbacks may arrive off the UI thread, so the work is posted to the activity; when
     * the fragment is detached, getActivity() is null and the event is dropped.
     */
    @Override
    public void observerRecordStatusChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initHeadsetIconVisibility();
                }
            });
        }
    }

    /**
     * Relabels the mic rows for the current teacher and picks which rows show and what ranges they
     * have for the current manager mode.
     */
    @Override
    protected void updateVisibility()
    {
        super.updateVisibility();
        DandelionActivateActivatorManager manager =
                DandelionActivateActivatorManager.Companion.getInstance();
        int teacher = manager.getTeacher();
        // When getTeacher() is 1 mic 1 gets its own "me" label, and when it is 2 mic 2 does; any
        // other value keeps both plain labels.
        mMic1.mTextView.setText(ActivateApp.getAppString((teacher == 1) ? R.string.mic1_me_label : R.string.mic1_label));
        mMic2.mTextView.setText(ActivateApp.getAppString((teacher == 2) ? R.string.mic2_me_label : R.string.mic2_label));

        // In this mode the activate mic and audio in rows are hidden, and aux in, aux out and tone
        // all get an upper limit of 21, giving seek bar positions 0 to 20 for values 1 to 21.
        if (manager.isDandelion()) {
            mActivateMic.hide();
            mAuxIn.mTextView.setText(R.string.audio_in_dandelion);
            mAuxIn.setMax(21);
            mAuxOut.mTextView.setText(R.string.audio_out_dandelion);
            mAuxOut.setMax(21);
            mToneControl.setMax(21);
            mAudioIn.hide();
        }
        else {
            mActivateMic.show();
            mAuxIn.mTextView.setText(R.string.aux_in);
            mAuxIn.setMax(auxInMaxValue);
            mAuxOut.mTextView.setText(R.string.aux_out);
            mAuxOut.setMax(auxOutMaxValue);
            mToneControl.setMax(toneMaxValue);
            mAudioIn.show();
        }
    }

    /**
     * On selection, refreshes icons, layout and every value, then starts the presence poll; on
     * deselection, stops the poll and ignores clicks.
     */
    @Override
    public void onFragmentSelectionChange(boolean selected)
    {
        super.onFragmentSelectionChange(selected);

        if (selected) {
            initHeadsetIconVisibility();

            updateVisibility();
            updateVolumes();
            mMicPollIsPolling = true;
            // Drops any tick that is still queued, so calling run() here does not leave two ticks
            // in the loop after a quick deselect and reselect.
            mMicPollHandler.removeCallbacks(mMicPollRunnable);
            mMicPollRunnable.run();
        }
        // stops the poll loop when the fragment is deselected
        mMicPollIsPolling = selected;

        // Enables clicks only now, after updateVolumes has put its own saved value back.
        mOkToListen = selected;
    }

    /**
     * Groups one row's four views with its value range. getProgress and setProgress shift by mMin
     * because a seek bar always starts at 0. Being an inner class, it reaches the fragment's
     * waiting flag and its send methods.
     */
    private class VolumeControls {
        private TextView mTextView;
        private ImageButton mMinus;
        private SeekBar mSeekBar;
        private ImageButton mPlus;

        private static final long PLUS_MINUS_DELAY_MS = 500;

        /**
         * Holds this row's delayed send; each row has its own handler and runnable, so delays on
         * different rows run independently.
         */
        Handler mStateHandler = new Handler();
        /**
         * True from a plus/minus click until a differing value is sent; rePostIfOutstanding checks
         * it to decide whether to push this row's send back.
         */
        private boolean mWaitingForDelayedPost;
        private int mMin;
        private int mMax;

        /**
         * Runs the delayed send. When the row's value matches the manager's stored volume nothing
         * is sent and the row stays enabled.
         */
        Runnable mStateRunnable = new Runnable() {
            @Override
            public void run() {
                if (isVolumeDifferent(getId(), getProgress())) {
                    // Set before the send so the poll stops touching enablement until
                    // updateVolumes clears it.
                    mWaitingForStation = true;
                    VolumeControls.this.enable(false);
                    setVolume(getId(), getProgress());
                    mWaitingForDelayedPost = false;
                }
            }
        };

        int getId() {
            return mSeekBar.getId();
        }

        /**
         * Example with mMin 1: seek bar position 4 gives volume 5.
         */
        int getProgress() {
            return mSeekBar.getProgress() + mMin;
        }

        /**
         * Values outside mMin..mMax are ignored and the bar keeps its position; volume 5 with mMin
         * 1 moves the bar to position 4.
         */
        void setProgress(int progress) {
            if (isValid(progress)) {
                mSeekBar.setProgress(progress - mMin);
            }
        }

        void hide() {
            mTextView.setVisibility(View.GONE);
            mMinus.setVisibility(View.GONE);
            mSeekBar.setVisibility(View.GONE);
            mPlus.setVisibility(View.GONE);
        }

        void show() {
            mTextView.setVisibility(View.VISIBLE);
            mMinus.setVisibility(View.VISIBLE);
            mSeekBar.setVisibility(View.VISIBLE);
            mPlus.setVisibility(View.VISIBLE);
        }

        /**
         * Both bounds are inclusive; for mic 1, 1 to 7 are valid and 0 or 8 are not.
         */
        boolean isValid(int value) {
            return (value >= mMin) && (value <= mMax);
        }

        /**
         * Dims a disabled bar by lowering its drawables' alpha from 255 to 80 as well as turning
         * off its input.
         */
        void enable(boolean enable) {
            mTextView.setEnabled(enable);
            mMinus.setEnabled(enable);
            mSeekBar.setEnabled(enable);
            mSeekBar.getProgressDrawable().setAlpha(enable ? 255 : 80);
            // mutate() gives this thumb its own drawable state, so the alpha change does not reach
            // other drawables built from the same resource.
            mSeekBar.getThumb().mutate().setAlpha(enable ? 255 : 80);
            mPlus.setEnabled(enable);
        }

        /**
         * The row's views must be assigned before this is called, since it sets the bar range and
         * attaches the listeners; for tone, min 1 and max 12 give a bar range of 0 to 11.
         */
        public void init(int min, int max, View.OnClickListener buttonListener, SeekBar.OnSeekBarChangeListener seekBarListener) {
            mMin = min;
            mMax = max;
            mSeekBar.setMax(max - min);
            mPlus.setOnClickListener(buttonListener);
            mMinus.setOnClickListener(buttonListener);
            mSeekBar.setOnSeekBarChangeListener(seekBarListener);
        }

        /**
         * Keeps mMin and only changes the top; a current value above the new limit is not brought
         * down here.
         */
        public void setMax(int max) {
            mMax = max;
            mSeekBar.setMax(mMax - mMin);
        }

        /**
         * Restarts a pending delayed send so it fires a full 500 ms after the latest click on any
         * row.
         */
        void rePostIfOutstanding() {
            if (mWaitingForDelayedPost) {
                mStateHandler.removeCallbacks(mStateRunnable);
                mStateHandler.postDelayed(mStateRunnable, PLUS_MINUS_DELAY_MS);
            }
        }

        /**
         * Moves the bar at once but sends only when 500 ms pass with no further click, so several
         * clicks in a row become one send of the final value.
         */
        void setVolumeAfterDelay(int progress) {
            setProgress(progress);
            mWaitingForDelayedPost = true;
            mStateHandler.removeCallbacks(mStateRunnable);
            mStateHandler.postDelayed(mStateRunnable, PLUS_MINUS_DELAY_MS);
        }
    }

    /**
     * Every row's listener works the same way: ignore clicks while mOkToListen is false, read
     * which button the view is by its id, and pass the direction to handlePlusOrMinus.
     */
    private View.OnClickListener headsetClickListener =
            new View.OnClickListener() {
        public void onClick(View v) {
            if (mOkToListen) {
                boolean plusIsClicked = (R.id.headset_plus == v.getId());
                handlePlusOrMinus(v, mHeadset, plusIsClicked);
            }
        }
    };

    private View.OnClickListener mic1ClickListener =
            new View.OnClickListener() {
        public void onClick(View v) {
            if (mOkToListen) {
                boolean plusIsClicked = (R.id.mic_1_plus == v.getId());
                handlePlusOrMinus(v, mMic1, plusIsClicked);
            }
        }
    };

    private View.OnClickListener mic2ClickListener =
            new View.OnClickListener() {
        public void onClick(View v) {
            if (mOkToListen) {
                boolean plusIsClicked = (R.id.mic_2_plus == v.getId());
                handlePlusOrMinus(v, mMic2, plusIsClicked);
            }
        }
    };

    private View.OnClickListener studentSharingClickListener =
            new View.OnClickListener() {
        public void onClick(View v) {
            if (mOkToListen) {
                boolean plusIsClicked = (R.id.student_sharing_plus == v.getId());
                handlePlusOrMinus(v, mStudentSharing, plusIsClicked);
            }
        }
    };

    private View.OnClickListener audioInClickListener =
            new View.OnClickListener() {
                public void onClick(View v) {
                    if (mOkToListen) {
                        boolean plusIsClicked = (R.id.audio_in_plus == v.getId());
                        handlePlusOrMinus(v, mAudioIn, plusIsClicked);
                    }
                }
            };

    private View.OnClickListener auxInClickListener =
            new View.OnClickListener() {
        public void onClick(View v) {
            if (mOkToListen) {
                boolean plusIsClicked = (R.id.aux_in_plus == v.getId());
                handlePlusOrMinus(v, mAuxIn, plusIsClicked);
            }
        }
    };

    private View.OnClickListener auxOutClickListener =
            new View.OnClickListener() {
        public void onClick(View v) {
            if (mOkToListen) {
                boolean plusIsClicked = (R.id.aux_out_plus == v.getId());
                handlePlusOrMinus(v, mAuxOut, plusIsClicked);
            }
        }
    };

    private View.OnClickListener toneClickListener =
            new View.OnClickListener() {
        public void onClick(View v) {
            if (mOkToListen) {
                boolean plusIsClicked = (R.id.tone_control_plus == v.getId());
                handlePlusOrMinus(v, mToneControl, plusIsClicked);
            }
        }
    };

    private View.OnClickListener activateMicClickListener =
            new View.OnClickListener() {
        public void onClick(View v) {
            if (mOkToListen) {
                boolean plusIsClicked = (R.id.activate_mic_plus == v.getId());
                handlePlusOrMinus(v, mActivateMic, plusIsClicked);
            }
        }
    };

    /**
     * Example: mic 1 at 7 and plus clicked gives 8, which fails isValid, so the click does
     * nothing; at 6, plus moves the bar to 7 and schedules the send.
     */
    private void handlePlusOrMinus(View v, VolumeControls volumeControl, boolean plus) {
        int delta = plus ? 1 : -1;
        int newProgress = volumeControl.getProgress() + delta;
        if (volumeControl.isValid(newProgress)) {
            // Pushes back the pending send of every row, including this one, so no send goes out
            // while the user is still clicking anywhere on the screen.
            for (VolumeControls volume : mVolumeControls) {
                volume.rePostIfOutstanding();
            }
            volumeControl.setVolumeAfterDelay(newProgress);
            // Shows the demo content only for a step that changed the value.
            showDemoContentForElement(v, idToTag.get(v.getId()));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {}

    /**
     * Sends right away, since a drag only ends once; the row is disabled until updateVolumes
     * re-enables it.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int id = seekBar.getId();
        VolumeControls vc = getVolumeControlFromSeekBarId(id);
        if (vc != null) {
            int progress = vc.getProgress();
            // A drag that ends on the manager's stored value sends nothing and leaves the row
            // enabled.
            if (isVolumeDifferent(id, progress)) {
                mWaitingForStation = true;
                vc.enable(false);
                setVolume(id, progress);
            }
        }
        // Runs even when no row matches the id and when nothing was sent.
        showDemoContentForElement(seekBar, idToTag.get(id));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {}

    /**
     * Linear search of the rows by seek bar id; returns null when none matches.
     */
    private VolumeControls getVolumeControlFromSeekBarId(int seekBarId) {
        VolumeControls match = null;
        for (VolumeControls vc : mVolumeControls) {
            if (vc.getId() == seekBarId) {
                match = vc;
                break;
            }
        }
        return match;
    }

    /**
     * Compares a row's value with the volume the manager holds for that channel; an id with no
     * matching case returns false, so nothing is sent for it.
     */
    private boolean isVolumeDifferent(int seekBarId, int progress) {
        ActivateActivatorManager manager = (ActivateActivatorManager) ActivatorManager.getInstance();
        boolean rval = false;
        switch (seekBarId) {
            case R.id.seekbar_headset: {
                rval = (progress != manager.getHeadsetVolume());
                break;
            }
            case R.id.seekBar_mic_1: {
                rval = (progress != manager.getFm1MicVolume());
                break;
            }
            case R.id.seekBar_mic_2: {
                rval = (progress != manager.getFm2MicVolume());
                break;
            }
            case R.id.seekBar_student_sharing: {
                rval = (progress != manager.getActivePodVolume());
                break;
            }
            case R.id.seekBar_audio_in: {
                rval = (progress != manager.getAudioInVolume());
                break;
            }
            case R.id.seekBar_activate_mic: {
                rval = (progress != manager.getActivateMicVolume());
                break;
            }
            case R.id.seekBar_aux_in: {
                rval = (progress != manager.getAuxInVolume());
                break;
            }
            case R.id.seekBar_aux_out: {
                rval = (progress != manager.getAuxOutVolume());
                break;
            }
            case R.id.seekBar_tone_control: {
                rval = (progress != manager.getToneVolume());
                break;
            }
        }
        return rval;
    }

    /**
     * Routes a value to the manager's setter for the channel of the given seek bar id; an id with
     * no matching case does nothing.
     */
    private void setVolume(int seekBarId, int volume) {
        DandelionActivateActivatorManager manager = DandelionActivateActivatorManager.Companion.getInstance();
        switch (seekBarId) {
            case R.id.seekbar_headset: {
                manager.setVolumeForHeadset(volume);
                break;
            }
            case R.id.seekBar_mic_1: {
                manager.setVolumeForMic1(volume);
                break;
            }
            case R.id.seekBar_mic_2: {
                manager.setVolumeForMic2(volume);
                break;
            }
            case R.id.seekBar_student_sharing: {
                manager.setVolumeForActivePod(volume);
                break;
            }
            case R.id.seekBar_audio_in: {
                manager.setVolumeForAudioIn(volume);
                break;
            }
            case R.id.seekBar_activate_mic: {
                manager.setVolumeForActivateMic(volume);
                break;
            }
            case R.id.seekBar_aux_in: {
                manager.setVolumeForAuxIn(volume);
                break;
            }
            case R.id.seekBar_aux_out: {
                manager.setVolumeForAuxOut(volume);
                break;
            }
            case R.id.seekBar_tone_control: {
                manager.setVolumeForTone(volume);
                break;
            }
        }
    }

    /**
     * Loads every row's value from the manager and ends any wait for the station, so it runs on
     * selection and whenever the manager reports new volumes.
     */
    private void updateVolumes() {
        mWaitingForStation = false;
        // Clicks are held off while the values load and the old gate value is put back at the end,
        // so a refresh does not enable clicks on a deselected fragment.
        boolean okToListen = mOkToListen;
        mOkToListen = false;
        ActivateActivatorManager manager = ActivateActivatorManager.getInstance();
        // Values outside a row's range are skipped by setProgress, leaving that bar where it was.
        mHeadset.setProgress(manager.getHeadsetVolume());
        mMic1.setProgress(manager.getFm1MicVolume());
        mMic2.setProgress(manager.getFm2MicVolume());
        mStudentSharing.setProgress(manager.getActivePodVolume());
        mAudioIn.setProgress(manager.getAudioInVolume());
        mAuxIn.setProgress(manager.getAuxInVolume());
        mAuxOut.setProgress(manager.getAuxOutVolume());
        mToneControl.setProgress(manager.getToneVolume());
        mActivateMic.setProgress(manager.getActivateMicVolume());
        // Starts at index 3 to skip headset, mic 1 and mic 2; enableHeadsets sets those three from
        // presence and manager state.
        for (int i = 3; i < mVolumeControls.size(); i += 1) {
            mVolumeControls.get(i).enable(true);
        }
        enableHeadsets();
        mOkToListen = okToListen;
    }

    /**
     * Manager state and base settings changes both rerun updateVisibility on the UI thread.
     */
    @Override
    public void observerManagerStateChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateVisibility();
                }
            });
        }
    }

    @Override
    public void observerBaseSettingsChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateVisibility();
                }
            });
        }
    }

    /**
     * Runs updateVolumes on the UI thread, which clears the wait flag and re-enables rows disabled
     * for a send.
     */
    @Override
    public void observerVolumesChanged() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateVolumes();
                }
            });
        }
    }

    public final static String TAG = "VolumesFragment";
    /**
     * Lowest volume for every row; getProgress and setProgress subtract or add it to convert
     * between volumes and seek bar positions.
     */
    public static final int minOffset = 1;
    // Upper limits for volume controls
    public static final int headsetMaxValue = 9;
    public static final int mic1MaxValue = 7;
    public static final int mic2MaxValue = 7;
    /**
     * Audio in has the widest range, 1 to 48, which gives seek bar positions 0 to 47.
     */
    public static final int audioInMaxValue = 48;
    public static final int activateMicMaxValue = 24;
    public static final int auxInMaxValue = 24;
    public static final int auxOutMaxValue = 24;
    public static final int toneMaxValue = 12;
    public static final int studentSharingMaxValue = 7;
}
