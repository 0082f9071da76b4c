/*
 * Callbacks for a dialog's OK and Cancel buttons.
 */
package com.melnelia.sharedlib;

public interface OkCancelListener {
    void OnOk();
    void OnCancel();
}
