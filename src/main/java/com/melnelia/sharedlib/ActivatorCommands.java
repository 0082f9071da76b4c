/*
 * Collects the protocol constants used to exchange data with an activator over Bluetooth LE: the
 * service and characteristic UUIDs, the length and attribute number of each characteristic,
 * command and indication codes for both directions, key and LED codes, gain limits, connection
 * states, advertisement offsets and button identifiers. Only the WHISPER_COACH_STATUS enum has
 * behaviour: it converts between its constants and the byte codes 0 to 7. Many numeric values
 * repeat across groups; 0x02, for instance, is a write command, a delete-link-key command and a
 * base type. A value therefore means something only together with the group it is read as.
 */
package com.melnelia.sharedlib;

import java.util.UUID;

public class ActivatorCommands {
    /**
     * The service UUID is followed by its characteristic UUIDs, and the ATTR constants below
     * number those characteristics 1 to 5 in this same order.
     */
    public static final UUID ACTIVATOR_SERVICES_UUID = UUID.fromString("6762fd18-0b51-4e98-8cc3-efc1dd4849ca");
    public static final UUID ACTIVATOR_FROM_MPA_UUID = UUID.fromString("bb451848-3aae-47bc-ae15-2686c9300362");
    public static final UUID ACTIVATOR_TO_MPA_UUID = UUID.fromString("dc21ffe6-9e44-4a1c-84d5-50303859a48d");
    public static final UUID ACTIVATOR_DATA_UUID = UUID.fromString("d9c75c31-f902-47f3-8cf8-d4baaea8579e");
    public static final UUID ACTIVATOR_CONF_UUID = UUID.fromString("dbb59857-0c4f-4dd8-93e6-32f24dbcaed0");
    public static final UUID ACTIVATOR_CHAR5_UUID = UUID.fromString("d77c6e53-6703-4be0-b01f-0471e1a97f58");
    /**
     * This is the 16-bit value 0x2902 expanded with the standard Bluetooth base UUID. It is the
     * Client Characteristic Configuration descriptor, which a client writes to turn on
     * notifications or indications for a characteristic.
     */
    public static final UUID ACTIVATOR_CLIENT_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // RSSI Threshold
    public static final int RSSI_THRESHOLD_LOW = -70;
    /**
     * RSSI is a signal strength in dBm, so both bounds are negative and LOW (-70) is the weaker
     * signal of the two.
     */
    public static final int RSSI_THRESHOLD_HIGH = -1;

    public static final int KEY_LONG_PRESS_TIME = 15;

    // definition for ActivatorFeature data
    public static final int ACTIVATOR_FROM_MPA_LEN = 9;
    /**
     * Each characteristic has a LEN and ATTR pair, and ATTR runs 0x01 to 0x05 in the order
     * FROM_MPA, TO_MPA, DATA, CONF, CHAR5, matching the UUIDs above.
     */
    public static final int ACTIVATOR_FROM_MPA_ATTR = 0x01;

    public static final int ACTIVATOR_TO_MPA_LEN = 5;
    public static final int ACTIVATOR_TO_MPA_ATTR = 0x02;

    public static final int ACTIVATOR_DATA_LEN = 4;
    public static final int ACTIVATOR_DATA_ATTR = 0x03;

    public static final int ACTIVATOR_CONF_LEN = 1;
    public static final int ACTIVATOR_CONF_ATTR = 0x04;

    public static final int ACTIVATOR_CHAR5_LEN = 18;
    public static final int ACTIVATOR_CHAR5_ATTR = 0x05;

    // definition for ACTIVATOR_CHAR5
    //- First byte
    public static final int FCBaseModelUnknown = 0x00;
    /**
     * Model codes run 0x01 to 0x09, and 0x00 is the unknown model rather than a model of its own.
     */
    public static final int FCBaseModelRCAM = 0x01;
    public static final int FCBaseModelRCA = 0x02;
    public static final int FCBaseModelTCA = 0x03;
    public static final int FCBaseModelAccessLink = 0x04;
    public static final int FCBaseModel955Access = 0x05;
    public static final int FCBaseModel975 = 0x06;
    public static final int FCBaseModelRCN = 0x07;
    public static final int FCBaseModelTCN = 0x08;
    public static final int FCBaseModelALN = 0x09;

    //- 2nd Byte
    public static final int FCBaseTypeNotPaired = 0x00;
    /**
     * Type codes run 0x01 to 0x04; 0x00 is the not-paired value and names no type.
     */
    public static final int FCBaseType12PodLaguna = 0x01;
    public static final int FCBaseType6Pod = 0x02;
    public static final int FCBaseTypeFC5 = 0x03;
    public static final int FCBaseTypeDandelion = 0x04;

    //- 3rd byte
    public static final int APP2STM_CMD_RF4CE_SEND_KEY_2FP = 0x05;
    /**
     * Codes in this group overlap: 0x02 is both WRITE_FP and CONF_DEL_LINK_KEY, and 0x01 is both
     * READ_FP and CONF_START_PAIR_MODE. Which one is meant depends on where the value is used.
     */
    public static final int APP2STM_CMD_RF4CE_WRITE_FP = 0x02;
    public static final int APP2STM_CMD_RF4CE_READ_FP = 0x01;
    public static final int APP2STM_CMD_CONF_DEL_LINK_KEY = 0x02;
    public static final int APP2STM_CMD_CONF_START_PAIR_MODE = 0x01;
    public static final int APP2STM_CMD_CONF_STOP_PAIR_MODE = 0x00;
    // - For Pairing Command
    public static final int RTI_CERC_USER_CONTROL_PRESSED = 0x01;
    public static final int APP2STM_CMD_CONF_SEND_DATA = 0x03;

    // - Base Model
    public static final int STM2APP_CMD_BASE_MODEL_IND = 0x2D;

    // - Base Setting
    public static final int STM2APP_CMD_BASE_SETTING_IND = 0x2B;

    // - Volume Indication
    public static final int STM2APP_CMD_VOLUME_IND = 0x2A;

    // - Alert Message for T2MA
    public static final int STM2APP_CMD_ALERT_IND = 0x27;

    // - Base status
    public static final int STM2APP_CMD_BASE_STATUS_IND = 0x28;

    // - Pairing information
    public static final int STM2APP_CMD_PP_REGISTRATION_IND = 0x29;

    // -Pp Reg Done
    public static final int STM2APP_CMD_PP_REG_DONE_IND = 0x2C;

    /**
     * Unlike its neighbours, this code is written in decimal; 12 is 0x0C.
     */
    public static final int STM2APP_CMD_RF4CE_PAIR_ABORT_CNF = 12;
    public static final int STM2APP_CMD_RF4CE_PAIR_CNF = 0x02;
    public static final int STM2APP_CMD_RF4CE_SEND_DATA_CNF = 0x03;
    public static final int STM2APP_CMD_RF4CE_REC_DATA_IND = 0x05;
    public static final int STM2APP_CMD_RF4CE_START_PAIRING_IND = 0x23;

    // - BLE Commands - 0x30
    public static final int BLE_CMD_APP2PP_GET_PP_STATUS = 0x30;

    /**
     * The request and its indication share 0x30, as do the 0x31 and 0x32 pairs below, so only the
     * direction of the message tells them apart.
     */
    public static final int BLE_CMD_PP2APP_PP_STATUS_IND = 0x30;

    public static final int BLE_CMD_APP2PP_GET_AUDIOPATH_STATUS = 0x31;
    public static final int BLE_CMD_PP2APP_AUDIOPATH_STATUS_IND = 0x31;

    public static final int BLE_CMD_APP2PP_GET_PP_VOL = 0x32;
    public static final int BLE_CMD_PP2APP_PP_VOL_IND = 0x32;

    // - ACT_PP_STATUS_IND
    public static final int ACTPlaybackStopped = 0x00;
    /**
     * The playback and recording states reuse the same codes, 0x00 to 0x02, so the two can't be
     * told apart by value alone.
     */
    public static final int ACTPlaybackStartedByM1 = 0x01;
    public static final int ACTPlaybackStartedByM2 = 0x02;
    public static final int ACTRecordingStopped = 0x00;
    public static final int ACTRecordingStartedByM1 = 0x01;
    public static final int ACTRecordingStartedByM2 = 0x02;

    // - ACT_AUDIO_PATH_IND
    public static final int BLE_CMD_APP2PP_SET_AUDIOPATH = 0x34;
    /**
     * The readiness codes and the result codes below both start at 0x00 and overlap in value.
     */
    public static final int ACTAudioConnectionReady = 0x00;
    public static final int ACTAudioConnectionBeingEstablished = 0x01;
    public static final int ACTAudioConnectionResultNominal = 0x00;
    public static final int ACTAudioConnectionResultTerminated = 0x01;
    public static final int ACTAudioConnectionResultRejected = 0x02;

    public static final int BLE_CMD_APP2PP_SET_PP_VOL = 0x36;

    public static final int BLE_CMD_APP2PP_SET_PP_AUXIN_VOL = 0x37;
    public static final int BLE_CMD_APP2PP_SET_AUXOUT_VOL = 0x38;
    public static final int BLE_CMD_APP2PP_SET_TONE_VOL = 0x39;
    public static final int BLE_CMD_APP2PP_SET_MIC_VOL = 0x3A;

    // - FP to app indications
    public static final int BLE_CMD_FP2APP_AUDIOPATH_STATUS_IND = 0x88;
    /**
     * Indications from the FP run in order from 0x88 to 0x8E, and BLE_CMD_OTHER_BT_IND follows
     * after a gap at 0x90.
     */
    public static final int BLE_CMD_FP2APP_SW_VERSION_IND = 0x89;
    public static final int BLE_CMD_FP2APP_SW_VERSION_IND_2 = 0x8A;
    public static final int BLE_CMD_FP2APP_EXT_FEATURE_IND = 0x8B;
    public static final int BLE_CMD_FP2APP_COACH_STATUS_IND = 0x8C;
    public static final int BLE_CMD_FP2APP_RECORD_STATUS_IND = 0x8D;
    public static final int BLE_CMD_FP2APP_NOTIFY_IND = 0x8E;
    public static final int BLE_CMD_OTHER_BT_IND = 0x90;

    // CE FP Data related enums/constants
    public static final int FCNothing = 0;
    /**
     * Each default gain is half its maximum, rounded up when the maximum is odd: 7 gives 4, 9
     * gives 5, 12 gives 6, 24 gives 12 and 48 gives 24.
     */
    public static final int FCPodMaxGain = 7;
    public static final int FCPodDefaultGain = 4;
    public static final int FCToneMaxGain = 12;
    public static final int FCToneDefaultGain = 6;
    public static final int FCAuxInMaxGain = 24;
    public static final int FCAuxInDefaultGain = 12;
    public static final int FCAuxOutMaxGain = 24;
    public static final int FCAuxOutDefaultGain = 12;
    public static final int FCAudioInMaxGain = 48;
    public static final int FCAudioInDefaultGain = 24;
    public static final int FCFlexMicMaxGain = 7;
    public static final int FCFlexMicDefaultGain = 4;
    public static final int FCActivateMicMaxGain = 24;
    public static final int FCActivateMicDefaultGain = 12;
    public static final int FCEarPieceMaxGain = 9;
    public static final int FCEarPieceDefaultGain = 5;
    /**
     * These two record-out levels are single fixed values, not max/default pairs like the gains
     * above.
     */
    public static final int FCRecordOutMicLevel = 4;
    public static final int FCRecordOutLineLevel = 24;
    public static final int FCMinGain = 1;

    //Teacher Buttons - PP
    public static final int RSA_KEY_NULL = 0x00;
    /**
     * The short-press codes for pods 7 to 12 are 0x01 to 0x06 but not in pod order: POD11 is 0x06
     * and POD12 is 0x05.
     */
    public static final int RSA_KEY_POD7 = 0x01;
    public static final int RSA_KEY_POD8 = 0x02;
    public static final int RSA_KEY_POD9 = 0x03;
    public static final int RSA_KEY_POD10 = 0x04;
    public static final int RSA_KEY_POD11 = 0x06;
    public static final int RSA_KEY_POD12 = 0x05;
    public static final int RSA_KEY_POD2  = 0x14;
    public static final int RSA_KEY_POD6  = 0x15;
    public static final int RSA_KEY_POD5  = 0x16;
    public static final int RSA_KEY_WAKEUP = 0x10;
    public static final int RSA_KEY_HEADSET_VOL_UP = 0x13;
    public static final int RSA_KEY_HEADSET_MUTE = 0x11;
    /**
     * Pods 1, 3 and 4 sit at 0x21 to 0x23, while pods 2, 5 and 6 sit at 0x14 to 0x16. A pod number
     * therefore can't be worked out from its code by arithmetic.
     */
    public static final int RSA_KEY_POD1  = 0x23;
    public static final int RSA_KEY_POD3  = 0x21;
    public static final int RSA_KEY_POD4  = 0x22;
    public static final int RSA_KEY_ALL = 0x20;
    public static final int RSA_KEY_HEADSET_VOL_DOWN = 0x25;
    public static final int RSA_KEY_HEADSET_HEADSET = 0x24;
    /**
     * For pods 7 to 12 the long-press code is the short-press code plus 0x30, so POD11 0x06
     * becomes 0x36. Pods 1 to 6 don't follow this offset: POD1 is 0x23 but L_POD1 is 0x2A.
     */
    public static final int RSA_KEY_L_POD7 = 0x31;
    public static final int RSA_KEY_L_POD8 = 0x32;
    public static final int RSA_KEY_L_POD9 = 0x33;
    public static final int RSA_KEY_L_POD10 = 0x34;
    public static final int RSA_KEY_L_POD11 = 0x36;
    public static final int RSA_KEY_L_POD12 = 0x35;
    public static final int RSA_KEY_L_POD2  = 0x2B;
    public static final int RSA_KEY_L_POD6  = 0x2E;
    public static final int RSA_KEY_L_POD5  = 0x2F;
    public static final int RSA_KEY_L_POD1  = 0x2A;
    public static final int RSA_KEY_L_POD3  = 0x2C;
    public static final int RSA_KEY_L_POD4  = 0x2D;
    /**
     * Every key code in this group fits in six bits, and 0x3F is the largest.
     */
    public static final int RSA_KEY_NOUSE = 0x3F;
    public static final int RSA_KEY_SKIPPED = 0x3E;
    public static final int RSA_KEY_PAIRING = 0x19;
    // RSA-compliant bit patterns
    public static final int RSA_LED_POD1_GREEN = 0x0001;
    public static final int RSA_LED_POD2_GREEN = 0x0002;
    public static final int RSA_LED_POD3_GREEN = 0x0004;
    public static final int RSA_LED_POD4_GREEN = 0x0008;
    public static final int RSA_LED_POD5_GREEN = 0x0020;
    public static final int RSA_LED_POD6_GREEN = 0x0010;
    public static final int RSA_LED_POD7_GREEN = 0x0001;
    public static final int RSA_LED_POD8_GREEN = 0x0002;
    public static final int RSA_LED_POD9_GREEN = 0x0004;
    public static final int RSA_LED_POD10_GREEN = 0x0008;
    public static final int RSA_LED_POD11_GREEN = 0x0020;
    public static final int RSA_LED_POD12_GREEN = 0x0010;
    /**
     * HS_HS and HS_MUTE share 0x1000, just as the single-byte HS masks below share 0x10.
     */
    public static final int RSA_LED_HS_HS = 0x1000;
    public static final int RSA_LED_HS_MUTE = 0x1000;
    public static final int RSA_LED_ALL = 0x4000;
    /**
     * These are single-byte masks, unlike the 16-bit patterns above.
     */
    public static final int RSA_BYTE_LED_MUTE_RED = 0x20;
    public static final int RSA_BYTE_LED_CLASS = 0x40;
    public static final int RSA_BYTE_LED_HS_MUTE = 0x10;
    public static final int RSA_BYTE_LED_HS_HS = 0x10;

    /**
     * This second group of indications runs 0x81 to 0x85, apart from the 0x27 to 0x2D indications
     * earlier.
     */
    public static final int STM2APP_CMD_PP_SYNC_STATUS_IND = 0x82;
    public static final int STM2APP_CMD_PP_REG_START_IND = 0x81;
    public static final int STM2APP_CMD_PP_SYNC_POLLING_IND = 0x83;
    public static final int STM2APP_CMD_BASE_INFO_IND = 0x84;
    public static final int STM2APP_CMD_FM_STATUS_IND = 0x85;

    /**
     * There are ten states, 0x00 to 0x09, and 0x00 is the unknown state.
     */
    public static final int FCConnectionStateUnknown = 0x00;
    public static final int FCConnectionStateBLEPoweredOff = 0x01;
    public static final int FCConnectionStateNotConnected = 0x02;
    public static final int FCConnectionStateNotPaired = 0x03;
    public static final int FCConnectionStateScanning = 0x04;
    public static final int FCConnectionStateConnected = 0x05;
    public static final int FCConnectionStateAuthenticating = 0x06;
    public static final int FCConnectionStateNotAuthenticated = 0x07;
    public static final int FCConnectionStateWaitingForPodInfo = 0x08;
    public static final int FCConnectionStateReady = 0x09;

    /**
     * 0xFF is the standard advertising data type for manufacturer-specific data.
     */
    public static final int HCI_LE_ADVERTISING_REPORT_DATA_TYPE_MANUFACTURER_SPECIFIC = 0xFF;
    // LST advertisement manufacturer data

    public static final int LST_ADV_COMPANY_ID = 0xAA;

    /**
     * The normal and pairing modes differ only in the lowest bit, 0x10 against 0x11.
     */
    public static final int LST_ADV_MODE_NORMAL = 0x10;
    public static final int LST_ADV_MODE_PAIRING = 0x11;

    public static final int OFFSET_ADV_COMPANY_ID	=	2;			// company ID
    public static final int OFFSET_ADV_MODE		=		3;			// Advertisement mode (normal mode, pairing mode)
    public static final int OFFSET_ADV_IEEE_MAC_ADDR=4;			// IEEE MAC address

    // ZigBee Key (optional)
    public static final int MI01_ZIGBEE_KEY_MODE_BIT		=0x80;

    // MI01 Device Address
    public static final int MI01_DAS_NONE		=	0x00;
    /**
     * Addresses fit in four bits. Pods 1 to 6 take 0x01 to 0x06, the two headsets and MC take 0x07
     * to 0x09, and pods 7 to 12 continue at 0x0A to 0x0F.
     */
    public static final int MI01_DAS_POD1		=	0x01;
    public static final int MI01_DAS_POD2		=	0x02;
    public static final int MI01_DAS_POD3		=	0x03;
    public static final int MI01_DAS_POD4		=	0x04;
    public static final int MI01_DAS_POD5		=	0x05;
    public static final int MI01_DAS_POD6		=	0x06;
    public static final int MI01_DAS_HEADSET1	=	0x07;
    public static final int MI01_DAS_HEADSET2	=	0x08;
    public static final int MI01_DAS_MC		=	0x09;
    public static final int MI01_DAS_POD7		=	0x0a;
    public static final int MI01_DAS_POD8		=	0x0b;
    public static final int MI01_DAS_POD9		=	0x0c;
    public static final int MI01_DAS_POD10		=	0x0d;
    public static final int MI01_DAS_POD11		=	0x0e;
    public static final int MI01_DAS_POD12		=	0x0f;


    // RCA commands
// COB Control
    public static final int RCA_REGISTER_POD1 = 0;
    /**
     * For pods 1 to 6 the register number is the pod number minus one, so POD3 is 2.
     */
    public static final int RCA_REGISTER_POD2 = 1;
    public static final int RCA_REGISTER_POD3 = 2;
    public static final int RCA_REGISTER_POD4 = 3;
    public static final int RCA_REGISTER_POD5 = 4;
    public static final int RCA_REGISTER_POD6 = 5;

    public static final int RCA_REGISTER_FM1 = 6;
    public static final int RCA_REGISTER_FM2 = 7;

    public static final int RCA_REGISTER_MCA = 8;

    /**
     * Pods 7 to 12 resume after FM1, FM2 and MCA, so their register number is the pod number plus
     * 2; POD9, for example, is 11.
     */
    public static final int RCA_REGISTER_POD7 = 9;
    public static final int RCA_REGISTER_POD8 = 10;
    public static final int RCA_REGISTER_POD9 = 11;
    public static final int RCA_REGISTER_POD10 = 12;
    public static final int RCA_REGISTER_POD11 = 13;
    public static final int RCA_REGISTER_POD12 = 14;

    /**
     * The teacher call uses 21 for on and 20 for off, and pairing follows at 22.
     */
    public static final int RCA_CALL_TEACHER_ON = 21;
    public static final int RCA_CALL_TEACHER_OFF = 20;
    public static final int RCA_PAIRING = 22;

    // Enum and Const declarations for All Binding Hosts -->

    public final static int FCButtonClass = 100;

    /**
     * These derive from FCButtonClass (100): Mute is 1000, VolumeUp is 1001 and VolumeDown is
     * 1002.
     */
    public final static int FCButtonMute = FCButtonClass * 10;
    public final static int FCButtonVolumeUp = FCButtonClass * 10 + 1;
    public final static int FCButtonVolumeDown = FCButtonClass * 10 + 2;

    /**
     * These give 500, 600 and 700, well clear of the pod, FM and MCA buttons below, which go no
     * higher than 22.
     */
    public final static int FCButtonTeacher2Teacher = (FCButtonClass * 5);
    public final static int FCButtonWhisperMode = (FCButtonClass * 6);
    public final static int FCButtonRemoteRecording = (FCButtonClass * 7);

    /**
     * A pod button's value is its pod number, 1 to 12, unlike the RSA key and register codes
     * above.
     */
    public final static int FCButtonPod1 = 1;
    public final static int FCButtonPod2 = 2;
    public final static int FCButtonPod3 = 3;
    public final static int FCButtonPod4 = 4;
    public final static int FCButtonPod5 = 5;
    public final static int FCButtonPod6 = 6;
    public final static int FCButtonPod7 = 7;
    public final static int FCButtonPod8 = 8;
    public final static int FCButtonPod9 = 9;
    public final static int FCButtonPod10 = 10;
    public final static int FCButtonPod11 = 11;
    public final static int FCButtonPod12 = 12;
    public final static int FCButtonFM1 = 20;
    public final static int FCButtonFM2 = 21;
    public final static int FCButtonMCA = 22;

    /**
     * Each constant maps to its ordinal as a byte, 0 to 7 in declaration order, and fromBits
     * reverses toBits.
     */
    public enum WHISPER_COACH_STATUS {
        NOT_ACTIVATED,

        M1_REQUESTS,
        M2_REQUESTS, //2
        DENIED,
        M2_ACCEPTS, //4
        M1_ACCEPTS, //5
        M1_WHISPERS, //6
        M2_WHISPERS; //7

        /**
         * The trailing return is needed because Java doesn't treat a switch statement over an enum
         * as exhaustive; since all eight constants are listed, it is never reached.
         */
        public byte toBits() {
            switch (this) {
                case NOT_ACTIVATED:
                    return 0x00;
                case M1_REQUESTS:
                    return 0x01;
                case M2_REQUESTS:
                    return 0x02;
                case DENIED:
                    return 0x03;
                case M2_ACCEPTS:
                    return 0x04;
                case M1_ACCEPTS:
                    return 0x05;
                case M1_WHISPERS:
                    return 0x06;
                case M2_WHISPERS:
                    return 0x07;
            }
            return 0x00;
        }

        /**
         * Any byte outside 0 to 7 returns null, so callers must handle null. Because byte is
         * signed, raw values 0x80 to 0xFF arrive negative and also give null. For example,
         * fromBits((byte) 5) returns M1_ACCEPTS.
         */
        static public WHISPER_COACH_STATUS fromBits(byte bits) {
            switch (bits) {
                case 0x00:
                    return NOT_ACTIVATED;
                case 0x01:
                    return M1_REQUESTS;
                case 0x02:
                    return M2_REQUESTS;
                case 0x03:
                    return DENIED;
                case 0x04:
                    return M2_ACCEPTS;
                case 0x05:
                    return M1_ACCEPTS;
                case 0x06:
                    return M1_WHISPERS;
                case 0x07:
                    return M2_WHISPERS;
                default:
                    return null;
            }
        }
    }

// <-- Enum and Const declarations for All Binding Hosts
}
