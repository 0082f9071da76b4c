/*
 * Progress dialog the user cannot cancel, which sets its message and shows itself in one call.
 */
package com.melnelia.sharedlib;

import android.app.ProgressDialog;
import android.content.Context;

public class ProgressDialogWithMessage extends ProgressDialog {

    public ProgressDialogWithMessage(Context context) {
        super(context);
        setCancelable(false);
    }

    public void showWithMessage(String message) {
        this.setMessage(message);
        this.show();
    }
}
