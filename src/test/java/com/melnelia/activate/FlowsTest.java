package com.melnelia.activate;

import static com.melnelia.sharedlib.MediaUtils.MediaType.AUDIO;
import static com.melnelia.sharedlib.MediaUtils.MediaType.PHOTO;
import static com.melnelia.sharedlib.MediaUtils.MediaType.VIDEO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.melnelia.sharedlib.ActivatorCommands;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.MainActivity;
import com.melnelia.sharedlib.MediaUtils;
import com.melnelia.sharedlib.arclayout.ArcLayout;
import com.melnelia.stubs.StandInBase;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** The screens' flows and the arcs, through the launched app. */
public class FlowsTest extends AppTestBase {
    private static View v(Activity a, int tab, int id) {
        return a.findViewById(tab).findViewById(id);
    }

    /**
     * Looks through the whole activity, for top-level containers rather than views inside a tab.
     */
    private static int vis(Activity a, int id) {
        return a.findViewById(id).getVisibility();
    }

    private static String text(Activity a, int tab, int id) {
        return ((TextView) v(a, tab, id)).getText().toString();
    }

    private static void tap(Activity a, int tab, int id) {
        click(v(a, tab, id));
    }

    private static void click(View view) {
        view.performClick();
        idle();
    }

    /**
     * Milliseconds of looper time, used to step through timers such as the pod blink.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Gives reflective read access to private fields of the tooltip view.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * The text colour of a remote-tab button, used to see which phase of the blink it is in.
     */
    private static int color(Activity a, int id) {
        return ((TextView) v(a, R.id.tab_remote, id)).getCurrentTextColor();
    }

    /** Reports from the base, as the link hands them over. */
    private static ActivatorManager report(byte[]... frames) {
        var m = ActivatorManager.getInstance();
        // Frames are handled in the order given, with a single idle after the last one.
        for (byte[] frame : frames) m.p_handleDataActivatorFromACT(frame);
        idle();
        return m;
    }

    /** On a 12-pod stand-in base (pods 1-3 registered), on Settings. */
    private static StandInBase base;

    private static ActivateMainActivity launchWithBase() {
        base = new StandInBase(ActivatorCommands.FCBaseType12PodLaguna, true);
        var a = launch();
        tap(a, R.id.layout_top, R.id.nav_settings);
        return a;
    }

    @Test
    public void demoBannerOnEveryScreenAndStopEndsTheDemo() {
        var a = launch();
        for (int tab : new int[]{R.id.tab_remote, R.id.tab_record, R.id.tab_volumes, R.id.tab_settings}) {
            assertEquals("Demo mode", text(a, tab, R.id.banner_title));
        }
        // Stopping from the record tab ends the demo everywhere: the remote banner goes, the
        // volumes banner shows its own title, and the stop button hides.
        tap(a, R.id.tab_record, R.id.button_stop);
        assertFalse(ActivatorManager.getInstance().isDemoModeOn());
        assertEquals(View.GONE, v(a, R.id.tab_remote, R.id.banner_container).getVisibility());
        assertEquals("Volumes", text(a, R.id.tab_volumes, R.id.banner_title));
        assertEquals(View.GONE, v(a, R.id.tab_volumes, R.id.button_stop).getVisibility());
    }

    @Test
    public void tutorialAfterTheNoMicPromptWalksItsStepsAcrossTabs() throws Exception {
        var a = launchWithBase();
        var m = ActivatorManager.getInstance();
        // With mic 1 docked, the tutorial button first shows the no-mic prompt.
        base.dockMic(true);
        idle();
        tap(a, R.id.tab_settings, R.id.button_tutorial);
        var noMic = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) noMic.findViewById(android.R.id.message)).getText().toString().startsWith("Mic 1 is in"));
        // The mic is taken out while the prompt is open, so OK starts the tutorial on pod 1.
        base.dockMic(false); // taken out, then OK
        idle();
        click(noMic.getButton(DialogInterface.BUTTON_POSITIVE));

        var tip = a.getTooltipView();
        var anchor = field(tip.getClass(), "mAnchorView");
        assertEquals(v(a, R.id.tab_remote, R.id.button_pod1), anchor.get(tip));
        assertEquals("Tutorial", text(a, R.id.tab_remote, R.id.banner_title));
        List<Integer> tabs = new ArrayList<>();
        // Each pass records the step's messageIndex, draws the tooltip onto a throwaway bitmap,
        // then sends down and up at the centre of its Next rect, which is Done on the last step.
        while (m.isTutorialModeOn()) { // Next on each step, Done on the last
            tabs.add(m.getCurrentTutorialEntry().messageIndex);
            assertTrue(((View) anchor.get(tip)).isShown());
            tip.draw(new Canvas(Bitmap.createBitmap(tip.getWidth(), tip.getHeight(), Bitmap.Config.ARGB_8888)));
            var next = (Rect) field(tip.getClass(), "mNextRect").get(tip);
            for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                tip.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, next.centerX(), next.centerY(), 0));
            }
            idle();
        }
        // Eight steps: four with index 0, two with 3 and two with 4, after which mShow is false.
        assertEquals(List.of(0, 0, 0, 0, 3, 3, 4, 4), tabs);
        assertFalse((Boolean) field(tip.getClass(), "mShow").get(tip));

        base.dockMic(true); // the prompt again, and the system recreates the screen under it
        idle();
        tap(a, R.id.tab_settings, R.id.button_tutorial);
        // Recreating the activity while the prompt is open must still leave a prompt whose text
        // ends in "start the tutorial.".
        a.recreate();
        idle();
        noMic = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) noMic.findViewById(android.R.id.message)).getText().toString().endsWith("start the tutorial."));
    }

    @Test
    public void registrationScreensAreReachedAndLeft() {
        var a = launchWithBase();
        tap(a, R.id.tab_settings, R.id.button_register);
        // The nav bar hides for as long as registration screens are open.
        assertEquals(View.GONE, vis(a, R.id.layout_nav_bar));
        tap(a, R.id.tab_registration, R.id.button_pod4);
        assertTrue(text(a, R.id.tab_registration_overlay, R.id.text_reg_message).endsWith("Tap Start, then put the Pod 4 in registration mode."));
        tap(a, R.id.tab_registration_overlay, R.id.button_action); // Start
        // Status 1 is the failed-registration report, as in ActivatorReportsTest.
        report(new byte[]{0x2C, 1}); // failed
        assertEquals("Registration failed", text(a, R.id.tab_registration_overlay, R.id.text_reg_title));
        tap(a, R.id.tab_registration_overlay, R.id.button_close);
        assertEquals(View.VISIBLE, vis(a, R.id.tab_registration));
        tap(a, R.id.tab_registration, R.id.button_pod4);
        assertEquals(View.VISIBLE, vis(a, R.id.tab_registration_overlay));
        // Back from the overlay returns to the device list, not to Settings.
        a.onBackPressed();
        assertEquals(View.VISIBLE, vis(a, R.id.tab_registration));
        // The mic is picked after a pod; its message ends in "on the mic." instead of naming a
        // pod.
        tap(a, R.id.tab_registration, R.id.layout_mic2); // after a pod
        tap(a, R.id.tab_registration_overlay, R.id.button_action); // Start
        assertTrue(text(a, R.id.tab_registration_overlay, R.id.text_reg_message).endsWith("on the mic."));
        a.onBackPressed();
        // Done leaves registration for Settings and brings the nav bar back.
        tap(a, R.id.tab_registration, R.id.button_done);
        assertEquals(View.VISIBLE, vis(a, R.id.tab_settings));
        assertEquals(View.VISIBLE, vis(a, R.id.layout_nav_bar));
    }

    private static File media(MediaUtils.MediaType type, String name) throws Exception {
        // The file goes in the same folder as the output path MediaUtils builds for that type; the
        // createNewFile assertion fails if the file already exists.
        var file = new File(new File(MediaUtils.getOutputMediaFilepath(0, type)).getParentFile(), name);
        assertTrue(file.createNewFile());
        return file;
    }

    /** On the Library, with the storage permissions it reads with. */
    private static ActivateMainActivity launchLibrary() {
        // Granted before launch so the library can read storage when it first opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        var a = launch();
        tap(a, R.id.layout_top, R.id.nav_library);
        return a;
    }

    private static View item(Activity a, int position) {
        var list = (RecyclerView) v(a, R.id.tab_library, R.id.recycler_media_list);
        // Throws if that position has not been laid out, so callers idle before asking.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void libraryListsPlaysSharesAndDeletes() throws Exception {
        long now = System.currentTimeMillis();
        // The name holds a save time and a duration in milliseconds: 125000 ms is 125 s, shown as
        // "02:05", and one hour before now shows "1 hour ago".
        var older = media(VIDEO, (now - 3600_000) + "_125000.mp4");
        var newer = media(VIDEO, now + "_5000.mp4");
        media(PHOTO, now + ".jpg");
        var a = launchLibrary();
        var summary = text(a, R.id.tab_library, R.id.textview_summary_info);
        // The photo is not counted among the two video recordings.
        assertTrue(summary, summary.matches("2 recordings, \\d+% of storage used"));
        // Row 1 is the older file, so the newest is listed first.
        assertEquals("02:05", ((TextView) item(a, 1).findViewById(R.id.textview_duration)).getText().toString());
        assertEquals("1 hour ago", ((TextView) item(a, 1).findViewById(R.id.textview_relative_save_time)).getText().toString());

        click(item(a, 0));
        var video = (VideoView) v(a, R.id.tab_library, R.id.video_view_playback);
        assertEquals(Uri.fromFile(newer).toString(), shadowOf(video).getVideoURIString());
        // Back only closes the player; the library tab stays up.
        a.onBackPressed(); // closes the player only
        assertEquals(View.GONE, v(a, R.id.tab_library, R.id.frame_layout_playback).getVisibility());
        assertEquals(View.VISIBLE, vis(a, R.id.tab_library));
        tap(a, R.id.tab_library, R.id.vap_button_photo);
        click(item(a, 0));
        assertEquals(View.VISIBLE, v(a, R.id.tab_library, R.id.pager_photos).getVisibility());
        a.onBackPressed();

        tap(a, R.id.tab_library, R.id.vap_button_video);
        // Enters select mode, where tapping rows selects them instead of playing.
        tap(a, R.id.tab_library, R.id.textview_select_cancel);
        click(item(a, 0));
        click(item(a, 1));
        tap(a, R.id.tab_library, R.id.button_share);
        // Sharing passes both selected files to the media scanner.
        assertEquals(Set.of(newer.getPath(), older.getPath()), ShadowMediaScannerConnection.getSavedPaths());
        tap(a, R.id.tab_library, R.id.button_delete);
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete 2 videos?", shadowOf(dialog).getTitle().toString());
        // Confirming deletes both files from disk and the summary drops to 0.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(older.exists() || newer.exists());
        assertTrue(text(a, R.id.tab_library, R.id.textview_summary_info).startsWith("0 recordings"));
    }

    @Test
    public void libraryPhotoStillShowsOnceTheScreenIsRecreated() throws Exception {
        try (var out = new FileOutputStream(media(PHOTO, System.currentTimeMillis() + ".jpg"))) {
            // A real 4x4 JPEG, so the image loader has something it can decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        var a = launchLibrary();
        // The second pass runs in the activity that replaced the one recreated at the end of the
        // first.
        for (int shown = 0; shown < 2; shown++) { // the second time in the activity the system recreated
            tap(a, R.id.layout_top, R.id.nav_library);
            tap(a, R.id.tab_library, R.id.vap_button_photo);
            click(item(a, 0));
            var photo = (ImageView) v(a, R.id.tab_library, R.id.image_view_photo);
            // Up to 250 tries 20 ms apart, about 5 s of real time, since Glide decodes off the
            // main thread and idle() runs what it posts back.
            for (int i = 0; i < 250 && photo.getDrawable() == null; i++) { Thread.sleep(20); idle(); } // Glide loads aside
            assertNotNull(photo.getDrawable());
            a.onBackPressed();
            a.recreate();
            idle();
            // The recreated activity is the one now resumed; a is switched to it.
            a = (ActivateMainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        }
    }

    @Test
    public void aRingingPhoneStopsLibraryPlayback() throws Exception {
        media(AUDIO, System.currentTimeMillis() + ".mp4");
        var a = launchLibrary();
        tap(a, R.id.tab_library, R.id.vap_button_audio);
        click(item(a, 0));
        var player = v(a, R.id.tab_library, R.id.frame_layout_playback);
        assertEquals(View.VISIBLE, player.getVisibility());
        // A ringing call state alone closes the player.
        shadowOf(a.getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void landscapeHidesTheSmallArcOverThePlayer() throws Exception {
        media(VIDEO, System.currentTimeMillis() + ".mp4");
        var a = launchLibrary();
        click(item(a, 0));
        var arc = v(a, R.id.tab_library, R.id.layout_arc);
        for (String orientation : new String[]{"land", "port"}) {
            // The qualifier changes the configuration, and onConfigurationChanged is then called
            // by hand with it; the arc is hidden in landscape and shown again in portrait.
            RuntimeEnvironment.setQualifiers("+" + orientation);
            a.onConfigurationChanged(a.getResources().getConfiguration());
            assertEquals(orientation.equals("land") ? View.GONE : View.VISIBLE, arc.getVisibility());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text of its real width
    public void demoArcShowsPodsButtonsMuteAndWhisperBanner() {
        var a = launch();
        // The demo arc shows all 12 pods.
        assertEquals(12, ((ArcLayout) v(a, R.id.tab_remote, R.id.arc_layout)).getVisibleChildCount());
        assertEquals(View.VISIBLE, v(a, R.id.tab_remote, R.id.layout_whisper_button).getVisibility());
        assertEquals(View.GONE, v(a, R.id.tab_remote, R.id.layout_headset).getVisibility());
        var mute = v(a, R.id.tab_remote, R.id.button_mute);
        // Mute toggles between the red and white drawables; the library's small arc uses its own
        // variant with a background.
        click(mute);
        assertEquals(R.drawable.mute_red, shadowOf(mute.getBackground()).getCreatedFromResId());
        click(mute);
        assertEquals(R.drawable.mute_white, shadowOf(mute.getBackground()).getCreatedFromResId());
        var smallArcMute = v(a, R.id.tab_library, R.id.button_mute).getBackground();
        assertEquals(R.drawable.mute_white_with_bkground, shadowOf(smallArcMute).getCreatedFromResId());

        tap(a, R.id.layout_top, R.id.nav_settings);
        tap(a, R.id.tab_settings, R.id.whisper_mode);
        var popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The demo's whisper popup wraps its long text within demo_max_width.
        assertTrue(popup.getWidth() <= a.getResources().getDimensionPixelSize(R.dimen.demo_max_width)); // its long text wraps
        tap(a, R.id.layout_top, R.id.nav_remote);
        var whisper = v(a, R.id.tab_remote, R.id.whisper_container);
        assertEquals(View.INVISIBLE, whisper.getVisibility());
        tap(a, R.id.tab_remote, R.id.button_whisper); // the demo base lets this mic whisper
        assertEquals(View.VISIBLE, whisper.getVisibility());
        assertEquals("Whisper mode: Coach", text(a, R.id.tab_remote, R.id.whisper_text));
    }

    @Test
    public void dandelionCallingPodBlinksUntilTheCallIsCleared() {
        var base = new StandInBase(ActivatorCommands.FCBaseTypeDandelion, true);
        var a = launch();
        // Pod 3 calls the teacher; 500 ms later its text is white and 500 ms after that gray, so
        // the blink alternates every 500 ms.
        base.callTeacher(3);
        idle();
        int white = a.getColor(R.color.white), gray = a.getColor(R.color.BL4);
        idleFor(500);
        assertEquals(white, color(a, R.id.button_pod3));
        idleFor(500);
        assertEquals(gray, color(a, R.id.button_pod3));

        tap(a, R.id.tab_remote, R.id.button_class);
        // Tapping class sends a clear to the base, read as byte 5 of the FM status frame being 0.
        assertEquals(0, base.report(ActivatorCommands.STM2APP_CMD_FM_STATUS_IND)[5]); // the base got the clear
        // Three more 500 ms steps all stay gray, so the blink has stopped.
        for (int i = 0; i < 3; i++) {
            idleFor(500);
            assertEquals(gray, color(a, R.id.button_pod3));
        }
    }

    @Test
    public void podDraggedOntoClassGoesToTheClass() {
        var a = launch();
        // The long click starts the drag; the class button must accept both the drag start and the
        // drop carrying pod number "5".
        v(a, R.id.tab_remote, R.id.button_pod5).performLongClick();
        var classButton = v(a, R.id.tab_remote, R.id.button_class);
        var plain = new ClipDescription("pod", new String[]{ClipDescription.MIMETYPE_TEXT_PLAIN});
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DROP}) {
            assertTrue(classButton.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setClipData(ClipData.newPlainText("pod", "5")).setClipDescription(plain).build()));
        }
        idle();
        assertEquals(a.getColor(R.color.white), color(a, R.id.button_pod5));
        assertEquals(a.getColor(R.color.white), color(a, R.id.button_class));
    }

    @Test
    public void rightHandArcFromSettingsMovesTheArc() {
        var a = launch();
        tap(a, R.id.layout_top, R.id.nav_settings);
        tap(a, R.id.tab_settings, R.id.rb_right);
        tap(a, R.id.layout_top, R.id.nav_remote);
        var arc = v(a, R.id.tab_remote, R.id.layout_arc_group_wrapper);
        // With right-hand set, the arc group's right edge sits on its parent's right edge.
        assertEquals(((View) arc.getParent()).getWidth(), arc.getRight());
        var pod1 = v(a, R.id.tab_remote, R.id.button_pod1);
        // left + right above the arc's width puts pod 1's midpoint past the arc's horizontal
        // middle.
        assertTrue(pod1.getLeft() + pod1.getRight() > arc.getWidth()); // the top pod by the right edge
    }

    @Test
    public void librarysSmallArcSwipesAwayAndBack() throws Exception {
        media(VIDEO, System.currentTimeMillis() + ".mp4");
        var a = launchLibrary();
        click(item(a, 0));
        var gesture = v(a, R.id.tab_library, R.id.view_gesture);
        var arc = v(a, R.id.tab_library, R.id.layout_arc);
        for (int dx : new int[]{-50, 50}) {
            float x = gesture.getWidth() / 2f;
            // Each swipe is down, a move of dx and an up at 2·dx; dx is -50 and then 50 pixels.
            gesture.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
            gesture.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + dx, 5, 0));
            gesture.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 2 * dx, 5, 0));
            idleFor(500);
            // After 500 ms a left swipe has moved the arc off by the full screen width and a right
            // swipe has brought it back to 0, within half a pixel.
            assertEquals(dx < 0 ? -MainActivity.mScreenSize.x : 0, arc.getTranslationX(), 0.5f);
        }
    }
}
