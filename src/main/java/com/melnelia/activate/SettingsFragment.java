/*
 * Shows the device and app settings screen. It loads state from the activator manager singletons
 * and Prefs into switches and radio groups in update(), and each listener sends a user change back
 * to the manager or Prefs. The flag mOkToListen gates those listeners. It is true only while the
 * fragment is selected, and it is saved, cleared and restored around each programmatic refresh so
 * that setChecked calls are not sent back as commands. Observer callbacks, registered from onStart
 * to onStop, re-run the refresh on the UI thread, and mShowingDialog keeps the versions and
 * troubleshooting dialogs from stacking.
 */
package com.melnelia.activate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.melnelia.sharedlib.ActivateApp;
import com.melnelia.sharedlib.ActivatorCommands;
import com.melnelia.sharedlib.ActivatorInterfaceObservers;
import com.melnelia.sharedlib.ActivatorManager;
import com.melnelia.sharedlib.BaseActivity;
import com.melnelia.sharedlib.BaseFragment;
import com.melnelia.sharedlib.BlueToothAudioHeadset;
import com.melnelia.sharedlib.DeviceManager;
import com.melnelia.sharedlib.MainActivity;
import com.melnelia.sharedlib.NoMicDialogFragment;
import com.melnelia.sharedlib.OkCancelListener;
import com.melnelia.sharedlib.Prefs;
import com.melnelia.sharedlib.google_drive.GoogleDriveUtils;
import com.melnelia.sharedlib.support.Utils;
import com.melnelia.sharedlib.types.FcSixPodVersionNumber;

import java.util.List;

/**
 * Registers itself with ActivatorInterfaceObservers in onStart, so the observer overrides near the
 * end only fire between onStart and onStop.
 */
public class SettingsFragment extends BaseFragment {
    public static final String TAG = "SettingsFragment";

    /**
     * Set true when the troubleshooting or versions dialog opens and cleared by that dialog's
     * dismiss listener. While it is true, both show methods return at once, so a double tap cannot
     * open a second dialog. The reset and unpair dialogs do not use it.
     */
    private boolean mShowingDialog = false;


    //member variables
    private Switch googleDriveSwitch;
    /**
     * Shown only while the Google Drive switch is on; updateGoogleOptions sets its visibility and
     * selection.
     */
    private RadioGroup keepLastRadioGroup;
    private Switch teacherCallSwitch;
    private Switch t2tSwitch;
    private Switch sleepModeSwitch;
    private Switch inputPrioritySwitch;
    /**
     * Checked button rb_right maps to Prefs right-button-arc true; any other checked id maps to
     * false.
     */
    private RadioGroup orientationRadioGroup;
    /**
     * Checked button rb_3_1 maps to version V31; any other checked id maps to V32.
     */
    private RadioGroup sixPodRadioGroup;
    private Switch whisperModeSwitch;
    private Switch teacherTrackerSwitch;
    private Switch recordOutSwitch;
    private Switch powerLockSwitch;
    private Switch RREnabledSwitch;
    /**
     * Its buttons are enabled and shown at full alpha only while record-out is on; otherwise
     * update() disables them and dims them.
     */
    private RadioGroup recordOutLevelGroup;
    private Button mButtonPair;
    private View mButtonTutorial;
    private TextView btAudioStationId;
    private TextView btAudioMode;
    private Switch m1ExtMicDetectionSwitch;
    private Switch m2ExtMicDetectionSwitch;
    private View layoutTutorial;
    private TextView tvBtTroubleshooting;

    /**
     * Starts false and takes the selection state in onFragmentSelectionChange. Every switch and
     * radio listener here, except the six-pod group, does nothing while it is false.
     */
    private boolean mOkToListen;
    /**
     * Shows the signed-in Google account email; googleSigninUpdated hides it when the email is
     * empty.
     */
    private TextView mTvAccountEmail;

    /**
     * Runs before onCreateView, so idToTag is complete before any listener looks up a tag. The
     * numbers are the tags later passed to showDemoContentForElement. Both record-out views share
     * tag 8013.
     */
    public SettingsFragment() {
        messageIndex = MESSAGE_INDEX_SETTINGS;
        idToTag.put(R.id.teacher_tracker, 8011);
        idToTag.put(R.id.whisper_mode, 8010);
        idToTag.put(R.id.switch_teacher_to_teacher, 8002);
        idToTag.put(R.id.switch_teacher_call, 8005);
        idToTag.put(R.id.switch_power_lock, 8023);
        idToTag.put(R.id.switch_remote_recording, 8026);
        idToTag.put(R.id.rb_group_orientation, 8006);
        idToTag.put(R.id.switch_sleep_mode, 8003);
        idToTag.put(R.id.switch_input_priority, 8004);
        idToTag.put(R.id.switch_record_out, 8013);
        idToTag.put(R.id.rb_group_record_out, 8013);
        idToTag.put(R.id.button_register, 8008);
        idToTag.put(R.id.button_reset_default, 8009);
        idToTag.put(R.id.button_pair_activate_audio, 8025);
        idToTag.put(R.id.settings_button_unpair, 8021);
        idToTag.put(R.id.button_site_link, 8888);
        idToTag.put(R.id.switch_google_drive, 8024);
        idToTag.put(R.id.rb_keep_last_one, 8017);
        idToTag.put(R.id.rb_keep_last_ten, 8018);
        idToTag.put(R.id.rb_group_keep_last, 8027);
        // Built once here, after every idToTag entry has been put.
        tagToId = Utils.constructInverseMap(idToTag);
    }


    //onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        super.initLayoutElements(rootView);

        setDarkMode();

        t2tSwitch = (Switch) rootView.findViewById(R.id.switch_teacher_to_teacher);
        sleepModeSwitch = (Switch) rootView.findViewById(R.id.switch_sleep_mode);
        googleDriveSwitch = (Switch) rootView.findViewById(R.id.switch_google_drive);
        keepLastRadioGroup = (RadioGroup) rootView.findViewById(R.id.rb_group_keep_last);
        inputPrioritySwitch = (Switch) rootView.findViewById(R.id.switch_input_priority);
        teacherCallSwitch = (Switch) rootView.findViewById(R.id.switch_teacher_call);
        orientationRadioGroup = (RadioGroup) rootView.findViewById(R.id.rb_group_orientation);
        sixPodRadioGroup = (RadioGroup) rootView.findViewById(R.id.rb_group_sixpod);
        whisperModeSwitch = (Switch) rootView.findViewById(R.id.whisper_mode);
        teacherTrackerSwitch = (Switch) rootView.findViewById(R.id.teacher_tracker);
        recordOutSwitch = (Switch) rootView.findViewById(R.id.switch_record_out);
        recordOutLevelGroup = (RadioGroup) rootView.findViewById(R.id.rb_group_record_out);
        powerLockSwitch = (Switch) rootView.findViewById(R.id.switch_power_lock);
        RREnabledSwitch = (Switch) rootView.findViewById(R.id.switch_remote_recording);
        layoutTutorial = rootView.findViewById(R.id.layout_tutorial);
        btAudioStationId = (TextView) rootView.findViewById(R.id.text_view_station_id);
        btAudioMode = (TextView) rootView.findViewById(R.id.text_view_bt_audio_mode);
        m1ExtMicDetectionSwitch = (Switch) rootView.findViewById(R.id.switch_m1_ext_mic_detection);
        m2ExtMicDetectionSwitch = (Switch) rootView.findViewById(R.id.switch_m2_ext_mic_detection);

	    // Attached before mOkToListen becomes true, so early checks on this group do not write
	    // Prefs or delete media files.
	    keepLastRadioGroup.setOnCheckedChangeListener(mGroupKeepLastListener);



        // Ignored while tutorial mode is on. The cast means the host activity must be an
        // ActivateMainActivity.
        rootView.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads tutorial mode from ActivatorManager, while the tutorial button path reads
                // it from the Dandelion manager instance.
                if (!ActivatorManager.getInstance().isTutorialModeOn()) {
                    hideContent();
                    ((ActivateMainActivity)getActivity()).showRegistration(true);
                }
            }
        });

        mButtonTutorial = rootView.findViewById(R.id.button_tutorial);

        // On the Dandelion variant the tutorial row is hidden, the device label and register
        // button are renamed, and the tutorial button gets no click listener at all.
        // updateVisibility also keeps layoutTutorial hidden for this variant.
        if (DandelionActivateActivatorManager.Companion.getInstance().isDandelion()) {
            layoutTutorial.setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.tvDevicesLabel)).setText(R.string.pods);
            ((Button) rootView.findViewById(R.id.button_register)).setText(R.string.pair);
        } else {
            mButtonTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startTutorial();
                }
            });
        }

        // Listener fields like this one are set by their initializers when the fragment is
        // constructed, so they are already non-null here.
        rootView.findViewById(R.id.settings_button_unpair).setOnClickListener(unpairClickListener);

        rootView.findViewById(R.id.button_reset_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetDefault();
            }
        });

        mButtonPair = (Button) rootView.findViewById(R.id.button_pair_activate_audio);
        mButtonPair.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pairActivateAudio();
            }
        });

        rootView.findViewById(R.id.button_site_link).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goToWebsite();
            }
        });

        // Tapping the version label opens the versions dialog.
        rootView.findViewById(R.id.text_view_version).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showVersions();
            }
        });

        // Kept as a field because updateVisibility hides it in demo mode.
        tvBtTroubleshooting = (TextView) rootView.findViewById(R.id.text_view_bt_troubleshooting);
        tvBtTroubleshooting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBluetoothTroubleshooting();
            }
        });



        // Each listener is attached now but stays inert until the fragment is selected and
        // mOkToListen turns true.
        t2tSwitch.setOnCheckedChangeListener(switchListenerTeacherToTeacher);
        sleepModeSwitch.setOnCheckedChangeListener(switchListenerSleepMode);
        googleDriveSwitch.setOnCheckedChangeListener(switchListenerGoogleDrive);
        inputPrioritySwitch.setOnCheckedChangeListener(switchListenerInputPriority);
        teacherCallSwitch.setOnCheckedChangeListener(switchListenerTeacherCall);
	    whisperModeSwitch.setOnCheckedChangeListener(switchListenerWhisperMode);
	    teacherTrackerSwitch.setOnCheckedChangeListener(switchListenerTeacherTracker);
	    powerLockSwitch.setOnCheckedChangeListener(switchListenerPowerLock);
	    RREnabledSwitch.setOnCheckedChangeListener(switchListenerRREnabled);
	    recordOutSwitch.setOnCheckedChangeListener(switchListenerRecordOut);
	    recordOutLevelGroup.setOnCheckedChangeListener(radioGroupListenerRecordOutLevel);
        m1ExtMicDetectionSwitch.setOnCheckedChangeListener(switchListenerM1ExtMicDectection);
        m2ExtMicDetectionSwitch.setOnCheckedChangeListener(switchListenerM2ExtMicDectection);

        orientationRadioGroup.setOnCheckedChangeListener(radioGroupListenerOrient);

        // Unlike the other listeners, this one is not gated by mOkToListen, so the check() call in
        // update() also reaches it. Because update() picks the button from the stored value, the
        // value written back is the same one it read. For example, a stored V32 checks rb_3_2, and
        // the listener writes V32 again.
        sixPodRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                Prefs.getInstance().setSixPodVersionNumber(checkedId == R.id.rb_3_1 ? FcSixPodVersionNumber.V31 : FcSixPodVersionNumber.V32);
            }
        });

        // Sets up the shared banner with the settings title.
        initBanner(rootView, true, R.string.menu_settings);

        ((TextView) rootView.findViewById(R.id.text_view_version)).setText(ActivateApp.getAppString(R.string.app_version, "2.2.0"));
        // Filled later by googleSigninUpdated, not here.
        mTvAccountEmail = (TextView) rootView.findViewById(R.id.text_view_account_email);

        return rootView;
    }

    //--------------------------------------------------------------
    //	Show Bluetooth Troubleshooting
    //--------------------------------------------------------------
    private void showBluetoothTroubleshooting() {
        // Returns silently if another guarded dialog is already open.
        if (!mShowingDialog) {
            mShowingDialog = true;

            // Read once and captured as final, so the positive button flips the mode that was
            // shown when the dialog opened. Example: normal is true, the button stores false, and
            // the toast names the in-communication mode.
            final boolean btModeNormal = Prefs.getInstance().getBtModeNormal(); 																						// get BT mode
            // The body text gets the name of the current mode inserted into it.
            String body = ActivateApp.getAppString(R.string.bt_troubleshooting_body,
                    ActivateApp.getAppString(btModeNormal ? R.string.bt_mode_normal : R.string.bt_mode_in_communication));		// replace token with correct BT mode

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.bluetooth_troubleshooting);
            builder.setMessage(body);

            builder.setPositiveButton(R.string.bt_mode_switch, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Prefs.getInstance().setBtModeNormal(!btModeNormal);

                    // Uses the flipped value, so the toast names the mode just stored, not the old
                    // one.
                    String mode = ActivateApp.getAppString(!btModeNormal ? R.string.bt_mode_normal : R.string.bt_mode_in_communication);
                    String body = ActivateApp.getAppString(R.string.bt_mode_set_to, mode);
                    Toast.makeText(ActivateApp.getAppContext(), body, Toast.LENGTH_SHORT).show();
                }
            });

            // A null listener means cancel only dismisses. The dismiss listener below still clears
            // the flag.
            builder.setNegativeButton(R.string.cancel, null);

            // A dismiss fires for either button and also for back or outside taps, so every close
            // path re-arms the guard.
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    mShowingDialog = false;
                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void showVersions() {
        // Needs an attached activity because it uses the activity's layout inflater and dialog
        // context.
        if (!mShowingDialog && getActivity() != null) {
            mShowingDialog = true;

            ActivatorManager activatorManager = ActivatorManager.getInstance();

            StringBuilder sb = new StringBuilder();

            // In demo mode the hardware lines are skipped, so the text holds only the device name,
            // app version and OS lines.
            if (!activatorManager.isDemoModeOn()) {
                String baseVersion = activatorManager.getBaseVersion();
                String mic1Version = activatorManager.getMic1Version();
                String mic2Version = activatorManager.getMic2Version();
                String activatorVersion = activatorManager.getActivatorVersion();
                // One entry per pod slot; an empty slot is null.
                String[] podVersions = activatorManager.getPodVersion();

                sb.append(ActivateApp.getAppString(R.string.version, baseVersion, mic1Version, mic2Version, activatorVersion)).append("\n");

                // Pods are numbered by array index plus one, and null slots are skipped without
                // renumbering. Example: {"a", null, "c"} gives lines for pods 1 and 3.
                for (int i = 0; i < podVersions.length; i++) {
                    String podVersion = podVersions[i];

                    if (podVersion != null) {
                        sb.append(ActivateApp.getAppString(R.string.pod_version, i + 1, podVersion)).append("\n");
                    }
                }

                // Station id is appended after all pod lines.
                sb.append(ActivateApp.getAppString(R.string.activate_station_id, activatorManager.getStationId())).append("\n");
            }

            sb.append(ActivateApp.getAppString(R.string.device_name, MainActivity.mDeviceName)).append("\n");
            // The app version and hash are fixed text here.
            sb.append(ActivateApp.getAppString(R.string.version_with_hash, "2.2.0", "ada41be5")).append("\n");
            sb.append(ActivateApp.getAppString(R.string.os_version, Build.VERSION.RELEASE, Build.VERSION.SDK_INT)).append("\n");

            LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = li.inflate(R.layout.dialog_version_info, null);

            TextView textViewVersions = (TextView)view.findViewById(R.id.text_view_dialog_versions);

            // Final so the share button sends exactly the text built when the dialog opened.
            final String versions = sb.toString();
            textViewVersions.setText(versions);

            TextView textViewClip = (TextView)view.findViewById(R.id.text_view_copy);
            textViewClip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shares the version text as plain text through the system chooser, using the
                    // versions title as the subject.
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, ActivateApp.getAppString(R.string.versions_clip_title));
                    sendIntent.putExtra(Intent.EXTRA_TEXT, versions);
                    startActivity(Intent.createChooser(sendIntent, "Shearing Option"));
                }
            });

            TextView textViewLink = (TextView)view.findViewById(R.id.text_view_dialog_link);
            // LinkMovementMethod makes the links in this text tappable.
            textViewLink.setMovementMethod(LinkMovementMethod.getInstance());

            // The dismiss listener clears mShowingDialog whether the user taps OK or closes the
            // dialog another way.
            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.version_title)
                    .setPositiveButton(R.string.ok, null)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            mShowingDialog = false;
                        }
                    })
                    .setView(view)
                    .create();

            alertDialog.show();
        }
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume: ");
        // Calls update() after the base class resumes, so the views show current manager and Prefs
        // state each time the fragment returns.
        super.onResume();
        update();
    }

    // Google Drive sign-in is not available in demo mode
    private boolean isGoogleDriveAllowed(){
        // Only demo mode blocks it; there is no other condition.
        ActivatorManager activatorManager = ActivatorManager.getInstance();
        return !activatorManager.isDemoModeOn();
    }

    /**
     * Does nothing while a tutorial is already running.
     */
    private void startTutorial() {
        DandelionActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();
        if (!activatorManager.isTutorialModeOn()) {
            boolean demoModeOn = activatorManager.isDemoModeOn();

            // If the microphone is in the base outside demo mode, a dialog is shown first. Its OK
            // calls this method again, which re-checks micInBase, so the dialog reappears until
            // the microphone is out.
            if (activatorManager.micInBase && !demoModeOn) {
                NoMicDialogFragment dlg = NoMicDialogFragment.newTutorialInstance(new OkCancelListener() {
                    @Override
                    public void OnOk() {
                        startTutorial();
                    }

                    @Override
                    public void OnCancel() {
                    }
                });
                // Uses the fragment manager that getFragmentManager returns for this fragment.
                dlg.show(getFragmentManager(), "dialog");
            } else if (getActivity() != null) {
                ((ActivateMainActivity) getActivity()).startTutorial();
            }
        }
    }

    /**
     * The same pattern is used by the other simple switches: when gated on, send the new value to
     * the manager, then pass this view's tag from idToTag to showDemoContentForElement.
     */
    protected CompoundButton.OnCheckedChangeListener switchListenerTeacherCall = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mOkToListen) {
                ActivatorManager activatorManager = ActivatorManager.getInstance();
                activatorManager.setTeacherCall(isChecked);
                showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener switchListenerTeacherToTeacher = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mOkToListen) {
                ActivatorManager activatorManager = ActivatorManager.getInstance();
                activatorManager.setTeacherToTeacher(isChecked);
                showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener switchListenerSleepMode = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mOkToListen) {
                ActivatorManager activatorManager = ActivatorManager.getInstance();
                activatorManager.setSleepMode(isChecked);
                showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));
            }
        }
    };

    /**
     * Handles both directions: turning the switch on locks the UI while sign-in runs, and turning
     * it off passes false to googleDriveSignIn. In demo mode no sign-in call is made, but the
     * keep-last options still follow the switch state through updateGoogleOptions.
     */
    protected CompoundButton.OnCheckedChangeListener switchListenerGoogleDrive = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mOkToListen) {
                MainActivity mainActivity = (MainActivity) getActivity();

                if (mainActivity != null) {
                    Log.d(TAG, "switchListenerGoogleDrive onCheckedChanged isChecked: " + isChecked);
                    if(isGoogleDriveAllowed()) {
                        if (isChecked) {
                            mainActivity.lockUi(BaseActivity.LockUIType.GoogleSignIn, mainActivity.getString(R.string.waiting_for_google_title), mainActivity.getString(R.string.waiting_for_google_touch));
                        }
                        // Called for both true and false after the optional UI lock.
                        mainActivity.googleDriveSignIn(isChecked);

                    }

                    // Shows or hides the keep-last group to match the switch, and refreshes the
                    // email label.
                    updateGoogleOptions();
                    showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));
                }
            }
        }
    };

    /**
     * Asks for confirmation first; nothing is reset if the user taps no.
     */
    private void resetDefault() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.popup_theme);
        builder.setMessage(R.string.message_reset_settings);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Prefs prefs = Prefs.getInstance();
                // Resetting right-button-arc to false makes orientation go back to left.
                prefs.setRightButtonArc(false);

                // Marks the walkthrough as shown but clears do-not-show-again, so the walkthrough
                // can be offered again.
                prefs.setHasBtWalkthroughBeenShown();
                prefs.setBtWalkthroughDontShowAgain(false);


                ActivatorManager activatorManager = ActivatorManager.getInstance();
                // Device settings are reset through the manager.
                activatorManager.setDefaults();
            }
        });

        builder.setNegativeButton(android.R.string.no, null);
        builder.show();
    }

    private void pairActivateAudio() {
        // In demo mode it shows the demo content for the pair button instead of starting the
        // Bluetooth walkthrough.
        if (ActivatorManager.getInstance().isDemoModeOn()) {
            showDemoContentForElement(mButtonPair, idToTag.get(mButtonPair.getId()));
        } else {
            ((MainActivity) getActivity()).startBtWalkthrough();
        }
    }

    //--------------------------------------------------------------
    //	googleSigninUpdated
    //--------------------------------------------------------------
    @Override
    public void googleSigninUpdated() {
        // Starts empty, so the label is hidden when the fragment has no activity.
        String accountName = "";

        if (getActivity() != null) {
            accountName = GoogleDriveUtils.getUserAccountEmail(getActivity());
        }

        mTvAccountEmail.setText(accountName);
        // TextUtils.isEmpty treats null and "" alike, so either one hides the label.
        mTvAccountEmail.setVisibility(TextUtils.isEmpty(accountName) ? View.GONE : View.VISIBLE);
    }

    //goToWebsite
    //called when the website link is pressed. opens the browser with the company site
    private void goToWebsite() {
        Uri uri = Uri.parse("http://www.vendor.example");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no app can open the link, and then nothing is started
        // instead of throwing ActivityNotFoundException.
        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
            getActivity().startActivity(intent);
        }
    }

    @Override
    public void onStart() {
        Utils.debugUI(TAG, "SettingFrag:onStart visible:%s", Boolean.toString(getUserVisibleHint()));
        super.onStart();
        // Paired with the removal in onStop, so observer callbacks stop once the fragment is no
        // longer started.
        ActivatorInterfaceObservers.addObserver(this);
    }

    @Override
    public void onStop() {
        Utils.debugUI(TAG, "SettingFrag:onStop visible:%s", Boolean.toString(getUserVisibleHint()));
        // Removed before super.onStop, so no callback runs after the fragment has stopped.
        ActivatorInterfaceObservers.removeObserver(this);
        super.onStop();
    }

    @Override
    public void observerRecordStatusChanged() {
        // The headset icon is a view, so the work is posted to the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initHeadsetIconVisibility();
            }
        });
    }

    /**
     * This method is called when the visibility of the fragment is changed.
     *
     * @param selected
     *      Indicates that whether the fragment is selected (visible).
     */
    @Override
    public void onFragmentSelectionChange(boolean selected) {
        // Refreshes the headset icon, pair button and tutorial button before mOkToListen changes.
        // Deselecting sets the flag false, so listeners stay inert while the page is hidden.
        Utils.debugUI(TAG, "SettingFrag:onFragmentSelectionChange selected:%s", Boolean.toString(selected));
        super.onFragmentSelectionChange(selected);


        if (selected) {
            initHeadsetIconVisibility();
            setPairButtonVisibility();
            enableTutorialButton();
        }

        // Set after the refresh calls above.
        mOkToListen = selected;
    }

    /**
     * The button is enabled only when at least one pod is active. An empty list disables it.
     */
    private void enableTutorialButton() {
    	List<Integer> activePods = ActivatorManager.getInstance().getActivePodNumbers();

        // Called on selection and again whenever the registered pods change.
        mButtonTutorial.setEnabled(!activePods.isEmpty());
    }

	/**
	 * Only sent to the manager when gated on. update() shows this switch only for certain base
	 * types and models.
	 */
	protected CompoundButton.OnCheckedChangeListener switchListenerInputPriority = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mOkToListen) {
                ActivatorManager activatorManager = ActivatorManager.getInstance();
                activatorManager.setInputPriority(isChecked);
                showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));

			}
        }
    };
	
	// stores the keep-last choice and deletes media files on every change
	protected RadioGroup.OnCheckedChangeListener mGroupKeepLastListener = new RadioGroup.OnCheckedChangeListener() {
		 // rb_keep_last_ten stores true and any other id stores false. The host activity must be a
		 // MainActivity.
		 public void onCheckedChanged(RadioGroup group, int checkedId) {
			 if (mOkToListen) {
				 Prefs prefs = Prefs.getInstance();
				 prefs.setKeepLastTen(checkedId == R.id.rb_keep_last_ten);
				 MainActivity activity = (MainActivity) getActivity();
				 activity.deleteMediaFiles();

                 // Any id other than rb_keep_last_one selects the keep-last-ten tag, so the demo
                 // content uses 8017 or 8018.
                 Integer keepLastId = (R.id.rb_keep_last_one == checkedId) ? R.id.rb_keep_last_one : R.id.rb_keep_last_ten;
                 showDemoContentForElement(group, idToTag.get(keepLastId));
			 }

		 }
	};

	protected CompoundButton.OnCheckedChangeListener switchListenerWhisperMode = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mOkToListen) {
	            // Reads the switch directly, which gives the same value as isChecked.
	            boolean enable = whisperModeSwitch.isChecked();
	            // Whisper is written through ActivatorManager, while RR is read and cleared
	            // through the Dandelion manager instance.
	            DandelionActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();
	            ActivatorManager.getInstance().setWhisperModeEnabled(enable);
                showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));

	            // Turning whisper on also turns RR off; switchListenerRREnabled does the reverse,
	            // so the two are never left on together from here. The teacher-tracker switch is
	            // only re-enabled or disabled in update().
	            if (enable && activatorManager.getRREnabled()) {
					activatorManager.setRREnabled(false);
				}
			}
        }
    };

	protected CompoundButton.OnCheckedChangeListener switchListenerTeacherTracker = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mOkToListen) {
	            boolean setting = teacherTrackerSwitch.isChecked();
	            DandelionActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();
	            // A command is sent only when the switch differs from the manager's value; the
	            // demo content is shown either way.
	            if (setting != activatorManager.getTeacherTracker()) {
	                ActivatorManager.getInstance().setTeacherTracker(setting);
	            }
                showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));
			}
        }
    };

	protected CompoundButton.OnCheckedChangeListener switchListenerRecordOut = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mOkToListen) {
	            boolean setting = recordOutSwitch.isChecked();
	            DandelionActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();
	            // Same compare-then-set pattern. The record-out level buttons are only re-enabled
	            // or dimmed in update().
	            if (setting != activatorManager.getRecordOut()) {
	                ActivatorManager.getInstance().setBaseRecordOut(setting);
	            }
                showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));
			}
        }
    };

	protected CompoundButton.OnCheckedChangeListener switchListenerPowerLock = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (mOkToListen) {
	            boolean setting = powerLockSwitch.isChecked();
	            DandelionActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();
	            // Sent only when the switch differs from the stored power-lock value.
	            if (setting != activatorManager.getMiniPodPowerLock()) {
	                ActivatorManager.getInstance().setMiniPodPowerLock(setting);
	            }
                showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));
			}
        }
    };

    protected CompoundButton.OnCheckedChangeListener switchListenerRREnabled = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mOkToListen) {
                boolean enabled = RREnabledSwitch.isChecked();
                // Declared as ActivateActivatorManager but holds the Dandelion instance, so reads
                // and writes go to one object.
                ActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();
                if (enabled != activatorManager.getRREnabled()) {
                    activatorManager.setRREnabled(enabled);
                }
                showDemoContentForElement(buttonView, idToTag.get(buttonView.getId()));

                // Turning RR on clears whisper mode, which mirrors switchListenerWhisperMode.
                if (enabled && activatorManager.getWhisperModeEnabled()) {
                    activatorManager.setWhisperModeEnabled(false);
                }
            }
        }
    };

    /**
     * Unlike the other switches, the two external-mic switches show no demo content. update()
     * shows them only on the Dandelion variant.
     */
    protected CompoundButton.OnCheckedChangeListener switchListenerM1ExtMicDectection = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mOkToListen) {
                ActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();

                // Sent only when the switch differs from the stored detection value.
                if (isChecked != activatorManager.getFm1ExtMicDetections()) {
                    activatorManager.setFm1ExtMicDetection(isChecked);
                }
            }
        }
    };

    protected CompoundButton.OnCheckedChangeListener switchListenerM2ExtMicDectection = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (mOkToListen) {
                ActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();

                // Same rule for microphone 2.
                if (isChecked != activatorManager.getFm2ExtMicDetections()) {
                    activatorManager.setFm2ExtMicDetection(isChecked);
                }
            }
        }
    };

	/**
	 * Maps mic_level to line false and line_level to true. Each write is sent only when it changes
	 * the stored value.
	 */
	protected RadioGroup.OnCheckedChangeListener radioGroupListenerRecordOutLevel = new RadioGroup.OnCheckedChangeListener() {
		 public void onCheckedChanged(RadioGroup group, int checkedId) {
			if (mOkToListen) {

				// Looks up the newly checked child and acts only if it reports itself as checked.
				RadioButton selectedButton = (RadioButton) group.findViewById(checkedId);

				boolean selected = selectedButton.isChecked();

				if (selected) {
					if (checkedId == R.id.mic_level) {
						if (DandelionActivateActivatorManager.Companion.getInstance().getRecordOutLine()) {
                            DandelionActivateActivatorManager.Companion.getInstance().setBaseRecordOutLine(false);
						}
					} else if (checkedId == R.id.line_level) {
						if (!DandelionActivateActivatorManager.Companion.getInstance().getRecordOutLine()) {
                            DandelionActivateActivatorManager.Companion.getInstance().setBaseRecordOutLine(true);
						}
					}
				}
			}
		}
	};

	/**
	 * Uses the group's own tag for the demo content, whichever button was chosen.
	 */
	protected RadioGroup.OnCheckedChangeListener radioGroupListenerOrient = new RadioGroup.OnCheckedChangeListener() {
		 public void onCheckedChanged(RadioGroup group, int checkedId) {
			 if (mOkToListen) {
	            Prefs prefs = Prefs.getInstance();
	            prefs.setRightButtonArc(checkedId == R.id.rb_right);
                showDemoContentForElement(group, idToTag.get(R.id.rb_group_orientation));
			 }
		 }
	};

    /**
     * Needs an attached activity. The confirmation dialog appears only outside demo and tutorial
     * modes, but the demo content for this button is shown in every case.
     */
    protected View.OnClickListener unpairClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                ActivatorManager manager = ActivatorManager.getInstance();
                boolean tutorialModeOn = manager.isTutorialModeOn();

                if(!(manager.isDemoModeOn() || tutorialModeOn)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.popup_theme);
                    builder.setMessage(R.string.unpair_message);
                    builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Checks the activity again because the dialog can outlive it before
                            // the user answers.
                            if (getActivity() != null) {
                                ((ActivateMainActivity) getActivity()).unpair();
                            }
                        }
                    });
                    builder.setNegativeButton(R.string.no, null);
                    builder.show();
                }
                showDemoContentForElement(view, idToTag.get(view.getId()));
            }
        }
    };

    /**
     * Order of work: visibility, Google options, orientation and six-pod, variant-specific rows,
     * input priority, switch states, record-out levels, station id, BT audio mode, and pair
     * button. The saved flag is restored at the end.
     */
    protected void update() {
	    boolean currentOkToListenValue = mOkToListen;
        // keep the listeners from reacting while the views are refreshed
        mOkToListen = false;
        // Runs first so the tutorial row and troubleshooting label match the demo and variant
        // state.
        updateVisibility();
        Prefs prefs = Prefs.getInstance();

        // Without an activity the Google switch and keep-last group are left as they are.
        if (getActivity() != null) {
            // In demo mode the switch keeps its state, because only the sign-in state from the
            // activity sets it.
            if(isGoogleDriveAllowed()) {
                boolean googleDriveSignedIn = ((MainActivity)getActivity()).isGoogleDriveSignedIn();
                googleDriveSwitch.setChecked(googleDriveSignedIn);
            }

            updateGoogleOptions();
        }
        // The stored boolean picks rb_right or rb_left.
        orientationRadioGroup.check(prefs.getRightButtonArc() ? R.id.rb_right : R.id.rb_left);
        // Any stored value other than V31 checks rb_3_2.
        sixPodRadioGroup.check(prefs.sixPodVersionNumber() == FcSixPodVersionNumber.V31 ? R.id.rb_3_1 : R.id.rb_3_2);

        DandelionActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();

        // The Dandelion variant swaps sleep mode and record-out for the two external-mic detection
        // switches.
        if (activatorManager.isDandelion()) {
    		sleepModeSwitch.setVisibility(View.GONE);
    		recordOutSwitch.setVisibility(View.GONE);
    		recordOutLevelGroup.setVisibility(View.GONE);

			m1ExtMicDetectionSwitch.setVisibility(View.VISIBLE);
			m2ExtMicDetectionSwitch.setVisibility(View.VISIBLE);
			
    	} else {
			sleepModeSwitch.setVisibility(View.VISIBLE);
			recordOutSwitch.setVisibility(View.VISIBLE);
			recordOutLevelGroup.setVisibility(View.VISIBLE);
			
			m1ExtMicDetectionSwitch.setVisibility(View.GONE);
			m2ExtMicDetectionSwitch.setVisibility(View.GONE);
    	}

        int baseType = activatorManager.getBaseType();
        int baseModel = activatorManager.getBaseModel();

        // Shown for base type 12PodLaguna or FC5 unless the model is 955Access, and for model 975
        // whatever its type. Example: an FC5 with model 955Access hides the switch.
        boolean showInputPrioritySwitch = ((baseType == ActivatorCommands.FCBaseType12PodLaguna || baseType == ActivatorCommands.FCBaseTypeFC5) && baseModel != ActivatorCommands.FCBaseModel955Access)
                || baseModel == ActivatorCommands.FCBaseModel975;

        if (showInputPrioritySwitch) {
        	inputPrioritySwitch.setVisibility(View.VISIBLE);
        } else {
        	inputPrioritySwitch.setVisibility(View.GONE);

        }

        // These setChecked calls fire the listeners, but mOkToListen is false here, so nothing is
        // sent back.
        t2tSwitch.setChecked(activatorManager.getTeacherToTeacher());
        sleepModeSwitch.setChecked(activatorManager.getSleepMode());
	    inputPrioritySwitch.setChecked(activatorManager.getInputPriority());
        teacherCallSwitch.setChecked(activatorManager.getTeacherCall());
        whisperModeSwitch.setChecked(activatorManager.getWhisperModeEnabled());
	    
	    recordOutSwitch.setChecked(activatorManager.getRecordOut());
	    teacherTrackerSwitch.setChecked(activatorManager.getTeacherTracker());
	    powerLockSwitch.setChecked(activatorManager.getMiniPodPowerLock());
        RREnabledSwitch.setChecked(activatorManager.getRREnabled());

	    m1ExtMicDetectionSwitch.setChecked(activatorManager.getFm1ExtMicDetections());
	    m2ExtMicDetectionSwitch.setChecked(activatorManager.getFm2ExtMicDetections());

        // Teacher tracker cannot be changed while whisper mode is on.
        teacherTrackerSwitch.setEnabled( !activatorManager.getWhisperModeEnabled() );



	    //update record out levels
	    RadioGroup group = (RadioGroup) recordOutLevelGroup.findViewById(R.id.rb_group_record_out);
	    //if record out is on - enable the radio buttons
	    if (activatorManager.getRecordOut()) {
	    	// Enables the children and shows them at full alpha.
	    	for (int i = 0; i < group.getChildCount(); i++) {
	    		group.getChildAt(i).setEnabled(true);
	    		group.getChildAt(i).setAlpha(1.0f);
	    	}
	    	
	    	//update so that the current record level is indicated at the radiobutton level (line/mic)
	    	if (activatorManager.getRecordOutLine()) {
	    		RadioButton b = (RadioButton) recordOutLevelGroup.findViewById(R.id.line_level);
	    		b.setChecked(true);
	    	} else {
	    		RadioButton b = (RadioButton) recordOutLevelGroup.findViewById(R.id.mic_level);
	    		b.setChecked(true);
	    	}
	    }
	    // otherwise the record levels can't be changed
	    else {
	    	// - deactivate the buttons and dim them
	    	for (int i = 0; i < group.getChildCount(); i++) {
	    		// Disabled children are dimmed to alpha 0.2.
	    		group.getChildAt(i).setEnabled(false);
	    		group.getChildAt(i).setAlpha(0.2f);
	    	}
	    }

        String stationId = activatorManager.getStationId();

        // Shows the not-connected text when BT audio is disconnected, in demo mode, or when the id
        // is null or empty.
        if (!activatorManager.isConnectedBTAudio() || activatorManager.isDemoModeOn() || TextUtils.isEmpty(stationId)) {
            stationId = ActivateApp.getAppString(R.string.not_connected);
        }

        btAudioStationId.setText(ActivateApp.getAppString(R.string.activate_station_id_prefix, stationId));

        // The mode label says laptop when laptop mode is on and team otherwise.
        boolean laptopMode = activatorManager.isBT2AudioModeLaptop();
        String audioModeSpec = ActivateApp.getAppString(laptopMode ? R.string.bt2_audio_mode_laptop : R.string.bt2_audio_mode_team);
        btAudioMode.setText(ActivateApp.getAppString(R.string.bt_audio_mode_prefix, audioModeSpec));

        // Runs last, so the pair button reflects the headset state at the end of every refresh.
        setPairButtonVisibility();

        mOkToListen = currentOkToListenValue;
	}

    private void setPairButtonVisibility() {
        // Hidden while a Bluetooth headset is reported connected, and shown otherwise.
        mButtonPair.setVisibility(BlueToothAudioHeadset.isBluetoothHeadsetConnected(false) ? View.GONE : View.VISIBLE);
    }

    private void updateGoogleOptions() {
        // Follows the switch's current checked state, so callers set the switch before calling
        // this.
        boolean googleDriveSigninAllowed = googleDriveSwitch.isChecked();
        keepLastRadioGroup.setVisibility(googleDriveSigninAllowed ? View.VISIBLE : View.GONE);
        // Selects the button from Prefs so the group matches the stored choice.
        keepLastRadioGroup.check(Prefs.getInstance().getKeepLastTen() ? R.id.rb_keep_last_ten : R.id.rb_keep_last_one);

        // Also refreshes the account email label.
        googleSigninUpdated();
    }

    @Override
    protected void updateVisibility() {
        // Base visibility runs first, then this fragment's own rows.
        super.updateVisibility();
        DandelionActivateActivatorManager activatorManager = DandelionActivateActivatorManager.Companion.getInstance();
        // The tutorial row is hidden in demo mode or on the Dandelion variant; the troubleshooting
        // label is hidden only in demo mode.
        layoutTutorial.setVisibility(activatorManager.isDemoModeOn() || activatorManager.isDandelion() ? View.GONE : View.VISIBLE);
        tvBtTroubleshooting.setVisibility(activatorManager.isDemoModeOn() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void observerManagerStateChanged() {
        // Views may only be touched on the UI thread, so the refresh is posted there. It is
        // skipped when the fragment has no activity.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsFragment.this.update();
                }
            });
        }
    }

    @Override
    public void observerBaseSettingsChanged() {
        // Same full refresh when base settings change.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SettingsFragment.this.update();
                }
            });
        }
    }

    @Override
    public void observerBT2AudioModeChanged() {
        // A full refresh also updates the BT audio mode label.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            });
        }
    }

    @Override
    public void observerRegisteredPodsChanged() {
        // Re-evaluates only the tutorial button when the pod list changes.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    enableTutorialButton();
                }
            });
        }
    }

    @Override
    public void observerVersionsUpdated() {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The only place the RR switch's visibility is set; update() sets its checked
                    // state but not its visibility.
                    RREnabledSwitch.setVisibility(DeviceManager.isGoodRRVersion() ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    @Override
    public void observerGoogleSignInChanged(final boolean signedIn) {
        // Pushes the new sign-in state into the switch and the keep-last options without treating
        // it as a user tap.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // As in update(), mOkToListen is cleared, so switchListenerGoogleDrive does not
                    // take the change for the user flipping the switch.
                    boolean currentOkToListenValue = mOkToListen;
                    mOkToListen = false;
                    googleDriveSwitch.setChecked(signedIn);
                    updateGoogleOptions();
                    mOkToListen = currentOkToListenValue;
                }
            });
        }
    }
}
