/*
 * Carries a remote-control session between this device and a paired one as short byte arrays: the
 * first byte is an opcode and any further bytes are its arguments. Outgoing commands and acks are
 * built here and handed to ActivatorManager, and incoming arrays enter through payloadReceived,
 * which updates the static master and slave flags and forwards each event to
 * ActivatorInterfaceObservers. The device that requests the session becomes master only when the
 * other side acknowledges with ENTER_RR_MODE_SUCCESS. From then on it pings every few seconds, and
 * a missing pong ends the session locally as if the leave had been acknowledged.
 */
package com.melnelia.sharedlib;

import android.os.Handler;
import android.util.Log;

public class RRManager {
    private static final String TAG = "RRManager";

    /**
     * Request opcodes run from 10 to 17; the matching success acks sit 20 higher, from 30 to 37,
     * so each request's ack is its code plus 20.
     */
    static private final byte ENTER_RR_MODE = 10;
    static private final byte LEAVE_RR_MODE = 11;

    static private final byte TAKE_PHOTO = 12;
    static private final byte START_RECORDING = 13;
    static private final byte STOP_RECORDING = 14;
    static private final byte SELECT_MEDIA_TYPE = 15;
    static private final byte PAUSE_RECORDING = 16;
    static private final byte RESUME_RECORDING = 17;

    static private final byte ENTER_RR_MODE_SUCCESS = 30;
    static private final byte LEAVE_RR_MODE_SUCCESS = 31;

    static private final byte TAKE_PHOTO_SUCCESS = 32;
    static private final byte START_RECORDING_SUCCESS = 33;
    static private final byte STOP_RECORDING_SUCCESS = 34;
    static private final byte SELECT_MEDIA_TYPE_SUCCESS = 35;
    static private final byte PAUSE_RECORDING_SUCCESS = 36;
    static private final byte RESUME_RECORDING_SUCCESS = 37;

    static private final byte FILE_UPLOADED_VIDEO = 50;
    static private final byte FILE_UPLOADED_AUDIO = 51;
    static private final byte FILE_UPLOADED_PHOTO = 52;

    static private final byte PING = 60;
    static private final byte PONG = 61;

    /**
     * Pong window is shorter than the ping period: a ping sent at 6 s must be answered before 10
     * s, and the next ping goes out at 12 s.
     */
    static private final long PING_DELTA_MS = 6000;
    static private final long PONG_TIMEOUT_MS = 4000;

    /**
     * Media type codes as they travel in the second byte of ENTER_RR_MODE, SELECT_MEDIA_TYPE and
     * its ack.
     */
    static private final byte RR_MEDIA_TYPE_VIDEO = 0;
    static private final byte RR_MEDIA_TYPE_AUDIO = 1;
    static private final byte RR_MEDIA_TYPE_PHOTO = 2;

    /**
     * Master is set only when the other side's ENTER_RR_MODE_SUCCESS arrives; slave is set as soon
     * as ENTER_RR_MODE is received.
     */
    static private boolean mRRModeMaster;
    static private boolean mRRModeSlave;

    /**
     * Error codes travel as the opcode byte itself via ackError; payloadReceived forwards the
     * listed ones to observers as RR_ERROR with the code.
     */
    public static final byte RR_ERROR_UNPAIRED = 70;
    public static final byte RR_ERROR_PERMISSIONS = 71;
    public static final byte RR_ERROR_UNSUPPORTED_DEVICE = 72;
    /**
     * Raised locally by the pong timeout in startPing; it has no case in payloadReceived.
     */
    public static final byte RR_ERROR_OTHER_DEVICE_OFFLINE = 73;

    public static final byte RR_ERROR_HEADSET_NOT_READY = 100;
    public static final byte RR_ERROR_WAITING_FOR_BT = 101;
    public static final byte RR_ERROR_PENDING_SETUP_HFP = 102;
    public static final byte RR_ERROR_NO_PHOTO_WHILE_AUDIO = 103;

    /**
     * Handler() binds to the Looper of the thread that first initializes this class, so the ping
     * and pong callbacks run on that thread.
     */
    static private Handler mPingHandler = new Handler();
    static private Handler mPongHandler = new Handler();
    static private Runnable mPingCallback;
    static private Runnable mPongCallback;

    /**
     * Video maps to true and audio to false; photo or any other code throws
     * IllegalArgumentException.
     */
    static boolean toVideoOrAudio(byte rrMediaType) throws IllegalArgumentException {
        switch (rrMediaType) {
            case RR_MEDIA_TYPE_VIDEO:
                return true;
            case RR_MEDIA_TYPE_AUDIO:
                return false;
        }
        throw new IllegalArgumentException();
    }

    public static boolean getRRModeMaster() {
        return mRRModeMaster;
    }


    public static boolean getRRModeSlave() {
        return mRRModeSlave;
    }


    /**
     * True while this device holds either role.
     */
    public static boolean getRROn() {
        return mRRModeMaster || mRRModeSlave;
    }

    //-- sending --
    public static void toggleRRMode(MediaUtils.MediaType mediaType) {
        // Chooses only by the master flag, which changes only when an ack arrives, so two calls
        // before the ack send two ENTER_RR_MODE requests.
        if (!mRRModeMaster) {
            byte[] command = new byte[2];
            command[0] = ENTER_RR_MODE;
            command[1] = getRRMediaType(mediaType);
            sendBytesToOtherDevice(command);
        } else {
            sendByteToOtherDevice(LEAVE_RR_MODE);
        }
    }

    /**
     * Clears the slave flag and notifies observers at once, without waiting for the master's
     * reply.
     */
    public static void slaveStopRRMode() {
        sendByteToOtherDevice(LEAVE_RR_MODE);
        mRRModeSlave = false;
        ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_SLAVE_OFF);
    }

    public static void ackRRSlaveOn() {
        sendByteToOtherDevice(ENTER_RR_MODE_SUCCESS);
    }

    public static void ackRRSlaveOff() {
        sendByteToOtherDevice(LEAVE_RR_MODE_SUCCESS);
    }

    public static void takePhoto() {
        // Camera and media-type commands are sent only by the master; on any other device the call
        // does nothing.
        if (getRRModeMaster()) {
            sendByteToOtherDevice(TAKE_PHOTO);
        }
    }

    public static void selectMediaType(MediaUtils.MediaType mediaType) {
        if (getRRModeMaster()) {
            sendBytesToOtherDevice(new byte[]{SELECT_MEDIA_TYPE, getRRMediaType(mediaType)});
        }
    }

    /**
     * Any type other than VIDEO or AUDIO is sent as the photo code.
     */
    private static byte getRRMediaType(MediaUtils.MediaType mediaType) {
        switch (mediaType) {
            case VIDEO:
                return RR_MEDIA_TYPE_VIDEO;
            case AUDIO:
                return RR_MEDIA_TYPE_AUDIO;
            default:
                return RR_MEDIA_TYPE_PHOTO;
        }
    }

    /**
     * Inverse of getRRMediaType; any byte other than 0 or 1 becomes PHOTO instead of failing as
     * toVideoOrAudio does.
     */
    public static MediaUtils.MediaType getMediaType(byte rrMediaType) {
        return rrMediaType == RR_MEDIA_TYPE_VIDEO ? MediaUtils.MediaType.VIDEO
                : rrMediaType == RR_MEDIA_TYPE_AUDIO ? MediaUtils.MediaType.AUDIO
                : MediaUtils.MediaType.PHOTO;
    }

    public static void startStopRecording(boolean recording, boolean toggle) {
        if (getRRModeMaster()) {
            // With toggle, START_RECORDING carries 0 when recording is true and 1 when false, e.g.
            // (true, true) sends {13, 0}; without toggle only STOP_RECORDING is sent.
            if (toggle) {
                sendBytesToOtherDevice(new byte[]{START_RECORDING, recording ? (byte)0 : (byte)1});
            } else {
                sendByteToOtherDevice(STOP_RECORDING);
            }
        }
    }

    public static void pauseResumeRecording(boolean resume) {
        // Unlike the other master commands, this one is sent without checking the master flag.
        sendByteToOtherDevice(resume ? RESUME_RECORDING : PAUSE_RECORDING);
    }

    public static void ackStartRecording(boolean audio) {
        if (getRRModeSlave()) {
            // Sends three bytes, e.g. audio true gives {33, 0, 1}; the receiver drops this ack
            // unless all three are present.
            sendBytesToOtherDevice(new byte[]{START_RECORDING_SUCCESS, audio ? (byte)0 : (byte)1, audio ? (byte)1 : (byte)0});
        }
    }

    public static void ackStopRecording() {
        if (getRRModeSlave()) {
            sendByteToOtherDevice(STOP_RECORDING_SUCCESS);
        }
    }

    public static void ackTakePhoto() {
        if (getRRModeSlave()) {
            sendByteToOtherDevice(TAKE_PHOTO_SUCCESS);
        }
    }

    public static void ackSelectMediaType(MediaUtils.MediaType mediaType) {
        if (getRRModeSlave()) {
            sendBytesToOtherDevice(new byte[]{SELECT_MEDIA_TYPE_SUCCESS, getRRMediaType(mediaType)});
        }
    }

    public static void ackPauseResumeRecording(boolean pause) {
        if (getRRModeSlave()) {
            // pause true sends PAUSE_RECORDING_SUCCESS, false sends RESUME_RECORDING_SUCCESS.
            sendByteToOtherDevice(pause ? PAUSE_RECORDING_SUCCESS : RESUME_RECORDING_SUCCESS);
        }
    }

    /**
     * The error code is sent as a one-byte command with no role check.
     */
    public static void ackError(byte error) {
        sendByteToOtherDevice(error);
    }

    private static void sendByteToOtherDevice(byte command) {
        sendBytesToOtherDevice(new byte[] {command});
    }

    /**
     * Logs each byte, then passes the array to the ActivatorManager singleton for delivery.
     */
    private static void sendBytesToOtherDevice(byte[] command) {
        for (byte b: command) {
            Log.d(TAG, "sendBytesToOtherDevice: " + b);
        }
        ActivatorManager.getInstance().sendBytesToOtherDevice(command);
    }

    private static void startPing() {
        // Cancels any running chain first so repeated calls leave a single ping loop.
        stopPing();
        mPingCallback = new Runnable() {
            @Override
            public void run() {
                // Each tick sends PING and replaces the previous pong timer with a fresh one.
                RRManager.sendByteToOtherDevice(PING);
                RRManager.stopPong();
                mPongCallback = new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "RRManager pong fail");
                        // On timeout, observers get the offline error, then a leave is replayed
                        // through payloadReceived so flags, ping cancellation and observer calls
                        // follow the same path as a real message.
                        ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_ERROR, RR_ERROR_OTHER_DEVICE_OFFLINE);
                        if (mRRModeMaster) {
                            payloadReceived(new byte[] {LEAVE_RR_MODE_SUCCESS});
                        } else if (mRRModeSlave) {
                            payloadReceived(new byte[] {LEAVE_RR_MODE});
                        }
                    }
                };
                // The pong timer is armed before the next tick is queued; the callback reschedules
                // itself, so pinging continues until stopPing removes it.
                mPongHandler.postDelayed(mPongCallback, PONG_TIMEOUT_MS);
                mPingHandler.postDelayed(mPingCallback, PING_DELTA_MS);
            }
        };
        mPingHandler.postDelayed(mPingCallback, PING_DELTA_MS);
    }

    private static void stopPing() {
        if (mPingCallback != null) {
            mPingHandler.removeCallbacks(mPingCallback);
        }
        // Also cancels a pending pong timer, so a session ending between ping and pong raises no
        // offline error.
        stopPong();
    }

    private static void stopPong() {
        if (mPongCallback != null) {
            mPongHandler.removeCallbacks(mPongCallback);
        }
    }

    public static void sendPong() {
        // A PING arriving while this device has no role gets no reply.
        if (getRROn()) {
            sendByteToOtherDevice(PONG);
        }
    }

    private static boolean hasLength(byte[] command, int length) {
        if (command.length < length) {
            // command[0] is safe here because payloadReceived has already rejected null and empty
            // arrays.
            Log.d(TAG, "payloadReceived: short command " + command[0] + ", length " + command.length);
            return false;
        }
        return true;
    }

    //-- receiving --
    public static void payloadReceived(byte[] command) {
        // Null or empty payloads are logged and ignored.
        if (command == null || command.length == 0) {
            Log.d(TAG, "payloadReceived: empty command");
            return;
        }
        Log.d(TAG, "payloadReceived: " + command[0]);
        for (int i = 1; i < command.length; ++i) {
            Log.d(TAG, "   " + command[i]);
        }
        switch (command[0]) {
            case PING:
                sendPong();
                break;
            case PONG:
                // A pong cancels only the current timeout; the next ping tick arms a new one.
                stopPong();
                break;
            case ENTER_RR_MODE:
                if (!hasLength(command, 2)) {
                    break;
                }
                // The receiver takes the slave role immediately and passes the media type byte on;
                // the ack is left to ackRRSlaveOn.
                mRRModeSlave = true;
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_SLAVE_ON, command[1]);
                break;
            case LEAVE_RR_MODE:
                // When the master receives LEAVE_RR_MODE, the slave has ended the session. The
                // master stops pinging and reports the cancellation. A slave is being turned off;
                // a phone in neither mode (a slave that refused ENTER_RR_MODE left) does nothing.
                if (mRRModeMaster) {
                    stopPing();
                    mRRModeMaster = false;
                    ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_SLAVE_CANCELLED);
                } else if (mRRModeSlave) {
                    mRRModeSlave = false;
                    ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_SLAVE_OFF);
                }
                break;

            case TAKE_PHOTO:
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_TAKE_PHOTO);
                break;
            case SELECT_MEDIA_TYPE:
                if (!hasLength(command, 2)) {
                    break;
                }
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_SELECT_MEDIA_TYPE, command[1]);
                break;
            case PAUSE_RECORDING:
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_PAUSE_RECORDING);
                break;
            case RESUME_RECORDING:
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_RESUME_RECORDING);
                break;
            case START_RECORDING:
                if (!hasLength(command, 2)) {
                    break;
                }
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_START_RECORDING, command[1]);
                break;
            case STOP_RECORDING:
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_STOP_RECORDING);
                break;

            case ENTER_RR_MODE_SUCCESS:
                // Only here does the requesting side become master and start the ping loop.
                mRRModeMaster = true;
                startPing();
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_MASTER_ON);
                break;
            case LEAVE_RR_MODE_SUCCESS:
                // Reached both from a real ack and from the pong timeout replay.
                stopPing();
                mRRModeMaster = false;
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_MASTER_OFF);
                break;

            case TAKE_PHOTO_SUCCESS:
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_TAKE_PHOTO_SUCCESS);
                break;
            case START_RECORDING_SUCCESS:
                if (!hasLength(command, 3)) {
                    break;
                }
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_START_RECORDING_SUCCESS, new byte[] {command[1], command[2]});
                break;
            case STOP_RECORDING_SUCCESS:
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_STOP_RECORDING_SUCCESS);
                break;
            case SELECT_MEDIA_TYPE_SUCCESS:
                if (!hasLength(command, 2)) {
                    break;
                }
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_SELECT_MEDIA_TYPE_SUCCESS, command[1]);
                break;
            case PAUSE_RECORDING_SUCCESS:
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_PAUSE_RECORDING_SUCCESS);
                break;
            case RESUME_RECORDING_SUCCESS:
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_RESUME_RECORDING_SUCCESS);
                break;

            // Codes 70 to 72 and 100 to 103 are forwarded with the code; other bytes fall through
            // to the default log.
            case RR_ERROR_UNPAIRED:
            case RR_ERROR_PERMISSIONS:
            case RR_ERROR_UNSUPPORTED_DEVICE:

            case RR_ERROR_HEADSET_NOT_READY:
            case RR_ERROR_WAITING_FOR_BT:
            case RR_ERROR_PENDING_SETUP_HFP:
            case RR_ERROR_NO_PHOTO_WHILE_AUDIO:
                ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.RR_ERROR, command[0]);
                break;

            default:
                Log.d(TAG, "payloadReceived: unknown command " + command[0]);
        }
    }
}
