/*
 * Simulates an activator device for demo mode by keeping its own pod, class, mute, volume and
 * feature state and, after each change, building a byte report in the device's format that it
 * hands to ActivatorManager.getInstance().p_handleDataActivatorFromACT as if the hardware had sent
 * it. Button presses go through handleButtonPress, which updates the selection and toggles, then
 * sends an LED report. A newly selected pod is flashed by a Handler that reposts one Runnable
 * every 100 ms. Each setter stores its value and resends the whole matching report: volume,
 * extended volume, base features or extended features.
 */
package com.melnelia.activate;

import android.os.Handler;

import com.melnelia.sharedlib.ActivatorCommands;
import com.melnelia.sharedlib.ActivatorManager;

/**
 * Helper for Activator Demo: fakes the activator for demo mode by feeding
 * generated reports to the ActivatorManager.
 */
public class ActivatorDemoManager {

    /**
     * Shared instance, created on the first getInstance call.
     */
    private static ActivatorDemoManager sManager;
    /**
     * Bound to the Looper of the thread that creates the instance; every flash step runs on that
     * thread.
     */
    private Handler flashHandler;
    /**
     * Holds the pressed pod button code, or 0 for no pod; sendLedsForPod lights a pod LED only for
     * values 1 to 12.
     */
    private int selectedPod;
    /**
     * Wall-clock milliseconds of the last new pod selection, 0 when none; a class press within
     * 2000 ms of it keeps the pod.
     */
    private long podSelectTime;
    /**
     * Gains start at the ActivatorCommands defaults set in init; the FM ear and mic gains are sent
     * as 4-bit nibbles.
     */
    private int fm1MicVolume;
    private int fm1EarVolume;
    private int fm2MicVolume;
    private int fm2EarVolume;
    private int activePodVolume;
    private int audioInVolume;
    private int auxInVolume;
    private int auxOutVolume;
    private int toneVolume;
    private int micVolume;
    /**
     * Counts the steps of the current flash run; flashSelectedPod resets it to 0.
     */
    private int flashCount;
    private boolean classOn;
    private boolean muteOn;
    /**
     * Feature flags start false and are reported in the base or extended feature bytes.
     */
    private boolean mSleepMode;
    private boolean mInputPriority;
    private boolean mTeacherCall;
    private boolean mTeacherToTeacher;
    private boolean mMiniPodPowerLock;
    private boolean mTeacherTracker;
    private boolean mRREnabled;
    private boolean mRecordOut;
    private boolean mRecordOutLine;
    private boolean mWhisperModeEnabled;

    /**
     * Milliseconds between flash steps.
     */
    private static final long FLASH_INTERVAL = 100;

    private ActivatorDemoManager() {
        init();
    }

    /**
     * The first call creates the instance, and with it the Handler, so it must happen on a thread
     * that has a Looper.
     */
    public static ActivatorDemoManager getInstance() {
        if (sManager == null) {
            sManager = new ActivatorDemoManager();
        }
        return sManager;
    }

    /**
     * new Handler() with no arguments throws if the calling thread has no Looper; the pod, class
     * and mute state keep their default 0 and false.
     */
    private void init() {
        flashHandler = new Handler();
        fm1MicVolume = ActivatorCommands.FCFlexMicDefaultGain;
        fm1EarVolume = ActivatorCommands.FCEarPieceDefaultGain;
        fm2MicVolume = ActivatorCommands.FCFlexMicDefaultGain;
        fm2EarVolume = ActivatorCommands.FCEarPieceDefaultGain;
        activePodVolume = ActivatorCommands.FCPodDefaultGain;
        audioInVolume = ActivatorCommands.FCAudioInDefaultGain;
        auxInVolume = ActivatorCommands.FCAuxInDefaultGain;
        auxOutVolume = ActivatorCommands.FCAuxOutDefaultGain;
        toneVolume = ActivatorCommands.FCToneDefaultGain;
        micVolume = ActivatorCommands.FCActivateMicDefaultGain;
    }

    /**
     * Pushes the current LED state so the display matches the simulated device.
     */
    void startDemoMode() {
        sendLedsForPod(selectedPod);
    }

    /**
     * Only stops a pending flash; all state is kept for the next demo session.
     */
    void endDemoMode() {
        cancelFlash();
    }

    /**
     * Takes one button code per call; it returns true only when the pressed pod was already
     * selected, and false for every other button.
     */
    boolean handleButtonPress(int buttons) {
        boolean currentClassState = false;
        boolean samePodPressed = false;
        boolean flashMe = false;
        // Volume buttons change only fm1EarVolume and send a volume report, not an LED report.
        if ((buttons == ActivatorCommands.FCButtonVolumeUp) || (buttons == ActivatorCommands.FCButtonVolumeDown)) {
            if (buttons == ActivatorCommands.FCButtonVolumeUp) {
                // Volume up (from 1 to 9)
                if (fm1EarVolume < ActivatorCommands.FCEarPieceMaxGain) {
                    ++fm1EarVolume;
                }
            }
            if (buttons == ActivatorCommands.FCButtonVolumeDown) {
                // Volume down (from 1 to 9)
                if (fm1EarVolume > ActivatorCommands.FCMinGain) {
                    --fm1EarVolume;
                }
            }
            sendVolumes();
        } else {
            // Any code from FCButtonPod1 to FCButtonPod12 inclusive counts as a pod press.
            if ((buttons >= ActivatorCommands.FCButtonPod1) && (buttons <= ActivatorCommands.FCButtonPod12)) {
                // Recorded before the selection changes; it becomes the return value for pod
                // buttons.
                samePodPressed = selectedPod == buttons;
                if (selectedPod != buttons) {
                    // Selected a different pod, reset
                    selectedPod = buttons;
                    // Starts the 2000 ms window in which a class press keeps this pod selected.
                    podSelectTime = System.currentTimeMillis();
                    classOn = false;
                    flashMe = true;
                } else {
                    // Same pod pressed again: leave class first, otherwise deselect the pod
                    if (classOn) {
                        classOn = false;
                    } else {
                        selectedPod = 0;
                        podSelectTime = 0;
                    }
                }
            }
            // Example: pod 3 is selected, class is off and class is pressed 1500 ms later, so
            // classOn turns on and pod 3 stays; pressed 3000 ms later, classOn turns on and the
            // pod is cleared, putting the whole class in.
            if (buttons == ActivatorCommands.FCButtonClass) {
                currentClassState = classOn;
                // Class button
                if (!currentClassState || (selectedPod == 0)) {
                    classOn = !currentClassState;
                    // When podSelectTime is 0 this difference is large, so recentlySelected is
                    // false.
                    long timeSinceSelect = System.currentTimeMillis() - podSelectTime;
                    boolean recentlySelected = timeSinceSelect < 2000;
                    if (!(recentlySelected && (selectedPod != 0))) {
                        if (classOn) {
                            // Only reset if turning classOn on
                            selectedPod = 0;
                            podSelectTime = 0;
                        }
                    }
                } else {
                    // Class already on with a pod selected, move back to no pod selected
                    selectedPod = 0;
                    podSelectTime = 0;
                    // samePodPressed is false for the class button, so this branch returns false.
                    currentClassState = samePodPressed;
                }
            } else {
                currentClassState = samePodPressed;
            }
            if (buttons == ActivatorCommands.FCButtonMute) {
                muteOn = !muteOn;
            }
            if (buttons == ActivatorCommands.FCButtonTeacher2Teacher) {
                mTeacherToTeacher = !mTeacherToTeacher;
            }
            // Send updated bits and flash a newly selected pod.
            sendLedsForPod(selectedPod);
            if (flashMe) {
                flashSelectedPod();
            }
        }
        return currentClassState;
    }

    /**
     * Puts a pod in class directly, without a flash and without touching podSelectTime.
     */
    void setupPodToClass(int podValue) {
        selectedPod = podValue;
        classOn = true;
        sendLedsForPod(selectedPod);
    }

    /**
     * Removes any pending step so that only one run is active, resets the count and schedules the
     * first step 100 ms later.
     */
    private void flashSelectedPod() {
        cancelFlash();
        flashCount = 0;
        flashHandler.removeCallbacks(updateFlashTask);
        flashHandler.postDelayed(updateFlashTask, FLASH_INTERVAL);
    }

    /**
     * A single Runnable instance, so removeCallbacks can find and drop the pending post.
     */
    private final Runnable updateFlashTask = new Runnable(){
        @Override
        public void run() {
            flash();
        }
    };

    /**
     * Example: counts 1 and 3 send pod 0 (pod LED off, with mute, class and T2T bits kept), and
     * counts 2 and 4 light the pod. At count 4 the run stops with the pod lit, about 400 ms after
     * it began.
     */
    private void flash() {
        ++flashCount;
        if ((flashCount & 0x01) == 0) {
            sendLedsForPod(selectedPod);
        } else {
            sendLedsForPod(0);
        }
        if (flashCount == 4) {
            cancelFlash();
        } else {
            flashHandler.postDelayed(updateFlashTask, FLASH_INTERVAL);
        }

    }

    private void cancelFlash() {
        flashHandler.removeCallbacks(updateFlashTask);
    }

    /**
     * A pod of 0 or one outside 1 to 12 lights no pod LED; mute and class go in the first word and
     * T2T in the second.
     */
    private void sendLedsForPod(int pod) {
        // Pods 1-6 use the first LED word, pods 7-12 the second one
        int ledBits = 0;
        int ledBits2 = 0;
        switch (pod) {
            case 1:
                ledBits |= ActivatorCommands.RSA_LED_POD1_GREEN;
                break;
            case 2:
                ledBits |= ActivatorCommands.RSA_LED_POD2_GREEN;
                break;
            case 3:
                ledBits |= ActivatorCommands.RSA_LED_POD3_GREEN;
                break;
            case 4:
                ledBits |= ActivatorCommands.RSA_LED_POD4_GREEN;
                break;
            case 5:
                ledBits |= ActivatorCommands.RSA_LED_POD5_GREEN;
                break;
            case 6:
                ledBits |= ActivatorCommands.RSA_LED_POD6_GREEN;
                break;
            case 7:
                ledBits2 |= ActivatorCommands.RSA_LED_POD7_GREEN;
                break;
            case 8:
                ledBits2 |= ActivatorCommands.RSA_LED_POD8_GREEN;
                break;
            case 9:
                ledBits2 |= ActivatorCommands.RSA_LED_POD9_GREEN;
                break;
            case 10:
                ledBits2 |= ActivatorCommands.RSA_LED_POD10_GREEN;
                break;
            case 11:
                ledBits2 |= ActivatorCommands.RSA_LED_POD11_GREEN;
                break;
            case 12:
                ledBits2 |= ActivatorCommands.RSA_LED_POD12_GREEN;
                break;
        }

        if (muteOn) {
            ledBits |= ActivatorCommands.RSA_LED_HS_MUTE;
        }
        if (mTeacherToTeacher) {
            ledBits2 |= ActivatorCommands.RSA_LED_HS_HS;
        }
        // Class LED
        if (classOn) {
            ledBits |= ActivatorCommands.RSA_LED_ALL;
        }
        // Layout: command byte, then each 16-bit word written twice with the low byte first, then
        // a trailing 0, for 10 bytes in all.
        byte[] message = { (byte)ActivatorCommands.STM2APP_CMD_RF4CE_REC_DATA_IND,
                (byte)(ledBits & 0xff), (byte)((ledBits >> 8) & 0xff),
                (byte)(ledBits & 0xff), (byte)((ledBits >> 8) & 0xff),
                (byte)(ledBits2 & 0xff), (byte)((ledBits2 >> 8) & 0xff),
                (byte)(ledBits2 & 0xff), (byte)((ledBits2 >> 8) & 0xff), 0};
        ActivatorManager.getInstance().p_handleDataActivatorFromACT(message);
    }

    /**
     * A value below 1 leaves that gain unchanged, and ear1 sets both FM ear gains; there is no
     * upper bound check here.
     */
    void setVolumeForHeadset(int ear1, int mic1, int mic2) {
        // always sync both
        if (ear1 >= 1) {
            fm2EarVolume = ear1;
            fm1EarVolume = ear1;
        }
        if (mic1 >= 1) {
            fm1MicVolume = mic1;
        }
        if (mic2 >= 1) {
            fm2MicVolume = mic2;
        }
        sendVolumes();
    }

    /**
     * Not range-checked; sendVolumes keeps only its low 4 bits.
     */
    void setVolumeForActivePod(int active) {
        activePodVolume = active;
        sendVolumes();
    }

    /**
     * Sent as a full byte, not as a nibble.
     */
    void setVolumeForAudioIn(int in) {
        audioInVolume = in;
        sendVolumes();
    }
    void setVolumeForAuxIn(int auxIn) {
        auxInVolume = auxIn;
        sendExtVolumes();
    }

    void setVolumeForAuxOut(int auxOut) {
        auxOutVolume = auxOut;
        sendExtVolumes();
    }

    void setVolumeForTone(int tone) {
        toneVolume = tone;
        sendExtVolumes();
    }

    void setVolumeForMic(int mic) {
        micVolume = mic;
        sendExtVolumes();
    }

    /**
     * Byte 1 packs the FM1 ear gain in the high nibble and the FM1 mic gain in the low one; for
     * example, ear 5 and mic 3 give 0x53, and a gain of 17 is masked to 1. Byte 2 does the same
     * for FM2.
     */
    private void sendVolumes() {
        byte[] message = {(byte)ActivatorCommands.STM2APP_CMD_VOLUME_IND,
                (byte)((fm1EarVolume & 0x0f) << 4 | (fm1MicVolume & 0x0f)),
                (byte)((fm2EarVolume & 0x0f) << 4 | (fm2MicVolume & 0x0f)),
                (byte)(activePodVolume & 0x0f| 0x00),
                (byte)audioInVolume, 0, 0, 0, 0, 0};
        ActivatorManager.getInstance().p_handleDataActivatorFromACT(message);
    }

    /**
     * Sets all four gains and then sends a single report.
     */
    void setActivatorVolumes(int auxIn, int auxOut, int tone, int mic) {
        auxInVolume = auxIn;
        auxOutVolume = auxOut;
        toneVolume = tone;
        micVolume = mic;
        sendExtVolumes();
    }

    /**
     * Each gain is cut to its low 8 bits.
     */
    private void sendExtVolumes() {
        byte[] message = {(byte)ActivatorCommands.BLE_CMD_PP2APP_PP_VOL_IND,
                (byte)(auxInVolume & 0xff), (byte)(auxOutVolume & 0xff),
                (byte)(toneVolume & 0xff), (byte)(micVolume & 0xff),
                // Unused
                0, 0, 0, 0, 0};
        ActivatorManager.getInstance().p_handleDataActivatorFromACT(message);
    }

    /// Extended Features start
    void setMiniPodPowerLock(boolean locked) {
        mMiniPodPowerLock = locked;
        sendExtendedFeatures();
    }
    public void setRREnabled(boolean enabled) {
        mRREnabled = enabled;
        sendExtendedFeatures();
    }
    void setTeacherTracker(boolean enabled) {
        mTeacherTracker = enabled;
        sendExtendedFeatures();
    }
    /// Extended Features end

    /// Base Features Start
    void setTeacherCall(boolean enabled) {
        mTeacherCall = enabled;
        sendBaseFeatures();
    }

    /**
     * T2T and whisper exclude each other: enabling T2T clears whisper, while disabling it leaves
     * whisper as it was. Both reports are sent because the T2T bit appears in each.
     */
    void setTeacherToTeacher(boolean enabled) {
        mTeacherToTeacher = enabled;
        // turn off whisper mode since T2T and Whisper can't be on at the same time
        mWhisperModeEnabled &= !enabled;
        sendBaseFeatures();
        sendExtendedFeatures();
    }

    void setSleepMode(boolean enabled) {
        mSleepMode = enabled;
        sendBaseFeatures();
    }

    void setInputPriority(boolean enabled) {
        mInputPriority = enabled;
        sendBaseFeatures();
    }
    /// Base Features END

    private void sendBaseFeatures() {
        // Byte 1 always carries 0x08, and the flags are ORed into the high bits; for example,
        // teacher call plus sleep gives 0x58.
        byte[] message = {(byte)ActivatorCommands.STM2APP_CMD_BASE_SETTING_IND, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        // activator bit 4
        message[1] |= mTeacherCall ? 0x10 : 0x00;
        // activator bit 5
        message[1] |= mTeacherToTeacher ? 0x20 : 0x00;
        // activator bit 6
        message[1] |= mSleepMode ? 0x40 : 0x00;
        // activator bit 7
        message[1] |= mInputPriority ? 0x80 : 0x00;
        ActivatorManager.getInstance().p_handleDataActivatorFromACT(message);
    }

    /**
     * Mirrors setTeacherToTeacher: enabling whisper clears T2T. It also sends a coach status of
     * NOT_ACTIVATED, with active equal to the new setting.
     */
    void setWhisperModeEnabled(boolean enabled) {
        mWhisperModeEnabled = enabled;
        mTeacherToTeacher &= !enabled;
        sendBaseFeatures();
        sendExtendedFeatures();
        sendCoachStatus(enabled, ActivatorCommands.WHISPER_COACH_STATUS.NOT_ACTIVATED);
    }

    private void sendExtendedFeatures() {
        // A 2-byte report whose bits are 0x01 record out, 0x02 record out line, 0x04 whisper, 0x08
        // T2T, 0x20 teacher tracker, 0x40 power lock and 0x80 RR; 0x10 is never set.
        byte[] message = {(byte)ActivatorCommands.BLE_CMD_FP2APP_EXT_FEATURE_IND, (byte) (mRecordOut ? 0x01 : 0x00)};
        message[1] |= mRecordOutLine ? 0x02 : 0x00;
        // Whisper mode
        message[1] |= mWhisperModeEnabled ? 0x04 : 0x00;
        message[1] |= mTeacherToTeacher ? 0x08 : 0x00;
        // Teacher tracker
        message[1] |= mTeacherTracker ? 0x20 : 0x00;
        // Mini pod power lock
        message[1] |= mMiniPodPowerLock ? 0x40 : 0x00;
        message[1] |= mRREnabled ? 0x80 : 0x00;
        ActivatorManager.getInstance().p_handleDataActivatorFromACT(message);
    }

    void sendCoachStatus(boolean active, ActivatorCommands.WHISPER_COACH_STATUS coachStatus) {
        byte[] message = {(byte)ActivatorCommands.BLE_CMD_FP2APP_COACH_STATUS_IND, (byte) (active ? 0x01 : 0x00)};
        // Bit 0 is the active flag and the status bits start at bit 4; for example, active with
        // status bits 2 gives 0x21.
        message[1] |= coachStatus.toBits() << 4;
        ActivatorManager.getInstance().p_handleDataActivatorFromACT(message);
    }

    public boolean getMute() {
        return muteOn;
    }

    void setBaseRecordOut(boolean enabled) {
        mRecordOut = enabled;
        sendExtendedFeatures();
    }

    void setBaseRecordOutLine(boolean enabled) {
        mRecordOutLine = enabled;
        sendExtendedFeatures();
    }

    /**
     * Answers at once with two fixed 17-byte version reports that carry the same payload. The one
     * array is sent, then has its command byte and payload rewritten for the second report, and is
     * sent again.
     */
    void requestVersions() {
        byte[] message = {(byte)ActivatorCommands.BLE_CMD_FP2APP_SW_VERSION_IND, 0x04, 0x51, 0x04, 0x51, 0x04, 0x51, 0x04, 0x51, 0x04, 0x51, 0x04, 0x51, 0x04, 0x51, 0x04, 0x51};
        ActivatorManager.getInstance().p_handleDataActivatorFromACT(message);
        message[0] = (byte)ActivatorCommands.BLE_CMD_FP2APP_SW_VERSION_IND_2;
        message[1] = 0x04;
        message[2] = 0x51;
        message[3] = 0x04;
        message[4] = 0x51;
        message[5] = 0x04;
        message[6] = 0x51;
        message[7] = 0x04;
        message[8] = 0x51;
        message[9] = 0x04;
        message[10] = 0x51;
        message[11] = 0x04;
        message[12] = 0x51;
        message[13] = 0x04;
        message[14] = 0x51;
        message[15] = 0x04;
        message[16] = 0x51;
        ActivatorManager.getInstance().p_handleDataActivatorFromACT(message);
    }
}
