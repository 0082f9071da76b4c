/*
 * Builds the alert dialog shown when no microphone is available, with a message formatted with the
 * teacher value from ActivatorManager. A plain instance shows the default message;
 * newTutorialInstance sets the tutorial flag and a listener that the OK and Cancel buttons forward
 * to. The flag is saved with the instance state, so a recreated dialog keeps its message variant.
 */
package com.melnelia.sharedlib;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

public class NoMicDialogFragment extends DialogFragment {
    private static final String TAG = "NoMicDialogFragment";
    /**
     * Null for newInstance, and once the system has recreated the dialog. The buttons then only
     * close the dialog.
     */
    OkCancelListener mOkCancelListener;
    private boolean mUseTutorialMessage = false;

    public static NoMicDialogFragment newInstance() {
        return new NoMicDialogFragment();
    }

    /**
     * The flag and listener are set on the new fragment before it is shown, because onCreateDialog
     * reads the flag when it chooses the message.
     */
    public static NoMicDialogFragment newTutorialInstance(OkCancelListener listener) {
        NoMicDialogFragment dialogFragment = newInstance();
        dialogFragment.mOkCancelListener = listener;
        dialogFragment.mUseTutorialMessage = true;

        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context c = getContext();
        // A dialog the system recreates gets back the variant it was shown as.
        if (savedInstanceState != null) {
            mUseTutorialMessage = savedInstanceState.getBoolean("useTutorialMessage");
        }

        // The chosen string is used as a format pattern, and the teacher value fills its format
        // specifier; the tutorial text is read through the fragment's context and the default text
        // through ActivateApp.
        String teacherNumberText = String.format((mUseTutorialMessage)
                ? c.getResources().getString(R.string.no_mic_tutorial_message)
                : ActivateApp.getAppString(R.string.no_mic_message),
                ActivatorManager.getInstance().getTeacher());


        Log.i("FragmentAlertDialog", "HIT ALERT");
        // The dialog takes its look from the popup_theme style.
        AlertDialog.Builder builder = new AlertDialog.Builder(c, R.style.popup_theme);

        builder.setTitle(R.string.no_mic_title);

        builder.setMessage(teacherNumberText)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (null != mOkCancelListener) {
                            mOkCancelListener.OnOk();
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (null != mOkCancelListener) {
                            mOkCancelListener.OnCancel();
                        }
                    }
                });

        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read in onCreateDialog; without it a recreated tutorial
        // dialog would fall back to the default message.
        outState.putBoolean("useTutorialMessage", mUseTutorialMessage);
    }
}
