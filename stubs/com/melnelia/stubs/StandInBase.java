package com.melnelia.stubs;

import static com.melnelia.sharedlib.ActivatorCommands.*;
import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.melnelia.sharedlib.Prefs;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothA2dp;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stands in for the activator base station the app drives over Bluetooth LE (a device, played
 * here, not rebuilt), for the phone's Bluetooth radio and audio (the headset and A2DP profiles
 * through which the base's audio connects, SCO usable off call; {@link A2dp}, registered in
 * robolectric.properties, plays the A2DP profile's hidden connect and disconnect), and for the
 * other teacher's phone whose
 * remote-recording payloads the base relays. It plays the BLE peripheral through Robolectric's
 * Bluetooth shadows: it advertises in pairing or normal mode, accepts the GATT connection with the
 * activator service (TO_MPA takes the app's frames, CONF the pairing commands, CHAR5 holds the
 * base model and type and notifies every report), answers each command and read request with a
 * report in the layout the app parses, keeps the settings, volumes and registered devices it is
 * told, and sends reports of its own (a mic put in or taken out of the base, a key pressed); on a
 * Dandelion base a pod can call the teacher until the app clears the call. It is a Dandelion base
 * (type 4) or a 12-pod base (type 1). The other phone answers the app's remote-recording commands
 * as slave, keeps what the app sent it, and sends commands of its own as master.
 * Answers go out on the main looper, after the write that asked for them.
 */
public class StandInBase {
    private static final String TAG = "StandInBase";
    public static final String ID = "00:1B:7C:41:52:63";
    /** The name the base's audio connects to the phone with, as a Bluetooth headset. */
    public static final String NAME = "Base 5263";
    private static final int[] MAC = {0x00, 0x1B, 0x7C, 0x41, 0x52, 0x63};
    private static final int[] POD_KEYS = {RSA_KEY_POD1, RSA_KEY_POD2, RSA_KEY_POD3, RSA_KEY_POD4, RSA_KEY_POD5,
            RSA_KEY_POD6, RSA_KEY_POD7, RSA_KEY_POD8, RSA_KEY_POD9, RSA_KEY_POD10, RSA_KEY_POD11, RSA_KEY_POD12};
    private static final int[] POD_LEDS = {RSA_LED_POD1_GREEN, RSA_LED_POD2_GREEN, RSA_LED_POD3_GREEN,
            RSA_LED_POD4_GREEN, RSA_LED_POD5_GREEN, RSA_LED_POD6_GREEN};
    /**
     * Device ids of the registration slots RCA_REGISTER_* 0..14 (22 is the MCA).
     */
    private static final int[] SLOT_DEVICES = {1, 2, 3, 4, 5, 6, 20, 21, 22, 7, 8, 9, 10, 11, 12};

    private final boolean dandelion;
    private final BluetoothDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service =
            new BluetoothGattService(ACTIVATOR_SERVICES_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic char5;
    private final BluetoothHeadset headset = Shadow.newInstanceOf(BluetoothHeadset.class);
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean subscribed;

    private boolean paired;
    private boolean teacherCall, teacherToTeacher, sleepMode = true, inputPriority;
    /** 0x8B byte 1 without teacher-to-teacher (bit 3). */
    private int features = 0x80;
    /** External mic detection of mic 1 and 2: 0x8B byte-2 bits 3 and 4. */
    private int extMics;
    /** 0x2A layout: mic 1 and mic 2 (ear << 4 | mic), pod, audio in. */
    private final int[] volumes = {0x63, 0x54, 5, 30};
    /** 0x32 layout: aux in, aux out, tone, activate mic. */
    private final int[] actVolumes = {14, 10, 7, 16};
    private final Set<Integer> registered = new TreeSet<>(Arrays.asList(1, 2, 3, 20));
    /** The device whose registration window is open, 0 when none. */
    private int registering;
    /** This phone's mic: the pod it talks to (0 none), or the class. */
    private int pod;
    private boolean toClass = true;
    /** Pods calling the teacher: bits 0-11 pods 1-12. */
    private int calling;
    private boolean otherPhoneOnline = true;
    private final List<List<Integer>> toOtherPhone = new ArrayList<>();
    private final List<Integer> audioPaths = new ArrayList<>();
    /** Mic 1, this phone's mic, sits in the base (it is then not present). */
    private boolean micInBase;

    /**
     * Turns the phone's Bluetooth on and starts advertising: in pairing mode, or in normal mode
     * as the base this phone paired with before (the phone's pairing is then saved too).
     */
    public StandInBase(int baseType, boolean pairedBefore) {
        dandelion = baseType == FCBaseTypeDandelion;
        char5 = characteristic(ACTIVATOR_CHAR5_UUID, BluetoothGattCharacteristic.PROPERTY_READ
                | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        char5.addDescriptor(new BluetoothGattDescriptor(ACTIVATOR_CLIENT_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        char5.setValue(Arrays.copyOf(new byte[]{(byte) (dandelion ? FCBaseModelALN : FCBaseModelRCA), (byte) baseType},
                ACTIVATOR_CHAR5_LEN));
        characteristic(ACTIVATOR_TO_MPA_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(ACTIVATOR_CONF_UUID, BluetoothGattCharacteristic.PROPERTY_WRITE);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ID);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        paired = pairedBefore;
        if (pairedBefore) {
            Prefs.initInstance(RuntimeEnvironment.getApplication());
            Prefs.getInstance().savePairing(ID, MAC[0], MAC[1], MAC[2], MAC[3], MAC[4], MAC[5]);
        }
        advertise();
    }

    private BluetoothGattCharacteristic characteristic(java.util.UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties, 0);
        service.addCharacteristic(c);
        return c;
    }

    public boolean isPaired() {
        return paired;
    }

    /**
     * The phone's Bluetooth turned off or on, with the adapter's broadcast; off drops the link,
     * on offers the headset profile again.
     */
    public void setBluetooth(boolean on) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(on);
        if (on) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setProfileProxy(BluetoothProfile.HEADSET, headset);
        }
        if (!on && gatt != null) {
            shadowOf(gatt).notifyDisconnection(ID);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        if (on) {
            advertise();
        }
    }

    /**
     * The base's audio connects to the phone as the headset NAME, with the headset's broadcast:
     * the phone, bonded to the base, offers its A2DP profile and can use SCO off call.
     */
    public void connectAudio() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(device).setName(NAME);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(true);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
    }

    /**
     * The other phone answers remote-recording commands, or is offline and answers nothing.
     */
    public void setOtherPhoneOnline(boolean online) {
        otherPhoneOnline = online;
    }

    /**
     * A payload of the other phone, relayed as {0x90, length, payload...}.
     */
    public void sendFromOtherPhone(int... payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) BLE_CMD_OTHER_BT_IND;
        frame[1] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            frame[2 + i] = (byte) payload[i];
        }
        send(frame);
    }

    /**
     * The mic's key for a pod (1..12) or for the class (0) pressed on the base: its report follows.
     */
    public void pressKey(int pod) {
        this.pod = pod;
        toClass = pod == 0;
        send(report(dandelion ? STM2APP_CMD_FM_STATUS_IND : STM2APP_CMD_RF4CE_REC_DATA_IND));
    }

    /**
     * A pod (1..12) calls the teacher: the Dandelion base's FM status report shows it.
     */
    public void callTeacher(int pod) {
        calling |= 1 << (pod - 1);
        send(report(STM2APP_CMD_FM_STATUS_IND));
    }

    /**
     * Mic 1 is put in the base or taken out: the base status report shows it.
     */
    public void dockMic(boolean inBase) {
        micInBase = inBase;
        send(report(STM2APP_CMD_BASE_STATUS_IND));
    }

    /**
     * The device waiting in the open registration window joins the base, which reports it.
     */
    public void registerPendingDevice() {
        if (registering == 0) {
            return;
        }
        registered.add(registering);
        registering = 0;
        send(frame(4, STM2APP_CMD_PP_REG_DONE_IND, 0, podBits1(), podBits2()));
        if (dandelion) {
            send(report(STM2APP_CMD_PP_SYNC_STATUS_IND));
        }
    }

    /**
     * The base's current report with this opcode, null for one it does not keep.
     */
    public byte[] report(int opcode) {
        switch (opcode) {
            case STM2APP_CMD_RF4CE_REC_DATA_IND:
                int w1 = (pod >= 1 && pod <= 6 ? POD_LEDS[pod - 1] : 0) | (toClass ? RSA_LED_ALL : 0);
                int w2 = pod >= 7 ? POD_LEDS[pod - 7] : 0;
                return frame(10, opcode, w1, w1 >> 8, w1, w1 >> 8, w2, w2 >> 8, w2, w2 >> 8);
            case STM2APP_CMD_VOLUME_IND:
                return frame(10, opcode, volumes[0], volumes[1], volumes[2], volumes[3]);
            case BLE_CMD_PP2APP_PP_VOL_IND:
                return frame(10, opcode, actVolumes[0], actVolumes[1], actVolumes[2], actVolumes[3]);
            case STM2APP_CMD_BASE_SETTING_IND:
                return frame(10, opcode, 0x08 | bit(teacherCall, 4) | bit(teacherToTeacher, 5) | bit(sleepMode, 6) | bit(inputPriority, 7));
            case BLE_CMD_FP2APP_EXT_FEATURE_IND:
                return frame(3, opcode, features | bit(teacherToTeacher, 3), bit(teacherCall, 0) | bit(inputPriority, 2) | extMics);
            case STM2APP_CMD_PP_REGISTRATION_IND:
                return frame(3, opcode, podBits1(), podBits2());
            case STM2APP_CMD_BASE_STATUS_IND:
                // this phone is mic 1; mic 1 present unless in the base, mic 2 when registered
                return frame(2, opcode, 1 | bit(!micInBase, 4) | bit(registered.contains(21), 5));
            case STM2APP_CMD_PP_SYNC_STATUS_IND:
                return frame(5, opcode, podBits1(), podBits2(),
                        bit(teacherCall, 0) | bit(teacherToTeacher, 1) | bit(inputPriority, 2) | extMics,
                        (features & 0x07) | ((features >> 1) & 0x78));
            case BLE_CMD_PP2APP_PP_STATUS_IND:
                return frame(7, opcode, actVolumes[0], actVolumes[1], actVolumes[2], 0, 0, 0x40);
            case STM2APP_CMD_FM_STATUS_IND:
                // mic 1 to a pod (status 3, pod 7-12 coded 10-15) or to the class (1); no report for mic 2;
                // calling pods 1-8 and 9-12
                int status = pod > 0 ? ((pod <= 6 ? pod : pod + 3) << 4) | 3 : toClass ? 1 : 0;
                return frame(7, opcode, status, 0xFF, 0, 0, calling, calling >> 8);
            case BLE_CMD_FP2APP_SW_VERSION_IND:
            case BLE_CMD_FP2APP_SW_VERSION_IND_2:
                // base, mic 1, mic 2, activator, pods 1-4 / pods 5-12: version 4.60 when present
                int[] ids = opcode == BLE_CMD_FP2APP_SW_VERSION_IND ? new int[]{0, 20, 21, 0, 1, 2, 3, 4}
                        : new int[]{5, 6, 7, 8, 9, 10, 11, 12};
                byte[] versions = frame(17, opcode);
                for (int i = 0; i < 8; i++) {
                    boolean present = ids[i] == 0 || registered.contains(ids[i]);
                    versions[1 + 2 * i] = (byte) (present ? 0x04 : 0);
                    versions[2 + 2 * i] = (byte) (present ? 0x60 : 0);
                }
                return versions;
            default:
                return null;
        }
    }

    private static int bit(boolean on, int position) {
        return on ? 1 << position : 0;
    }

    private static byte[] frame(int length, int... bytes) {
        byte[] frame = new byte[length];
        for (int i = 0; i < bytes.length; i++) {
            frame[i] = (byte) bytes[i];
        }
        return frame;
    }

    /** Registered devices: bits 0-5 pods 1-6, bit 6 mic 1, bit 7 mic 2. */
    private int podBits1() {
        int bits = bit(registered.contains(20), 6) | bit(registered.contains(21), 7);
        for (int p = 1; p <= 6; p++) {
            bits |= bit(registered.contains(p), p - 1);
        }
        return bits;
    }

    /** Registered devices: bits 1-6 pods 7-12. */
    private int podBits2() {
        int bits = 0;
        for (int p = 7; p <= 12; p++) {
            bits |= bit(registered.contains(p), p - 6);
        }
        return bits;
    }

    private void advertise() {
        byte[] record = {2, 0x01, 0x06, 9, (byte) HCI_LE_ADVERTISING_REPORT_DATA_TYPE_MANUFACTURER_SPECIFIC,
                (byte) LST_ADV_COMPANY_ID, (byte) (paired ? LST_ADV_MODE_NORMAL : LST_ADV_MODE_PAIRING),
                (byte) MAC[0], (byte) MAC[1], (byte) MAC[2], (byte) MAC[3], (byte) MAC[4], (byte) MAC[5]};
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(record), -50, SystemClock.elapsedRealtimeNanos());
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        ShadowBluetoothLeScanner shadow = shadowOf(scanner);
        // kept for scans to come; a scan running now hears it at once
        shadow.addScanResult(result);
        for (ScanCallback callback : shadow.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /**
     * The app connects: the base offers its service and sees the app's writes through Peer.
     */
    private void accept(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        gatt = newGatt;
        subscribed = false;
        app = shadow.getGattCallback();
        shadow.setGattCallback(new Peer());
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(char5);
        handler.post(() -> shadow.notifyConnection(ID));
    }

    private void send(byte[] report) {
        if (gatt == null || !subscribed || !shadowOf(gatt).isConnected()) {
            Log.d(TAG, "not connected, report dropped");
            return;
        }
        char5.setValue(report);
        app.onCharacteristicChanged(gatt, char5, report);
    }

    /**
     * A frame the app wrote, handled on the main looper like a device answering later.
     */
    private void received(BluetoothGattCharacteristic c, byte[] f) {
        int op = f[0] & 0xFF;
        if (c.getUuid().equals(ACTIVATOR_CONF_UUID)) {
            // START_PAIR_MODE pairs a base in pairing mode; DEL_LINK_KEY puts it back in pairing mode
            if (op == APP2STM_CMD_CONF_START_PAIR_MODE || op == APP2STM_CMD_CONF_DEL_LINK_KEY) {
                paired = op == APP2STM_CMD_CONF_START_PAIR_MODE;
                advertise();
            }
        } else if (op == APP2STM_CMD_RF4CE_READ_FP) {
            byte[] answer = report(dandelion && f[1] == STM2APP_CMD_PP_REGISTRATION_IND ? STM2APP_CMD_PP_SYNC_STATUS_IND : f[1] & 0xFF);
            if (answer != null) {
                send(answer);
            }
        } else if (op == BLE_CMD_APP2PP_GET_PP_STATUS) {
            // a Dandelion base tells it is connected and where the mic is; a 12-pod one its LEDs
            if (dandelion) {
                send(report(BLE_CMD_PP2APP_PP_STATUS_IND));
            }
            send(report(dandelion ? STM2APP_CMD_FM_STATUS_IND : STM2APP_CMD_RF4CE_REC_DATA_IND));
        } else if (op == BLE_CMD_APP2PP_GET_PP_VOL) {
            send(report(BLE_CMD_PP2APP_PP_VOL_IND));
        } else if (op == BLE_CMD_APP2PP_SET_PP_VOL) {
            for (int i = 0; i < 4; i++) {
                int v = f[1 + i] & 0xFF;
                // a 0 nibble (a 0 audio in) keeps the level
                volumes[i] = i == 3 ? (v != 0 ? v : volumes[i])
                        : ((v & 0xF0) != 0 ? v & 0xF0 : volumes[i] & 0xF0) | ((v & 0x0F) != 0 ? v & 0x0F : volumes[i] & 0x0F);
            }
            send(report(STM2APP_CMD_VOLUME_IND));
        } else if (op >= BLE_CMD_APP2PP_SET_PP_AUXIN_VOL && op <= BLE_CMD_APP2PP_SET_MIC_VOL) {
            actVolumes[op - BLE_CMD_APP2PP_SET_PP_AUXIN_VOL] = f[1] & 0xFF;
            send(report(BLE_CMD_PP2APP_PP_VOL_IND));
        } else if (op == APP2STM_CMD_RF4CE_SEND_KEY_2FP) {
            int key = f[1] & 0xFF;
            for (int p = 0; p < POD_KEYS.length; p++) {
                if (POD_KEYS[p] == key) {
                    pressKey(p + 1);
                }
            }
            if (key == RSA_KEY_ALL) {
                pressKey(0);
            }
        } else if (op == APP2STM_CMD_RF4CE_WRITE_FP) {
            writeFP(f);
        } else if (op == BLE_CMD_APP2PP_SET_AUDIOPATH) {
            audioPaths.add(f[1] & 0xFF);
        } else if (op == BLE_CMD_OTHER_BT_IND) {
            fromApp(Arrays.copyOfRange(f, 2, 2 + f[1]));
        } else {
            Log.d(TAG, "not handled: " + Arrays.toString(f));
        }
    }

    /**
     * {0x02, sub-command, bytes...}: registration, teacher call and clearing the pods' calls (0x11),
     * base settings (0x2B), extended features (0x8B), a whisper request (0x8C), a Dandelion key (0x14).
     */
    private void writeFP(byte[] f) {
        int b1 = f[2] & 0xFF;
        switch (f[1] & 0xFF) {
            case 0x11:
                if (b1 < SLOT_DEVICES.length) {
                    registering = SLOT_DEVICES[b1];
                } else if (b1 == RCA_CALL_TEACHER_ON || b1 == RCA_CALL_TEACHER_OFF) {
                    teacherCall = b1 == RCA_CALL_TEACHER_ON;
                    send(report(dandelion ? BLE_CMD_FP2APP_EXT_FEATURE_IND : STM2APP_CMD_BASE_SETTING_IND));
                } else if (b1 == 0x13) {
                    calling = 0;
                    send(report(STM2APP_CMD_FM_STATUS_IND));
                }
                break;
            case STM2APP_CMD_BASE_SETTING_IND:
                teacherCall = (b1 & 0x10) != 0;
                teacherToTeacher = (b1 & 0x20) != 0;
                sleepMode = (b1 & 0x40) != 0;
                inputPriority = (b1 & 0x80) != 0;
                send(report(STM2APP_CMD_BASE_SETTING_IND));
                break;
            case BLE_CMD_FP2APP_EXT_FEATURE_IND:
                features = b1 & ~0x08;
                teacherToTeacher = (b1 & 0x08) != 0;
                if (f.length > 3) {
                    teacherCall = (f[3] & 0x01) != 0;
                    inputPriority = (f[3] & 0x04) != 0;
                    extMics = f[3] & 0x18;
                }
                send(report(BLE_CMD_FP2APP_EXT_FEATURE_IND));
                break;
            case BLE_CMD_FP2APP_COACH_STATUS_IND:
                // granted: a mic's request (M1/M2_REQUESTS) comes back as that mic whispering
                int status = b1 >> 4;
                send(frame(2, BLE_CMD_FP2APP_COACH_STATUS_IND, (b1 & 0x0F) | (status == 1 || status == 2 ? status + 5 : status) << 4));
                break;
            case 0x14:
                if (b1 >= 1 && b1 <= 12) {
                    pressKey(b1);
                } else if (b1 == 0x10) {
                    pressKey(0);
                }
                break;
            default:
                Log.d(TAG, "not handled: " + Arrays.toString(f));
        }
    }

    /**
     * What the app sent to the other phone, oldest first: each payload as unsigned bytes.
     */
    public List<List<Integer>> sentToOtherPhone() {
        return toOtherPhone;
    }

    /**
     * The audio path settings the app sent (0x34), oldest first: 1 open, 0 closed.
     */
    public List<Integer> audioPaths() {
        return audioPaths;
    }

    /**
     * The other phone as slave: the app's remote-recording commands (10-17) are acknowledged with
     * command + 20 and their argument (a started recording with a result of 1), pings ponged.
     */
    private void fromApp(byte[] payload) {
        List<Integer> sent = new ArrayList<>();
        for (byte b : payload) {
            sent.add(b & 0xFF);
        }
        toOtherPhone.add(sent);
        int command = payload[0];
        if (!otherPhoneOnline) {
            return;
        }
        if (command >= 10 && command <= 17) {
            sendFromOtherPhone(command == 13 ? new int[]{33, payload[1], 1} : payload.length > 1 ? new int[]{command + 20, payload[1]} : new int[]{command + 20});
        } else if (command == 60) {
            sendFromOtherPhone(61);
        }
    }

    /**
     * Sits between the GATT and the app's callback: sees the connection and the app's writes.
     */
    private class Peer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                gatt = null;
            }
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value, int status) {
            app.onCharacteristicRead(g, c, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] frame = c.getValue().clone();
            app.onCharacteristicWrite(g, c, status);
            handler.post(() -> received(c, frame));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            subscribed = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            app.onDescriptorWrite(g, d, status);
        }
    }

    /**
     * The phone's A2DP profile with the hidden connect and disconnect Robolectric leaves out: the
     * device's audio connects and disconnects as asked. Registered in robolectric.properties.
     */
    @Implements(BluetoothA2dp.class)
    public static class A2dp extends ShadowBluetoothA2dp {
        @Implementation
        protected boolean connect(BluetoothDevice device) {
            addDevice(device, BluetoothProfile.STATE_CONNECTED);
            return true;
        }

        /** Once the app has closed this proxy, the phone offers the profile again to the next caller. */
        @Implementation
        protected boolean disconnect(BluetoothDevice device) {
            removeDevice(device);
            new Handler(Looper.getMainLooper()).post(() -> shadowOf(BluetoothAdapter.getDefaultAdapter())
                    .setProfileProxy(BluetoothProfile.A2DP, Shadow.newInstanceOf(BluetoothA2dp.class)));
            return true;
        }
    }
}
