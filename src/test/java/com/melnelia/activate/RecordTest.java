/*
 * Drives the Record tab through the launched activity: filming, audio with a pause, photos, and a
 * photo taken while filming that starts as a placeholder and is filled later. It also covers the
 * confirm dialog on leaving mid-recording, refused permissions, and remote recording as master and
 * as slave. Recording lengths come from idleFor, which advances the main looper clock. names()
 * lists the files of one type, whose names carry start time and length in ms, and uploads() drains
 * the upload queue in order. StandInBase records what is sent to the other phone; sent() takes
 * that list and clears it.
 */
package com.melnelia.activate;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static com.melnelia.sharedlib.MediaUtils.MediaType.AUDIO;
import static com.melnelia.sharedlib.MediaUtils.MediaType.PHOTO;
import static com.melnelia.sharedlib.MediaUtils.MediaType.VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.IBluetoothA2dp;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.melnelia.sharedlib.ActivatorCommands;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.MediaUtils;
import com.melnelia.sharedlib.Prefs;
import com.melnelia.sharedlib.RRManager;
import com.melnelia.sharedlib.RecordFragment;
import com.melnelia.sharedlib.google_drive.UploadInfo;
import com.melnelia.stubs.StandInBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The Record tab and remote recording on it, through the launched app with the camera and recorder stand-in. */
public class RecordTest extends AppTestBase {
    /**
     * Permissions are granted before launch so that the check made when the Record tab opens
     * already sees them.
     */
    private static ActivateMainActivity launchRecord(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        var a = launch();
        tap(a, R.id.layout_top, R.id.nav_record);
        return a;
    }

    /**
     * The lookup is scoped to a container because ids such as vap_button_audio occur in both the
     * Record and Library tabs.
     */
    private static void tap(Activity a, int tab, int id) {
        a.findViewById(tab).findViewById(id).performClick();
        idle();
    }

    private static void record(Activity a) {
        tap(a, R.id.tab_record, R.id.record_button_record);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String[] names(MediaUtils.MediaType type) {
        // Time 0 only serves to find the type's folder; the listing is sorted so that index 0 is
        // the earliest name.
        String[] names = new File(MediaUtils.getOutputMediaFilepath(0, type)).getParentFile().list();
        Arrays.sort(names);
        return names;
    }

    private static List<String> uploads() {
        List<String> names = new ArrayList<>();
        // Popping until null both lists the queue in upload order and leaves it empty for later
        // checks.
        for (UploadInfo u; (u = Prefs.getInstance().popUploadQ()) != null; ) names.add(u.file.getName());
        return names;
    }

    /** Two fingers on a line, spread from one distance to another in 10 px steps. */
    private static void pinch(View view, int from, int to) {
        var properties = new MotionEvent.PointerProperties[2];
        var coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = 400;
        }
        long time = SystemClock.uptimeMillis();
        for (int spread = from; spread <= to; spread += 10) {
            // Both pointers sit on a line centred at x 180, so a spread of 300 puts them at 30 and
            // 330.
            coords[0].x = 180 - spread / 2f;
            coords[1].x = 180 + spread / 2f;
            // The first step lowers the second pointer (index 1); every later step is a move, 10
            // px wider and 10 ms later.
            int action = spread == from ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            if (spread == from) {
                // A gesture must start with the first finger's ACTION_DOWN before the second
                // pointer-down.
                view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
            }
            view.dispatchTouchEvent(MotionEvent.obtain(time, time += 10, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        // The second pointer lifts at the end, which ends the pinch for the scale detector.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        idle();
    }

    private static String duration(Activity a, int position) {
        var list = (RecyclerView) a.findViewById(R.id.tab_library).findViewById(R.id.recycler_media_list);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.textview_duration)).getText().toString();
    }

    private static final String[] ALL = {CAMERA, RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE};

    @Test
    public void filmsRecordsAudioWithAPauseAndTakesAPhoto() throws Exception {
        var a = launchRecord(ALL);
        var holder = shadowOf((SurfaceView) a.findViewById(R.id.tab_record).findViewById(R.id.record_preview)).getFakeSurfaceHolder();
        // The fragment's surface callbacks are invoked by hand, and the camera preview is expected
        // to be running afterwards.
        for (var callback : holder.getCallbacks()) callback.surfaceCreated(holder); // the display's part
        // mCamera and mZoom are private, so reflection reads them off the fragment found by the
        // tab id.
        var camera = RecordFragment.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        var fragment = a.getSupportFragmentManager().findFragmentById(R.id.tab_record);
        assertTrue(shadowOf((Camera) camera.get(fragment)).isPreviewing());
        // Spreading from 300 to 480 px is a ratio of 1.6.
        pinch(a.findViewById(R.id.tab_record).findViewById(R.id.view_gesture), 300, 480);
        var zoom = RecordFragment.class.getDeclaredField("mZoom");
        zoom.setAccessible(true);
        assertEquals(1.5f, zoom.getFloat(fragment), 0.1f); // the spread, less the detector's slop
        record(a);
        assertTrue(ActivatorManager.getInstance().isInRecordMode());
        idleFor(2000);
        record(a);
        assertFalse(ActivatorManager.getInstance().isInRecordMode());
        String video = names(VIDEO)[0];
        // The 2000 ms that idleFor advanced between start and stop appears as the "_2000" length
        // in the name.
        assertTrue(video, video.endsWith("_2000.mp4"));
        assertEquals(2000, MediaUtils.getDurationMsFromMedia(new File(MediaUtils.getOutputMediaFilepath(0, VIDEO)).getParent() + "/" + video));

        tap(a, R.id.layout_top, R.id.nav_library);
        // The type picked in the Library carries over to the Record tab, and audio mode releases
        // the camera, so mCamera becomes null.
        tap(a, R.id.tab_library, R.id.vap_button_audio);
        tap(a, R.id.layout_top, R.id.nav_record);
        assertTrue(a.findViewById(R.id.tab_record).findViewById(R.id.vap_button_audio).isSelected());
        assertNull(camera.get(fragment));
        record(a);
        idleFor(1000);
        tap(a, R.id.tab_record, R.id.record_button_pause);
        idleFor(5000);
        tap(a, R.id.tab_record, R.id.record_button_pause);
        idleFor(500);
        record(a);
        String audio = names(AUDIO)[0];
        // Only 1000 + 500 ms are recorded and the 5000 ms pause is left out, giving 1500 plus
        // frame time, hence "15" followed by two digits.
        assertTrue(audio, audio.matches("\\d+_15\\d\\d\\.mp4")); // each idle() runs a 15 ms frame

        tap(a, R.id.tab_record, R.id.vap_button_photo);
        record(a);
        String photo = names(PHOTO)[0];
        assertTrue(photo, photo.matches("\\d+\\.jpg"));
        assertTrue(new File(MediaUtils.getThumbnail(PHOTO)).isFile());
        // The video, audio and photo were queued for upload in the order they were recorded.
        assertEquals(List.of(video, audio, photo), uploads());

        tap(a, R.id.tab_record, R.id.vap_button_video);
        // With video selected, tapping the thumbnail opens the Library and plays the newest video.
        tap(a, R.id.tab_record, R.id.record_thumbnail);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tab_library).getVisibility());
        var player = (VideoView) a.findViewById(R.id.tab_library).findViewById(R.id.video_view_playback);
        assertTrue(shadowOf(player).getVideoURIString().endsWith("/Video/" + video));
        a.onBackPressed();
        idle();
        // Durations are shown as whole seconds: 2000 ms shows as 00:02, about 1500 ms as 00:01,
        // and a photo has no duration.
        assertEquals("00:02", duration(a, 0));
        tap(a, R.id.tab_library, R.id.vap_button_audio);
        assertEquals("00:01", duration(a, 0));
        tap(a, R.id.tab_library, R.id.vap_button_photo);
        assertEquals("", duration(a, 0));
    }

    @Test
    public void aPhotoWhileFilmingComesFromTheVideoOnTheBase() throws Exception {
        var base = new StandInBase(ActivatorCommands.FCBaseType12PodLaguna, true);
        var a = launchRecord(ALL);
        base.connectAudio();
        idle();
        record(a);
        // The base's audio path list gains an entry when filming starts and another when it stops.
        assertEquals(List.of(1), base.audioPaths());
        idleFor(1200);
        tap(a, R.id.tab_record, R.id.record_button_photo);
        idleFor(800);
        String placeholder = names(PHOTO)[0];
        String start = placeholder.split("[_.]")[1];
        // A placeholder name is the photo time, then the video's start time: with a start S, a
        // photo 1200 ms in is named (S + 1200)_S.jpg.
        assertEquals((Long.parseLong(start) + 1200) + "_" + start + ".jpg", placeholder);
        record(a);
        assertEquals(List.of(1, 0), base.audioPaths());
        assertArrayEquals(new String[]{start + "_2000.mp4"}, names(VIDEO));
        // Polls up to 100 times, 50 ms apart, until no photo name holds "_", that is until the
        // placeholder has been replaced by the grabbed frame.
        for (int i = 0; i < 100 && Arrays.toString(names(PHOTO)).contains("_"); i++) Thread.sleep(50);
        idle();
        String photo = (Long.parseLong(start) + 1200) + ".jpg";
        assertArrayEquals(new String[]{photo}, names(PHOTO));
        assertTrue(new File(MediaUtils.getThumbnail(PHOTO)).isFile());
        // The video and the grabbed photo are queued; the placeholder itself never is.
        assertEquals(List.of(start + "_2000.mp4", photo), uploads());

        // a phone whose A2DP service is registered records on the base's audio too
        ShadowServiceManager.addBinderService("bluetooth_a2dp", IBluetoothA2dp.class, new IBluetoothA2dp.Default());
        tap(a, R.id.tab_record, R.id.vap_button_audio);
        record(a);
        idleFor(1000);
        record(a);
        assertEquals(1, names(AUDIO).length);
        // one that cannot use SCO off call records nothing and says so
        shadowOf(a.getSystemService(AudioManager.class)).setIsBluetoothScoAvailableOffCall(false);
        record(a);
        // The refusal is checked by the literal toast text, and record mode must have ended.
        assertEquals("The recording could not be made.", ShadowToast.getTextOfLatestToast());
        assertFalse(ActivatorManager.getInstance().isInRecordMode());
    }

    @Test
    public void leavingWhileRecordingAsksFirstThenSaves() {
        var a = launchRecord(ALL);
        tap(a, R.id.tab_record, R.id.vap_button_audio);
        record(a);
        idleFor(1000);
        tap(a, R.id.layout_top, R.id.nav_remote);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tab_record).getVisibility());
        assertTrue(ActivatorManager.getInstance().isInRecordMode());
        tap(a, R.id.layout_top, R.id.nav_remote);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tab_remote).getVisibility());
        // Confirming leaves for the Remote tab and saves the audio, which lasts about 1000 ms plus
        // frame time, hence the four-digit length starting with 1.
        assertTrue(Arrays.toString(names(AUDIO)), names(AUDIO)[0].matches("\\d+_1\\d\\d\\d\\.mp4"));
    }

    @Test
    public void withCameraRefusedNothingIsRecorded() {
        var a = launchRecord(RECORD_AUDIO);
        // The request is noted in Prefs; the same request object further down shows it is not made
        // again when the tab is reopened.
        assertTrue(Prefs.getInstance().hasAskedForCameraAudio());
        var asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(CAMERA, asked.requestedPermissions[0]);
        record(a);
        assertEquals(a.getString(R.string.record_need_permissions), ShadowToast.getTextOfLatestToast());
        assertEquals(0, names(VIDEO).length);
        tap(a, R.id.layout_top, R.id.nav_remote);
        tap(a, R.id.layout_top, R.id.nav_record);
        assertSame(asked, shadowOf(a).getLastRequestedPermission());
    }

    private static int background(Activity a, int tab, int id) {
        // The background's source resource id shows which drawable, such as pod_green or
        // pod_white, the button currently has.
        return shadowOf(a.findViewById(tab).findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.tab_record).findViewById(R.id.record_rr_status)).getText().toString();
    }

    private static List<List<Integer>> sent(StandInBase base) {
        // The list is copied and then cleared, so each call returns only what was sent since the
        // last call. Only the first keep-alive ping is removed, because List.remove(Object) drops
        // one match.
        var sent = new ArrayList<>(base.sentToOtherPhone());
        base.sentToOtherPhone().clear();
        sent.remove(List.of(60)); // a keep-alive ping
        return sent;
    }

    @Test
    public void asMasterTheRecordTabDrivesTheOtherPhone() {
        var base = new StandInBase(ActivatorCommands.FCBaseType12PodLaguna, true);
        var a = launchRecord(ALL);
        tap(a, R.id.layout_top, R.id.nav_settings);
        var rrSwitch = (CompoundButton) a.findViewById(R.id.tab_settings).findViewById(R.id.switch_remote_recording);
        // The switch is clicked only when off, so it always ends up on whatever state Prefs held
        // before.
        if (!rrSwitch.isChecked()) rrSwitch.performClick();
        idle();
        tap(a, R.id.layout_top, R.id.nav_remote);
        tap(a, R.id.tab_remote, R.id.button_rr);
        assertEquals(R.drawable.pod_green, background(a, R.id.tab_remote, R.id.button_rr));

        tap(a, R.id.layout_top, R.id.nav_record);
        assertEquals(a.getString(R.string.rr_master_on), status(a));
        tap(a, R.id.tab_record, R.id.vap_button_audio);
        assertEquals("The other phone: Audio selected.", status(a));
        record(a);
        assertEquals(a.getString(R.string.rr_recording), status(a));
        tap(a, R.id.tab_record, R.id.record_button_pause);
        assertEquals(a.getString(R.string.rr_paused), status(a));
        tap(a, R.id.tab_record, R.id.record_button_pause);
        assertEquals(a.getString(R.string.rr_recording), status(a));
        record(a);
        assertEquals(a.getString(R.string.rr_saved), status(a));
        assertFalse(ActivatorManager.getInstance().isInRecordMode());
        // Six messages reached the other phone, in the order of the steps above: turning on,
        // picking audio, record, pause, resume and stop.
        assertEquals(List.of(List.of(10, 0), List.of(15, 1), List.of(13, 1), List.of(16), List.of(17), List.of(14)), sent(base));
        base.sendFromOtherPhone(RRManager.RR_ERROR_UNPAIRED);
        idle();
        assertEquals(a.getString(R.string.rr_error_unpaired), status(a));
        base.sendFromOtherPhone(RRManager.RR_ERROR_NO_PHOTO_WHILE_AUDIO);
        idle();
        assertEquals(a.getString(R.string.rr_error_no_photo_while_audio), status(a));

        // This message from the other phone turns the remote button back to white.
        base.sendFromOtherPhone(11);
        idle();
        assertEquals(R.drawable.pod_white, background(a, R.id.tab_remote, R.id.button_rr));
        record(a);
        base.sendFromOtherPhone(11); // a refusing slave leaves: in neither mode, this phone stops nothing
        idle();
        assertTrue(ActivatorManager.getInstance().isInRecordMode());
        assertEquals(List.of(), sent(base));
    }

    @Test
    public void asSlaveThisPhoneFilmsWithAPhotoAndAnswers() throws Exception {
        var base = new StandInBase(ActivatorCommands.FCBaseType12PodLaguna, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ALL);
        var a = launch();
        // A message from the other phone alone brings the Record tab forward, with no tap on this
        // phone.
        base.sendFromOtherPhone(10, 0);
        idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tab_record).getVisibility());
        base.sendFromOtherPhone(13, 0);
        idleFor(1000);
        base.sendFromOtherPhone(12);
        idleFor(1000);
        base.sendFromOtherPhone(14);
        idle();
        // These four replies are what this phone sent back for the other phone's four messages.
        assertEquals(List.of(List.of(30), List.of(33, 1, 0), List.of(32), List.of(34)), sent(base));
        for (int i = 0; i < 100 && Arrays.toString(names(PHOTO)).contains("_"); i++) Thread.sleep(50);
        String start = names(VIDEO)[0].split("_")[0];
        // About 2000 ms pass between the start and stop messages, and handling time can make the
        // recorded length 19xx or 20xx ms.
        assertTrue(names(VIDEO)[0], names(VIDEO)[0].matches(start + "_(19|20)\\d\\d\\.mp4"));
        assertTrue(names(PHOTO)[0].matches("\\d+\\.jpg"));
    }

    @Test
    public void asSlaveRefusalsAndAPhotoDuringAudioAreAnsweredWithErrors() {
        var base = new StandInBase(ActivatorCommands.FCBaseType12PodLaguna, true);
        var a = launchRecord(RECORD_AUDIO);
        base.sendFromOtherPhone(10, 1);
        idle();
        // Only RECORD_AUDIO is granted, so the first request is answered with the permissions
        // error and then message 11, and slave mode is not entered.
        assertEquals(List.of(List.of((int) RRManager.RR_ERROR_PERMISSIONS), List.of(11)), sent(base));
        assertFalse(RRManager.getRRModeSlave());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA);
        base.sendFromOtherPhone(10, 1);
        base.sendFromOtherPhone(13, 1);
        base.sendFromOtherPhone(12);
        idleFor(1000);
        base.sendFromOtherPhone(11);
        idle();
        // Once CAMERA is granted, the same request is accepted; the photo asked for during audio
        // gets the no-photo-while-audio error, and one audio file is still saved.
        assertEquals(List.of(List.of(30), List.of(33, 0, 1), List.of((int) RRManager.RR_ERROR_NO_PHOTO_WHILE_AUDIO), List.of(31)), sent(base));
        assertFalse(ActivatorManager.getInstance().isInRecordMode());
        assertEquals(1, names(AUDIO).length);
    }
}
