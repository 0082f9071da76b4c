/*
 * Lists the stored video, audio or photo files for the media type picked by the media buttons, and
 * plays the chosen file or pages through photos. While resumed, a handler ticks every second; when
 * this tab is selected, each tick rebuilds the list from the media directory and swaps it into
 * mDataset only if the items differ. mDataset is one list object shared with both the RecyclerView
 * adapter and the photo pager adapter, so each change to it is followed by datasetChanged. A
 * select mode lets the user check items, then share them through a chooser after a media scan, or
 * delete them and their thumbnails after a confirmation dialog. Tapping an item opens the photo
 * pager or starts the video view, and exitPlayback undoes either one.
 */
package com.melnelia.sharedlib;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.melnelia.sharedlib.google_drive.UploadInfo;
import com.melnelia.sharedlib.support.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * LibraryFragment: displays a recycler view containing
 * thumbnails and info for both video and audio recordings.
 * Tapping on a list item opens either a MediaPlayback window or
 * a view pager containing photos. Also provides a means for deleting
 * one or many recordings.
 */
public class LibraryFragment extends BaseFragment
        implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        VideoViewOnStart.Listener,
        ViewGesture.Listener
{
    private static final String TAG = "LibraryFragment";
    /**
     * Period of the file poll. Each tick rebuilds the list from disk, so added or removed files
     * show up within about a second.
     */
    private static final long FILES_POLL_INTERVAL_MS = 1000;
    /**
     * Separator for the checked indexes saved in Prefs; with items 0 and 2 checked the saved text
     * is "0;2;".
     */
    private static final String DELIMITER = ";";
    private static final int MEDIA_CONTROLLER_SHOW_INTERVAL = 0;    //don't make the controller go away

    {
        //Keys used to associate media buttons to ids
        idToTag.put(R.id.vap_button_video, 3100);
        idToTag.put(R.id.vap_button_audio, 3101);
        idToTag.put(R.id.vap_button_photo, 3102);
        // The inverse map is built after all three entries are added, so it covers each button.
        tagToId = Utils.constructInverseMap(idToTag);
        messageIndex = MESSAGE_INDEX_LIBRARY;
    }

    /**
     * Holds the video view and the audio background. Its visibility is how exitPlayback, onError
     * and the tap handler tell that playback is on screen.
     */
    private FrameLayout mLayoutPlayback;
    private MediaController mMediaController;
    /**
     * Plays both video and audio files. This fragment is its start, error, prepared and completion
     * listener.
     */
    private VideoViewOnStart mVideoView;
    /**
     * Full-screen photo pager, visible only while a photo is open; exitPlayback checks this
     * visibility to decide what to close.
     */
    private ViewPager mViewPagerPhotos;
    private ViewPagerAdapterPhotos mViewPagerAdapterPhotos;
    /**
     * Shown behind the player only for audio files.
     */
    private View mAudioBackground;

    protected RecyclerView mRecyclerView;

    private Button mButtonShare;
    private Button mButtonDelete;
    private TextView mTvSelectAll;
    private TextView mSummaryInfo;
    private TextView mTvSelectCancel;

    /**
     * Spinner shown in place of the share button after a share starts.
     */
    private View mProgressShare;
    private View mTopButtons;
    private View mLayoutBottom;  //layout at the bottom displaying delete etc when in select mode
    /**
     * Host layout for the arc sub-fragment, which swipe gestures move.
     */
    private View mLayoutArcFragment;
    /**
     * Overlay that reports taps, scales and swipes back to this fragment.
     */
    private ViewGesture mViewGesture;

    /**
     * Media type tabs. getSelectedMediaType decides which directory fillList reads and which
     * plural strings are used.
     */
    private MediaButtons mMediaButtons = new MediaButtons();
    /**
     * Phone or Bluetooth output choice. Its buttons are only wired when the activator manager
     * reports it is not in use.
     */
    private OutputButtons mOutputButtons = new OutputButtons();

    private boolean mSelecting; //true while in select mode
    /**
     * Gate for the poll runnable: set in onResume, cleared in onPause.
     */
    private boolean mFilesPollIsPolling;
    protected LibraryAdapter mAdapter;
    /**
     * A single list that both adapters hold by reference. fillList clears and refills it in place
     * rather than assigning a new list, so the adapters keep seeing the current items.
     */
    protected List<ListItem> mDataset = new ArrayList<>();
    /**
     * Static, so it outlives this instance. onPause sets it, and the next onPrepared then skips
     * its seek and controller show once. Every user-started playback clears it first.
     */
    private static boolean bAfterPauseResume = false;

    /**
     * Created on the thread that builds the fragment; the poll posts to this handler's looper.
     */
    private Handler mFilesPollHandler = new Handler();
    private Runnable mFilesPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Checked on each tick, so a tick already queued when onPause clears the flag neither
            // refreshes nor reposts.
            if(mFilesPollIsPolling){
                if(isSelectedFragment())
                    fillList(); //check for new files
                // The runnable reposts itself only while mFilesPollIsPolling is true. onPause
                // clears the flag and drops the pending tick, so the loop ends there. While another
                // tab is selected it keeps ticking but skips the refresh.
                mFilesPollHandler.postDelayed(this, FILES_POLL_INTERVAL_MS);
            }
        }
    };

    /**
     * Inflates the layout and wires every view and listener. The poll, playback and selection
     * paths all use fields set here, so they depend on this having run first.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_library, container, false);

        super.initLayoutElements(rootView);

        super.initWakeLock();

        //*** buttons
        mMediaButtons.init(rootView, mediaButtonClickListener);

        // Output buttons are wired only when the activator manager is not in use. The playback and
        // exit paths make the same isUsed check before touching them.
        if(!ActivatorManager.getInstance().isUsed())
            mOutputButtons.init(rootView, outputButtonClickListener);

        //*** recycler view
        mRecyclerView = rootView.findViewById(R.id.recycler_media_list);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter gets the same list object as mDataset, not a copy.
        mAdapter = new LibraryAdapter(mDataset);
        mRecyclerView.setAdapter(mAdapter);

        mSummaryInfo = rootView.findViewById(R.id.textview_summary_info);

        mLayoutBottom = rootView.findViewById(R.id.library_layout_bottom_buttons);
        mTvSelectCancel = rootView.findViewById(R.id.textview_select_cancel);
        // Select/Cancel toggles select mode and also closes any open player or photo pager.
        mTvSelectCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleSelecting();
                exitPlayback();
            }
        });
        //select all
        mTvSelectAll = rootView.findViewById(R.id.textview_select_all);
        mTvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //select all
                for(LibraryFragment.ListItem it: mDataset)
                    it.checked = true;
                // Checks every item of the current media type, then redraws both adapters.
                datasetChanged();
            }
        });

        //share
        mButtonShare = rootView.findViewById(R.id.button_share);
        mButtonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelected();
            }
        });
        //share upload indicator
        mProgressShare = rootView.findViewById(R.id.progress_share);

        //delete
        mButtonDelete = rootView.findViewById(R.id.button_delete);
        mButtonDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSelected();
            }
        });

        //Photos pager
        mViewPagerPhotos = rootView.findViewById(R.id.pager_photos);

        //Media Playback, video and audio
        mLayoutPlayback = rootView.findViewById(R.id.frame_layout_playback);
        mVideoView = rootView.findViewById(R.id.video_view_playback);
        // The video view reports start, error, prepared and completion events back to this
        // fragment.
        mVideoView.setOnStartListener(this);
        mVideoView.setOnErrorListener(this);
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);
        mAudioBackground = rootView.findViewById(R.id.layout_audio_background);
        mTopButtons = rootView.findViewById(R.id.library_top_buttons);
        // Touches on the controller are first passed to showNoMicIfNeeded, and its result is what
        // the intercept hook returns.
        mMediaController = new MediaControllerIntercept(getContext()){
            @Override public boolean onOnInterceptTouchEvent(MotionEvent ev) {
                return showNoMicIfNeeded();
            }
        };
        // Anchored to the video view so the controls sit over the player.
        mMediaController.setAnchorView(mVideoView);
        mVideoView.setMediaController(mMediaController);

        // Uses the child fragment manager because the photo pages are fragments nested in this
        // one. The adapter receives the same mDataset list.
        mViewPagerAdapterPhotos = new ViewPagerAdapterPhotos(getChildFragmentManager(), mDataset);
        mViewPagerPhotos.setAdapter(mViewPagerAdapterPhotos);

        mLayoutArcFragment = rootView.findViewById(R.id.layout_arc);
        mViewGesture = rootView.findViewById(R.id.view_gesture);
        mViewGesture.init(this, mLayoutArcFragment, this);
        return rootView;
    }

    /**
     * Calls swipeArcOnOff with false once the video view reports that it started. startPlayback
     * passes true.
     */
    @Override
    public void onVideoStart() {
        mViewGesture.swipeArcOnOff(false);
    }

    /**
     * Registers for activator events and restarts the poll. Calling run directly makes the first
     * refresh happen at once instead of one interval later.
     */
    @Override
    public void onResume() {
        super.onResume();

        ActivatorInterfaceObservers.addObserver(this);

        mTvSelectCancel.setVisibility(View.VISIBLE);
        updateShareDelete();

        mFilesPollIsPolling = true;
        mFilesPollRunnable.run();

        // Clears any spinner left over from a share whose chooser took the user away.
        showShareProgress(false);

        setSubFragment(R.id.layout_arc);
    }

    /**
     * Saves the checked indexes and stops the poll before leaving. The static flag tells the next
     * onPrepared that the player is preparing again after a pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        ActivatorInterfaceObservers.removeObserver(this);

        // Saved before polling stops, while mDataset still holds the list the indexes refer to.
        saveSelectedItems();

        mFilesPollIsPolling = false;
        // Dropping the pending tick ends the loop. With only the flag cleared, one more tick could
        // still run, although it would not repost.
        mFilesPollHandler.removeCallbacks(mFilesPollRunnable);

        bAfterPauseResume = true;
    }

    //*** media buttons
    private View.OnClickListener mediaButtonClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            mMediaButtons.selectMediaButton(view.getId()); //tell MediaButtons which id was tapped
            mMediaController.hide();
            fillList();
            exitPlayback();

            if(mSelecting) toggleSelecting();
        }
    };

    /**
     * Picks phone or Bluetooth output, stores the choice in Prefs and hides the controller.
     */
    private View.OnClickListener outputButtonClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            mOutputButtons.selectOutputButton(view.getId());
            // Any id other than the phone button stores false, which init and startPlayback read
            // back as Bluetooth.
            Prefs.getInstance().setUsePhoneAudioOut(view.getId() == R.id.pb_button_phone);
            mMediaController.hide();

            if(mSelecting) toggleSelecting();
        }
    };

    /**
     * Two mutually exclusive buttons that choose where audio plays. The choice is applied through
     * the AudioManager mode, and the click listener persists it.
     */
    public class OutputButtons {

        Button mButtonPhone;
        Button mButtonBluetooth;

        List<Button> mOutputButtons = new ArrayList<>();
        /**
         * Mirrors the last selection; true before any selection is made.
         */
        boolean phoneSelected = true;

        /**
         * Wires both buttons, then re-applies the stored choice, which also sets the audio mode as
         * soon as the buttons are created.
         */
        public void init(View rootView, View.OnClickListener listener){
            mButtonPhone = rootView.findViewById(R.id.pb_button_phone);
            mButtonPhone.setOnClickListener(listener);
            mOutputButtons.add(mButtonPhone);

            mButtonBluetooth = rootView.findViewById(R.id.pb_button_bluetooth);
            mButtonBluetooth.setOnClickListener(listener);
            mOutputButtons.add(mButtonBluetooth);

            if(Prefs.getInstance().getUsePhoneAudioOut())
                selectOutputButton(R.id.pb_button_phone);
            else
                selectOutputButton(R.id.pb_button_bluetooth);
        }

        /**
         * Highlights the button whose id matches and sets the audio mode from buttonId:
         * MODE_IN_COMMUNICATION for the phone id, MODE_NORMAL for any other. For a Bluetooth id,
         * Bluetooth gets white text, phone gets BL3, and the mode is MODE_NORMAL.
         */
        void selectOutputButton(int buttonId){

            //AudioManager
            FragmentActivity fragmentActivity = getActivity();
            // Requires the fragment to be attached, since the audio service is read from the
            // activity.
            AudioManager audioManager = (AudioManager) fragmentActivity.getSystemService(Context.AUDIO_SERVICE);

            for(Button button: mOutputButtons){
                boolean selected = button.getId() == buttonId;
                //if buttonId is phone and it's selected, set the audio mode accordingly
                if(R.id.pb_button_phone == buttonId){
                    phoneSelected = true;
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                }else{
                    phoneSelected = false;
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                }
                button.setSelected(selected);
                button.setTextColor(ContextCompat.getColor(ActivateApp.getAppContext(),selected?R.color.white:R.color.BL3));
            }

        }

        /**
         * Both buttons get the same visibility; GONE means they take no space while hidden.
         */
        public void show(boolean show){
            mButtonPhone.setVisibility(show?View.VISIBLE:View.GONE);
            mButtonBluetooth.setVisibility(!show?View.GONE:View.VISIBLE);
        }

        public void setEnabled(boolean enabled){
            mButtonPhone.setEnabled(enabled);
            mButtonBluetooth.setEnabled(enabled);
        }
    }

    //show the progress indicator in place of the share button
    private void showShareProgress(boolean show){
        mProgressShare.setVisibility(show?View.VISIBLE:View.GONE);
        mButtonShare.setVisibility(show?View.GONE:View.VISIBLE);
    }

    //since the files are re-polled any time we come back to this tab,
    //we save the state of checked items upon leaving and
    //restore them upon return (we're recreated)
    private void saveSelectedItems() {
        // Indexes are saved, not paths: with items 1 and 3 checked the text is "1;3;". Outside
        // select mode an empty string is saved, which clears any earlier selection.
        StringBuilder csv = new StringBuilder();
        if(mSelecting)
            for (int ii = 0; ii < mDataset.size(); ii++)
                if (mDataset.get(ii).checked)
                    csv.append(ii).append(DELIMITER);

        Prefs.getInstance().setSelectedItemIndexes(csv.toString());
    }

    /**
     * Re-checks the saved indexes in the current list, then clears the saved value so a selection
     * is restored only once. String.split drops the trailing empty part. An index at or past the
     * list size is skipped: "1;3;" on a three-item list checks only item 1. An empty saved value
     * splits into one empty part, which the isEmpty check skips.
     */
    private void restoreSelectedItems() {
        String checked = Prefs.getInstance().getSelectedItemIndexes();
        String[] split = checked.split(DELIMITER);
        for (String s : split) {
            if (!TextUtils.isEmpty(s)) {
                int ii = Integer.parseInt(s);
                if (ii < mDataset.size()) {
                    mDataset.get(ii).checked = true;
                    datasetChanged();
                }
            }
        }
        Prefs.getInstance().setSelectedItemIndexes("");
    }

    /**
     * Closes any open player or photo pager before the fragment stops, and the player is stopped.
     */
    @Override
    public void onStop() {
        exitPlayback();

        super.onStop();
    }

    /**
     * Flips select mode and updates the Select/Cancel label, the select-all link and the bottom
     * bar. Entering and leaving both clear every check, so each new selection starts empty. The
     * redraw shows or hides the checkboxes, since onBindViewHolder reads mSelecting.
     */
    private void toggleSelecting() {
        //toggle
        mSelecting = !mSelecting;
        mTvSelectCancel.setText(mSelecting?R.string.cancel:R.string.select);
        mTvSelectAll.setVisibility(mSelecting?View.VISIBLE:View.INVISIBLE);
        mLayoutBottom.setVisibility(mSelecting?View.VISIBLE:View.GONE);

        //reset checked
        for(ListItem it: mDataset)
            it.checked = false;
        datasetChanged();
    }

    /**
     * Collects the checked items in list order.
     */
    private List<ListItem> getSelectedItems() {
        List<ListItem> selectedItems = new ArrayList<>();
        for(ListItem it: mDataset)
            if(it.checked)
                selectedItems.add(it);
        return selectedItems;
    }

    /**
     * Asks for confirmation, with a message pluralised by the number of checked items and worded
     * for the current media type. Files are touched only if the user confirms.
     */
    private void deleteSelected() {
        if(getActivity() == null) return;

        final List<ListItem> selectedItems = getSelectedItems();

        // Picks the plural resource for the media type. For two audio items,
        // delete_confirmation_audio is used with quantity 2, and 2 is also passed as the format
        // argument.
        int str;
        switch(mMediaButtons.getSelectedMediaType()){
            case VIDEO: str = R.plurals.delete_confirmation_video; break;
            case AUDIO: str = R.plurals.delete_confirmation_audio; break;
            case PHOTO: str = R.plurals.delete_confirmation_photo; break;
            default: str = 0; break;
        }
        String confMsg = ActivateApp.getAppResources().getQuantityString(str,
                selectedItems.size(), selectedItems.size());

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.popup_theme);
        builder.setTitle(confMsg);
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Deletes each item's thumbnail and then its media file.
                for(ListItem it: selectedItems) {
                    File file = new File(it.filePath);
                    MediaUtils.getThumbFileForMedia(file).delete(); //thumbnail
                    file.delete(); //actual file
                }

                //remove any items selected for upload
                List<UploadInfo> list = new ArrayList<>();
                MediaUtils.MediaType type = mMediaButtons.getSelectedMediaType();
                for(ListItem it: selectedItems)
                    list.add(new UploadInfo(it.filePath, type));
                Prefs.getInstance().removeFromUploadQ(list);

                // Removes by ListItem.equals, which compares path, times and duration.
                // toggleSelecting then leaves select mode and redraws both adapters.
                mDataset.removeAll(selectedItems);
                showSummary();
                toggleSelecting();
            }
        });

        builder.setNegativeButton(R.string.cancel, null);

        builder.create();

        builder.show();
    }

    /**
     * Builds FileProvider content URIs for the checked files, asks the media scanner to index
     * their paths, and opens a share chooser from the scan callback. Returns early if the fragment
     * is detached or nothing is checked.
     */
    private void shareSelected() {
        if(getActivity() == null) return;
        final List<ListItem> selected = getSelectedItems(); //items to share
        if(selected.isEmpty()) return;

        //*** content Uris
        final ArrayList<Uri> imageUris = new ArrayList<>();
        final List<String> filePaths = new ArrayList<>(); //the files themselves, for the scanner
        for(ListItem it: selected) {
            filePaths.add(it.filePath);
            File file = new File(it.filePath);
            // Content URIs under the app's FileProvider authority stand in for raw paths in the
            // share intent.
            Uri uri = FileProvider.getUriForFile(getActivity(), ActivateApp.getAppString(R.string.file_provider_authority),file);
            imageUris.add(uri);
        }

        try {
            // The share intent is only started from the scan-complete callback, once the last file
            // is scanned. The spinner replaces the share button until the next onResume.
            MediaScannerConnection.scanFile(getActivity(), filePaths.toArray(new String[0]), null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {
                    // The scanner calls back once per path. Only the call for the last path in the
                    // list goes on, so the chooser opens once.
                    if (!path.equals(filePaths.get(filePaths.size() - 1))) return;
                    Intent intentShareFile = new Intent();
                    intentShareFile.setAction(Intent.ACTION_SEND_MULTIPLE);
                    intentShareFile.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                    intentShareFile.setType("*/*");
                    startActivity(Intent.createChooser(intentShareFile, "Share files to.."));
                }
            });

            showShareProgress(true);

        } catch (Exception e) {
            Log.e(TAG, "Upload Error:" + e);
        }
    }

    /**
     * Called as this tab gains or loses focus. Gaining focus resets to the default media type and
     * reloads the list. Losing it stops playback, hides the photo pager and controller, and leaves
     * select mode.
     */
    @Override
    public void onFragmentSelectionChange(boolean show) {
        super.onFragmentSelectionChange(show);

        if (show) {
            mMediaButtons.setDefaultButton(); //select the default media button
            mTvSelectCancel.setVisibility(View.VISIBLE);
            fillList();
        }
        else {
            stopPlayback();
            mViewPagerPhotos.setVisibility(View.GONE);
            mMediaController.hide();
            if (mSelecting)
                toggleSelecting();

            mAdapter.notifyDataSetChanged();
        }
    }

    //populate dataset, taking into account media type to filter appropriately
    synchronized private void fillList() {
        if(getActivity() == null) return;

        //storage permissions are needed to read the media files
        if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED) {
            // Without either storage permission the list is left as it is.
            return;
        }

        List<ListItem> newItems = new ArrayList<>();
        // A media type outside these three cases leaves newItems empty.
        switch(mMediaButtons.getSelectedMediaType()){
            case VIDEO: newItems.addAll(getListItemsFromFiles(MediaUtils.MediaType.VIDEO)); break;
            case AUDIO: newItems.addAll(getListItemsFromFiles(MediaUtils.MediaType.AUDIO)); break;
            case PHOTO: newItems.addAll(getListItemsFromFiles(MediaUtils.MediaType.PHOTO)); break;
        }

        // List equality uses ListItem.equals, which ignores checked but includes the relative time
        // text. The list is therefore rebuilt when "1 minute ago" becomes "2 minutes ago", not
        // only when files change.
        if(!newItems.equals(mDataset)) {
            //persist selected items
            restoreSelectedItems();

            // Checks restored from Prefs land on the old list first and are then carried to the
            // new one by path, so a check follows its file even if the file's index changes.
            for (ListItem it : mDataset)
                if (it.checked)
                    for (ListItem newIt : newItems)
                        if (TextUtils.equals(it.filePath, newIt.filePath)) {
                            newIt.checked = true;
                            break;
                        }

            // Cleared and refilled in place, so both adapters, which hold this same list, see the
            // new items.
            mDataset.clear();
            mDataset.addAll(newItems);

            showSummary();
            datasetChanged();
        }

        // Runs on every call, even when nothing changed.
        updateShareDelete();
    }

    /**
     * When isMicInBase returns true, the controller is hidden and the player paused; otherwise
     * nothing changes.
     */
    @Override
    public void observerBaseSettingsChanged() {
        if (ActivatorManager.getInstance().isMicInBase()) {
            if (mVideoView != null && mMediaController != null) {
                mMediaController.hide();
                mVideoView.pause();
            }
        }
    }

    private void datasetChanged(){
        mAdapter.notifyDataSetChanged();
        //For the ViewPagerAdapterPhotos to "see" the dataset it needs to be notified.
        mViewPagerAdapterPhotos.notifyDataSetChanged();
    }

    //show num items and disk usage
    private void showSummary(){

        Resources resources = ActivateApp.getAppResources();

        // The item count comes from the list now shown, so it counts only the current media type.
        final int numItems = mDataset.size();

        File externalDir = Environment.getExternalStorageDirectory();
        long totalBytes = externalDir.getTotalSpace();
        long freeBytes = externalDir.getUsableSpace();

        // Percent of external storage in use, computed as 100 * (total - usable) / total. With 64
        // GB total and 16 GB usable the result is 75. A total of zero reports 100 instead of
        // dividing by zero.
        int usagePercent = 0L == totalBytes ? 100 : (int) (100*(totalBytes - freeBytes)/totalBytes);

        //plurals
        int str;
        // Photos have their own plural wording; video and audio share the recordings wording.
        if( MediaUtils.MediaType.PHOTO == mMediaButtons.getSelectedMediaType() )
            str = R.plurals.summary_info_photos;
        else
            str = R.plurals.summary_info_recordings;

        // numItems is passed twice, once to pick the plural form and once as a format argument;
        // usagePercent follows it.
        String summaryText = resources.getQuantityString(str, numItems, numItems, usagePercent);
        mSummaryInfo.setText(summaryText);
    }

    //RecyclerView ListItem
    private class ListItem {
        /**
         * Absolute path. It is the key used to carry checks across refreshes and to find a photo's
         * page index.
         */
        String filePath;
        /**
         * Text such as "5 minutes ago", fixed when the item is built.
         */
        String relativeTime;
        /**
         * Empty for photos, or a notice while a photo is still being extracted.
         */
        String duration;
        Long timeStamp;
        /**
         * UI state only; equals and hashCode leave it out.
         */
        boolean checked;

        ListItem(String path, String relativeTime, String duration, Long timeStamp){
            this.filePath = path;
            this.relativeTime = relativeTime;
            this.duration = duration;
            this.timeStamp = timeStamp;
        }

        /**
         * Two items are equal when path, relative time, duration and timestamp all match; fillList
         * relies on this to detect changes.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            ListItem listItem = (ListItem) o;
            return TextUtils.equals(filePath, listItem.filePath) &&
                    TextUtils.equals(relativeTime, listItem.relativeTime) &&
                    TextUtils.equals(duration, listItem.duration)&&
                    timeStamp.equals(listItem.timeStamp);
        }

        /**
         * Combines the same four fields as equals, so equal items hash alike.
         */
        @Override
        public int hashCode() {
            int result = filePath.hashCode();
            result = 31 * result + relativeTime.hashCode();
            result = 31 * result + duration.hashCode();
            result = 31 * result + timeStamp.hashCode();
            return result;
        }
    }

    /**
     * Reads the media type's directory, skips subdirectories and builds one item per file. A
     * missing directory or a failed listing gives an empty list.
     */
    private List<ListItem> getListItemsFromFiles(MediaUtils.MediaType mediaType) {

        List<ListItem> listItems = new ArrayList<>();

        File dir = MediaUtils.getDirForType(mediaType);
        if(dir == null || !dir.exists()) return listItems;

        File[] fileList = dir.listFiles();
        if(fileList == null) return listItems;

        for (File file : fileList) {
            if(file.isDirectory()) continue;
            long timeStamp = MediaUtils.getTimeStamp(file);
            // Measured against the current time at minute resolution, so the text changes as time
            // passes.
            String relativeTime = DateUtils.getRelativeTimeSpanString(timeStamp, new Date().getTime(), DateUtils.MINUTE_IN_MILLIS).toString();

            String duration;
            if(MediaUtils.MediaType.PHOTO == mediaType)
                //no duration for photos; placeholders show that extraction is in progress
                duration = MediaUtils.isPlaceholder(file) ? ActivateApp.getAppString(R.string.extracting_from_video) : "";
            else
                duration = MediaUtils.getDuration(file);

            listItems.add(new ListItem(file.getAbsolutePath(), relativeTime, duration, timeStamp));
        }

        //sort in descending order by filepath
        Collections.sort(listItems, new Comparator<ListItem>() {
            public int compare(ListItem a, ListItem b) {
                // Comparing b to a reverses natural string order, so "b.mp4" comes before "a.mp4".
                return b.filePath.compareTo(a.filePath);
            }
        });

        return listItems;
    }

    /**
     * Enables share and delete only while at least one item is checked.
     */
    private void updateShareDelete() {
        boolean enabled = false;
        for(ListItem it: mDataset)
            if(it.checked){
                enabled = true;
                break;
            }
        mButtonShare.setEnabled(enabled);
        mButtonDelete.setEnabled(enabled);
    }

    /**
     * Hides the nav bar and allows rotation, then opens a photo in the pager or plays a video or
     * audio file. For photos the list is refreshed first so the path can be found; if the path is
     * not in the list, no page opens.
     */
    private void showOrStartPlayback(String filePath) {
        Log.d(TAG, "showOrStartPlayback: " + filePath);
        if(getActivity() == null) return;

        MainActivity mainActivity = (MainActivity) getActivity();
        mainActivity.showNavBar(false);

        // Top buttons are hidden only when the activator manager is in use.
        if (ActivatorManager.getInstance().isUsed())
            mTopButtons.setVisibility(View.GONE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);

        if(MediaUtils.MediaType.PHOTO == mMediaButtons.getSelectedMediaType()) {
            fillList();
            for (int ii = 0; ii < mDataset.size(); ii++)
                if (TextUtils.equals(filePath, mDataset.get(ii).filePath)) {
                    showPhoto(ii);
                    break;
                }
        }
        else {
            // Cleared so the coming onPrepared seeks and shows the controller.
            bAfterPauseResume = false;
            startPlayback(filePath);
        }
    }

    /**
     * The index into mDataset is also the pager's page index, because both adapters share the
     * list.
     */
    private void showPhoto(int index) {
        mViewPagerPhotos.setCurrentItem(index);
        mViewPagerPhotos.setVisibility(View.VISIBLE);
        mTvSelectCancel.setVisibility(View.INVISIBLE);

    }

    /**
     * Takes the wake lock, then plays the file if it exists. A missing file returns to the list
     * through cleanupAfterPlayback, which also frees the lock, and shows a toast.
     */
    private void startPlayback(String filePath) {
        acquireWakeLock();

        File fileToPlay = new File(filePath);
        if(fileToPlay.exists()) {

            ActivatorManager activatorManager = ActivatorManager.getInstance();
            if (!activatorManager.getMute()) activatorManager.handleButtonPress(ActivatorCommands.FCButtonMute);
            mViewGesture.swipeArcOnOff(true);

            mTvSelectCancel.setVisibility(View.INVISIBLE);

            Uri uri = Uri.fromFile(fileToPlay);
            Log.i(TAG, "startPlayback: uri: " + uri.toString());
            mVideoView.setVideoURI(uri);

            // Starts at position 0; onPrepared later seeks to 100 ms.
            mVideoView.seekTo(0);
            mLayoutPlayback.setVisibility(View.VISIBLE);
            mVideoView.setVisibility(View.VISIBLE);
            // When the activator manager is not in use, the media buttons give way to the output
            // buttons. The stored output choice is applied again, which also resets the audio
            // mode.
            if (!activatorManager.isUsed()) {
                mMediaButtons.show(false);
                mOutputButtons.show(true);

                //restore the user's last output selection
                if (Prefs.getInstance().getUsePhoneAudioOut())
                    mOutputButtons.selectOutputButton(R.id.pb_button_phone);
                else
                    mOutputButtons.selectOutputButton(R.id.pb_button_bluetooth);
            }   
            // Audio files get a background view behind the player.
            boolean show = MediaUtils.MediaType.AUDIO == mMediaButtons.getSelectedMediaType();

            mAudioBackground.setVisibility(show ? View.VISIBLE : View.GONE);
            ActivatorManager.getInstance().setPlayback(true);
        }else{
            cleanupAfterPlayback(); //go back to album view
            Toast.makeText(ActivateApp.getAppContext(), ActivateApp.getAppString(R.string.media_file_not_exist), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "startPlayback: media file doesn't exist");
        }
    }

    /**
     * A ringing phone closes playback, but only when this tab is the selected one.
     */
    @Override
    public void observerPhoneIsRinging() {
        if (isSelectedFragment()) {
            Utils.d(TAG, "Ringing");
            mMediaController.hide();
            exitPlayback();
        }
    }

    /**
     * Restores the list view, stops the video view and tells the activator manager that playback
     * ended.
     */
    private void stopPlayback() {
        cleanupAfterPlayback();
        mVideoView.stopPlayback();
        ActivatorManager.getInstance().setPlayback(false);
    }

    //cleans up after the video player or Photo viewer
    private void cleanupAfterPlayback() {
        Log.d(TAG, "cleanupAfterPlayback: ");
        // Locks portrait again after showOrStartPlayback allowed full-sensor rotation.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Releases the wake lock taken in startPlayback.
        freeWakeLock();

        showSummary();
        mTvSelectCancel.setVisibility(View.VISIBLE);
        mLayoutPlayback.setVisibility(View.GONE);
        mTopButtons.setVisibility(View.VISIBLE);

        if (getActivity() != null)
            ((MainActivity) getActivity()).showNavBar(true);
    }

    //stop playback when another mic is playing back or recording
    @Override
    public void observerRecordStatusChanged() {
        // The check and the stop are posted to the UI thread because they touch views; nothing is
        // posted when the fragment is detached.
        if(getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ActivatorManager activatorManager = ActivatorManager.getInstance();
                    if (activatorManager.otherMicIsPlayingback() || activatorManager.otherMicIsRecording())
                        stopPlayback();
                }
            });
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        //don't go away
        mMediaController.show(MEDIA_CONTROLLER_SHOW_INTERVAL);
    }

    //Cannot play file
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        boolean show = mLayoutPlayback.getVisibility() == View.VISIBLE;
        Log.e(TAG, "onError: show: " + show + " mp: " + mp.toString() + " what: " +  what + " extra: " + extra);
        // Returning true marks the error handled. While the player is on screen, false is returned
        // instead, so the video view's own error handling runs. An error after the layout was
        // hidden is swallowed.
        return !show; //consume unless playback is currently showing
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // After a pause and resume, one prepare is skipped, so the player is not moved to 100 ms
        // and the controls are not shown. Any later prepare seeks and shows the controller.
        if (!bAfterPauseResume) {
            mVideoView.seekTo(100); //show first frame
            mMediaController.show(MEDIA_CONTROLLER_SHOW_INTERVAL);
        } else {
            bAfterPauseResume = false;
        }
    }

    //called when the back button is pressed
    @Override
    public boolean onBackPressed() {
        // Back first closes the player or photo. With nothing to close and the activator not in
        // use, it switches to the record tab. The return value says whether back was handled.
        boolean didSomething = exitPlayback();

        if (!didSomething && !ActivatorManager.getInstance().isUsed()) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity != null) {
                mainActivity.setTab(MESSAGE_INDEX_RECORD);
                didSomething = true;
            }
        }
        return didSomething; }

    //returns true if something was actually exited
    boolean exitPlayback() {
        // Resets the screen to list mode, then closes the player if visible, otherwise the photo
        // pager. Returns true only if one of them was open.
        boolean didSomething = false;

        mTopButtons.setVisibility(View.VISIBLE);
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        if (!ActivatorManager.getInstance().isUsed()) {
            mMediaButtons.show(true);
            mOutputButtons.show(false);
        }

        mTvSelectCancel.setVisibility(View.VISIBLE);
        //video/audio is playing?
        if (mLayoutPlayback.getVisibility() == View.VISIBLE) {
            stopPlayback();
            mVideoView.setVisibility(View.GONE);
            didSomething = true;
        } else if (mViewPagerPhotos.getVisibility() == View.VISIBLE) { //photo?
            // showOrStartPlayback hid the nav bar for photos, so it is shown again here; the
            // player path does this in cleanupAfterPlayback.
            if (getActivity() != null)
                ((MainActivity) getActivity()).showNavBar(true);
            mViewPagerPhotos.setVisibility(View.GONE);
            didSomething = true;
        }
       return didSomething;
    }

    /**
     * A String extra is taken as a file path and opened at once; any other extra is ignored.
     */
    @Override //see if we need to jump forward to a particular filepath
    public void setExtraInfo(Object extra) {
        if(extra instanceof String)
            showOrStartPlayback((String)extra);
    }

    @Override
    public void viewGestureOnSingleTapUp(int x, int y) {
        // A tap toggles the controller only while the player is on screen; taps over the list do
        // nothing here.
        if (mLayoutPlayback.getVisibility() == View.VISIBLE) {
            if (mMediaController.isShowing())
                mMediaController.hide();
            else
                mMediaController.show(MEDIA_CONTROLLER_SHOW_INTERVAL);
        }
    }

    @Override
    public void viewGestureOnScale(float scaleFactor) {

    }

    @Override
    public void viewGestureOnSwipe(ViewGesture.Direction dir) {
        // swipeArcView moves the arc layout in the swipe's direction.
        swipeArcView(mLayoutArcFragment, dir);
    }

    //RecyclerView Adapter for ListItems
    public class LibraryAdapter extends RecyclerView.Adapter<LibraryAdapter.ViewHolder> {

        /**
         * The same list object as the fragment's mDataset.
         */
        private List<ListItem> mDataset;

        LibraryAdapter(List<ListItem> dataset) {
            this.mDataset = dataset;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent
                    .getContext()).inflate(R.layout.library_list_item, parent, false);
            return new ViewHolder(view);
        }


        /**
         * Binds the text, thumbnail and checkbox for one item and sets its click handler.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            final ListItem listItem = mDataset.get(position);

            holder.mRelativeSaveTime.setText(listItem.relativeTime);
            holder.mDuration.setText(listItem.duration);

            //Get the thumbnail
            File file = MediaUtils.getThumbFileForMedia(new File(listItem.filePath));
            // Glide loads the thumbnail file when it exists; otherwise the app logo is shown.
            if (file.exists()) {
                //Glide loads the thumbnail file into the image view
                Glide.with(ActivateApp.getAppContext())
                        .load(file)
                        .into(holder.mThumbnail);
            } else
                holder.mThumbnail.setImageDrawable(ActivateApp.getAppContext().getDrawable(R.drawable.logo_graphic));

            //Set up checkbox
            holder.mChecked.setChecked(listItem.checked);
            // Checkboxes show only in select mode. toggleSelecting redraws the list, so they
            // appear and disappear with the mode.
            holder.mChecked.setVisibility(mSelecting ? View.VISIBLE : View.GONE);
            // The listener finds the item by the holder's adapter position at the moment of the
            // change, not by the position it was bound with.
            holder.mChecked.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    mDataset.get(holder.getAdapterPosition()).checked = isChecked;
                    updateShareDelete();
                }
            });

            //Set up list item
            holder.mLayoutParent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // In select mode a tap toggles the checkbox, whose listener stores the new
                    // state. Otherwise the tap opens the item, unless tutorial mode is on.
                    if (mSelecting) {
                        holder.mChecked.performClick(); //toggle
                        updateShareDelete();
                    }
                    else if(!ActivatorManager.getInstance().isTutorialModeOn()) {
                        bAfterPauseResume = false;
                        showOrStartPlayback(listItem.filePath);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mDataset.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            View mLayoutParent;
            ImageView mThumbnail;
            TextView mRelativeSaveTime;
            TextView mDuration;
            CheckBox mChecked;

            ViewHolder(View view) {
                super(view);
                mLayoutParent = view.findViewById(R.id.layout_parent);
                mThumbnail = view.findViewById(R.id.image_view_thumbnail);
                mRelativeSaveTime = view.findViewById(R.id.textview_relative_save_time);
                mDuration = view.findViewById(R.id.textview_duration);
                mChecked = view.findViewById(R.id.checkbox_select);
            }
        }
    }

    private class ViewPagerAdapterPhotos extends FragmentStatePagerAdapter {

        /**
         * Shared with the fragment. getCount follows it, so the page count is always the list
         * size.
         */
        private final List<ListItem> mDataset;

        ViewPagerAdapterPhotos(FragmentManager fm, List<ListItem> dataSet) {
            super(fm);
            this.mDataset = dataSet;
        }

        @Override
        public Fragment getItem(int position) {
            // Builds a new photo page for the file at this position.
            PhotoFragment photoFragment = new PhotoFragment();
            photoFragment.setFilename(mDataset.get(position).filePath);
            return photoFragment;
        }

        @Override
        public int getCount() {
            return mDataset.size();
        }


        //POSITION_NONE makes the ViewPager recreate its children
        //when the dataset changes.
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
