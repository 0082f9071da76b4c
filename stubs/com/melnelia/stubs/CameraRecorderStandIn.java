package com.melnelia.stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stands for the phone's camera and microphone, devices the host lacks: under Robolectric they
 * make no files. Robolectric shadows, registered in robolectric.properties:
 * <ul>
 * <li>{@link Recorder} (MediaRecorder): stop() leaves a real file at the output path holding one
 * track, video when a video source was set, else audio, as long as the recorder ran (pauses left
 * out) and of the video size the app set.</li>
 * <li>{@link Extractor} and {@link Retriever} (MediaExtractor, MediaMetadataRetriever) read such a
 * file back, wherever it was moved: its track with its duration, and its frames, one bitmap of the
 * video size for each time within it.</li>
 * <li>{@link StandInCamera} (Camera): a picture hands back JPEG bytes of the preview size; the
 * camera can zoom.</li>
 * </ul>
 */
public class CameraRecorderStandIn {
    private static final String MAGIC = "stand-in recording";

    /** The track of a stand-in recording: {mime, duration µs, width, height}, or null. */
    private static String[] readTrack(String path) {
        try {
            String[] track = new String(Files.readAllBytes(new File(path).toPath())).split("\n");
            return track.length == 5 && MAGIC.equals(track[0]) ? new String[]{track[1], track[2], track[3], track[4]} : null;
        } catch (IOException e) {
            return null;
        }
    }

    @Implements(MediaRecorder.class)
    public static class Recorder extends ShadowMediaRecorder {
        private long startedAt;
        private long pausedAt;
        private long pausedMs;

        @Implementation
        @Override
        protected void start() {
            super.start();
            startedAt = SystemClock.elapsedRealtime();
            pausedAt = 0;
            pausedMs = 0;
        }

        @Implementation
        protected void pause() {
            pausedAt = SystemClock.elapsedRealtime();
        }

        @Implementation
        protected void resume() {
            pausedMs += SystemClock.elapsedRealtime() - pausedAt;
            pausedAt = 0;
        }

        @Implementation
        @Override
        protected void stop() {
            super.stop();
            long ms = (pausedAt != 0 ? pausedAt : SystemClock.elapsedRealtime()) - startedAt - pausedMs;
            boolean video = getVideoSource() == MediaRecorder.VideoSource.CAMERA;
            try (FileWriter out = new FileWriter(getOutputPath())) {
                out.write(MAGIC + "\n" + (video ? MediaFormat.MIMETYPE_VIDEO_AVC : MediaFormat.MIMETYPE_AUDIO_AAC) + "\n"
                        + ms * 1000 + "\n" + getVideoWidth() + "\n" + getVideoHeight());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(MediaExtractor.class)
    public static class Extractor extends ShadowMediaExtractor {
        private String[] track;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            track = readTrack(path);
            if (track == null) {
                super.setDataSource(path);
            }
        }

        @Implementation
        @Override
        protected int getTrackCount() {
            return track != null ? 1 : super.getTrackCount();
        }

        @Implementation
        @Override
        protected MediaFormat getTrackFormat(int index) {
            if (track == null) {
                return super.getTrackFormat(index);
            }
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, track[0]);
            format.setLong(MediaFormat.KEY_DURATION, Long.parseLong(track[1]));
            return format;
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class Retriever extends ShadowMediaMetadataRetriever {
        private String[] track;

        @Implementation
        @Override
        protected void setDataSource(String path) {
            track = readTrack(path);
            super.setDataSource(path);
        }

        @Implementation
        @Override
        protected Bitmap getFrameAtTime(long timeUs, int option) {
            if (track == null || !track[0].startsWith("video/") || timeUs < 0 || timeUs > Long.parseLong(track[1])) {
                return super.getFrameAtTime(timeUs, option);
            }
            Bitmap frame = Bitmap.createBitmap(Integer.parseInt(track[2]), Integer.parseInt(track[3]), Bitmap.Config.ARGB_8888);
            frame.eraseColor(0xFF000000 | (int) (timeUs / 1000));
            return frame;
        }
    }

    @Implements(Camera.class)
    public static class StandInCamera extends ShadowCamera {
        @RealObject
        private Camera camera;

        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            if (parameters.get("zoom-supported") == null) {
                parameters.set("zoom-supported", "true");
                parameters.set("max-zoom", "30");
            }
            return parameters;
        }

        @Implementation
        @Override
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            Camera.Size size = getParameters().getPreviewSize();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            if (shutter != null) {
                shutter.onShutter();
            }
            if (jpeg != null) {
                jpeg.onPictureTaken(bytes.toByteArray(), camera);
            }
        }
    }
}
