/*
 * Adapts the inherited activator manager to a base whose baseType is FCBaseTypeDandelion, and
 * defers to the superclass for other base types. Incoming packets enter through
 * p_handleDataActivatorFromACT, which picks a parser by the first byte. The parsers write
 * inherited settings and volume fields, the private registered and calling pod lists, and
 * thisRemote/otherRemote, then notify ActivatorInterfaceObservers. Button presses, registration
 * and settings requests are turned into short byte frames sent through writeDataToACT on
 * ACTIVATOR_TO_MPA_ATTR. The button-state getters only read what the last parsed packets stored,
 * so they lag until the base answers.
 */
package com.melnelia.activate

import android.content.Context
import android.util.Log

import com.melnelia.sharedlib.ActivatorCommands
import com.melnelia.sharedlib.ActivatorInterfaceObservers
import com.melnelia.sharedlib.ActivatorManager
import com.melnelia.sharedlib.types.FcButtonState
import com.melnelia.sharedlib.types.FcConnectionState

import kotlin.experimental.and

/**
 * isDandelion reads baseType on every call, so each override chooses its path per call; a change
 * of base type needs no new instance.
 */
class DandelionActivateActivatorManager(context: Context) : ActivateActivatorManager(context)
{

    /**
     * These three flags are written only by parsePodsBytes, from bits 6 and 7 of its first byte
     * and bit 0 of its second, and are read by isRegisteredDevice; they stay false until a pod
     * status packet arrives.
     */
    private var isM1Registered = false
    private var isM2Registered = false
    private var isMCARegistered = false
    /**
     * This first byte selects the FC6 base status parser before isDandelion is checked, so that
     * packet is parsed for every base type.
     */
    private val STM2APP_CMD_FC6_BASE_STATUS_IND = 0x2E
    /**
     * Replaced with a new ascending list by each parsePodsBytes call, never changed in place. A
     * list already handed out by getActivePodNumbers therefore keeps the older contents.
     */
    private var registeredPods = ArrayList<Int>()
    /**
     * Cleared and refilled in place from bytes 5 and 6 of each FM status packet. That parser is
     * reached only on the Dandelion path, so for other bases the list stays empty.
     */
    private var callingPods = ArrayList<Int>()

    /**
     * FCBaseTypeDandelion selects the Dandelion protocol for most overrides here.
     */
    val isDandelion: Boolean
        get() = baseType == ActivatorCommands.FCBaseTypeDandelion

    /**
     * On Dandelion the button shows when thisRemote has any pod id above 0, or else only in COACH
     * or TEACHER whisper state. Example: activePods {0} in another state gives false; other base
     * types always give true.
     */
    override fun shouldShowMuteButton(): Boolean {
        if (isDandelion) {
            // Pod 0 comes from podIdToInt when the mic is on no known pod. sendKeyToBaseDandelion
            // also puts raw key codes such as 0x10 here, and those count as above 0.
            for (podId in thisRemote.activePods) {
                if (podId > 0)
                    return true
            }
            return whisperModeState == WhisperModeState.COACH ||
                   whisperModeState == WhisperModeState.TEACHER
        }
        return true
    }

    override fun startRegisteringDevice(deviceId: Int) {
        if (isDandelion) {
            // Branches are tried in order: 1..12 first, then the FM1, FM2 and MCA button ids. Any
            // other id yields -1, and nothing is sent.
            val b = when (deviceId) {
                1 -> ActivatorCommands.RCA_REGISTER_POD1
                2 -> ActivatorCommands.RCA_REGISTER_POD2
                3 -> ActivatorCommands.RCA_REGISTER_POD3
                4 -> ActivatorCommands.RCA_REGISTER_POD4
                5 -> ActivatorCommands.RCA_REGISTER_POD5
                6 -> ActivatorCommands.RCA_REGISTER_POD6
                7 -> ActivatorCommands.RCA_REGISTER_POD7
                8 -> ActivatorCommands.RCA_REGISTER_POD8
                9 -> ActivatorCommands.RCA_REGISTER_POD9
                10 -> ActivatorCommands.RCA_REGISTER_POD10
                11 -> ActivatorCommands.RCA_REGISTER_POD11
                12 -> ActivatorCommands.RCA_REGISTER_POD12
                ActivatorCommands.FCButtonFM1 -> ActivatorCommands.RCA_REGISTER_FM1
                ActivatorCommands.FCButtonFM2 -> ActivatorCommands.RCA_REGISTER_FM2
                ActivatorCommands.FCButtonMCA -> ActivatorCommands.RCA_REGISTER_MCA
                else -> -1
            }

            if (b != -1) {
                // Four-byte frame with 0x02, 0x11, the register code cut to its low byte, and
                // 0x00. clearPodCallTeacherIndication uses the same two leading bytes.
                val data =
                    byteArrayOf(0x02.toByte(), 0x11.toByte(), b.toByte(), 0x00.toByte())
                writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR, data)
            }
        } else {
            super.startRegisteringDevice(deviceId)
        }
    }

    override fun p_handleDataActivatorFromACT(data: ByteArray) {
        // Each parser reads fixed byte positions without checking data.size, so a packet shorter
        // than its layout throws ArrayIndexOutOfBoundsException. This dispatcher also reads
        // data[0] without a size check.
        if (data[0] == STM2APP_CMD_FC6_BASE_STATUS_IND.toByte())
            parseSTM2APP_CMD_FC6_BASE_STATUS_IND(data)
        else if (isDandelion) {
            if ((data[0] and 0xFF.toByte()) == ActivatorCommands.BLE_CMD_FP2APP_EXT_FEATURE_IND.toByte()) {
                // Byte 1 goes to the inherited extended-feature handler. Byte 2 is handled here
                // only when the packet has a third byte, so a two-byte packet skips it.
                p_handleExtendedFeatures(data[1])
                // TODO check if supported
                if (isDandelion) {
                    // Extended base settings
                    if (data.size > 2) {
                        handleExtendedFeaturesDandelion(data[2])
                    }
                }
            }
            else if ((data[0] and 0xFF.toByte()) == ActivatorCommands.BLE_CMD_FP2APP_EXT_FEATURE_IND.toByte())
                parseBLE_CMD_FP2APP_EXT_FEATURE_IND(data)
            else if ((data[0] and 0xFF.toByte()) == ActivatorCommands.STM2APP_CMD_PP_SYNC_STATUS_IND.toByte())
                // The sync status packet carries the registered pods and both settings bytes, so
                // one packet refreshes pods and base settings together.
                parseSTM2APP_CMD_PP_SYNC_STATUS_IND(data)
            else if ((data[0] and 0xFF.toByte()) == ActivatorCommands.BLE_CMD_PP2APP_PP_STATUS_IND.toByte())
                parseBLE_CMD_PP2APP_PP_STATUS_IND(data)
            else if ((data[0] and 0xFF.toByte()) == ActivatorCommands.STM2APP_CMD_FM_STATUS_IND.toByte())
                parseSTM2APP_CMD_FM_STATUS_IND(data)
            else
                super.p_handleDataActivatorFromACT(data)
        } else {
            super.p_handleDataActivatorFromACT(data)
        }
    }

    /**
     * Demo mode hands the press to the demo manager and returns its result. Otherwise, a manager
     * that is not ready returns false. The Dandelion path returns false unless it defers to super.
     */
    override fun handleButtonPress(id: Int): Boolean {
        if (isDemoModeOn()) {
            return ActivatorDemoManager.getInstance().handleButtonPress(id)
        } else if (isReady()) {
            if (isDandelion) {
                // key follows three rules: any value of 0 or more is sent through
                // sendKeyToBaseDandelion, -1 passes the press to super, and -2 means a frame was
                // already written here.
                var key = -1
                // User presses a pod button
                if (id in 1..12) {
                    // A press on the pod that thisRemote already holds sends 0x10; any other pod
                    // sends its own number, 1 to 12.
                    if (thisRemote.activePods.contains(id)) {
                        // Mute
                        key = 0x10
                    } else {
                        // Regular key press
                        key = id
                    }
                } else if (id == ActivatorCommands.FCButtonClass) {
                    // Teacher/CoachButton
                    if (callingPods.isNotEmpty()) {
                        // key stays -1 on this branch, so after clearing the indication the press
                        // is also passed to super.handleButtonPress.
                        clearPodCallTeacherIndication()
                    } else if (otherRemote.isCalling)
                    // Call Teacher
                        key = 0x31
                    else
                        key = 0x10
                } else if (id == ActivatorCommands.FCButtonTeacher2Teacher) {
                    // Mic2Mic
                    key = 0x30
                } else if (id == ActivatorCommands.FCButtonMute) {
                    // Mic Mute
                    key = if (thisRemote.activePods.contains(1)) {
                        // The first active pod from 1 to 12 wins. Muted gives 0x10 plus the pod
                        // and unmuted gives the pod alone. Example: activePods {3} and mute true
                        // gives key 0x13.
                        if (thisRemote.mute) 0x11 else 0x01
                    } else if (thisRemote.activePods.contains(2)) {
                        if (thisRemote.mute) 0x12 else 0x02
                    } else if (thisRemote.activePods.contains(3)) {
                        if (thisRemote.mute) 0x13 else 0x03
                    } else if (thisRemote.activePods.contains(4)) {
                        if (thisRemote.mute) 0x14 else 0x04
                    } else if (thisRemote.activePods.contains(5)) {
                        if (thisRemote.mute) 0x15 else 0x05
                    } else if (thisRemote.activePods.contains(6)) {
                        if (thisRemote.mute) 0x16 else 0x06
                    } else if (thisRemote.activePods.contains(7)) {
                        if (thisRemote.mute) 0x17 else 0x07
                    } else if (thisRemote.activePods.contains(8)) {
                        if (thisRemote.mute) 0x18 else 0x08
                    } else if (thisRemote.activePods.contains(9)) {
                        if (thisRemote.mute) 0x19 else 0x09
                    } else if (thisRemote.activePods.contains(10)) {
                        if (thisRemote.mute) 0x1A else 0x0A
                    } else if (thisRemote.activePods.contains(11)) {
                        if (thisRemote.mute) 0x1B else 0x0B
                    } else if (thisRemote.activePods.contains(12)) {
                        if (thisRemote.mute) 0x1C else 0x0C
                    } else if (whisperModeState == WhisperModeState.COACH ||
                               whisperModeState == WhisperModeState.TEACHER) {
                        // With no pod and in coach or teacher whisper state, a three-byte frame is
                        // written directly: 0x06 when muted, else 0x07. The branch yields -2, so
                        // nothing else is sent.
                        val b = if (thisRemote.mute) 0x06.toByte() else 0x07.toByte()
                        val data = byteArrayOf(0x02.toByte(), 0x13.toByte(), b)
                        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR, data)
                        -2
                    } else {
                        -1
                    }
                }

                // After a key is sent, thisRemote.activePods holds the raw key until the next FM
                // status packet rebuilds thisRemote. Example: key 0x10 leaves activePods {16}.
                if (key > -1) {
                    sendKeyToBaseDandelion(key)
                } else if (key == -1) {
                    return super.handleButtonPress(id)
                }
            } else {
                return super.handleButtonPress(id)
            }
        }

        return false
    }

    /**
     * Pods 1 to 12 map to keys 0x21 to 0x2C, so pod 10 sends 0x2A. Other ids produce the 0xFF
     * sentinel and send nothing; demo mode or another base type goes to super.
     */
    override fun setupPodToClass(id: Int) {
        if (isDandelion && !isDemoModeOn()) {
            val b = when (id) {
                1 -> 0x21.toByte()
                2 -> 0x22.toByte()
                3 -> 0x23.toByte()
                4 -> 0x24.toByte()
                5 -> 0x25.toByte()
                6 -> 0x26.toByte()
                7 -> 0x27.toByte()
                8 -> 0x28.toByte()
                9 -> 0x29.toByte()
                10 -> 0x2A.toByte()
                11 -> 0x2B.toByte()
                12 -> 0x2C.toByte()
                else -> (-1).toByte()
            }
            // Because of sendKeyToBaseDandelion, thisRemote.activePods becomes the key itself, for
            // example {0x23} for pod 3, until the next FM status packet.
            if (b != (-1).toByte()) {
                sendKeyToBaseDandelion(b.toInt())
            }
        } else {
            super.setupPodToClass(id)
        }
    }

    /**
     * Pods 1 to 12 are looked up in registeredPods, and FM1, FM2 and MCA use the flags from
     * parsePodsBytes. Any other id is false, and every id is false before the first pod status
     * packet.
     */
    override fun isRegisteredDevice(deviceId: Int): Boolean {
        return if (isDandelion) {
            when(deviceId) {
                1 -> registeredPods.contains(1)
                2 -> registeredPods.contains(2)
                3 -> registeredPods.contains(3)
                4 -> registeredPods.contains(4)
                5 -> registeredPods.contains(5)
                6 -> registeredPods.contains(6)
                7 -> registeredPods.contains(7)
                8 -> registeredPods.contains(8)
                9 -> registeredPods.contains(9)
                10 -> registeredPods.contains(10)
                11 -> registeredPods.contains(11)
                12 -> registeredPods.contains(12)
                ActivatorCommands.FCButtonFM1 -> isM1Registered
                ActivatorCommands.FCButtonFM2 -> isM2Registered
                ActivatorCommands.FCButtonMCA -> isMCARegistered
                else -> false
            }
        } else {
            super.isRegisteredDevice(deviceId)
        }
    }

    override fun requestBaseSettings() {
        if (isDandelion) {
            // Five-byte settings request: 0x01, 0x8B and three zero bytes. Nothing is stored here;
            // settings change only when the reply is parsed.
            val data = byteArrayOf(1.toByte(), 0x8B.toByte(), 0, 0, 0)
            writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR, data)
        } else {
            super.requestBaseSettings()
        }
    }

    override fun getActivePodNumbers(): List<Int> {
        return if (isDandelion) {
            // Returns the registered pods, not thisRemote.activePods. The caller gets the field's
            // current list object, which later packets replace rather than modify.
            registeredPods
        } else {
            super.getActivePodNumbers()
        }
    }

    override fun getPodButtonState(id: Int): FcButtonState {
        // A pod in callingPods shows CALLING on every base type. Since that list fills only on the
        // Dandelion path, other bases always reach super.
        return if (callingPods.contains(id)) {
            FcButtonState.CALLING
        } else {
            super.getPodButtonState(id)
        }
    }

    override fun p_handleWhisperCoachStatus(data: Byte) {
        // The inherited handler runs first, so the whisper mode and coach fields are current
        // before they are read below.
        super.p_handleWhisperCoachStatus(data)

        // A coach is muted unless the status names the teacher's mic as whispering: M1_WHISPERS
        // for teacher 1, M2_WHISPERS for teacher 2. Any other teacher value leaves mute unchanged.
        if (mWhisperModeEnabled && isCoach) {
            if (teacher == 1) {
                thisRemote.mute = mWhisperCoachStatus != ActivatorCommands.WHISPER_COACH_STATUS.M1_WHISPERS
            } else if (teacher == 2) {
                thisRemote.mute = mWhisperCoachStatus != ActivatorCommands.WHISPER_COACH_STATUS.M2_WHISPERS
            }
        }
    }


    /**
     * Returns UNKNOWN while not ready. The class, mic-to-mic and mute buttons have fixed rules
     * below; every other id goes through getPodButtonState.
     */
    override fun getStateForButton(id: Int): FcButtonState {
        var state = FcButtonState.UNKNOWN
        if (isReady()) {
            state = when (id) {
                ActivatorCommands.FCButtonClass -> {
                    // Teacher button
                    val showShadow = mTeacherTracker && otherRemote.classSpeaker
                    // A coach colours the class button from the other remote, and the teacher from
                    // its own. Example: tracker on, other remote speaking to class, this teacher
                    // not speaking gives GRAY_WITH_SHADOW.
                    val remoteSide = if (isCoach()) otherRemote else thisRemote
                    if (showShadow) {
                        // Show animated shadow
                        if (remoteSide.classSpeaker) FcButtonState.GREEN_WITH_SHADOW else FcButtonState.GRAY_WITH_SHADOW
                    } else {
                        // Show steady
                        if (remoteSide.classSpeaker) FcButtonState.GREEN else FcButtonState.GRAY
                    }
                }
                ActivatorCommands.FCButtonTeacher2Teacher -> {
                    // Mic 2 Mic
                    if (thisRemote.isCalling || otherRemote.isCalling) {
                        // A call started from either side shows CALLING, which outranks the
                        // mic2mic colour.
                        FcButtonState.CALLING
                    } else {
                        if (thisRemote.mic2mic) FcButtonState.GREEN else FcButtonState.GRAY
                    }
                }
                ActivatorCommands.FCButtonMute -> {
                    // Mic button
                    if (thisRemote.mute) FcButtonState.RED else FcButtonState.GRAY
                }
                else -> {
                    // Pod ids reach getPodButtonState, which returns CALLING for a pod in
                    // callingPods and otherwise the inherited state.
                    getPodButtonState(id)
                }
            }
        }
        return state
    }

    /**
     * Byte layout: bit 0 is teacher call, bit 2 input priority, bit 3 FM1 and bit 4 FM2 external
     * mic detection; bit 1 and bits 5 to 7 are not read. Example: 0x09 sets teacher call and FM1
     * detection and clears the rest.
     */
    private fun handleExtendedFeaturesDandelion(data: Byte) {
        var changed = false
        val tc = ((data.toInt().and(1)) != 0)
        val eip = ((data.toInt().and(4)) != 0)

        val m1 = (data.and(8) != 0.toByte())
        val m2 = (data.and(16) != 0.toByte())

        if (mTeacherCall != tc) {
            mTeacherCall = tc
            changed = true
        }
        if (mInputPriority != eip) {
            mInputPriority = eip
            changed = true
        }
        if (mFm1ExtMicDetection != m1) {
            mFm1ExtMicDetection = m1
            changed = true
        }
        if (mFm2ExtMicDetection != m2) {
            mFm2ExtMicDetection = m2
            changed = true
        }

        // Observers hear BASE_SETTINGS_CHANGED only when at least one of the four flags really
        // changed, so repeating a packet does not notify them twice.
        if (changed)
            ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.BASE_SETTINGS_CHANGED)

    }

    private fun sendKeyToBaseDandelion( key: Int) {
        // Five-byte key frame: 0x02, 0x14, the key cut to its low byte, then two zero bytes.
        val data = byteArrayOf(
            0x02.toByte(),
            0x14.toByte(),
            key.toByte(),
            0x00.toByte(),
            0x00.toByte()
        )
        // thisRemote.activePods is set to the key before the write, so the UI shows this guess
        // until the next FM status packet replaces thisRemote.
        thisRemote.activePods = setOf(key)
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR, data)
    }

    /**
     * Five-byte frame 0x02, 0x11, 0x13, 0x00, 0x00. callingPods is left unchanged here; it clears
     * only when a later FM status packet stops flagging those pods.
     */
    private fun clearPodCallTeacherIndication() {
        val data = byteArrayOf(
            0x02.toByte(),
            0x11.toByte(),
            0x13.toByte(),
            0x00.toByte(),
            0x00.toByte()
        )
        writeDataToACT(ActivatorCommands.ACTIVATOR_TO_MPA_ATTR, data)
    }
//BLE_CMD_PP2APP_PP_STATUS_IND


    private fun parseBLE_CMD_PP2APP_PP_STATUS_IND(data: ByteArray) {

        // Bytes 1 to 3 hold the aux-in, aux-out and tone volumes, and bit 6 of byte 6 holds the
        // connection flag. The packet must therefore have at least seven bytes; bytes 4 and 5 are
        // not read.
        var changed = false
        // Byte.toShort sign-extends, so values of 0x80 and above become negative. The > 0 checks
        // below skip them, just as they skip 0. Example: 0x85 becomes -123 and is ignored.
        val auxIn = data[1].toShort()
        val auxOut = data[2].toShort()
        val tone = data[3].toShort()

        if (auxIn > 0) {
            if (mACTAuxInVolume != auxIn) {
                mACTAuxInVolume = auxIn
                changed = true
            }
        }
        if (auxOut > 0) {
            if (mACTAuxOutVolume != auxOut) {
                mACTAuxOutVolume = auxOut
                changed = true
            }
        }
        if (tone > 0) {
            if (mACTToneVolume != tone) {
                mACTToneVolume = tone
                changed = true
            }
        }
        if (changed)
            // VOLUMES_CHANGED is sent only when a stored volume changed, and before the connection
            // state is updated.
            ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.VOLUMES_CHANGED)

        var connected = (getBit(data[6].toInt(), 6) != 0)

        // A disconnected flag sets NotConnected on every such packet. A connected flag changes
        // state only when it was not already Ready.
        if (connected) {
            if (state != FcConnectionState.Ready) { // Workaround to read initial data:
                state = FcConnectionState.Ready
                // wakeup runs once per move into Ready, not for every connected packet.
                wakeup()
            }
        } else {
            state = FcConnectionState.NotConnected
        }
    }

    //BLE_CMD_FP2APP_EXT_FEATURE_IND
    private fun parseBLE_CMD_FP2APP_EXT_FEATURE_IND(data: ByteArray) { // 0x8b
        // Byte 1 uses bits 0 to 7 except bit 4; byte 2 uses bits 0, 2, 3 and 4, the same layout as
        // handleExtendedFeaturesDandelion. All changes produce one BASE_SETTINGS_CHANGED
        // notification.
        var changed = false
        val recordOut =
            (getBit(data[1].toInt(), 0) != 0)
        val recordOutLine =
            (getBit(data[1].toInt(), 1) != 0)
        val wmEnabled =
            (getBit(data[1].toInt(), 2) != 0)
        val teacherToTeacher =
            (getBit(data[1].toInt(), 3) != 0)
        // ignoring default class
        val teacherTracker =
            (getBit(data[1].toInt(), 5) != 0)
        val minipodLock =
            (getBit(data[1].toInt(), 6) != 0)
        val rrEnabled =
            (getBit(data[1].toInt(), 7) != 0)

        val teacherCall =
            getBit(data[2].toInt(), 0) != 0
        val eip =
            (getBit(data[2].toInt(), 2) != 0)
        val fm1Ext =
            (getBit(data[2].toInt(), 3) != 0)
        val fm2Ext =
            (getBit(data[2].toInt(), 4) != 0)

        if (mRecordOut != recordOut) {
            mRecordOut = recordOut
            changed = true
        }
        if (mRecordOutLine != recordOutLine) {
            mRecordOutLine = recordOutLine
            changed = true
        }
        if (mWhisperModeEnabled != wmEnabled) {
            mWhisperModeEnabled = wmEnabled
            changed = true
        }
        if (mTeacherToTeacher != teacherToTeacher) {
            mTeacherToTeacher = teacherToTeacher
            changed = true
        }
        if (mTeacherTracker != teacherTracker) {
            mTeacherTracker = teacherTracker
            changed = true
        }
        if (mMiniPodLock != minipodLock) {
            mMiniPodLock = minipodLock
            changed = true
        }
        if (mRREnabled != rrEnabled) {
            mRREnabled = rrEnabled
            changed = true
        }

        if (mTeacherCall != teacherCall) {
            mTeacherCall = teacherCall
            changed = true
        }
        if (mInputPriority != eip) {
            mInputPriority = eip
            changed = true
        }
        if (mFm1ExtMicDetection != fm1Ext) {
            mFm1ExtMicDetection = fm1Ext
            changed = true
        }
        if (mFm2ExtMicDetection != fm2Ext) {
            mFm2ExtMicDetection = fm2Ext
            changed = true
        }

        if (changed)
            ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.BASE_SETTINGS_CHANGED)
    }

    private fun parseSTM2APP_CMD_PP_SYNC_STATUS_IND(data: ByteArray) {
        var changed = false

        // parsePodsBytes always sends REGISTERED_PODS_CHANGED. Observers reacting to it still see
        // the settings from before this packet, because those are updated after it.
        parsePodsBytes(data[1], data[2])

        // Byte 3 layout differs from the other settings packets: bit 1 here is teacher-to-teacher,
        // and bits 0, 2, 3 and 4 hold teacher call, input priority and FM1 and FM2 detection.
        val tc = (getBit(data[3].toInt(), 0) != 0)
        val tt = (getBit(data[3].toInt(), 1) != 0)
        val ip = (getBit(data[3].toInt(), 2) != 0)
        val m1 = (getBit(data[3].toInt(), 3) != 0)
        val m2 = (getBit(data[3].toInt(), 4) != 0)

        if (mTeacherCall != tc) {
            mTeacherCall = tc
            changed = true
        }
        if (mTeacherToTeacher != tt) {
            mTeacherToTeacher = tt
            changed = true
        }
        if (mInputPriority != ip) {
            mInputPriority = ip
            changed = true
        }
        if (mFm1ExtMicDetection != m1) {
            mFm1ExtMicDetection = m1
            changed = true
        }
        if (mFm2ExtMicDetection != m2) {
            mFm2ExtMicDetection = m2
            changed = true
        }

        // Byte 4 skips bit 3 and places tracker, lock and RR at bits 4, 5 and 6. The
        // extended-feature packet's first byte uses bits 5, 6 and 7 for them.
        val ro = (getBit(data[4].toInt(), 0) != 0)
        val rol = (getBit(data[4].toInt(), 1) != 0)
        val we = (getBit(data[4].toInt(), 2) != 0)
        // ignoring default class
        val tracker = (getBit(data[4].toInt(), 4) != 0)
        val lock = (getBit(data[4].toInt(), 5) != 0)
        val rr = (getBit(data[4].toInt(), 6) != 0)

        if (mRecordOut != ro) {
            mRecordOut = ro
            changed = true
        }
        if (mRecordOutLine != rol) {
            mRecordOutLine = rol
            changed = true
        }
        if (mWhisperModeEnabled != we) {
            mWhisperModeEnabled = we
            changed = true
        }
        if (mTeacherTracker != tracker) {
            mTeacherTracker = tracker
            changed = true
        }
        if (mMiniPodLock != lock) {
            mMiniPodLock = lock
            changed = true
        }
        if (mRREnabled != rr) {
            mRREnabled = rr
            changed = true
        }
        if (changed)
            ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.BASE_SETTINGS_CHANGED)
    }


    /**
     * Pods 1 to 6 are bits 0 to 5 of byte1, FM1 and FM2 are bits 6 and 7, MCA is bit 0 of byte2,
     * and pods 7 to 12 are bits 1 to 6; bit 7 of byte2 is not read. Example: 0x41 and 0x03 give
     * pods [1, 7], FM1 and MCA.
     */
    private fun parsePodsBytes(byte1: Byte, byte2: Byte) {
        val registeredPods = ArrayList<Int>()

        if (getBit(byte1.toInt(), 0) != 0)
            registeredPods.add(1)
        if (getBit(byte1.toInt(), 1) != 0)
            registeredPods.add(2)
        if (getBit(byte1.toInt(), 2) != 0)
            registeredPods.add(3)
        if (getBit(byte1.toInt(), 3) != 0)
            registeredPods.add(4)
        if (getBit(byte1.toInt(), 4) != 0)
            registeredPods.add(5)
        if (getBit(byte1.toInt(), 5) != 0)
            registeredPods.add(6)
        isM1Registered = (getBit(byte1.toInt(), 6) != 0)
        isM2Registered = (getBit(byte1.toInt(), 7) != 0)
        isMCARegistered = (getBit(byte2.toInt(), 0) != 0)

        if (getBit(byte2.toInt(), 1) != 0)
            registeredPods.add(7)
        if (getBit(byte2.toInt(), 2) != 0)
            registeredPods.add(8)
        if (getBit(byte2.toInt(), 3) != 0)
            registeredPods.add(9)
        if (getBit(byte2.toInt(), 4) != 0)
            registeredPods.add(10)
        if (getBit(byte2.toInt(), 5) != 0)
            registeredPods.add(11)
        if (getBit(byte2.toInt(), 6) != 0)
            registeredPods.add(12)
        // The new list is assigned whole rather than merged, so a pod whose bit is clear drops
        // out. Observers are notified even when nothing changed.
        this.registeredPods = registeredPods

        ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.REGISTERED_PODS_CHANGED)
    }

    /**
     * Needs at least seven bytes; byte 4 is not read. A 0xFF in byte 1 or 2 leaves that mic's pod
     * at -1 and status Unknown, so its remote state is not replaced below.
     */
    private fun parseSTM2APP_CMD_FM_STATUS_IND(data: ByteArray) { // 0x85 received on connect
        Log.d("DANDELION", "STM2APP_CMD_FM_STATUS_IND")
        var m1Pod = -1
        var m1Status = MicStatus.Unknown
        var m2Pod = -1
        var m2Status = MicStatus.Unknown

        if (data[1] != 0xFF.toByte()) {
            // The low nibble is the status, 0 to 8; any other value maps to Unknown.
            val status1 = data[1].and(0x0F)
            m1Status = when(status1) {
                0x00.toByte() -> MicStatus.NotConnected
                0x01.toByte() -> MicStatus.ToClass
                0x02.toByte() -> MicStatus.ToClassMute
                0x03.toByte() -> MicStatus.ToPod
                0x04.toByte() -> MicStatus.PodToClass
                0x05.toByte() -> MicStatus.ThreewayTalk
                0x06.toByte() -> MicStatus.MicToMic
                0x07.toByte() -> MicStatus.CoachMode
                0x08.toByte() -> MicStatus.CallingOtherMic
                else -> MicStatus.Unknown
            }
            Log.d("DANDELION", String.format("m1Status is %s", m1Status.name))
            // Only ToPod, PodToClass and ThreewayTalk carry a pod in the high nibble; every other
            // status records pod 0.
            if (m1Status == MicStatus.ToPod || m1Status == MicStatus.PodToClass || m1Status == MicStatus.ThreewayTalk) {
                // toInt sign-extends the byte, but the 0xF0 mask keeps only bits 4 to 7, giving 0
                // to 15. Example: 0xB3 gives status ToPod and pod nibble 11, which podIdToInt maps
                // to 8.
                val pod = (data[1].toInt().and(0xF0)).shr(4) // leave 4 bits with value
                m1Pod = pod
            } else {
                m1Pod = 0
            }
        }

        if (data[2] != 0xFF.toByte()) {
            val status2 = data[2].and(0x0F)
            m2Status = when(status2) {
                0x00.toByte() -> MicStatus.NotConnected
                0x01.toByte() -> MicStatus.ToClass
                0x02.toByte() -> MicStatus.ToClassMute
                0x03.toByte() -> MicStatus.ToPod
                0x04.toByte() -> MicStatus.PodToClass
                0x05.toByte() -> MicStatus.ThreewayTalk
                0x06.toByte() -> MicStatus.MicToMic
                0x07.toByte() -> MicStatus.CoachMode
                0x08.toByte() -> MicStatus.CallingOtherMic
                else -> MicStatus.Unknown
            }
            Log.d("DANDELION", String.format("m2Status is %s", m2Status.name))
            if (m2Status == MicStatus.ToPod || m2Status == MicStatus.PodToClass || m2Status == MicStatus.ThreewayTalk) {
                val pod = (data[2].toInt().and(0xF0)).shr(4) // leave 4 bits with value
                m2Pod = pod
            } else {
                m2Pod = 0
            }
        }

        // Bit 0 of byte 3 is FM1 mute and bit 1 is FM2 mute; the override below uses the high
        // nibble.
        var m1Mute = (data[3].toInt()).and(0x01) != 0
        var m2Mute = (data[3].toInt()).and(0x02) != 0

        // The upper nibble of data[3] can override the two flags, but only for the mic that
        // matches coach. Values 5 and 7 set or clear m1Mute when coach is 1; values 6 and 8 set or
        // clear m2Mute when coach is 2.
        when ((data[3].toInt()).and(0xF0).shr(4)) {
            0x05 -> if (coach == 1) m1Mute = true // Coach/Teacher call, if already clear don't change
            0x06 -> if (coach == 2) m2Mute = true
            0x07 -> if (coach == 1) m1Mute = false // clicked button
            0x08 -> if (coach == 2) m2Mute = false
        }

        // The list is rebuilt from scratch, so a pod whose bit is clear stops showing CALLING.
        // Byte 5 bits 0 to 7 are pods 1 to 8, and byte 6 bits 0 to 3 are pods 9 to 12.
        callingPods.clear()
        if ((data[5].toInt()).and(0x01) != 0) {
            callingPods.add(1)
        }
        if ((data[5].toInt()).and(0x02) != 0) {
            callingPods.add(2)
        }
        if ((data[5].toInt()).and(0x04) != 0) {
            callingPods.add(3)
        }
        if ((data[5].toInt()).and(0x08) != 0) {
            callingPods.add(4)
        }
        if ((data[5].toInt()).and(0x10) != 0) {
            callingPods.add(5)
        }
        if ((data[5].toInt()).and(0x20) != 0) {
            callingPods.add(6)
        }
        if ((data[5].toInt()).and(0x40) != 0) {
            callingPods.add(7)
        }
        if ((data[5].toInt()).and(0x80) != 0) {
            callingPods.add(8)
        }

        if ((data[6].toInt()).and(0x01) != 0) {
            callingPods.add(9)
        }
        if ((data[6].toInt()).and(0x02) != 0) {
            callingPods.add(10)
        }
        if ((data[6].toInt()).and(0x04) != 0) {
            callingPods.add(11)
        }
        if ((data[6].toInt()).and(0x08) != 0) {
            callingPods.add(12)
        }

        // In three-way talk the teacher's mic takes the other mic's pod
        if (mTeacher == 1 && m1Status == MicStatus.ThreewayTalk)
            // This runs after both pods are read. When the other mic's byte was 0xFF, its pod is
            // -1, so the teacher's mic also gets -1 and thisRemote keeps its previous state.
            m1Pod = m2Pod
        if (mTeacher == 2 && m2Status == MicStatus.ThreewayTalk)
            m2Pod = m1Pod

        // Each mic gets a new RemoteState. The mic matching mTeacher becomes thisRemote and the
        // other becomes otherRemote. If mTeacher is neither 1 nor 2, both go to otherRemote and
        // FM2 overwrites FM1.
        if (m1Pod != -1) {
            val remoteState = RemoteState()
            // podIdToInt turns the raw nibble into a pod number; pod 0 and unmapped nibbles both
            // give activePods {0}.
            remoteState.activePods = setOf(podIdToInt(m1Pod))
            remoteState.mute = m1Mute
            // ToClassMute still counts as speaking to the class. ThreewayTalk counts as
            // mic-to-mic, not as class speaker.
            remoteState.classSpeaker =
                    m1Status == MicStatus.ToClass ||
                    m1Status == MicStatus.ToClassMute ||
                    m1Status == MicStatus.PodToClass
            remoteState.mic2mic =
                    m1Status == MicStatus.MicToMic ||
                    m1Status == MicStatus.CoachMode ||
                    m1Status == MicStatus.CallingOtherMic ||
                    m1Status == MicStatus.ThreewayTalk
            remoteState.isCalling = m1Status == MicStatus.CallingOtherMic

            Log.d("DANDELION", String.format("m1 pod is %d", m1Pod))

            if (1 == mTeacher) {
                thisRemote = remoteState
            } else {
                otherRemote = remoteState
            }
        }

        if (m2Pod != -1) {
            val remoteState = RemoteState()
            remoteState.activePods = setOf(podIdToInt(m2Pod))

            Log.d("DANDELION", String.format("m2 pod is %d", m2Pod))

            remoteState.mute = m2Mute
            remoteState.classSpeaker =
                    m2Status == MicStatus.ToClass ||
                    m2Status == MicStatus.ToClassMute ||
                    m2Status == MicStatus.PodToClass
            remoteState.mic2mic =
                    m2Status == MicStatus.MicToMic ||
                    m2Status == MicStatus.CoachMode ||
                    m2Status == MicStatus.CallingOtherMic ||
                    m2Status == MicStatus.ThreewayTalk
            remoteState.isCalling = m2Status == MicStatus.CallingOtherMic

            if (2 == mTeacher) {
                thisRemote = remoteState
            } else {
                otherRemote = remoteState
            }
        }

        // BUTTON_STATE_CHANGED is sent for every FM status packet, whether or not anything
        // differs.
        ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.BUTTON_STATE_CHANGED)
    }

    /**
     * Needs at least thirteen bytes. Observers get REGISTERED_PODS_CHANGED, then VOLUMES_CHANGED,
     * then BASE_SETTINGS_CHANGED, each only when its own rule allows.
     */
    private fun parseSTM2APP_CMD_FC6_BASE_STATUS_IND(data: ByteArray) {
        var changed = false
        // Bit 0 of byte 1 is not read; bits 1 to 3 hold teacher call, teacher-to-teacher and input
        // priority.
        val teacherCall = (getBit(data[1].toInt(), 1) != 0)
        val teacherToTeacher = (getBit(data[1].toInt(), 2) != 0)
        val inputPriority = (getBit(data[1].toInt(), 3) != 0)

        if (mTeacherCall != teacherCall) {
            mTeacherCall = teacherCall
            changed = true
        }
        if (mTeacherToTeacher != teacherToTeacher) {
            mTeacherToTeacher = teacherToTeacher
            changed = true
        }
        if (mInputPriority != inputPriority) {
            mInputPriority = inputPriority
            changed = true
        }

        val baseModel = data[2]
        if (mBaseModel != baseModel) {
            mBaseModel = baseModel
            changed = true
        }

        // The pods notification fires after bytes 1 and 2 are stored but before the byte 11 and 12
        // settings, so its observers see a partly updated state.
        parsePodsBytes(data[3], data[4])

        var volumesChanged = false
        // Each of bytes 5 and 6 holds two 4-bit volumes, mic in the low nibble and ear in the high
        // one, and a zero nibble leaves the stored value. Example: 0x7A gives mic 10 and ear 7.
        val m1MicV = data[5].and(0x0F).toShort()
        Log.d("DANDELION", String.format("m1MicVolume is %d", m1MicV))
        val m1EarV = data[5].toInt().and(0xF0).shr(4).toShort()
        if (m1MicV != 0.toShort() && m1MicV != mFm1MicVolume) {
            mFm1MicVolume = m1MicV
            volumesChanged = true
        }
        if (m1EarV != 0.toShort() && m1EarV != mFm1EarVolume) {
            mFm1EarVolume = m1EarV
            volumesChanged = true
        }

        val m2MicV = data[6].and(0x0F)
        val m2EarV =  data[6].toInt().and(0xF0).shr(4).toShort()
        if (m2MicV != 0.toByte() && m2MicV.toShort() != mFm2MicVolume) {
            mFm2MicVolume = m2MicV.toShort()
            volumesChanged = true
        }
        if (m2EarV != 0.toShort() && m2EarV != mFm2EarVolume) {
            mFm2EarVolume = m2EarV
            volumesChanged = true
        }

        // The active-pod volume is the low nibble of byte 7 and, like the mic and ear volumes, is
        // skipped when zero.
        val pvV = data[7].and(0x0F)
        if (pvV != 0.toByte() && pvV.toShort() != mActivePodVolume) {
            mActivePodVolume = pvV.toShort()
            volumesChanged = true
        }
        val cvV = data[7].toInt().and(0xF0).shr(4).toShort()

        // Unlike the other nibble volumes and the PP status parser, these three bytes are stored
        // even when zero or negative.
        val auxInV = data[8].toShort()
        val auxOutV = data[9].toShort()
        val toneV = data[10].toShort()
        if (mACTAuxInVolume != auxInV) {
            mACTAuxInVolume = auxInV
            volumesChanged = true
        }
        if (mACTAuxOutVolume != auxOutV) {
            mACTAuxOutVolume = auxOutV
            volumesChanged = true
        }
        if (mACTToneVolume != toneV) {
            mACTToneVolume = toneV
            volumesChanged = true
        }

        if (volumesChanged)
            ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.VOLUMES_CHANGED)

        val recordOut = (getBit(data[11].toInt(), 0) != 0)
        val recordOutLine = (getBit(data[11].toInt(), 1) != 0)
        val wmEnabled = (getBit(data[11].toInt(), 2) != 0)
        val minipodLock = (getBit(data[11].toInt(), 3) != 0)
        // ignoring default class
        val fm1Connected = (getBit(data[11].toInt(), 5) != 0)
        val fm2Connected = (getBit(data[11].toInt(), 6) != 0)
        val teacherTracker = (getBit(data[11].toInt(), 7) != 0)

        if (mRecordOut != recordOut) {
            mRecordOut = recordOut
            changed = true
        }
        if (mRecordOutLine != recordOutLine) {
            mRecordOutLine = recordOutLine
            changed = true
        }
        if (mWhisperModeEnabled != wmEnabled) {
            mWhisperModeEnabled = wmEnabled
            changed = true
        }
        if (mMiniPodLock != minipodLock) {
            mMiniPodLock = minipodLock
            changed = true
        }
        // The mic is in the base when the teacher's FM is not present
        micInBase = ((mTeacher == 1 && !fm1Connected) || (mTeacher == 2 && !fm2Connected))

        if (mFM1Present != fm1Connected) {
            mFM1Present = fm1Connected
            changed = true
        }
        if (mFM2Present != fm2Connected) {
            mFM2Present = fm2Connected
            changed = true
        }
        if (mTeacherTracker != teacherTracker) {
            mTeacherTracker = teacherTracker
            changed = true
        }

        // Byte 12 uses bit 0 for RR and bits 3 and 4 for FM1 and FM2 external mic detection.
        val rr = data[12].toInt().and(0x01) != 0
        val fm1Ext = data[12].toInt().and(0x08) != 0
        val fm2Ext = data[12].toInt().and(0x10) != 0
        if (mRREnabled != rr) {
            mRREnabled = rr
            changed = true
        }
        if (mFm1ExtMicDetection != fm1Ext) {
            mFm1ExtMicDetection = fm1Ext
            changed = true
        }
        if (mFm2ExtMicDetection != fm2Ext) {
            mFm2ExtMicDetection = fm2Ext
            changed = true
        }


        // Every parsed packet sets Ready, without the wakeup call the PP status parser makes on
        // the same transition.
        state = FcConnectionState.Ready
        if (changed)
            ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.BASE_SETTINGS_CHANGED)
    }

    /**
     * Returns 0 or 1. Negative ints from sign-extended bytes still give the byte's own bits for
     * positions 0 to 7. Example: getBit(0x41, 6) is 1.
     */
    private fun getBit(value: Int, position: Int): Int {
        return (value shr position) and 1
    }

    /**
     * Raw nibbles 1 to 6 keep their value and 10 to 15 map to pods 7 to 12. The nibbles 0, 7, 8
     * and 9 all map to 0, as does any other id. Example: 13 gives pod 10.
     */
    private fun podIdToInt(id: Int): Int {
        return when(id) {
            1 -> 1
            2 -> 2
            3 -> 3
            4 -> 4
            5 -> 5
            6 -> 6
            10 -> 7
            11 -> 8
            12 -> 9
            13 -> 10
            14 -> 11
            15 -> 12
            else -> 0
        }
    }

    /**
     * Returns false for every base type, including non-Dandelion ones.
     */
    override fun showVolumeControlsOnArc(): Boolean {
        return false
    }

    companion object {
        /**
         * Creates the shared instance only while none is set; later calls only update mContext.
         */
        fun initInstance(context: Context)
        {
            // The check goes through the instance getter, so it throws a ClassCastException when a
            // different ActivatorManager subclass is already registered.
            if (instance == null)
                setInstance(DandelionActivateActivatorManager(context))
            else
                mContext = context
        }

        /**
         * The nullable cast returns null when nothing is registered, but it throws
         * ClassCastException if the registered manager is not this class.
         */
        val instance: DandelionActivateActivatorManager?
            get() = ActivatorManager.getInstance() as DandelionActivateActivatorManager?
    }

}
