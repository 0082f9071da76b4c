/*
 * Shows a confirmation dialog that asks whether to pair, naming the device ID that
 * ActivatorManager reports. The message text depends on whether DandelionActivateActivatorManager
 * reports isDandelion. Only the positive button does anything, and it starts pairing mode.
 */
package com.melnelia.activate;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.melnelia.sharedlib.ActivatorManager;

public class PairDialogFragment extends DialogFragment {
    private static final String TAG = "PairDialogFragment";
    static PairDialogFragment newInstance()
    {
        return new PairDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // getContext is non-null only while the fragment is attached, which holds when the
        // framework calls onCreateDialog.
        Context context = getContext();
        DandelionActivateActivatorManager activateMngr = DandelionActivateActivatorManager.Companion.getInstance();
        int message_id = activateMngr.isDandelion() ? R.string.pair_message_dandelion : R.string.pair_message;
        AlertDialog.Builder builder = new AlertDialog.Builder(context,R.style.popup_theme);
        builder.setTitle(R.string.pair_title)
                .setMessage(context.getResources().getString(message_id,ActivatorManager.getInstance().getBTdeviceID()))
                .setPositiveButton(R.string.pair, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    { doPositiveClick();}
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {doNegativeClick();}
                });
        return builder.create();
    }

    public void doPositiveClick()
    { ActivatorManager.getInstance().startPairingMode();}

    /**
     * Cancel does nothing beyond the dialog's own dismissal.
     */
    public void doNegativeClick()
    { }
}
