package com.melnelia.sharedlib;

import android.graphics.Bitmap;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Media files are named "<timestamp><ext>" inside a per-type directory. Photo placeholders are
 * named "<photoTime>_<videoStartTime>.jpg" in the Photos directory. Thumbnails append ".jpg" to
 * the full media file name.
 */
public class MediaUtils {
    private static final String TAG = "MediaUtils";
    /**
     * Separates photo time from video start time in placeholder names. isPlaceholder treats any
     * name containing it as a placeholder, so ordinary media names must never contain it.
     */
    public static final String FILE_DIVIDER = "_";

    // make directory enum to determine if it's video, audio, or photo.
    public enum MediaType {
        /**
         * VIDEO and AUDIO share ".mp4". getMimeType tells them apart only by the directory the
         * file sits in.
         */
        VIDEO(".mp4", "video/mp4"),
        AUDIO(".mp4", "audio/mp4"),
        PHOTO(".jpg", "image/jpg"),
        THUMB(".jpg", "image/jpg");

        private final String mExt;
        private final String mMimeType;

        MediaType(String ext, String mimeType)
        {
            mExt = ext;
            mMimeType = mimeType;
        }

        public String getExt()
        {
            return mExt;
        }

        public String getMimeType() {
            return mMimeType;
        }
    }

    /**
     * Return the directory for the requested media type.  Create the directory if it hasn't been created yet.
     *
     * @param type media type, video, audio, or photo
     * @return The return value is the directory.
     */
    static File getDirForType(MediaType type)
    {
        String path;

        switch (type)
        {
            case VIDEO:
                path = "Video";
                break;
            case AUDIO:
                path = "Audio";
                break;
            case PHOTO:
                path = "Photos";
                break;
            case THUMB:
                path = "Thumbnails";
                break;
            default:
                throw new InvalidParameterException("type = " + type);
        }

        // getExternalFilesDir returns null when external storage is unavailable. In that case
        // everything goes under the internal files dir instead.
        File mediaStorageDir = ActivateApp.getAppContext().getExternalFilesDir(null);

        if (null == mediaStorageDir)
        {
            Log.d(TAG, "External app dir does not exist. Using internal app dir");
            mediaStorageDir = ActivateApp.getAppContext().getFilesDir();
        }

        mediaStorageDir = new File(mediaStorageDir, path);

        // A failed mkdirs is only logged. Callers still get the path and fail later when they
        // write to it.
        if (!mediaStorageDir.exists() && !mediaStorageDir.mkdirs())
        {
            Log.d(TAG ,"Required media storage does not exist");
        }

        return mediaStorageDir;
    }

    /**
     * Return the file path for saving a video or photo
     *
     * @param timestamp media timestamp
     * @param type type of media
     */
    public static String getOutputMediaFilepath(long timestamp, MediaType type) {
        // For example, timestamp 5000 with PHOTO gives ".../Photos/5000.jpg".
        return getDirForType(type).getPath() + "/" + timestamp + type.getExt();
    }

    public static File getThumbFileForMedia(File media) {
        File mediaStorageDir = getDirForType(MediaType.THUMB);
        // The media extension is kept: ".../Video/5000.mp4" maps to ".../Thumbnails/5000.mp4.jpg".
        return new File(mediaStorageDir, media.getName() + MediaType.THUMB.getExt());
    }

    public static String getMediaFilenameForThumb(String thumbPath, MediaType mediaType) {
        if ((null != thumbPath) && (0 != thumbPath.length()))
        {
            // lastIndexOf keeps the leading '/', which joins the name onto the directory below.
            // Cutting at the first '.' drops both extensions, so ".../Thumbnails/5000.mp4.jpg"
            // with VIDEO gives ".../Video/5000.mp4".
            String mediaName = thumbPath.substring(thumbPath.lastIndexOf('/'));
            mediaName = mediaName.substring(0, mediaName.indexOf('.'));
            return getDirForType(mediaType) + mediaName + mediaType.getExt();
        }
        else
        {
            return null;
        }
    }

    /**
     * Returns "" when the file is under none of the type directories. Each getDirForType call may
     * also create its directory.
     */
    public static String getMimeType(File mediaFile) {
        String path = mediaFile.getPath();
        String mimeType = "";

        for (MediaType type: MediaType.values()) {
            if (path.startsWith(getDirForType(type).getPath())) {
                mimeType = type.getMimeType();
                break;
            }
        }
        return mimeType;
    }

    /**
     * Pull the media duration from the MP4 container, if it exists
     * @param path the path to media file
     * @return duration in milliseconds, -1 if it wasn't found
     */
    public static long getDurationMsFromMedia(String path) {
        // KEY_DURATION is in microseconds, so it is divided by 1000 to get milliseconds. Only
        // video tracks are probed, so an audio-only file gives -1. The finally block releases the
        // extractor even on the early return.
        MediaExtractor mMediaExtractor = new MediaExtractor();
        long durationMs = -1;
        try {
            mMediaExtractor.setDataSource(path);

            int numTracks = mMediaExtractor.getTrackCount();

            // Probe track header data to find a video track with duration data.
            MediaFormat format = null;
            for (int i=0; i < numTracks; ++i) {
                format = mMediaExtractor.getTrackFormat(i);
                if (format.getString(MediaFormat.KEY_MIME).startsWith("video/")) {
                    if(format.containsKey(MediaFormat.KEY_DURATION)){
                        return format.getLong(MediaFormat.KEY_DURATION)/1000;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            mMediaExtractor.release();
        }
        return durationMs;
    }

    /**
     * Return the name of the video file for with the provided startTime
     *
     * @param startTime time of stream start
     */
    private static String getVideoFilepathFromStartTime(long startTime) {
        // Files are matched by name prefix. Exactly one match is required; zero or several matches
        // give null.
        String timePattern = "" + startTime;

        FileFilter fileFilter = new FileFilter() {
            @Override
            public boolean accept(File pathname) {

                return TextUtils.equals(timePattern, pathname.getName().substring(0, timePattern.length()));
            }
        };
        File[] files = getDirForType(MediaType.VIDEO).listFiles(fileFilter);

        if (1 == files.length) {
            return files[0].getAbsolutePath();
        } else {
            Log.e(TAG, "getVideoFilepathFromStartTime: startTime " + startTime + " files.length " + files.length);
            return null;
        }
    }

    /**
     * Grab frames from a video. Any frames that don't exist yet are created.
     *
     * @param activity for google drive upload callback, may be null
     * @param startTime time video started
     * @param grabTimesMs list of times to grab photos
     * @param jiboId unused
     */
    private static synchronized void grabFramesFromVideo(MainActivity activity, long startTime, List<Long> grabTimesMs, int jiboId)
    {
        Log.d(TAG, "grabFramesFromVideo: startTime " + startTime + " grabTimesMs " + grabTimesMs);
        String filepath = getVideoFilepathFromStartTime(startTime);

        // With no video to grab from, the placeholders are dropped so later checks do not find
        // them again.
        if (null == filepath) {

            // remove the placeholder
            for (long grabTimeObject : grabTimesMs) {
                deletePlaceholderFile(startTime, grabTimeObject);
            }
            return;
        }

        // sort decreasing
        Collections.sort(grabTimesMs, new Comparator<Long>() {
            @Override
            public int compare(Long o1, Long o2) {
                return (o2.compareTo(o1));
            }
        });

        try {

            for (long grabTime : grabTimesMs) {

                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // A frame that fails is logged and keeps its placeholder; the other times go on.
                try {
                    retriever.setDataSource(filepath);
                    // getFrameAtTime takes microseconds measured from the video start. Start 10000 ms
                    // and grab 12500 ms give 2,500,000 µs.
                    Bitmap frame = retriever.getFrameAtTime(1000 * (grabTime - startTime), MediaMetadataRetriever.OPTION_CLOSEST);
                    String filename = getOutputMediaFilepath(grabTime, MediaType.PHOTO);
                    try (FileOutputStream out = new FileOutputStream(filename)) {
                        frame.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    int thumbSize = ActivateApp.getAppResources().getDimensionPixelSize(R.dimen.thumb_size);
                    Bitmap thumb = ThumbnailUtils.extractThumbnail(frame, thumbSize, thumbSize);
                    try (FileOutputStream out = new FileOutputStream(getThumbFileForMedia(new File(filename)))) {
                        thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }

                    // remove the placeholder
                    deletePlaceholderFile(startTime, grabTime);

                    if (activity != null) {
                        // upload to google drive
                        activity.googleDriveSetupUpload(filename, MediaType.PHOTO);
                    }
                    Log.d(TAG, "grabFramesFromVideo: finished time " + grabTime);
                } catch (Exception e) {
                    Log.e(TAG, "grabFramesFromVideo: ", e);
                }
                retriever.release();
            }
        } catch (Exception e) {
            Log.e(TAG, "grabFramesFromVideo: ", e);
        }
    }

    /**
     * Delete the photo placeholder file
     *
     * @param timestamp start time of video (same for all photos)
     * @param photoTime timestamp of photo
     */
    private static void deletePlaceholderFile(long timestamp, long photoTime) {
        getPlaceholderFilepath(timestamp, photoTime).delete();
    }

    /**
     * Return the placeholder file for a photo
     * @param timestamp start time of video
     * @param photoTime timestamp of photo
     * @return placeholder file
     */
    private static File getPlaceholderFilepath(long timestamp, long photoTime) {
        File mediaStorageDir = getDirForType(MediaType.PHOTO);
        // photoTime 12500 and timestamp 10000 give ".../Photos/12500_10000.jpg".
        return new File(mediaStorageDir.getPath() + "/" + photoTime + FILE_DIVIDER + timestamp + MediaType.PHOTO.getExt());
    }

    /**
     * Photos are grabbed from the video later. Here the placeholder is created that is later used
     * to create the photo.
     *
     * @param timestamp time on video
     * @param grabTime time on photo - placeholder
     *
     */
    public static void makePlaceHolderPhoto(long timestamp, long grabTime) {
        File file = getPlaceholderFilepath(timestamp, grabTime);

        try {
            // createNewFile returns false when the file already exists. Duplicates are only
            // logged.
            if (!file.createNewFile()) {
                Log.e(TAG, "makePlaceHolderPhotos: file create failed for " + file);
            }
        } catch (IOException e) {
            Log.e(TAG, "makePlaceHolderPhotos: file: " + file, e);
        }
    }

    /**
     * check for photo placeholders and create photos from stored video
     *
     * @param activity used for drive upload
     * @param jiboId passed on to the frame grabber
     */
    public static void checkForPlaceholderPhotos(MainActivity activity, int jiboId) {

        File[] files = getDirForType(MediaType.PHOTO).listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return isPlaceholder(pathname);
            }
        });

        // Placeholder photo times are grouped by video start time, so each video is looked up once
        // per check.
        Map<Long, List<Long>> groups = new HashMap<>();

        for (File file : files) {
            String[] name_parts = file.getName().split(FILE_DIVIDER);
            // Names that do not split into exactly two parts are skipped.
            if (2 == name_parts.length) {
                // "12500_10000.jpg" adds 12500 to the list for key 10000.
                Long timestamp = Long.parseLong(name_parts[1].substring(0, name_parts[1].indexOf('.')));

                if (groups.get(timestamp) == null) {
                    groups.put(timestamp, new ArrayList<Long>());
                }

                groups.get(timestamp).add(Long.parseLong(name_parts[0]));
            }
        }

        Log.d(TAG, "checkForPlaceholderPhotos: groups: " + groups);

        for (Long key : groups.keySet()) {
            grabFramesFromVideo(activity, key, groups.get(key), jiboId);
        }
    }

    /**
     * Return the timestamp from the file.
     *
     * @param file which file
     */
    static long getTimeStamp(File file) {
        // The leading number is taken before any divider or dot. "5000.mp4" gives 5000;
        // "12500_10000.jpg" gives 12500.
        return Long.parseLong(file.getName().split(FILE_DIVIDER)[0].split("\\.")[0]);
    }

    /**
     * Returns 0 for names without exactly one divider, so those never match a real start time.
     */
    private static long getStartTime(File file) {
        String[] name_parts = file.getName().split(FILE_DIVIDER);
        if (2 == name_parts.length) {
            return Long.parseLong(name_parts[1].substring(0, name_parts[1].indexOf('.')));
        }
        return 0;
    }

    /**
     * Return the formatted duration stored in the file name, or an empty string if there is none.
     *
     * @param file which file
     */
    static String getDuration(File file) {
        String result = "";
        String[] name_parts = file.getName().split(FILE_DIVIDER);
        if(1 < name_parts.length) {
            String[] time = name_parts[1].split("\\.");

            try {
                // The second name part is read as milliseconds and shown as elapsed time.
                // "x_125000.mp4" gives 125 s, which formats as "02:05". A part that is not a
                // number leaves "".
                result = DateUtils.formatElapsedTime(Long.parseLong(time[0]) / 1000);
            } catch (NumberFormatException e) {
                Log.e(TAG, "getListItemsFromFiles: ", e);
            }
        }

        return result;
    }

    /**
     * Return true if the file name contains the divider, which marks a placeholder.
     *
     * @param file which file
     */
    static boolean isPlaceholder(File file) {
        return file.getName().contains(FILE_DIVIDER);
    }

    /**
     * Only VIDEO is checked; every other type returns false. The video's timestamp is compared
     * with each placeholder's start time.
     */
    public static boolean hasPlaceholders(final String videoPath, final MediaType mediaType) {
        if (MediaType.VIDEO == mediaType) {
            long timestamp = getTimeStamp(new File(videoPath));
            FileFilter fileFilter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return isPlaceholder(pathname);
                }
            };
            File[] files = getDirForType(MediaType.PHOTO).listFiles(fileFilter);

            if (files != null)
            {
                for (File file : files) {
                    if (MediaUtils.getStartTime(file) == timestamp) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Returns the thumbnail of the most recent file for the passed in media type
     *
     * @param mediaType which media type
     */
    public static String getThumbnail(MediaType mediaType) {
        // The newest file is chosen by lastModified; files reporting 0 are never chosen. The
        // thumbnail path is derived but not checked for existence, and "" means there are no
        // files.
        File thumb = null;
        File[] files = getDirForType(mediaType).listFiles();

        if (files != null) {

            long timeStamp = 0;

            for (File f : files) {
                if (f.lastModified() > timeStamp) {
                    timeStamp = f.lastModified();
                    thumb = f;
                }
            }
        }

        return (thumb != null) ? getThumbFileForMedia(thumb).getAbsolutePath() : "";
    }
}
