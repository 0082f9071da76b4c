/*
 * A shared base activity for tabbed screens and Google Drive uploads. onCreate calls the abstract
 * initSharedVariables; mFragmentIds, the nav bar ids and mMapMessageIndexToRId must be set before
 * setupTabbedFragments and setTabForReal use them. setTabForReal deselects the old tab, selects
 * the new one, shows only its container and redraws the nav bar. Uploads go through a queue in
 * Prefs: entries are pushed, then popped and uploaded only while signed in and on Wi-Fi, and each
 * success pops the next, so the queue drains one file at a time. Connectivity broadcasts retry the
 * upload; location broadcasts call resume().
 */
package com.melnelia.sharedlib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.core.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;
import com.google.api.services.drive.DriveScopes;
import com.melnelia.sharedlib.google_drive.GoogleDriveUtils;
import com.melnelia.sharedlib.google_drive.UploadInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class MainActivity extends BaseActivity
{
    public static final int     REQUEST_AUTHORIZATION=6;
    private static final String TAG="MainActivity";
    protected 	static final int    REQUEST_BT_SETTINGS=4;
    public static Point         mScreenSize=new Point(0,0);
    protected 	static final int    REQUEST_GOOGLE_SIGN_IN=5;
    /**
     * Static; DeviceManager.isGoodRecordingDevice compares it against the no-record device list,
     * so it must be set before canRecord is asked.
     */
    public static String        mDeviceName;

    /**
     * These are the container ids for the tab fragments; each id is used both to find the view and
     * to find the fragment hosted in it.
     */
    protected int[]             mFragmentIds;
    protected int 	            mCurrentMessageIndex =BaseFragment.MESSAGE_INDEX_RECORD;				// current message shown
    /**
     * setTabForReal looks this id up inside every nav bar layout named in mMapMessageIndexToRId.
     */
    protected int    		    LAYOUT_NAV_BAR_SELECTED;				// Layout of navigation bar button shown while selected
    protected int     	        LAYOUT_NAV_BAR_UNSELECTED;				// Layout of navigation bar button shown while unselected
    private GoogleSignInClient  mGoogleSignInClient;
    private GoogleDriveUtils    mGoogleDriveUtils;
    /**
     * The key is a fragment messageIndex and the value is the id of that tab's nav bar layout;
     * only tabs listed here get their nav bar button updated.
     */
    protected               Map<Integer,Integer> mMapMessageIndexToRId =new HashMap<>(); // maps between message_index and corresponding RId

    // List of Views which house the different fragments, and references to those fragments
    protected List<Pair<View,BaseFragment>> mTabbedFragments=new ArrayList<>();			// all the tab fragments
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        initSharedVariables();
    }

    protected abstract void initSharedVariables();

    /**
     * Returns the first fragment whose messageIndex matches; pairs with no fragment are skipped,
     * and null means no tab has that index.
     */
    protected BaseFragment getFragmentByMessageIndex(int messageIndex)
    {
        for (Pair<View, BaseFragment> pair : mTabbedFragments)
        {
            BaseFragment fragment = pair.second;
            if (fragment != null && fragment.messageIndex==messageIndex) return fragment;
        }
        return null;
    }
    protected void setupTabbedFragments()
    {
        mTabbedFragments.clear();
        for (int id : mFragmentIds)
        {
            // The fragment is null when nothing is hosted under that id; getFragmentByMessageIndex
            // skips such pairs.
            Pair<View,BaseFragment> pair= new Pair<>(findViewById(id), (BaseFragment) getSupportFragmentManager().findFragmentById(id));
            mTabbedFragments.add(pair);
        }
    }

    public BaseFragment getCurrentFragment()
    {
        // If several fragments report being selected, the loop keeps the last one; null is
        // returned when none does.
        BaseFragment currentFragment=null;
        for (Pair<View, BaseFragment> pair : mTabbedFragments)
        {
            BaseFragment fragment = pair.second;
            if(fragment.isSelectedFragment()) currentFragment=fragment;
        }
        return currentFragment;
    }

    public abstract void setTab(final int tab);

    public abstract void setTab(final int tab,Object extraInfoObject);

    public abstract void changeTabs(TutorialEntry tutorialEntry);

    protected abstract void resume();

    public abstract void showNavBar(boolean show);

    private void showCurrentSelectedFragment(int currentMessageIndex)
    {
        for (Pair<View, BaseFragment> pair : mTabbedFragments)
        {
            View fragmentView= pair.first;
            BaseFragment fragment= pair.second;

            // Every container whose fragment has the given index is shown and all others become
            // GONE, taking no space; with index 2, only the containers of index-2 fragments stay
            // visible.
            int visibility=(fragment.messageIndex== currentMessageIndex) ? View.VISIBLE : View.GONE;
            fragmentView.setVisibility(visibility);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered here and unregistered in onPause, so broadcasts arrive only while the
        // activity is in front; unregisterReceiver throws for a receiver that is not registered,
        // so the two must stay paired.
        registerReceiver(mLocationStateChangedReceiver,
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        registerReceiver(mWiFiStateChangedReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        unregisterReceiver(mLocationStateChangedReceiver);
        unregisterReceiver(mWiFiStateChangedReceiver);
    }

    private BroadcastReceiver mWiFiStateChangedReceiver= new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null && intent.getAction() != null && intent.getAction().matches(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                Log.d(TAG, "onReceive: WiFi state changed");
                // googleDriveUpload checks sign-in and Wi-Fi itself, so a change that drops Wi-Fi
                // does nothing.
                googleDriveUpload();
            }
        }
    };

    private BroadcastReceiver mLocationStateChangedReceiver= new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent != null && intent.getAction() != null && intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION))
            {
                Log.d(TAG, "onReceive: location state changed");
                resume();
            }
        }
    };

    /**
     * Both branches release the GoogleSignIn UI lock. Observers learn whether a Drive helper came
     * of it.
     */
    protected void onRequestGoogleSigninResult(boolean resultOk,Intent data)
    {
        Log.d(TAG, "onRequestGoogleSigninResult: signedIn " + resultOk + " data "+data);
        if (resultOk)
        {
            // The Task returned from this call is always completed, no need to attach
            // a listener.
            Log.i(TAG, "onRequestGoogleSigninResult Signed in successfully.");
            // resultOk is overwritten with the account outcome, so a good activity result that
            // yields no account still shows the error toast.
            resultOk = handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data));
            Toast.makeText(getApplicationContext(), resultOk ? ActivateApp.getAppString(R.string.google_signin_toast_success)
                    : GoogleDriveUtils.getSigninErrorMsg(data), Toast.LENGTH_LONG).show();
            unlockUi(BaseActivity.LockUIType.GoogleSignIn);
        }
        else
        {
            Log.e(TAG, "onRequestGoogleSigninResult onActivityResult: Error signing in");
            unlockUi(BaseActivity.LockUIType.GoogleSignIn);
            Toast.makeText(getApplicationContext(),GoogleDriveUtils.getSigninErrorMsg(data), Toast.LENGTH_LONG).show();
        }

        ActivatorInterfaceObservers.notifyObservers(ActivatorInterfaceObservers.Method.GOOGLE_SIGNIN_CHANGED,resultOk);
    }

    /**
     * The Drive helper is replaced only when an account is returned, and true is returned. On
     * failure the previous helper, or null, is kept.
     */
    private boolean handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            if(account != null) {
                mGoogleDriveUtils = new GoogleDriveUtils(this, account);
            }
            Log.d(TAG, "handleSignInResult: success account: "+account);
            // A completed task with a null account gives false without an exception.
            return account != null;
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            Log.e(TAG, "signInResult:failed code=" + e.getStatusCode());
            return false;
        }
    }
    /**
     * This must run before googleDriveSignIn, which uses the client built here. A user already
     * signed in gets a Drive helper at once, and a queued upload is started without asking again.
     */
    protected void onCreateGoogleSignin()
    {
        // configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);

        // Check for existing Google Sign In account, if the user is already signed in
        // the GoogleSignInAccount will be non-null.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);

        if(account != null) {
            mGoogleDriveUtils = new GoogleDriveUtils(this, account);
            googleDriveUpload();
        }
    }

    private void googleDriveUpload()
    {
        // If either check fails, entries stay in the Prefs queue until a later connectivity change
        // or upload request retries.
        if(isGoogleDriveSignedIn() && GoogleDriveUtils.wifiOnAndConnected(this))
        {
            Log.d(TAG, "googleDriveUpload: ");
            Prefs prefs = Prefs.getInstance();
            // Only one entry is popped; the rest follow one by one from googleDriveUploadOk.
            mGoogleDriveUtils.uploadFile(prefs.popUploadQ());
        }
    }

    public abstract void deleteMediaFiles();

    /**
     * The Record tab's sound source: the base's Bluetooth audio, or the phone's own mic.
     */
    public abstract MicrophoneSupport.IMicrophone createMicrophone(boolean bluetoothAudio);

    public abstract ViewGroup getTopView();

    public final boolean isGoogleDriveSignedIn()
    {
        return (null != mGoogleDriveUtils);
    }

    public final void googleDriveUploadOk(UploadInfo upload)
    {
        Log.d(TAG, "googleDriveUploadOk: " + upload);
        Prefs prefs= Prefs.getInstance();
        // The finished upload is recorded for deletion before deleteMediaFiles is called.
        prefs.addFileToDelete(upload);
        deleteMediaFiles();
        UploadInfo uploadInfoNext = prefs.popUploadQ();
        // This continues the chain only for a present entry with a non-empty path; an entry with
        // an empty path has already been popped, so it is dropped and the chain stops.
        if (null != uploadInfoNext && !TextUtils.isEmpty(uploadInfoNext.file.getAbsolutePath()))
        {
            mGoogleDriveUtils.uploadFile(uploadInfoNext);
        }
    }

    public void googleDriveUploadFail(UploadInfo upload)
    {
        // A failed upload goes back on the queue only while its file still exists.
        if (null != upload && null != upload.file && upload.file.exists())
        {
            Prefs.getInstance().pushUploadQ(upload);
        }
    }

    public final void googleDriveSignIn(boolean signIn)
    {
        Log.d(TAG, "googleDriveSignIn: " + signIn);
        if (signIn)
        {
            // The result comes back under request code REQUEST_GOOGLE_SIGN_IN.
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, REQUEST_GOOGLE_SIGN_IN);
        }
        else
        {
            mGoogleSignInClient.signOut();
            // Dropping the helper makes isGoogleDriveSignedIn false, which stops further uploads
            // in googleDriveUpload.
            mGoogleDriveUtils=null;
        }
    }

    public final void googleDriveSetupUpload(final String filePath, final MediaUtils.MediaType type)
    {
        // This is posted to the UI thread, so the queue push and upload start happen there even
        // when the caller is on another thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                UploadInfo upload=new UploadInfo(filePath,type);
                Prefs.getInstance().pushUploadQ(upload);
                googleDriveUpload();

            }
        });
    }

    public abstract void startBtWalkthrough();
    public abstract boolean isBtWalkthroughInProgress();
    public abstract void stopBanner();
    public abstract void showBanner();
    public abstract void hideBanner();
    public abstract void closeBanner();

    @Override
    public void observerConfigurationChanged()
    {

    }
    protected final void setTabForReal(final int tab, Object extraObject)
    {
        // The old tab is deselected before the new one is looked up. If the new tab is not found,
        // the old one stays deselected and mCurrentMessageIndex and the visible container are
        // unchanged, but the nav bar below is still redrawn.
        BaseFragment fragment= getFragmentByMessageIndex(mCurrentMessageIndex);
        if (fragment != null) fragment.onFragmentSelectionChange(false);
        fragment= getFragmentByMessageIndex(tab);
        if (fragment != null)
        {
            fragment.setExtraInfo(extraObject);
            fragment.onFragmentSelectionChange(true);
            mCurrentMessageIndex = tab;
            showCurrentSelectedFragment(tab);
        }

        // now set the nav bar
        for(int indexTab: mMapMessageIndexToRId.keySet()) {
            boolean selected=(tab==indexTab);
            View navBarLayout=findViewById(mMapMessageIndexToRId.get(indexTab));
            // Exactly one of the two sub-layouts in each mapped button is visible; switching to
            // tab 3 shows the selected layout in tab 3's button and the unselected one in every
            // other button.
            navBarLayout.findViewById(LAYOUT_NAV_BAR_SELECTED).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
            navBarLayout.findViewById(LAYOUT_NAV_BAR_UNSELECTED).setVisibility(selected ? View.INVISIBLE : View.VISIBLE);
        }

        // The nav bar is hidden only for the registration tab and its overlay.
        boolean showNavBar=(BaseFragment.MESSAGE_INDEX_REGISTRATION!=tab&&BaseFragment.MESSAGE_INDEX_REGISTRATION_OVERLAY!=tab);

        showNavBar(showNavBar);
    }
}
