/*
 * Checks Google Drive use from the launched activity: signing in and out with the settings switch,
 * uploads to a local DriveServer, failed uploads going back on the queue, placeholder photos
 * filled from video frames, and keep-last deletion. The setup clears the sign-in library's static
 * state so no account carries over between tests, enables Bluetooth, forces UTC so timestamps turn
 * into the file names asserted, and starts a fresh DriveServer whose address goes into a system
 * property. A test first signs in through tapDriveSwitch or signedIn. It then writes files with
 * media() and waits with await, which polls the main looper until the expected result appears.
 */
package com.melnelia.activate;

import static com.melnelia.sharedlib.MediaUtils.MediaType.AUDIO;
import static com.melnelia.sharedlib.MediaUtils.MediaType.PHOTO;
import static com.melnelia.sharedlib.MediaUtils.MediaType.VIDEO;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.melnelia.sharedlib.MediaUtils;
import com.melnelia.sharedlib.Prefs;
import com.melnelia.sharedlib.google_drive.UploadInfo;
import com.melnelia.stubs.DriveServer;
import com.melnelia.stubs.GoogleSignInStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * Robolectric instruments the Google auth package so that GoogleSignInStandIn can shadow its
 * classes in place of the real sign-in.
 */
@Config(shadows = GoogleSignInStandIn.class, instrumentedPackages = "com.google.android.gms.auth")
public class GoogleDriveTest extends AppTestBase {
    private static final String EMAIL = "teacher@school.example";
    private static final long T0 = 1700000000000L; // 231114_221320 UTC
    /**
     * This is captured when the test object is built, before driveAllowed switches to UTC, so
     * stopDrive can restore the zone the other tests expect.
     */
    private final TimeZone mZone = TimeZone.getDefault();
    private DriveServer mDrive;

    @Before
    public void driveAllowed() throws Exception {
        setStatic(zbn.class, "zbd", null); // the library's cache of the signed-in account
        // Cleared for the same reason as the line above, so each test starts signed out.
        setStatic(Storage.class, "zab", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true); // no Drive in demo mode
        // With UTC, T0 formats as 231114_221320, and T0 + 60000 as 231114_221420, which are the
        // names the tests assert.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        mDrive = new DriveServer();
        // The server is new for each test, so file ids and received lists start empty; stopDrive
        // clears this property before closing the server.
        System.setProperty("drive.rootUrl", mDrive.rootUrl());
    }

    @After
    public void stopDrive() {
        System.clearProperty("drive.rootUrl");
        mDrive.close();
        TimeZone.setDefault(mZone);
    }

    @Test
    public void driveSwitchSignsInAndOut() {
        // setup() takes the activity through create, start and resume, so its views can be clicked
        // straight away.
        ActivityController<ActivateMainActivity> controller = Robolectric.buildActivity(ActivateMainActivity.class).setup();
        ActivateMainActivity activity = controller.get();
        Intent signIn = tapDriveSwitch(activity);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pausing and then resuming around the result follows the device order, in which the
        // sign-in screen covers the activity until it answers.
        controller.pause(); // Google's sign-in screen is in front
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInStandIn.answer(activity, signIn, EMAIL));
        controller.resume();
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.google_signin_toast_success), ShadowToast.getTextOfLatestToast());
        TextView email = activity.findViewById(R.id.text_view_account_email);
        // A hidden email view counts as null here, so the check fails if the text is set but not
        // shown.
        assertEquals(EMAIL, email.isShown() ? email.getText().toString() : null);
        assertTrue(activity.findViewById(R.id.rb_group_keep_last).isShown());

        // Clicking the switch while signed in signs out, which clears the library's last account
        // as well as the activity's own flag.
        activity.findViewById(R.id.switch_google_drive).performClick();
        idle();
        assertFalse(activity.isGoogleDriveSignedIn());
        assertNull(GoogleSignIn.getLastSignedInAccount(activity));
        assertFalse(email.isShown());

        // The third attempt delivers its result without pause and resume, and the dialog must
        // still close.
        signIn = tapDriveSwitch(activity);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_CANCELED, GoogleSignInStandIn.refuse(7)); // NETWORK_ERROR
        idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(activity.getString(R.string.google_signin_toast_err) + activity.getString(R.string.google_signin_toast_err_network),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.rb_group_keep_last).isShown());
    }

    @Test
    public void uploadReachesAppFolderUnderDateName() throws Exception {
        ActivateMainActivity activity = signedIn();
        File video = media(T0, VIDEO);
        activity.googleDriveSetupUpload(video.getPath(), VIDEO);
        await(() -> mDrive.received().size() == 1);
        DriveServer.DriveFile file = mDrive.received().get(0);
        // The Drive name is the UTC start time with the type's extension, for example T0 gives
        // 231114_221320.mp4.
        assertEquals("231114_221320.mp4", file.name);
        // The file's first parent is a folder id; looking it up on the server shows that the
        // folder bears the app's folder name.
        assertEquals(activity.getString(R.string.google_drive_lightspeed_folder_name), mDrive.get(file.parents.get(0)).name);
        assertArrayEquals(Files.readAllBytes(video.toPath()), file.content);
    }

    @Test
    public void queuedUploadsGoUpInTurnWhenConnectionReturns() throws Exception {
        ActivateMainActivity activity = signedIn();
        // The first media call only supplies the path for T0 + 120000 (231114_221520.mp4), and
        // "_4500" is added before the extension. The next line rewrites that same file and renames
        // it to the suffixed name.
        File audio = new File(media(T0 + 120000, AUDIO).getPath().replace(".mp4", "_4500.mp4")); // <start>_<length>
        media(T0 + 120000, AUDIO).renameTo(audio);
        uploadInTurn(activity, new UploadInfo(audio, AUDIO), new UploadInfo(media(T0 + 60000, PHOTO), PHOTO), new UploadInfo(media(T0, VIDEO), VIDEO));
        List<String> names = new ArrayList<>();
        for (DriveServer.DriveFile file : mDrive.received()) names.add(file.name + " in " + file.parents);
        // The expected order follows the order of queueing. The uploaded audio name has lost its
        // "_4500" length suffix, and all three files share one parent id, so the folder is found
        // or made once.
        assertEquals(List.of("231114_221520.mp4 in [f1]", "231114_221420.jpg in [f1]", "231114_221320.mp4 in [f1]"), names);
    }

    @Test
    public void failedUploadIsQueuedAgain() throws Exception {
        ActivateMainActivity activity = signedIn();
        // With the server closed before the upload starts, the upload cannot reach Drive; the test
        // then expects the file back on the upload queue.
        mDrive.close();
        File photo = media(T0, PHOTO);
        activity.googleDriveSetupUpload(photo.getPath(), PHOTO);
        UploadInfo[] queued = new UploadInfo[1];
        // The one-element array lets the lambda keep the popped entry for the assertion below.
        await(() -> (queued[0] = Prefs.getInstance().popUploadQ()) != null);
        assertEquals(new UploadInfo(photo, PHOTO), queued[0]);
    }

    @Test
    public void photoFromVideoFrameReplacesPlaceholder() throws Exception {
        ActivateMainActivity activity = launch();
        File video = media(T0, VIDEO);
        // The frame time is in microseconds, so 2500000 is 2.5 s into a video that starts at T0,
        // matching the placeholder taken at T0 + 2500 ms.
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 2500000, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        MediaUtils.makePlaceHolderPhoto(T0, T0 + 2500);
        MediaUtils.checkForPlaceholderPhotos(activity, 0);
        idle();
        File photo = new File(MediaUtils.getOutputMediaFilepath(T0 + 2500, PHOTO));
        assertTrue(photo.length() > 0 && MediaUtils.getThumbFileForMedia(photo).length() > 0);
        assertFalse(MediaUtils.hasPlaceholders(video.getPath(), VIDEO));
        // The grabbed photo is also put on the upload queue, as the only entry.
        assertEquals(new UploadInfo(photo, PHOTO), Prefs.getInstance().popUploadQ());

        // a time with no frame fails alone: the earlier time is grabbed still
        ShadowMediaMetadataRetriever.addFrame(video.getPath(), 1000000, Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));
        MediaUtils.makePlaceHolderPhoto(T0, T0 + 1000);
        // No frame was added for 9 s, so this placeholder cannot be filled, yet the one at 1 s is
        // still expected to be.
        MediaUtils.makePlaceHolderPhoto(T0, T0 + 9000);
        MediaUtils.checkForPlaceholderPhotos(activity, 0);
        assertTrue(new File(MediaUtils.getOutputMediaFilepath(T0 + 1000, PHOTO)).length() > 0);
    }

    @Test
    public void keepLastLeavesNewestUploadedFiles() throws Exception {
        ActivateMainActivity activity = signedIn();
        // With ten kept and only three photos and two videos uploaded, nothing is deleted yet.
        activity.findViewById(R.id.rb_keep_last_ten).performClick();
        File[] photos = {media(T0, PHOTO), media(T0 + 1000, PHOTO), media(T0 + 2000, PHOTO)};
        File busyVideo = media(T0, VIDEO), newVideo = media(T0 + 3000, VIDEO);
        // This placeholder photo belongs to busyVideo (start T0), and the asserts below expect
        // that video to survive the keep-last-one cleanup.
        MediaUtils.makePlaceHolderPhoto(T0, T0 + 500);
        uploadInTurn(activity, new UploadInfo(photos[0], PHOTO), new UploadInfo(photos[1], PHOTO), new UploadInfo(photos[2], PHOTO),
                new UploadInfo(busyVideo, VIDEO), new UploadInfo(newVideo, VIDEO));
        assertTrue(photos[0].exists() && busyVideo.exists());

        // Switching to keep-last-one deletes older uploaded photos with their thumbnails, and
        // leaves the newest photo and both videos.
        activity.findViewById(R.id.rb_keep_last_one).performClick();
        assertFalse(photos[0].exists() || photos[1].exists() || MediaUtils.getThumbFileForMedia(photos[1]).exists());
        assertTrue(photos[2].exists() && MediaUtils.getThumbFileForMedia(photos[2]).exists());
        assertTrue(busyVideo.exists() && newVideo.exists());
        // After the cleanup, the photo list of files to delete holds only the newest photo.
        assertEquals(List.of(photos[2].getPath()), Prefs.getInstance().getFilesToDelete(PHOTO));
    }

    @Test
    public void uploadQueueIsFirstInFirstOutAndDropsRemovedFiles() {
        // This test uses only Prefs and never launches the activity, so it must set up the
        // instance itself.
        Prefs.initInstance(RuntimeEnvironment.getApplication());
        Prefs prefs = Prefs.getInstance();
        for (String name : new String[]{"/a.jpg", "/b.jpg", "/c.jpg"}) prefs.pushUploadQ(new UploadInfo(name, PHOTO));
        // Removal matches by value, so an entry in the middle goes and the first-in, first-out
        // order of the rest is kept.
        prefs.removeFromUploadQ(List.of(new UploadInfo("/b.jpg", PHOTO))); // as the library does on delete
        assertEquals(new UploadInfo("/a.jpg", PHOTO), prefs.popUploadQ());
        assertEquals(new UploadInfo("/c.jpg", PHOTO), prefs.popUploadQ());
        // An empty queue pops null, which is what the polling loops elsewhere stop on.
        assertNull(prefs.popUploadQ());
    }

    private static Intent tapDriveSwitch(ActivateMainActivity activity) {
        activity.findViewById(R.id.nav_settings).performClick();
        activity.findViewById(R.id.switch_google_drive).performClick();
        idle();
        // Turning the switch on starts the sign-in activity for a result; its intent is needed to
        // deliver the answer back.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /**
     * Unlike driveSwitchSignsInAndOut, this delivers the result with no pause and resume, because
     * the later tests need only the signed-in state.
     */
    private static ActivateMainActivity signedIn() {
        ActivateMainActivity activity = launch();
        Intent signIn = tapDriveSwitch(activity);
        shadowOf(activity).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInStandIn.answer(activity, signIn, EMAIL));
        return activity;
    }

    private static File media(long time, MediaUtils.MediaType type) throws Exception {
        File file = new File(MediaUtils.getOutputMediaFilepath(time, type));
        // The content includes the time, so each file differs and the upload test can compare
        // bytes.
        Files.write(file.toPath(), ("recorded at " + time).getBytes());
        // An empty thumbnail sits beside each media file so that keep-last deletion of thumbnails
        // can be checked.
        MediaUtils.getThumbFileForMedia(file).createNewFile();
        return file;
    }

    /** Queued while offline, then the connection comes back. */
    private void uploadInTurn(ActivateMainActivity activity, UploadInfo... uploads) throws Exception {
        ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo online = manager.getActiveNetworkInfo();
        ShadowConnectivityManager connectivity = shadowOf(manager);
        // A null active network makes the activity see no connection, so each
        // googleDriveSetupUpload below is queued instead of sent.
        connectivity.setActiveNetworkInfo(null);
        for (UploadInfo upload : uploads) activity.googleDriveSetupUpload(upload.file.getPath(), upload.type);
        connectivity.setActiveNetworkInfo(online);
        // The network comes back before the broadcast is sent, so whatever handles the
        // connectivity change sees a connection and works through the queue.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        await(() -> mDrive.received().size() == uploads.length);
    }

    /**
     * The check runs up to 500 rounds, each running the main looper and then sleeping 20 ms, which
     * is about 10 s before "timed out" fails the test.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            idle();
            Thread.sleep(20);
        }
    }
}
