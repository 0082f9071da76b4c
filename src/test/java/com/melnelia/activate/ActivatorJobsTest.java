/*
 * Drives the launched app with Robolectric: each test launches the main activity, clicks views
 * inside a tab, runs the main looper, then checks both the views and the values held by
 * ActivateActivatorManager. The helpers find a view within one tab, advance the looper clock,
 * switch tabs, and enable the shadow Bluetooth adapter before launch. Every click is followed by
 * idling, so work queued on the main looper has run before the asserts read state. Dialogs are
 * reached through ShadowDialog's latest dialog, and toasts through ShadowToast.
 */
package com.melnelia.activate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.melnelia.sharedlib.Prefs;
import com.melnelia.sharedlib.types.FcSixPodVersionNumber;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The jobs the activator manager makes work, driven through the launched app. Bluetooth is off
 * unless a test turns it on, so the app runs in demo mode with the demo base answering.
 */
public class ActivatorJobsTest extends AppTestBase {

    /**
     * Searches only under the tab's own view, so the view found is the one inside that tab.
     */
    private static View view(ActivateMainActivity activity, int tabId, int viewId) {
        return activity.findViewById(tabId).findViewById(viewId);
    }

    /**
     * Advances the shadow clock and runs every main-looper task due within the given time, which
     * covers delayed work such as the demo's pod flash.
     */
    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles after the click so the chosen tab's views exist before the test looks them up.
     */
    private static void showTab(ActivateMainActivity activity, int navId) {
        activity.findViewById(navId).performClick();
        idle();
    }

    /**
     * Enables the shadow adapter before launching; the version test then asserts that demo mode is
     * off.
     */
    private static ActivateMainActivity launchWithBluetooth() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return launch();
    }

    /**
     * Resolves a color resource to the int form that getCurrentTextColor returns, so the two
     * compare directly.
     */
    private static int color(ActivateMainActivity activity, int colorId) {
        return ContextCompat.getColor(activity, colorId);
    }

    @Test
    public void remoteArcShowsWhatTheDemoBaseReports() {
        ActivateMainActivity activity = launch();
        ActivateActivatorManager manager = ActivateActivatorManager.getInstance();
        Button pod3 = (Button) view(activity, R.id.tab_remote, R.id.button_pod3);
        Button classButton = (Button) view(activity, R.id.tab_remote, R.id.button_class);

        pod3.performClick();
        idleFor(1000); // the demo flashes a newly selected pod
        // Once the flash is over, the selected pod's text is white.
        assertEquals(color(activity, R.color.white), pod3.getCurrentTextColor());

        classButton.performClick();
        idle();
        assertEquals(color(activity, R.color.white), classButton.getCurrentTextColor());
        assertEquals(color(activity, R.color.white), pod3.getCurrentTextColor()); // Class within 2 s keeps the pod

        view(activity, R.id.tab_remote, R.id.button_mute).performClick();
        idle();
        // The mute click reaches the manager's state, not just the button.
        assertTrue(manager.getMute());
    }

    @Test
    public void volumesPlusAndSliderComeBackWithTheReportedLevel() {
        ActivateMainActivity activity = launch();
        ActivateActivatorManager manager = ActivateActivatorManager.getInstance();
        view(activity, R.id.tab_remote, R.id.button_pod3).performClick(); // the headset needs a pod
        showTab(activity, R.id.nav_volumes);
        SeekBar headset = (SeekBar) view(activity, R.id.tab_volumes, R.id.seekbar_headset);

        view(activity, R.id.tab_volumes, R.id.headset_plus).performClick();
        // Waits out delayed work so the new level has come back before the asserts run.
        idleFor(600);
        assertEquals(6, manager.getHeadsetVolume());
        // The slider shows the level minus minOffset, so level 6 appears as progress 6 -
        // minOffset.
        assertEquals(6 - VolumesFragment.minOffset, headset.getProgress());
        assertTrue(headset.isEnabled());

        SeekBar auxIn = (SeekBar) view(activity, R.id.tab_volumes, R.id.seekBar_aux_in);
        // setProgress alone does not end a touch, so the test calls onStopTrackingTouch itself to
        // make the slider send its level.
        auxIn.setProgress(19);
        shadowOf(auxIn).getOnSeekBarChangeListener().onStopTrackingTouch(auxIn);
        idle();
        // The mapping goes the other way on send: progress 19 becomes level 19 + minOffset.
        assertEquals(19 + VolumesFragment.minOffset, manager.getAuxInVolume());
        assertEquals(19, auxIn.getProgress());
        assertTrue(auxIn.isEnabled());
    }

    @Test
    public void settingsSwitchesShowTheBasesAnswer() {
        ActivateMainActivity activity = launch();
        ActivateActivatorManager manager = ActivateActivatorManager.getInstance();
        showTab(activity, R.id.nav_settings);
        int[] switches = {R.id.switch_teacher_call, R.id.switch_teacher_to_teacher, R.id.switch_sleep_mode,
                R.id.switch_input_priority, R.id.teacher_tracker, R.id.switch_record_out,
                R.id.switch_power_lock, R.id.whisper_mode};
        for (int id : switches) {
            view(activity, R.id.tab_settings, id).performClick();
            // Idles before each check, so the checked state tested is the one shown after the base
            // answers.
            idle();
            assertTrue(((CompoundButton) view(activity, R.id.tab_settings, id)).isChecked());
        }
        // Clicked after the loop; the combined assert below covers it through getRecordOutLine.
        view(activity, R.id.tab_settings, R.id.line_level).performClick();
        idle();
        assertTrue(manager.getTeacherCall() && manager.getSleepMode() && manager.getInputPriority()
                && manager.getTeacherTracker() && manager.getRecordOut() && manager.getRecordOutLine()
                && manager.getMiniPodPowerLock() && manager.getWhisperModeEnabled());
        // whisper mode cleared teacher-to-teacher, as the demo base does
        assertFalse(((CompoundButton) view(activity, R.id.tab_settings, R.id.switch_teacher_to_teacher)).isChecked());

        // remote recording and whisper mode exclude each other
        CompoundButton rr = (CompoundButton) view(activity, R.id.tab_settings, R.id.switch_remote_recording);
        CompoundButton whisper = (CompoundButton) view(activity, R.id.tab_settings, R.id.whisper_mode);
        rr.performClick();
        idle();
        // Turning remote recording on also clears whisper mode, both in the view and in the
        // manager.
        assertTrue(rr.isChecked() && manager.getRREnabled());
        assertFalse(whisper.isChecked() || manager.getWhisperModeEnabled());
        whisper.performClick();
        idle();
        // The exclusion works in both directions: whisper mode now clears remote recording.
        assertTrue(whisper.isChecked());
        assertFalse(rr.isChecked() || manager.getRREnabled());

        // reset to defaults restores the default volumes
        manager.setVolumeForAuxIn(20);
        view(activity, R.id.tab_settings, R.id.button_reset_default).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // After the reset, aux-in reads 12 and the headset 5.
        assertEquals(12, manager.getAuxInVolume());
        assertEquals(5, manager.getHeadsetVolume());
    }

    @Test
    public void versionsDialogListsTheBasesVersionsAndRemoteRecordingFollowsThem() {
        ActivateMainActivity activity = launchWithBluetooth();
        ActivateActivatorManager manager = ActivateActivatorManager.getInstance();
        assertFalse(manager.isDemoModeOn());
        showTab(activity, R.id.nav_settings);

        // the base answers the version request; remote recording needs 4.50 on base and activator
        View rr = view(activity, R.id.tab_settings, R.id.switch_remote_recording);
        // Feeds a version report straight into the manager's parser, as though it came from the
        // activator; after this report the remote recording switch stays hidden.
        manager.p_handleDataActivatorFromACT(new byte[]{(byte) 0x89, 4, 0x49, 4, 0x51, 4, 0x50, 4, 0x53,
                0, 0, 0, 0, 0, 0, 0, 0});
        idle();
        assertEquals(View.GONE, rr.getVisibility());
        // A second report with different versions makes the switch visible.
        manager.p_handleDataActivatorFromACT(new byte[]{(byte) 0x89, 4, 0x52, 4, 0x51, 4, 0x50, 4, 0x53,
                4, 0x40, 0, 0, 0, 0, 0, 0});
        idle();
        assertEquals(View.VISIBLE, rr.getVisibility());

        // Tapping the version text opens the versions dialog.
        view(activity, R.id.tab_settings, R.id.text_view_version).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = ((TextView) dialog.findViewById(R.id.text_view_dialog_versions)).getText().toString();
        // Passes the dialog text as the assert message, so a failure shows what the dialog listed.
        assertTrue(text, text.contains("4.52") && text.contains("4.51") && text.contains("4.50")
                && text.contains("4.53") && text.contains("4.40"));
        // A further report keeps the switch visible, which shows the comparison is not done on the
        // text.
        manager.p_handleDataActivatorFromACT(new byte[]{(byte) 0x89, 0x10, 0, 4, 0x51, 4, 0x50, 0x10, 0,
                0, 0, 0, 0, 0, 0, 0, 0});
        idle();
        assertEquals(View.VISIBLE, rr.getVisibility()); // 10.00 is newer than 4.50
    }

    @Test
    public void sixPodChoiceAndArcSideAreKeptInPrefs() {
        ActivateMainActivity activity = launch();
        showTab(activity, R.id.nav_settings);
        view(activity, R.id.tab_settings, R.id.rb_3_1).performClick();
        // Both radio choices are made before a single idle; the values are read back from Prefs,
        // not from the views.
        view(activity, R.id.tab_settings, R.id.rb_right).performClick();
        idle();
        // Prefs holds the enum constant itself, kept under its name.
        assertEquals(FcSixPodVersionNumber.V31, Prefs.getInstance().sixPodVersionNumber());
        assertTrue(Prefs.getInstance().getRightButtonArc());
    }

    @Test
    public void bluetoothTroubleshootingFlipsTheModeWithAToast() {
        ActivateMainActivity activity = launchWithBluetooth();
        showTab(activity, R.id.nav_settings);
        View troubleshooting = view(activity, R.id.tab_settings, R.id.text_view_bt_troubleshooting);
        // The troubleshooting entry is visible with Bluetooth enabled.
        assertEquals(View.VISIBLE, troubleshooting.getVisibility());
        // The starting mode is read rather than assumed, and the test then expects it flipped.
        boolean normal = Prefs.getInstance().getBtModeNormal();

        troubleshooting.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(!normal, Prefs.getInstance().getBtModeNormal());
        // The toast names the new mode: a start in normal mode ends in in-communication mode, and
        // the other way round.
        String mode = activity.getString(normal ? R.string.bt_mode_in_communication : R.string.bt_mode_normal);
        assertEquals(activity.getString(R.string.bt_mode_set_to, mode), ShadowToast.getTextOfLatestToast());
    }
}
