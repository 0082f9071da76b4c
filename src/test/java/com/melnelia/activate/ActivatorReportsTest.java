/*
 * Feeds raw base report frames straight into the activator manager's data handler and checks both
 * the state each opcode sets and which observer callbacks it fires. A reflective proxy, registered
 * as an observer in createManager, logs each callback name into events. report() clears that log,
 * narrows the ints to bytes, hands the frame to p_handleDataActivatorFromACT and returns a copy,
 * so each assertion sees only the callbacks caused by that one frame. JUnit runs AppTestBase's
 * reset before createManager, so every test starts from a new manager and an empty observer list.
 */
package com.melnelia.activate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.melnelia.sharedlib.ActivatorInterface;
import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.RRManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/**
 * The reports a base sends, fed to the manager as the link would: each opcode's effect and the
 * notification it posts. No base type is set, so nothing goes to the Dandelion parsers.
 */
public class ActivatorReportsTest extends AppTestBase {
    /**
     * The singleton that createManager builds; tests read its getters and fields between frames.
     */
    private ActivateActivatorManager manager;
    /**
     * Filled by the recording proxy and cleared at the start of every report call.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void createManager() {
        // Builds the singleton that getInstance returns on the next line; the base class has just
        // nulled the old one, so no state carries over from another test.
        DandelionActivateActivatorManager.Companion.initInstance(RuntimeEnvironment.getApplication());
        manager = ActivateActivatorManager.getInstance();
        // Records the observer callbacks by name.
        ActivatorInterfaceObservers.addObserver((ActivatorInterface) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ActivatorInterface.class},
                (proxy, method, args) -> {
                    // Object methods are answered here so the observer list can compare and look
                    // up this proxy; every other call is an ActivatorInterface callback, and only
                    // its name is logged.
                    switch (method.getName()) {
                        // Identity equality makes this proxy equal only to itself.
                        case "equals": return proxy == args[0];
                        case "hashCode": return System.identityHashCode(proxy);
                        case "toString": return "recorder";
                        default: events.add(method.getName()); return null;
                    }
                }));
    }

    private List<String> report(int... bytes) {
        events.clear();
        byte[] data = new byte[bytes.length];
        // The cast keeps the low 8 bits, so opcodes above 0x7F, such as 0x8B, become negative
        // bytes with the same bit pattern the link would deliver.
        for (int i = 0; i < bytes.length; i++) data[i] = (byte) bytes[i];
        manager.p_handleDataActivatorFromACT(data);
        // A copy, so a later report call clearing events cannot change a list a test still holds.
        return new ArrayList<>(events);
    }

    @Test
    public void shortFramesAreIgnored() {
        // A frame holding only its opcode must change nothing and notify no one, for every opcode
        // tested here.
        for (int op : new int[]{0x05, 0x2A, 0x32, 0x2B, 0x8B, 0x8C, 0x89, 0x29, 0x2C, 0x8D, 0x90, 0x28}) {
            assertEquals(Arrays.asList(), report(op));
        }
        // This volume frame is cut to four bytes, where the full one below has ten; the headset
        // volume must stay at its starting 5, as checked two lines down.
        assertEquals(Arrays.asList(), report(0x2A, 0x99, 0x99, 0x07));
        // A short frame from the other phone must not put this phone into remote-recording slave
        // mode.
        assertEquals(Arrays.asList(), report(0x90, 3, 10, 0));
        assertEquals(5, manager.getHeadsetVolume());
        assertFalse(RRManager.getRRModeSlave());
    }

    @Test
    public void ledsGiveThisMicsPodsClassMuteAndMicToMic() {
        // pod 3 and pod 5 (0x20) lit, mute and class on; pod 12 (0x10) and mic-to-mic in word 2
        assertEquals(Arrays.asList("observerButtonStateChanged", "observerActivePodsChanged"),
                report(0x05, 0x24, 0x50, 0x24, 0x50, 0x10, 0x10, 0x10, 0x10, 0));
        assertEquals(new HashSet<>(Arrays.asList(3, 5, 12)), manager.thisRemote.activePods);
        assertTrue(manager.thisRemote.mute && manager.thisRemote.classSpeaker && manager.thisRemote.mic2mic);
        assertEquals(3, manager.getSelectedPodOrClass());
        // The same LED frame again fires nothing, so these two callbacks fire only on change.
        assertEquals(Arrays.asList(), report(0x05, 0x24, 0x50, 0x24, 0x50, 0x10, 0x10, 0x10, 0x10, 0));
    }

    @Test
    public void volumeReportsSetLevelsAndAlwaysAnswer() {
        // The expected values match 0x73 carrying headset 7 in its high nibble and mic 1 level 3
        // in its low nibble, 0x62 giving mic 2 level 2 in its low nibble, then pod volume 5 and
        // audio-in 30 as plain bytes.
        assertEquals(Arrays.asList("observerVolumesChanged"), report(0x2A, 0x73, 0x62, 0x05, 30, 0, 0, 0, 0, 0));
        assertEquals(7, manager.getHeadsetVolume());
        assertEquals(3, manager.getFm1MicVolume());
        assertEquals(2, manager.getFm2MicVolume());
        assertEquals(5, manager.getActivePodVolume());
        assertEquals(30, manager.getAudioInVolume());
        // The four data bytes land in order as aux-in 20, aux-out 21, tone 9 and activate-mic 22.
        assertEquals(Arrays.asList("observerVolumesChanged"), report(0x32, 20, 21, 9, 22, 0, 0, 0, 0, 0));
        assertEquals(Arrays.asList(20, 21, 9, 22), Arrays.asList(manager.getAuxInVolume(),
                manager.getAuxOutVolume(), manager.getToneVolume(), manager.getActivateMicVolume()));
        // an unchanged report still answers the screen that waits for it
        assertEquals(Arrays.asList("observerVolumesChanged"), report(0x32, 20, 21, 9, 22, 0, 0, 0, 0, 0));
    }

    @Test
    public void baseSettingsAndExtendedFeaturesNotifyOnChange() {
        // Three bits set in byte 1; the assertions show teacher call and sleep mode on, with
        // teacher-to-teacher and input priority left off.
        assertEquals(Arrays.asList("observerBaseSettingsChanged"), report(0x2B, 0x08 | 0x10 | 0x40, 0, 0, 0, 0, 0, 0, 0, 0));
        assertTrue(manager.getTeacherCall() && manager.getSleepMode());
        assertFalse(manager.getTeacherToTeacher() || manager.getInputPriority());
        // Unlike the volume reports, an unchanged settings byte notifies nothing.
        assertEquals(Arrays.asList(), report(0x2B, 0x08 | 0x10 | 0x40, 0, 0, 0, 0, 0, 0, 0, 0));

        // Five feature bits turn on the five getters below; 0x04 is left clear, which is why
        // whisper stays off (the next test sets 0x04 alone to enable it).
        assertEquals(Arrays.asList("observerBaseSettingsChanged"), report(0x8B, 0x01 | 0x02 | 0x20 | 0x40 | 0x80));
        assertTrue(manager.getRecordOut() && manager.getRecordOutLine() && manager.getTeacherTracker()
                && manager.getMiniPodPowerLock() && manager.getRREnabled());
        assertFalse(manager.getWhisperModeEnabled());
    }

    @Test
    public void coachStatusGivesTheWhisperState() {
        // Whisper mode must first be enabled through the feature byte, or the coach status cannot
        // yield COACH or TEACHER.
        report(0x8B, 0x04);
        assertEquals(ActivatorManager.WhisperModeState.ENABLED, manager.getWhisperModeState());
        // active, M1_WHISPERS (6): this phone is mic 1, so it coaches
        assertEquals(Arrays.asList("observerBaseSettingsChanged", "observerButtonStateChanged"), report(0x8C, 0x61));
        assertEquals(ActivatorManager.WhisperModeState.COACH, manager.getWhisperModeState());
        // With 7 in the high nibble instead of 6, this phone ends up as TEACHER and the coach is
        // mic 2.
        report(0x8C, 0x71);
        assertEquals(ActivatorManager.WhisperModeState.TEACHER, manager.getWhisperModeState());
        assertEquals(2, manager.getCoach());
    }

    @Test
    public void versionReportsFillTheVersions() {
        // Each device takes a major and minor byte: the major prints as is and the minor as two
        // hex digits, so (1, 2) gives "1.02" and (4, 0x51) gives "4.51"; bytes 5 and 6 give pod 1
        // "5.06".
        assertEquals(Arrays.asList("observerVersionsUpdated"),
                report(0x89, 1, 2, 2, 0x10, 3, 4, 4, 0x51, 5, 6, 0, 0, 0, 0, 0, 0));
        assertEquals(Arrays.asList("1.02", "2.10", "3.04", "4.51"), Arrays.asList(manager.getBaseVersion(),
                manager.getMic1Version(), manager.getMic2Version(), manager.getActivatorVersion()));
        // The 0x8A frame's last pair fills pod 12, with 0xA shown as lowercase "a"; the all-zero
        // pairs leave those pods' entries null, as the expected array shows.
        report(0x8A, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0xA, 1);
        String[] pods = new String[12];
        pods[0] = "5.06";
        pods[11] = "a.01";
        assertArrayEquals(pods, manager.getPodVersion());
    }

    @Test
    public void registrationReportsAndWindow() {
        // pods 1 and 3, mic 1, pod 8
        assertEquals(Arrays.asList("observerRegisteredPodsChanged"), report(0x29, 0x45, 0x04));
        assertEquals(Arrays.asList(1, 3, 8), manager.getActivePodNumbers());
        assertTrue(manager.isRegisteredDevice(20));
        assertFalse(manager.isRegisteredDevice(21));

        // Opens a registration window for device 21; after 39 seconds time is still left.
        manager.startRegisteringDevice(21);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(39));
        assertTrue(manager.getRegistrationTimeRemaining() > 0);
        // Status 0 means success; the pod bytes differ from the first report only by 0x80 in the
        // first byte, and device 21 now counts as registered.
        assertEquals(Arrays.asList("observerRegistrationDone", "observerRegisteredPodsChanged"), report(0x2C, 0, 0xC5, 0x04));
        assertTrue(manager.isRegisteredDevice(21));
        // Success stops the countdown at 0.
        assertEquals(0, manager.getRegistrationTimeRemaining());

        manager.startRegisteringDevice(2);
        // Status 1 means failure; the registered pods are still re-announced even though the frame
        // carries no pod bytes.
        assertEquals(Arrays.asList("observerRegistrationFailed", "observerRegisteredPodsChanged"), report(0x2C, 1));

        manager.startRegisteringDevice(2);
        // Cleared so that only what the timer posts is checked.
        events.clear();
        // 40 seconds is past the window, since 39 seconds left time remaining above, so the
        // timeout callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertEquals(Arrays.asList("observerRegistrationTimedOut"), events);
    }

    @Test
    public void baseStatusGivesThisMicAndWhetherItIsInTheBase() {
        // this phone is mic 2, both mics present
        assertEquals(Arrays.asList("observerBaseSettingsChanged"), report(0x28, 0x32));
        assertEquals(2, manager.getTeacher());
        assertTrue(manager.getFM1Present() && manager.getFM2Present() && !manager.isMicInBase());
        // mic 2 docked; an unknown mic number keeps mic 2
        report(0x28, 0x10);
        assertEquals(2, manager.getTeacher());
        assertTrue(manager.isMicInBase());
        // A repeated base status notifies nothing.
        assertEquals(Arrays.asList(), report(0x28, 0x10));
    }

    @Test
    public void recordStatusTellsWhetherTheOtherMicRecords() {
        // (2, 0) marks the other mic as recording; (1, 2) below clears that and marks it as
        // playing back.
        assertEquals(Arrays.asList("observerRecordStatusChanged"), report(0x8D, 2, 0));
        assertTrue(manager.otherMicIsRecording());
        report(0x8D, 1, 2);
        assertFalse(manager.otherMicIsRecording());
        assertTrue(manager.otherMicIsPlayingback());
    }

    @Test
    public void otherPhonesDataGoesToRemoteRecording() {
        // ENTER_RR_MODE (10) with media type audio (1), then padding
        assertEquals(Arrays.asList("observerRRSlaveOn"), report(0x90, 2, 10, 1, 0));
        // The slave flag is a static in RRManager, which the base class resets before each test.
        assertTrue(RRManager.getRRModeSlave());
    }
}
