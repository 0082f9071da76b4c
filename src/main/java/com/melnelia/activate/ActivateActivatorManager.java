package com.melnelia.activate;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.melnelia.sharedlib.ActivatorCommands;
import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.MediaUtils;
import com.melnelia.sharedlib.Prefs;
import com.melnelia.sharedlib.RRManager;
import com.melnelia.sharedlib.TutorialEntry;
import com.melnelia.sharedlib.types.FcButtonState;
import com.melnelia.sharedlib.types.FcConnectionState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The activator manager of this app. It keeps the activator's state as the base reports it,
 * parses those reports, sends the commands of the screens, and runs the demo and the tutorial.
 * In demo mode ActivatorDemoManager plays the base: commands go to it, and its reports come back
 * through p_handleDataActivatorFromACT like the real ones. DandelionActivateActivatorManager
 * extends this class for the Dandelion base and publishes the instance.
 */
public class ActivateActivatorManager extends ActivatorManager {

    private static final String TAG = "ActivateActivatorMgr";

    /**
     * Set by the constructor. DandelionActivateActivatorManager.initInstance replaces it on later
     * calls.
     */
    protected static Context mContext;

    /**
     * The registration window: the base has this long to report the result.
     */
    private static final long REGISTRATION_WINDOW_MS = 40000;

    /**
     * State of this phone's mic. Reports replace the whole object, never its set in place.
     */
    public RemoteState thisRemote = new RemoteState();

    /**
     * State of the other mic.
     */
    public RemoteState otherRemote = new RemoteState();

    /**
     * The mic is docked in the base.
     */
    public boolean micInBase;

    /**
     * This phone's mic number, 1 or 2.
     */
    protected int mTeacher = 1;

    protected ActivatorCommands.WHISPER_COACH_STATUS mWhisperCoachStatus;
    protected boolean mWhisperModeEnabled;
    protected boolean mTeacherTracker;
    protected boolean mTeacherCall;
    protected boolean mInputPriority;
    protected boolean mFm1ExtMicDetection;
    protected boolean mFm2ExtMicDetection;
    protected boolean mRecordOut;
    protected boolean mRecordOutLine;
    protected boolean mTeacherToTeacher;
    protected boolean mMiniPodLock;
    protected boolean mRREnabled;
    protected boolean mFM1Present;
    protected boolean mFM2Present;

    // The activator ("ACT") volumes
    protected short mACTAuxInVolume;
    protected short mACTAuxOutVolume;
    protected short mACTToneVolume;

    // Mic volumes: ear and mic level of each FM mic
    protected short mFm1MicVolume;
    protected short mFm1EarVolume;
    protected short mFm2MicVolume;
    protected short mFm2EarVolume;
    protected short mActivePodVolume;

    /**
     * An ActivatorCommands.FCBaseModel* value.
     */
    protected byte mBaseModel;

    private boolean mSleepMode;
    private short mAudioInVolume;
    private short mACTMicVolume;
    /**
     * An ActivatorCommands.FCBaseType* value.
     */
    private int mBaseType = ActivatorCommands.FCBaseTypeNotPaired;

    /**
     * The mic that coaches in whisper mode, 0 when none.
     */
    private int mCoach;
    private boolean mWhisperActive;
    /**
     * The 0x8B byte 1 last written, null once the base's 0x8B report has come back.
     */
    private Integer mWrittenFeatureBits;

    private FcConnectionState mState = FcConnectionState.NotConnected;
    private boolean mDemoModeOn;
    private boolean mDemoMessagesOn;

    /**
     * Registered devices: bit (id - 1) for pods 1..12 and mics 20 and 21.
     */
    private int mPods;
    /**
     * Lit devices from the LED report, same bit coding as mPods.
     */
    private int mActivePods;

    private boolean mRegistering;
    private long mRegistrationStart;
    private final Handler mRegistrationHandler = new Handler(Looper.getMainLooper());
    private final Runnable mRegistrationTimeout = new Runnable() {
        @Override
        public void run() {
            registrationTimedOut();
        }
    };

    private String mBaseVersion;
    private String mMic1Version;
    private String mMic2Version;
    private String mActivatorVersion;
    private String[] mPodVersions = new String[12];

    /**
     * Who records and who plays back, as the record status report says: ACTRecording* and
     * ACTPlayback* values.
     */
    private int mRecordingBy = ActivatorCommands.ACTRecordingStopped;
    private int mPlaybackBy = ActivatorCommands.ACTPlaybackStopped;
    private boolean mRecording;
    private boolean mPaused;
    private boolean mPlayback;

    private boolean mConnectedBTAudio;
    private boolean mBT2AudioModeLaptop;
    private BluetoothHeadset mHeadsetProxy;
    private BluetoothA2dp mA2dpProxy;

    private boolean mScanning;
    private String mBTdeviceID = "";

    /**
     * The state of one mic as the arc shows it.
     */
    public static class RemoteState {
        /**
         * The pods the mic is talking to. Assign a new set, do not change it in place: it may be
         * immutable.
         */
        public Set<Integer> activePods = new HashSet<>();
        public boolean mute;
        public boolean classSpeaker;
        public boolean mic2mic;
        public boolean isCalling;

        public RemoteState() {
        }
    }

    /**
     * What a mic is doing, as the FM status report gives it.
     */
    public enum MicStatus {
        Unknown,
        NotConnected,
        ToClass,
        ToClassMute,
        ToPod,
        PodToClass,
        ThreewayTalk,
        MicToMic,
        CoachMode,
        CallingOtherMic
    }

    public ActivateActivatorManager(Context context) {
        mContext = context;
        clearBaseState();
    }

    /**
     * Null until DandelionActivateActivatorManager.initInstance has run.
     */
    public static ActivateActivatorManager getInstance() {
        return (ActivateActivatorManager) ActivatorManager.getInstance();
    }

    private static void post(ActivatorInterfaceObservers.Method method) {
        ActivatorInterfaceObservers.notifyObservers(method);
    }

    /**
     * Forgets everything a base reported: used at start and when the demo ends.
     */
    private void clearBaseState() {
        thisRemote = new RemoteState();
        otherRemote = new RemoteState();
        micInBase = false;
        mBaseType = ActivatorCommands.FCBaseTypeNotPaired;
        mBaseModel = (byte) ActivatorCommands.FCBaseModelUnknown;
        mFM1Present = false;
        mFM2Present = false;
        mPods = 0;
        mActivePods = 0;

        mWhisperCoachStatus = null;
        mWhisperActive = false;
        mCoach = 0;
        mWhisperModeEnabled = false;
        mTeacherTracker = false;
        mTeacherCall = false;
        mInputPriority = false;
        mFm1ExtMicDetection = false;
        mFm2ExtMicDetection = false;
        mRecordOut = false;
        mRecordOutLine = false;
        mTeacherToTeacher = false;
        mMiniPodLock = false;
        mRREnabled = false;
        mSleepMode = false;

        mFm1EarVolume = ActivatorCommands.FCEarPieceDefaultGain;
        mFm2EarVolume = ActivatorCommands.FCEarPieceDefaultGain;
        mFm1MicVolume = ActivatorCommands.FCFlexMicDefaultGain;
        mFm2MicVolume = ActivatorCommands.FCFlexMicDefaultGain;
        mActivePodVolume = ActivatorCommands.FCPodDefaultGain;
        mAudioInVolume = ActivatorCommands.FCAudioInDefaultGain;
        mACTAuxInVolume = ActivatorCommands.FCAuxInDefaultGain;
        mACTAuxOutVolume = ActivatorCommands.FCAuxOutDefaultGain;
        mACTToneVolume = ActivatorCommands.FCToneDefaultGain;
        mACTMicVolume = ActivatorCommands.FCActivateMicDefaultGain;

        mBaseVersion = null;
        mMic1Version = null;
        mMic2Version = null;
        mActivatorVersion = null;
        mPodVersions = new String[12];

        mRecordingBy = ActivatorCommands.ACTRecordingStopped;
        mPlaybackBy = ActivatorCommands.ACTPlaybackStopped;
    }

    //region **************************************** state

    @Override
    public FcConnectionState getState() {
        return mState;
    }

    /**
     * Observers hear MANAGER_STATE_CHANGED only when the state really changes.
     */
    @Override
    public void setState(FcConnectionState state) {
        if (state != null && state != mState) {
            Log.d(TAG, "setState: " + mState + " -> " + state);
            mState = state;
            post(ActivatorInterfaceObservers.Method.MANAGER_STATE_CHANGED);
        }
    }

    /**
     * Always ready in demo mode, where the demo base answers.
     */
    @Override
    public boolean isReady() {
        return mDemoModeOn || mState == FcConnectionState.Ready;
    }

    /**
     * Asks the base for everything the screens show: versions, volumes, settings, status and
     * registered pods.
     */
    @Override
    public void wakeup() {
        requestVersions();
        requestVolumes();
        requestVolumesExt();
        requestBaseSettings();
        requestBaseStatus();
        requestActivePods();
    }

    /**
     * This app always drives an activator.
     */
    @Override
    public boolean isUsed() {
        return true;
    }

    @Override
    public int getBaseModel() {
        return mBaseModel & 0xFF;
    }

    @Override
    public int getBaseType() {
        return mBaseType;
    }

    @Override
    public boolean isMicInBase() {
        return micInBase;
    }

    //endregion

    //region **************************************** reports from the base

    /**
     * Every report, from the base or from the demo base. Byte 0 is the opcode; each layout is
     * checked for its length first, and a frame too short for it is ignored.
     */
    @Override
    public void p_handleDataActivatorFromACT(byte[] dataActivator) {
        if (dataActivator == null || dataActivator.length == 0) {
            return;
        }
        int opcode = dataActivator[0] & 0xFF;
        switch (opcode) {
            case ActivatorCommands.STM2APP_CMD_RF4CE_REC_DATA_IND:
                parseLeds(dataActivator);
                break;
            case ActivatorCommands.STM2APP_CMD_VOLUME_IND:
                parseVolumes(dataActivator);
                break;
            case ActivatorCommands.BLE_CMD_PP2APP_PP_VOL_IND:
                parseExtVolumes(dataActivator);
                break;
            case ActivatorCommands.STM2APP_CMD_BASE_SETTING_IND:
                parseBaseSettings(dataActivator);
                break;
            case ActivatorCommands.BLE_CMD_FP2APP_EXT_FEATURE_IND:
                if (hasLength(dataActivator, 2)) {
                    p_handleExtendedFeatures(dataActivator[1]);
                }
                break;
            case ActivatorCommands.BLE_CMD_FP2APP_COACH_STATUS_IND:
                if (hasLength(dataActivator, 2)) {
                    p_handleWhisperCoachStatus(dataActivator[1]);
                }
                break;
            case ActivatorCommands.BLE_CMD_FP2APP_SW_VERSION_IND:
            case ActivatorCommands.BLE_CMD_FP2APP_SW_VERSION_IND_2:
                parseVersions(dataActivator);
                break;
            case ActivatorCommands.STM2APP_CMD_PP_REGISTRATION_IND:
                parseRegisteredDevices(dataActivator);
                break;
            case ActivatorCommands.STM2APP_CMD_PP_REG_DONE_IND:
                parseRegistrationDone(dataActivator);
                break;
            case ActivatorCommands.BLE_CMD_FP2APP_RECORD_STATUS_IND:
                parseRecordStatus(dataActivator);
                break;
            case ActivatorCommands.STM2APP_CMD_BASE_STATUS_IND:
                parseBaseStatus(dataActivator);
                break;
            case ActivatorCommands.BLE_CMD_OTHER_BT_IND:
                parseOtherDevice(dataActivator);
                break;
            default:
                Log.d(TAG, "p_handleDataActivatorFromACT: not handled " + toHex(dataActivator));
                return;
        }

        // The first base report after connecting makes a non-Dandelion base ready, and the initial
        // data is then asked for. The Kotlin class does this itself for Dandelion.
        if (!mDemoModeOn && mBaseType != ActivatorCommands.FCBaseTypeDandelion
                && (mState == FcConnectionState.Connected || mState == FcConnectionState.WaitingForPodInfo)
                && (opcode == ActivatorCommands.STM2APP_CMD_RF4CE_REC_DATA_IND
                    || opcode == ActivatorCommands.STM2APP_CMD_VOLUME_IND
                    || opcode == ActivatorCommands.STM2APP_CMD_BASE_SETTING_IND)) {
            setState(FcConnectionState.Ready);
            wakeup();
        }
    }

    private static boolean hasLength(byte[] data, int length) {
        if (data.length < length) {
            Log.d(TAG, "short report ignored: " + toHex(data));
            return false;
        }
        return true;
    }

    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02x ", b & 0xFF));
        }
        return sb.toString().trim();
    }

    private static boolean isSet(int value, int mask) {
        return (value & mask) != 0;
    }

    /**
     * 0x05 LED state: [0x05, w1 lo, w1 hi, w1 lo, w1 hi, w2 lo, w2 hi, w2 lo, w2 hi, 0], each 16-bit
     * word sent twice. w1 holds pods 1-6, mute (0x1000) and class (0x4000); w2 pods 7-12 and
     * teacher-to-teacher (0x1000). Pods 5 and 6 (11 and 12) use 0x20 and 0x10.
     */
    private void parseLeds(byte[] data) {
        if (!hasLength(data, 7)) {
            return;
        }
        int w1 = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
        int w2 = (data[5] & 0xFF) | ((data[6] & 0xFF) << 8);
        int[] podBits = {ActivatorCommands.RSA_LED_POD1_GREEN, ActivatorCommands.RSA_LED_POD2_GREEN,
                ActivatorCommands.RSA_LED_POD3_GREEN, ActivatorCommands.RSA_LED_POD4_GREEN,
                ActivatorCommands.RSA_LED_POD5_GREEN, ActivatorCommands.RSA_LED_POD6_GREEN};

        Set<Integer> pods = new HashSet<>();
        int activeBits = 0;
        for (int i = 0; i < podBits.length; i++) {
            if (isSet(w1, podBits[i])) {
                pods.add(i + 1);
                activeBits |= 1 << i;
            }
            if (isSet(w2, podBits[i])) {
                pods.add(i + 7);
                activeBits |= 1 << (i + 6);
            }
        }

        RemoteState remote = new RemoteState();
        remote.activePods = pods;
        remote.mute = isSet(w1, ActivatorCommands.RSA_LED_HS_MUTE);
        remote.classSpeaker = isSet(w1, ActivatorCommands.RSA_LED_ALL);
        remote.mic2mic = isSet(w2, ActivatorCommands.RSA_LED_HS_HS);

        RemoteState old = thisRemote;
        boolean podsChanged = !pods.equals(old.activePods);
        boolean changed = podsChanged || remote.mute != old.mute || remote.classSpeaker != old.classSpeaker
                || remote.mic2mic != old.mic2mic || old.isCalling;
        thisRemote = remote;
        mActivePods = activeBits;

        if (changed) {
            post(ActivatorInterfaceObservers.Method.BUTTON_STATE_CHANGED);
        }
        if (podsChanged) {
            post(ActivatorInterfaceObservers.Method.ACTIVE_PODS_CHANGED);
        }
    }

    /**
     * 0x2A volumes: [0x2A, fm1 ear<<4 | fm1 mic, fm2 ear<<4 | fm2 mic, pod (low nibble), audio in].
     * A volume report answers a volume command, so VOLUMES_CHANGED is posted even when nothing
     * changed: the Volumes screen waits for it to enable the slider again.
     */
    private void parseVolumes(byte[] data) {
        if (!hasLength(data, 5)) {
            return;
        }
        mFm1EarVolume = (short) ((data[1] >> 4) & 0x0F);
        mFm1MicVolume = (short) (data[1] & 0x0F);
        mFm2EarVolume = (short) ((data[2] >> 4) & 0x0F);
        mFm2MicVolume = (short) (data[2] & 0x0F);
        mActivePodVolume = (short) (data[3] & 0x0F);
        mAudioInVolume = (short) (data[4] & 0xFF);
        post(ActivatorInterfaceObservers.Method.VOLUMES_CHANGED);
    }

    /**
     * 0x32 activator volumes: [0x32, aux in, aux out, tone, activate mic]. Like 0x2A, always
     * answered with VOLUMES_CHANGED.
     */
    private void parseExtVolumes(byte[] data) {
        if (!hasLength(data, 5)) {
            return;
        }
        mACTAuxInVolume = (short) (data[1] & 0xFF);
        mACTAuxOutVolume = (short) (data[2] & 0xFF);
        mACTToneVolume = (short) (data[3] & 0xFF);
        mACTMicVolume = (short) (data[4] & 0xFF);
        post(ActivatorInterfaceObservers.Method.VOLUMES_CHANGED);
    }

    /**
     * 0x2B base settings: [0x2B, b1]. b1 bit 4 teacher call, bit 5 teacher-to-teacher, bit 6 sleep
     * mode, bit 7 input priority; bit 3 is always set.
     */
    private void parseBaseSettings(byte[] data) {
        if (!hasLength(data, 2)) {
            return;
        }
        int b1 = data[1] & 0xFF;
        boolean teacherCall = isSet(b1, 0x10);
        boolean teacherToTeacher = isSet(b1, 0x20);
        boolean sleepMode = isSet(b1, 0x40);
        boolean inputPriority = isSet(b1, 0x80);
        boolean changed = teacherCall != mTeacherCall || teacherToTeacher != mTeacherToTeacher
                || sleepMode != mSleepMode || inputPriority != mInputPriority;
        mTeacherCall = teacherCall;
        mTeacherToTeacher = teacherToTeacher;
        mSleepMode = sleepMode;
        mInputPriority = inputPriority;
        if (changed) {
            post(ActivatorInterfaceObservers.Method.BASE_SETTINGS_CHANGED);
        }
    }

    /**
     * Byte 1 of the 0x8B report: bit 0 record out, 1 record out at line level, 2 whisper mode,
     * 3 teacher-to-teacher, 4 default class (ignored), 5 teacher tracker, 6 mini pod power lock,
     * 7 remote recording.
     */
    @Override
    public void p_handleExtendedFeatures(byte extendedFeatures) {
        mWrittenFeatureBits = null;
        int b = extendedFeatures & 0xFF;
        boolean recordOut = isSet(b, 0x01);
        boolean recordOutLine = isSet(b, 0x02);
        boolean whisperMode = isSet(b, 0x04);
        boolean teacherToTeacher = isSet(b, 0x08);
        boolean teacherTracker = isSet(b, 0x20);
        boolean miniPodLock = isSet(b, 0x40);
        boolean rrEnabled = isSet(b, 0x80);
        boolean changed = recordOut != mRecordOut || recordOutLine != mRecordOutLine
                || whisperMode != mWhisperModeEnabled || teacherToTeacher != mTeacherToTeacher
                || teacherTracker != mTeacherTracker || miniPodLock != mMiniPodLock
                || rrEnabled != mRREnabled;
        mRecordOut = recordOut;
        mRecordOutLine = recordOutLine;
        mWhisperModeEnabled = whisperMode;
        mTeacherToTeacher = teacherToTeacher;
        mTeacherTracker = teacherTracker;
        mMiniPodLock = miniPodLock;
        mRREnabled = rrEnabled;
        if (changed) {
            post(ActivatorInterfaceObservers.Method.BASE_SETTINGS_CHANGED);
        }
    }

    /**
     * Byte 1 of the 0x8C coach status: bit 0 whisper active, bits 4-7 a WHISPER_COACH_STATUS. The
     * mic that requests or whispers is the coach; with ACCEPTS the other mic is.
     */
    public void p_handleWhisperCoachStatus(byte data) {
        boolean active = isSet(data, 0x01);
        ActivatorCommands.WHISPER_COACH_STATUS status =
                ActivatorCommands.WHISPER_COACH_STATUS.fromBits((byte) ((data >> 4) & 0x0F));
        int coach = 0;
        if (active && status != null) {
            switch (status) {
                case M1_REQUESTS:
                case M1_WHISPERS:
                case M2_ACCEPTS:
                    coach = 1;
                    break;
                case M2_REQUESTS:
                case M2_WHISPERS:
                case M1_ACCEPTS:
                    coach = 2;
                    break;
                default:
                    break;
            }
        }
        boolean changed = active != mWhisperActive || status != mWhisperCoachStatus || coach != mCoach;
        mWhisperActive = active;
        mWhisperCoachStatus = status;
        mCoach = coach;
        if (changed) {
            post(ActivatorInterfaceObservers.Method.BASE_SETTINGS_CHANGED);
            post(ActivatorInterfaceObservers.Method.BUTTON_STATE_CHANGED);
        }
    }

    /**
     * 0x89 and 0x8A versions: 8 pairs of (major, minor) bytes each. 0x89: base, mic 1, mic 2,
     * activator, pods 1-4; 0x8A: pods 5-12. A pair of zeros means no version.
     */
    private void parseVersions(byte[] data) {
        if (!hasLength(data, 17)) {
            return;
        }
        String[] versions = new String[8];
        for (int i = 0; i < 8; i++) {
            int major = data[1 + 2 * i] & 0xFF;
            int minor = data[2 + 2 * i] & 0xFF;
            versions[i] = (major == 0 && minor == 0) ? null : String.format("%x.%02x", major, minor);
        }
        String[] podVersions = mPodVersions.clone();
        String[] before = {mBaseVersion, mMic1Version, mMic2Version, mActivatorVersion};
        if ((data[0] & 0xFF) == ActivatorCommands.BLE_CMD_FP2APP_SW_VERSION_IND) {
            mBaseVersion = versions[0];
            mMic1Version = versions[1];
            mMic2Version = versions[2];
            mActivatorVersion = versions[3];
            System.arraycopy(versions, 4, podVersions, 0, 4);
        } else {
            System.arraycopy(versions, 0, podVersions, 4, 8);
        }
        String[] after = {mBaseVersion, mMic1Version, mMic2Version, mActivatorVersion};
        boolean changed = !Arrays.equals(before, after) || !Arrays.equals(podVersions, mPodVersions);
        mPodVersions = podVersions;
        if (changed) {
            post(ActivatorInterfaceObservers.Method.VERSIONS_UPDATED);
        }
    }

    /**
     * Registered devices: b1 bits 0-5 pods 1-6, bit 6 mic 1, bit 7 mic 2; b2 bits 1-6 pods 7-12.
     */
    private static int registeredBits(byte b1, byte b2) {
        int bits = 0;
        for (int i = 0; i < 6; i++) {
            if (isSet(b1, 1 << i)) {
                bits |= 1 << i;
            }
            if (isSet(b2, 1 << (i + 1))) {
                bits |= 1 << (i + 6);
            }
        }
        if (isSet(b1, 0x40)) {
            bits |= 1 << (ActivatorCommands.FCButtonFM1 - 1);
        }
        if (isSet(b1, 0x80)) {
            bits |= 1 << (ActivatorCommands.FCButtonFM2 - 1);
        }
        return bits;
    }

    /**
     * 0x29 registered devices: [0x29, b1, b2], coded as in registeredBits.
     */
    private void parseRegisteredDevices(byte[] data) {
        if (!hasLength(data, 3)) {
            return;
        }
        setPods(registeredBits(data[1], data[2]));
    }

    /**
     * 0x2C registration result: [0x2C, result, b1, b2]. Result 0 is done, anything else failed;
     * b1 and b2, when present, are the registered devices afterwards (as 0x29).
     */
    private void parseRegistrationDone(byte[] data) {
        if (!hasLength(data, 2)) {
            return;
        }
        mRegistering = false;
        mRegistrationHandler.removeCallbacks(mRegistrationTimeout);
        if (data.length >= 4) {
            mPods = registeredBits(data[2], data[3]);
        }
        post(data[1] == 0 ? ActivatorInterfaceObservers.Method.REGISTRATION_DONE
                : ActivatorInterfaceObservers.Method.REGISTRATION_FAILED);
        post(ActivatorInterfaceObservers.Method.REGISTERED_PODS_CHANGED);
    }

    /**
     * 0x8D record status: [0x8D, recording, playback], each an ACTRecording* / ACTPlayback* value
     * (0 stopped, 1 by mic 1, 2 by mic 2).
     */
    private void parseRecordStatus(byte[] data) {
        if (!hasLength(data, 3)) {
            return;
        }
        int recordingBy = data[1] & 0xFF;
        int playbackBy = data[2] & 0xFF;
        boolean changed = recordingBy != mRecordingBy || playbackBy != mPlaybackBy;
        mRecordingBy = recordingBy;
        mPlaybackBy = playbackBy;
        if (changed) {
            post(ActivatorInterfaceObservers.Method.RECORD_STATUS_CHANGED);
        }
    }

    /**
     * 0x28 base status, the answer to requestBaseStatus: [0x28, b1]. b1 bits 0-3: this phone's mic
     * (1 or 2, other values keep it); bit 4 mic 1 present, bit 5 mic 2 present. As for the FC6
     * status, the mic is in the base when this phone's mic is not present.
     */
    private void parseBaseStatus(byte[] data) {
        if (!hasLength(data, 2)) {
            return;
        }
        int mic = data[1] & 0x0F;
        int teacher = (mic == 1 || mic == 2) ? mic : mTeacher;
        boolean fm1 = isSet(data[1], 0x10);
        boolean fm2 = isSet(data[1], 0x20);
        boolean inBase = (teacher == 1) ? !fm1 : !fm2;
        boolean changed = teacher != mTeacher || fm1 != mFM1Present || fm2 != mFM2Present || inBase != micInBase;
        mTeacher = teacher;
        mFM1Present = fm1;
        mFM2Present = fm2;
        micInBase = inBase;
        if (changed) {
            post(ActivatorInterfaceObservers.Method.BASE_SETTINGS_CHANGED);
        }
    }

    /**
     * 0x90 data from the other phone: [0x90, length, payload...]. The payload goes to RRManager;
     * the length byte keeps any padding out of it.
     */
    private void parseOtherDevice(byte[] data) {
        if (!hasLength(data, 2)) {
            return;
        }
        int length = data[1] & 0xFF;
        if (length == 0 || !hasLength(data, 2 + length)) {
            return;
        }
        RRManager.payloadReceived(Arrays.copyOfRange(data, 2, 2 + length));
    }

    //endregion

    //region **************************************** commands to the base

    /**
     * WRITE_FP frame: {0x02, sub-command, bytes...}.
     */
    private void writeFP(int subCommand, int... bytes) {
        byte[] frame = new byte[2 + bytes.length];
        frame[0] = (byte) ActivatorCommands.APP2STM_CMD_RF4CE_WRITE_FP;
        frame[1] = (byte) subCommand;
        for (int i = 0; i < bytes.length; i++) {
            frame[2 + i] = (byte) bytes[i];
        }
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR, frame);
    }

    /**
     * READ_FP frame {0x01, opcode, 0, 0, 0}: asks the base for the report with that opcode.
     */
    private void readFP(int opcode) {
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR,
                new byte[]{(byte) ActivatorCommands.APP2STM_CMD_RF4CE_READ_FP, (byte) opcode, 0, 0, 0});
    }

    /**
     * A key of the teacher remote: {0x05, key}.
     */
    private void sendKey(int key) {
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR,
                new byte[]{(byte) ActivatorCommands.APP2STM_CMD_RF4CE_SEND_KEY_2FP, (byte) key});
    }

    private static int withBit(int bits, int mask, boolean on) {
        return on ? (bits | mask) : (bits & ~mask);
    }

    /**
     * The current base settings in the 0x2B byte-1 layout.
     */
    private int baseSettingBits() {
        int bits = 0x08;
        bits = withBit(bits, 0x10, mTeacherCall);
        bits = withBit(bits, 0x20, mTeacherToTeacher);
        bits = withBit(bits, 0x40, mSleepMode);
        bits = withBit(bits, 0x80, mInputPriority);
        return bits;
    }

    /**
     * The current extended features in the 0x8B byte-1 layout.
     */
    private int extendedFeatureBits() {
        int bits = 0;
        bits = withBit(bits, 0x01, mRecordOut);
        bits = withBit(bits, 0x02, mRecordOutLine);
        bits = withBit(bits, 0x04, mWhisperModeEnabled);
        bits = withBit(bits, 0x08, mTeacherToTeacher);
        bits = withBit(bits, 0x20, mTeacherTracker);
        bits = withBit(bits, 0x40, mMiniPodLock);
        bits = withBit(bits, 0x80, mRREnabled);
        return bits;
    }

    /**
     * The current extended settings in the 0x8B byte-2 layout: bit 0 teacher call, 2 input
     * priority, 3 and 4 external mic detection of mic 1 and 2.
     */
    private int extendedSettingBits() {
        int bits = 0;
        bits = withBit(bits, 0x01, mTeacherCall);
        bits = withBit(bits, 0x04, mInputPriority);
        bits = withBit(bits, 0x08, mFm1ExtMicDetection);
        bits = withBit(bits, 0x10, mFm2ExtMicDetection);
        return bits;
    }

    /**
     * {0x02, 0x2B, b1}: the base settings with one bit changed. The base answers with 0x2B.
     */
    private void writeBaseSetting(int mask, boolean on) {
        writeFP(ActivatorCommands.STM2APP_CMD_BASE_SETTING_IND, withBit(baseSettingBits(), mask, on));
    }

    /**
     * {0x02, 0x8B, b1, b2}: the extended features with one bit of b1 changed, on the b1 last
     * written until the base answers with 0x8B.
     */
    private void writeExtendedFeature(int mask, boolean on) {
        mWrittenFeatureBits = withBit(mWrittenFeatureBits != null ? mWrittenFeatureBits : extendedFeatureBits(), mask, on);
        writeFP(ActivatorCommands.BLE_CMD_FP2APP_EXT_FEATURE_IND, mWrittenFeatureBits, extendedSettingBits());
    }

    /**
     * {0x36, fm1, fm2, pod, audio in} in the 0x2A layout; 0 (or a 0 nibble) keeps the level.
     */
    private void writeVolumes(int fm1, int fm2, int pod, int audioIn) {
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR, new byte[]{
                (byte) ActivatorCommands.BLE_CMD_APP2PP_SET_PP_VOL,
                (byte) fm1, (byte) fm2, (byte) pod, (byte) audioIn});
    }

    /**
     * {opcode, level} for the activator volumes 0x37-0x3A.
     */
    private void writeActivatorVolume(int opcode, int level) {
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR, new byte[]{(byte) opcode, (byte) level});
    }

    /**
     * Short key codes of the arc's buttons, RSA_KEY_NULL for a button without one.
     */
    private static int keyForButton(int deviceId) {
        switch (deviceId) {
            case 1: return ActivatorCommands.RSA_KEY_POD1;
            case 2: return ActivatorCommands.RSA_KEY_POD2;
            case 3: return ActivatorCommands.RSA_KEY_POD3;
            case 4: return ActivatorCommands.RSA_KEY_POD4;
            case 5: return ActivatorCommands.RSA_KEY_POD5;
            case 6: return ActivatorCommands.RSA_KEY_POD6;
            case 7: return ActivatorCommands.RSA_KEY_POD7;
            case 8: return ActivatorCommands.RSA_KEY_POD8;
            case 9: return ActivatorCommands.RSA_KEY_POD9;
            case 10: return ActivatorCommands.RSA_KEY_POD10;
            case 11: return ActivatorCommands.RSA_KEY_POD11;
            case 12: return ActivatorCommands.RSA_KEY_POD12;
            case ActivatorCommands.FCButtonClass: return ActivatorCommands.RSA_KEY_ALL;
            case ActivatorCommands.FCButtonMute: return ActivatorCommands.RSA_KEY_HEADSET_MUTE;
            case ActivatorCommands.FCButtonVolumeUp: return ActivatorCommands.RSA_KEY_HEADSET_VOL_UP;
            case ActivatorCommands.FCButtonVolumeDown: return ActivatorCommands.RSA_KEY_HEADSET_VOL_DOWN;
            case ActivatorCommands.FCButtonTeacher2Teacher: return ActivatorCommands.RSA_KEY_HEADSET_HEADSET;
            default: return ActivatorCommands.RSA_KEY_NULL;
        }
    }

    /**
     * Long-press key codes of the pods, RSA_KEY_NULL for anything else.
     */
    private static int longKeyForPod(int pod) {
        switch (pod) {
            case 1: return ActivatorCommands.RSA_KEY_L_POD1;
            case 2: return ActivatorCommands.RSA_KEY_L_POD2;
            case 3: return ActivatorCommands.RSA_KEY_L_POD3;
            case 4: return ActivatorCommands.RSA_KEY_L_POD4;
            case 5: return ActivatorCommands.RSA_KEY_L_POD5;
            case 6: return ActivatorCommands.RSA_KEY_L_POD6;
            case 7: return ActivatorCommands.RSA_KEY_L_POD7;
            case 8: return ActivatorCommands.RSA_KEY_L_POD8;
            case 9: return ActivatorCommands.RSA_KEY_L_POD9;
            case 10: return ActivatorCommands.RSA_KEY_L_POD10;
            case 11: return ActivatorCommands.RSA_KEY_L_POD11;
            case 12: return ActivatorCommands.RSA_KEY_L_POD12;
            default: return ActivatorCommands.RSA_KEY_NULL;
        }
    }

    /**
     * Base slots of the devices (RCA_REGISTER_*), -1 for an id that cannot be registered.
     */
    private static int registrationSlot(int deviceId) {
        switch (deviceId) {
            case 1: return ActivatorCommands.RCA_REGISTER_POD1;
            case 2: return ActivatorCommands.RCA_REGISTER_POD2;
            case 3: return ActivatorCommands.RCA_REGISTER_POD3;
            case 4: return ActivatorCommands.RCA_REGISTER_POD4;
            case 5: return ActivatorCommands.RCA_REGISTER_POD5;
            case 6: return ActivatorCommands.RCA_REGISTER_POD6;
            case 7: return ActivatorCommands.RCA_REGISTER_POD7;
            case 8: return ActivatorCommands.RCA_REGISTER_POD8;
            case 9: return ActivatorCommands.RCA_REGISTER_POD9;
            case 10: return ActivatorCommands.RCA_REGISTER_POD10;
            case 11: return ActivatorCommands.RCA_REGISTER_POD11;
            case 12: return ActivatorCommands.RCA_REGISTER_POD12;
            case ActivatorCommands.FCButtonFM1: return ActivatorCommands.RCA_REGISTER_FM1;
            case ActivatorCommands.FCButtonFM2: return ActivatorCommands.RCA_REGISTER_FM2;
            case ActivatorCommands.FCButtonMCA: return ActivatorCommands.RCA_REGISTER_MCA;
            default: return -1;
        }
    }

    //endregion

    //region **************************************** buttons and pods

    /**
     * In demo mode the demo base takes the press. Otherwise the button sends its key. Returns the
     * demo's answer, or whether something was sent.
     */
    @Override
    public boolean handleButtonPress(int deviceId) {
        if (mDemoModeOn) {
            return ActivatorDemoManager.getInstance().handleButtonPress(deviceId);
        }
        int key = keyForButton(deviceId);
        if (key == ActivatorCommands.RSA_KEY_NULL) {
            return false;
        }
        sendKey(key);
        return true;
    }

    /**
     * A pod put through to the class: the pod's long press.
     */
    @Override
    public void setupPodToClass(int deviceId) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setupPodToClass(deviceId);
        } else {
            int key = longKeyForPod(deviceId);
            if (key != ActivatorCommands.RSA_KEY_NULL) {
                sendKey(key);
            }
        }
    }

    @Override
    public FcButtonState getStateForButton(int deviceId) {
        if (!isReady()) {
            return FcButtonState.UNKNOWN;
        }
        switch (deviceId) {
            case ActivatorCommands.FCButtonClass:
                return thisRemote.classSpeaker ? FcButtonState.GREEN : FcButtonState.GRAY;
            case ActivatorCommands.FCButtonTeacher2Teacher:
                return thisRemote.mic2mic ? FcButtonState.GREEN : FcButtonState.GRAY;
            case ActivatorCommands.FCButtonMute:
                return thisRemote.mute ? FcButtonState.RED : FcButtonState.GRAY;
            default:
                return getPodButtonState(deviceId);
        }
    }

    /**
     * Buttons other than class, teacher-to-teacher and mute. A pod is green while this mic talks
     * to it, with a shadow when the other mic has it too.
     */
    protected FcButtonState getPodButtonState(int id) {
        if (isPodDevice(id)) {
            boolean mine = thisRemote.activePods.contains(id);
            boolean other = otherRemote.activePods.contains(id);
            if (mine) {
                return other ? FcButtonState.GREEN_WITH_SHADOW : FcButtonState.GREEN;
            }
            return other ? FcButtonState.GRAY_WITH_SHADOW : FcButtonState.GRAY;
        }
        if (isMicDevice(id) || id == ActivatorCommands.FCButtonMCA) {
            return isRegisteredDevice(id) ? FcButtonState.GREEN : FcButtonState.GRAY;
        }
        if (id == ActivatorCommands.FCButtonWhisperMode) {
            WhisperModeState state = getWhisperModeState();
            return (state == WhisperModeState.COACH || state == WhisperModeState.TEACHER)
                    ? FcButtonState.GREEN : FcButtonState.GRAY;
        }
        if (id == ActivatorCommands.FCButtonRemoteRecording) {
            return RRManager.getRROn() ? FcButtonState.GREEN : FcButtonState.GRAY;
        }
        return FcButtonState.UNKNOWN;
    }

    @Override
    public boolean shouldShowMuteButton() {
        return true;
    }

    @Override
    public boolean showVolumeControlsOnArc() {
        return false;
    }

    @Override
    public int getActivePods() {
        return mActivePods;
    }

    @Override
    public void setActivePods(int podBits) {
        mActivePods = podBits;
    }

    /**
     * Bit (id - 1) for pods 1..12 and mics 20 and 21.
     */
    @Override
    public int getPods() {
        return mPods;
    }

    @Override
    public void setPods(int podBits) {
        if (podBits != mPods) {
            mPods = podBits;
            post(ActivatorInterfaceObservers.Method.REGISTERED_PODS_CHANGED);
        }
    }

    /**
     * The first pod this mic talks to, else the class button while the class hears it, else
     * FCNothing.
     */
    @Override
    public int getSelectedPodOrClass() {
        int selected = ActivatorCommands.FCNothing;
        for (int pod : thisRemote.activePods) {
            if (pod > 0 && (selected == ActivatorCommands.FCNothing || pod < selected)) {
                selected = pod;
            }
        }
        if (selected == ActivatorCommands.FCNothing && thisRemote.classSpeaker) {
            selected = ActivatorCommands.FCButtonClass;
        }
        return selected;
    }

    @Override
    public boolean isPodOrClassSelected() {
        return getSelectedPodOrClass() != ActivatorCommands.FCNothing;
    }

    @Override
    public int getSelectedRecordInput() {
        return getSelectedPodOrClass();
    }

    @Override
    public boolean isPodSelected() {
        for (int pod : thisRemote.activePods) {
            if (pod > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The pods that exist on this base: 1..6 on a six-pod base, 1..5 on an FC5, else 1..12.
     */
    public List<Integer> getAllPodNumbers() {
        int count = 12;
        if (!mDemoModeOn) {
            if (mBaseType == ActivatorCommands.FCBaseType6Pod) {
                count = 6;
            } else if (mBaseType == ActivatorCommands.FCBaseTypeFC5) {
                count = 5;
            }
        }
        List<Integer> pods = new ArrayList<>();
        for (int pod = 1; pod <= count; pod++) {
            pods.add(pod);
        }
        return pods;
    }

    /**
     * The registered pods; every pod of the demo base.
     */
    @Override
    public List<Integer> getActivePodNumbers() {
        if (mDemoModeOn) {
            return getAllPodNumbers();
        }
        List<Integer> pods = new ArrayList<>();
        for (int pod = 1; pod <= 12; pod++) {
            if (isSet(mPods, 1 << (pod - 1))) {
                pods.add(pod);
            }
        }
        return pods;
    }

    /**
     * Polls the base for its registered devices (0x29).
     */
    @Override
    public void requestActivePods() {
        if (!mDemoModeOn) {
            readFP(ActivatorCommands.STM2APP_CMD_PP_REGISTRATION_IND);
        }
    }

    @Override
    public boolean isPodDevice(int deviceId) {
        return deviceId >= ActivatorCommands.FCButtonPod1 && deviceId <= ActivatorCommands.FCButtonPod12;
    }

    @Override
    public boolean isMicDevice(int deviceId) {
        return deviceId == ActivatorCommands.FCButtonFM1 || deviceId == ActivatorCommands.FCButtonFM2;
    }

    /**
     * Pods and mics; in demo mode all of them are registered.
     */
    @Override
    public boolean isRegisteredDevice(int deviceId) {
        if (!isPodDevice(deviceId) && !isMicDevice(deviceId)) {
            return false;
        }
        return mDemoModeOn || isSet(mPods, 1 << (deviceId - 1));
    }

    @Override
    public String getNameForDevice(int deviceId, Resources res) {
        if (isPodDevice(deviceId)) {
            return res.getString(R.string.device_pod, deviceId);
        }
        switch (deviceId) {
            case ActivatorCommands.FCButtonFM1:
                return res.getString(R.string.device_mic1);
            case ActivatorCommands.FCButtonFM2:
                return res.getString(R.string.device_mic2);
            case ActivatorCommands.FCButtonMCA:
                return res.getString(R.string.device_mca);
            default:
                return "";
        }
    }

    //endregion

    //region **************************************** registration

    /**
     * Sends {0x02, 0x11, slot, 0} and opens the registration window; the base answers with 0x2C.
     */
    @Override
    public void startRegisteringDevice(int deviceId) {
        int slot = registrationSlot(deviceId);
        if (slot < 0) {
            return;
        }
        writeFP(0x11, slot, 0);
        mRegistrationHandler.removeCallbacks(mRegistrationTimeout);
        mRegistering = true;
        mRegistrationStart = SystemClock.elapsedRealtime();
        mRegistrationHandler.postDelayed(mRegistrationTimeout, REGISTRATION_WINDOW_MS);
        post(ActivatorInterfaceObservers.Method.REGISTRATION_STARTED);
    }

    /**
     * Milliseconds left in the registration window, 0 when none is open.
     */
    @Override
    public long getRegistrationTimeRemaining() {
        if (!mRegistering) {
            return 0;
        }
        return Math.max(0, mRegistrationStart + REGISTRATION_WINDOW_MS - SystemClock.elapsedRealtime());
    }

    @Override
    public void registrationTimedOut() {
        mRegistering = false;
        mRegistrationHandler.removeCallbacks(mRegistrationTimeout);
        post(ActivatorInterfaceObservers.Method.REGISTRATION_TIMED_OUT);
    }

    //endregion

    //region **************************************** mics and teacher

    @Override
    public int getTeacher() {
        return mTeacher;
    }

    @Override
    public int getOtherTeacher() {
        return mTeacher == 1 ? 2 : 1;
    }

    @Override
    public int getCoach() {
        return mCoach;
    }

    @Override
    public boolean isCoach() {
        return mCoach != 0 && mCoach == mTeacher;
    }

    @Override
    public boolean isOtherMuted() {
        return otherRemote.mute;
    }

    @Override
    public boolean getMute() {
        return thisRemote.mute;
    }

    public boolean getFM1Present() {
        return mFM1Present;
    }

    public boolean getFM2Present() {
        return mFM2Present;
    }

    //endregion

    //region **************************************** volumes

    /**
     * The ear level of this phone's mic.
     */
    public int getHeadsetVolume() {
        return mTeacher == 2 ? mFm2EarVolume : mFm1EarVolume;
    }

    public int getFm1MicVolume() {
        return mFm1MicVolume;
    }

    public int getFm2MicVolume() {
        return mFm2MicVolume;
    }

    public int getActivePodVolume() {
        return mActivePodVolume;
    }

    public int getAudioInVolume() {
        return mAudioInVolume;
    }

    public int getActivateMicVolume() {
        return mACTMicVolume;
    }

    public int getAuxInVolume() {
        return mACTAuxInVolume;
    }

    public int getAuxOutVolume() {
        return mACTAuxOutVolume;
    }

    public int getToneVolume() {
        return mACTToneVolume;
    }

    public void setVolumeForHeadset(int vol) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setVolumeForHeadset(vol, 0, 0);
        } else {
            int ear = (vol & 0x0F) << 4;
            writeVolumes(mTeacher == 2 ? 0 : ear, mTeacher == 2 ? ear : 0, 0, 0);
        }
    }

    public void setVolumeForMic1(int vol) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setVolumeForHeadset(0, vol, 0);
        } else {
            writeVolumes(vol & 0x0F, 0, 0, 0);
        }
    }

    public void setVolumeForMic2(int vol) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setVolumeForHeadset(0, 0, vol);
        } else {
            writeVolumes(0, vol & 0x0F, 0, 0);
        }
    }

    @Override
    public void setVolumeForActivePod(int vol) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setVolumeForActivePod(vol);
        } else {
            writeVolumes(0, 0, vol & 0x0F, 0);
        }
    }

    @Override
    public void setVolumeForAudioIn(int vol) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setVolumeForAudioIn(vol);
        } else {
            writeVolumes(0, 0, 0, vol);
        }
    }

    public void setVolumeForAuxIn(int vol) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setVolumeForAuxIn(vol);
        } else {
            writeActivatorVolume(ActivatorCommands.BLE_CMD_APP2PP_SET_PP_AUXIN_VOL, vol);
        }
    }

    public void setVolumeForAuxOut(int vol) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setVolumeForAuxOut(vol);
        } else {
            writeActivatorVolume(ActivatorCommands.BLE_CMD_APP2PP_SET_AUXOUT_VOL, vol);
        }
    }

    public void setVolumeForTone(int vol) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setVolumeForTone(vol);
        } else {
            writeActivatorVolume(ActivatorCommands.BLE_CMD_APP2PP_SET_TONE_VOL, vol);
        }
    }

    public void setVolumeForActivateMic(int vol) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setVolumeForMic(vol);
        } else {
            writeActivatorVolume(ActivatorCommands.BLE_CMD_APP2PP_SET_MIC_VOL, vol);
        }
    }

    /**
     * The four activator volumes, in the order of the 0x32 report: aux in, aux out, tone and
     * activate mic.
     */
    @Override
    public void setActivatorVolumes(int auxIn, int auxOut, int tone, int mic) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setActivatorVolumes(auxIn, auxOut, tone, mic);
        } else {
            writeActivatorVolume(ActivatorCommands.BLE_CMD_APP2PP_SET_PP_AUXIN_VOL, auxIn);
            writeActivatorVolume(ActivatorCommands.BLE_CMD_APP2PP_SET_AUXOUT_VOL, auxOut);
            writeActivatorVolume(ActivatorCommands.BLE_CMD_APP2PP_SET_TONE_VOL, tone);
            writeActivatorVolume(ActivatorCommands.BLE_CMD_APP2PP_SET_MIC_VOL, mic);
        }
    }

    /**
     * Restores the FC*DefaultGain volumes.
     */
    @Override
    public void setDefaults() {
        if (mDemoModeOn) {
            ActivatorDemoManager demo = ActivatorDemoManager.getInstance();
            demo.setVolumeForHeadset(ActivatorCommands.FCEarPieceDefaultGain,
                    ActivatorCommands.FCFlexMicDefaultGain, ActivatorCommands.FCFlexMicDefaultGain);
            demo.setVolumeForActivePod(ActivatorCommands.FCPodDefaultGain);
            demo.setVolumeForAudioIn(ActivatorCommands.FCAudioInDefaultGain);
        } else {
            int mic = (ActivatorCommands.FCEarPieceDefaultGain << 4) | ActivatorCommands.FCFlexMicDefaultGain;
            writeVolumes(mic, mic, ActivatorCommands.FCPodDefaultGain, ActivatorCommands.FCAudioInDefaultGain);
        }
        setActivatorVolumes(ActivatorCommands.FCAuxInDefaultGain, ActivatorCommands.FCAuxOutDefaultGain,
                ActivatorCommands.FCToneDefaultGain, ActivatorCommands.FCActivateMicDefaultGain);
    }

    /**
     * Ends in a 0x2A report. May run on any thread: the demo base exists by then, since demo mode
     * starts on the main thread.
     */
    @Override
    public void requestVolumes() {
        if (mDemoModeOn) {
            // Levels below 1 keep the demo's values, so this only resends its report.
            ActivatorDemoManager.getInstance().setVolumeForHeadset(0, 0, 0);
        } else {
            readFP(ActivatorCommands.STM2APP_CMD_VOLUME_IND);
        }
    }

    /**
     * Ends in a 0x32 report.
     */
    @Override
    public void requestVolumesExt() {
        if (mDemoModeOn) {
            // The demo has no plain resend: setting the known activate mic level sends the report.
            ActivatorDemoManager.getInstance().setVolumeForMic(mACTMicVolume);
        } else {
            writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR,
                    new byte[]{(byte) ActivatorCommands.BLE_CMD_APP2PP_GET_PP_VOL});
        }
    }

    //endregion

    //region **************************************** base settings and features

    /**
     * Asks for the 0x2B and 0x8B reports. The Kotlin class replaces this for Dandelion.
     */
    protected void requestBaseSettings() {
        if (mDemoModeOn) {
            // Setting the known values makes the demo resend both reports.
            ActivatorDemoManager demo = ActivatorDemoManager.getInstance();
            demo.setSleepMode(mSleepMode);
            demo.setRREnabled(mRREnabled);
        } else {
            readFP(ActivatorCommands.STM2APP_CMD_BASE_SETTING_IND);
            readFP(ActivatorCommands.BLE_CMD_FP2APP_EXT_FEATURE_IND);
        }
    }

    @Override
    public void requestBaseStatus() {
        if (!mDemoModeOn) {
            readFP(ActivatorCommands.STM2APP_CMD_BASE_STATUS_IND);
        }
    }

    /**
     * {0x02, 0x11, 21 on / 20 off, 0}.
     */
    @Override
    public void setTeacherCall(boolean isOn) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setTeacherCall(isOn);
        } else {
            writeFP(0x11, isOn ? ActivatorCommands.RCA_CALL_TEACHER_ON : ActivatorCommands.RCA_CALL_TEACHER_OFF, 0);
        }
    }

    public boolean getTeacherCall() {
        return mTeacherCall;
    }

    @Override
    public void setTeacherToTeacher(boolean isOn) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setTeacherToTeacher(isOn);
        } else {
            writeBaseSetting(0x20, isOn);
        }
    }

    @Override
    public boolean getTeacherToTeacher() {
        return mTeacherToTeacher;
    }

    @Override
    public void setSleepMode(boolean enable) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setSleepMode(enable);
        } else {
            writeBaseSetting(0x40, enable);
        }
    }

    public boolean getSleepMode() {
        return mSleepMode;
    }

    @Override
    public void setInputPriority(boolean enable) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setInputPriority(enable);
        } else {
            writeBaseSetting(0x80, enable);
        }
    }

    public boolean getInputPriority() {
        return mInputPriority;
    }

    @Override
    public void setBaseRecordOut(boolean record) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setBaseRecordOut(record);
        } else {
            writeExtendedFeature(0x01, record);
        }
    }

    public boolean getRecordOut() {
        return mRecordOut;
    }

    /**
     * Line level when on, mic level when off.
     */
    public void setBaseRecordOutLine(boolean enable) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setBaseRecordOutLine(enable);
        } else {
            writeExtendedFeature(0x02, enable);
        }
    }

    public boolean getRecordOutLine() {
        return mRecordOutLine;
    }

    @Override
    public void setWhisperModeEnabled(boolean enable) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setWhisperModeEnabled(enable);
        } else {
            writeExtendedFeature(0x04, enable);
        }
    }

    @Override
    public boolean getWhisperModeEnabled() {
        return mWhisperModeEnabled;
    }

    @Override
    public void setTeacherTracker(boolean enableListen) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setTeacherTracker(enableListen);
        } else {
            writeExtendedFeature(0x20, enableListen);
        }
    }

    public boolean getTeacherTracker() {
        return mTeacherTracker;
    }

    @Override
    public void setMiniPodPowerLock(boolean enableLock) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setMiniPodPowerLock(enableLock);
        } else {
            writeExtendedFeature(0x40, enableLock);
        }
    }

    public boolean getMiniPodPowerLock() {
        return mMiniPodLock;
    }

    public void setRREnabled(boolean enable) {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().setRREnabled(enable);
        } else {
            writeExtendedFeature(0x80, enable);
        }
    }

    @Override
    public boolean getRREnabled() {
        return mRREnabled;
    }

    /**
     * The demo base has no external mic detection, so nothing happens in demo mode.
     */
    public void setFm1ExtMicDetection(boolean enable) {
        if (!mDemoModeOn) {
            writeFP(ActivatorCommands.BLE_CMD_FP2APP_EXT_FEATURE_IND, extendedFeatureBits(),
                    withBit(extendedSettingBits(), 0x08, enable));
        }
    }

    public boolean getFm1ExtMicDetections() {
        return mFm1ExtMicDetection;
    }

    public void setFm2ExtMicDetection(boolean enable) {
        if (!mDemoModeOn) {
            writeFP(ActivatorCommands.BLE_CMD_FP2APP_EXT_FEATURE_IND, extendedFeatureBits(),
                    withBit(extendedSettingBits(), 0x10, enable));
        }
    }

    public boolean getFm2ExtMicDetections() {
        return mFm2ExtMicDetection;
    }

    //endregion

    //region **************************************** whisper mode

    /**
     * DISABLED while whisper mode is off, COACH while this mic coaches, TEACHER while the other
     * one does, else ENABLED.
     */
    @Override
    public WhisperModeState getWhisperModeState() {
        if (!mWhisperModeEnabled) {
            return WhisperModeState.DISABLED;
        }
        if (mCoach == 0) {
            return WhisperModeState.ENABLED;
        }
        return mCoach == mTeacher ? WhisperModeState.COACH : WhisperModeState.TEACHER;
    }

    /**
     * The whisper button: starts whispering from this mic, or stops it. The base is sent a request
     * in the 0x8C layout, {0x02, 0x8C, b1}; the demo base grants it at once.
     */
    @Override
    public void toggleWhisperMode() {
        if (!mWhisperModeEnabled) {
            return;
        }
        boolean whispering = mCoach != 0;
        if (mDemoModeOn) {
            ActivatorCommands.WHISPER_COACH_STATUS status = whispering
                    ? ActivatorCommands.WHISPER_COACH_STATUS.NOT_ACTIVATED
                    : (mTeacher == 2 ? ActivatorCommands.WHISPER_COACH_STATUS.M2_WHISPERS
                    : ActivatorCommands.WHISPER_COACH_STATUS.M1_WHISPERS);
            ActivatorDemoManager.getInstance().sendCoachStatus(true, status);
        } else {
            ActivatorCommands.WHISPER_COACH_STATUS status = whispering
                    ? ActivatorCommands.WHISPER_COACH_STATUS.NOT_ACTIVATED
                    : (mTeacher == 2 ? ActivatorCommands.WHISPER_COACH_STATUS.M2_REQUESTS
                    : ActivatorCommands.WHISPER_COACH_STATUS.M1_REQUESTS);
            writeFP(ActivatorCommands.BLE_CMD_FP2APP_COACH_STATUS_IND, 0x01 | (status.toBits() << 4));
        }
    }

    //endregion

    //region **************************************** versions

    /**
     * Asks for the 0x89 and 0x8A reports; the demo base sends them at once.
     */
    @Override
    public void requestVersions() {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().requestVersions();
        } else {
            readFP(ActivatorCommands.BLE_CMD_FP2APP_SW_VERSION_IND);
            readFP(ActivatorCommands.BLE_CMD_FP2APP_SW_VERSION_IND_2);
        }
    }

    @Override
    public String getBaseVersion() {
        return mBaseVersion;
    }

    @Override
    public String getActivatorVersion() {
        return mActivatorVersion;
    }

    @Override
    public String getMic1Version() {
        return mMic1Version;
    }

    @Override
    public String getMic2Version() {
        return mMic2Version;
    }

    /**
     * Twelve entries, index i for pod i + 1; null where no version is known.
     */
    @Override
    public String[] getPodVersion() {
        return mPodVersions.clone();
    }

    //endregion

    //region **************************************** demo mode

    @Override
    public boolean isDemoModeOn() {
        return mDemoModeOn;
    }

    @Override
    public boolean isDemoMessagesOn() {
        return mDemoModeOn && mDemoMessagesOn;
    }

    @Override
    public void stopDemoMessages() {
        mDemoMessagesOn = false;
    }

    /**
     * The demo base stands in for a 12-pod base with both mics; this phone is mic 1. Runs on the
     * main thread: the demo base's first use needs its Looper.
     */
    @Override
    public void setupForDemo() {
        mDemoModeOn = true;
        mDemoMessagesOn = true;
        mBaseType = ActivatorCommands.FCBaseType12PodLaguna;
        mTeacher = 1;
        mFM1Present = true;
        mFM2Present = true;
        micInBase = false;
        setState(FcConnectionState.Ready);
        ActivatorDemoManager.getInstance().startDemoMode();
        // The demo base answers at once, so every screen has versions, volumes and settings.
        wakeup();
    }

    /**
     * Stops the demo base and forgets what it reported; the link then starts from the state the
     * Bluetooth adapter and the pairing give.
     */
    @Override
    public void setupForEndDemo() {
        if (mDemoModeOn) {
            ActivatorDemoManager.getInstance().endDemoMode();
        }
        mDemoModeOn = false;
        mDemoMessagesOn = false;
        clearBaseState();
        if (!checkBluetoothAvailable()) {
            setState(FcConnectionState.BLEPoweredOff);
        } else {
            setState(getPairedToACT() ? FcConnectionState.NotConnected : FcConnectionState.NotPaired);
        }
    }

    //endregion

    //region **************************************** tutorial

    /**
     * The tutorial does not start when its file gives no entry.
     */
    @Override
    public void startTutorialMode(Activity activity) {
        ActivatorTutorialManager tutorial = ActivatorTutorialManager.getInstance();
        tutorial.startTutorialMode(activity);
        if (getCurrentTutorialEntry() == null) {
            tutorial.stopTutorialMode();
        }
    }

    @Override
    public boolean isTutorialModeOn() {
        return ActivatorTutorialManager.getInstance().isTutorialModeOn();
    }

    @Override
    public void stopTutorialMode() {
        ActivatorTutorialManager.getInstance().stopTutorialMode();
    }

    @Override
    public void setupTutorialState() {
    }

    /**
     * Null when the tutorial file could not be read or is empty.
     */
    @Override
    public TutorialEntry getCurrentTutorialEntry() {
        try {
            return ActivatorTutorialManager.getInstance().getCurrentEntry();
        } catch (NullPointerException | IndexOutOfBoundsException e) {
            Log.d(TAG, "getCurrentTutorialEntry: no tutorial content");
            return null;
        }
    }

    /**
     * Null at the end of the tutorial.
     */
    @Override
    public TutorialEntry getNextTutorialEntry() {
        try {
            return ActivatorTutorialManager.getInstance().getNextEntry();
        } catch (NullPointerException e) {
            Log.d(TAG, "getNextTutorialEntry: no tutorial content");
            return null;
        }
    }

    //endregion

    //region **************************************** remote recording, record and playback

    /**
     * RR payload for the other phone, through the base: {0x90, length, payload...}.
     */
    @Override
    public void sendBytesToOtherDevice(byte[] data) {
        if (data == null || data.length == 0) {
            return;
        }
        byte[] frame = new byte[data.length + 2];
        frame[0] = (byte) ActivatorCommands.BLE_CMD_OTHER_BT_IND;
        frame[1] = (byte) data.length;
        System.arraycopy(data, 0, frame, 2, data.length);
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR, frame);
    }

    /**
     * Enters or leaves remote recording as master, with the default media button's type.
     */
    @Override
    public void startStopRemoteRecording(boolean isStart) {
        if (isStart != RRManager.getRRModeMaster()) {
            String button = Prefs.getInstance().getDefaultMediaButton();
            MediaUtils.MediaType type = Prefs.PREFS_AUDIO_BUTTON.equals(button) ? MediaUtils.MediaType.AUDIO
                    : Prefs.PREFS_PHOTO_BUTTON.equals(button) ? MediaUtils.MediaType.PHOTO
                    : MediaUtils.MediaType.VIDEO;
            RRManager.toggleRRMode(type);
        }
    }

    @Override
    public boolean isRRRecordingOnOtherDevice() {
        return RRManager.getRRModeMaster() && otherMicIsRecording();
    }

    @Override
    public void setRecording(boolean enable) {
        mRecording = enable;
    }

    @Override
    public void setPaused(boolean enable) {
        mPaused = enable;
    }

    @Override
    public void setPlayback(boolean enable) {
        mPlayback = enable;
    }

    @Override
    public boolean isInRecordMode() {
        return mRecording;
    }

    @Override
    public boolean isInPlaybackMode() {
        return mPlayback;
    }

    @Override
    public void clearRecordPlaybackFlag() {
        mRecording = false;
        mPaused = false;
        mPlayback = false;
    }

    @Override
    public void logRecordPlaybackStatus() {
        Log.d(TAG, "record " + mRecording + " paused " + mPaused + " playback " + mPlayback
                + ", base: recording by " + mRecordingBy + " playback by " + mPlaybackBy);
    }

    @Override
    public boolean otherMicIsRecording() {
        return mRecordingBy != ActivatorCommands.ACTRecordingStopped && mRecordingBy != mTeacher;
    }

    @Override
    public boolean otherMicIsPlayingback() {
        return mPlaybackBy != ActivatorCommands.ACTPlaybackStopped && mPlaybackBy != mTeacher;
    }

    //endregion

    //region **************************************** Bluetooth audio (HFP, A2DP)

    private final BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener() {
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            if (profile == BluetoothProfile.HEADSET) {
                mHeadsetProxy = (BluetoothHeadset) proxy;
            } else if (profile == BluetoothProfile.A2DP) {
                mA2dpProxy = (BluetoothA2dp) proxy;
            }
        }

        @Override
        public void onServiceDisconnected(int profile) {
            if (profile == BluetoothProfile.HEADSET) {
                mHeadsetProxy = null;
            } else if (profile == BluetoothProfile.A2DP) {
                mA2dpProxy = null;
            }
        }
    };

    @Override
    public BluetoothHeadset getHeadsetProxy() {
        return mHeadsetProxy;
    }

    @Override
    public BluetoothA2dp getA2dpProxy() {
        return mA2dpProxy;
    }

    /**
     * Asks for the headset and A2DP proxies.
     */
    @Override
    public void setupHFP() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || mContext == null) {
            return;
        }
        try {
            adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.HEADSET);
            adapter.getProfileProxy(mContext, mProfileListener, BluetoothProfile.A2DP);
        } catch (SecurityException e) {
            Log.e(TAG, "setupHFP: " + e.getMessage());
        }
    }

    @Override
    public void releaseHFP() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            if (mHeadsetProxy != null) {
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, mHeadsetProxy);
            }
            if (mA2dpProxy != null) {
                adapter.closeProfileProxy(BluetoothProfile.A2DP, mA2dpProxy);
            }
        }
        mHeadsetProxy = null;
        mA2dpProxy = null;
    }

    /**
     * Asks the base to open its audio path to the phone: {0x34, 1}.
     */
    @Override
    public void connectBTAudio() {
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR,
                new byte[]{(byte) ActivatorCommands.BLE_CMD_APP2PP_SET_AUDIOPATH, 1});
    }

    /**
     * Asks the base to close its audio path: {0x34, 0}.
     */
    @Override
    public void disconnectBTAudio() {
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR,
                new byte[]{(byte) ActivatorCommands.BLE_CMD_APP2PP_SET_AUDIOPATH, 0});
    }

    @Override
    public void setConnectedBTAudio(boolean connected) {
        if (connected != mConnectedBTAudio) {
            mConnectedBTAudio = connected;
            post(connected ? ActivatorInterfaceObservers.Method.BT_AUDIO_CONNECTED
                    : ActivatorInterfaceObservers.Method.BT_AUDIO_DISCONNECTED);
        }
    }

    @Override
    public boolean isConnectedBTAudio() {
        return mConnectedBTAudio;
    }

    @Override
    public boolean isBT2AudioModeLaptop() {
        return mBT2AudioModeLaptop;
    }

    @Override
    public void notifySocAudioConnected() {
        post(ActivatorInterfaceObservers.Method.SOC_AUDIO_CONNECTED);
    }

    @Override
    public void notifySocAudioDisconnected() {
        post(ActivatorInterfaceObservers.Method.SOC_AUDIO_DISCONNECTED);
    }

    /**
     * The name of the headset device connected to the phone, "" when none.
     */
    @Override
    public String getAudioDeviceName() {
        try {
            if (mHeadsetProxy != null) {
                List<BluetoothDevice> devices = mHeadsetProxy.getConnectedDevices();
                if (!devices.isEmpty() && devices.get(0).getName() != null) {
                    return devices.get(0).getName();
                }
            }
        } catch (SecurityException e) {
            Log.e(TAG, "getAudioDeviceName: " + e.getMessage());
        }
        return "";
    }

    /**
     * The station is the audio device the base connects as.
     */
    @Override
    public String getStationId() {
        return getAudioDeviceName();
    }

    @Override
    public String getPairedDeviceNameString() {
        return Prefs.getInstance().getPairedACT_ID_String();
    }

    //endregion

    //region **************************************** BLE link
    // Scan, connect, GATT and pairing. The link's work runs on the
    // main thread: the scan and GATT callbacks post it to mLinkHandler.

    /**
     * The characteristics by *_ATTR id: FROM_MPA 1, TO_MPA 2, DATA 3, CONF 4, CHAR5 5.
     */
    private static final UUID[] ATTR_UUIDS = {null, ActivatorCommands.ACTIVATOR_FROM_MPA_UUID,
            ActivatorCommands.ACTIVATOR_TO_MPA_UUID, ActivatorCommands.ACTIVATOR_DATA_UUID,
            ActivatorCommands.ACTIVATOR_CONF_UUID, ActivatorCommands.ACTIVATOR_CHAR5_UUID};
    private static final long RSSI_PERIOD_MS = 5000;

    private final Handler mLinkHandler = new Handler(Looper.getMainLooper());
    private BluetoothGatt mGatt;
    /**
     * The IEEE MAC the base advertises, six bytes.
     */
    private int[] mBaseMac;
    /**
     * GATT operations run one at a time: {characteristic or descriptor, value}, a null value
     * reads the characteristic.
     */
    private final ArrayDeque<Object[]> mGattQueue = new ArrayDeque<>();
    private boolean mGattBusy;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, final ScanResult result) {
            mLinkHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleScanResult(result);
                }
            });
        }
    };

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
            onLink(gatt, new Runnable() {
                @Override
                public void run() {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        setState(FcConnectionState.Connected);
                        gatt.discoverServices();
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        linkLost();
                    }
                }
            });
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
            onLink(gatt, new Runnable() {
                @Override
                public void run() {
                    BluetoothGattService service = gatt.getService(ActivatorCommands.ACTIVATOR_SERVICES_UUID);
                    BluetoothGattCharacteristic char5 = service == null ? null
                            : service.getCharacteristic(ActivatorCommands.ACTIVATOR_CHAR5_UUID);
                    if (char5 == null) {
                        Log.d(TAG, "onServicesDiscovered: not an activator");
                        disconnect(false);
                    } else {
                        enqueue(char5, null);
                    }
                }
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            final byte[] value = characteristic.getValue() == null ? null : characteristic.getValue().clone();
            onLink(gatt, new Runnable() {
                @Override
                public void run() {
                    identifyBase(value);
                    nextGattOp(true);
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            gattOpDone(gatt);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            gattOpDone(gatt);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final byte[] value = characteristic.getValue().clone();
            onLink(gatt, new Runnable() {
                @Override
                public void run() {
                    p_handleDataActivatorFromACT(value);
                }
            });
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            Log.d(TAG, "rssi " + rssi + (rssi < ActivatorCommands.RSSI_THRESHOLD_LOW ? " (weak)" : ""));
        }
    };

    /**
     * Runs a GATT callback's work on the main thread, unless its link was closed meanwhile.
     */
    private void onLink(final BluetoothGatt gatt, final Runnable work) {
        mLinkHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gatt != mGatt) {
                    return;
                }
                try {
                    work.run();
                } catch (SecurityException e) {
                    Log.e(TAG, "BLE link: " + e.getMessage());
                }
            }
        });
    }

    private void gattOpDone(BluetoothGatt gatt) {
        onLink(gatt, new Runnable() {
            @Override
            public void run() {
                nextGattOp(true);
            }
        });
    }

    private synchronized void enqueue(Object target, byte[] value) {
        mGattQueue.add(new Object[]{target, value});
        nextGattOp(false);
    }

    /**
     * Starts the next queued operation unless one is running; done is true when one completed.
     */
    private synchronized void nextGattOp(boolean done) {
        if (done) {
            mGattBusy = false;
        }
        while (!mGattBusy && mGatt != null && !mGattQueue.isEmpty()) {
            Object[] op = mGattQueue.poll();
            try {
                if (op[0] instanceof BluetoothGattDescriptor) {
                    ((BluetoothGattDescriptor) op[0]).setValue((byte[]) op[1]);
                    mGattBusy = mGatt.writeDescriptor((BluetoothGattDescriptor) op[0]);
                } else if (op[1] == null) {
                    mGattBusy = mGatt.readCharacteristic((BluetoothGattCharacteristic) op[0]);
                } else {
                    ((BluetoothGattCharacteristic) op[0]).setValue((byte[]) op[1]);
                    mGattBusy = mGatt.writeCharacteristic((BluetoothGattCharacteristic) op[0]);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "nextGattOp: " + e.getMessage());
            }
        }
    }

    /**
     * The base's advertisement, parsed by hand: in the manufacturer-specific AD structure (type
     * 0xFF) byte 2 is the one-byte company id 0xAA, byte 3 the mode and bytes 4-9 the IEEE MAC.
     * Returns {mode, mac0..mac5} without the optional ZigBee key bit, or null for another device.
     */
    private static int[] parseAdvertisement(byte[] record) {
        for (int i = 0; record != null && i + 1 < record.length && record[i] != 0; i += (record[i] & 0xFF) + 1) {
            int length = record[i] & 0xFF;
            if ((record[i + 1] & 0xFF) == ActivatorCommands.HCI_LE_ADVERTISING_REPORT_DATA_TYPE_MANUFACTURER_SPECIFIC
                    && length >= ActivatorCommands.OFFSET_ADV_IEEE_MAC_ADDR + 5 && i + length < record.length
                    && (record[i + ActivatorCommands.OFFSET_ADV_COMPANY_ID] & 0xFF) == ActivatorCommands.LST_ADV_COMPANY_ID) {
                int[] adv = new int[7];
                adv[0] = record[i + ActivatorCommands.OFFSET_ADV_MODE] & 0xFF & ~ActivatorCommands.MI01_ZIGBEE_KEY_MODE_BIT;
                for (int k = 0; k < 6; k++) {
                    adv[1 + k] = record[i + ActivatorCommands.OFFSET_ADV_IEEE_MAC_ADDR + k] & 0xFF;
                }
                return adv;
            }
        }
        return null;
    }

    /**
     * Not paired, the first base near the phone that advertises pairing mode is connected to;
     * paired, the paired base advertising normal mode.
     */
    private void handleScanResult(ScanResult result) {
        int[] adv = result.getScanRecord() == null ? null : parseAdvertisement(result.getScanRecord().getBytes());
        if (!mScanning || adv == null) {
            return;
        }
        Prefs prefs = Prefs.getInstance();
        int[] mac = Arrays.copyOfRange(adv, 1, 7);
        boolean wanted = getPairedToACT()
                ? adv[0] == ActivatorCommands.LST_ADV_MODE_NORMAL && Arrays.equals(mac, new int[]{
                        prefs.getPairedACT_ID0(), prefs.getPairedACT_ID1(), prefs.getPairedACT_ID2(),
                        prefs.getPairedACT_ID3(), prefs.getPairedACT_ID4(), prefs.getPairedACT_ID5()})
                : adv[0] == ActivatorCommands.LST_ADV_MODE_PAIRING && result.getRssi() >= ActivatorCommands.RSSI_THRESHOLD_LOW;
        if (!wanted) {
            return;
        }
        stopScanning();
        mBaseMac = mac;
        StringBuilder id = new StringBuilder();
        for (int b : mac) {
            id.append(id.length() > 0 ? ":" : "").append(String.format("%02X", b));
        }
        setBTdeviceID(id.toString());
        try {
            mGatt = result.getDevice().connectGatt(mContext, false, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } catch (SecurityException e) {
            Log.e(TAG, "connect: " + e.getMessage());
        }
    }

    /**
     * CHAR5: byte 0 the base model, byte 1 the base type. A paired base then sends its reports;
     * BT_CONNECTED tells the activity, which offers a base it is not paired with for pairing.
     */
    private void identifyBase(byte[] value) {
        if (value != null && value.length >= 2) {
            mBaseModel = value[0];
            mBaseType = value[1] & 0xFF;
        }
        if (getPairedToACT()) {
            subscribe();
        }
        post(ActivatorInterfaceObservers.Method.BT_CONNECTED);
    }

    /**
     * Enables the notifications of each notifying characteristic through its 0x2902 descriptor,
     * then asks for the base's status ({0x30}): its first report makes the link Ready.
     */
    private void subscribe() {
        for (BluetoothGattCharacteristic c : mGatt.getService(ActivatorCommands.ACTIVATOR_SERVICES_UUID).getCharacteristics()) {
            BluetoothGattDescriptor cccd = c.getDescriptor(ActivatorCommands.ACTIVATOR_CLIENT_UUID);
            if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0 && cccd != null
                    && mGatt.setCharacteristicNotification(c, true)) {
                enqueue(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }
        }
        setState(FcConnectionState.WaitingForPodInfo);
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR,
                new byte[]{(byte) ActivatorCommands.BLE_CMD_APP2PP_GET_PP_STATUS});
    }

    /**
     * The link dropped: while Bluetooth is on the base is looked for again.
     */
    private void linkLost() {
        closeLink();
        setState(getPairedToACT() ? FcConnectionState.NotConnected : FcConnectionState.NotPaired);
        post(ActivatorInterfaceObservers.Method.BT_DISCONNECTED);
        if (checkBluetoothAvailable()) {
            startScanning();
        }
    }

    private void closeLink() {
        stopScanning();
        readPeriodicalyRssiValue(false);
        BluetoothGatt gatt;
        synchronized (this) {
            mGattQueue.clear();
            mGattBusy = false;
            gatt = mGatt;
            mGatt = null;
        }
        if (gatt != null) {
            try {
                gatt.disconnect();
                gatt.close();
            } catch (SecurityException e) {
                Log.e(TAG, "closeLink: " + e.getMessage());
            }
        }
    }

    private static BluetoothLeScanner leScanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter == null ? null : adapter.getBluetoothLeScanner();
    }

    /**
     * The default Bluetooth adapter exists and is on.
     */
    @Override
    public boolean checkBluetoothAvailable() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            return adapter != null && adapter.isEnabled();
        } catch (SecurityException e) {
            Log.e(TAG, "checkBluetoothAvailable: " + e.getMessage());
            return false;
        }
    }

    /**
     * BluetoothAdapter.STATE_* from the adapter's broadcast. On: BT_TURNED_ON, and the activity
     * starts the link. Off: the link is closed.
     */
    @Override
    public void handleBluetoothStateChange(int state) {
        if (state == BluetoothAdapter.STATE_ON) {
            setupHFP();
            post(ActivatorInterfaceObservers.Method.BT_TURNED_ON);
        } else if (state == BluetoothAdapter.STATE_OFF) {
            releaseHFP();
            closeLink();
            setState(FcConnectionState.BLEPoweredOff);
        }
    }

    @Override
    public boolean isConnected() {
        return !mDemoModeOn && mState.ordinal() >= FcConnectionState.Connected.ordinal();
    }

    @Override
    public boolean isScanning() {
        return mScanning;
    }

    /**
     * Scans with no filter: the advertisements are parsed by hand (handleScanResult).
     */
    @Override
    public void startScanning() {
        BluetoothLeScanner scanner = leScanner();
        if (mDemoModeOn || mScanning || scanner == null) {
            return;
        }
        try {
            scanner.startScan(mScanCallback);
            mScanning = true;
            setState(FcConnectionState.Scanning);
        } catch (SecurityException e) {
            Log.e(TAG, "startScanning: " + e.getMessage());
        }
    }

    @Override
    public void stopScanning() {
        BluetoothLeScanner scanner = leScanner();
        if (mScanning && scanner != null) {
            try {
                scanner.stopScan(mScanCallback);
            } catch (SecurityException e) {
                Log.e(TAG, "stopScanning: " + e.getMessage());
            }
        }
        mScanning = false;
    }

    /**
     * Scans for the paired base, which is connected to when found. True when the scan runs.
     */
    @Override
    public boolean reconnect() {
        if (getPairedToACT()) {
            startScanning();
        }
        return mScanning;
    }

    /**
     * Closes the link and keeps the pairing, whatever isMakingSwitchOver says.
     */
    @Override
    public void disconnect(boolean isMakingSwitchOver) {
        boolean connected = isConnected();
        closeLink();
        if (connected) {
            setState(getPairedToACT() ? FcConnectionState.NotConnected : FcConnectionState.NotPaired);
        }
    }

    /**
     * Unpairs and resets the application: APP2STM_CMD_CONF_DEL_LINK_KEY deletes the link key on the
     * base, then the pairing is forgotten and the link closed.
     */
    @Override
    public void unpairDevice() {
        writeDataToACT(ActivatorCommands.ACTIVATOR_CONF_ATTR,
                new byte[]{(byte) ActivatorCommands.APP2STM_CMD_CONF_DEL_LINK_KEY});
        Prefs.getInstance().clearPairing();
        closeLink();
        setState(FcConnectionState.NotPaired);
    }

    /**
     * APP2STM_CMD_CONF_START_PAIR_MODE on the one-byte CONF characteristic of the base the link
     * reached; the pairing is saved with the base's MAC and its reports subscribed.
     */
    @Override
    public void startPairingMode() {
        if (!isConnected() || mGatt == null) {
            return;
        }
        writeDataToACT(ActivatorCommands.ACTIVATOR_CONF_ATTR,
                new byte[]{(byte) ActivatorCommands.APP2STM_CMD_CONF_START_PAIR_MODE});
        Prefs.getInstance().savePairing(mBTdeviceID, mBaseMac[0], mBaseMac[1], mBaseMac[2], mBaseMac[3],
                mBaseMac[4], mBaseMac[5]);
        subscribe();
    }

    @Override
    public boolean getPairedToACT() {
        return Prefs.getInstance().isAppPairedToACT();
    }

    @Override
    public String getBTdeviceID() {
        return mBTdeviceID;
    }

    @Override
    public void setBTdeviceID(String mBTdeviceID) {
        this.mBTdeviceID = mBTdeviceID == null ? "" : mBTdeviceID;
    }

    private final Runnable mRssiReader = new Runnable() {
        @Override
        public void run() {
            try {
                if (mGatt != null && mGatt.readRemoteRssi()) {
                    mLinkHandler.postDelayed(this, RSSI_PERIOD_MS);
                }
            } catch (SecurityException e) {
                Log.e(TAG, "readRemoteRssi: " + e.getMessage());
            }
        }
    };

    /**
     * Reads the link's RSSI every RSSI_PERIOD_MS while enabled; the log tells a weak link.
     */
    @Override
    public void readPeriodicalyRssiValue(boolean enable) {
        mLinkHandler.removeCallbacks(mRssiReader);
        if (enable) {
            mLinkHandler.post(mRssiReader);
        }
    }

    @Override
    public void startSixPodBaseInitialReponseTimer() {
        Log.d(TAG, "startSixPodBaseInitialReponseTimer: no BLE link yet");
    }

    @Override
    public void p_DebugBT() {
        Log.d(TAG, "state " + mState + " scanning " + mScanning + " demo " + mDemoModeOn
                + " paired " + getPairedToACT() + " device " + mBTdeviceID);
    }

    /**
     * Writes the whole frame to the characteristic whose *_ATTR id is attrId (the Kotlin class
     * passes ACTIVATOR_TO_MPA_ATTR). Nothing is sent in demo mode or without a link.
     */
    @Override
    public void writeDataToACT(int attrId, byte[] data) {
        BluetoothGatt gatt = mGatt;
        BluetoothGattService service = gatt == null ? null : gatt.getService(ActivatorCommands.ACTIVATOR_SERVICES_UUID);
        BluetoothGattCharacteristic characteristic = service == null || attrId < 1 || attrId >= ATTR_UUIDS.length
                ? null : service.getCharacteristic(ATTR_UUIDS[attrId]);
        if (mDemoModeOn || !isConnected() || characteristic == null) {
            Log.d(TAG, "writeDataToACT: not sent (" + (mDemoModeOn ? "demo" : "not connected") + ") "
                    + toHex(data));
            return;
        }
        enqueue(characteristic, data);
    }

    //endregion
}
