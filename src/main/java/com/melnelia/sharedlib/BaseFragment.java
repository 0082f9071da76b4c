/*
 * Base fragment that drives tutorial tooltips, demo-mode popups and the mode banner, and keeps the
 * mic and headset status views and the pod button styling up to date, including a 500 ms blinking
 * loop for pods in the calling state. Tutorial entries from ActivatorManager reach
 * showTutorialPopupWithEntry, which turns tag values into views through tagToId and hands the
 * chosen anchor to MainActivity's ViewTooltip; the tooltip then calls back onViewToolTipNext to
 * move to the next entry. idToTag and tagToId are shared state that must stay inverse to each
 * other, and setSubFragment merges a nested fragment's tags into both. initLayoutElements must run
 * before any tag lookup or demo popup, because both use mLayoutParent. initBanner must run before
 * the banner can show, and initWakeLock before acquireWakeLock. The class also provides
 * hit-testing, swipe animation and gravity helpers for arc views, plus empty ActivatorInterface
 * callbacks.
 */
package com.melnelia.sharedlib;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;

import com.melnelia.sharedlib.support.Utils;
import com.melnelia.sharedlib.types.FcButtonState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * This class is intended as a base class for all fragments that need tutorial tooltips.
 * It handles the following features:
 *      - displays tutorial tooltip if in tutorial mode
 *      - shows the demo/tutorial banner
 *      - shows the demo content popup for a provided view
 */
public class BaseFragment extends Fragment implements ViewTooltip.Listener, ActivatorInterface {

    /**
     * Used both as the log tag and as the wake lock tag.
     */
    private static final String TAG                                                 = "BaseFragment";
    /**
     * Values for messageIndex and TutorialEntry.messageIndex. A tutorial entry whose index differs
     * from this fragment's makes showTutorialPopupWithEntry switch tabs instead of showing a
     * tooltip. messageIndex also forms part of the demo string resource names.
     */
    public static final int MESSAGE_INDEX_REMOTE                                    = 0;
    public static final int MESSAGE_INDEX_RECORD                                    = 1;
    public static final int MESSAGE_INDEX_LIBRARY                                   = 2;
    public static final int MESSAGE_INDEX_VOLUMES                                   = 3;
    public static final int MESSAGE_INDEX_SETTINGS                                  = 4;
    public static final int MESSAGE_INDEX_REGISTRATION                              = 99;
    public static final int MESSAGE_INDEX_REGISTRATION_OVERLAY                      = 999;

    protected static final int SCROLL_THRESHOLD = 10; //in dp

    /**
     * Maps view resource ids to tutorial tag values; tagToId is its inverse. Any change to idToTag
     * has to be followed by rebuilding tagToId, as the constructor and setSubFragment do, or tag
     * lookups will miss views.
     */
    protected Map<Integer, Integer> idToTag                                         = new HashMap<>();
    protected Map<Integer, Integer> tagToId                                         = new HashMap<>();
    protected static final Integer POD_TO_CLASS_DEMO                                = 101;

    /**
     * Package-private read access to messageIndex, which subclasses set to the screen's index.
     */
    int getMessageIndex() {
        return messageIndex;
    }

    //Tutorial & messages
    public int messageIndex;
    /**
     * Created lazily by showDemoContentForElement and reused afterwards; hideContent dismisses it,
     * and onDestroy dismisses it and drops the reference.
     */
    private MessagePopup messagePopup;


    //Banner
    private String bannerText;
    /**
     * When false, showBanner hides the whole banner in normal mode, that is when neither demo nor
     * tutorial mode is on.
     */
    private boolean bannerShowInNormal;
    /**
     * Stays null when the layout has no banner_container; showBanner and hideBanner then do
     * nothing.
     */
    private View bannerView;
    private TextView bannerTitle;
    private View bannerStopIcon;
    private View stopButton;
    /**
     * Written by onFragmentSelectionChange before the banner or content is changed.
     */
    protected boolean mSelectedFragment;

    private TextView mTextViewMic;
    private ImageView mIvAudioConnected;
    /**
     * Nested fragment found by setSubFragment; it is passed selection changes and hideContent
     * calls, and its tags are merged into this fragment's maps.
     */
    private IndependentArcFragment mSubFragment;
    //Prevent transparent view from receiving touch events
    protected ViewGroup mLayoutParent;

    //Setup handler and runnable to display pods calling - alternating between "connected" and "connecting" styling
    protected final Handler podCallingHandler = new Handler(Looper.getMainLooper());
    /**
     * Chooses the style for the next tick of podCallingRunnable; true means the green style.
     */
    protected boolean mShowCallingSelected = true;
    /**
     * Buttons put into the CALLING state by updateButtonState. Every tick of podCallingRunnable
     * restyles each of them.
     */
    protected ArrayList<Button> callingPods = new ArrayList<>();

    /**
     * Alternates every calling pod between a green background with white text and a white
     * background with BL4 text, then reposts itself after 500 ms. It reposts even when the list is
     * empty, so once schedulePodsIfCalling starts it, the loop keeps ticking on the main looper.
     * Example: tick one is green, tick two 500 ms later is white, and so on.
     */
    private final Runnable podCallingRunnable = new Runnable() {
        @Override
        public void run() {
            if ( callingPods.size() > 0 ) {
                for ( int i = 0; i < callingPods.size(); i++ ) {
                    Button button = callingPods.get(i);
                    if ( mShowCallingSelected ) {
                        button.setBackgroundResource(R.drawable.pod_green);
                        button.setTextColor(ContextCompat.getColor(ActivateApp.getAppContext(),R.color.white));
                    } else {
                        button.setBackgroundResource(R.drawable.pod_white);
                        button.setTextColor(ContextCompat.getColor(ActivateApp.getAppContext(),R.color.BL4));
                    }
                }
            }
            // Flipped after styling so the next tick applies the other style.
            mShowCallingSelected = !mShowCallingSelected;
            podCallingHandler.postDelayed(podCallingRunnable,500);
        }
    };

    /**
     * Registers the nav bar view under tag 666 before the inverse map is built; the order matters
     * because tagToId is a snapshot of idToTag.
     */
    public BaseFragment() {
        idToTag.put(R.id.layout_nav_bar, 666);
        this.tagToId = Utils.constructInverseMap(this.idToTag);
    }

    /**
     * Dismisses a visible demo popup before the fragment goes away, then releases the popup
     * object.
     */
    @Override
    public void onDestroy() {
        if (messagePopup != null) {
            if (messagePopup.isPopupShown()) {
                messagePopup.dismissPopup();
            }
        }
        messagePopup = null;

        super.onDestroy();
    }

    /**
     * Called when fragment selection changes.
     *
     * @param selected if current fragment is selected
     */
    public void onFragmentSelectionChange(boolean selected) {
        // Stored first, so isSelectedFragment reflects the new state before the banner or content
        // changes.
        mSelectedFragment = selected;
        //If showing, show banner but don't show tutorial
        //If hiding, hide content
        if(selected) {
            // Selection brings back only the banner; a tutorial tooltip is shown separately
            // through showTutorialPopupWithEntry.
            showBanner();
        } else {
            hideContent();
        }
        if(mSubFragment != null) {
            mSubFragment.onFragmentSelectionChange(selected);
        }
    }

    public boolean isSelectedFragment() {
        return mSelectedFragment;
    }

    /**
     * Builds the resource names from messageIndex and the tag. For example, messageIndex 2 and tag
     * 5 look up "demo_2_5_title" and "demo_2_5_message". The popup is anchored in mLayoutParent on
     * the given view, and nothing happens unless demo messages are on and the tag is non-null.
     */
    protected void showDemoContentForElement(View view, Integer tag) {
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        if ( activatorManager.isDemoMessagesOn() && tag != null ) {
            String title = Utils.getStringByString("demo_" + messageIndex + "_" + tag + "_title");
            String message = Utils.getStringByString("demo_" + messageIndex + "_" + tag + "_message");
            // Shows the popup when either text is non-empty. An already visible popup is dismissed
            // first, so only one demo popup is on screen at a time.
            if ( !TextUtils.isEmpty(title) || !TextUtils.isEmpty(message) ) {
                if ( messagePopup == null ) {
                    messagePopup = new MessagePopup();
                } else {
                    if ( messagePopup.isPopupShown() ) {
                        messagePopup.dismissPopup();
                    }
                }
                messagePopup.showPopup(mLayoutParent, view, title, message);
            }
        }
    }

    /**
     *
     * @param buttonView The button view to check if clickable
     * @return true if current tutorial doesn't care about clicking this button, or
     *         if current tutorial should describe button clicked.
     */
    protected boolean isTutorialTarget(View buttonView) {
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        // Outside tutorial mode every view counts as a target. In tutorial mode the view's id is
        // mapped through idToTag, and the resulting tag is checked against the current entry's
        // target tags.
        return !activatorManager.isTutorialModeOn() || activatorManager.getCurrentTutorialEntry().targetTagValues.contains(idToTag.get(buttonView.getId()));
    }

    /**
     * Dismisses the demo popup, hides the tutorial tooltip and passes the same request down to the
     * sub fragment, if there is one.
     */
    protected void hideContent() {
        if (messagePopup != null) {
            if (messagePopup.isPopupShown()) {
                messagePopup.dismissPopup();
            }
        }
        //Hide tutorial tooltip
        hideTutorial();
        if(mSubFragment != null) {
            mSubFragment.hideContent();
        }
    }

    /**
     * Runs hideContent only in demo mode, so user actions clear demo popups without affecting
     * tutorial mode.
     */
    protected void hideContentIfDemo(){
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        // if Demo Mode hide demo messages when user interacts with buttons
        if(activatorManager.isDemoModeOn()){
            hideContent();
        }
    }

    /**
     * Resolves an anchor view for the entry. It first tries entry.tagValue; while the current
     * candidate is null or not visible, it tries each target tag in order and stops at the first
     * visible one. Example: tagValue 7 maps to a hidden view and the targets are [3, 4] with 3
     * visible, so the anchor becomes the view for tag 3. The last candidate tried is not checked
     * inside the loop, which is why visibility is checked again after prepareAnchor. The tooltip
     * then gets a null anchor.
     */
    public void showTutorialPopupWithEntry( TutorialEntry entry ) {
        MainActivity mainActivity = (MainActivity) getActivity();
        if ( mainActivity != null ) {
            if (entry.messageIndex == messageIndex) {
                showBanner();
                View anchor = getViewFromTag( entry.tagValue );
                for ( int tagValue : entry.targetTagValues ) {
                    // Reached for each target tag; once an earlier candidate is visible, the loop
                    // breaks and the remaining targets are not looked up.
                    if ( anchor == null || anchor.getVisibility() != View.VISIBLE ) {
                        anchor = getViewFromTag( tagValue );
                    } else {
                        break;
                    }
                }
                // Runs before the final visibility check, so an anchor inside the sub fragment
                // gets the chance to be shown first.
                prepareAnchor(anchor);
                if ( anchor != null && anchor.getVisibility() != View.VISIBLE ) {
                    anchor = null;
                }
                ViewTooltip viewTooltip = mainActivity.getTooltipView();
                if ( viewTooltip != null ) {
                    viewTooltip.setVisibility(View.VISIBLE);
                    Point screenSize = new Point();
                    // getRealSize reports the full display size, system decoration areas included,
                    // which is what the tooltip is given for positioning.
                    mainActivity.getWindowManager().getDefaultDisplay().getRealSize(screenSize);
                    // Passes this fragment as the listener, so the tooltip's next action comes
                    // back to onViewToolTipNext here.
                    viewTooltip.init( entry, anchor, screenSize, this );
                }
            } else {
                // The entry belongs to another screen: content here is hidden and MainActivity
                // switches tabs with the same entry.
                hideContent();
                mainActivity.changeTabs(entry);
            }
        }
    }

    /**
     * See if fragment contains a view with specified tag
     * @param tag tag of view to look for
     * @return view with specified tag, or null if not found
     */
    private View getViewFromTag(int tag) {
        // Searches mLayoutParent first and falls back to MainActivity's top view, for views that
        // live outside this fragment's layout. mLayoutParent is dereferenced whenever the tag is
        // mapped, so initLayoutElements must have found layout_parent by then. Tags missing from
        // tagToId return null.
        Integer viewId = tagToId.get( tag );
        View view = null;
        if ( viewId != null ) {
            view = mLayoutParent.findViewById( viewId );
            Log.d(TAG, "getViewFromTag: layoutParent id=" + mLayoutParent.getId());
            if (getActivity() != null ) {
                if ( view == null ) {
                    view = ((MainActivity) getActivity()).getTopView().findViewById(viewId);
                }
            }
        }
        return view;
    }

    /**
    * Prepare for displaying tooltip. If anchor view belongs to the sub fragment, show the sub fragment.
    *
    * @param anchor view to prepare anchor for
    */
    private void prepareAnchor(View anchor) {
        if(anchor != null) {
            // An anchor whose id appears in the sub fragment's idToTag belongs to the sub
            // fragment, which is then asked to be shown.
            if(mSubFragment != null && mSubFragment.idToTag.get(anchor.getId()) != null) {
                showSubFragment();
            }
        }
    }

    private void showSubFragment() {
    }

    /**
     * Caches the banner views and the normal-mode title string, and wires the stop button. When
     * banner_container exists, button_stop and banner_stop_icon are expected inside it, because
     * both are dereferenced without checks.
     */
    protected void initBanner( View parentView, boolean showInNormal, int stringId ) {
        bannerShowInNormal = showInNormal;
        bannerView = parentView.findViewById( R.id.banner_container );
        if ( bannerView != null ) {
            bannerTitle = bannerView.findViewById( R.id.banner_title );
            // The text is resolved once here and is used only for the normal-mode title.
            bannerText = ActivateApp.getAppString( stringId );

            bannerStopIcon = bannerView.findViewById( R.id.banner_stop_icon );
            stopButton = bannerView.findViewById(R.id.button_stop);
            stopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Local popups and tooltips are cleared before MainActivity stops the demo or
                    // tutorial session.
                    hideContent();
                    if (getActivity()!= null)
                        ((MainActivity) getActivity()).stopBanner();
                }
            });
        }
        // Called even when no banner was found; showBanner then does nothing.
        showBanner();
    }

    /**
     * Hiding the banner also clears popups and the tooltip, but only when a banner exists.
     */
    public void hideBanner(){
        if (bannerView != null) {
            bannerView.setVisibility(View.GONE);
            hideContent();
        }
    }

    /**
     * Demo mode wins over tutorial mode when both report on. The stop controls are first made
     * visible and are hidden again only in the normal-mode branch, where the title becomes
     * bannerText and the banner itself stays only if bannerShowInNormal is true.
     */
    public void showBanner() {
        if ( bannerView != null ) {
            bannerView.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            bannerStopIcon.setVisibility(View.VISIBLE);
            ActivatorManager activatorManager = ActivatorManager.getInstance();
            if(activatorManager.isDemoModeOn()){
                bannerTitle.setText(R.string.demo_mode);
            } else if(activatorManager.isTutorialModeOn()) {
                bannerTitle.setText(R.string.tutorial);
            } else {
                bannerTitle.setText(bannerText);
                stopButton.setVisibility(View.GONE);
                bannerStopIcon.setVisibility(View.GONE);
                if (!bannerShowInNormal) {
                    bannerView.setVisibility(View.GONE);
                }
            }
        }

    }

    /**
     * Any of the three views may be null when the layout lacks it; updateVisibility and
     * handleBTAudio check for null, but setDarkMode does not.
     */
    protected void initLayoutElements(View rootView) {
        // handle soc MIC
        mIvAudioConnected = rootView.findViewById(R.id.include_teacher_mic_audio_connected);
        mTextViewMic = rootView.findViewById(R.id.include_teacher_mic_textview_mic);
        mLayoutParent = rootView.findViewById(R.id.layout_parent);
        if (mLayoutParent != null) {
            mLayoutParent.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Returning true consumes every touch that reaches the parent itself, so
                    // touches on empty areas stop here; child views still get their touches first.
                    return true;
                }
            });
        }
    }

    /**
     * Null until initWakeLock succeeds.
     */
    private PowerManager.WakeLock mWakeLock;

    protected void initWakeLock() {
        PowerManager pm = (PowerManager) ActivateApp.getAppContext().getSystemService(Context.POWER_SERVICE);
        if(pm != null){
            // SCREEN_BRIGHT_WAKE_LOCK keeps the screen on at full brightness. ON_AFTER_RELEASE
            // resets the user activity timer on release, so the screen stays on a little longer
            // after freeWakeLock.
            mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, TAG);
        }
    }

    protected void acquireWakeLock() {
        if(mWakeLock != null) {
            Log.d(TAG, "acquireWakeLock: ");
            // The 24-hour timeout, 86,400,000 ms, releases the lock automatically. Wake locks are
            // reference counted by default, so each acquire needs its own release.
            mWakeLock.acquire(TimeUnit.HOURS.toMillis(24));
        } else {
            // The Exception is created only to log a stack trace of the caller; nothing is thrown.
            Log.e(TAG, "acquireWakeLock: mWakeLock null", new Exception() );
        }
    }

    protected void freeWakeLock(){
        // The isHeld check avoids releasing a lock that is not held, which PowerManager rejects
        // with an exception.
        if(mWakeLock != null && mWakeLock.isHeld()) {
            Log.d(TAG, "freeWakeLock: ");
            mWakeLock.release();
        } else {
            Log.d(TAG, "freeWakeLock: can't free mWakeLock " + mWakeLock, new Exception() );
        }
    }
    /**
     * Both views must have been found by initLayoutElements, because they are used without null
     * checks.
     */
    protected void setDarkMode(){
        mIvAudioConnected.setImageTintList(ActivateApp.getAppResources().getColorStateList(R.color.state_dark));
        mTextViewMic.setTextColor(ContextCompat.getColor(ActivateApp.getAppContext(),R.color.GR4));
    }

    /**
     * When ActivatorManager is in use, demo mode shows a "demo" label, the ready state shows the
     * teacher mic number, and any other state makes the label INVISIBLE, keeping its layout space.
     * Without ActivatorManager, the label reflects the Bluetooth headset and becomes GONE, giving
     * up its space, when no headset is connected.
     */
    protected void updateVisibility() {
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        if ( activatorManager.isUsed() ) {
            if ( activatorManager.isDemoModeOn() ) {
                if ( mTextViewMic != null ) {
                    mTextViewMic.setText(ActivateApp.getAppString(R.string.demo));
                    // Cleared so the accessibility text does not keep a previous mic description.
                    mTextViewMic.setContentDescription("");
                    mTextViewMic.setVisibility(View.VISIBLE);
                }
            } else if ( activatorManager.isReady() ) {
                if ( mTextViewMic != null ) {
                    int mic = activatorManager.getTeacher();
                    // The same mic number fills both the visible text and the accessibility
                    // description.
                    mTextViewMic.setText(ActivateApp.getAppString(R.string.settings_mic_number, mic));
                    mTextViewMic.setContentDescription(ActivateApp.getAppString(R.string.settings_mic_number_desc, mic));
                    mTextViewMic.setVisibility(View.VISIBLE);
                }
            } else {
                if ( mTextViewMic != null ) {
                    mTextViewMic.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            if ( mTextViewMic != null ) {
                boolean btHeadsetConnected = BlueToothAudioHeadset.isBluetoothHeadsetConnected(false);
                if (btHeadsetConnected) {
                    mTextViewMic.setText(ActivateApp.getAppString(R.string.bluelink_connected));
                    mTextViewMic.setContentDescription(ActivateApp.getAppString(R.string.bluelink_connected_desc));
                    mTextViewMic.setVisibility(View.VISIBLE);
                } else {
                    //for audio headset hide when disconnected
                    mTextViewMic.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Overridden callback to react to ViewTooltip.Listener.onViewToolTipNext() event
     */
    @Override
    public void onViewToolTipNext() {
        // Only tutorial mode advances. A null next entry means the tutorial is finished, and
        // MainActivity is asked to close the banner.
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        if ( activatorManager.isTutorialModeOn() ) {
            TutorialEntry entry = activatorManager.getNextTutorialEntry();
            if ( entry != null ) {
                showTutorialPopupWithEntry( entry );
            } else {
                if (getActivity() != null)
                    ((MainActivity) getActivity()).closeBanner();
            }
        }
    }

    /**
     * Hides through setShow(false); showTutorialPopupWithEntry makes the tooltip visible again
     * with setVisibility before calling init.
     */
    public void hideTutorial() {
        MainActivity mainActivity = (MainActivity) getActivity();
        if ( mainActivity != null && mainActivity.getTooltipView() != null ) {
            mainActivity.getTooltipView().setShow(false);
        }
    }

    /**
     * Maps the state to a background drawable and a text color resource. CALLING also adds the
     * button to callingPods and starts it green; the blinking begins only after
     * schedulePodsIfCalling. Adding the same button again stores it twice.
     */
    protected void updateButtonState(Button button, FcButtonState state) {
        int background;
        int color;

        switch ( state ) {
            case GREEN :
                background = R.drawable.pod_green;
                color = R.color.white;
                break;
            case GRAY :
                background = R.drawable.pod_white;
                color = R.color.BL4;
                break;
            case GREEN_WITH_SHADOW :
                background = R.drawable.pod_green_with_shadow;
                color = R.color.white;
                break;
            case CALLING:
                callingPods.add(button);
                background = R.drawable.pod_green;
                color = R.color.white;
                break;

            // All other states use a white background with shadow and BL4 text.
            default :
                background = R.drawable.pod_white_with_shadow;
                color = R.color.BL4;
                break;
        }

        button.setBackgroundResource(background);
        button.setTextColor(ContextCompat.getColor(ActivateApp.getAppContext(),color));
    }

    /**
     * Posts the first tick 500 ms later, and only when at least one pod is calling. Because the
     * runnable reposts itself, each call starts its own repeating chain.
     */
    protected void schedulePodsIfCalling() {
        if ( callingPods.size() > 0 ) {
            podCallingHandler.postDelayed(podCallingRunnable,500);
        }
    }

    /**
     * Returns true when the mic is reported in the base and the no-mic dialog was shown, so
     * callers can tell that the dialog was opened.
     */
    protected boolean showNoMicIfNeeded()
    {
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        boolean isShowing = false;
        if( activatorManager.isMicInBase() )
        {
            isShowing = true;
            showNoMicDialogFragment();
        }
        return isShowing;
    }

    private void showNoMicDialogFragment(){
        // Shown with the tag "dialog" through the fragment's FragmentManager.
        NoMicDialogFragment.newInstance().show(getFragmentManager(),"dialog");
    }

    @Override
    public void observerBTAudioConnected() {
        handleBTAudio(true);
    }

    @Override
    public void observerBTAudioDisconnected() {
        handleBTAudio(false);
    }

    /**
     * View.post runs the update on the UI thread, whatever thread the observer event arrives on.
     * With ActivatorManager in use, the icon is visible only when connected and not in demo mode.
     * Otherwise the connected flag is not used and the mic label is recomputed by
     * updateVisibility.
     */
    private void handleBTAudio(boolean connected) {
        if ( mIvAudioConnected != null ) {
            mIvAudioConnected.post(new Runnable() {
                @Override
                public void run() {
                    ActivatorManager activatorManager = ActivatorManager.getInstance();
                    if ( activatorManager.isUsed() ) {
                        boolean isDemo = activatorManager.isDemoModeOn();
                        mIvAudioConnected.setVisibility(connected && !isDemo ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        updateVisibility();
                    }
                }
            });
        }
    }


    /**
     * Applies the current headset state once, through the same path that later connect and
     * disconnect events take.
     */
    public void initHeadsetIconVisibility(){
        if ( BlueToothAudioHeadset.isBluetoothHeadsetConnected(false) ) {
            observerBTAudioConnected();
        } else {
            observerBTAudioDisconnected();
        }
    }

    /**
     * Observer for socket audio connected
     */
    @Override
    public void observerSocAudioConnected() {
        // Socket audio changes only recompute the mic label.
        updateVisibility();
    }

    /**
     * Observer for socket audio disconnected
     */
    @Override
    public void observerSocAudioDisconnected() {
        updateVisibility();
    }

    /**
     * Looks up the child fragment in the given container and casts it. Its tags are merged into
     * idToTag, where putAll lets the sub fragment's tag win for a shared view id, and tagToId is
     * rebuilt. Nothing changes if no fragment is found.
     */
    public void setSubFragment(int id) {
        IndependentArcFragment subFragment = (IndependentArcFragment)getChildFragmentManager().findFragmentById(id);
        if(subFragment != null) {
            mSubFragment = subFragment;
            //Update tag mappings, since nested fragment is responsible handling some views
            idToTag.putAll( mSubFragment.idToTag );
            tagToId = Utils.constructInverseMap(idToTag);
        }
    }

    /**
     * Returns the sub fragment as its ArcFragment type; null until setSubFragment finds one.
     */
    public ArcFragment getSubFragment() {
        return mSubFragment;
    }

    /**
     * Adds the view's screen position to the given coordinates, so screenX and screenY are treated
     * as offsets inside the view. Example: a view at (100, 200) with input (10, 20) tests the
     * screen point (110, 220). Clickable views are tested in the order from
     * getAllClickableChildren, which puts parents before their children, and the first rectangle
     * containing the point wins. Returns null on a null view or a miss.
     */
    public View getClickableViewUnderPoint(View view, int screenX, int screenY) {

        Log.d(TAG, "getClickableViewUnderPoint: " + screenX + " " + screenY);
        View clickableView = null;
        if(view != null) {
            // The same array is reused for the view and then for each child's location.
            int [] loc = {0, 0};
            view.getLocationOnScreen(loc);
            screenX += loc[0];
            screenY += loc[1];

            for(View child:getAllClickableChildren(view)) {
                child.getLocationOnScreen(loc);
                // Only exact multiples of 90 degrees are adjusted; any other angle uses the
                // unadjusted location.
                float rotation = child.getRotation();
                //Adjust top left, since rotating about origin causes View to be moved off-screen
                // (View's coordinates in localspace will strictly be found in the screen's upperleft quadrant)
                if(rotation == -90 || rotation == 270) {
                    // Example: a child rotated by -90 with height 40 reported at (300, 500) gets
                    // its top moved to 460 before the rectangle is built.
                    loc[1] -= child.getHeight();
                } else if (rotation == -180 || rotation == 180) {
                    loc[0] -= child.getWidth();
                    loc[1] -= child.getHeight();
                } else if (rotation == -270 || rotation == 90){
                    loc[0] -= child.getWidth();
                }
                // The rectangle keeps the unrotated width and height, with the top-left shifted as
                // above.
                Rect rect = new Rect(loc[0], loc[1], loc[0] + child.getWidth(), loc[1] + child.getHeight());
                Log.d(TAG, "    " + child.getClass().getSimpleName() + " " + rect + child.getTag());
                if(rect.contains(screenX, screenY)) {
                    Log.d(TAG, "    HIT");
                    clickableView = child;
                    break;
                }
            }

        }
        return clickableView;
    }

    /**
     * Groups the video, audio and photo buttons and keeps the selected type in Prefs as
     * "video_button", "audio_button" or "photo_button". init must run first, and all three ids
     * must exist in the view, because the buttons are used without null checks.
     */
    public class MediaButtons {
        List<Button> mMediaButtons = new ArrayList<>();
        Button mButtonPhoto;
        Button mButtonVideo;
        Button mButtonAudio;

        public void init(View view, View.OnClickListener listener) {

            mButtonVideo = view.findViewById(R.id.vap_button_video);
            mButtonVideo.setOnClickListener(listener);
            mMediaButtons.add(mButtonVideo);

            mButtonAudio = view.findViewById(R.id.vap_button_audio);
            mButtonAudio.setOnClickListener(listener);
            mMediaButtons.add(mButtonAudio);

            mButtonPhoto = view.findViewById(R.id.vap_button_photo);
            mButtonPhoto.setOnClickListener(listener);
            mMediaButtons.add(mButtonPhoto);

            // Runs after all three buttons are in mMediaButtons, so the stored choice can select
            // any of them.
            setDefaultButton();
        }

        /**
         * Audio and video visibility are switched together, and photo is left as it is; hidden
         * buttons are GONE and give up their space.
         */
        public void show(boolean showAudio) {
            mButtonAudio.setVisibility(showAudio ? View.VISIBLE : View.GONE);
            mButtonVideo.setVisibility(showAudio ? View.VISIBLE : View.GONE);
        }

        /**
         * A stored value other than the three known names selects nothing, leaving the button
         * states as they are.
         */
        public void setDefaultButton() {
            String defaultMediaType = Prefs.getInstance().getDefaultMediaButton();
            switch ( defaultMediaType ) {
                case "audio_button":
                    selectMediaButton(R.id.vap_button_audio);
                    break;
                case "photo_button":
                    selectMediaButton(R.id.vap_button_photo);
                    break;
                case "video_button":
                    selectMediaButton(R.id.vap_button_video);
                    break;
            }
        }

        /**
         * Every button is updated: only the one matching resId is selected and white, the rest are
         * BL3. The match is also written back to Prefs. An id that matches none of the buttons
         * deselects all of them and stores nothing.
         */
        public void selectMediaButton(int resId) {

            for ( Button b : mMediaButtons ) {
                boolean selected = b.getId() == resId;
                b.setSelected(selected);
                b.setTextColor(ContextCompat.getColor(ActivateApp.getAppContext(),selected ? R.color.white : R.color.BL3));
                if ( selected ) {
                    if ( resId == R.id.vap_button_video ) {
                        Prefs.getInstance().setDefaultMediaButton("video_button");
                    } else if ( resId == R.id.vap_button_audio ) {
                        Prefs.getInstance().setDefaultMediaButton("audio_button");
                    } else if ( resId == R.id.vap_button_photo ) {
                        Prefs.getInstance().setDefaultMediaButton("photo_button");
                    }
                }
            }
        }

        /**
         * Reads the stored preference rather than the buttons' selected state, and returns null
         * for an unknown value.
         */
        public MediaUtils.MediaType getSelectedMediaType() {
            MediaUtils.MediaType media = null;
            String defaultMediaType = Prefs.getInstance().getDefaultMediaButton();
            switch ( defaultMediaType ) {
                case "audio_button":
                    media = MediaUtils.MediaType.AUDIO;
                    break;
                case "video_button":
                    media = MediaUtils.MediaType.VIDEO;
                    break;
                case "photo_button":
                    media = MediaUtils.MediaType.PHOTO;
                    break;
            }

            return media;
        }

        /**
         * Disabled buttons are faded to 50% alpha; enabling restores full opacity.
         */
        public void setEnabled( boolean enable ) {
            mButtonVideo.setEnabled(enable);
            mButtonAudio.setEnabled(enable);
            mButtonPhoto.setEnabled(enable);
            // locked buttons fade
            for ( Button b : mMediaButtons ) {
                b.setAlpha(enable ? 1f : 0.5f);
            }
        }

        /**
         * Uses INVISIBLE rather than GONE, so the audio and photo buttons keep their layout space
         * while hidden.
         */
        public void showHideNonVideoMedia(boolean isAudio) {
            mButtonAudio.setVisibility(isAudio ? View.VISIBLE : View.INVISIBLE);
            mButtonPhoto.setVisibility(isAudio ? View.VISIBLE : View.INVISIBLE);

        }
    }

    //region **************************************** ActivatorInterface

    //Base
    @Override
    public void observerManagerStateChanged() {}
    /**
     * The remaining ActivatorInterface callbacks are empty, so subclasses can override just the
     * events they react to; the audio observers above are the ones this class handles itself.
     */
    @Override
    public void observerButtonStateChanged() {}
    @Override
    public void observerRegistrationStarted() {}
    @Override
    public void observerRegistrationFailed() {}
    @Override
    public void observerRegistrationDone() {}
    @Override
    public void observerBaseSettingsChanged() {}
    @Override
    public void observerConfigurationChanged() {}
    @Override
    public void observerRegisteredPodsChanged() {}
    @Override
    public void observerActivePodsPollingComplete() {}
    @Override
    public void observerActivePodsPollingStarted() {}
    @Override
    public void observerActivePodsPollingTimedOut() {}
    @Override
    public void observerActivePodsChanged() {}
    @Override
    public void observerRegistrationTimedOut() {}

    //Call
    @Override
    public void observerCallStateChanged() {}
    @Override
    public void observerPhoneCallRejected() {}
    @Override
    public void observerPhoneIsRinging() {}

    //Bluetooth
    @Override
    public void observerBTConnected() {}
    @Override
    public void observerBTDisconnected() {}
    @Override
    public void observerBT2AudioModeChanged() {}
    @Override
    public void observerBTTurnedOn() {}

    //RemoteRecording
    @Override
    public void observerRRError(byte info) {}
    @Override
    public void observerRRTakePhoto() {}
    @Override
    public void observerRRTakePhotoSuccess() {}
    @Override
    public void observerRRStartRecording(boolean video) {}
    @Override
    public void observerRRStartRecordingSuccess(boolean video, boolean result) {}
    @Override
    public void observerRRPauseRecording() {}
    @Override
    public void observerRRPauseRecordingSuccess() {}
    @Override
    public void observerRRResumeRecording() {}
    @Override
    public void observerRRResumeRecordingSuccess() {}
    @Override
    public void observerRRStopRecording() {}
    @Override
    public void observerRRStopRecordingSuccess() {}
    @Override
    public void observerRRSelectMediaType(MediaUtils.MediaType mediaType) {}
    @Override
    public void observerRRSelectMediaTypeSuccess(MediaUtils.MediaType mediaType) {}
    @Override
    public void observerRRSlaveOn(MediaUtils.MediaType mediaType) {}
    @Override
    public void observerRRSlaveOff() {}
    @Override
    public void observerRRSlaveCancelled() {}
    @Override
    public void observerRRMasterOn() {}
    @Override
    public void observerRRMasterOff() {}
    @Override
    public void observerRecordStatusChanged() {}
    @Override
    public void observerVolumesChanged() {}
    @Override
    public void observerVersionsUpdated() {}
    @Override
    public void observerGoogleSignInChanged(boolean enabled) {}

    //endregion

    public void googleSigninUpdated() {}

    /**
     * Walks the tree depth first, the view before its children, and keeps only views that
     * isViewClickable accepts; the given view itself is included when it qualifies. Each recursive
     * result is already filtered, and the outer filter keeps the same views.
     */
    protected List<View> getAllClickableChildren(View v) {
        List<View> listViewChilds = new ArrayList<>();

        if(!(v instanceof ViewGroup)) {
            listViewChilds.add(v);
        } else {
            ViewGroup vg = (ViewGroup)v;
            listViewChilds.add(v);
            for(int i=0; i<vg.getChildCount(); i++)
                listViewChilds.addAll(getAllClickableChildren(vg.getChildAt(i)));
        }

        ArrayList<View> arrayList = new ArrayList<>();

        for (View view : listViewChilds) {
            if(isViewClickable(view)) {
                arrayList.add(view);
            }
        }

        return arrayList;
    }

    /**
     * A view counts as clickable when its tag is a String equal to R.string.clickable, not when
     * View.isClickable is true. Views with no tag or a non-String tag are rejected.
     */
    private boolean isViewClickable(View view) {
        String clickable = ActivateApp.getAppString(R.string.clickable);
        if(view.getTag() instanceof String) {
            String tag = (String)view.getTag();
            if(TextUtils.equals(tag, clickable)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Animates to an absolute translation, so the opposite swipe returns the view to 0. Example:
     * with a screen width of 1080, LEFT moves to 0 when the arc is on the right and to -1080 when
     * it is on the left. The animation lasts 300 ms and speeds up.
     */
    protected void swipeArcView(View arcView, ViewGesture.Direction direction) {
        Integer to = null;
        ObjectAnimator objectAnimator = null;
        String translateAnimationType = null;
        boolean rightButtonArc = Prefs.getInstance().getRightButtonArc();

        switch ( direction ) {
            case LEFT:
                to = rightButtonArc ? 0 : -MainActivity.mScreenSize.x;
                translateAnimationType = "translationX";
                break;
            case UP:
                to = rightButtonArc ? -MainActivity.mScreenSize.y : 0;
                translateAnimationType = "translationY";
                break;
            case RIGHT:
                to = rightButtonArc ? MainActivity.mScreenSize.x : 0;
                translateAnimationType = "translationX";
                break;
            case DOWN:
                to = rightButtonArc ? 0 : MainActivity.mScreenSize.y;
                translateAnimationType = "translationY";
                break;
        }

        //Hide demo messages before swiping
        hideContentIfDemo();
        objectAnimator = ObjectAnimator.ofFloat(arcView, translateAnimationType, to);
        objectAnimator.setDuration(300);
        objectAnimator.setInterpolator(new AccelerateInterpolator());
        objectAnimator.start();
    }

    /**
     * Returns a pair of (anchor gravity, arc gravity) that put the anchor and the arc on opposite
     * edges. Example: in portrait with a right button arc, the anchor is CENTER_VERTICAL|RIGHT and
     * the arc is CENTER_VERTICAL|LEFT; in landscape the same setting gives TOP for the anchor and
     * BOTTOM for the arc. Every orientation other than landscape is treated as portrait.
     */
    protected Pair<Integer,Integer> getArcGravity() {
        Configuration configuration = ActivateApp.getAppResources().getConfiguration();
        boolean rightButtonArc = Prefs.getInstance().getRightButtonArc();
        int layoutAnchorGravity;
        int layoutArcGravity;
        if ( configuration.orientation != Configuration.ORIENTATION_LANDSCAPE ) {
            //Portrait
            layoutAnchorGravity = Gravity.CENTER_VERTICAL | (rightButtonArc ? Gravity.RIGHT : Gravity.LEFT);
            layoutArcGravity = Gravity.CENTER_VERTICAL | (rightButtonArc ? Gravity.LEFT : Gravity.RIGHT);
        } else {
            //Landscape
            layoutAnchorGravity = Gravity.CENTER_HORIZONTAL | (rightButtonArc ? Gravity.TOP : Gravity.BOTTOM);
            layoutArcGravity = Gravity.CENTER_HORIZONTAL | (rightButtonArc ? Gravity.BOTTOM : Gravity.TOP);
        }
        return new Pair<>(layoutAnchorGravity, layoutArcGravity);
    }

    /**
     * Default ignores the value; subclasses can override it.
     */
    public void setExtraInfo( Object info ) {
    }

    /**
     * The default applies the change at once, with no warning shown.
     */
    public void showSwitchWhileRecordingWarning(Runnable applyChangesRunnable){
        applyChangesRunnable.run();
    }

    /**
     * Default reports false.
     */
    public boolean onBackPressed(){
        return false;
    }
}
