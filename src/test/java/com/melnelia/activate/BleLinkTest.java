package com.melnelia.activate;

import static com.melnelia.sharedlib.ActivatorCommands.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melnelia.sharedlib.ActivatorInterface;
import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.Prefs;
import com.melnelia.sharedlib.RRManager;
import com.melnelia.sharedlib.types.FcConnectionState;
import com.melnelia.stubs.StandInBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The link to the activator over BLE, with the stand-in base, through the launched app.
 */
public class BleLinkTest extends AppTestBase {
    private ActivateMainActivity activity;

    /**
     * Searching inside the tab container picks the copy of an id that belongs to that tab.
     */
    private View view(int tab, int id) {
        return activity.findViewById(tab).findViewById(id);
    }

    /**
     * Idles after the click so its posted effects, including the base's answer, run before the
     * next assertion.
     */
    private void tap(int tab, int id) {
        view(tab, id).performClick();
        idle();
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static FcConnectionState state() {
        return ActivatorManager.getInstance().getState();
    }

    /**
     * The resource id Robolectric recorded when it inflated the drawable, so it can be compared
     * with R.drawable values.
     */
    private static int background(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private AlertDialog pairDialog() {
        DialogFragment pair = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("pair");
        // Null when no "pair" fragment exists, which is how tests assert that no pairing is
        // offered.
        return pair == null ? null : (AlertDialog) pair.getDialog();
    }

    @Test
    public void firstPairingShowsTheIdAndConnectsToReady() {
        // Created with false, the launch below shows the pairing question; the tests that pass
        // true get no dialog.
        StandInBase base = new StandInBase(FCBaseTypeDandelion, false);
        activity = launch();
        AlertDialog dialog = pairDialog();
        assertEquals("Pair this phone with " + StandInBase.ID + "?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // Confirming pairs; the idle lets the link run through to Ready.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(base.isPaired());
        assertEquals(StandInBase.ID, Prefs.getInstance().getPairedACT_ID_String());
        assertEquals(FcConnectionState.Ready, state());
        assertEquals("Mic 1", ((TextView) view(R.id.tab_remote, R.id.include_teacher_mic_textview_mic)).getText().toString());
        // the Dandelion base's registered pods (1-3) show on the arc
        assertEquals(View.VISIBLE, view(R.id.tab_remote, R.id.button_pod3).getVisibility());
        assertEquals(View.GONE, view(R.id.tab_remote, R.id.button_pod4).getVisibility());
        // Device 22 is the phone's own mic and is not registered, while pod 1 is.
        assertFalse(ActivatorManager.getInstance().isRegisteredDevice(22)); // the MCA is not registered, pod 1 is
    }

    @Test
    public void restartWithSavedPairingReconnectsAndShowsTheBaseSettings() {
        // A base already paired with saved prefs, so launch reconnects without asking.
        new StandInBase(FCBaseType12PodLaguna, true);
        activity = launch();

        assertNull(pairDialog());
        assertEquals(FcConnectionState.Ready, state());
        tap(R.id.layout_nav_bar, R.id.nav_settings);
        assertTrue(((Switch) view(R.id.tab_settings, R.id.switch_sleep_mode)).isChecked());
        Switch remoteRecording = (Switch) view(R.id.tab_settings, R.id.switch_remote_recording);
        // shown for the base's versions, on as the base's features say
        assertEquals(View.VISIBLE, remoteRecording.getVisibility());
        assertTrue(remoteRecording.isChecked());
        tap(R.id.layout_nav_bar, R.id.nav_volumes);
        assertEquals(14, ((ActivateActivatorManager) ActivatorManager.getInstance()).getAuxInVolume());
        // The bar's progress is one less than the level, so 14 shows as 13.
        assertEquals(14 - 1, ((SeekBar) view(R.id.tab_volumes, R.id.seekBar_aux_in)).getProgress());
        // the base status: this phone's mic 1 is out of the base, so its volume shows
        assertEquals(View.VISIBLE, view(R.id.tab_volumes, R.id.seekBar_mic_1).getVisibility());
    }

    @Test
    public void settingsVolumesAndPodsReachTheBaseAndItsAnswersShow() {
        StandInBase base = new StandInBase(FCBaseType12PodLaguna, true);
        activity = launch();
        base.connectAudio();

        tap(R.id.layout_nav_bar, R.id.nav_settings);
        tap(R.id.tab_settings, R.id.switch_sleep_mode);
        assertEquals(0x08, base.report(STM2APP_CMD_BASE_SETTING_IND)[1]);
        assertEquals("Station ID: " + StandInBase.NAME, ((TextView) view(R.id.tab_settings, R.id.text_view_station_id)).getText().toString());
        assertFalse(((Switch) view(R.id.tab_settings, R.id.switch_sleep_mode)).isChecked());
        tap(R.id.tab_settings, R.id.whisper_mode); // on, and remote recording off
        // 0x04 alone is the feature byte that enables whisper in ActivatorReportsTest, matching
        // whisper on and remote recording off.
        assertEquals(0x04, base.report(BLE_CMD_FP2APP_EXT_FEATURE_IND)[1]);
        assertTrue(((Switch) view(R.id.tab_settings, R.id.whisper_mode)).isChecked());
        tap(R.id.tab_remote, R.id.button_whisper); // the base grants the request
        assertEquals(View.VISIBLE, view(R.id.tab_remote, R.id.whisper_container).getVisibility());

        tap(R.id.layout_nav_bar, R.id.nav_volumes);
        tap(R.id.tab_volumes, R.id.aux_in_plus);
        idleFor(1);
        // One plus tap takes aux-in from 14 to 15.
        assertEquals(15, base.report(BLE_CMD_PP2APP_PP_VOL_IND)[1]);
        SeekBar auxIn = (SeekBar) view(R.id.tab_volumes, R.id.seekBar_aux_in);
        assertTrue(auxIn.isEnabled());
        assertEquals(15 - 1, auxIn.getProgress());

        tap(R.id.layout_nav_bar, R.id.nav_remote);
        tap(R.id.tab_remote, R.id.button_pod2);
        // Tapping pod 2 sends the green LED code for that pod over the remote channel.
        assertEquals(RSA_LED_POD2_GREEN, base.report(STM2APP_CMD_RF4CE_REC_DATA_IND)[1]);
        assertEquals(R.drawable.pod_green, background(view(R.id.tab_remote, R.id.button_pod2)));
        // A key press from the base side turns pod 2 back to white.
        base.pressKey(0);
        idle();
        assertEquals(R.drawable.pod_white, background(view(R.id.tab_remote, R.id.button_pod2)));
    }

    @Test
    public void registrationCountsDownAndEndsRegisteredOrTimedOut() {
        StandInBase base = new StandInBase(FCBaseType12PodLaguna, true);
        activity = launch();
        tap(R.id.layout_nav_bar, R.id.nav_settings);
        tap(R.id.tab_settings, R.id.button_register);
        tap(R.id.tab_registration, R.id.button_pod4);
        tap(R.id.tab_registration_overlay, R.id.button_action);
        idleFor(1);
        TextView time = (TextView) view(R.id.tab_registration_overlay, R.id.text_time_remaining);
        assertEquals(View.VISIBLE, time.getVisibility());
        // After one second the remaining time shows two digits starting with 2, between 20s and
        // 29s.
        assertTrue(time.getText().toString().matches("2\\ds"));

        base.registerPendingDevice();
        idle();
        assertEquals(R.drawable.pod_registered, background(view(R.id.tab_registration, R.id.button_pod4)));
        // A registration that succeeds stays on the registration screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tab_registration).getVisibility());

        tap(R.id.tab_registration, R.id.button_pod5);
        tap(R.id.tab_registration_overlay, R.id.button_action);
        // 41 seconds lets the second pending registration run out, so the overlay shows failure
        // and offers Retry.
        idleFor(41);
        assertEquals("Registration failed", ((TextView) view(R.id.tab_registration_overlay, R.id.text_reg_title)).getText().toString());
        assertEquals("Retry", ((TextView) view(R.id.tab_registration_overlay, R.id.button_action)).getText().toString());
    }

    @Test
    public void bluetoothOffThenOnReconnectsAndUnpairOffersPairingAgain() {
        StandInBase base = new StandInBase(FCBaseType12PodLaguna, true);
        activity = launch();
        base.connectAudio();
        base.setBluetooth(false);
        idle();
        assertEquals(FcConnectionState.BLEPoweredOff, state());
        // Turning Bluetooth off releases the headset proxy and hides the mic label; turning it on
        // again returns to Ready.
        assertNull(ActivatorManager.getInstance().getHeadsetProxy()); // released
        assertEquals(View.INVISIBLE, view(R.id.tab_remote, R.id.include_teacher_mic_textview_mic).getVisibility());
        base.setBluetooth(true);
        idle();
        assertEquals(FcConnectionState.Ready, state());

        tap(R.id.layout_nav_bar, R.id.nav_settings);
        assertEquals("Station ID: " + StandInBase.NAME, ((TextView) view(R.id.tab_settings, R.id.text_view_station_id)).getText().toString());
        tap(R.id.tab_settings, R.id.settings_button_unpair);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(base.isPaired());
        assertFalse(Prefs.getInstance().isAppPairedToACT());
        // the base, back in pairing mode, is offered again
        assertNotNull(pairDialog());
    }

    @Test
    public void remoteRecordingGoesThroughTheBaseToTheOtherPhone() {
        StandInBase base = new StandInBase(FCBaseType12PodLaguna, true);
        activity = launch();
        List<String> events = new ArrayList<>();
        ActivatorInterfaceObservers.addObserver((ActivatorInterface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ActivatorInterface.class}, (proxy, method, args) -> {
                    if (method.getName().equals("equals")) return proxy == args[0];
                    if (method.getName().equals("hashCode")) return 0;
                    // args is null for callbacks with no parameters; appending args[0] otherwise
                    // lets RRError codes be told apart.
                    events.add(method.getName() + (args == null ? "" : args[0]));
                    return null;
                }));

        tap(R.id.tab_remote, R.id.button_rr);
        // Master-on is posted at once on tap, but the master flag is only checked after ten
        // seconds of looper time.
        assertTrue(events.contains("observerRRMasterOn"));
        idleFor(10);
        assertTrue(RRManager.getRRModeMaster());
        // The other phone's message 11 cancels: master mode ends and the slave-cancelled callback
        // fires.
        base.sendFromOtherPhone(11);
        idle();
        assertFalse(RRManager.getRRModeMaster());
        assertTrue(events.contains("observerRRSlaveCancelled"));

        tap(R.id.tab_remote, R.id.button_rr);
        // With the other phone offline, ten seconds after the tap master mode is off and the error
        // carries RR_ERROR_OTHER_DEVICE_OFFLINE.
        base.setOtherPhoneOnline(false);
        idleFor(10);
        assertFalse(RRManager.getRRModeMaster());
        assertTrue(events.contains("observerRRError" + RRManager.RR_ERROR_OTHER_DEVICE_OFFLINE));
    }
}
