/*
 * Captures photos, audio and video with the phone's camera and MediaRecorder, and takes part in
 * remote recording through RRManager. The camera opens only for video or photo, and only with both
 * permissions; it closes when the fragment pauses or the tab is left. A recording starts in two
 * steps: capture sets mRecordingType and starts a microphone source, and startRecorder runs only
 * when that source reports AudioConnected. stopRecording is the one teardown path: it stops the
 * recorder, stops and releases the microphone and Bluetooth audio, then renames and uploads the
 * file through saveRecording. As master, the buttons send commands and showRemote mirrors the
 * other phone's acknowledgements; as slave, the observer callbacks record locally and then
 * acknowledge.
 */
package com.melnelia.sharedlib;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;

/**
 * The Record tab: films video, records audio and takes photos with the phone's camera, and shows
 * the newest capture. The classroom audio comes through the base's Bluetooth audio while the
 * phone's headset link to it is up, otherwise through the phone's mic.
 */
public class RecordFragment extends BaseFragment implements ViewGesture.Listener, SurfaceHolder.Callback,
        MicrophoneSupport.AudioConnectionStateCallbacks {
    private static final String TAG = "RecordFragment";
    /**
     * The request code that onRequestPermissionsResult checks for.
     */
    private static final int REQUEST_CAMERA_AUDIO = 8;
    /**
     * hasPermissions requires each of these two to be granted.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /** The zoom slider runs from 1x to this, over the camera's whole zoom range. */
    private static final float MAX_ZOOM = 4;
    /**
     * Radius in pixels of the ring drawn around a tapped focus point.
     */
    private static final int FOCUS_RADIUS_PX = 80;

    private final MediaButtons mMediaButtons = new MediaButtons();
    private SurfaceView mPreview;
    private boolean mSurfaceReady;
    private Camera mCamera;
    private Camera.Size mPreviewSize;
    /**
     * setZoom keeps this between 1 and MAX_ZOOM, and openCamera applies it again to each newly
     * opened camera.
     */
    private float mZoom = 1;
    private VerticalSeekBar mZoomBar;
    private ViewAutoFocusCircle mFocusCircle;
    private View mLayoutArcFragment;
    private ImageView mThumbnail;
    private TextView mTime;
    private Button mRecordButton;
    private Button mPauseButton;
    private Button mPhotoButton;
    private OrientationListener mOrientationListener;

    private MediaRecorder mRecorder;
    private MicrophoneSupport.IMicrophone mMicrophone;
    /**
     * Set in capture. stopRecording reads it to decide whether Bluetooth audio must also be
     * disconnected.
     */
    private boolean mBluetoothAudio;
    /** The type being recorded, null while not recording. */
    private MediaUtils.MediaType mRecordingType;
    /**
     * Set by startRecorder. saveRecording renames this file and deletes nothing unless stop fails.
     */
    private String mRecordingPath;
    /** Wall-clock start: it names the files. */
    private long mStartTime;
    /**
     * The elapsedRealtime when the recorder started. With mPausedAt and mPausedMs it gives
     * recordedMs, and changes to the wall clock do not affect it.
     */
    private long mStartElapsed;
    /** elapsedRealtime of the current pause, 0 while not paused. */
    private long mPausedAt;
    /**
     * Total length of the pauses that have ended, in ms.
     */
    private long mPausedMs;
    /** As master: the other phone's recording, as its answers report it. */
    private boolean mRemoteRecording;
    private boolean mRemotePaused;
    /** This slave is leaving remote recording itself: the master needs no answer. */
    private boolean mLeavingRR;
    private TextView mRRStatus;
    private final Handler mTimeHandler = new Handler(Looper.getMainLooper());
    /**
     * Redraws the time label once a second. Running it once in startRecorder starts the loop, and
     * stopRecording stops it with removeCallbacks. For example, 65 400 ms recorded is shown as
     * 01:05.
     */
    private final Runnable mTimeRunnable = new Runnable() {
        @Override
        public void run() {
            mTime.setText(DateUtils.formatElapsedTime(recordedMs() / 1000));
            mTimeHandler.postDelayed(this, 1000);
        }
    };

    public RecordFragment() {
        messageIndex = MESSAGE_INDEX_RECORD;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record, container, false);
        initLayoutElements(rootView);
        // the mic label sits on the black preview
        ((TextView) rootView.findViewById(R.id.include_teacher_mic_textview_mic)).setTextColor(ContextCompat.getColor(requireContext(), R.color.white));
        initBanner(rootView, false, R.string.menu_record);
        initWakeLock();

        // Each media button tap goes through selectMediaType, which also opens or closes the
        // camera and, as master, tells the other phone.
        mMediaButtons.init(rootView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectMediaType(v.getId());
            }
        });
        mPreview = rootView.findViewById(R.id.record_preview);
        mPreview.getHolder().addCallback(this);
        mFocusCircle = rootView.findViewById(R.id.record_focus_circle);
        mZoomBar = rootView.findViewById(R.id.record_zoom);
        // The slider spans 1 to MAX_ZOOM, the same range setZoom clamps to.
        mZoomBar.init(R.id.record_zoom, VerticalSeekBar.Style.ZOOM, 1, MAX_ZOOM);
        mZoomBar.setListener(new VerticalSeekBar.Listener() {
            @Override
            public void onProgressChanged(int id, float progress) {
                setZoom(progress);
            }
        });
        mTime = rootView.findViewById(R.id.record_time);
        mRRStatus = rootView.findViewById(R.id.record_rr_status);
        mThumbnail = rootView.findViewById(R.id.record_thumbnail);
        mThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLastCapture();
            }
        });
        mRecordButton = rootView.findViewById(R.id.record_button_record);
        mRecordButton.setOnClickListener(new View.OnClickListener() {
            // Master mode always sends commands instead of recording here. Otherwise a running
            // recording is stopped (a slave also leaves remote recording), and a new capture
            // starts only if canCapture passes.
            @Override
            public void onClick(View v) {
                if (RRManager.getRRModeMaster()) {
                    driveOtherPhone();
                } else if (mRecordingType != null) {
                    stopOwnRecording();
                } else if (canCapture()) {
                    capture(mMediaButtons.getSelectedMediaType());
                }
            }
        });
        mPauseButton = rootView.findViewById(R.id.record_button_pause);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RRManager.getRRModeMaster()) {
                    // Passes the other phone's paused state as its last acknowledgement reported
                    // it.
                    RRManager.pauseResumeRecording(mRemotePaused);
                } else {
                    pauseResume();
                }
            }
        });
        mPhotoButton = rootView.findViewById(R.id.record_button_photo);
        mPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (RRManager.getRRModeMaster()) {
                    RRManager.takePhoto();
                } else {
                    // As local recorder, this button only appears while filming video, so it marks
                    // a photo from the video.
                    takePhotoWhileFilming();
                }
            }
        });

        mLayoutArcFragment = rootView.findViewById(R.id.layout_arc);
        ViewGesture viewGesture = rootView.findViewById(R.id.view_gesture);
        viewGesture.init(this, mLayoutArcFragment, this);
        // These four controls are turned with the device's orientation, while the rest of the
        // layout stays fixed.
        mOrientationListener = new OrientationListener(getContext());
        for (View view : new View[]{mRecordButton, mPauseButton, mPhotoButton, mThumbnail}) {
            mOrientationListener.addViewToRotate(view);
        }
        // Sets the buttons for the initial not-recording state before the view is shown.
        showControls();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Observed only while resumed; onPause removes it again.
        ActivatorInterfaceObservers.addObserver(this);
        setSubFragment(R.id.layout_arc);
        updateVisibility();
        initHeadsetIconVisibility();
        mOrientationListener.enable();
        // A resumed tab that is not the selected one leaves the camera closed.
        if (isSelectedFragment()) {
            showCapture();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ActivatorInterfaceObservers.removeObserver(this);
        mOrientationListener.disable();
        // Leaving the screen stops and saves any recording before the camera is released.
        stopRecording();
        closeCamera();
    }

    @Override
    public void onFragmentSelectionChange(boolean selected) {
        super.onFragmentSelectionChange(selected);
        if (selected) {
            // the Library shares the media type choice
            mMediaButtons.setDefaultButton();
            showControls();
            updateVisibility();
            showCapture();
        } else {
            stopRecording();
            closeCamera();
        }
    }

    /**
     * Leaving the tab while recording asks first; yes stops and saves the recording.
     */
    @Override
    public void showSwitchWhileRecordingWarning(final Runnable applyChangesRunnable) {
        // When nothing is recording, the change goes ahead without a dialog.
        if (mRecordingType == null) {
            applyChangesRunnable.run();
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.record_switch_warning)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes stops and saves before the change is applied. No keeps recording and
                        // drops the change.
                        stopOwnRecording();
                        applyChangesRunnable.run();
                    }
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    //region **************************************** camera

    /**
     * The camera and mic permissions are asked for once; the preview opens when they are granted.
     */
    private void showCapture() {
        // Without both permissions, the app asks only once, as recorded in Prefs. After that the
        // preview stays closed until a later call finds the permissions granted.
        if (!hasPermissions()) {
            if (!Prefs.getInstance().hasAskedForCameraAudio()) {
                Prefs.getInstance().setAskedForCameraAudio();
                requestPermissions(PERMISSIONS, REQUEST_CAMERA_AUDIO);
            }
        } else {
            openCamera();
        }
        // The thumbnail is refreshed whether or not the camera opened.
        showThumbnail();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The grant results are not read, because showCapture checks the permissions again itself.
        // The result is ignored if the tab was left or paused meanwhile.
        if (requestCode == REQUEST_CAMERA_AUDIO && isSelectedFragment() && isResumed()) {
            showCapture();
        }
    }

    private boolean hasPermissions() {
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(requireContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Video and photo show the camera's preview; audio needs no camera.
     */
    private void openCamera() {
        // Nothing to do if the camera is already open or audio is selected.
        if (mCamera != null || MediaUtils.MediaType.AUDIO == mMediaButtons.getSelectedMediaType()) {
            return;
        }
        try {
            mCamera = Camera.open();
            // Camera.open returns null on a device with no back-facing camera.
            if (mCamera == null) {
                return;
            }
            mPreviewSize = mCamera.getParameters().getPreviewSize();
            // Any orientation except landscape turns the preview 90 degrees.
            boolean portrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
            mCamera.setDisplayOrientation(portrait ? 90 : 0);
            // Applies the stored zoom to the new camera so the slider and the lens agree.
            setZoom(mZoom);
            // If the surface is not ready yet, surfaceCreated starts the preview later.
            startPreview();
        } catch (RuntimeException e) {
            // Open or setup failures leave mCamera null, so video and photo captures later show
            // record_failed.
            Log.e(TAG, "openCamera: ", e);
            mCamera = null;
        }
    }

    private void startPreview() {
        // The preview needs both the camera and a created surface. Whichever of openCamera and
        // surfaceCreated comes second starts it.
        if (mCamera != null && mSurfaceReady) {
            try {
                mCamera.setPreviewDisplay(mPreview.getHolder());
                mCamera.startPreview();
            } catch (IOException e) {
                Log.e(TAG, "startPreview: ", e);
            }
        }
    }

    private void closeCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Only the flag is cleared; the camera stays open until closeCamera.
        mSurfaceReady = false;
    }

    /**
     * zoom is 1x to MAX_ZOOM, spread over the camera's zoom steps.
     */
    private void setZoom(float zoom) {
        // Clamps first, so a pinch beyond the range stays at the limit. For example, zoom 3 times
        // a scale of 1.5 gives 4.5, which is stored as 4.
        mZoom = Math.max(1, Math.min(MAX_ZOOM, zoom));
        mZoomBar.setProgress(mZoom);
        if (mCamera != null) {
            Camera.Parameters parameters = mCamera.getParameters();
            if (parameters.isZoomSupported()) {
                // Maps 1 to MAX_ZOOM linearly onto steps 0 to getMaxZoom. With MAX_ZOOM 4 and a
                // maximum of 60 steps, zoom 2.5 gives 1.5 / 3 * 60 = step 30, and zoom 1 gives
                // step 0.
                parameters.setZoom(Math.round((mZoom - 1) / (MAX_ZOOM - 1) * parameters.getMaxZoom()));
                mCamera.setParameters(parameters);
            }
        }
    }

    @Override
    public void viewGestureOnScale(float scaleFactor) {
        setZoom(mZoom * scaleFactor);
    }

    /**
     * Focuses on the tapped point and rings it until the camera reports focus.
     */
    @Override
    public void viewGestureOnSingleTapUp(int x, int y) {
        // Taps before the camera opens, or in audio mode, do nothing.
        if (mCamera == null) {
            return;
        }
        mFocusCircle.setCenterAndRadius(x, y, FOCUS_RADIUS_PX);
        mFocusCircle.setVisibility(View.VISIBLE);
        Camera.Parameters parameters = mCamera.getParameters();
        // The focus area is set only on cameras that allow at least one. Other cameras still run
        // autofocus on their default area.
        if (parameters.getMaxNumFocusAreas() > 0) {
            // focus areas run from -1000 to 1000 across the preview
            int cx = x * 2000 / mPreview.getWidth() - 1000;
            int cy = y * 2000 / mPreview.getHeight() - 1000;
            Rect area = new Rect(Math.max(-1000, cx - 100), Math.max(-1000, cy - 100), Math.min(1000, cx + 100), Math.min(1000, cy + 100));
            parameters.setFocusAreas(Collections.singletonList(new Camera.Area(area, 1000)));
            mCamera.setParameters(parameters);
        }
        // Any focus already running is cancelled before a new one starts. The ring hides when the
        // camera reports, whether focus succeeded or not.
        mCamera.cancelAutoFocus();
        mCamera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                mFocusCircle.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void viewGestureOnSwipe(ViewGesture.Direction direction) {
        swipeArcView(mLayoutArcFragment, direction);
    }

    //endregion

    //region **************************************** capture

    private void selectMediaType(int buttonId) {
        // As master, the same choice is sent to the other phone.
        mMediaButtons.selectMediaButton(buttonId);
        if (RRManager.getRRModeMaster()) {
            RRManager.selectMediaType(mMediaButtons.getSelectedMediaType());
        }
        // Audio always closes the camera. Video or photo opens it only when the tab is showing and
        // both permissions are granted.
        if (MediaUtils.MediaType.AUDIO == mMediaButtons.getSelectedMediaType()) {
            closeCamera();
        } else if (isSelectedFragment() && hasPermissions()) {
            openCamera();
        }
        showControls();
        showThumbnail();
    }

    private static int buttonFor(MediaUtils.MediaType type) {
        return MediaUtils.MediaType.AUDIO == type ? R.id.vap_button_audio
                : MediaUtils.MediaType.PHOTO == type ? R.id.vap_button_photo : R.id.vap_button_video;
    }

    /**
     * A harmless mistake gives a message and no capture; as slave, the master hears why.
     */
    private boolean canCapture() {
        // Permissions are checked before device support, so a phone lacking both reports only the
        // permission error. 0 means no error.
        byte error = !hasPermissions() ? RRManager.RR_ERROR_PERMISSIONS
                : !DeviceManager.canRecord() ? RRManager.RR_ERROR_UNSUPPORTED_DEVICE : 0;
        if (error != 0) {
            Toast.makeText(getContext(), error == RRManager.RR_ERROR_PERMISSIONS ? R.string.record_need_permissions
                    : R.string.record_unsupported_device, Toast.LENGTH_LONG).show();
            // A slave also sends the error code to the master, which shows it in observerRRError.
            if (RRManager.getRRModeSlave()) {
                RRManager.ackError(error);
            }
        }
        return error == 0;
    }

    private void capture(MediaUtils.MediaType type) {
        // A photo is a single shot and needs no recorder or microphone.
        if (MediaUtils.MediaType.PHOTO == type) {
            takePhoto();
            return;
        }
        // Video needs the open camera; audio records without one.
        if (MediaUtils.MediaType.VIDEO == type && mCamera == null) {
            Toast.makeText(getContext(), R.string.record_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // Set before the microphone starts so AudioConnected knows a capture is waiting. Any
        // failure path clears it again through stopRecording.
        mRecordingType = type;
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        // Bluetooth audio is used only when the headset link is up and the manager holds a headset
        // proxy; otherwise the phone's own microphone is used.
        mBluetoothAudio = BlueToothAudioHeadset.isBluetoothHeadsetConnected(false) && activatorManager.getHeadsetProxy() != null;
        // MainActivity creates the source matching that choice, and this fragment listens for its
        // connect and disconnect events.
        mMicrophone = ((MainActivity) requireActivity()).createMicrophone(mBluetoothAudio);
        mMicrophone.AddListener(this);
        mMicrophone.Initialize(requireContext());
        if (mBluetoothAudio) {
            // Bluetooth audio is connected after the source is initialized and before StartAudio.
            activatorManager.connectBTAudio();
        }
        showControls();
        // The recorder starts once the sound source reports AudioConnected.
        if (!mMicrophone.StartAudio()) {
            // stopRecording finds mRecorder still null here, so it releases the microphone and
            // saves nothing.
            Toast.makeText(getContext(), R.string.record_failed, Toast.LENGTH_LONG).show();
            stopRecording();
        }
    }

    @Override
    public void AudioConnected() {
        ActivatorManager.getInstance().notifySocAudioConnected();
        // The recorder starts only on a connect while a capture is waiting and no recorder exists.
        // Reconnects during recording, or a connect after a stop, do nothing here.
        if (mRecordingType != null && mRecorder == null) {
            startRecorder();
        }
    }

    @Override
    public void AudioDisconnected() {
        ActivatorManager.getInstance().notifySocAudioDisconnected();
    }

    private void startRecorder() {
        boolean video = MediaUtils.MediaType.VIDEO == mRecordingType;
        // The wall-clock start names the file, and saveRecording and the placeholder photos reuse
        // it.
        mStartTime = System.currentTimeMillis();
        mRecordingPath = MediaUtils.getOutputMediaFilepath(mStartTime, mRecordingType);
        mRecorder = new MediaRecorder();
        try {
            if (video) {
                // For video the camera is unlocked and handed to the recorder; releaseRecorder
                // locks it again.
                mCamera.unlock();
                mRecorder.setCamera(mCamera);
            }
            // MediaRecorder requires sources before the output format, and encoders, size, preview
            // and file after it. The calls here follow that order.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            if (video) {
                mRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            }
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            if (video) {
                mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
                // The video is recorded at the camera's current preview size.
                mRecorder.setVideoSize(mPreviewSize.width, mPreviewSize.height);
                mRecorder.setPreviewDisplay(mPreview.getHolder().getSurface());
                // Adds 90 to the device orientation and wraps it into 0 to 359; for example, 270
                // gives 0.
                mRecorder.setOrientationHint((mOrientationListener.getOrientation() + 90) % 360);
            }
            mRecorder.setOutputFile(mRecordingPath);
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException | RuntimeException e) {
            // Any failure releases the half-built recorder first, so stopRecording finds mRecorder
            // null and keeps no file.
            Log.e(TAG, "startRecorder: ", e);
            Toast.makeText(getContext(), R.string.record_failed, Toast.LENGTH_LONG).show();
            releaseRecorder();
            stopRecording();
            return;
        }
        // Timing starts only after start() succeeds, so setup time is not counted.
        mStartElapsed = SystemClock.elapsedRealtime();
        mPausedAt = 0;
        mPausedMs = 0;
        ActivatorManager.getInstance().setRecording(true);
        if (RRManager.getRRModeSlave()) {
            // The slave acknowledges only now that the recorder runs, passing true for audio and
            // false for video.
            RRManager.ackStartRecording(MediaUtils.MediaType.AUDIO == mRecordingType);
        }
        acquireWakeLock();
        showControls();
        // The first run shows 00:00 and schedules the next tick.
        mTimeRunnable.run();
    }

    private void releaseRecorder() {
        // The null check means a second call does nothing. Locking the camera takes it back from
        // the recorder for preview and photos.
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
            if (mCamera != null) {
                mCamera.lock();
            }
        }
    }

    /**
     * Recorded time, pauses left out.
     */
    private long recordedMs() {
        // Example: started at 10 000, paused from 40 000 to 50 000, now 70 000 gives 70 000 - 10
        // 000 - 10 000 = 50 000 ms. During a pause the pause instant replaces the current time, so
        // the count stands still.
        return (mPausedAt != 0 ? mPausedAt : SystemClock.elapsedRealtime()) - mStartElapsed - mPausedMs;
    }

    /**
     * Taken from the video's frame once the video stops.
     */
    private void takePhotoWhileFilming() {
        // The second argument is the start plus the recorded offset. For example, 5 000 ms into
        // the video gives start + 5000, and pauses do not shift it.
        MediaUtils.makePlaceHolderPhoto(mStartTime, mStartTime + recordedMs());
    }

    private void pauseResume() {
        // Does nothing until startRecorder has a running recorder.
        if (mRecorder == null) {
            return;
        }
        // mPausedAt 0 means running. Pausing stores the instant; resuming adds the pause length to
        // mPausedMs and clears mPausedAt.
        if (mPausedAt == 0) {
            mRecorder.pause();
            mPausedAt = SystemClock.elapsedRealtime();
        } else {
            mRecorder.resume();
            mPausedMs += SystemClock.elapsedRealtime() - mPausedAt;
            mPausedAt = 0;
        }
        // The manager's paused flag always follows the local state after each toggle.
        ActivatorManager.getInstance().setPaused(mPausedAt != 0);
        showControls();
    }

    /**
     * The user stops: a slave leaves remote recording with it.
     */
    private void stopOwnRecording() {
        stopRecording();
        if (RRManager.getRRModeSlave()) {
            // Raised during slaveStopRRMode so that observerRRSlaveOff, if it arrives within that
            // call, does not acknowledge.
            mLeavingRR = true;
            RRManager.slaveStopRRMode();
            mLeavingRR = false;
        }
    }

    /**
     * Stops and saves the recording, if there is one.
     */
    private void stopRecording() {
        // Returns at once when no capture is active, so repeated calls from onPause, tab changes
        // and remote commands are harmless.
        if (mRecordingType == null) {
            return;
        }
        MediaUtils.MediaType type = mRecordingType;
        // Cleared first so a late AudioConnected does not start a recorder, and a repeated call
        // returns at once.
        mRecordingType = null;
        // Measured before teardown, while the pause fields still hold this recording.
        long duration = recordedMs();
        // Only a started recorder produces a file. A capture whose source never connected saves
        // nothing.
        boolean saved = mRecorder != null;
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                // nothing was recorded
                Log.e(TAG, "stopRecording: ", e);
                saved = false;
                // The incomplete file is deleted, and saved becomes false, so it is neither
                // renamed nor uploaded.
                new File(mRecordingPath).delete();
            }
            releaseRecorder();
            // The time ticks and the wake lock exist only while a recorder runs, so they are freed
            // inside this branch.
            mTimeHandler.removeCallbacks(mTimeRunnable);
            freeWakeLock();
        }
        if (mMicrophone != null) {
            // The source is stopped before Bluetooth audio is disconnected, and released last.
            mMicrophone.StopAudio();
            if (mBluetoothAudio) {
                ActivatorManager.getInstance().disconnectBTAudio();
            }
            mMicrophone.release();
            mMicrophone = null;
        }
        // Both manager flags are reset even when the recorder never started.
        ActivatorManager.getInstance().setRecording(false);
        ActivatorManager.getInstance().setPaused(false);
        if (saved) {
            saveRecording(type, duration);
        }
        showControls();
    }

    /**
     * Names the recording "<start>_<duration ms>", makes a video's thumbnail and its photos, and
     * queues it for upload.
     */
    private void saveRecording(MediaUtils.MediaType type, long measuredMs) {
        File file = new File(mRecordingPath);
        // A negative result means the file's duration could not be read, so the time measured by
        // recordedMs is used.
        long durationMs = MediaUtils.getDurationMsFromMedia(mRecordingPath);
        if (durationMs < 0) {
            // only video tracks carry it
            durationMs = measuredMs;
        }
        // The new name joins the start time, FILE_DIVIDER, the duration in ms and the type's
        // extension. For example, start S and 12 500 ms give S, the divider, 12500 and the
        // extension.
        File named = new File(file.getParent(), mStartTime + MediaUtils.FILE_DIVIDER + durationMs + type.getExt());
        // If the rename fails, the old name is kept, and the thumbnail and upload use it.
        if (!file.renameTo(named)) {
            named = file;
        }
        final MainActivity activity = (MainActivity) getActivity();
        if (MediaUtils.MediaType.VIDEO == type) {
            // The video's first frame becomes its thumbnail.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(named.getPath());
            saveThumbnail(retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST), named);
            try {
                retriever.release();
            } catch (IOException e) {
                Log.e(TAG, "saveRecording: ", e);
            }
            // Placeholder photos are filled on a separate thread, using the activity read before
            // it started.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    MediaUtils.checkForPlaceholderPhotos(activity, 0);
                }
            }).start();
        }
        // Uploads only while a MainActivity is attached; showThumbnail still runs either way.
        if (activity != null) {
            activity.googleDriveSetupUpload(named.getPath(), type);
        }
        showThumbnail();
    }

    private void takePhoto() {
        if (mCamera == null) {
            Toast.makeText(getContext(), R.string.record_failed, Toast.LENGTH_LONG).show();
            return;
        }
        // The time of the shutter press, not of the callback, names the photo.
        final long time = System.currentTimeMillis();
        mCamera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera camera) {
                String path = MediaUtils.getOutputMediaFilepath(time, MediaUtils.MediaType.PHOTO);
                // A write failure returns before the thumbnail, preview restart and upload.
                try (FileOutputStream out = new FileOutputStream(path)) {
                    out.write(data);
                } catch (IOException e) {
                    Log.e(TAG, "onPictureTaken: ", e);
                    return;
                }
                // The thumbnail is decoded from the same JPEG bytes that were written.
                saveThumbnail(BitmapFactory.decodeByteArray(data, 0, data.length), new File(path));
                // the preview stops for the picture
                camera.startPreview();
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).googleDriveSetupUpload(path, MediaUtils.MediaType.PHOTO);
                }
                showThumbnail();
            }
        });
    }

    private void saveThumbnail(Bitmap image, File media) {
        // A null bitmap, such as a frame that could not be read, saves no thumbnail.
        if (image == null) {
            return;
        }
        int size = ActivateApp.getAppResources().getDimensionPixelSize(R.dimen.thumb_size);
        try (FileOutputStream out = new FileOutputStream(MediaUtils.getThumbFileForMedia(media))) {
            // Centre-cropped to a square of thumb_size pixels and saved as JPEG at quality 90.
            ThumbnailUtils.extractThumbnail(image, size, size).compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveThumbnail: ", e);
        }
    }

    //endregion

    //region **************************************** screen

    /**
     * As master the controls drive the other phone and show its recording.
     */
    private void showControls() {
        boolean remote = RRManager.getRRModeMaster();
        MediaUtils.MediaType type = mMediaButtons.getSelectedMediaType();
        // As master, recording and paused come from showRemote's stored acknowledgements;
        // otherwise from the local recorder state.
        boolean recording = remote ? mRemoteRecording : mRecordingType != null;
        boolean paused = remote ? mRemotePaused : mPausedAt != 0;
        mMediaButtons.setEnabled(!recording);
        mRecordButton.setText(recording ? R.string.stop : MediaUtils.MediaType.PHOTO == type ? R.string.vap_photo : R.string.record_start);
        mRecordButton.setSelected(recording);
        // Pause is shown only while recording and on API 24 or later.
        mPauseButton.setVisibility(recording && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? View.VISIBLE : View.INVISIBLE);
        mPauseButton.setText(paused ? R.string.record_resume : R.string.record_pause);
        // The photo button shows only while video is recording. As master, the selected type is
        // used in place of the other phone's type.
        mPhotoButton.setVisibility(recording && MediaUtils.MediaType.VIDEO == (remote ? type : mRecordingType) ? View.VISIBLE : View.INVISIBLE);
        // The time label follows local recording only, even in master mode.
        mTime.setVisibility(mRecordingType != null ? View.VISIBLE : View.INVISIBLE);
        mRRStatus.setVisibility(remote ? View.VISIBLE : View.GONE);
        // The zoom slider is hidden in audio mode, where no camera is open.
        mZoomBar.setVisibility(MediaUtils.MediaType.AUDIO == type ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * The newest capture of the selected type; the logo when it has no thumbnail.
     */
    private void showThumbnail() {
        // Falls back to the logo when the selected type has no thumbnail file.
        File thumb = new File(MediaUtils.getThumbnail(mMediaButtons.getSelectedMediaType()));
        if (thumb.isFile()) {
            mThumbnail.setImageBitmap(BitmapFactory.decodeFile(thumb.getPath()));
        } else {
            mThumbnail.setImageResource(R.drawable.logo_graphic);
        }
    }

    /**
     * Opens the newest capture of the selected type in the Library.
     */
    private void openLastCapture() {
        MediaUtils.MediaType type = mMediaButtons.getSelectedMediaType();
        String path = MediaUtils.getMediaFilenameForThumb(MediaUtils.getThumbnail(type), type);
        // Opens nothing when no media file matches the thumbnail or no activity is attached.
        if (path != null && getActivity() != null) {
            ((MainActivity) getActivity()).setTab(MESSAGE_INDEX_LIBRARY, path);
        }
    }

    //endregion

    //region **************************************** remote recording: master

    private void driveOtherPhone() {
        MediaUtils.MediaType type = mMediaButtons.getSelectedMediaType();
        // Stopping comes first. Otherwise photo takes a picture, and video or audio starts with
        // the first argument true only for video.
        if (mRemoteRecording) {
            RRManager.startStopRecording(false, false);
        } else if (MediaUtils.MediaType.PHOTO == type) {
            RRManager.takePhoto();
        } else {
            RRManager.startStopRecording(MediaUtils.MediaType.VIDEO == type, true);
        }
    }

    /**
     * Stores the other phone's state from its acknowledgements, shows the status text and redraws
     * the controls.
     */
    private void showRemote(boolean recording, boolean paused, String status) {
        mRemoteRecording = recording;
        mRemotePaused = paused;
        mRRStatus.setText(status);
        showControls();
    }

    @Override
    public void observerRRMasterOn() {
        showRemote(false, false, getString(R.string.rr_master_on));
    }

    @Override
    public void observerRRMasterOff() {
        showRemote(false, false, "");
    }

    @Override
    public void observerRRSlaveCancelled() {
        showRemote(false, false, "");
    }

    @Override
    public void observerRRSelectMediaTypeSuccess(MediaUtils.MediaType mediaType) {
        // The media button's own label names the chosen type in the status text.
        Button button = requireView().findViewById(buttonFor(mediaType));
        showRemote(mRemoteRecording, mRemotePaused, getString(R.string.rr_selected, button.getText()));
    }

    @Override
    public void observerRRStartRecordingSuccess(boolean video, boolean result) {
        // The result flag is not read; any start answer is shown as recording.
        showRemote(true, false, getString(R.string.rr_recording));
    }

    @Override
    public void observerRRPauseRecordingSuccess() {
        showRemote(true, true, getString(R.string.rr_paused));
    }

    @Override
    public void observerRRResumeRecordingSuccess() {
        showRemote(true, false, getString(R.string.rr_recording));
    }

    @Override
    public void observerRRStopRecordingSuccess() {
        showRemote(false, false, getString(R.string.rr_saved));
    }

    @Override
    public void observerRRTakePhotoSuccess() {
        showRemote(mRemoteRecording, mRemotePaused, getString(R.string.rr_photo_taken));
    }

    @Override
    public void observerRRError(byte info) {
        int message;
        // Codes not listed here change neither the status text nor show a toast.
        switch (info) {
            case RRManager.RR_ERROR_UNPAIRED: message = R.string.rr_error_unpaired; break;
            case RRManager.RR_ERROR_OTHER_DEVICE_OFFLINE: message = R.string.rr_error_offline; break;
            case RRManager.RR_ERROR_PERMISSIONS: message = R.string.rr_error_permissions; break;
            case RRManager.RR_ERROR_UNSUPPORTED_DEVICE: message = R.string.rr_error_unsupported; break;
            case RRManager.RR_ERROR_HEADSET_NOT_READY: message = R.string.rr_error_headset; break;
            case RRManager.RR_ERROR_WAITING_FOR_BT: message = R.string.rr_error_waiting_for_bt; break;
            case RRManager.RR_ERROR_PENDING_SETUP_HFP: message = R.string.rr_error_pending_hfp; break;
            case RRManager.RR_ERROR_NO_PHOTO_WHILE_AUDIO: message = R.string.rr_error_no_photo_while_audio; break;
            default: return;
        }
        mRRStatus.setText(message);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }

    //endregion

    //region **************************************** remote recording: slave

    /**
     * The master opens this tab on its media type; a phone that can't record says why and leaves.
     */
    @Override
    public void observerRRSlaveOn(MediaUtils.MediaType mediaType) {
        ((MainActivity) requireActivity()).setTab(MESSAGE_INDEX_RECORD);
        // After switching to this tab, the master's media type is selected. If capture is
        // possible, the slave acknowledges; otherwise stopOwnRecording ends slave mode, since
        // nothing is recording yet.
        selectMediaType(buttonFor(mediaType));
        if (canCapture()) {
            RRManager.ackRRSlaveOn();
        } else {
            stopOwnRecording();
        }
    }

    @Override
    public void observerRRSelectMediaType(MediaUtils.MediaType mediaType) {
        // Ignored while recording: the type stays and no acknowledgement is sent.
        if (mRecordingType == null) {
            selectMediaType(buttonFor(mediaType));
            RRManager.ackSelectMediaType(mediaType);
        }
    }

    /**
     * Acknowledged once the recorder runs.
     */
    @Override
    public void observerRRStartRecording(boolean video) {
        MediaUtils.MediaType type = video ? MediaUtils.MediaType.VIDEO : MediaUtils.MediaType.AUDIO;
        // Ignored while already recording. On success, startRecorder sends the acknowledgement; a
        // failed canCapture has already sent the error.
        if (mRecordingType == null) {
            selectMediaType(buttonFor(type));
            if (canCapture()) {
                capture(type);
            }
        }
    }

    @Override
    public void observerRRStopRecording() {
        stopRecording();
        // Acknowledged even when nothing was recording.
        RRManager.ackStopRecording();
    }

    @Override
    public void observerRRPauseRecording() {
        // Pauses only a running, unpaused recorder, so a repeated command does not toggle it back.
        // The acknowledgement is sent either way.
        if (mRecorder != null && mPausedAt == 0) {
            pauseResume();
        }
        RRManager.ackPauseResumeRecording(true);
    }

    @Override
    public void observerRRResumeRecording() {
        if (mRecorder != null && mPausedAt != 0) {
            pauseResume();
        }
        RRManager.ackPauseResumeRecording(false);
    }

    @Override
    public void observerRRTakePhoto() {
        // An audio recording cannot take a photo, so the master gets an error instead of an
        // acknowledgement.
        if (MediaUtils.MediaType.AUDIO == mRecordingType) {
            RRManager.ackError(RRManager.RR_ERROR_NO_PHOTO_WHILE_AUDIO);
            return;
        }
        if (MediaUtils.MediaType.VIDEO == mRecordingType) {
            takePhotoWhileFilming();
        } else {
            selectMediaType(R.id.vap_button_photo);
            // canCapture has already sent the error, so no acknowledgement follows.
            if (!canCapture()) {
                return;
            }
            takePhoto();
        }
        // Sent once the photo is requested, before the picture is saved.
        RRManager.ackTakePhoto();
    }

    /**
     * The master left: what was recorded is kept.
     */
    @Override
    public void observerRRSlaveOff() {
        stopRecording();
        // When this phone itself started leaving remote recording, the acknowledgement is skipped.
        if (!mLeavingRR) {
            RRManager.ackRRSlaveOff();
        }
        showControls();
    }

    //endregion
}
