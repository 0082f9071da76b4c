/*
 * Keeps app settings in one private SharedPreferences file behind a process-wide singleton, which
 * initInstance must create before getInstance is used. The device pairing (six ints plus an ID
 * string) is cached in fields at init and on every save. Every other setting is read from and
 * written to the store on each call. Two lists of UploadInfo, the pending-delete list and the
 * upload queue, are each kept as one delimited string that every change reads in full, edits and
 * writes back. Writes use apply(), so they take effect in memory at once and reach disk in the
 * background.
 */
package com.melnelia.sharedlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.melnelia.sharedlib.google_drive.UploadInfo;
import com.melnelia.sharedlib.types.FcSixPodVersionNumber;

import java.util.ArrayList;
import java.util.List;

public class Prefs {

    private static final String TAG = "Prefs";

    /**
     * Name of the preferences file; changing it would leave values saved under the old name
     * unread.
     */
    private static final String MY_APP_CONFIG_FILE = "BLUELINK_APP";

    /**
     * Keys of the stored pairing; init loads the pairing only when all seven are present,
     * otherwise it writes a cleared pairing.
     */
    private static final String MY_APP_CONFIG_FILE_ACT_ID0 = "ACT_IEEE_ID0";
    private static final String MY_APP_CONFIG_FILE_ACT_ID1 = "ACT_IEEE_ID1";
    private static final String MY_APP_CONFIG_FILE_ACT_ID2 = "ACT_IEEE_ID2";
    private static final String MY_APP_CONFIG_FILE_ACT_ID3 = "ACT_IEEE_ID3";
    private static final String MY_APP_CONFIG_FILE_ACT_ID4 = "ACT_IEEE_ID4";
    private static final String MY_APP_CONFIG_FILE_ACT_ID5 = "ACT_IEEE_ID5";
    private static final String MY_APP_CONFIG_FILE_ACT_ID_STRING = "ACT_IEEE_ID_STRING";

    private static final String MY_APP_SHOWN_TUTORIAL_PROMPT = "shown_tutorial";
    private static final String MY_APP_RIGHT_BUTTON_ARC = "right_button_arc";
    private static final String MY_APP_SIX_POD_VERSION = "six_pod_version";
    private static final String MY_APP_DEFAULT_MEDIA_BUTTON = "default_media_button";
    private static final String MY_APP_HAS_BT_WALKTHROUGH_BEEN_SHOWN = "has_bt_walkthrough_been_shown";
    private static final String MY_APP_BT_WALKTHROUGH_DONT_SHOW_AGAIN = "bt_walkthrough_dont_show_again";
    private static final String MY_APP_USE_PHONE_AUDIO_OUT = "use_phone_audio_out";
    private static final String MY_APP_KEEP_LAST_TEN = "keep_last_ten";
    private static final String MY_APP_HAS_ASKED_CAMERA_AUDIO = "has_asked_camera_audio";
    private static final String MY_APP_BT_MODE_NORMAL = "btModeNormal";
    private static final String MY_APP_BASE_MODEL = "baseModel";

    private static final String MY_APP_FILES_TO_DELETE = "files_to_delete";
    private static final String MY_APP_UPLOAD_QUEUE = "upload_queue";

    private static final String MY_APP_SELECTED_INDEXES = "selected_indexes";

    /**
     * Values meant for setDefaultMediaButton, though the setter stores any string it is given.
     */
    public static final String PREFS_VIDEO_BUTTON = "video_button";
    public static final String PREFS_PHOTO_BUTTON = "photo_button";
    public static final String PREFS_AUDIO_BUTTON = "audio_button";
    /**
     * Follows every path and every type name in the stored lists; String.split treats it as a
     * regex, and none of its characters is special there, so it matches literally.
     */
    private static final String DELIMITER = ";;delimiter;;";

    /**
     * In-memory copy of the pairing, kept equal to the stored values by init and savePairing.
     */
    private String mPairedACT_ID_String = "";
    private int mPairedACT_ID0 = 0;
    private int mPairedACT_ID1 = 0;
    private int mPairedACT_ID2 = 0;
    private int mPairedACT_ID3 = 0;
    private int mPairedACT_ID4 = 0;
    private int mPairedACT_ID5 = 0;
    /**
     * True only when at least one of the six ints is non-zero and the ID string has two or more
     * characters.
     */
    private boolean mAppPairedToACT = false;

    /**
     * sSharedPrefs is static yet set by the instance's init, so it stays null until initInstance
     * has run.
     */
    private static Prefs sPrefs;
    private static SharedPreferences sSharedPrefs;

    /**
     * Creates and loads the singleton on the first call only; later calls do nothing, and their
     * context is never used.
     */
    public static void initInstance(Context context) {
        if (sPrefs == null) {
            sPrefs = new Prefs();
            sPrefs.init(context);
        }
    }

    /**
     * Throws rather than building the instance, since there is no context here to open the store
     * with.
     */
    public static Prefs getInstance() {
        if (sPrefs != null) {
            return sPrefs;
        } else {
            throw new IllegalArgumentException("You must call initInstance first");
        }
    }

    /**
     * The store must be opened first, because clearPairing, reached when any pairing key is
     * absent, writes through sSharedPrefs.
     */
    private void init(Context context) {
        sSharedPrefs = context.getSharedPreferences(MY_APP_CONFIG_FILE, Context.MODE_PRIVATE);

        // A partial pairing, with any of the seven keys missing, counts as none and is overwritten
        // with zeros and an empty string.
        if (sSharedPrefs.contains(MY_APP_CONFIG_FILE_ACT_ID0)
                && sSharedPrefs.contains(MY_APP_CONFIG_FILE_ACT_ID1)
                && sSharedPrefs.contains(MY_APP_CONFIG_FILE_ACT_ID2)
                && sSharedPrefs.contains(MY_APP_CONFIG_FILE_ACT_ID3)
                && sSharedPrefs.contains(MY_APP_CONFIG_FILE_ACT_ID4)
                && sSharedPrefs.contains(MY_APP_CONFIG_FILE_ACT_ID5)
                && sSharedPrefs.contains(MY_APP_CONFIG_FILE_ACT_ID_STRING)) {

            mPairedACT_ID0 = sSharedPrefs.getInt(MY_APP_CONFIG_FILE_ACT_ID0, 0);

            mPairedACT_ID1 = sSharedPrefs.getInt(MY_APP_CONFIG_FILE_ACT_ID1, 0);
            mPairedACT_ID2 = sSharedPrefs.getInt(MY_APP_CONFIG_FILE_ACT_ID2, 0);
            mPairedACT_ID3 = sSharedPrefs.getInt(MY_APP_CONFIG_FILE_ACT_ID3, 0);
            mPairedACT_ID4 = sSharedPrefs.getInt(MY_APP_CONFIG_FILE_ACT_ID4, 0);
            mPairedACT_ID5 = sSharedPrefs.getInt(MY_APP_CONFIG_FILE_ACT_ID5, 0);
            mPairedACT_ID_String = sSharedPrefs.getString(MY_APP_CONFIG_FILE_ACT_ID_STRING, "");

        } else {
            clearPairing();
        }

        // Example: ints 0,0,0,0,0,5 with string "AB" give true; all zeros with "AB", or 5 with
        // "A", give false.
        mAppPairedToACT = ((mPairedACT_ID0 != 0) || (mPairedACT_ID1 != 0)
                || (mPairedACT_ID2 != 0) || (mPairedACT_ID3 != 0)
                || (mPairedACT_ID4 != 0) || (mPairedACT_ID5 != 0))
                && (mPairedACT_ID_String.length() >= 2);

        log("init");
    }

    public String getPairedACT_ID_String() {
        return mPairedACT_ID_String;
    }

    public int getPairedACT_ID0() {
        return mPairedACT_ID0;
    }

    public int getPairedACT_ID1() {
        return mPairedACT_ID1;
    }

    public int getPairedACT_ID2() {
        return mPairedACT_ID2;
    }

    public int getPairedACT_ID3() {
        return mPairedACT_ID3;
    }

    public int getPairedACT_ID4() {
        return mPairedACT_ID4;
    }

    public int getPairedACT_ID5() {
        return mPairedACT_ID5;
    }

    public boolean isAppPairedToACT() {
        return mAppPairedToACT;
    }

    /**
     * Updates the fields at once and stores all seven values in one editor batch, then recomputes
     * the paired flag.
     */
    public void savePairing(String ACT_ID_String, int ACT_ID0, int ACT_ID1, int ACT_ID2,
                            int ACT_ID3, int ACT_ID4, int ACT_ID5) {

        mPairedACT_ID0 = ACT_ID0;
        mPairedACT_ID1 = ACT_ID1;
        mPairedACT_ID2 = ACT_ID2;
        mPairedACT_ID3 = ACT_ID3;
        mPairedACT_ID4 = ACT_ID4;
        mPairedACT_ID5 = ACT_ID5;
        mPairedACT_ID_String = ACT_ID_String;

        SharedPreferences.Editor editor = sSharedPrefs.edit();

        editor.putInt(MY_APP_CONFIG_FILE_ACT_ID0, mPairedACT_ID0);
        editor.putInt(MY_APP_CONFIG_FILE_ACT_ID1, mPairedACT_ID1);
        editor.putInt(MY_APP_CONFIG_FILE_ACT_ID2, mPairedACT_ID2);
        editor.putInt(MY_APP_CONFIG_FILE_ACT_ID3, mPairedACT_ID3);
        editor.putInt(MY_APP_CONFIG_FILE_ACT_ID4, mPairedACT_ID4);
        editor.putInt(MY_APP_CONFIG_FILE_ACT_ID5, mPairedACT_ID5);

        editor.putString(MY_APP_CONFIG_FILE_ACT_ID_STRING, mPairedACT_ID_String);

        editor.apply();

        // Same rule as init, so zeros or a string shorter than two characters record the device as
        // unpaired.
        mAppPairedToACT = ((ACT_ID0 != 0) || (ACT_ID1 != 0)
                || (ACT_ID2 != 0) || (ACT_ID3 != 0)
                || (ACT_ID4 != 0) || (ACT_ID5 != 0))
                && (mPairedACT_ID_String.length() >= 2);

        log("savePairing");
    }

    /**
     * Saving zeros and an empty string leaves all seven keys present, so the next init loads them
     * instead of clearing again, and the flag becomes false.
     */
    public void clearPairing() {
        savePairing("", 0, 0, 0, 0, 0, 0);

        log("clearPairing");
    }


    public boolean shownTutorialPrompt() {
        return sSharedPrefs.getBoolean(MY_APP_SHOWN_TUTORIAL_PROMPT, false);
    }

    public void setShownTutorialPrompt() {
        sSharedPrefs.edit().putBoolean(MY_APP_SHOWN_TUTORIAL_PROMPT, true).apply();
    }

    public boolean getRightButtonArc() {
        return sSharedPrefs.getBoolean(MY_APP_RIGHT_BUTTON_ARC, false);
    }

    public void setRightButtonArc(boolean rightButtonArc) {
        sSharedPrefs.edit().putBoolean(MY_APP_RIGHT_BUTTON_ARC, rightButtonArc).apply();
    }

    /**
     * A missing or empty stored string yields UNKNOWN; any other string is turned back into a
     * constant with Enum.valueOf.
     */
    public FcSixPodVersionNumber sixPodVersionNumber() {
        String fcSixPodVersionNumberString = sSharedPrefs.getString(MY_APP_SIX_POD_VERSION, null);
        if (TextUtils.isEmpty(fcSixPodVersionNumberString)) {
            return FcSixPodVersionNumber.UNKNOWN;
        } else {
            return Enum.valueOf(FcSixPodVersionNumber.class, fcSixPodVersionNumberString);
        }
    }

    /**
     * Null and UNKNOWN remove the key instead of storing a value, and sixPodVersionNumber reads
     * that back as UNKNOWN.
     */
    public void setSixPodVersionNumber(FcSixPodVersionNumber fcSixPodVersionNumber) {
        if (fcSixPodVersionNumber == null || fcSixPodVersionNumber == FcSixPodVersionNumber.UNKNOWN) {
            if (sSharedPrefs.contains(MY_APP_SIX_POD_VERSION)) {
                sSharedPrefs.edit().remove(MY_APP_SIX_POD_VERSION).apply();
            }
        } else {
            sSharedPrefs.edit().putString(MY_APP_SIX_POD_VERSION, fcSixPodVersionNumber.toString()).apply();
        }
    }

    public void setDefaultMediaButton(String defaultButton) {
        sSharedPrefs.edit().putString(MY_APP_DEFAULT_MEDIA_BUTTON, defaultButton).apply();
    }

    /**
     * Falls back to PREFS_VIDEO_BUTTON when nothing has been stored.
     */
    public String getDefaultMediaButton() {
        return sSharedPrefs.getString(MY_APP_DEFAULT_MEDIA_BUTTON, PREFS_VIDEO_BUTTON);
    }

    public boolean hasAskedForCameraAudio() {
        return sSharedPrefs.getBoolean(MY_APP_HAS_ASKED_CAMERA_AUDIO, false);
    }

    public void setAskedForCameraAudio() {
        sSharedPrefs.edit().putBoolean(MY_APP_HAS_ASKED_CAMERA_AUDIO, true).apply();
    }

    public boolean getHasBtWalkthroughBeenShown() {
        return sSharedPrefs.getBoolean(MY_APP_HAS_BT_WALKTHROUGH_BEEN_SHOWN, false);
    }

    public void setHasBtWalkthroughBeenShown() {
        sSharedPrefs.edit().putBoolean(MY_APP_HAS_BT_WALKTHROUGH_BEEN_SHOWN, true).apply();
    }

    public boolean getBtWalkthroughDontShowAgain() {
        return sSharedPrefs.getBoolean(MY_APP_BT_WALKTHROUGH_DONT_SHOW_AGAIN, false);
    }

    public void setBtWalkthroughDontShowAgain(boolean dontShowAgain) {
        sSharedPrefs.edit().putBoolean(MY_APP_BT_WALKTHROUGH_DONT_SHOW_AGAIN, dontShowAgain).apply();
    }

    public boolean getKeepLastTen() {
        return sSharedPrefs.getBoolean(MY_APP_KEEP_LAST_TEN, false);
    }

    public void setKeepLastTen(boolean keepLastTen) {
        sSharedPrefs.edit().putBoolean(MY_APP_KEEP_LAST_TEN, keepLastTen).apply();
    }

    /**
     * Unlike the other flags here, this one defaults to true when never set.
     */
    public boolean getUsePhoneAudioOut() {
        return sSharedPrefs.getBoolean(MY_APP_USE_PHONE_AUDIO_OUT, true);
    }

    public void setUsePhoneAudioOut(boolean usePhoneAudioOut) {
        sSharedPrefs.edit().putBoolean(MY_APP_USE_PHONE_AUDIO_OUT, usePhoneAudioOut).apply();
    }

    /**
     * Reads the whole list, appends and rewrites it; duplicates are not checked, so adding the
     * same entry twice stores it twice.
     */
    public void addFileToDelete(UploadInfo uploadInfo) {
        List<UploadInfo> filesToDelete = getMediaFilesArrayPref(MY_APP_FILES_TO_DELETE);
        filesToDelete.add(uploadInfo);
        setMediaFilesArrayPref(MY_APP_FILES_TO_DELETE, filesToDelete);
    }

    /**
     * Returns the absolute paths of only those entries whose type equals the given one; the stored
     * list is not changed.
     */
    public List<String> getFilesToDelete(MediaUtils.MediaType type) {
        List<String> filesToDelete = new ArrayList<>();
        List<UploadInfo> files = getMediaFilesArrayPref(MY_APP_FILES_TO_DELETE);
        for (UploadInfo u : files) {
            if (type == u.type) {
                filesToDelete.add(u.file.getAbsolutePath());
            }
        }

        return filesToDelete;
    }

    /**
     * Builds an UploadInfo for each path with the given type and drops stored entries equal to any
     * of them, so matching depends on UploadInfo.equals; paths not in the list are ignored.
     */
    public void removeFilesFromFilesToDelete(List<String> files, MediaUtils.MediaType type) {
        List<UploadInfo> uploadInfos = new ArrayList<>();
        for (String s : files) {
            uploadInfos.add(new UploadInfo(s, type));
        }
        List<UploadInfo> filesToDelete = getMediaFilesArrayPref(MY_APP_FILES_TO_DELETE);
        filesToDelete.removeAll(uploadInfos);
        setMediaFilesArrayPref(MY_APP_FILES_TO_DELETE, filesToDelete);
    }

    /**
     * Appends at the end while popUploadQ takes from the head, so the queue is first in, first
     * out.
     */
    public void pushUploadQ(UploadInfo uploadInfo) {
        Log.d(TAG, "pushUploadQ: " + uploadInfo);
        List<UploadInfo> uploadQArray = getMediaFilesArrayPref(MY_APP_UPLOAD_QUEUE);
        uploadQArray.add(uploadInfo);
        setMediaFilesArrayPref(MY_APP_UPLOAD_QUEUE, uploadQArray);
    }

    /**
     * Returns null on an empty queue and writes nothing then; otherwise it removes the head and
     * stores the shortened list.
     */
    public UploadInfo popUploadQ() {
        UploadInfo uploadInfo = null;
        List<UploadInfo> uploadQArray = getMediaFilesArrayPref(MY_APP_UPLOAD_QUEUE);
        if (!uploadQArray.isEmpty()) {
            uploadInfo = uploadQArray.get(0);
            uploadQArray.remove(0);
            setMediaFilesArrayPref(MY_APP_UPLOAD_QUEUE, uploadQArray);
        }
        Log.d(TAG, "popUploadQ: " + uploadInfo);
        return uploadInfo;
    }

    /**
     * Removes every stored entry equal to any in the given list, repeated copies included, as
     * List.removeAll does.
     */
    public void removeFromUploadQ(List<UploadInfo> uploadInfoList) {
        List<UploadInfo> uploadQArray = getMediaFilesArrayPref(MY_APP_UPLOAD_QUEUE);
        uploadQArray.removeAll(uploadInfoList);
        setMediaFilesArrayPref(MY_APP_UPLOAD_QUEUE, uploadQArray);
        Log.d(TAG, "removeFromUploadQ: " + uploadInfoList + " files after " + uploadQArray);
    }

    // Stored as path and type pairs, each value followed by DELIMITER.
    private void setMediaFilesArrayPref(String key, List<UploadInfo> array) {
        // Example: one entry with path /m/a.mp4 and type T becomes
        // "/m/a.mp4;;delimiter;;T;;delimiter;;"; an empty list stores the empty string.
        StringBuilder sb = new StringBuilder();
        for (UploadInfo uploadInfo : array) {
            final String u = uploadInfo.file.getAbsolutePath();
            sb.append(u).append(DELIMITER);
            sb.append(uploadInfo.type).append(DELIMITER);
        }
        sSharedPrefs.edit().putString(key, sb.toString()).apply();
    }

    /**
     * Splitting that example drops the trailing empty piece and gives [/m/a.mp4, T], read as one
     * pair. A missing or empty value returns an empty list, and a final path without a type is
     * skipped by the i + 1 < length bound. Each call returns a new list, which callers edit before
     * writing it back.
     */
    private List<UploadInfo> getMediaFilesArrayPref(String key) {
        String smallString = sSharedPrefs.getString(key, null);
        List<UploadInfo> files = new ArrayList<>();
        if (!TextUtils.isEmpty(smallString)) {
            String[] split = smallString.split(DELIMITER);
            for (int i = 0; i + 1 < split.length; i += 2) {
                files.add(new UploadInfo(split[i],
                        MediaUtils.MediaType.valueOf(split[i + 1])));
            }
        }
        return files;
    }

    /**
     * Stored as given, without parsing; the getter returns an empty string when nothing was saved.
     */
    public void setSelectedItemIndexes(String indexes) {
        Log.d(TAG, "setSelectedItemIndexes: " + indexes);
        sSharedPrefs.edit().putString(MY_APP_SELECTED_INDEXES, indexes).apply();
    }

    public String getSelectedItemIndexes() {
        String indexes = sSharedPrefs.getString(MY_APP_SELECTED_INDEXES, "");
        Log.d(TAG, "getSelectedItemIndexes: " + indexes);
        return indexes;
    }

    public void setBtModeNormal(boolean btModeNormal) {
        sSharedPrefs.edit().putBoolean(MY_APP_BT_MODE_NORMAL, btModeNormal).apply();
    }

    public boolean getBtModeNormal() {
        return sSharedPrefs.getBoolean(MY_APP_BT_MODE_NORMAL, false);
    }

    public void setMostRecentGoodBaseModel(int baseModel) {
        sSharedPrefs.edit().putInt(MY_APP_BASE_MODEL, baseModel).apply();
    }

    /**
     * Returns 0 when no base model has been stored.
     */
    public int getMostRecentGoodBaseModel() {
        return sSharedPrefs.getInt(MY_APP_BASE_MODEL, 0);
    }

    private void log(String log) {
    }

}
